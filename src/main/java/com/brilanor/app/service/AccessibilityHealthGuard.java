/*
 * Runs one background worker thread that, every two seconds while started, checks whether the app
 * is enabled, whether the USSD accessibility service is listed in system settings, and whether its
 * controller is connected, then posts or cancels one ongoing high-importance notification. start
 * resets the shared static state, creates the channel on the worker and begins the
 * self-rescheduling checker. stop clears that state and cancels the notification before quitting
 * the thread. The connection callbacks post their work onto the same worker. A disconnect must
 * last past a grace period before it raises an alert, and an unchanged alert is re-posted at most
 * once a minute.
 */
package com.brilanor.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.brilanor.app.core.AppSettings;

/**
 * Watchdog for the USSD Accessibility service.  Posts an ongoing high-priority alert while the app is
 * enabled but the Accessibility service is not configured or stays disconnected past a grace period.
 */
public final class AccessibilityHealthGuard {
    private static final String CHANNEL_ID = "bingwa_accessibility_health";
    private static final String CHANNEL_NAME = "Bingwa Accessibility Safety";
    private static final int NOTIFICATION_ID = 7319;
    private static final long CHECK_INTERVAL_MS = 2_000L;
    /**
     * A disconnect first seen at t=0 stays silent on the checks at 2, 4 and 6 s, and the check at
     * 8 s posts the alert because 8000 >= 8000.
     */
    private static final long CONNECTION_GRACE_MS = 8_000L;
    /**
     * The same alert text is not re-posted within 60 s of its last post.
     */
    private static final long REPEAT_ALERT_MS = 60_000L;

    /**
     * Volatile because callers read it without the lock, and the worker thread reads it too.
     */
    private static volatile boolean running;
    private static HandlerThread workerThread;
    private static Handler worker;
    private static Context app;
    /**
     * Zero means no disconnect is being timed; any other value is the wall-clock time of the first
     * check that saw the controller disconnected.
     */
    private static long disconnectedSince;
    private static long lastAlertAt;
    /**
     * Text of the alert last posted, or empty when none is showing; showAlert uses it to suppress
     * repeats.
     */
    private static String currentAlert = "";

