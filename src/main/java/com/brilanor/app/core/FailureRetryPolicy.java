/*
 * Pure checks for whether a failed purchase may get another automatic retry and when that retry
 * falls due.
 */
package com.brilanor.app.core;

/** Pure retry rules for failed-offer recovery. */
public final class FailureRetryPolicy {
    private FailureRetryPolicy() {
    }

    public static boolean shouldSchedule(boolean appRunning,
                                         int failedAttempts,
                                         int limit,
                                         boolean activeOperation,
                                         boolean crashSuspended) {
        // Retries stop once attempts reach the limit, and a negative limit acts as zero.
        return appRunning
                && failedAttempts >= 0
                && failedAttempts < Math.max(0, limit)
                && !activeOperation
                && !crashSuspended;
    }

    public static long nextAt(long nowMillis, int waitSeconds) {
        // The wait is clamped to 1..600 seconds: 0 gives now plus 1000 ms, and 900 gives now plus
        // 600000 ms.
        long clampedWaitSeconds = Math.max(1, Math.min(600, waitSeconds));
        return Math.max(0L, nowMillis) + clampedWaitSeconds * 1000L;
    }
}
