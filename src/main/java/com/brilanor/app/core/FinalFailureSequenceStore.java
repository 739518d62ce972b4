/*
 * Keeps a first-in, first-out queue of transaction IDs with a carrier-evidence flag, stored in
 * private SharedPreferences as one string such as "12:1,15:0". Every method reads and decodes the
 * whole string, edits the list and writes it back. The public methods synchronize on the instance,
 * so separate store objects over the same preferences do not share a lock. IDs of zero or below
 * are never kept, and each ID appears at most once, in arrival order.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Durable, ordered queue of final-failure transaction IDs. Each entry stores only the transaction ID
 * and whether carrier evidence was seen.
 */
public final class FinalFailureSequenceStore {

    public static final class Entry {
        public final long transactionId;
        public final boolean carrierEvidence;

        Entry(long transactionId, boolean carrierEvidence) {
            this.transactionId = transactionId;
            this.carrierEvidence = carrierEvidence;
        }
    }

    private static final String PREF = "final_failure_sequence";
    private static final String KEY_PENDING = "pending_entries";
    private final SharedPreferences prefs;

    public FinalFailureSequenceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public synchronized void enqueue(long transactionId, boolean carrierEvidence) {
        // Non-positive IDs are ignored. An ID already queued keeps its place and its original
        // evidence flag.
        if (transactionId <= 0L) return;
        List<Entry> entries = read();
        for (Entry entry : entries) {
            if (entry.transactionId == transactionId) return;
        }
        entries.add(new Entry(transactionId, carrierEvidence));
        write(entries);
    }

    public synchronized Entry peek() {
        List<Entry> entries = read();
        // Returns the oldest entry without removing it, or null when the queue is empty.
        return entries.isEmpty() ? null : entries.get(0);
    }

    public synchronized void remove(long transactionId) {
        if (transactionId <= 0L) return;
        List<Entry> entries = read();
        boolean removed = false;
        // The loop walks backward so that removing by index skips nothing. Storage is written only
        // if an entry was actually removed.
        for (int index = entries.size() - 1; index >= 0; index--) {
            if (entries.get(index).transactionId == transactionId) {
                entries.remove(index);
                removed = true;
            }
        }
        if (removed) write(entries);
    }

    public synchronized boolean isEmpty() {
        return read().isEmpty();
    }

    private List<Entry> read() {
        String raw = prefs.getString(KEY_PENDING, "");
        List<Entry> entries = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return entries;
        String[] tokens = raw.split(",");
        for (String token : tokens) {
            String[] parts = token.trim().split(":");
            // Tokens that are not exactly id:flag are skipped. Any flag other than "1" reads as
            // false, and a repeated ID keeps its first occurrence.
            if (parts.length != 2) continue;
            try {
                long transactionId = Long.parseLong(parts[0]);
                if (transactionId > 0L && !contains(entries, transactionId)) {
                    entries.add(new Entry(transactionId, "1".equals(parts[1])));
                }
            } catch (RuntimeException ignored) {
                // Skip a malformed entry; the rest of the queue remains.
            }
        }
        return entries;
    }

    private static boolean contains(List<Entry> entries, long transactionId) {
        for (Entry entry : entries) {
            if (entry.transactionId == transactionId) return true;
        }
        return false;
    }

    private void write(List<Entry> entries) {
        StringBuilder encoded = new StringBuilder();
        for (Entry entry : entries) {
            if (entry == null || entry.transactionId <= 0L) continue;
            if (encoded.length() > 0) encoded.append(',');
            encoded.append(entry.transactionId).append(':').append(entry.carrierEvidence ? '1' : '0');
        }
        // apply() persists asynchronously, but the in-memory preferences hold the new value at
        // once, so the next read in this process sees it.
        prefs.edit().putString(KEY_PENDING, encoded.toString()).apply();
    }
}
