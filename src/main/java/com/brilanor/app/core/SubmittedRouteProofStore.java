/*
 * Keeps a single submission record in private SharedPreferences and checks it against a
 * transaction. record wipes the file and writes every field in one edit, so each accepted call
 * replaces the previous record. owns reads the fields back and asks for all of these: a record
 * under 120 s old, a matching id, offer and route, a SUBMITTED or PROCESSING status or a PENDING
 * one under review policy, a positive submit time, and a matching or empty recipient. clearIfOwned
 * and clear wipe the file.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

/**
 * Short-lived record of one submitted transaction attempt.
 *
 * A transaction owns the record only while it is fresh and the stored
 * transaction, offer, route and recipient all match. Every newer submission
 * overwrites the record.
 */
public final class SubmittedRouteProofStore {
    private static final String PREF = "submitted_route_proof_v412";
    /**
     * The age limit runs from recorded_at, the local time of the record call, not from
     * submittedAt.
     */
    private static final long MAX_AGE_MS = 120_000L;

    private final SharedPreferences prefs;

    public SubmittedRouteProofStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public synchronized void record(long transactionId, long offerId, int route, long submittedAt, String recipient) {
        // Invalid input is dropped silently and leaves the existing record in place. A null
        // recipient is stored as an empty string, which owns later treats as matching any
        // recipient.
        if (transactionId <= 0L || offerId <= 0L || route < 0 || submittedAt <= 0L) return;
        // The editor applies clear before its puts, so no key from an older record survives. apply
        // updates memory at once and writes to disk asynchronously.
        prefs.edit()
                .clear()
                .putLong("transaction_id", transactionId)
                .putLong("offer_id", offerId)
                .putInt("route", route)
                .putLong("submitted_at", submittedAt)
                .putString("recipient", recipient == null ? "" : recipient)
                .putLong("recorded_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * Defaults of 0, -1 and an empty string are what a cleared store returns.
     */
    public long transactionId() { return prefs.getLong("transaction_id", 0L); }
    public long offerId() { return prefs.getLong("offer_id", 0L); }
    public int route() { return prefs.getInt("route", -1); }
    public long submittedAt() { return prefs.getLong("submitted_at", 0L); }
    public String recipient() { return prefs.getString("recipient", ""); }
    public long recordedAt() { return prefs.getLong("recorded_at", 0L); }

    public boolean fresh() {
        long at = recordedAt();
        // Example: a record made at 1,000,000 ms is fresh through 1,120,000 ms and stale one ms
        // later.
        return at > 0L && System.currentTimeMillis() - at <= MAX_AGE_MS;
    }

    public boolean owns(Transaction transaction) {
        if (transaction == null || !fresh()) return false;
        if (transaction.id != transactionId() || transaction.offerId != offerId()) return false;
        if (transaction.routeAttempt != route()) return false;
        boolean receiptOwned = transaction.status == TransactionStatus.PROCESSING
                || transaction.status == TransactionStatus.SUBMITTED;
        // A PENDING row under review is also accepted.
        boolean legacyProtectedReplay = transaction.status == TransactionStatus.PENDING
                && transaction.pendingPolicy == PendingRecoveryPolicy.POLICY_REVIEW;
        if (!receiptOwned && !legacyProtectedReplay) return false;
        if (submittedAt() <= 0L) return false;
        String expected = recipient();
        return expected.isEmpty() || expected.equals(transaction.recipientNumber);
    }

    /** Clear only the exact current record; a newer sibling remains untouched. */
    public synchronized boolean clearIfOwned(long transactionId, long offerId, int route) {
        // A cleared store holds transaction id 0, and the argument must be positive, so it never
        // matches. A second clear for the same ids returns false.
        if (transactionId <= 0L || transactionId != transactionId() || offerId != offerId() || route != route()) {
            return false;
        }
        prefs.edit().clear().apply();
        return true;
    }

    public synchronized void clear() {
        prefs.edit().clear().apply();
    }
}
