package com.brilanor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's entries the way Android does: alarms fire their PendingIntent, and a service
 * the app asked to start is created and given its start intent.
 */
public final class AndroidEntries {
    private AndroidEntries() { }

    /** Fires the scheduled alarm whose broadcast names the receiver, and runs the main looper. */
    public static void fireAlarm(Context context, Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No alarm is scheduled for " + receiver.getSimpleName());
    }

    public static boolean hasAlarm(Context context, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }

    /** Waits for work that a receiver hands to its own background worker. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting: " + what);
            Thread.sleep(20L);
        }
    }

    /** Waits for the app to ask for this service, then creates it and gives it each start intent. */
    public static <T extends Service> ServiceController<T> startRequestedService(Application app, Class<T> service)
            throws InterruptedException {
        List<Intent> requested = new ArrayList<>();
        await(service.getSimpleName() + " to be started", () -> {
            try {
                for (Intent intent : shadowOf(app).getAllStartedServices()) {
                    if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                        requested.add(intent);
                    }
                }
            } catch (ConcurrentModificationException workerStartedOneMeanwhile) {
                requested.clear();
            }
            return !requested.isEmpty();
        });
        ServiceController<T> controller = Robolectric.buildService(service, requested.get(0)).create();
        for (int start = 0; start < requested.size(); start++) {
            controller.withIntent(requested.get(start)).startCommand(0, start + 1);
        }
        return controller;
    }
}
