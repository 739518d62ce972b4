package com.brilanor.app.core;

/**
 * Pure reply-window gate: decides whether a halfway reply before the final
 * screen may take the hang fallback.
 */
public final class UssdHangFallbackPolicy {
    private UssdHangFallbackPolicy() {}

    /**
     * Eligible once the number was posted, after a successful hop, with a visible prompt, or with
     * an unanswered hop. Example: a phase other than POST_NUMBER with no hops, no prompt and no
     * pending hop gives false.
     */
    public static boolean halfwayBeforeFinal(boolean enabled,
                                             String phase,
                                             int successfulHops,
                                             boolean visiblePrompt,
                                             long unaddressedHopAgeMs,
                                             boolean safeEntryFallbackReady,
                                             long childPosts) {
        // Never while waiting for SMS, nor when the safe entry fallback is
        // ready and a hop or child post is already pending.
        return enabled
                && !"WAIT_SMS".equals(phase)
                && !(safeEntryFallbackReady && (unaddressedHopAgeMs > 0L || childPosts > 0L))
                && ("POST_NUMBER".equals(phase) || successfulHops > 0 || visiblePrompt
                || unaddressedHopAgeMs > 0L);
    }
}
