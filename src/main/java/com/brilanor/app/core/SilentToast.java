/*
 * Gives Toast-shaped factory and instance methods whose calls have no visible effect, so existing
 * Toast call sites can switch over without other changes.
 */
package com.brilanor.app.core;

import android.content.Context;

/**
 * No-op stand-in for Toast: makeText, show and cancel do nothing.
 */
public final class SilentToast {
    private SilentToast() {}

    /**
     * Both factories ignore every argument and return a fresh instance with no state.
     */
    public static SilentToast makeText(Context unusedContext, CharSequence unusedText, int unusedDuration) {
        return new SilentToast();
    }

    public static SilentToast makeText(Context unusedContext, int unusedResourceId, int unusedDuration) {
        return new SilentToast();
    }

    public void cancel() {}

    public void show() {}
}
