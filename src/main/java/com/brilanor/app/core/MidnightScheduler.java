/*
 * Arms wakeup alarms for the next local midnight: one to MidnightReceiver and, while cleanup is
 * enabled, a backup to MidnightCleanupReceiver five minutes later. A separate catch-up alarm two
 * minutes out is used while USSD is busy. Each alarm is identified by its receiver and request
 * code, so re-arming replaces only that alarm, and cancelling rebuilds the same identity.
 */
package com.brilanor.app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brilanor.app.receiver.MidnightCleanupReceiver;
import com.brilanor.app.receiver.MidnightReceiver;

/**
 * Schedules the midnight alarm and, when cleanup is enabled, a backup cleanup alarm five minutes later.
 * The cleanup itself runs at most once per day, so duplicate wakeups are harmless.
 */
public final class MidnightScheduler {
    /**
     * Distinct request codes keep the backup and catch-up alarms apart even though both target
     * MidnightCleanupReceiver.
     */
    private static final int REQUEST_PRIMARY = 4401;
    private static final int REQUEST_BACKUP = 4402;
    private static final int REQUEST_BUSY_CATCHUP = 4403;
    private static final long BACKUP_DELAY_MS = 5L * 60L * 1000L;
    private static final long BUSY_CATCHUP_DELAY_MS = 2L * 60L * 1000L;

    private MidnightScheduler() {}

    public static void schedule(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // Only this single trigger is set; nothing in this class repeats it.
        long next = TimeUtils.nextMidnight();
        scheduleAlarm(app, MidnightReceiver.class, REQUEST_PRIMARY, next);
        if (new AppSettings(app).midnightCleanupEnabled()) {
            scheduleAlarm(app, MidnightCleanupReceiver.class, REQUEST_BACKUP, next + BACKUP_DELAY_MS);
        } else {
            cancelAlarm(app, MidnightCleanupReceiver.class, REQUEST_BACKUP);
            cancelCleanupCatchUp(app);
        }
    }

    /** Schedules a cleanup retry two minutes from now, used while a USSD session is busy. */
    public static void scheduleCleanupCatchUp(Context context) {
        if (context == null) return;
        scheduleAlarm(context.getApplicationContext(), MidnightCleanupReceiver.class,
                REQUEST_BUSY_CATCHUP, System.currentTimeMillis() + BUSY_CATCHUP_DELAY_MS);
    }

    public static void cancelCleanupCatchUp(Context context) {
        if (context == null) return;
        cancelAlarm(context.getApplicationContext(), MidnightCleanupReceiver.class,
                REQUEST_BUSY_CATCHUP);
    }

    private static void scheduleAlarm(Context app, Class<?> receiver,
                                      int requestCode, long trigger) {
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        if (manager == null) return;
        PendingIntent pending = pendingIntent(app, receiver, requestCode);
        try {
            // Exact timing is used only when allowed, and the inexact idle-allowed call is used
            // otherwise. A refused call falls back to plain set, which the system may defer while
            // the device is idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.canScheduleExactAlarms()) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            }
        } catch (SecurityException exact) {
            manager.set(AlarmManager.RTC_WAKEUP, trigger, pending);
        }
    }

    private static void cancelAlarm(Context app, Class<?> receiver, int requestCode) {
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        if (manager == null) return;
        // The alarm is cancelled first and then the PendingIntent itself. Each step ignores its
        // own error so that one failing does not skip the other.
        PendingIntent intent = pendingIntent(app, receiver, requestCode);
        try {
            manager.cancel(intent);
        } catch (Throwable ignored) {
            // Best effort.
        }
        try {
            intent.cancel();
        } catch (Throwable ignored) {
            // Best effort.
        }
    }

    private static PendingIntent pendingIntent(Context app, Class<?> receiver, int requestCode) {
        // Building the intent the same way on every call yields a PendingIntent that matches for
        // both scheduling and cancelling.
        return PendingIntent.getBroadcast(app, requestCode, new Intent(app, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
