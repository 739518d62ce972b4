package com.brilanor.app.core;

/** Pure post-submission policy for semantic popup handling. */
public final class PostResultPolicy {
    /** Minimum stable time before absence is confirmed on an early close attempt. */
    public static final long EARLIEST_ABSENT_CONFIRM_MS = 90L;
    /** Minimum stable time before absence is confirmed otherwise. */
    public static final long LATE_RESULT_APPEARANCE_MS = 1_200L;
    public static final long CLOSE_RETRY_LIMIT_MS = 8_000L;
    public static final long SCREEN_WAKE_LIMIT_MS = 30_000L;
    public static final long SCREEN_WAKE_RETRY_MS = 450L;

    private PostResultPolicy() {
    }

    /** Whether the text is a generic telephony application error. */
    public static boolean isBenignTelephonyApplicationError(String text) {
        String t = MenuMatcher.clean(text);
        // Either phrase anywhere in the cleaned text is enough.
        return t.contains("error from application") || t.contains("application error");
    }

    /**
     * Whether the text is a carrier "please wait while we process" reply
     * that follows a submission.
     */
    public static boolean isBenignPostSubmissionWaitPopup(String text) {
        String t = MenuMatcher.clean(text);
        // Empty text is never treated as a wait popup.
        if (t.isEmpty()) return false;
        boolean waiting = t.contains("kindly wait as we process")
                || t.contains("kindly wait while we process")
                || t.contains("please wait as we process")
                || t.contains("please wait while we process")
                || t.contains("wait as we process")
                || t.contains("wait while we process")
                || t.contains("process your request")
                || t.contains("process your requests")
                || t.contains("processing your request")
                || t.contains("processing your requests")
                || t.contains("request is being processed")
                || t.contains("requests are being processed");
        if (!waiting) return false;

        // These exact wordings are accepted on their own; broader wording must
        // also mention Safaricom.
        boolean exactBodyOnly = t.equals("wait while we process your request")
                || t.equals("wait while we process your requests")
                || t.contains("kindly wait while we process")
                || t.contains("please wait while we process");
        // The "kindly" and "please wait while we process" phrases count anywhere in the text. The
        // bare "wait while we process your request(s)" counts only as the whole text. Every other
        // waiting phrase, such as "wait as we process", also needs "safaricom".
        return exactBodyOnly
                || t.contains("safaricom")
                || t.contains("thank you for choosing safaricom");
    }

    /**
     * Whether the text is a purchase confirmation for the recipient. The
     * recipient is matched in full or by its last nine digits.
     */
    public static boolean looksLikePurchaseResult(String text, String recipient) {
        String t = MenuMatcher.clean(text);
        if (t.isEmpty()) return false;
        // Success proof is checked on the raw text. Purchase proof needs both a submitted phrase
        // and a recommendation phrase, and either proof suffices.
        boolean immediateProof = MenuMatcher.isImmediateSuccessPopup(text);
        boolean purchaseProof = (t.contains("submitted successfully")
                        || t.contains("successfully submitted"))
                && (t.contains("recommendation")
                        || t.contains("recommended")
                        || t.contains("bingwa sokoni champion"));
        if (!immediateProof && !purchaseProof) return false;

        String normalized = PhoneNumbers.normalize(recipient);
        // With no usable recipient, or fewer than nine digits in the text, the proof phrases alone
        // decide.
        if (normalized.isEmpty()) return true; // no destination to check
        // All digits in the text are joined before matching. For example, "0712 345 678" becomes
        // 0712345678, which contains 712345678, the last nine digits of a recipient normalized to
        // 254712345678.
        String digitsOnly = t.replaceAll("[^0-9]", "");
        if (digitsOnly.length() < 9) return true; // too few digits to compare
        String last9 = normalized.length() > 9
                ? normalized.substring(normalized.length() - 9) : normalized;
        return digitsOnly.contains(normalized) || digitsOnly.contains(last9);
    }

    /**
     * Absence is confirmed after at least two absent reads once the window has
     * been stable for the applicable minimum time.
     */
    public static boolean confirmsWindowAbsent(boolean absent, long stableMs,
            int absentReads, boolean earlyCloseAttempt) {
        // Both the stable time and at least two reads are required. An early attempt stable for
        // 100 ms with two absent reads confirms; a late one needs 1,200 ms.
        if (!absent) return false;
        return stableMs >= (earlyCloseAttempt
                ? EARLIEST_ABSENT_CONFIRM_MS : LATE_RESULT_APPEARANCE_MS)
                && absentReads >= 2;
    }
}
