package com.brilanor.app.core;

/**
 * Pure subscription wall-clock policy.
 *
 * Android's wall clock can be moved. Before a trusted time has been
 * established the legacy value remains the best available value. Once a
 * trusted instant has been anchored to the monotonic clock, later wall-clock
 * changes are ignored and the time advances only with that monotonic timeline.
 */
public final class SubscriptionTimePolicy {
    private SubscriptionTimePolicy() {}

    public static long trustedNow(long legacyWallMs,
                                  long trustedWallMs,
                                  long monotonicAnchorMs,
                                  long currentMonotonicMs) {
        // The anchored time is used only with a positive trusted wall time, a non-negative anchor,
        // and a monotonic reading not behind the anchor.
        if (trustedWallMs > 0L && monotonicAnchorMs >= 0L && currentMonotonicMs >= monotonicAnchorMs) {
            long elapsed = currentMonotonicMs - monotonicAnchorMs;
            // Guards against overflow; on overflow the legacy value is used. Example: trusted
            // 1_000, anchor 500, current 800 gives 1_300.
            if (elapsed <= Long.MAX_VALUE - trustedWallMs) return trustedWallMs + elapsed;
        }
        // A negative legacy value is clamped to 0.
        return Math.max(0L, legacyWallMs);
    }

    public static long remaining(long deadlineMs, long nowMs) {
        return Math.max(0L, deadlineMs - nowMs);
    }

    public static boolean active(long deadlineMs, long nowMs) {
        // A zero deadline is never active, and a deadline equal to now has already expired.
        return deadlineMs > 0L && deadlineMs > nowMs;
    }
}
