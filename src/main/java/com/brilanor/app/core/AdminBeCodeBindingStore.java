/*
 * Persists, in its own private preferences file, one binding per offer and route: code id, name,
 * trimmed template, pre and post training text, snapshots, and a verified flag with a timestamp,
 * all under a shared key prefix. bind always resets verification to false. verified and
 * markVerified first call bound, which compares the stored template with the caller's trimmed
 * template and deletes the whole binding when they differ, so a template change drops both binding
 * and verification. invalidate keeps the binding but clears its verification.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores one BE code binding per admin offer route and its verification state. */
public final class AdminBeCodeBindingStore {
    private static final String PREF = "bingwa_admin_be_code_bindings_v1";
    private final SharedPreferences prefs;

    public AdminBeCodeBindingStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public void bind(long offerId, int routeIndex, long codeId, String name,
                     String template, String preTraining, String postTraining, String snapshots) {
        // Non-positive ids and blank templates are ignored; binding a route again overwrites every
        // field and starts unverified.
        if (offerId <= 0 || codeId <= 0 || template == null || template.trim().isEmpty()) return;
        String key = key(offerId, routeIndex);
        prefs.edit()
                .putLong(key + ".code_id", codeId)
                .putString(key + ".name", safe(name))
                .putString(key + ".template", template.trim())
                .putString(key + ".pre", safe(preTraining))
                .putString(key + ".post", safe(postTraining))
                .putString(key + ".snapshots", safe(snapshots))
                .putBoolean(key + ".verified", false)
                .putLong(key + ".verified_at", 0L)
                .apply();
    }

    /** True when a binding exists for the same template; a stale binding is cleared. */
    public boolean bound(long offerId, int routeIndex, String template) {
        String key = key(offerId, routeIndex);
        long codeId = prefs.getLong(key + ".code_id", 0L);
        String stored = prefs.getString(key + ".template", "");
        // A null template compares as empty, which cannot match because bind never stores a blank
        // template.
        boolean same = codeId > 0 && stored.equals(template == null ? "" : template.trim());
        // Reading has a side effect: a mismatched template removes the stored binding, not just
        // returns false.
        if (!same && codeId > 0) clear(offerId, routeIndex);
        return same;
    }

    public long codeId(long offerId, int routeIndex) {
        return prefs.getLong(key(offerId, routeIndex) + ".code_id", 0L);
    }

    public String codeName(long offerId, int routeIndex) {
        // The fallback name is returned when no binding exists for the route.
        return prefs.getString(key(offerId, routeIndex) + ".name", "BE code");
    }

    public String pre(long offerId, int routeIndex) {
        return prefs.getString(key(offerId, routeIndex) + ".pre", "");
    }

    public String post(long offerId, int routeIndex) {
        return prefs.getString(key(offerId, routeIndex) + ".post", "");
    }

    public String snapshots(long offerId, int routeIndex) {
        return prefs.getString(key(offerId, routeIndex) + ".snapshots", "");
    }

    public boolean verified(long offerId, int routeIndex, String template) {
        return bound(offerId, routeIndex, template)
                && prefs.getBoolean(key(offerId, routeIndex) + ".verified", false);
    }

    public void markVerified(long offerId, int routeIndex, String template) {
        if (!bound(offerId, routeIndex, template)) return;
        String key = key(offerId, routeIndex);
        prefs.edit().putBoolean(key + ".verified", true)
                .putLong(key + ".verified_at", System.currentTimeMillis()).apply();
    }

    public void invalidate(long offerId, int routeIndex) {
        String key = key(offerId, routeIndex);
        // A route with no binding is left untouched, so no verification keys are created for it.
        if (prefs.getLong(key + ".code_id", 0) <= 0) return;
        prefs.edit().putBoolean(key + ".verified", false)
                .putLong(key + ".verified_at", 0L).apply();
    }

    public void clear(long offerId, int routeIndex) {
        String key = key(offerId, routeIndex);
        prefs.edit().remove(key + ".code_id").remove(key + ".name").remove(key + ".template")
                .remove(key + ".pre").remove(key + ".post").remove(key + ".snapshots")
                .remove(key + ".verified").remove(key + ".verified_at").apply();
    }

    private static String key(long offerId, int routeIndex) {
        // The route index is clamped to 0..2, so route 5 shares the key "offer_7_route_2" with
        // route 2 and route -1 maps to route 0.
        return "offer_" + offerId + "_route_" + Math.max(0, Math.min(2, routeIndex));
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
