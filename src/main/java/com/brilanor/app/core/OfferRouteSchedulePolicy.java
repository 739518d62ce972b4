/*
 * Picks the start route and the next fallback route, both in the range 0 to 2, for an offer's
 * transactions. Per-offer state lives in SharedPreferences under "offer_<id>_" keys, in two
 * groups: armed_* (transaction, source route, boundary, reset) and promoted_* (route, source,
 * boundary, reset). The calls are meant to follow one order. noteDefinitiveRouteMiss arms a miss.
 * commitNextLocalRoute turns that miss into a promotion when the same transaction reaches a later
 * route inside the same timer window. resolveStartRoute then starts fresh transactions on the
 * promoted route. A promotion stays valid only while its reset time lies ahead and the active
 * window still matches its stored source, boundary and reset. Reading an invalid promotion clears
 * both groups of keys.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;

/**
 * Chooses the start and fallback routes (0 to 2) for an offer's transactions.
 *
 * <p>When a transaction misses on the source route of the offer's active daily timer window and
 * a later route is configured, the miss is armed for that transaction. If the transaction then
 * moves on to a later route inside the same window, that route is promoted and new transactions
 * of the offer start on it until the window resets.</p>
 */
public final class OfferRouteSchedulePolicy {

    /**
     * One preferences file holds the state of every offer. The keys are separated by keyPrefix.
     */
    private static final String PREFS = "offer_route_schedule_state_v1";

    private OfferRouteSchedulePolicy() {}

    public static int resolveStartRoute(Context context, Offer offer, Transaction transaction) {
        return resolveStartRoute(context, offer, transaction, System.currentTimeMillis());
    }

    /**
     * Takes the clock as a parameter, and the public overload passes the current time. Returns -1
     * when the offer or transaction is null, or when a borrowed transaction's route is not
     * configured.
     */
    static int resolveStartRoute(Context context, Offer offer, Transaction transaction, long now) {
        if (offer == null || transaction == null) return -1;
        if (transaction.borrowed) {
            // A borrowed transaction keeps its own route, and only while that route is configured.
            return configured(offer, transaction.routeAttempt) ? transaction.routeAttempt : -1;
        }
        boolean[] configured = configuredRoutes(offer);
        int attempts = StrictLocalRoutePolicy.canonicalAttemptMask(
                transaction.routeAttemptMask, configured);
        // The canonical mask is written back to the transaction even when no promotion applies.
        transaction.routeAttemptMask = attempts;
        // Only a transaction with no recorded attempt, retry, route, USSD start or submission can
        // start on a promoted route. Any other transaction resumes through
        // StrictLocalRoutePolicy.startRoute.
        boolean fresh = attempts == 0
                && transaction.autoRetryCount <= 0
                && transaction.routeAttempt <= 0
                && transaction.ussdStartedAt <= 0L
                && transaction.submittedAt <= 0L;
        if (!fresh) return StrictLocalRoutePolicy.startRoute(
                transaction.routeAttempt, attempts, configured);

        Promotion promotion = readPromotion(context, offer, now, true);
        if (promotion != null && configured(offer, promotion.route)) {
            // Marks the configured routes before the promoted one as already attempted. For
            // example, with configured {true, false, true} and promotion 2, the mask becomes 1 and
            // the route becomes 2.
            transaction.routeAttemptMask = configuredPrefixMask(configured, promotion.route);
            transaction.routeAttempt = promotion.route;
            return promotion.route;
        }
        return StrictLocalRoutePolicy.startRoute(transaction.routeAttempt, attempts, configured);
    }

    public static int peekNextLocalRoute(Context context, Offer offer,
            Transaction transaction, String insufficientDetail) {
        return nextLocalRoute(context, offer, transaction, insufficientDetail,
                System.currentTimeMillis(), false);
    }

    /**
     * Like {@link #peekNextLocalRoute}, but also marks the current route as attempted on the
     * transaction and promotes the next route if a miss was armed for this transaction.
     */
    public static int commitNextLocalRoute(Context context, Offer offer,
            Transaction transaction, String insufficientDetail) {
        return nextLocalRoute(context, offer, transaction, insufficientDetail,
                System.currentTimeMillis(), true);
    }

    static int nextLocalRoute(Context context, Offer offer, Transaction transaction,
            String insufficientDetail, long now, boolean commit) {
        // Returns -1 for a borrowed transaction or a current route outside 0 to 2.
        if (offer == null || transaction == null || transaction.borrowed
                || transaction.routeAttempt < 0
                || transaction.routeAttempt > 2) return -1;
        boolean[] configured = configuredRoutes(offer);
        int attempts = StrictLocalRoutePolicy.canonicalAttemptMask(transaction.routeAttemptMask, configured);
        // Adds the current route to the mask. For example, attempts 0b001 with routeAttempt 1
        // gives 0b011 before canonicalisation. next is computed from the mask as it stood before
        // this addition.
        int modelled = attempts | bit(transaction.routeAttempt);
        modelled = StrictLocalRoutePolicy.canonicalAttemptMask(modelled, configured);
        int next = StrictLocalRoutePolicy.nextRoute(transaction.routeAttempt, attempts, configured);
        // A peek leaves both the transaction and the preferences untouched. A commit stores the
        // mask and, when a next route exists, may promote it.
        if (commit) {
            transaction.routeAttemptMask = modelled;
            if (next >= 0) promoteReachedFallbackIfArmed(context, offer, transaction, next, now);
        }
        return next;
    }

