/*
 * Turns runtime mode flags into wait windows in milliseconds. In Turbo, each method returns a
 * fixed small constant. In Balanced, the caller's value is used with a floor, plus a ceiling for
 * focus. Ultra only affects coalescing and response evidence, and only together with turboMode,
 * because both checks require turboMode && ultraMode. The one-argument overloads pass ultraMode as
 * false.
 */
package com.brilanor.app.core;

/** Balanced/Turbo/Ultra cadence timings. */
public final class UssdTurboPolicy {

    /** Event coalescing windows. */
    public static final long BALANCED_EVENT_COALESCE_MS = 24L;
    public static final long TURBO_EVENT_COALESCE_MS = 4L;
    public static final long ULTRA_EVENT_COALESCE_MS = 1L;

    /** Direct commit recheck in Turbo. */
    public static final long TURBO_DIRECT_COMMIT_RECHECK_MS = 1L;

    /** Active menu confirmation in Turbo. */
    public static final long TURBO_ACTIVE_MENU_CONFIRM_MS = 2L;

    /** Input confirmation in Turbo. */
    public static final long TURBO_INPUT_CONFIRM_MS = 2L;

    /** Fast focus window in Turbo. */
    public static final long TURBO_FAST_FOCUS_MS = 2L;

    /** Response evidence windows. */
    public static final long TURBO_RESPONSE_EVIDENCE_MS = 8L;
    /**
     * Zero means Ultra waits for no response evidence at all.
     */
    public static final long ULTRA_RESPONSE_EVIDENCE_MS = 0L;

    private UssdTurboPolicy() {}

    public static long eventCoalesceMs(boolean turboMode) {
        return eventCoalesceMs(turboMode, false);
    }

    public static long activeMenuConfirmMs(boolean turboMode, long balancedMs) {
        // In Balanced, balancedMs 10 gives 16 and 40 gives 40.
        return turboMode
                ? TURBO_ACTIVE_MENU_CONFIRM_MS
                : Math.max(16L, balancedMs);
    }

    public static long inputConfirmMs(boolean turboMode, long balancedMs) {
        // In Balanced, balancedMs 10 gives 24 and 50 gives 50.
        return turboMode
                ? TURBO_INPUT_CONFIRM_MS
                : Math.max(24L, balancedMs);
    }

    public static long fastFocusMs(boolean turboMode, long requestedMs) {
        return turboMode
                ? TURBO_FAST_FOCUS_MS
                : Math.max(20L, Math.min(120L, requestedMs));
    }

    public static long responseEvidenceMs(boolean turboMode) {
        return responseEvidenceMs(turboMode, false);
    }

    public static long directCommitRecheckMs(boolean turboMode) {
        return turboMode
                ? TURBO_DIRECT_COMMIT_RECHECK_MS
                : UssdInputTiming.DIRECT_COMMIT_RECHECK_MS;
    }

    public static long eventCoalesceMs(boolean turboMode, boolean ultraMode) {
        // ultraMode without turboMode falls through to the Balanced 24 ms window.
        if (turboMode && ultraMode) return ULTRA_EVENT_COALESCE_MS;
        return turboMode ? TURBO_EVENT_COALESCE_MS : BALANCED_EVENT_COALESCE_MS;
    }

    public static long responseEvidenceMs(boolean turboMode, boolean ultraMode) {
        if (turboMode && ultraMode) return ULTRA_RESPONSE_EVIDENCE_MS;
        if (turboMode) return TURBO_RESPONSE_EVIDENCE_MS;
        // The Balanced evidence window is a fixed 16 ms and does not depend on any input.
        return 16L;
    }
}
