/*
 * Judges cached subscription data from millisecond timestamps: usableOffline needs a positive
 * cache time and an expiry strictly after it, and refreshNeeded compares the current time with
 * cache time plus a maximum age.
 */
package com.brilanor.app.core;

public final class OfflineSubscriptionCachePolicy {
    private OfflineSubscriptionCachePolicy() {}

    public static boolean usableOffline(long cachedAtMillis, long expiresAtMillis) {
        return validTimeline(cachedAtMillis, expiresAtMillis);
    }

    public static boolean refreshNeeded(long nowMillis, long cachedAtMillis,
                                        long maxCacheAgeMillis) {
        // The deadline saturates at Long.MAX_VALUE instead of overflowing to a negative value, and
        // a negative maximum age counts as zero.
        long deadline;
        if (maxCacheAgeMillis > 0
                && cachedAtMillis > Long.MAX_VALUE - maxCacheAgeMillis) {
            deadline = Long.MAX_VALUE;
        } else {
            deadline = cachedAtMillis + Math.max(0L, maxCacheAgeMillis);
        }
        return nowMillis <= deadline;
    }

    public static boolean validTimeline(long cachedAtMillis, long expiresAtMillis) {
        return cachedAtMillis > 0 && expiresAtMillis > cachedAtMillis;
    }
}
