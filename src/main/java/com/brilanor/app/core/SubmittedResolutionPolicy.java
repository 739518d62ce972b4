package com.brilanor.app.core;

import com.brilanor.app.model.TransactionStatus;

/** Pure rules for non-final SUBMITTED recovery. */
public final class SubmittedResolutionPolicy {
    /** How long a SUBMITTED transaction waits for confirmation before it is due. */
    public static final long CONFIRMATION_TIMEOUT_MS = 90_000L;

    /** Window in which a late confirmation may still be applied. */
    public static final long LATE_CONFIRMATION_RECOVERY_MS = 3L * 60L * 60L * 1000L;

    private SubmittedResolutionPolicy() {}

    /**
     * A non-positive submittedAt is replaced by the current time. Example: submittedAt 1_000 gives
     * a deadline of 91_000.
     */
    public static long deadline(long submittedAt) {
        long base = submittedAt > 0L ? submittedAt : System.currentTimeMillis();
        return base + CONFIRMATION_TIMEOUT_MS;
    }

    /**
     * Only SUBMITTED is ever due. A zero or negative deadline is never due, and a deadline equal
     * to now is already due.
     */
    public static boolean due(TransactionStatus status, long deadline, long now) {
        return status == TransactionStatus.SUBMITTED && deadline > 0L && deadline <= now;
    }

    /** Only a PROCESSING transaction owns the queue. */
    public static boolean isQueueOwner(TransactionStatus status) {
        return status == TransactionStatus.PROCESSING;
    }
}
