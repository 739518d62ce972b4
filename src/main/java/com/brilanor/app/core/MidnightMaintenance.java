/*
 * Runs the once-per-day cleanup on a single low-priority worker, so requests from alarms and
 * launches queue rather than overlap. Each run first releases transactions held until midnight and
 * then cleans if the day is due. When a USSD session is busy, both steps wait for a catch-up
 * alarm, which is cancelled once a run completes or when cleanup is switched off.
 */
package com.brilanor.app.core;

import android.content.Context;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.service.TransactionProcessorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the midnight cleanup at most once per local day, whichever wakeup or app launch notices it first. */
public final class MidnightMaintenance {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BingwaMidnightMaintenance");
        thread.setPriority(Math.max(Thread.MIN_PRIORITY,
                Thread.NORM_PRIORITY - 2));
        return thread;
    });

    private MidnightMaintenance() {}

    /** Runs the cleanup on a low-priority worker, deferring it while any USSD session is busy. */
    public static void runIfDueAsync(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        WORKER.execute(() -> runOrDefer(app));
    }

    private static void runOrDefer(Context app) {
        if (!new AppSettings(app).midnightCleanupEnabled()) {
            MidnightScheduler.cancelCleanupCatchUp(app);
            return;
        }
        if (UssdOperationCoordinator.isAnyUssdBusy(app)) {
            MidnightScheduler.scheduleCleanupCatchUp(app);
            return;
        }
        releaseDueAlreadyRecommended(app);
        runIfDue(app);
        MidnightScheduler.cancelCleanupCatchUp(app);
    }

    /** Releases due midnight-held transactions; kicks the processor, or holds them when automation is off. */
    public static int releaseDueAlreadyRecommended(Context context) {
        if (context == null) return 0;
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        AppDatabase db = AppDatabase.get(app);
        // Amounts listed in the settings are excluded from the release.
        int released = db.releaseMidnightTransactions(now, new AppSettings(app).midnightRetryExcludedAmounts());
        if (released <= 0) return 0;
        AppEvents.notifyChanged(app);
        AppSettings settings = new AppSettings(app);
        if (settings.enabled()) {
            TransactionProcessorService.kick(app);
        } else {
            // Automation is off: keep queued transactions held for manual retry.
            db.holdQueuedTransactionsForManualRetry();
        }
        return released;
    }

    public static boolean runIfDue(Context context) {
        // Requires a non-null context, and it runs on the caller's thread rather than the worker.
        Context app = context.getApplicationContext();
        AppSettings settings = new AppSettings(app);
        if (!settings.midnightCleanupEnabled()) return false;
        if (UssdOperationCoordinator.isAnyUssdBusy(app)) return false;
        long now = System.currentTimeMillis();
        String currentDay = DailyStatisticsPolicy.dayKey(now);
        String lastDay = settings.midnightCleanupLastDay();
        // Comparing day keys means repeat calls on the same local day do nothing. A missed
        // midnight is caught up by the first call on a later day.
        if (currentDay.equals(lastDay)) return false;

        AppDatabase.get(app).performMidnightCleanup(now);
        HistorySyncPolicy.recordMidnightPurge(app, TimeUtils.startOfToday());
        // The day is marked done only after cleanup and the purge record, so an exception before
        // this leaves the day due for another attempt.
        settings.setMidnightCleanupLastDay(currentDay);
        AppEvents.notifyChanged(app);
        AccountSyncManager.retryPendingNow(app);
        return true;
    }
}
