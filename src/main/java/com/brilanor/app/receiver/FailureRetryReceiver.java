/*
 * Handles the failure-retry alarm away from the main thread. goAsync keeps the broadcast open
 * while one shared worker checks that purchases may run and failure retries are enabled, then
 * releases retries that are due. When at least one row was released it notifies listeners, starts
 * the monitor service and kicks the processor. The next alarm is scheduled on every delivery, and
 * the broadcast is finished in a finally block even if a step throws.
 */
package com.brilanor.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.FailureRetryScheduler;
import com.brilanor.app.core.SubscriptionGuard;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Releases due failure retries when the retry alarm arrives. */
public final class FailureRetryReceiver extends BroadcastReceiver {
    /**
     * One static thread serves every delivery, so overlapping alarms are handled one after another
     * rather than in parallel.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BingwaFailureRetry");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    });

    @Override public void onReceive(Context context, Intent intent) {
        // The pending result must be finished exactly once; the finally block below does this even
        // when the database work throws.
        final PendingResult pending = goAsync();
        final Context appContext = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                AppSettings settings = new AppSettings(appContext);
                if (SubscriptionGuard.mayRunPurchases(appContext)
                        && settings.failureRetryEnabled()) {
                    AppDatabase db = AppDatabase.get(appContext);
                    int released = db.releaseDueFailureRetries(System.currentTimeMillis());
                    // A count of zero skips the notify, service start and kick, so an alarm with
                    // nothing due causes no queue activity.
                    if (released > 0) {
                        AppEvents.notifyChanged(appContext);
                        BingwaMonitorService.start(appContext);
                        TransactionProcessorService.kick(appContext);
                    }
                }
                // Outside the gate, so the alarm chain continues even while purchases or failure
                // retries are disabled.
                FailureRetryScheduler.schedule(appContext);
            } finally {
                pending.finish();
            }
        });
    }
}
