package com.brilanor.app.core;

/**
 * The source-line sequence for a non-borrowed allocation: configured
 * routes are attempted strictly as 0, then 1, then 2.
 */
public final class StrictLocalRoutePolicy {
    private StrictLocalRoutePolicy() {}

    public static int startRoute(int preferredRoute, int attemptMask, boolean[] available) {
        // The preferred route is not used; routes are always tried in order.
        return firstConfigured(0, canonicalAttemptMask(attemptMask, available), available);
    }

    /**
     * The next source is the first configured, not yet attempted route
     * after the one just tried.
     */
    public static int nextRoute(int failedRoute, int attemptMask, boolean[] available) {
        // A failed route outside 0..2 ends the sequence.
        if (failedRoute < 0 || failedRoute > 2) return -1;
        int canonicalAttempted = canonicalAttemptMask(attemptMask, available);
        canonicalAttempted |= bit(failedRoute);
        // The search starts after the failed route, so an earlier unattempted route is not
        // revisited.
        return firstConfigured(failedRoute + 1, canonicalAttempted, available);
    }

    /**
     * Keeps only the attempted prefix of the configured routes. Anything
     * after the first configured route that was not attempted is treated
     * as never attempted, so it remains eligible.
     */
    public static int canonicalAttemptMask(int attemptMask, boolean[] available) {
        // Example with all three routes configured: mask 0b101 becomes 0b001, because route 1 was
        // not attempted and route 2 is dropped. A mask of 0b100 becomes 0, so start returns route
        // 0. An unconfigured route neither breaks nor extends the prefix.
        int canonical = 0;
        boolean skipped = false;
        for (int route = 0; route <= 2; route++) {
            if (!configured(available, route)) continue;
            if (skipped) continue;
            if (attempted(attemptMask, route)) {
                canonical |= bit(route);
            } else {
                skipped = true;
            }
        }
        return canonical;
    }

    private static int firstConfigured(int from, int mask, boolean[] available) {
        for (int route = Math.max(0, from); route <= 2; route++) {
            if (!attempted(mask, route) && configured(available, route)) return route;
        }
        return -1;
    }

    private static boolean configured(boolean[] available, int route) {
        // A null or short array means the route is not configured.
        return available != null && route >= 0 && route < available.length && available[route];
    }

    private static boolean attempted(int mask, int route) {
        return (mask & bit(route)) != 0;
    }

    private static int bit(int route) {
        return route >= 0 && route <= 2 ? 1 << route : 0;
    }
}
