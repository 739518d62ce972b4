/*
 * Learns per-code timing averages and counters in private SharedPreferences, with keys built from
 * the digits of the normalized USSD code. Each record method batches its updates in one editor and
 * applies it. putEwma and increment read the currently stored value first, so each result builds
 * on what earlier calls stored. The read methods turn counters into percentages through
 * UssdAdaptiveTimingPolicy, and summary joins them into one text line.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Private EWMAs for measured transitions and reliability of the exact USSD code. */
public final class UssdCodePerformanceStore {
    private static final String PREF = "ussd_code_performance_v366";
    private final SharedPreferences prefs;

    public UssdCodePerformanceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** First transition is tracked separately from later menu replies. */
    public void recordFirstMenu(String targetCode, boolean screenOff, long openingMs, boolean proof) {
        String code = key(targetCode);
        // A code with no digits or a negative duration records nothing.
        if (code.isEmpty() || openingMs < 0L) return;
        SharedPreferences.Editor e = prefs.edit();
        // Screen-off attempts count even without proof, while the average and the success counter
        // move only with proof. The ratio therefore measures how often a screen-off opening was
        // proven.
        if (screenOff) increment(e, "so_open_attempt_" + code, prefs.getInt("so_open_attempt_" + code, 0));
        if (proof) {
            putEwma(e, "open_ewma_" + code, "open_n_" + code, openingMs);
            if (screenOff) increment(e, "so_open_ok_" + code,
                    prefs.getInt("so_open_ok_" + code, 0));
        }
        e.apply();
    }

    public void recordMenuReaction(String targetCode, long reactionMs) {
        String code = key(targetCode);
        if (code.isEmpty() || reactionMs < 0L) return;
        SharedPreferences.Editor e = prefs.edit();
        putEwma(e, "react_ewma_" + code, "react_n_" + code, reactionMs);
        e.apply();
    }

    public void recordCarrierTransition(String targetCode, long transitionMs) {
        String code = key(targetCode);
        if (code.isEmpty() || transitionMs < 0L) return;
        SharedPreferences.Editor e = prefs.edit();
        putEwma(e, "transition_ewma_" + code, "transition_n_" + code, transitionMs);
        e.apply();
    }

    public void recordDirectInput(String targetCode, boolean screenOffDirect, boolean ok) {
        String code = key(targetCode);
        if (code.isEmpty()) return;
        SharedPreferences.Editor e = prefs.edit();
        // Screen-off direct attempts get their own total and success counter, kept apart from the
        // overall ok and fail counts.
        if (screenOffDirect) {
            increment(e, "so_direct_total_" + code,
                    prefs.getInt("so_direct_total_" + code, 0));
            if (ok) increment(e, "so_direct_ok_" + code,
                    prefs.getInt("so_direct_ok_" + code, 0));
        }
        // Successes and failures are cumulative counters.
        if (ok) increment(e, "direct_ok_" + code,
                prefs.getInt("direct_ok_" + code, 0));
        else increment(e, "direct_fail_" + code,
                prefs.getInt("direct_fail_" + code, 0));
        e.apply();
    }

    public int screenOffReliabilityPercent(String targetCode) {
        String code = key(targetCode);
        if (code.isEmpty()) return -1;
        int n = prefs.getInt("so_open_attempt_" + code, 0);
        int ok = prefs.getInt("so_open_ok_" + code, 0);
        // No attempts yet gives -1 rather than 0%.
        if (n <= 0) return -1;
        return UssdAdaptiveTimingPolicy.reliabilityPercent(ok, n);
    }

    public int screenOffDirectReliabilityPercent(String targetCode) {
        String code = key(targetCode);
        if (code.isEmpty()) return -1;
        int n = prefs.getInt("so_direct_total_" + code, 0);
        int ok = prefs.getInt("so_direct_ok_" + code, 0);
        // Here the -1 for zero attempts comes from reliabilityPercent itself. Example: 9 of 10
        // gives 90.
        return UssdAdaptiveTimingPolicy.reliabilityPercent(ok, n);
    }

    /** Whether screen-off direct input has proven reliable for this code. */
    public boolean provenScreenOffDirect(String targetCode) {
        String code = key(targetCode);
        if (code.isEmpty()) return false;
        int n = prefs.getInt("so_direct_total_" + code, 0);
        // Needs at least 8 attempts and 90%. 8 of 8 is proven; 7 of 8 rounds 87.5 up to 88 and is
        // not.
        return UssdAdaptiveTimingPolicy.provenScreenOffDirect(
                prefs.getInt("so_direct_ok_" + code, 0), n);
    }

    /** Human-readable timing profile for the code. */
    public String summary(String targetCode) {
        String code = key(targetCode);
        if (code.isEmpty()) return "No per-code timing profile yet.";
        int openN = prefs.getInt("so_open_attempt_" + code, 0);
        int directN = prefs.getInt("so_direct_total_" + code, 0);
        // Percentages show as -1% while no attempts are stored.
        return "opening=" + value(prefs, "open_ewma_" + code, "open_n_" + code) +
                ", menu reaction=" + value(prefs, "react_ewma_" + code, "react_n_" + code) +
                ", carrier transition=" + value(prefs, "transition_ewma_" + code, "transition_n_" + code) +
                ", screen-off opening=" + screenOffReliabilityPercent(targetCode) + "% (" + openN + ")" +
                ", screen-off direct input=" + screenOffDirectReliabilityPercent(targetCode) + "% (" + directN + ")" +
                ", direct fast path=" + (provenScreenOffDirect(targetCode) ? "PROVEN" : "LEARNING");
    }

    private static void increment(SharedPreferences.Editor editor, String key, int current) {
        // A negative stored count restarts from 1, and the count stops at Integer.MAX_VALUE - 1
        // instead of overflowing.
        editor.putInt(key, Math.min(Integer.MAX_VALUE - 1, Math.max(0, current) + 1));
    }

    private void putEwma(SharedPreferences.Editor e, String avgKey, String nKey, long sample) {
        int n = prefs.getInt(nKey, 0);
        // With no stored average the sample is its own default, and a zero count makes nextEwma
        // return the sample. Example: average 200, count 3 and sample 100 give round(150 + 25) =
        // 175.
        long avg = UssdAdaptiveTimingPolicy.nextEwma(prefs.getLong(avgKey, sample), n, sample);
        // The count saturates at 10,000. After the first sample, the count only decides whether
        // nextEwma blends or takes the sample as is.
        e.putLong(avgKey, avg).putInt(nKey, Math.min(10_000, n + 1));
    }

    private static String value(SharedPreferences p, String avgKey, String nKey) {
        int n = p.getInt(nKey, 0);
        // A zero count prints waiting instead of a default average.
        return n <= 0 ? "waiting" : p.getLong(avgKey, 0L) + " ms (" + n + ")";
    }

    private static String key(String code) {
        // Whatever normalizeOpeningCode returns is reduced to its digits, so every key suffix is a
        // digit string. An input with no digits yields an empty key, which the callers reject.
        return UssdServiceCodePolicy.normalizeOpeningCode(code).replaceAll("[^0-9]", "");
    }

    public long recommendedFallbackSettleMs(String targetCode, long defaultMs) {
        return defaultMs;
    }
}
