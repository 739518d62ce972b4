/*
 * Pure decision helpers for waking and dispatch. They provide a bounded wake-retry schedule and a
 * floor on the runtime wake hold. They also count direct-dispatch misses and switch the preference
 * to physical dispatch after two misses within ten minutes; that preference expires after thirty
 * minutes. Callers keep the count and the timestamps themselves and pass them in.
 */
package com.brilanor.app.core;

/** Wake retry timings and direct/physical dispatch preference. */
public final class UssdWakeAccelerationPolicy {

    /** Minimum runtime wake hold. */
    public static final long MIN_RUNTIME_WAKE_HOLD_MS = 150_000L;

    /** Window in which consecutive direct misses are counted together. */
    public static final long DIRECT_MISS_WINDOW_MS = 10L * 60L * 1000L;
    public static final int DIRECT_MISSES_TO_PREFER_PHYSICAL = 2;

    /** How long a physical-dispatch preference stays valid. */
    public static final long PHYSICAL_PREFERENCE_TTL_MS = 30L * 60L * 1000L;

    /** Retry attempt at which the wake activity is launched. */
    public static final int WAKE_ACTIVITY_FALLBACK_ATTEMPT = 3;

    /** Bounded wake retry delays. */
    private static final long[] WAKE_RETRY_MS = {
            10L, 20L, 35L, 60L, 100L, 160L, 250L, 400L
    };

    private UssdWakeAccelerationPolicy() {}

    public static int wakeRetryCount() {
        return WAKE_RETRY_MS.length;
    }

    public static long wakeRetryDelayMs(int attemptIndex) {
        int safeIndex = attemptIndex < 0 ? 0 : attemptIndex;
        // A negative index uses 10 ms; index 7 or higher uses the last value, 400 ms.
        return WAKE_RETRY_MS[Math.min(safeIndex, WAKE_RETRY_MS.length - 1)];
    }

    public static long runtimeHoldMs(long requestedHoldMs) {
        // For example, a 60_000 ms request is raised to 150_000 ms.
        return Math.max(MIN_RUNTIME_WAKE_HOLD_MS, requestedHoldMs);
    }

    public static boolean shouldLaunchWakeActivity(int attemptIndex) {
        // True only at index 3, the fourth retry; later retries do not launch the activity again.
        return attemptIndex == WAKE_ACTIVITY_FALLBACK_ATTEMPT;
    }

    public static int nextDirectMissCount(int existingCount,
                                           long lastMissAt,
                                           long now) {
        // A non-positive now restarts the count at 1. For example, an existing count of 1 with the
        // last miss 5 minutes ago gives 2, so shouldPreferPhysical becomes true; a last miss 11
        // minutes ago gives 1.
        if (now <= 0L) return 1;
        boolean staleWindow = lastMissAt <= 0L || now - lastMissAt > DIRECT_MISS_WINDOW_MS;
        return staleWindow ? 1 : Math.max(0, existingCount) + 1;
    }

    public static boolean physicalPreferenceExpired(long preferredAt, long now) {
        // An unset preferredAt or a clock that moved backwards counts as expired, just like an
        // elapsed 30-minute TTL.
        return preferredAt <= 0L
                || now < preferredAt
                || now - preferredAt >= PHYSICAL_PREFERENCE_TTL_MS;
    }

    public static boolean shouldPreferPhysical(int directMissCount) {
        return directMissCount >= DIRECT_MISSES_TO_PREFER_PHYSICAL;
    }
}
