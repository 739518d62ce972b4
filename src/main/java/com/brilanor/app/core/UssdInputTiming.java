/*
 * Holds fixed delays and timeouts in milliseconds for USSD input. Helper methods derive the
 * keyboard-fill watchdog and the gesture quiescence wait from the key count, and decide when
 * physical recovery applies.
 */
package com.brilanor.app.core;

/** Timing budget for USSD input and its runtime watchdogs. */
public final class UssdInputTiming {
    public static final long OPENING_POLL_MS = 35L;

    public static final long EVENT_COALESCE_MS = 24L;

    public static final long KEYBOARD_EXPOSURE_SETTLE_MS = 45L;
    public static final long PHYSICAL_FOCUS_RECHECK_MS = 30L;
    public static final long PHYSICAL_NEXT_KEY_MS = 0L;

    public static final long KEY_SPACING_MS = 18L;
    public static final long SYMBOL_KEYBOARD_SETTLE_MS = 70L;

    public static final long PHYSICAL_KEY_ACK_TIMEOUT_MS = 220L;


    public static final long DIRECT_COMMIT_RECHECK_MS = 24L;

    public static final long PHYSICAL_FOCUS_WATCHDOG_MS = 240L;

    private static final long KEYBOARD_FILL_WATCHDOG_BASE_MS = 110L;

    public static final int PHYSICAL_RECOVERY_AFTER_FILL_ATTEMPTS = 1;

    public static final long REPLY_OPENER_RETRY_MS = 140L;

    public static final int MAX_REPLY_OPENER_TAPS = 2;

    private UssdInputTiming() {
    }

    public static long keyboardFillWatchdogMs(int keyCount) {
        // The count is clamped to 1..10, then compared with the 110 ms floor. Four keys give
        // 18*4+75=147; one key gives 93, which rises to 110; twenty keys clamp to ten and give
        // 255.
        int safeCount = Math.max(1, Math.min(10, keyCount));
        return Math.max(KEYBOARD_FILL_WATCHDOG_BASE_MS,
                KEY_SPACING_MS * safeCount + 75L);
    }

    public static long gestureQuiescenceMs(int keyCount) {
        // Adds 65 ms to the fill watchdog; for four keys that is 147+65=212.
        return keyboardFillWatchdogMs(keyCount) + 65L;
    }

    public static boolean shouldUsePhysicalRecovery(
            int completedAttempts,
            int directMisses) {
        // With the threshold at 1, this is false only when both arguments are 0 or below.
        return directMisses > 0
                || completedAttempts >= PHYSICAL_RECOVERY_AFTER_FILL_ATTEMPTS;
    }
}
