/*
 * Classifies popup text after a Talk Time USSD submit using substring checks on MenuMatcher.clean
 * output. The first-popup check adds the route-code requirement and its own failure filter, then
 * defers to isAcceptedPostSubmitPopup. That method in turn accepts wait-processing wording from
 * isWaitProcessingPopup or explicit received or processing phrases.
 */
package com.brilanor.app.core;

import com.brilanor.app.model.Offer;

/**
 * Post-submit decisions for the Safaricom Talk Time USSD menu.
 *
 * <p>A popup counts as accepted only when it shows processing or received wording
 * and carries no failure, already-recommended or pending-consideration markers.
 * The first popup additionally requires a configured route code.
 */
public final class SafaricomTalkTimeOutcomePolicy {
    private SafaricomTalkTimeOutcomePolicy() {}

    /**
     * Any consideration markers are rejected inside isAcceptedPostSubmitPopup, so the first popup
     * is held to every rule of the general check.
     */
    public static boolean isFirstPopupSuccess(Offer offer, int route, String popup) {
        if (!hasConfiguredRoute(offer, route)) return false;
        String clean = MenuMatcher.clean(popup);
        if (clean.isEmpty()) return false;
        if (MenuMatcher.isTerminalFailure(clean) || MenuMatcher.isAlreadyRecommended(clean)
                || clean.contains("not successful") || clean.contains("unsuccessful") || clean.contains("failed")
                || clean.contains("rejected") || clean.contains("declined") || clean.contains("insufficient")) return false;
        return isAcceptedPostSubmitPopup(clean);
    }

    /**
     * Rejection markers are tested before acceptance wording, so text containing both "request
     * received" and "under consideration" returns false.
     */
    public static boolean isAcceptedPostSubmitPopup(String popup) {
        String clean = MenuMatcher.clean(popup);
        if (clean.isEmpty()) return false;
        if (MenuMatcher.isTerminalFailure(clean) || MenuMatcher.isAlreadyRecommended(clean)
                || clean.contains("not successful") || clean.contains("unsuccessful") || clean.contains("failed")
                || clean.contains("rejected") || clean.contains("declined") || clean.contains("insufficient")
                    || clean.contains("being considered") || clean.contains("under consideration")) return false;
        return isWaitProcessingPopup(clean)
                || clean.contains("request has been received") || clean.contains("request received")
                || clean.contains("request is being processed") || clean.contains("requests are being processed")
                || clean.contains("processing your request") || clean.contains("processing your requests");
    }

    /**
     * Text must contain a listed wait phrase and "request". For the four phrases ending in
     * "process", the word must appear elsewhere in the text.
     */
    public static boolean isWaitProcessingPopup(String popup) {
        String clean = MenuMatcher.clean(popup);
        if (clean.isEmpty()) return false;
        boolean waitWording = clean.contains("kindly wait while we process")
                || clean.contains("kindly wait as we process")
                || clean.contains("please wait while we process")
                || clean.contains("please wait as we process")
                || clean.contains("wait while we process your request")
                || clean.contains("wait while we process your requests")
                || clean.contains("wait as we process your request")
                || clean.contains("wait as we process your requests");
        return waitWording && (clean.contains("request") || clean.contains("requests"));
    }

    /**
     * A null offer, a null code or a whitespace-only code all count as unconfigured.
     */
    private static boolean hasConfiguredRoute(Offer offer, int route) {
        if (offer == null) return false;
        String routeCode = offer.routeCode(route);
        return routeCode != null && !routeCode.trim().isEmpty();
    }
}
