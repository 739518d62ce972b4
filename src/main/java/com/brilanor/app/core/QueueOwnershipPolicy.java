package com.brilanor.app.core;

/**
 * Maps durable queue state to the action to take for a transaction's queue row.
 */
public final class QueueOwnershipPolicy {
    public static final String KEEP = "KEEP";
    public static final String PARK_PENDING = "PARK_PENDING";
    public static final String RESTORE_SUBMITTED = "RESTORE_SUBMITTED";
    public static final String REQUEUE = "REQUEUE";

    private QueueOwnershipPolicy() {
    }

    /**
     * Checks run in order: the live submitted invocation, then terminal age past the grace, then
     * carrier submission, then parking. Reordering changes which state wins.
     */
    public static String action(long transactionId, long terminalAgeMs, long parkedAtMs,
            long ussdSubmittedAtMs, long activeTransactionId, boolean submittedInvocationActive,
            long terminalAgeGraceMs) {
        // The active submitted invocation belongs to this exact transaction.
        if (submittedInvocationActive && transactionId > 0L
                && activeTransactionId == transactionId) {
            return KEEP;
        }
        // Once the terminal age reaches the grace, the row is kept whatever its submission or
        // parking state.
        if (terminalAgeMs >= terminalAgeGraceMs) return KEEP;
        // Already submitted to the carrier: restore rather than resubmit.
        if (ussdSubmittedAtMs > 0L) return RESTORE_SUBMITTED;
        // Never submitted and never parked: the row goes back on the queue.
        if (parkedAtMs <= 0L) return REQUEUE;
        return PARK_PENDING;
    }
}
