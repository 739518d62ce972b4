/*
 * Builds a frozen description of how to run one transaction's USSD session: SIM slot, route code
 * and opening code for the chosen route, recipient, amount, the hints before and after the number,
 * and one evidence string per step. A verified admin route package, when given, supplies the
 * training, post-training, snapshots, hints and code identity in place of the offer's own route
 * data. create rejects a non-positive session id, a null transaction or offer and routes outside 0
 * to 2 before the private constructor runs. The instance keeps a copied offer and the original
 * offer's three borrow target ids, so borrowBindingValid can later check a live transaction
 * against what was prepared.
 */
package com.brilanor.app.core;

import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable route snapshot sufficient to launch a USSD session for one
 * transaction.
 */
public final class PreparedUssdSession {
    public final long sessionId;
    public final long transactionId;
    public final long offerId;
    public final int route;
    public final int simSlot;
    public final String routeCode;
    /**
     * Derived from routeCode by UssdTemplate, so it follows the route code rather than any admin
     * package.
     */
    public final String openingCode;

    /** Set when a verified admin route package supplied the route evidence. */
    public final boolean adminVerifiedRoute;
    public final long adminBeCodeId;
    public final String adminBeCodeName;
    public final String training;
    public final String postTraining;
    public final String snapshots;
    public final String recipientNumber;
    public final long amountCents;
    public final boolean borrowed;
    public final long originalOfferId;
    public final boolean screenWasOff;
    /**
     * Stored exactly as passed; no current-time fallback is applied here.
     */
    public final long preparedAt;
    public final List<String> preHints;
    public final List<String> postHints;
    public final boolean calibrationComplete;
    /**
     * Holds one entry per hint step, indexed across the pre-number hints and then the post-number
     * hints.
     */
    public final List<String> routeEvidence;

    private final Offer offerSnapshot;
    /**
     * Empty when no original offer was given; otherwise main, backup1 and backup2 borrow offer
     * ids, any of which may be 0.
     */
    private final long[] allowedBorrowTargets;

    private PreparedUssdSession(VerifiedAdminRoutePackage adminPackage,
                                long sessionId, Transaction transaction, Offer offer, Offer originalOffer,
                                int route, boolean screenWasOff, long preparedAt) {
        this.sessionId = sessionId;
        transactionId = transaction.id;
        offerId = offer.id;
        this.route = route;
        simSlot = offer.routeSimSlot(route);
        routeCode = safe(offer.routeCode(route));
        openingCode = UssdTemplate.openingCode(routeCode);
        // An unverified package is ignored and the offer's own route data is used.
        VerifiedAdminRoutePackage verified = adminPackage == null
                || !adminPackage.verified ? null : adminPackage;
        adminVerifiedRoute = verified != null;
        adminBeCodeId = verified != null ? verified.codeId : 0L;
        adminBeCodeName = verified != null ? verified.codeName : "";
        training = verified != null ? verified.pre : safe(offer.routeTraining(route));
        postTraining = verified != null ? verified.post : safe(offer.routePostTraining(route));
        snapshots = verified != null ? verified.snapshots : safe(offer.routeSnapshots(route));
        recipientNumber = safe(transaction.recipientNumber);
        // Rounded rather than truncated: an amount of 19.99 gives 1998.9999999999998 after
        // multiplying and rounds to 1999 cents.
        amountCents = Math.round(transaction.amount * 100d);
        borrowed = transaction.borrowed;
        originalOfferId = transaction.originalOfferId;
        this.screenWasOff = screenWasOff;
        this.preparedAt = preparedAt;
        // Lists from the offer's route code are copied and wrapped unmodifiable; the admin
        // package's lists are used as supplied.
        preHints = verified != null ? verified.preHints : Collections.unmodifiableList(
                new ArrayList<>(UssdTemplate.hintsBeforeNumber(routeCode)));
        postHints = verified != null ? verified.postHints : Collections.unmodifiableList(
                new ArrayList<>(UssdTemplate.hintsAfterNumber(routeCode)));
        // Computed from the training, post-training and snapshots chosen above, so admin-supplied
        // data counts toward calibration.
        calibrationComplete = Offer.calibrationComplete(routeCode, training, postTraining, snapshots);
        ArrayList<String> evidence = new ArrayList<>();
        int totalSteps = preHints.size() + postHints.size();
        // Example: 2 pre hints and 3 post hints give evidence for absolute steps 0 to 4, each
        // fetched with step index i.
        for (int i = 0; i < totalSteps; i++) {
            evidence.add(MenuMatcher.evidenceForStep(training, postTraining, i));
        }
        routeEvidence = Collections.unmodifiableList(evidence);

        // Copied so that later edits to the live offer object leave this snapshot unchanged.
        offerSnapshot = copyOffer(offer);
        if (originalOffer == null) {
            allowedBorrowTargets = new long[0];
        } else {
            allowedBorrowTargets = new long[]{
                    originalOffer.mainBorrowOfferId,
                    originalOffer.backup1BorrowOfferId,
                    originalOffer.backup2BorrowOfferId};
        }
    }

