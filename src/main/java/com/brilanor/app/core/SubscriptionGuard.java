/*
 * Both checks refuse a null context. mayRunPurchases also needs the AppSettings enabled flag
 * before it consults AccountAccessStore.
 */
package com.brilanor.app.core;

import android.content.Context;

/** Local subscription decision used before purchases run. */
public final class SubscriptionGuard {
    private SubscriptionGuard() {}

    public static boolean isActive(Context context) {
        return context != null && AccountAccessStore.mayPurchase(context);
    }

    public static boolean mayRunPurchases(Context context) {
        return context != null && new AppSettings(context).enabled() && isActive(context);
    }
}
