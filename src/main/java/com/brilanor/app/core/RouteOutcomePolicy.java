/*
 * Decides whether an SMS marked already_recommended for a route is left over from an earlier route
 * attempt rather than a result for the current one.
 */
package com.brilanor.app.core;

import java.util.Locale;

public final class RouteOutcomePolicy {
    private RouteOutcomePolicy() {}

    /**
     * Example: "Backup 1: already_recommended" with failedRoute 0 and mask 0b110 tests bit 2 and
     * returns true. With failedRoute 1 it returns false unless the session flag is already set.
     */
    public static boolean isStalePriorRouteAlreadySms(String body, int failedRoute, int remainingRouteMask, boolean alreadyRecommendedSeenInSession) {
        int markedRoute = markedAlreadyRoute(body);
        if (markedRoute < 0) return false;
        if (alreadyRecommendedSeenInSession) return true;
        if (markedRoute == failedRoute) return false;
        int normalizedMarkedRoute = Math.max(0, Math.min(2, markedRoute));
        int markedRouteBit = 1 << normalizedMarkedRoute;
        return (remainingRouteMask & markedRouteBit) != 0;
    }

    /**
     * Matching is by prefix after trimming and lowercasing; a null or unmatched body gives -1.
     */
    public static int markedAlreadyRoute(String body) {
        String clean = body == null ? "" : body.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("main ussd: already_recommended")) return 0;
        if (clean.startsWith("backup 1: already_recommended")) return 1;
        if (clean.startsWith("backup 2: already_recommended")) return 2;
        return -1;
    }
}
