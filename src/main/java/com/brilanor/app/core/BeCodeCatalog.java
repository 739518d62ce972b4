/*
 * Keeps a per-account copy of the server's categories and codes in preferences and refreshes it on
 * a low-priority single worker thread. Every read goes through catalog(), which returns an empty
 * object unless the signed-in phone matches the phone saved with the cache. A refresh needs a
 * login, a configured API and validated internet. refreshNow stamps each attempt before fetching,
 * so version-driven retries stay spaced out. A response replaces the cache only if valid() accepts
 * every entry, and a notification follows when a known version is replaced by a higher one.
 */
package com.brilanor.app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brilanor.app.R;
import com.brilanor.app.ui.OffersActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only cache for the server-owned BEAdmin hierarchy. */
public final class BeCodeCatalog {
    private static final String PREF = "bingwa_be_codes_v1";
    private static final String CHANNEL = "bingwa_be_code_updates";
    /**
     * The minimum cache age before a non-forced refreshIfDue fetches again.
     */
    private static final long LEGACY_REFRESH_INTERVAL_MS = 60_000L;
    /**
     * The minimum gap between version-triggered attempts, measured from last_attempt_at.
     */
    private static final long FAILED_REFRESH_RETRY_MS = 10_000L;
    /**
     * Refresh tasks run one at a time, in submission order, on a minimum-priority thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "BingwaBeCodesSync");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private BeCodeCatalog() {}

    public static void refreshAsync(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        WORKER.execute(() -> refreshIfMissing(app));
    }

    public static void refreshLatestAsync(Context context, Runnable afterRefresh) {
        if (context == null) {
            if (afterRefresh != null) afterRefresh.run();
            return;
        }
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            refreshIfDue(app, true);
            // afterRefresh is posted to the main thread after the attempt, whether or not it
            // succeeded. With a null context it runs at once on the caller's thread instead.
            if (afterRefresh != null) new Handler(Looper.getMainLooper()).post(afterRefresh);
        });
    }

    private static void refreshIfMissing(Context context) {
        AccountSession session = new AccountSession(context);
        SharedPreferences preferences = prefs(context);
        // Skips the fetch only when the cache belongs to the signed-in phone and is complete; in
        // every other case it forces a refresh.
        if (session.loggedIn() && session.phone().equals(preferences.getString("phone", ""))
                && hasCompleteCatalog(preferences)) return;
        refreshIfDue(context, true);
    }

    public static void refreshIfDue(Context context, boolean force) {
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn() || !AccountApi.configured() || !NetworkState.hasValidatedInternet(context)) return;
        SharedPreferences preferences = prefs(context);
        // A missing fetched_at reads as 0, which makes the cache due at once; a clock set backward
        // makes the age 0, so the cache counts as fresh.
        long age = Math.max(0L, System.currentTimeMillis() - preferences.getLong("fetched_at", 0L));
        boolean ownerChanged = !session.phone().equals(preferences.getString("phone", ""));
        // Example: a non-forced call 30 s after a fetch for the same phone returns; after 60 s, or
        // once the phone changes, it fetches.
        if (!force && age < LEGACY_REFRESH_INTERVAL_MS && !ownerChanged) return;
        refreshNow(context, session, preferences);
    }

    /** Refreshes when the cached catalog differs from the given server version, retrying at most every 10 seconds. */
    public static void refreshIfVersionChanged(Context context, long serverVersion) {
        if (context == null) return;
        // Without a usable server version, the time-based check decides instead.
        if (serverVersion <= 0L) {
            refreshIfDue(context, false);
            return;
        }
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn() || !AccountApi.configured() || !NetworkState.hasValidatedInternet(context)) return;
        SharedPreferences preferences = prefs(context);
        boolean ownerChanged = !session.phone().equals(preferences.getString("phone", ""));
        // An incomplete cached catalog counts as changed even when the version numbers match.
        boolean versionChanged = preferences.getLong("catalog_version", 0L) != serverVersion
                || !hasCompleteCatalog(preferences);
        long attemptAge = Math.max(0L, System.currentTimeMillis() - preferences.getLong("last_attempt_at", 0L));
        // Example: if the last attempt was 4 s ago, nothing happens even when the version differs.
        // Because last_attempt_at is stamped before fetching, a failed fetch also waits 10 s.
        if ((ownerChanged || versionChanged) && attemptAge >= FAILED_REFRESH_RETRY_MS) {
            refreshNow(context, session, preferences);
        }
    }

    private static void notifyChanged(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // && binds tighter than ||, so this returns when there is no manager, or on Android 13+
        // when the permission is missing.
        if (manager == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "BE Codes updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, OffersActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code and notification id 7602 stay fixed, so a newer notice replaces the older
        // one.
        PendingIntent pending = PendingIntent.getActivity(context, 7602, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL);
        try {
            manager.notify(7602, builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("BE Codes updated")
                    .setContentText("The latest BEAdmin codes are ready to use.")
                    .setAutoCancel(true).setContentIntent(pending).build());
        } catch (SecurityException ignored) {
        }
    }

    private static boolean hasCompleteCatalog(SharedPreferences preferences) {
        try {
            // A missing catalog parses as "{}", which has no arrays and so fails valid().
            return valid(new JSONObject(preferences.getString("catalog", "{}")));
        } catch (Exception ignored) {
            return false;
        }
    }
    
    public static JSONArray categories(Context context) {
        JSONArray values = catalog(context).optJSONArray("categories");
        return values == null ? new JSONArray() : values;
    }

    public static JSONArray codesFor(Context context, long categoryId) {
        JSONArray all = catalog(context).optJSONArray("codes");
        JSONArray filtered = new JSONArray();
        if (all == null) return filtered;
        for (int index = 0; index < all.length(); index++) {
            JSONObject item = all.optJSONObject(index);
            // An item without a categoryId reads as -1.
            if (item != null && item.optLong("categoryId", -1L) == categoryId) filtered.put(item);
        }
        return filtered;
    }

    public static long version(Context context) {
        return prefs(context).getLong("catalog_version", 0L);
    }

    /**
     * The class-level lock keeps two refreshes from interleaving their preference writes, whatever
     * threads call this.
     */
    private static synchronized void refreshNow(Context context, AccountSession session, SharedPreferences preferences) {
        // Stamped before the fetch so that failures also count toward the 10 s retry spacing.
        preferences.edit().putLong("last_attempt_at", System.currentTimeMillis()).apply();
        try {
            long previousVersion = preferences.getLong("catalog_version", 0L);
            JSONObject response = new AccountApi(context).beCodes();
            // An invalid response, or an exception below, leaves the cached catalog untouched.
            if (!valid(response)) return;
            long newVersion = response.optLong("catalogVersion", 0L);
            preferences.edit().putString("phone", session.phone()).putString("catalog", response.toString())
                    .putLong("catalog_version", newVersion)
                    .putLong("fetched_at", System.currentTimeMillis()).apply();
            // Example: 0 to 5 is silent because it is the first fetch; 5 to 6 notifies; 6 to 6 is
            // silent.
            if (previousVersion > 0L && newVersion > previousVersion) notifyChanged(context);
        } catch (Exception ignored) {
        }
    }
    
    private static JSONObject catalog(Context context) {
        AccountSession session = new AccountSession(context);
        SharedPreferences preferences = prefs(context);
        // A cache saved under another phone, or any logged-out state, reads as empty.
        if (!session.loggedIn() || !session.phone().equals(preferences.getString("phone", ""))) return new JSONObject();
        try {
            return new JSONObject(preferences.getString("catalog", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static boolean valid(JSONObject response) {
        if (response == null) return false;
        JSONArray categories = response.optJSONArray("categories");
        JSONArray codes = response.optJSONArray("codes");
        if (categories == null || codes == null) return false;
        // Every category needs a positive id and a rootCode of "*", two to five digits, then "#".
        // For example "*180#" passes and "*1#" fails. One bad entry rejects the whole response;
        // empty arrays pass.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null || category.optLong("id", 0L) <= 0L
                    || !category.optString("rootCode", "").matches("\\*[0-9]{2,5}#")) return false;
        }
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.optJSONObject(i);
            String template = code == null ? "" : code.optString("ussdTemplate", "");
            // Every code needs a positive id, a positive categoryId, and a template that starts
            // with "*" and ends with "#".
            if (code == null || code.optLong("id", 0L) <= 0L || code.optLong("categoryId", 0L) <= 0L
                    || template.isEmpty() || !template.startsWith("*") || !template.endsWith("#")) return false;
        }
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, 0);
    }
}
