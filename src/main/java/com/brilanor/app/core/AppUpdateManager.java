/*
 * Checks a server for newer app releases, then downloads the APK, verifies its hash and hands it
 * to the system installer. Checks run on one worker thread behind the CHECKING flag, so only one
 * is in flight at a time. A manual check answers with a dialog or toast; a background check posts
 * a notification at most once per versionCode. Starting a download stores its id and expected
 * SHA-256, and the completion path hashes the file and sets a verified flag. installPending
 * launches the installer only for that stored, verified id, so the steps must run in the order
 * download, verify, install.
 */
package com.brilanor.app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brilanor.app.BuildConfig;
import com.brilanor.app.R;
import com.brilanor.app.ui.AppUpdateInstallActivity;
import com.brilanor.app.ui.MyAccountActivity;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AppUpdateManager {
    /**
     * One preference file holds the release revision, the last notified versionCode and the state
     * of the current download.
     */
    private static final String PREF = "bingwa_app_updates_v1";
    private static final String CHANNEL = "bingwa_app_updates";
    private static final int JOB_ID = 76130;
    /**
     * A single thread, so update checks and download verifications run one after another, never in
     * parallel.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Set by checkAsync before work is queued and cleared in its finally block.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean();

    private AppUpdateManager() {}

    public static void schedule(Context context) {
        // Only cancels any job with JOB_ID; no job is scheduled here.
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    /** A silent check; the stored release revision is its floor. Notifies when an update exists. */
    public static void backgroundCheck(Context context) {
        // Uses the stored revision as the floor, has no UI and is not manual, so the result can
        // only become a notification.
        checkAsync(context.getApplicationContext(), context.getSharedPreferences(PREF, 0).getLong("release_revision", 0L), null, false);
    }

    /**
     * Stores the revision only when it is positive and higher than the stored one, so the stored
     * value never goes down; a higher revision starts a background check.
     */
    public static void onReleaseRevision(Context context, long revision) {
        if (context == null || revision <= 0L) return;
        SharedPreferences preferences = context.getSharedPreferences(PREF, 0);
        if (revision <= preferences.getLong("release_revision", 0L)) return;
        preferences.edit().putLong("release_revision", revision).apply();
        backgroundCheck(context);
    }

    public static void checkNow(Activity activity) {
        if (activity == null) return;
        // A manual check requires a signed-in session and otherwise stops with a toast.
        if (!new AccountSession(activity).loggedIn()) {
            toast(activity, "Sign in before checking for updates");
            return;
        }
        // With a floor of 0, the server's revision alone decides what is stored whenever that
        // revision is positive.
        checkAsync(activity, 0L, activity, true);
    }

    private static void checkAsync(Context context, long revisionFloor, Activity ui, boolean manual) {
        // When another check already holds the flag, this one is dropped; only manual callers with
        // a screen are told.
        if (!CHECKING.compareAndSet(false, true)) {
            if (manual && ui != null) toast(ui, "Update check already running");
            return;
        }
        WORKER.execute(() -> {
            try {
                JSONObject response = new AccountApi(context).updateCheck();
                checkResponse(context, response, revisionFloor, ui, manual);
            } catch (Exception error) {
                // Failures reach the user only for manual checks; background failures are dropped
                // silently.
                if (manual && ui != null) ui.runOnUiThread(() -> toast(ui, message(error)));
            } finally {
                // Cleared even after an exception, otherwise no later check could ever start.
                CHECKING.set(false);
            }
        });
    }

    private static void checkResponse(Context context, JSONObject response, long revisionFloor, Activity ui, boolean manual) {
        // Example: floor 5 and server 3 store 5; floor 0 and a missing server value give 0, and
        // nothing is written.
        long revision = Math.max(revisionFloor, response.optLong("releaseRevision", 0L));
        if (revision > 0L) context.getSharedPreferences(PREF, 0).edit().putLong("release_revision", revision).apply();
        JSONObject release = response.optJSONObject("release");
        // Counts as available only when the server says so, a release object exists and its
        // versionCode is above this build's.
        boolean available = response.optBoolean("updateAvailable", false) && release != null
                && release.optInt("versionCode", 0) > BuildConfig.VERSION_CODE;
        // Manual checks with a screen always get a dialog or an "up to date" toast on the UI
        // thread; other checks only notify, and only when an update is available.
        if (manual && ui != null) {
            ui.runOnUiThread(() -> {
                if (available) showDialog(ui, release);
                else toast(ui, "Bingwa Express is up to date");
            });
        } else if (available) {
            notifyAvailable(context, release);
        }
    }

    private static void showDialog(Activity activity, JSONObject release) {
        String notes = release.optString("releaseNotes", "").trim();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(release.optBoolean("mandatory", false) ? "Required update available" : "Update available")
                .setMessage("Version " + release.optString("versionName", "")
                        + (notes.isEmpty() ? " is ready." : "\n\n" + notes))
                .setPositiveButton("DOWNLOAD UPDATE", (d, w) -> startDownload(activity, release));
        // A mandatory release gets a dialog that cannot be dismissed and has no LATER button.
        if (release.optBoolean("mandatory", false)) dialog.setCancelable(false);
        else dialog.setNegativeButton("LATER", null);
        dialog.show();
    }

    private static void startDownload(Activity activity, JSONObject release) {
        try {
            String path = release.optString("downloadPath", "");
            String sha256 = release.optString("sha256", "").toLowerCase(Locale.ROOT);
            // The path must start with "/" because it is appended to a fixed host, and the hash
            // must be 64 hex characters after lowercasing. Otherwise the thrown message becomes
            // the toast below.
            if (!path.startsWith("/") || !sha256.matches("[a-f0-9]{64}")) {
                throw new IllegalStateException("Release verification data is missing");
            }
            DownloadManager manager = activity.getSystemService(DownloadManager.class);
            if (manager == null) throw new IllegalStateException("Android download service is unavailable");
            // Example: versionName "2.1 beta" and id "r9" give "Bingwa-Express-2.1-beta-r9.apk";
            // safe turns the space into "-".
            String apkName = "Bingwa-Express-" + safe(release.optString("versionName", "update"))
                    + "-" + release.optString("id", "release") + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse("https://bingwa-account.example" + path));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle("Bingwa Express " + release.optString("versionName", "update"));
            request.setDescription("Downloading verified app update");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, apkName);
            AccountSession session = new AccountSession(activity);
            // The download carries the session's bearer token and device id, because the download
            // service makes the request itself.
            request.addRequestHeader("Authorization", "Bearer " + session.token());
            request.addRequestHeader("X-Device-Id", session.deviceId());
            request.addRequestHeader("X-Update-Channel", "production");
            long id = manager.enqueue(request);
            // Overwrites any earlier download id and resets download_verified to false, so
            // installPending refuses until this new file passes verification.
            activity.getSharedPreferences(PREF, 0).edit()
                    .putLong("download_id", id)
                    .putString("download_sha256", sha256)
                    .putString("download_version", release.optString("versionName", "update"))
                    .putBoolean("download_verified", false)
                    .apply();
            // The application context hears the completion even after the screen is left; the
            // receiver goes once its own download id arrives.
            Context app = activity.getApplicationContext();
            BroadcastReceiver done = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // DOWNLOAD_COMPLETE fires for every download, so completions of other ids are
                    // ignored and the receiver stays registered.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return;
                    app.unregisterReceiver(this);
                    // The installer callback runs after verification, whether it passed or failed;
                    // installPending then checks the verified flag itself, and a destroyed
                    // activity is skipped.
                    handleDownloadComplete(app, id, () -> activity.runOnUiThread(() -> { if (!activity.isDestroyed()) installPending(activity); }));
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The download service is another process, so its broadcast needs an exported receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(done, filter, Context.RECEIVER_EXPORTED);
            else app.registerReceiver(done, filter);
            toast(activity, "Update download started");
        } catch (Exception error) {
            toast(activity, message(error));
        }
    }

    /**
     * Runs on the worker thread. It accepts only a positive id equal to the stored download_id, a
     * download with status SUCCESSFUL, and a file whose SHA-256 equals the stored hash. A hash
     * mismatch removes the id so the file can never be installed. The finally block runs installer
     * after every early return as well.
     */
    public static void handleDownloadComplete(Context context, long id, Runnable installer) {
        WORKER.execute(() -> {
            try {
                SharedPreferences preferences = context.getSharedPreferences(PREF, 0);
                long expectedId = preferences.getLong("download_id", -1L);
                if (id <= 0L || id != expectedId) return;
                DownloadManager manager = context.getSystemService(DownloadManager.class);
                if (manager == null || downloadStatus(manager, id) != DownloadManager.STATUS_SUCCESSFUL) return;
                Uri uri = manager.getUriForDownloadedFile(id);
                String expectedHash = preferences.getString("download_sha256", "");
                // A missing URI yields "", which can never equal a stored 64-character hash.
                String actualHash = uri == null ? "" : sha256(context, uri);
                if (uri == null || !expectedHash.equals(actualHash)) {
                    preferences.edit().remove("download_id").putBoolean("download_verified", false).apply();
                    // This runs on the worker thread, so the toast is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> toast(context,
                            "Downloaded update failed verification and was blocked"));
                    return;
                }
                preferences.edit().putBoolean("download_verified", true).apply();
                notifyReady(context, preferences.getString("download_version", "update"));
            } catch (Exception ignored) {
            } finally {
                if (installer != null) installer.run();
            }
        });
    }

    public static boolean installPending(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREF, 0);
        long id = preferences.getLong("download_id", -1L);
        // Needs a positive stored id and the verified flag; a failed or unfinished verification
        // returns false.
        if (id <= 0L || !preferences.getBoolean("download_verified", false)) return false;
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        Uri uri = manager == null ? null : manager.getUriForDownloadedFile(id);
        if (uri == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        return true;
    }

    private static int downloadStatus(DownloadManager manager, long id) {
        // try-with-resources closes the cursor; a missing row yields -1, which never equals
        // STATUS_SUCCESSFUL.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    : -1;
        }
    }

    private static String sha256(Context context, Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) return "";
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) >= 0) if (count > 0) digest.update(buffer, 0, count);
        }
        StringBuilder hash = new StringBuilder(64);
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters in
        // the same form as the lowercased stored hash.
        for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hash.toString();
    }

    private static void notifyAvailable(Context context, JSONObject release) {
        SharedPreferences preferences = context.getSharedPreferences(PREF, 0);
        int version = release.optInt("versionCode", 0);
        // Example: if 42 was already notified, release 42 is skipped and 43 posts a notification
        // and then stores 43.
        if (version <= preferences.getInt("notified_version_code", 0)) return;
        NotificationManager manager = notifications(context);
        if (manager == null) return;
        Intent openIntent = new Intent(context, MyAccountActivity.class)
                .putExtra("check_update", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
        // notification id 76131 replaces any earlier notice.
        PendingIntent open = PendingIntent.getActivity(context, 76131, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = builder(context);
        try {
            manager.notify(76131, builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Bingwa Express update available")
                    .setContentText("Version " + release.optString("versionName", "") + " is ready.")
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build());
            // Stored only after notify succeeds; a SecurityException leaves it unchanged, so the
            // next check tries again.
            preferences.edit().putInt("notified_version_code", version).apply();
        } catch (SecurityException ignored) {
        }
    }

    private static void notifyReady(Context context, String versionName) {
        NotificationManager manager = notifications(context);
        if (manager == null) return;
        // Tapping the notification opens the install screen, which relies on the verified flag set
        // just before.
        Intent intent = new Intent(context, AppUpdateInstallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(context, 76132, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            manager.notify(76132, builder(context).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Bingwa Express update verified")
                    .setContentText("Tap to install version " + versionName + ".")
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build());
        } catch (SecurityException ignored) {}
    }

    private static NotificationManager notifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returns null when there is no manager, or on Android 13+ when POST_NOTIFICATIONS is not
        // granted; callers then post nothing.
        if (manager == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) return null;
        // Called on every use; creating a channel whose id already exists does not reset the
        // user's settings for it.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "App updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        return manager;
    }

    private static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL);
    }

    private static String safe(String value) {
        // Any character other than a letter, digit, dot, underscore or hyphen becomes "-", which
        // keeps the APK file name usable.
        return value.replaceAll("[^A-Za-z0-9._-]", "-");
    }

    private static void toast(Context context, String text) {
        SilentToast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private static String message(Throwable error) {
        // A null error, or a null or blank message, falls back to the generic text.
        String value = error == null ? "Update request failed" : error.getMessage();
        return value == null || value.trim().isEmpty() ? "Update request failed" : value;
    }
}