    /** Returns {@code null} unless there is a real id, transaction, offer and route. */
    public static PreparedUssdSession create(long sessionId, Transaction tx, Offer liveOffer,
                                             Offer originalOffer, int route, boolean screenWasOff,
                                             long preparedAt) {
        return create(sessionId, tx, liveOffer, originalOffer, route, screenWasOff, preparedAt, null);
    }

    /**
     * Returns {@code null} unless there is a real id, transaction, offer and
     * route. A verified admin package replaces the offer's route evidence.
     */
    public static PreparedUssdSession create(long sessionId, Transaction tx, Offer liveOffer,
                                             Offer originalOffer, int route, boolean screenWasOff,
                                             long preparedAt,
                                             VerifiedAdminRoutePackage adminPackage) {
        // The route must be 0, 1 or 2; a null original offer is accepted and simply leaves no
        // borrow targets.
        if (sessionId <= 0L || tx == null || liveOffer == null || route < 0 || route > 2) return null;
        return new PreparedUssdSession(
                adminPackage, sessionId, tx, liveOffer, originalOffer, route, screenWasOff, preparedAt);
    }

    public String evidenceForAbsoluteStep(int absoluteStep) {
        // An out-of-range step yields an empty string instead of an exception.
        if (absoluteStep < 0 || absoluteStep >= routeEvidence.size()) return "";
        return routeEvidence.get(absoluteStep);
    }

    /** Defensive copy of the offer snapshot. */
    public Offer offerSnapshot() {
        // Each call returns a fresh copy, so a caller editing the result cannot alter the stored
        // snapshot.
        return copyOffer(offerSnapshot);
    }

    /**
     * Checks the live transaction against the snapshot: matching price when not
     * borrowed, otherwise the same original offer and an allowed borrow target.
     */
    public boolean borrowBindingValid(Transaction liveTx, Offer liveOffer) {
        if (liveTx == null || liveOffer == null) return false;
        if (!liveTx.borrowed) {
            // Unborrowed transactions are checked only by amount, against the live offer's price,
            // through OfferAmountMatchPolicy.
            return OfferAmountMatchPolicy.sameCurrencyAmount(liveTx.amount, liveOffer.price);
        }
        // A borrowed transaction must name a positive original offer id equal to the one captured
        // at preparation.
        if (liveTx.originalOfferId <= 0L || liveTx.originalOfferId != originalOfferId) return false;
        for (long allowed : allowedBorrowTargets) {
            // Zero targets never match; with targets {12, 0, 0} only live offer 12 is accepted,
            // and with no original offer nothing is.
            if (allowed > 0L && allowed == liveOffer.id) return true;
        }
        return false;
    }

    private static Offer copyOffer(Offer source) {
        Offer out = new Offer();
        // A null source gives a blank Offer rather than null, so offerSnapshot never returns null.
        if (source == null) return out;
        out.id = source.id;
        // Null strings become empty, so readers of the copy need no null checks on these text
        // fields.
        out.tier = safe(source.tier);
        out.category = safe(source.category);
        out.name = safe(source.name);
        out.price = source.price;
        out.commission = source.commission;
        out.simSlot = source.simSlot;
        out.mainSimSlot = source.mainSimSlot;
        out.backup1SimSlot = source.backup1SimSlot;
        out.backup2SimSlot = source.backup2SimSlot;
        out.mainUssdEnabled = source.mainUssdEnabled;
        out.backup1UssdEnabled = source.backup1UssdEnabled;
        out.backup2UssdEnabled = source.backup2UssdEnabled;
        out.mainBorrow = source.mainBorrow;
        out.backup1Borrow = source.backup1Borrow;
        out.backup2Borrow = source.backup2Borrow;
        out.mainBorrowOfferId = source.mainBorrowOfferId;
        out.backup1BorrowOfferId = source.backup1BorrowOfferId;
        out.backup2BorrowOfferId = source.backup2BorrowOfferId;
        out.mainTimerEnabled = source.mainTimerEnabled;
        out.backup1TimerEnabled = source.backup1TimerEnabled;
        out.backup2TimerEnabled = source.backup2TimerEnabled;
        out.mainTimerMinutes = source.mainTimerMinutes;
        out.backup1TimerMinutes = source.backup1TimerMinutes;
        out.backup2TimerMinutes = source.backup2TimerMinutes;
        out.active = source.active;
        out.specialOnMinutes = source.specialOnMinutes;
        out.specialOffMinutes = source.specialOffMinutes;
        out.specialFirstCycleUntil = source.specialFirstCycleUntil;
        out.mainUssd = safe(source.mainUssd);
        out.backup1Ussd = safe(source.backup1Ussd);
        out.backup2Ussd = safe(source.backup2Ussd);
        out.mainTraining = safe(source.mainTraining);
        out.backup1Training = safe(source.backup1Training);
        out.backup2Training = safe(source.backup2Training);
        out.mainPostTraining = safe(source.mainPostTraining);
        out.backup1PostTraining = safe(source.backup1PostTraining);
        out.backup2PostTraining = safe(source.backup2PostTraining);
        out.mainSnapshots = safe(source.mainSnapshots);
        out.backup1Snapshots = safe(source.backup1Snapshots);
        out.backup2Snapshots = safe(source.backup2Snapshots);
        return out;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
