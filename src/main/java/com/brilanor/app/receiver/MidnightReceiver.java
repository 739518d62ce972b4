/*
 * On the midnight alarm, releases held transactions except the excluded amounts, runs maintenance
 * when cleanup is enabled, prunes daily statistics and resets the weekly commission if due. It
 * then kicks the processor while automation is on, or otherwise holds queued transactions for
 * manual retry, and always reschedules the alarm.
 */
package com.brilanor.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.MidnightMaintenance;
import com.brilanor.app.core.MidnightScheduler;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.service.TransactionProcessorService;

public class MidnightReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // The time is read once so releasing, pruning and the weekly reset all judge against the
        // same instant.
        AppDatabase db=AppDatabase.get(c); long now=System.currentTimeMillis();
        AppSettings prefs=new AppSettings(c);
        db.releaseMidnightTransactions(now,prefs.midnightRetryExcludedAmounts());
        if(prefs.midnightCleanupEnabled()) MidnightMaintenance.runIfDueAsync(c);
        db.pruneDailyStatistics(now); prefs.resetWeeklyCommissionIfNeeded(now);
        if(prefs.enabled())TransactionProcessorService.kick(c);
        else db.holdQueuedTransactionsForManualRetry();
        MidnightScheduler.schedule(c);
    }
}
