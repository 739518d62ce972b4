/*
 * Arms a one-shot wake-up alarm that broadcasts to SessionWatchdogReceiver after the given delay.
 */
package com.brilanor.app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brilanor.app.receiver.SessionWatchdogReceiver;

public final class SessionWatchdog {
    private SessionWatchdog() {}

    public static void schedule(Context context, long delayMs) {
        try {
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager == null) return;
            Intent watchdog = new Intent(context, SessionWatchdogReceiver.class);
            // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each call
            // replaces the pending alarm instead of adding another.
            PendingIntent pending = PendingIntent.getBroadcast(context, 9921, watchdog,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setAndAllowWhileIdle can fire during Doze, though delivery may be deferred.
            // Scheduling errors are recorded rather than thrown.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
        } catch (Throwable error) { CalibrationDiagnostics.record(context, "Calibration watchdog could not be scheduled", error); }
    }
}
