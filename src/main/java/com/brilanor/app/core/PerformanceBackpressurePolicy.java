/*
 * Holds fixed cooldowns and scan windows plus two helpers: due tests whether a cooldown has passed
 * since the last run, and paymentRecoveryLookbackMs sizes how far back a payment recovery scan
 * looks.
 */
package com.brilanor.app.core;

/**
 * Centralizes quiet periods and high-water limits for work that is triggered by
 * noisy system events. Debounces coalesce repeated signals without hiding the
 * most recent state.
 */
public final class PerformanceBackpressurePolicy {
    public static final long DASHBOARD_REFRESH_DEBOUNCE_MS = 220L;
    public static final long SMS_PROVIDER_DEBOUNCE_MS = 700L;
    public static final long PAYMENT_RECOVERY_MIN_MS = 5_000L;
    public static final long PAYMENT_RECOVERY_OVERLAP_MS = 15_000L;
    public static final long PAYMENT_RECOVERY_COLD_START_MS = 10L * 60_000L;
    public static final long PAYMENT_RECOVERY_MAX_INCREMENTAL_MS = 2L * 60_000L;
    public static final long CUSTOMER_RESOLVE_MIN_MS = 60_000L;

    private PerformanceBackpressurePolicy() { }

    public static boolean due(long nowMillis, long lastRunMillis, long cooldownMs) {
        // A last run of 0 or less means the work never ran, so it is due; a negative cooldown acts
        // as 0. With now 10,000, last run 9,800 and a 220 ms cooldown, it is not yet due.
        return lastRunMillis <= 0L || nowMillis - lastRunMillis >= Math.max(0L, cooldownMs);
    }

    public static long paymentRecoveryLookbackMs(long nowMillis, long lastRunMillis) {
        // With no previous run, the scan looks back ten minutes.
        if (lastRunMillis <= 0L) return PAYMENT_RECOVERY_COLD_START_MS;
        long sinceLastRun = Math.max(0L, nowMillis - lastRunMillis);
        // The gap plus a 15 s overlap is clamped to between 30 s and 2 min: a 20 s gap gives 35 s,
        // a 2 s gap gives 30 s, and a 5 min gap gives 2 min; a clock moving backwards counts as no
        // gap.
        return Math.min(
                PAYMENT_RECOVERY_MAX_INCREMENTAL_MS,
                Math.max(PAYMENT_RECOVERY_MIN_MS * 6, sinceLastRun + PAYMENT_RECOVERY_OVERLAP_MS)
        );
    }
}
