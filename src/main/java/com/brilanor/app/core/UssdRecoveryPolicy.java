package com.brilanor.app.core;

/**
 * Centralized recovery decisions for USSD execution.
 */
public final class UssdRecoveryPolicy {
    public static final int DEFAULT_ROUTE_RETRIES = 4;
    public static final int DEFAULT_REJECTED_REPLY_RETRIES = 1;

    private UssdRecoveryPolicy() {
    }

    /**
     * A route miss against a calibrated menu does not restart the route.
     */
    public static boolean restartRouteAfterCalibratedMenuMiss() {
        return false;
    }

    /**
     * An explicit rejection restarts the route.
     */
    public static boolean restartRouteAfterExplicitRejection() {
        return true;
    }

    /**
     * A stable divergence from the expected menu restarts the route.
     */
    public static boolean restartRouteAfterStableMenuDivergence() {
        return true;
    }

    public static boolean canLaunchPreparedRoute(boolean pendingPrepared, int route) {
        // Only routes from 2 on may launch a prepared route, and never while one is pending.
        return !pendingPrepared && route >= 2;
    }

    /**
     * The attempt number is ignored, so every attempt gets DEFAULT_REJECTED_REPLY_RETRIES, one
     * submission.
     */
    public static int maximumRejectedReplySubmissions(int currentRejectedVisualAttempt) {
        return DEFAULT_REJECTED_REPLY_RETRIES;
    }
}
