package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Local cache of server-side account access. The accompanying server time is
 * captured together with SystemClock elapsed-time at sync.
 */
public final class AccountAccessStore {
    private static final String PREF = "bingwa_account_access_v1";

    private AccountAccessStore() { }

    /**
     * Returns false and writes nothing when the context or response is null, "access" is absent,
     * or no account is signed in. Server time is taken from access.serverTime, then the top-level
     * serverTime, then the device clock. A non-positive value also falls back to the device clock.
     */
    public static boolean capture(Context context, JSONObject response) {
        if (context == null || response == null) return false;
        JSONObject access = response.optJSONObject("access");
        if (access == null) return false;
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn()) return false;
        long serverTime = access.optLong("serverTime", response.optLong("serverTime",
                System.currentTimeMillis()));
        if (serverTime <= 0L) serverTime = System.currentTimeMillis();
        // Server time and elapsed realtime go into one edit so the pair stays consistent. Missing
        // flags default to enabled for account and device and to off for free access.
        context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("initialized", true)
                .putString("phone", session.phone())
                .putBoolean("account_enabled", access.optBoolean("accountEnabled", true))
                .putBoolean("device_enabled", access.optBoolean("deviceEnabled", true))
                .putBoolean("free_access_enabled", access.optBoolean("freeAccessEnabled", false))
                .putLong("free_access_until", Math.max(0L, access.optLong("freeAccessUntil", 0L)))
                .putString("reason", access.optString("reason", "SUBSCRIPTION_REQUIRED"))
                .putLong("server_time_at_sync", serverTime)
                .putLong("elapsed_at_sync", SystemClock.elapsedRealtime())
                .putLong("updated_at", Math.max(0L, access.optLong("accessUpdatedAt", 0L)))
                .apply();
        return true;
    }

    /**
     * A cache written for a different phone number counts as uninitialized.
     */
    public static boolean initializedForAccount(Context context) {
        AccountSession session = new AccountSession(context);
        SharedPreferences p = prefs(context);
        return session.loggedIn() && p.getBoolean("initialized", false)
                && session.phone().equals(p.getString("phone", ""));
    }

    /**
     * Without a cache for the signed-in account, the account is reported enabled.
     */
    public static boolean accountEnabled(Context context) {
        return !initializedForAccount(context) || prefs(context).getBoolean("account_enabled", true);
    }

    public static boolean deviceEnabled(Context context) {
        return !initializedForAccount(context) || prefs(context).getBoolean("device_enabled", true);
    }

    public static boolean freeAccessEnabled(Context context) {
        return initializedForAccount(context) && prefs(context).getBoolean("free_access_enabled", false);
    }

    public static long freeAccessUntil(Context context) {
        return initializedForAccount(context) ? prefs(context).getLong("free_access_until", 0L) : 0L;
    }

    /**
     * Without a matching cache, the session's own clock is used. A missing elapsed value reaches
     * the policy as -1.
     */
    public static long trustedNow(Context context) {
        SharedPreferences p = prefs(context);
        if (!initializedForAccount(context)) return new AccountSession(context).subscriptionNowMillis();
        return SubscriptionTimePolicy.trustedNow(System.currentTimeMillis(),
                p.getLong("server_time_at_sync", 0L), p.getLong("elapsed_at_sync", -1L),
                SystemClock.elapsedRealtime());
    }

    public static boolean freeAccessActive(Context context) {
        return freeAccessEnabled(context)
                && SubscriptionTimePolicy.active(freeAccessUntil(context), trustedNow(context));
    }

    /**
     * Repeats the phone-match check over one preferences handle instead of calling
     * initializedForAccount. A null context or a signed-out session gives false.
     */
    public static boolean mayPurchase(Context context) {
        if (context == null) return false;
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn()) return false;
        SharedPreferences p = prefs(context);
        boolean initialized = p.getBoolean("initialized", false)
                && session.phone().equals(p.getString("phone", ""));
        long now = initialized ? trustedNow(p) : session.subscriptionNowMillis();
        return AccountAccessPolicy.evaluate(true,
                !initialized || p.getBoolean("account_enabled", true),
                !initialized || p.getBoolean("device_enabled", true),
                session.subscriptionExpiresAt(),
                initialized && p.getBoolean("free_access_enabled", false),
                initialized ? p.getLong("free_access_until", 0L) : 0L, now).allowed;
    }

    /**
     * Returns 0 when signed out or when access is denied.
     */
    public static long purchaseRemainingMillis(Context context) {
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn()) return 0L;
        SharedPreferences p = prefs(context);
        boolean initialized = p.getBoolean("initialized", false)
                && session.phone().equals(p.getString("phone", ""));
        long now = initialized ? trustedNow(p) : session.subscriptionNowMillis();
        AccountAccessPolicy.Decision d = AccountAccessPolicy.evaluate(true,
                !initialized || p.getBoolean("account_enabled", true),
                !initialized || p.getBoolean("device_enabled", true),
                session.subscriptionExpiresAt(),
                initialized && p.getBoolean("free_access_enabled", false),
                initialized ? p.getLong("free_access_until", 0L) : 0L, now);
        return d.allowed ? d.remaining(now) : 0L;
    }

    /**
     * Follows the same precedence as evaluate. An empty string means nothing blocks access.
     */
    public static String blockReason(Context context) {
        if (!new AccountSession(context).loggedIn()) return AccountAccessPolicy.SIGN_IN_REQUIRED;
        if (!accountEnabled(context)) return AccountAccessPolicy.ACCOUNT_DISABLED;
        if (!deviceEnabled(context)) return AccountAccessPolicy.DEVICE_DISABLED;
        if (!new AccountSession(context).subscriptionActive() && !freeAccessActive(context)) {
            return AccountAccessPolicy.SUBSCRIPTION_REQUIRED;
        }
        return "";
    }

    /**
     * A null context is ignored.
     */
    public static void clear(Context context) {
        if (context != null) prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Performs no account-match check, so callers must confirm the cache belongs to the signed-in
     * phone.
     */
    private static long trustedNow(SharedPreferences p) {
        return SubscriptionTimePolicy.trustedNow(System.currentTimeMillis(),
                p.getLong("server_time_at_sync", 0L), p.getLong("elapsed_at_sync", -1L),
                SystemClock.elapsedRealtime());
    }
}