    /**
     * Arms a promotion when the transaction missed on the source route of the active timer window
     * and a later route is configured. The transaction itself is not changed.
     */
    public static void noteDefinitiveRouteMiss(Context context, Offer offer,
            Transaction transaction) {
        noteDefinitiveRouteMiss(context, offer, transaction, System.currentTimeMillis());
    }

    static void noteDefinitiveRouteMiss(Context context, Offer offer, Transaction transaction,
            long now) {
        // Positive ids are required because they form the key prefix, and armed_tx defaults to 0,
        // which means nothing is armed.
        if (context == null || offer == null || transaction == null || transaction.borrowed
                || offer.id <= 0L || transaction.id <= 0L) return;
        boolean[] configured = configuredRoutes(offer);
        DailyRouteTimerPolicy.Window window = activeWindow(offer, configured, now);
        // Arms only when the transaction sits on the window's source route, that source is below
        // 2, and a configured route follows it. For example, source 0 with routes 0 and 2
        // configured is armed, while source 2 never is.
        if (window == null || transaction.routeAttempt != window.sourceRoute || window.sourceRoute >= 2
                || firstConfiguredAfter(configured, window.sourceRoute) < 0) return;
        SharedPreferences prefs = prefs(context);
        String key = keyPrefix(offer.id);
        // Overwrites any earlier armed transaction for this offer, so at most one transaction per
        // offer is armed.
        prefs.edit()
                .putLong(key + "armed_tx", transaction.id)
                .putInt(key + "armed_source", window.sourceRoute)
                .putLong(key + "armed_boundary", window.sourceBoundary)
                .putLong(key + "armed_reset", window.resetAt)
                .apply();
    }

    /** Clears the armed state of the offer if it belongs to this exact transaction. */
    public static void clearArmedForTransaction(Context context, long offerId, long transactionId) {
        if (context == null || offerId <= 0L || transactionId <= 0L) return;
        SharedPreferences prefs = prefs(context);
        String key = keyPrefix(offerId);
        // Leaves the state alone when another transaction, or none, is armed.
        if (prefs.getLong(key + "armed_tx", 0L) != transactionId) return;
        prefs.edit()
                .remove(key + "armed_tx").remove(key + "armed_source")
                .remove(key + "armed_boundary").remove(key + "armed_reset").apply();
    }

    private static void promoteReachedFallbackIfArmed(Context context, Offer offer,
            Transaction transaction, int target, long now) {
        if (context == null || offer == null || transaction == null
                || target < 0 || target > 2) return;
        SharedPreferences prefs = prefs(context);
        String key = keyPrefix(offer.id);
        if (prefs.getLong(key + "armed_tx", 0L) != transaction.id) return;
        int source = prefs.getInt(key + "armed_source", -1);
        long boundary = prefs.getLong(key + "armed_boundary", 0L);
        long reset = prefs.getLong(key + "armed_reset", 0L);
        // The reached route must lie beyond the source, and the reset time must lie ahead. For
        // example, source 1 reaching target 1 clears the armed state instead of promoting.
        if (source < 0 || target <= source || reset <= now) {
            clearArmedForTransaction(context, offer.id, transaction.id);
            return;
        }
        DailyRouteTimerPolicy.Window current = activeWindow(offer, configuredRoutes(offer), now);
        // The active window must be the very one that was armed, with the same source, boundary
        // and reset. Otherwise the armed state is dropped.
        if (current == null || current.sourceRoute != source
                || current.sourceBoundary != boundary || current.resetAt != reset) {
            clearArmedForTransaction(context, offer.id, transaction.id);
            return;
        }
        // Writes the promotion and leaves the armed keys in place.
        prefs.edit()
                .putInt(key + "promoted_route", target)
                .putInt(key + "promoted_source", source)
                .putLong(key + "promoted_boundary", boundary)
                .putLong(key + "promoted_reset", reset)
                .apply();
    }

