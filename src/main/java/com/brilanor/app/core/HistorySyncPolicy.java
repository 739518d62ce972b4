/*
 * Keeps a history revision number that rises on every recorded change, plus a purge cutoff time,
 * both in the "bingwa_settings" preferences. Each change sets the revision to the larger of the
 * old revision plus one and the wall-clock time, so it still rises if the clock moves backwards.
 * The static class lock keeps the two writers' read-then-write steps from interleaving within the
 * process.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class HistorySyncPolicy {
    private static final String KEY_REVISION = "history_mutation_revision";
    private static final String KEY_PURGE_BEFORE = "history_purge_before";
    private HistorySyncPolicy() {}

    public static synchronized long recordMutation(Context context) {
        if (context == null) return 0L;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE);
        // For example, stored 1000 with clock 900 gives 1001, and stored 1000 with clock 5000
        // gives 5000.
        long next = Math.max(prefs.getLong(KEY_REVISION, 0L) + 1L, System.currentTimeMillis());
        prefs.edit().putLong(KEY_REVISION, next).apply();
        return next;
    }

    /** Records a mutation and raises the purge cutoff; the cutoff never moves backwards. */
    public static synchronized long recordMidnightPurge(Context context, long purgeBeforeMillis) {
        if (context == null) return 0L;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE);
        long next = Math.max(prefs.getLong(KEY_REVISION, 0L) + 1L, System.currentTimeMillis());
        long current = prefs.getLong(KEY_PURGE_BEFORE, 0L);
        // Both keys go into one edit, so they are applied together. A negative cutoff counts as
        // zero.
        prefs.edit().putLong(KEY_REVISION, next)
                .putLong(KEY_PURGE_BEFORE, Math.max(current, Math.max(0L, purgeBeforeMillis))).apply();
        return next;
    }

    /**
     * Both readers return 0 for a null context or before anything has been recorded.
     */
    public static long revision(Context context) {
        if (context == null) return 0L;
        return context.getApplicationContext()
                .getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE)
                .getLong(KEY_REVISION, 0L);
    }

    public static long purgeBefore(Context context) {
        if (context == null) return 0L;
        return context.getApplicationContext()
                .getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE)
                .getLong(KEY_PURGE_BEFORE, 0L);
    }
}
