/*
 * Captures, at queue time, what is needed to launch a queued transaction's USSD session later:
 * route, SIM slot, opening code, normalized recipient, amount in cents and copies of the offer and
 * original offer. create refuses a null transaction or offer, ids of zero or below, routes outside
 * 0 to 2 and routes whose opening code is empty, so a plan never holds a blank template. matches
 * compares a live transaction with the captured id, offer id, amount and recipient, letting a
 * caller see that the row changed since queueing. Offer snapshots are copied on the way in and
 * again on each read.
 */
package com.brilanor.app.core;

import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;

/**
 * Immutable route snapshot for one queued transaction.
 */
public final class QueuedUssdPlan {
    public final long transactionId;
    public final long offerId;
    public final int route;
    public final int simSlot;
    public final String openingCode;
    public final String recipient;
    public final long amountCents;
    public final long preparedAt;
    /**
     * Recorded as given by the caller; the five-argument create always passes false.
     */
    public final boolean screenWasOffAtIntake;

    private final Offer offer;
    private final Offer originalOffer;

    private QueuedUssdPlan(Transaction t, Offer o, Offer originalOffer, int route,
                           long preparedAt, boolean screenWasOffAtIntake) {
        transactionId = t.id;
        offerId = o.id;
        this.route = route;
        simSlot = o.routeSimSlot(route);
        // Recomputed from the route code; create has already confirmed it is not empty.
        openingCode = UssdTemplate.openingCode(o.routeCode(route));
        // Stored normalized, so matches can compare it with a normalized live recipient by plain
        // equality.
        recipient = PhoneNumbers.normalize(t.recipientNumber);
        amountCents = Math.round(t.amount * 100d);
        // A zero or negative time is replaced with the current clock, so preparedAt is always
        // positive.
        this.preparedAt = preparedAt <= 0L ? System.currentTimeMillis() : preparedAt;
        this.screenWasOffAtIntake = screenWasOffAtIntake;
        offer = copyOffer(o);
        // May be null; the copy then stays null and originalOfferSnapshot returns null.
        this.originalOffer = copyOffer(originalOffer);
    }

    /** Returns {@code null} rather than queueing a blank USSD template. */
    public static QueuedUssdPlan create(Transaction t, Offer o, Offer originalOffer, int route,
                                        long preparedAt) {
        return create(t, o, originalOffer, route, preparedAt, false);
    }

    public static QueuedUssdPlan create(Transaction t, Offer o, Offer originalOffer, int route,
                                        long preparedAt, boolean screenWasOffAtIntake) {
        // Unlike the session snapshot, this also requires positive transaction and offer ids.
        if (t == null || o == null || t.id <= 0 || o.id <= 0
                || route < 0 || route > 2) return null;
        String opening = UssdTemplate.openingCode(o.routeCode(route));
        // Returns null for a route with no usable opening code instead of queueing a plan that
        // cannot dial.
        if (opening.isEmpty()) return null;
        return new QueuedUssdPlan(t, o, originalOffer, route, preparedAt, screenWasOffAtIntake);
    }

    /**
     * Whether the transaction still has the id, offer, amount and recipient
     * captured in this plan.
     */
    public boolean matches(Transaction t) {
        // Amounts are compared in rounded cents, so 10.004 and 10.0 both give 1000 and match;
        // recipients match when both normalize to the same string.
        return t != null
                && t.id == transactionId
                && t.offerId == offerId
                && Math.round(t.amount * 100d) == amountCents
                && PhoneNumbers.normalize(t.recipientNumber).equals(recipient);
    }

    public Offer offerSnapshot() {
        // Returns a new copy on each call, so callers cannot change the stored offer.
        return copyOffer(offer);
    }

    public Offer originalOfferSnapshot() {
        // Returns null when no original offer was captured, since copyOffer passes null through.
        return copyOffer(originalOffer);
    }

    private static Offer copyOffer(Offer source) {
        // Null maps to null here, unlike the session snapshot's copy, which returns a blank Offer.
        if (source == null) return null;
        Offer out = new Offer();
        out.id = source.id;
        // Null text fields become empty strings in the copy; numeric and boolean fields are copied
        // as they are.
        out.tier = source.tier == null ? "" : source.tier;
        out.category = source.category == null ? "" : source.category;
        out.name = source.name == null ? "" : source.name;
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
        out.mainUssd = source.mainUssd == null ? "" : source.mainUssd;
        out.backup1Ussd = source.backup1Ussd == null ? "" : source.backup1Ussd;
        out.backup2Ussd = source.backup2Ussd == null ? "" : source.backup2Ussd;
        out.mainTraining = source.mainTraining == null ? "" : source.mainTraining;
        out.backup1Training = source.backup1Training == null ? "" : source.backup1Training;
        out.backup2Training = source.backup2Training == null ? "" : source.backup2Training;
        out.mainPostTraining = source.mainPostTraining == null ? "" : source.mainPostTraining;
        out.backup1PostTraining = source.backup1PostTraining == null ? "" : source.backup1PostTraining;
        out.backup2PostTraining = source.backup2PostTraining == null ? "" : source.backup2PostTraining;
        out.mainSnapshots = source.mainSnapshots == null ? "" : source.mainSnapshots;
        out.backup1Snapshots = source.backup1Snapshots == null ? "" : source.backup1Snapshots;
        out.backup2Snapshots = source.backup2Snapshots == null ? "" : source.backup2Snapshots;
        return out;
    }
}
