/*
 * Serializes background USSD work through one lease, an owner name plus an expiry time, stored in
 * private preferences. Every read and write of the lease happens inside GATE. A lease is granted
 * only when the session mode is NONE, no post-result cleanup is pending and no other unexpired
 * owner holds it; the current owner may renew. The busy checks clear an expired lease as a side
 * effect. GATE is a JVM monitor, so it serializes only threads in this process.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named, expiring lease guarded by a single monitor serializes background
 * USSD ownership against the live session and pending cleanup.
 */
public final class UssdOperationCoordinator {
    private static final String PREF = "background_ussd_owner";
    /**
     * Package-visible, so code in this package can hold the same lock.
     */
    static final Object GATE = new Object();

    private UssdOperationCoordinator() {}

    public static boolean tryAcquire(
            Context context,
            String owner,
            long maximumMs) {
        // A blank owner is refused because the empty string stands for "no owner" in the stored
        // lease.
        if (context == null || owner == null || owner.trim().isEmpty()) return false;
        synchronized (GATE) {
            UssdSessionStore session =
                    new UssdSessionStore(context);
            if (!"NONE".equals(session.mode())) return false;
            if (new PostResultCleanupStore(context).pending()) return false;
            SharedPreferences prefs = prefs(context);
            long now = System.currentTimeMillis();
            String activeOwner = prefs.getString("owner", "");
            long expiresAt = prefs.getLong("expires_at", 0L);
            // The lease is granted if none exists, if it has expired, or if the same owner asks
            // again. Example: "sync" holds it until now+3000, so "backup" is refused, while "sync"
            // renews.
            if (!activeOwner.isEmpty() && expiresAt > now && !activeOwner.equals(owner)) {
                return false;
            }
            // commit() writes synchronously and returns whether the write succeeded, and that
            // result is what this method returns.
            return prefs.edit()
                    .putString("owner", owner)
                    .putLong("expires_at", now + Math.max(5_000L, maximumMs))
                    .commit();
        }
    }

    public static void release(Context context, String owner) {
        if (context == null || owner == null) return;
        synchronized (GATE) {
            SharedPreferences prefs = prefs(context);
            // Only the named owner can clear the lease, even after it has expired. clear() removes
            // both the owner and the expiry.
            if (owner.equals(prefs.getString("owner", ""))) {
                prefs.edit().clear().commit();
            }
        }
    }


    public static boolean isBackgroundBusy(Context context) {
        if (context == null) return false;
        synchronized (GATE) {
            SharedPreferences prefs = prefs(context);
            if (prefs.getString("owner", "").isEmpty()) return false;
            if (prefs.getLong("expires_at", 0L) > System.currentTimeMillis()) {
                return true;
            }
            // An expired lease is removed here, so later checks read an empty owner.
            prefs.edit().clear().commit();
            return false;
        }
    }

    /** Checks the session, pending cleanup and the background lease under one lock. */
    public static boolean isAnyUssdBusy(Context context) {
        if (context == null) return false;
        synchronized (GATE) {

            UssdSessionStore session =
                    new UssdSessionStore(context);
            // Any session mode other than NONE counts as busy, whatever the lease says.
            if (!"NONE".equals(session.mode())) return true;
            if (new PostResultCleanupStore(context).pending()) return true;
            SharedPreferences prefs = prefs(context);
            if (prefs.getString("owner", "").isEmpty()) return false;
            if (prefs.getLong("expires_at", 0L) > System.currentTimeMillis()) return true;
            prefs.edit().clear().commit();
            return false;
        }
    }

    public static String activeOwner(Context context) {
        // Returns "" when there is no unexpired lease. Otherwise the owner is read after
        // isBackgroundBusy has released GATE.
        if (!isBackgroundBusy(context)) return "";
        return prefs(context).getString("owner", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
