package com.brilanor.app.core;

/** Shared USSD submission predicates. */
public final class UssdSubmissionPolicy {
    /**
     * Compared directly with the difference of the epoch arguments, with no unit conversion.
     */
    public static final long FINAL_ACTION_PROGRESS_TIMEOUT_MS = 3800L;
    private UssdSubmissionPolicy() {}

    /** True when both ids are set and equal, the opening and field values match, and the
     * current payload proof level is one that a carrier rejection may apply to. */
    public static boolean carrierRejectionBelongsToCurrentAction(long expectedTransactionId,
            long currentTransactionId, String expectedOpening, String currentOpening,
            String rejectedFieldValue, String currentFieldValue,
            boolean physicalFieldOnly, String currentPayloadProofLevel) {
        // Both ids must be positive and equal.
        if (expectedTransactionId <= 0L
                || currentTransactionId <= 0L
                || expectedTransactionId != currentTransactionId) return false;
        // Null and empty strings compare as equal, on both the opening and the field value.
        if (!same(expectedOpening, currentOpening)) return false;
        if (!same(rejectedFieldValue, currentFieldValue)) return false;
        // Physical-field-only rejections apply only to a field proven by readback. A null proof
        // level never matches.
        if (physicalFieldOnly) {
            return "PHYSICAL_FIELD_VERIFIED"
                    .equals(currentPayloadProofLevel);
        }
        return "DIRECT".equals(currentPayloadProofLevel)
                || "PHYSICAL_FIELD_VERIFIED"
                .equals(currentPayloadProofLevel)
                || "PHYSICAL_GESTURE_COMPLETED"
                .equals(currentPayloadProofLevel);
    }

    /** True once an issued final click has gone FINAL_ACTION_PROGRESS_TIMEOUT_MS
     * without progress. */
    public static boolean finalClickProgressExpired(boolean clickIssued,
            long openingSessionEpochElapsedNs, long finalActionEpochElapsedNs,
            long nowEpochElapsedNs) {
        // The opening epoch is only checked for being set. If now is earlier than the final
        // action, the result is false rather than a negative gap. Example: final 10000 and now
        // 13800 gives true, but 13799 gives false.
        return clickIssued && openingSessionEpochElapsedNs > 0L
                && finalActionEpochElapsedNs > 0L
                && nowEpochElapsedNs >= finalActionEpochElapsedNs
                && nowEpochElapsedNs - finalActionEpochElapsedNs >= FINAL_ACTION_PROGRESS_TIMEOUT_MS;
    }

    private static boolean same(String first, String second) {
        return (first == null ? "" : first).equals(second == null ? "" : second);
    }
}
