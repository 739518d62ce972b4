/*
 * Keeps the signed-in account's server snapshot in step with local data. A persistent dirty flag
 * in a private preferences file records that an upload is owed, and one low-priority worker thread
 * runs the upload attempts. scheduleUpload sets the flag and queues a delayed attempt, while
 * retryPendingNow and a default-network callback queue immediate ones. Each attempt captures a
 * number from a shared generation counter and returns without work if the counter has since moved
 * on, so only the newest request can clear the flag. buildSnapshot and restoreFromServer define
 * the snapshot shape: schema, database export, and typed settings preferences without the
 * emergency-alert keys.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.brilanor.app.data.AppDatabase;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountSyncManager {
    private static final String SYNC_PREF = "bingwa_account_sync_runtime";
    private static final String KEY_DIRTY = "dirty";
    /**
     * Upload attempts and callback registration queued here run one at a time on this single
     * thread, in submission order for immediate tasks.
     */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "BingwaAccountSync");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
    /**
     * Bumped by every new request; a queued attempt compares its captured value with the current
     * one, so any later request makes older pending attempts return without uploading.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Makes callback registration happen once per process while it succeeds; it is reset to false
     * when registration fails, so a later call tries again.
     */
    private static final AtomicBoolean NETWORK_CALLBACK_REGISTERED = new AtomicBoolean(false);
    /**
     * Guards scheduledUpload and pairs each dirty-flag write with a generation check or bump, so a
     * finishing upload cannot clear the flag in between a new markDirty and its increment.
     */
    private static final Object SCHEDULE_LOCK = new Object();
    /**
     * The single pending delayed attempt; replacing it cancels the old one with cancel(false),
     * which drops it if not started but never interrupts one already running.
     */
    private static ScheduledFuture<?> scheduledUpload;

    private AccountSyncManager() {
    }

    /**
     * Does nothing for a null context, an unconfigured API or a logged-out session. The 8-second
     * delay works as a debounce: calls at t=0 s and t=5 s cancel the first attempt and leave one
     * upload at about t=13 s.
     */
    public static void scheduleUpload(Context context) {
        if (context == null || !AccountApi.configured()) {
            return;
        }
        // The application context is what the worker lambdas and the long-lived network callback
        // keep, rather than the caller's context.
        Context app = context.getApplicationContext();
        AccountSession session = new AccountSession(app);
        if (!session.loggedIn()) {
            return;
        }
        // Persist the dirty marker first, then register a network callback so a
        // validated-internet event can also trigger the pending upload.
        synchronized (SCHEDULE_LOCK) {
            markDirty(app, true);
            // Bumping inside the lock means an upload already in flight finishes with a stale
            // generation and leaves the flag set for this newer change.
            GENERATION.incrementAndGet();
        }
        WORKER.execute(() -> ensureNetworkWake(app));
        scheduleAttempt(app, 8L);
    }

    /**
     * Runs one immediate upload attempt for a pending snapshot. It only uploads
     * on validated internet and is generation-cancelable; while a live USSD
     * runtime is active the attempt is rescheduled instead.
     */
    public static void retryPendingNow(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // Returns when no upload is owed, so a clean state never starts network work.
        if (!isDirty(app) || !new AccountSession(app).loggedIn() || !AccountApi.configured()) return;
        // The new generation and the cancel together drop any delayed attempt, so only the
        // immediate one below can upload.
        long generation = GENERATION.incrementAndGet();
        cancelScheduledUpload();
        // Queued before the attempt, so on the single worker the callback is registered before the
        // upload check runs.
        WORKER.execute(() -> ensureNetworkWake(app));
        WORKER.execute(() -> attemptScheduledUpload(app, generation));
    }

    /**
     * Returns quietly without rescheduling when the flag is clear, the request is superseded, or
     * internet is not validated; in that last case the network callback is what starts the next
     * attempt.
     */
    private static void attemptScheduledUpload(Context context, long generation) {
        if (!isDirty(context) || GENERATION.get() != generation
                || !NetworkState.hasValidatedInternet(context)) {
            return;
        }
        // While a live USSD runtime is active the attempt re-queues itself every 2 seconds under a
        // new generation until the runtime ends.
        if (UssdLaunchPriorityWindow.isAnyLiveRuntime(context)) {
            scheduleAttempt(context, 2L);
            return;
        }
        try {
            uploadNow(context);
            // Only the newest local snapshot may clear the persistent dirty
            // marker. If another account/settings change arrived while this
            // older upload was in flight, keep the marker for the new attempt.
            synchronized (SCHEDULE_LOCK) {
                if (GENERATION.get() == generation) markDirty(context, false);
            }
        } catch (Throwable ignored) {
            // The persistent dirty marker remains, so a later validated-network
            // callback or retry-now uploads the newest local snapshot.
        }
    }

    private static boolean isDirty(Context context) {
        // A missing flag reads as false, so a fresh install has nothing pending.
        return context.getSharedPreferences(SYNC_PREF, Context.MODE_PRIVATE).getBoolean(KEY_DIRTY, false);
    }

    private static void markDirty(Context context, boolean dirty) {
        // apply() updates the in-memory value at once and writes to disk asynchronously, so
        // isDirty sees the change immediately.
        context.getSharedPreferences(SYNC_PREF, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DIRTY, dirty).apply();
    }

    /**
     * The callback is registered on the default network and kept for the process lifetime; no
     * reference to it is stored.
     */
    private static void ensureNetworkWake(Context app) {
        if (!NETWORK_CALLBACK_REGISTERED.compareAndSet(false, true)) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service means nothing was registered, so the flag is reset for a
            // later try.
            if (cm == null) {
                NETWORK_CALLBACK_REGISTERED.set(false);
                return;
            }
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable can fire before the network is validated; wakeDirtyIfValidated
                    // rechecks validation itself.
                    wakeDirtyIfValidated(app);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Capability changes fire often; only ones carrying both internet and
                    // validated capabilities wake an upload.
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        wakeDirtyIfValidated(app);
                    }
                }
            });
        } catch (Throwable ignored) {
            // Allow a later call to try registering the callback again.
            NETWORK_CALLBACK_REGISTERED.set(false);
        }
    }

    /**
     * Runs on the callback's thread; each qualifying event supersedes earlier queued attempts with
     * a fresh generation and hands the upload to the worker.
     */
    private static void wakeDirtyIfValidated(Context app) {
        if (!isDirty(app) || !NetworkState.hasValidatedInternet(app)) {
            return;
        }
        long generation = GENERATION.incrementAndGet();
        cancelScheduledUpload();
        WORKER.execute(() -> attemptScheduledUpload(app, generation));
    }

    private static void scheduleAttempt(Context context, long seconds) {
        synchronized (SCHEDULE_LOCK) {
            long generation = GENERATION.incrementAndGet();
            if (scheduledUpload != null) {
                scheduledUpload.cancel(false);
            }
            scheduledUpload = WORKER.schedule(
                    () -> attemptScheduledUpload(context, generation),
                    Math.max(0L, seconds),
                    TimeUnit.SECONDS);
        }
    }

    private static void cancelScheduledUpload() {
        synchronized (SCHEDULE_LOCK) {
            if (scheduledUpload != null) scheduledUpload.cancel(false);
            // Cleared to null so a later scheduleAttempt does not cancel an already finished
            // future.
            scheduledUpload = null;
        }
    }

    public static JSONObject buildSnapshot(Context context) throws Exception {
        JSONObject root = new JSONObject();
        // The schema number lets a restoring device tell this shape of snapshot apart.
        root.put("schema", 2);
        root.put("database", AppDatabase.get(context).exportAccountSnapshot());
        JSONObject prefs = new JSONObject();
        JSONObject types = new JSONObject();
        for (Map.Entry<String, ?> entry : context.getApplicationContext()
                .getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE).getAll().entrySet()) {
            if (!restorablePreference(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            // Only these five preference types are copied; any other value type, such as a string
            // set, is skipped without error.
            if (value instanceof String || value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Float) {
                prefs.put(entry.getKey(), value);
                // The type map is needed because JSON numbers lose their Java type: an Integer 5
                // and a Long 5 both serialize as 5, and restore uses "long" to call putLong.
                types.put(entry.getKey(), preferenceType(value));
            }
        }
        root.put("preferences", prefs);
        root.put("preference_types", types);
        return root;
    }

    /**
     * Builds and uploads on the caller's thread; any failure propagates to the caller, and the
     * dirty flag is left to the caller.
     */
    public static void uploadNow(Context context) throws Exception {
        AccountApi api = new AccountApi(context);
        api.uploadSnapshot(buildSnapshot(context));
    }

    /**
     * Downloads the account snapshot and restores its database part and
     * preferences locally. Afterwards the midnight cleanup runs now, or is
     * scheduled as a catch-up while a USSD operation is busy.
     */
    public static boolean restoreFromServer(Context context) throws Exception {
        AccountApi api = new AccountApi(context);
        JSONObject response = api.downloadSnapshot();
        JSONObject snapshot = response.optJSONObject("snapshot");
        // Returns false only for a missing or empty snapshot; a snapshot lacking both database and
        // preferences still returns true after the cleanup step.
        if (snapshot == null || snapshot.length() == 0) {
            return false;
        }
        JSONObject database = snapshot.optJSONObject("database");
        if (database != null) {
            AppDatabase.get(context).restoreAccountSnapshot(database);
        }
        JSONObject preferences = snapshot.optJSONObject("preferences");
        JSONObject preferenceTypes = snapshot.optJSONObject("preference_types");
        if (preferences != null) {
            restorePreferences(context, preferences, preferenceTypes);
        }
        Context app = context.getApplicationContext();
        // Cleanup is deferred while a USSD operation is busy, otherwise it runs now and the purge
        // is recorded against the start of today.
        if (UssdOperationCoordinator.isAnyUssdBusy(app)) {
            MidnightScheduler.scheduleCleanupCatchUp(app);
        } else {
            AppDatabase.get(app).performMidnightCleanup(System.currentTimeMillis());
            HistorySyncPolicy.recordMidnightPurge(app, TimeUtils.startOfToday());
        }
        return true;
    }

    private static String preferenceType(Object value) {
        // Callers pass only the five accepted types, so the "string" fallback is reached only by
        // String values.
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Float) return "float";
        return "string";
    }

    private static boolean restorablePreference(String key) {
        // Applied both when building and when restoring, so these keys never leave or enter the
        // device through a snapshot.
        return !"emergency_active_signature".equals(key)
                && !"emergency_active_message".equals(key)
                && !"emergency_alert_delivered".equals(key)
                && !"emergency_last_call_at".equals(key)
                && !"emergency_last_checked_at".equals(key);
    }

    /**
     * Used only when a snapshot has no type entry for a key; these keys are written as float even
     * when JSON parsed them as an Integer.
     */
    private static boolean legacyFloatKey(String key) {
        return "emergency_min_airtime".equals(key) || "weekly_commission_amount".equals(key);
    }

    /**
     * Also a no-type fallback: a small value such as 0, which JSON parses as an Integer, is still
     * stored as a long for these keys.
     */
    private static boolean legacyLongKey(String key) {
        return "boot_settle_until".equals(key)
                || "emergency_last_call_at".equals(key)
                || "emergency_last_checked_at".equals(key)
                || "last_payment_recovery_at".equals(key)
                || "last_sms_at".equals(key)
                || "subscription_expiry_at".equals(key)
                || "weekly_commission_updated_at".equals(key)
                || "weekly_commission_week_start".equals(key);
    }

    /**
     * Keys absent from the snapshot are kept, since the editor only puts and removes named keys.
     */
    private static void restorePreferences(Context context, JSONObject prefs, JSONObject types) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE).edit();
        JSONArray names = prefs.names();
        if (names == null) names = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i, "");
            if (key.isEmpty() || !restorablePreference(key)) continue;
            Object value = prefs.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            // A declared type wins over the runtime class; a value that does not fit it, such as
            // type "int" with a string value, is skipped and not written.
            String type = types == null ? "" : types.optString(key, "");
            if ("boolean".equals(type)) {
                if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            } else if ("int".equals(type)) {
                if (value instanceof Number) editor.putInt(key, ((Number) value).intValue());
            } else if ("long".equals(type)) {
                if (value instanceof Number) editor.putLong(key, ((Number) value).longValue());
            } else if ("float".equals(type)) {
                if (value instanceof Number) editor.putFloat(key, ((Number) value).floatValue());
            } else if ("string".equals(type)) {
                editor.putString(key, String.valueOf(value));
            } else if (legacyFloatKey(key) && value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else if (legacyLongKey(key) && value instanceof Number) {
                editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                editor.putFloat(key, ((Double) value).floatValue());
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }

        // Emergency-alert markers are never carried over from a snapshot.
        editor.remove("emergency_active_signature");
        editor.remove("emergency_active_message");
        editor.remove("emergency_alert_delivered");
        editor.remove("emergency_last_call_at");
        editor.remove("emergency_last_checked_at");

        // Midnight cleanup is always re-enabled after a restore.
        editor.putBoolean("midnight_cleanup_enabled", true);
        // One apply commits all restored values, removals and the cleanup flag together.
        editor.apply();
    }
}
