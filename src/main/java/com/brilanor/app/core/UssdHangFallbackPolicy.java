package com.brilanor.app.core;

/**
 * Pure reply-window gate: decides whether a halfway reply before the final
 * screen may take the hang fallback.
 */
public final class UssdHangFallbackPolicy {
    private UssdHangFallbackPolicy() {}

    /**
     * Eligible once the number was posted, after a menu step, with an action pending, or with an
     * action submitted. Example: a phase other than POST_NUMBER at step 0, with no action pending
     * or submitted, gives false.
     */
    public static boolean halfwayBeforeFinal(boolean firstMenuReady,
                                             String phase,
                                             int step,
                                             boolean actionPending,
                                             long actionSubmittedAt,
                                             boolean finalSubmissionPending,
                                             long actionSubmitInFlightAt) {
        // Never while waiting for SMS, nor when the final submission is pending and an action
        // was already submitted or is in flight.
        return firstMenuReady
                && !"WAIT_SMS".equals(phase)
                && !(finalSubmissionPending && (actionSubmittedAt > 0L || actionSubmitInFlightAt > 0L))
                && ("POST_NUMBER".equals(phase) || step > 0 || actionPending
                || actionSubmittedAt > 0L);
    }
}
