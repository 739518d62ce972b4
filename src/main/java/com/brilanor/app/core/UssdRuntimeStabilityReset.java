/*
 * Wipes two older preference files once per install, recording completion as a boolean in its own
 * preference file so later calls return at once. The flag is written only after both wipes, so an
 * interrupted run repeats the wipe on the next call.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Clears legacy persisted runtime state once.
 */
public final class UssdRuntimeStabilityReset {
    private static final String PREF = "ussd_runtime_stability_v423";
    private static final String KEY_DONE = "legacy_runtime_state_cleared";

    private UssdRuntimeStabilityReset() {
    }

    public static void applyOnce(Context context) {
        if (context == null) {
            return;
        }
        // The application context gives the same preference files whatever context the caller
        // passes.
        Context app = context.getApplicationContext();
        SharedPreferences marker = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (marker.getBoolean(KEY_DONE, false)) {
            return;
        }
        // Clear the legacy persisted state files, then mark the reset as done.
        app.getSharedPreferences("ussd_input_reliability_v365", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
        // commit writes synchronously before returning, so the marker below is never stored ahead
        // of the cleared files.
        app.getSharedPreferences("offer_route_schedule_state_v1", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
        marker.edit().putBoolean(KEY_DONE, true).commit();
    }
}
