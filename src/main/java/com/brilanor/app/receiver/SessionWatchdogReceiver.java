/*
 * Watchdog for a stuck USSD session, run on one background worker under goAsync. It returns early
 * when no session is stored or the session started under 120 seconds ago; otherwise it resolves
 * the session by mode and phase. A handoff puts its transaction back to Pending, a calibration run
 * records a timeout and signals its end, and a run that reached the SMS wait or a final Send is
 * marked submitted or unproven without replay. Any earlier run is force-closed and retried or
 * moved to the next backup. Every path past the early returns clears the stored session.
 */
package com.brilanor.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.PendingRecoveryPolicy;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.SafaricomInboxRecovery;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdHangFallbackPolicy;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.core.UssdWakeController;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionWatchdogReceiver extends BroadcastReceiver {
    /**
     * A single thread means overlapping watchdog alarms are resolved one at a time against the
     * same stored session.
     */
    private static final ExecutorService WATCHDOG_WORKER = Executors.newSingleThreadExecutor(r -> new Thread(r, "BingwaSessionWatchdog"));

    @Override public void onReceive(Context c, Intent i) {
        final Context app = c.getApplicationContext();
        final PendingResult pending = goAsync();
        WATCHDOG_WORKER.execute(() -> {
            // finish runs even if handle throws, so the broadcast is never left open.
            try { handle(app); } finally { pending.finish(); }
        });
    }

    private void handle(Context c) {
        // For example, a session started at 1 000 000 ms and checked at 1 100 000 ms has run 100
        // 000 ms, under the limit, so it is left untouched; at 1 130 000 ms it is handled.
        UssdSessionStore session=new UssdSessionStore(c); if("NONE".equals(session.mode()))return; long now=System.currentTimeMillis(); if(now-session.startedAt()<120_000L)return;
        if("HANDOFF".equals(session.mode())){
            Transaction t=AppDatabase.get(c).getTransaction(session.transactionId());
            // Only QUEUED or PROCESSING rows are paused; a row in any other status keeps it, yet
            // the session is still cleared below.
            if(t!=null&&(t.status==TransactionStatus.QUEUED||t.status==TransactionStatus.PROCESSING)){
                t.status=TransactionStatus.PENDING;
                PendingRecoveryPolicy.markAutomatic(t,System.currentTimeMillis());
                t.reason="Carrier-window handoff timed out. The prepared retry/backup was paused instead of opening over a possibly active USSD window.";
                AppDatabase.get(c).updateTransaction(t);
                AppEvents.notifyChanged(c);
                BingwaMonitorService.requestQueueHealth(c,0L);
            }
            // Cleanup and the notification happen even when no matching transaction was found.
            session.clear();UssdWakeController.releaseAll();
            TransactionProcessorService.postAttentionNotification(c,"USSD cleanup timed out. Bingwa Express will return the transaction to the queue immediately while automation is ON.");return;
        }
        // Calibration has no transaction to settle; the TRAINING_DONE broadcast is limited to this
        // app's package.
        if("TRAIN".equals(session.mode())){CalibrationDiagnostics.record(c,"Calibration timed out. Keep the phone unlocked and confirm the USSD Assistant is enabled before retrying.");session.clear();UssdWakeController.releaseAll();c.sendBroadcast(new Intent("com.brilanor.app.TRAINING_DONE").setPackage(c.getPackageName()));return;}
        // A timed-out session does not by itself fail the stored transaction.
        long retainedTxn=session.transactionId(); boolean waitingProviderProof="WAIT_SMS".equals(session.phase());
        Transaction retainedTransaction=AppDatabase.get(c).getTransaction(retainedTxn);
        // A missing row just ends the session and releases wake holds.
        if(retainedTransaction==null){session.clear();UssdWakeController.releaseAll();return;}
        if(waitingProviderProof){
            // The SMS wait means the final Send already went through, so the row is marked
            // submitted rather than retried.
            TransactionEngine.markSubmitted(c,retainedTransaction);
            // Keep the sent attempt for result matching, close the session and
            // scan the inbox for the submitted result.
            new PostResultCleanupStore(c).begin(retainedTransaction.id,retainedTransaction.recipientNumber);
            session.clear();
            SafaricomInboxRecovery.recoverSubmittedNow(c);
            // Package-scoped request to resume processing now that the session slot is free.
            c.sendBroadcast(new Intent("com.brilanor.app.PROCESS_USSD_NOW").setPackage(c.getPackageName()));
            return;
        }
        // Once the final Send click was accepted, elapsed time is not evidence that
        // the purchase failed; wait for the carrier outcome instead of retrying.
        if(session.finalSubmissionPending()&&session.actionSubmittedAt()>0L){
            // The inbox scan runs before the row is marked unproven, and retry stays blocked.
            SafaricomInboxRecovery.recoverSubmittedNow(c);
            session.clear();UssdWakeController.releaseAll();
            TransactionEngine.markFinalClickUnproven(c,retainedTransaction,
                "The watchdog saw Android accept the final Send click, but no Safaricom carrier progress was proven. Waiting for an exact Safaricom outcome; automatic retry is blocked.");
            TransactionProcessorService.kickAfterUssdCloses(c);
            return;
        }
        // The id is captured before clearing so the force-close broadcast targets only this
        // session.
        long closingSessionId=session.sessionId();
        // The hang decision uses the session's step and action timestamps, so it must be computed
        // before clear wipes them.
        boolean halfwayHang=UssdHangFallbackPolicy.halfwayBeforeFinal(session.firstMenuReady(),session.phase(),session.step(),session.actionPending(),session.actionSubmittedAt(),session.finalSubmissionPending(),session.actionSubmitInFlightAt());
        session.clear();UssdWakeController.releaseAll();
        c.sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD").setPackage(c.getPackageName()).putExtra("force_session_id",closingSessionId));
        // A false result from the same-route retry means its budget is spent, which leads to the
        // fallback.
        if(!halfwayHang){
            // Retry the current route while its budget allows; otherwise try the next backup.
            if(!TransactionProcessorService.retryStalledCurrentRoute(c,retainedTransaction.id,"USSD route timed out before final submission"))
                TransactionProcessorService.fallback(c,retainedTransaction.id,"USSD route timed out before final submission; automatic retries exhausted, trying the next backup");
            return;
        }
        // The route hung partway before the final Send: record the attempt for cleanup,
        // return the route to the queue or apply the next backup, then resume processing.
        new PostResultCleanupStore(c).begin(retainedTransaction.id,retainedTransaction.recipientNumber,retainedTransaction.offerId,retainedTransaction.routeAttempt,0L);
        if(!TransactionProcessorService.prepareStalledRouteAfterCarrierClose(c,retainedTransaction.id,"USSD watchdog: route hung halfway before final purchase Send. The exact current route was returned to FIFO; this technical hang is not Already Recommended evidence."))
            TransactionProcessorService.fallback(c,retainedTransaction.id,"USSD watchdog: exact-route retry budget exhausted after a pre-final hang; applying the configured next backup");
        c.sendBroadcast(new Intent("com.brilanor.app.PROCESS_USSD_NOW").setPackage(c.getPackageName()));
    }
}
