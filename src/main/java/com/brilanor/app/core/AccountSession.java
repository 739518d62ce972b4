/*
 * Keeps the signed-in phone, bearer token, subscription expiry and plan in private
 * SharedPreferences, together with a generated device id that survives logout. Subscription time
 * checks do not rely on the wall clock alone: each save from the server records the server time
 * next to SystemClock.elapsedRealtime, and subscriptionNowMillis hands both values, with the
 * current clocks, to SubscriptionTimePolicy. Writes use apply, so they reach disk asynchronously
 * but are visible at once to reads through the same preferences.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.UUID;

/** Stores the server-issued account bearer token and device binding locally. */
public final class AccountSession {
    private static final String PREF = "bingwa_account";
    private final Context appContext;
    private final SharedPreferences prefs;

    public AccountSession(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public String deviceId() {
        // Created lazily: the first call stores a random UUID and later calls return it. Logout
        // does not remove device_id, so the id persists across sign-ins.
        String id = prefs.getString("device_id", "");
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public boolean loggedIn() {
        String token = token();
        // Both a non-empty token and a non-empty phone are required.
        return token != null && !token.isEmpty() && phone() != null && !phone().isEmpty();
    }
    /**
     * These return an empty string, not null, when nothing is stored.
     */
    public String token() { return prefs.getString("token", ""); }
    public String phone() { return prefs.getString("phone", ""); }
    /**
     * Returns 0 when no expiry is stored, for example after logout.
     */
    public long subscriptionExpiresAt() { return prefs.getLong("subscription_expires_at", 0L); }
    public String subscriptionPlan() { return prefs.getString("subscription_plan", ""); }

    /** Current time derived from the last server sync and the elapsed realtime since then. */
    public long subscriptionNowMillis() {
        // Before any sync, or after logout, the policy receives the defaults 0 and -1 as the
        // stored anchor.
        return SubscriptionTimePolicy.trustedNow(System.currentTimeMillis(),
                prefs.getLong("subscription_server_time_at_sync", 0L),
                prefs.getLong("subscription_elapsed_at_sync", -1L),
                SystemClock.elapsedRealtime());
    }

    public long subscriptionRemainingMillis() {
        return SubscriptionTimePolicy.remaining(subscriptionExpiresAt(), subscriptionNowMillis());
    }

    public boolean subscriptionActive() {
        return loggedIn() && SubscriptionTimePolicy.active(subscriptionExpiresAt(), subscriptionNowMillis());
    }

    public void saveLogin(String phone, String token, long subscriptionExpiresAt, String plan) {
        // The device wall clock is passed as the server time, so the clock anchor starts from
        // local time.
        saveLoginFromServer(phone, token, subscriptionExpiresAt, plan, System.currentTimeMillis());
    }

    public void saveLoginFromServer(String phone, String token, long subscriptionExpiresAt,
                                    String plan, long serverTime) {
        // A zero or negative server time falls back to the device clock.
        long syncedServer = serverTime > 0L ? serverTime : System.currentTimeMillis();
        // All fields are written in one edit, so the token, expiry and clock anchor are replaced
        // together; elapsedRealtime is read here to pair with the stored server time.
        prefs.edit()
                .putString("phone", phone == null ? "" : phone)
                .putString("token", token == null ? "" : token)
                .putLong("subscription_expires_at", Math.max(0L, subscriptionExpiresAt))
                .putString("subscription_plan", plan == null ? "" : plan)
                .putLong("subscription_server_time_at_sync", syncedServer)
                .putLong("subscription_elapsed_at_sync", SystemClock.elapsedRealtime())
                .apply();
    }

    public void updateSubscription(long subscriptionExpiresAt, String plan) {
        // Changes only the expiry and plan and leaves the clock anchor as it was, so trustedNow
        // keeps measuring from the last server sync.
        prefs.edit()
                .putLong("subscription_expires_at", Math.max(0L, subscriptionExpiresAt))
                .putString("subscription_plan", plan == null ? "" : plan)
                .apply();
    }

    public void updateSubscriptionFromServer(long subscriptionExpiresAt, String plan, long serverTime) {
        long syncedServer = serverTime > 0L ? serverTime : System.currentTimeMillis();
        prefs.edit()
                .putLong("subscription_expires_at", Math.max(0L, subscriptionExpiresAt))
                .putString("subscription_plan", plan == null ? "" : plan)
                .putLong("subscription_server_time_at_sync", syncedServer)
                .putLong("subscription_elapsed_at_sync", SystemClock.elapsedRealtime())
                .apply();
    }

    public void logout() {
        // device_id is kept; only account and subscription keys are removed before the access
        // cache is cleared.
        prefs.edit().remove("phone").remove("token").remove("subscription_expires_at")
                .remove("subscription_plan")
                .remove("subscription_server_time_at_sync")
                .remove("subscription_elapsed_at_sync").apply();
        // Also clear this device's locally cached account access.
        AccountAccessStore.clear(appContext);
    }
}
