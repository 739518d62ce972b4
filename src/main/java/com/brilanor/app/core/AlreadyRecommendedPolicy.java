package com.brilanor.app.core;

/**
 * Accepts an "already recommended" carrier reply as an outcome only on the
 * authoritative opening code.
 */
public final class AlreadyRecommendedPolicy {
    private static final String AUTHORITATIVE_OPENING_CODE = "*180#";

    private AlreadyRecommendedPolicy() { }

    /**
     * The code is compared after normalisation, so variant spellings of the same opening code also
     * match.
     */
    public static boolean isAuthoritativeRoute(String openingCode) {
        return AUTHORITATIVE_OPENING_CODE.equals(
                UssdServiceCodePolicy.normalizeOpeningCode(openingCode));
    }

    /**
     * Both conditions are required; an "already recommended" reply on any other route is not an
     * outcome.
     */
    public static boolean isAuthoritativeLiveOutcome(String openingCode, String carrierMessage) {
        return isAuthoritativeRoute(openingCode)
                && MenuMatcher.isAlreadyRecommended(carrierMessage);
    }
}
