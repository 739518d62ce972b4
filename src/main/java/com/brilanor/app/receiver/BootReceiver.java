/*
 * Recovers transaction and session state whenever this receiver is delivered. A device boot
 * (BOOT_COMPLETED or LOCKED_BOOT_COMPLETED) also opens a 20-second settling window, clears the
 * post-result cleanup record and releases wake holds. For any action, the stored USSD session
 * decides the fate of the transaction it names: a handoff is dropped, a run that reached the SMS
 * wait or a final Send is kept without replay, and an earlier run is retried, sent to fallback or
 * parked Pending. Afterwards stale processing rows are recovered, alarms are rescheduled and the
 * monitor service is started.
 */
package com.brilanor.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.FailureRetryScheduler;
import com.brilanor.app.core.MidnightScheduler;
import com.brilanor.app.core.PendingRecoveryPolicy;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.core.UssdWakeController;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Any other delivered action leaves deviceBoot false, so the session recovery below still
        // runs but the settling window and cleanup reset are skipped.
        final boolean deviceBoot=Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())||Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(i.getAction());
        final AppSettings settings=new AppSettings(c);
        // After a physical boot, give the carrier and the Assistant time to settle
        // before recovery work runs.
        if(deviceBoot)settings.markBootSettling(System.currentTimeMillis(),20_000L);
        final PostResultCleanupStore cleanup=new PostResultCleanupStore(c);
        // Only a real boot wipes the cleanup record and wake holds; other actions leave them in
        // place.
        if(deviceBoot){cleanup.clear();UssdWakeController.releaseAll();}
        AppDatabase db=AppDatabase.get(c);
        UssdSessionStore session=new UssdSessionStore(c);
        // A queue handoff is only a reservation held by the old process; release it.
        if("HANDOFF".equals(session.mode())){session.clear();}
        else if("RUN".equals(session.mode())&&"WAIT_SMS".equals(session.phase())){
            Transaction t=db.getTransaction(session.transactionId());
            if(t!=null&&(t.status==TransactionStatus.PROCESSING||t.status==TransactionStatus.SUBMITTED)){
                // The final Send was already clicked; never replay the purchase.
                // Keep waiting for the confirmation SMS.
                t.status=TransactionStatus.SUBMITTED;
                PendingRecoveryPolicy.clear(t);
                t.reason="USSD submitted successfully — waiting for Safaricom confirmation SMS";
                db.updateTransaction(t);
            }
            // The session is cleared whether or not the row exists or is still in a processing or
            // submitted status.
            session.clear();
        }else if("RUN".equals(session.mode())&&session.finalSubmissionPending()&&session.actionSubmittedAt()>0L){
            // The final Send click was accepted locally, but carrier progress is unknown.
            Transaction uncertain=db.getTransaction(session.transactionId());
            // The session is cleared before the status check, so a row no longer in PROCESSING
            // simply loses its session and is left as it is.
            session.clear();
            if(uncertain!=null&&uncertain.status==TransactionStatus.PROCESSING)
                TransactionEngine.markFinalClickUnproven(c,uncertain,"Phone restarted after the final local Send click but before Safaricom carrier progress was confirmed. Waiting for an exact Safaricom outcome; automatic replay is blocked.");
        }else if("RUN".equals(session.mode())){
            // Reached for a RUN session that neither waits for the SMS nor has a recorded final
            // Send click.
            Transaction t=db.getTransaction(session.transactionId());
            session.clear();
            if(t!=null&&t.status==TransactionStatus.PROCESSING){
                // With automation off, no retry or fallback is attempted; the row waits as Pending
                // instead.
                if(settings.enabled()){
                    // Retry the same route if its budget allows; otherwise apply the fallback.
                    if(!TransactionProcessorService.prepareStalledRouteAfterCarrierClose(c,t.id,"Phone restarted during a pre-submission USSD run"))
                        TransactionProcessorService.prepareFallbackAfterCarrierClose(c,t.id,"Phone restarted during USSD; automatic retries exhausted, applying configured fallback");
                }else{t.status=TransactionStatus.PENDING;PendingRecoveryPolicy.markOffHold(t);t.reason="Phone restarted during USSD while automation is OFF. This Pending transaction will queue automatically when automation is ON.";db.updateTransaction(t);}
            }
        }
        // The cutoff is now minus 60 000 ms, so a row that started processing 90 seconds ago falls
        // before it and one that started 30 seconds ago does not.
        db.recoverStaleProcessing(System.currentTimeMillis()-60_000L);
        MidnightScheduler.schedule(c);
        // Due retries are released only while automation is on, but the retry alarm is scheduled
        // either way.
        if(settings.enabled())db.releaseDueFailureRetries(System.currentTimeMillis());
        FailureRetryScheduler.schedule(c);
        BingwaMonitorService.start(c);
        if(settings.enabled())AppDatabase.get(c).holdLegacyOffTransactionsForManualRetry();
    }
}