    /**
     * Each run reschedules itself while running is true, so one posted instance keeps the loop
     * going until stop removes it. Exceptions from a check are swallowed so a single failure does
     * not end the loop.
     */
    private static final Runnable CHECKER = new Runnable() {
        @Override public void run() {
            if (!running || app == null) return;
            try { checkNow(); } catch (Throwable ignored) {}
            Handler h = worker;
            if (running && h != null) h.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private AccessibilityHealthGuard() {}

    public static synchronized void start(Context context) {
        // A second start while running is a no-op, so there is only ever one worker thread and one
        // checker loop.
        if (context == null || running) return;
        app = context.getApplicationContext();
        running = true;
        disconnectedSince = 0L;
        lastAlertAt = 0L;
        currentAlert = "";
        workerThread = new HandlerThread("BingwaAccessibilityHealth", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        // The running and app check covers a stop that lands before this queued task runs.
        worker.post(() -> {
            Context localApp = app;
            if (!running || localApp == null) return;
            createChannel(localApp);
            CHECKER.run();
        });
    }

    public static synchronized void stop(Context context) {
        running = false;
        disconnectedSince = 0L;
        lastAlertAt = 0L;
        Context current = app;
        // If start never ran, this falls back to the caller's context so a leftover notification
        // can still be cancelled.
        Context contextSource = current != null ? current : (context == null ? null : context.getApplicationContext());
        Handler handler = worker;
        HandlerThread thread = workerThread;
        worker = null;
        workerThread = null;
        app = null;
        currentAlert = "";
        if (handler != null) {
            // Pending checks are dropped first, and the cancel is queued behind any check already
            // running, so that check cannot re-post the notification after it has been cancelled.
            handler.removeCallbacksAndMessages(null);
            handler.post(() -> {
                cancelNotification(contextSource);
                if (thread != null) thread.quitSafely();
            });
        } else {
            cancelNotification(contextSource);
            if (thread != null) thread.quitSafely();
        }
    }

    /** Clears the disconnect timer and any active alert on the worker thread. */
    public static void onAccessibilityConnected() {
        // The handler and context are captured before posting, so the queued task uses a matching
        // pair even if stop clears the fields meanwhile.
        Handler handler = worker;
        Context context = app;
        if (!running || handler == null || context == null) return;
        handler.post(() -> {
            disconnectedSince = 0L;
            clearAlert(context);
        });
    }

    /** Runs a health check immediately instead of waiting for the next interval. */
    public static void onAccessibilityDisconnected() {
        Handler handler = worker;
        if (!running || handler == null) return;
        // Removing the scheduled run before posting keeps only one pending instance of the loop;
        // otherwise checks would double up per interval.
        handler.removeCallbacks(CHECKER);
        handler.post(CHECKER);
    }

    /** True when the service is enabled in system settings and currently connected. */
    public static boolean isHealthy(Context context) {
        if (context == null) return false;
        Context source = context.getApplicationContext();
        // Reads settings directly and works without start having been called.
        return isAccessibilityConfigured(source) && UssdAccessibilityService.isControllerConnected();
    }

    /**
     * The order of the checks decides the result: a disabled app clears everything, missing
     * configuration alerts at once with no grace, a connected controller clears, and only an
     * unconnected but configured service goes through the grace timer.
     */
    private static void checkNow() {
        Context c = app;
        if (c == null) return;
        if (!new AppSettings(c).enabled()) {
            disconnectedSince = 0L;
            clearAlert(c);
            return;
        }
        if (!isAccessibilityConfigured(c)) {
            disconnectedSince = 0L;
            showAlert(c, "USSD Accessibility is OFF - customer purchases are paused. Tap to enable it.");
            return;
        }
        if (UssdAccessibilityService.isControllerConnected()) {
            disconnectedSince = 0L;
            clearAlert(c);
            return;
        }

        long now = System.currentTimeMillis();
        // The first disconnected check only starts the timer; it also clears any earlier alert,
        // such as the OFF alert, that no longer matches the state.
        if (disconnectedSince <= 0L) {
            disconnectedSince = now;
            clearAlert(c);
            return;
        }
        if (now - disconnectedSince >= CONNECTION_GRACE_MS) {
            showAlert(c, "USSD Accessibility is disconnected - customer purchases are paused. Tap to check it.");
        }
    }

    /**
     * Requires the global accessibility flag to be exactly 1, then searches the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES list for this service in either its full
     * "package/package.Class" or short "package/.Class" form, ignoring case. Any exception counts
     * as not configured.
     */
    private static boolean isAccessibilityConfigured(Context context) {
        try {
            int enabled = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            if (enabled != 1) return false;
            String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (TextUtils.isEmpty(enabledServices)) return false;
            ComponentName component = new ComponentName(context, UssdAccessibilityService.class);
            String full = component.flattenToString();
            String shortName = component.flattenToShortString();
            for (String value : enabledServices.split(":")) {
                if (full.equalsIgnoreCase(value) || shortName.equalsIgnoreCase(value)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void createChannel(Context context) {
        if (context == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Urgent warning when Bingwa Express cannot execute customer USSD purchases.");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private static void showAlert(Context context, String text) {
        if (context == null) return;
        long now = System.currentTimeMillis();
        // Skips when the text matches the last alert and that alert was posted less than 60 s ago.
        // A disconnect alert posted at t=8 s is skipped by the checks from 10 s to 66 s and
        // re-posted at 68 s; setOnlyAlertOnce(false) below lets each re-post alert the user again.
        if (text.equals(currentAlert) && lastAlertAt > 0L && now - lastAlertAt < REPEAT_ALERT_MS) return;
        currentAlert = text;
        lastAlertAt = now;

        Intent action = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NOTIFICATION_ID doubles as the request code, and FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across re-posts.
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID, action,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Bingwa Express: Accessibility OFF")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setGroup("bingwa_accessibility_critical")
                .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
                .setCategory(Notification.CATEGORY_ERROR)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, notification);
    }

    private static void clearAlert(Context context) {
        if (context == null) return;
        cancelNotification(context);
        // Resetting the text and timestamp means the next showAlert posts immediately instead of
        // waiting out the repeat window.
        currentAlert = "";
        lastAlertAt = 0L;
    }

    private static void cancelNotification(Context context) {
        if (context == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }
}
