/*
 * Keeps one pending post-submission cleanup record in private shared preferences, so it outlives
 * the object that wrote it. The six-argument begin either starts a fresh record, wiping any keys
 * left over, or fills in fields of a record the same transaction already owns; the shorter begin
 * overloads pass placeholder values that the fill-in path skips. Readers then note whether the
 * popup was seen or dismissed and count consecutive absent reads, which a seen, dismissed or
 * present observation resets to zero. begin, clear and clearIfOwned hold
 * UssdOperationCoordinator.GATE, so their ownership checks and wipes do not interleave with each
 * other.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted state for cleaning up the carrier reply after a USSD submission,
 * owned by a single transaction and guarded by the shared USSD gate.
 */
public final class PostResultCleanupStore {
    private static final String PREF = "post_result_cleanup";
    private final SharedPreferences prefs;

    public PostResultCleanupStore(Context c) {
        // The application context is used, so the store keeps no reference to the activity or
        // service passed in.
        prefs = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public void begin(long transactionId, String number) {
        // Offer id 0, route -1 and submit time 0 equal the getter defaults and are each skipped
        // when an existing record is topped up.
        begin(transactionId, number, 0L, -1, 0L);
    }

    public void begin(long transactionId, String number, long offerId, int route,
            long submittedAt) {
        begin(transactionId, number, offerId, route, submittedAt, false);
    }

    public void begin(long transactionId, String number, long offerId, int route,
            long submittedAt, boolean unprovenAmbiguity) {
        // An id of zero or below never creates or changes a record.
        if (transactionId <= 0L) return;
        synchronized (UssdOperationCoordinator.GATE) {
            // A pending cleanup owned by another transaction is left untouched;
            // the same owner only fills in the fields it now knows.
            if (pending()) {
                if (transactionId() != transactionId) return;
                SharedPreferences.Editor edit = prefs.edit();
                // A null, empty or whitespace-only recipient keeps the stored one rather than
                // blanking it.
                if (number != null && !number.trim().isEmpty()) edit.putString("recipient", number);
                if (offerId > 0L) edit.putLong("offer_id", offerId);
                if (route >= 0) edit.putInt("route", route);
                if (submittedAt > 0L) edit.putLong("submitted_at", submittedAt);
                // The ambiguity flag can only be raised by a later call for the same owner, never
                // lowered.
                if (unprovenAmbiguity) edit.putBoolean("unproven_final", true);
                edit.apply();
                return;
            }
            // Clearing first drops popup_seen, dismissed_at and any other keys from earlier use,
            // so a new record starts with exactly these values and zero absent reads.
            prefs.edit().clear()
                    .putBoolean("pending", true)
                    .putLong("transaction_id", transactionId)
                    .putString("recipient", number == null ? "" : number)
                    .putLong("offer_id", offerId)
                    .putInt("route", route)
                    .putLong("submitted_at", submittedAt)
                    .putBoolean("unproven_final", unprovenAmbiguity)
                    .putLong("started_at", System.currentTimeMillis())
                    .putInt("absent_reads", 0)
                    .apply();
        }
    }

    public boolean pending() {
        return prefs.getBoolean("pending", false);
    }

    public long transactionId() {
        return prefs.getLong("transaction_id", 0L);
    }

    public String recipient() {
        return prefs.getString("recipient", "");
    }

    public long offerId() {
        return prefs.getLong("offer_id", 0L);
    }

    public int route() {
        return prefs.getInt("route", -1);
    }

    public long submittedAt() {
        return prefs.getLong("submitted_at", 0L);
    }

    public boolean unprovenFinal() {
        return prefs.getBoolean("unproven_final", false);
    }

    public long startedAt() {
        return prefs.getLong("started_at", 0L);
    }

    public long ageMs() {
        long started = startedAt();
        // A missing start time reads as age 0, and a clock that moved backwards is clamped to 0
        // rather than going negative.
        return started <= 0L ? 0L : Math.max(0L, System.currentTimeMillis() - started);
    }

    public boolean popupSeen() {
        return prefs.getBoolean("popup_seen", false);
    }

    public long dismissedAt() {
        return prefs.getLong("dismissed_at", 0L);
    }

    public int absentReads() {
        return prefs.getInt("absent_reads", 0);
    }

    public void markPopupSeen() {
        prefs.edit()
                .putBoolean("popup_seen", true)
                .putInt("absent_reads", 0)
                .apply();
    }

    public void markDismissed() {
        prefs.edit()
                .putBoolean("popup_seen", true)
                .putLong("dismissed_at", System.currentTimeMillis())
                .putInt("absent_reads", 0)
                .apply();
    }

    /**
     * Example: with 1 stored, recordAbsent(true) stores and returns 2; recordAbsent(false) stores
     * and returns 0.
     */
    public int recordAbsent(boolean absent) {
        if (!absent) {
            prefs.edit().putInt("absent_reads", 0).apply();
            return 0;
        }
        int next = absentReads() + 1;
        prefs.edit().putInt("absent_reads", next).apply();
        return next;
    }

    public void recordPresent() {
        prefs.edit().putInt("absent_reads", 0).apply();
    }

    /** Clears all cleanup state regardless of owner. */
    public void clear() {
        synchronized (UssdOperationCoordinator.GATE) {
            // Wipes every key, including a record owned by another transaction.
            prefs.edit().clear().apply();
        }
    }

    /** Clears only when the given transaction owns the pending cleanup. */
    public boolean clearIfOwned(long transactionId) {
        if (transactionId <= 0L) return false;
        synchronized (UssdOperationCoordinator.GATE) {
            // Returns false and leaves the record alone when nothing is pending or another
            // transaction owns it; true means every key was removed.
            if (!pending() || transactionId() != transactionId) return false;
            prefs.edit().clear().apply();
            return true;
        }
    }
}
