/*
 * Keeps per-code direct-input miss counts and the last reason in a private SharedPreferences file.
 * Keys combine a prefix with the digits of the normalized opening code. A miss updates the count
 * through UssdWakeAccelerationPolicy, a success removes every key for the code, and a carrier
 * rejection only overwrites the reason and time. prefersPhysical returns false for every code.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Tracks direct USSD input misses per code; it never switches the code to physical input. */
public final class UssdInputReliabilityStore {
    private static final String PREF = "ussd_input_reliability_v365";

    private final SharedPreferences prefs;

    public UssdInputReliabilityStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Direct miss is timing information only; it must not disable direct entry forever. */
    public void recordDirectCommitMiss(String code) {
        // Codes that normalize to an empty string are ignored without writing anything.
        String normalized = UssdServiceCodePolicy.normalizeOpeningCode(code);
        if (normalized.isEmpty()) return;
        String key = key(normalized);
        long now = System.currentTimeMillis();
        int previous = prefs.getInt("miss_count_" + key, 0);
        long previousTime = prefs.getLong("miss_time_" + key, 0L);
        // The next count is derived from the previous count, the time of the previous miss and
        // now. Both the count and its time are then stored with now.
        int next = UssdWakeAccelerationPolicy.nextDirectMissCount(
                previous,
                previousTime,
                now);
        // Every miss removes the physical_ keys, so recording a miss never leaves a physical-input
        // marker behind.
        prefs.edit()
                .putInt("miss_count_" + key, next)
                .putLong("miss_time_" + key, now)
                .putString("reason_" + key, "direct_miss")
                .putLong("time_" + key, now)
                .remove("physical_" + key)
                .remove("physical_time_" + key)
                .apply();
    }

    public void recordDirectCommitSuccess(String code) {
        String normalized = UssdServiceCodePolicy.normalizeOpeningCode(code);
        if (normalized.isEmpty()) return;
        String key = key(normalized);
        // Removes all six keys for the code, so lastReason returns "" afterwards until a new miss
        // or rejection is recorded.
        prefs.edit()
                .remove("miss_count_" + key)
                .remove("miss_time_" + key)
                .remove("physical_" + key)
                .remove("physical_time_" + key)
                .remove("reason_" + key)
                .remove("time_" + key)
                .apply();
    }

    public void recordCarrierRejection(String code) {
        String normalized = UssdServiceCodePolicy.normalizeOpeningCode(code);
        if (normalized.isEmpty()) return;
        // Only the reason and time change here; the miss count and miss time are left as they are.
        prefs.edit()
                .putString("reason_" + key(normalized), "carrier_rejection")
                .putLong("time_" + key(normalized), System.currentTimeMillis())
                .apply();
    }

    /**
     * Ignores its argument and never reads the preferences.
     */
    public boolean prefersPhysical(String code) {
        return false;
    }

    public String lastReason(String code) {
        String normalized = UssdServiceCodePolicy.normalizeOpeningCode(code);
        if (normalized.isEmpty()) return "";
        return prefs.getString("reason_" + key(normalized), "");
    }

    private static String key(String value) {
        // Strips everything except digits, so "*123*4#" and "#1234" share the key "1234".
        return value.replaceAll("[^0-9]", "");
    }
}