    /**
     * Removes every key of the offer, armed and promoted alike. The trailing underscore keeps
     * "offer_1_" from matching the keys of "offer_12_".
     */
    public static void clearRuntimeState(Context context, long offerId) {
        if (context == null || offerId <= 0L) return;
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        String prefix = keyPrefix(offerId);
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Returns -1 when no valid promotion exists. This read also prunes invalid state.
     */
    public static int currentPreferredRoute(Context context, Offer offer) {
        Promotion promotion = readPromotion(context, offer, System.currentTimeMillis(), true);
        return promotion == null ? -1 : promotion.route;
    }

    /** Fixed answers: every route is allowed and available now. */
    public static boolean routeTimerAllows(Offer offer, int route, long nowMillis) { return true; }

    public static long routeAvailableAt(Offer offer, int route, long nowMillis) { return 0L; }

    /**
     * Every caller in this class passes true for pruneInvalid.
     */
    private static Promotion readPromotion(Context context, Offer offer, long now,
            boolean pruneInvalid) {
        if (context == null || offer == null || offer.id <= 0L) return null;
        SharedPreferences prefs = prefs(context);
        String key = keyPrefix(offer.id);
        int promoted = prefs.getInt(key + "promoted_route", -1);
        int source = prefs.getInt(key + "promoted_source", -1);
        long boundary = prefs.getLong(key + "promoted_boundary", 0L);
        long reset = prefs.getLong(key + "promoted_reset", 0L);
        // Rejects a stored route that is out of range, expired, no longer configured or not
        // trained for the offer.
        if (promoted < 0 || promoted > 2 || source < 0
                || source > 2 || reset <= now
                || !configured(offer, promoted)
                || !offer.trained(promoted)) {
            if (pruneInvalid) clearPromotion(prefs, key);
            return null;
        }
        DailyRouteTimerPolicy.Window current =
                activeWindow(offer, configuredRoutes(offer), now);
        if (current == null || current.sourceRoute != source
                || current.sourceBoundary != boundary || current.resetAt != reset) {
            if (pruneInvalid) clearPromotion(prefs, key);
            return null;
        }
        return new Promotion(promoted, source, reset);
    }

    /**
     * Also clears the armed keys, so a new promotion needs a fresh miss.
     */
    private static void clearPromotion(SharedPreferences prefs, String key) {
        prefs.edit()
                .remove(key + "promoted_route")
                .remove(key + "promoted_source")
                .remove(key + "promoted_boundary")
                .remove(key + "promoted_reset")
                .remove(key + "armed_tx")
                .remove(key + "armed_source")
                .remove(key + "armed_boundary")
                .remove(key + "armed_reset")
                .apply();
    }

    /**
     * A route counts as timed only when it is configured and its timer is enabled. Timer minutes
     * are read for all three routes either way.
     */
    private static DailyRouteTimerPolicy.Window activeWindow(Offer offer,
            boolean[] configured, long now) {
        boolean[] timed = new boolean[3];
        int[] minutes = new int[3];
        for (int route = 0;
                route <= 2; route++) {
            timed[route] = configured[route] && offer.routeTimerEnabled(route);
            minutes[route] = offer.routeTimerMinutes(route);
        }
        return DailyRouteTimerPolicy.activeWindow(now, timed, configured, minutes);
    }

    private static boolean[] configuredRoutes(Offer offer) {
        return new boolean[] {
                configured(offer, 0),
                configured(offer, 1),
                configured(offer, 2)
        };
    }

    /**
     * A route counts as configured when it is enabled and its code is not blank.
     */
    private static boolean configured(Offer offer, int route) {
        return offer != null
                && route >= 0
                && route <= 2
                && offer.routeEnabled(route)
                && offer.routeCode(route) != null
                && !offer.routeCode(route).trim().isEmpty();
    }

    /**
     * For example, {true, false, true} with source 0 gives 2, and with source 2 gives -1. Math.max
     * makes a source of -1 start the search at route 0.
     */
    private static int firstConfiguredAfter(boolean[] configured, int source) {
        for (int route = Math.max(0, source + 1);
                route <= 2; route++) {
            if (configured != null && route < configured.length && configured[route]) return route;
        }
        return -1;
    }

    /**
     * Builds a bit mask of the configured routes below target. For example, {true, true, false}
     * with target 2 gives 0b011.
     */
    private static int configuredPrefixMask(boolean[] configured, int target) {
        int mask = 0;
        for (int route = 0; route < target
                && route <= 2; route++) {
            if (configured != null && route < configured.length && configured[route]) mask |= bit(route);
        }
        return mask;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String keyPrefix(long offerId) {
        return "offer_" + offerId + "_";
    }

    /**
     * A route outside 0 to 2 yields 0, so OR-ing it into a mask changes nothing.
     */
    private static int bit(int route) {
        return route >= 0
                && route <= 2 ? (1 << route) : 0;
    }

    private static final class Promotion {
        final int route;
        final int source;
        /**
         * Holds the reset time of the window the promotion belongs to.
         */
        final long expiresAt;
        Promotion(int route, int source, long expiresAt) {
            this.route = route;
            this.source = source;
            this.expiresAt = expiresAt;
        }
    }
}
