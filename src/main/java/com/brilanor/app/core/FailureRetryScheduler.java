/*
 * Arms the next automatic retry of failed purchases from the due time the database reports, using
 * two clocks: an in-process single-thread timer and a wakeup alarm to FailureRetryReceiver. Each
 * call cancels the previous timer and replaces the alarm under the same request code. When the
 * timer fires it calls schedule again, so the chain continues until no retry is pending.
 */
package com.brilanor.app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.receiver.FailureRetryReceiver;
import com.brilanor.app.service.TransactionProcessorService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one app-scoped automatic-retry clock for failed-offline purchases. The alarm is the persistent
 * phone-level wake source; the process-local clock gives us the exact second when the app is alive.
 */
public final class FailureRetryScheduler {
    private static final int REQUEST_CODE = 4451;
    private static final ScheduledExecutorService FAST_RETRY_WORKER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BingwaFinalRetryClock");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    });
    /**
     * Guarded by the class lock; holds the one pending in-process timer, if any.
     */
    private static ScheduledFuture<?> fastRetryFuture;

    private FailureRetryScheduler() {}

    public static void schedule(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        if (manager == null) return;

        Intent intent = new Intent(app, FailureRetryReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(app, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AppSettings settings = new AppSettings(app);
        // Zero means nothing to arm, either because automation or failure retry is off or because
        // the database returns zero.
        long next = settings.enabled() && settings.failureRetryEnabled()
                ? AppDatabase.get(app).nextFailureRetryAt() : 0L;
        synchronized (FailureRetryScheduler.class) {
            if (fastRetryFuture != null) {
                fastRetryFuture.cancel(false);
                fastRetryFuture = null;
            }
        }
        if (next <= 0L) {
            manager.cancel(pending);
            return;
        }

        long delayMs = Math.max(0L, next - System.currentTimeMillis());
        synchronized (FailureRetryScheduler.class) {
            if (fastRetryFuture != null) fastRetryFuture.cancel(false);
            // Settings are checked again when the timer fires, since they may change during the
            // wait. The processor is notified and kicked only when at least one retry was
            // released, then the next due time is armed.
            fastRetryFuture = FAST_RETRY_WORKER.schedule(() -> {
                AppSettings settingsNow = new AppSettings(app);
                if (settingsNow.enabled() && settingsNow.failureRetryEnabled()
                        && AppDatabase.get(app).releaseDueFailureRetries(System.currentTimeMillis()) > 0) {
                    AppEvents.notifyChanged(app);
                    TransactionProcessorService.kick(app);
                }
                schedule(app);
            }, delayMs, TimeUnit.MILLISECONDS);
        }

        // The alarm is kept at least half a second ahead, so a due time already in the past still
        // fires shortly.
        long at = Math.max(System.currentTimeMillis() + 500L, next);
        try {
            // Exact alarms are used only when the platform allows them. Otherwise, or when the
            // exact call throws SecurityException, an inexact alarm still wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.canScheduleExactAlarms()) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            }
        } catch (SecurityException exact) {
            manager.set(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }
}
