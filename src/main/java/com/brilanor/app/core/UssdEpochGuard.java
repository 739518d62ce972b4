/*
 * Reads the stored session id and mode and asks UssdGenerationPolicy whether work started under
 * expectedSessionId may still act. A null context or a non-positive id is refused before the store
 * is read.
 */
package com.brilanor.app.core;

import android.content.Context;

/** Current-generation gate for background work, backed by UssdSessionStore. */
public final class UssdEpochGuard {
    private UssdEpochGuard() {}

    public static boolean isCurrent(Context context, long expectedSessionId) {
        if (context == null || expectedSessionId <= 0L) return false;
        UssdSessionStore session = new UssdSessionStore(context);
        return UssdGenerationPolicy.mayAct(expectedSessionId,
                session.sessionId(), session.mode());
    }
}
