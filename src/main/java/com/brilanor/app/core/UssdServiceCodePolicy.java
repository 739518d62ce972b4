/*
 * Derives timings and feature switches from a USSD code's opening code, treating *188# specially:
 * it turns off same-menu resubmits and derived keyboard coordinates and raises the first-menu
 * settle floor. The remaining methods clamp caller-supplied delays to minimums or return fixed
 * answers whatever the code.
 */
package com.brilanor.app.core;

public final class UssdServiceCodePolicy {
    private UssdServiceCodePolicy() {
    }

    public static String normalizeOpeningCode(String rawUssdCode) {
        String code = rawUssdCode == null ? "" : rawUssdCode.trim();
        if (code.isEmpty()) {
            return "";
        }
        // Uses the opening code from UssdTemplate when it has the form star, one to four digits,
        // hash; otherwise uses the trimmed code itself only if it has that form, and empty for
        // anything else.
        String openingCode = UssdTemplate.openingCode(code);
        if (openingCode.matches("\\*\\d{1,4}#")) {
            return openingCode;
        }
        if (code.matches("\\*\\d{1,4}#")) {
            return code;
        }
        return "";
    }

    public static boolean allowsSameMenuResubmit(String rawUssdCode) {
        return !"*188#".equals(normalizeOpeningCode(rawUssdCode));
    }

    public static boolean allowsDerivedKeyboardCoordinates(String rawUssdCode) {
        return !"*188#".equals(normalizeOpeningCode(rawUssdCode));
    }

    public static long firstMenuSettleMs(String rawUssdCode, long requestedMs) {
        // Two floors apply: at least 16 ms, then 70 ms for *188# or 20 ms otherwise; a request of
        // 10 gives 70 or 20, while 100 stays 100.
        long requested = Math.max(16L, requestedMs);
        long policyFloor = "*188#".equals(normalizeOpeningCode(rawUssdCode)) ? 70L : 20L;
        return Math.max(policyFloor, requested);
    }

    public static long activeMenuSettleMs(String rawUssdCode, long requestedMs) {
        // At least 1 ms; the code is not consulted.
        return Math.max(1L, requestedMs);
    }

    public static long minimumScreenSettleMs(String rawUssdCode, long requestedMs) {
        return activeMenuSettleMs(rawUssdCode, requestedMs);
    }

    public static long inputCommitConfirmMs(String rawUssdCode, String input, long requestedMs, boolean degraded) {
        // At least 2 ms; the code, input and degraded flag do not affect the result.
        return Math.max(2L, requestedMs);
    }

    public static long stuckSubmitRecoveryMs(String rawUssdCode, long requestedMs, boolean degraded) {
        // Clamped to 450 ms, and to 1500 ms when degraded; a request of 600 gives 600 normally and
        // 1500 when degraded.
        long requested = Math.max(450L, requestedMs);
        return degraded ? Math.max(1500L, requested) : requested;
    }

    public static boolean allowsDirectTextFallback(String rawUssdCode) {
        return true;
    }

    public static long keyboardExposureRetryMs(String rawUssdCode) {
        return 45L;
    }

    public static boolean requiresPhysicalOnly(String rawUssdCode) {
        return false;
    }

    public static boolean knownPhysicalFirst(String rawUssdCode) {
        return false;
    }

    public static int maximumPhysicalKeyboardProbes(String rawUssdCode) {
        return 3;
    }
}
