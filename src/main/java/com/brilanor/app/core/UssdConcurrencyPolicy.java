package com.brilanor.app.core;

/**
 * Pure launch, hand-off and late-proof rules for the one-Android-window model.
 * Any mode other than NONE is busy, so a new launch waits while RUN or
 * HANDOFF is active.
 */
public final class UssdConcurrencyPolicy {
    private UssdConcurrencyPolicy() {}

    public static boolean isBusyMode(String mode) {
        // A null mode counts as idle, so launch is allowed.
        return mode != null && !"NONE".equals(mode);
    }

    public static boolean mayLaunch(String currentMode) {
        return !isBusyMode(currentMode);
    }

    public static boolean mayStartNextTransaction(String mode,
                                                  boolean drainScheduled,
                                                  boolean drainRunning,
                                                  boolean redialRequested) {
        // A scheduled or running drain, or a pending redial, also blocks the next transaction.
        return mayLaunch(mode) && !drainScheduled && !drainRunning && !redialRequested;
    }

    /** While busy, inbox recovery is allowed only for RUN waiting for SMS or a forced confirmation. */
    public static boolean mayRecoverInbox(String mode,
                                          String sessionPhase,
                                          boolean forcedByConfirmation,
                                          long advancedAtMs) {
        // When idle, recovery is always allowed.
        if (!isBusyMode(mode)) return true;
        if (!"RUN".equals(mode)) return false;
        // A forced confirmation counts only with a positive advance time.
        return "WAIT_SMS".equals(sessionPhase)
                || (forcedByConfirmation && advancedAtMs > 0L);
    }

    /** A live carrier outcome may be applied only during RUN. */
    public static boolean mayApplyMatchingLiveOutcome(String mode,
                                                      String sessionPhase,
                                                      boolean forcedByConfirmation,
                                                      long advancedAtMs) {
        // Unlike inbox recovery, an idle mode does not allow this.
        if (!"RUN".equals(mode)) return false;
        return "WAIT_SMS".equals(sessionPhase)
                || (forcedByConfirmation && advancedAtMs > 0L);
    }

    /** Opening timeout: base plus 4 s, at least the minimum, bounded to 12-20 s. */
    public static long openingTimeoutMs(long baseMs, long minimumMs) {
        // Example: base 10_000 with minimum 15_000 gives 15_000. Base 3_000 with minimum 0 gives
        // 12_000. Base 20_000 gives 24_000, capped at 20_000.
        return Math.min(20_000L,
                Math.max(12_000L, Math.max(minimumMs, baseMs + 4_000L)));
    }

    /** Fallback with a 15 s minimum. */
    public static long openingTimeoutMs(long baseMs) {
        // With the 15 s minimum the result is always 15-20 s.
        return openingTimeoutMs(baseMs, 15_000L);
    }
}
