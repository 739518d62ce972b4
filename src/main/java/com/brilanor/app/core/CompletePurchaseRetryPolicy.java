package com.brilanor.app.core;

/** Decides how often a purchase attempt may be requeued. */
public final class CompletePurchaseRetryPolicy {
    /** Original attempt plus two recoveries. */
    public static final int TOTAL_ATTEMPTS = 3;
    /** The final attempt is not requeued again. */
    public static final int MAX_REQUEUES = TOTAL_ATTEMPTS - 1;

    private CompletePurchaseRetryPolicy() {}

    /**
     * Clamped to 1..3: -1 requeues gives attempt 1, 0 gives 1, and 5 gives 3.
     */
    public static int attemptNumber(int existingRequeues) {
        return Math.max(1, Math.min(TOTAL_ATTEMPTS, existingRequeues + 1));
    }

    /**
     * Requeues only while 0 or 1 requeues exist. A negative count never requeues.
     */
    public static boolean shouldRequeue(int existingRequeues,
                                        boolean retryableFailure,
                                        boolean terminalOutcome) {
        return retryableFailure && !terminalOutcome
                && existingRequeues >= 0 && existingRequeues < MAX_REQUEUES;
    }

    /**
     * True once two requeues exist, meaning the third and final attempt is running.
     */
    public static boolean isFinalTrialAfterRequeue(int existingRequeues) {
        return existingRequeues >= MAX_REQUEUES;
    }
}
