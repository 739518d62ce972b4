package com.brilanor.app.core;

/**
 * Pure incident -> action mapping for phone-activity interruption.
 *
 * <p>Once proof of submission is held the transaction stays SUBMITTED. A final
 * stage that cannot be proven is protected; otherwise the same route is retried.</p>
 */
public final class UssdCallInterruptionPolicy {
    public static final int NONE = 0;
    public static final int RETRY_SAME_ROUTE = 1;
    public static final int KEEP_SUBMITTED = 2;
    public static final int PROTECT_UNPROVEN_FINAL = 3;

    private UssdCallInterruptionPolicy() {}

    public static int action(boolean hasSession,
                             boolean callActive,
                             boolean proofHeld,
                             boolean finalStageUnprovable) {
        // Nothing happens unless there is both a session and an active call.
        if (!hasSession || !callActive) return NONE;
        // Order matters. Held proof wins over an unprovable final stage, so a transaction with
        // proof is never retried.
        if (proofHeld) return KEEP_SUBMITTED;
        if (finalStageUnprovable) return PROTECT_UNPROVEN_FINAL;
        return RETRY_SAME_ROUTE;
    }
}
