/*
 * Turns USSD automation on and off. switchOn enables the setting, holds OFF-era rows for manual
 * retry, requeues recoverable work, releases due retries and starts the monitor and processor.
 * switchOff disables the setting, ends any active USSD session according to its mode and how far
 * it got, holds the queued rows for manual retry and stops only the processor service.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.Intent;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;

public final class AppController {
    private AppController() {}

    public static void switchOn(Context context) {
        Context app = context.getApplicationContext();
        new AppSettings(app).setEnabled(true);
        // Legacy rows left from the OFF state wait for an explicit manual retry.
        AppDatabase.get(app).holdLegacyOffTransactionsForManualRetry();
        // Resume recoverable pending work and release failure retries that are due.
        TransactionEngine.requeueRecoverablePending(app, System.currentTimeMillis());
        AppDatabase.get(app).releaseDueFailureRetries(System.currentTimeMillis());
        FailureRetryScheduler.schedule(app);
        BingwaMonitorService.start(app);
        TransactionProcessorService.kick(app);
    }

    public static void switchOff(Context context) {
        Context app = context.getApplicationContext();
        new AppSettings(app).setEnabled(false);
        FailureRetryScheduler.schedule(app);
        CustomerBeChatManager.cancelWaitingRequests(app);

        UssdSessionStore session = new UssdSessionStore(app);
        if ("RUN".equals(session.mode())) {
            // The id is read before clear, which wipes the session, because the force-close
            // broadcast needs it.
            long finishedSessionId = session.sessionId();
            boolean waitingForSms = "WAIT_SMS".equals(session.phase());
            // All three must hold: the final submission is pending, its submit time is recorded,
            // and the session is not waiting for an SMS; otherwise the row is marked interrupted.
            if (session.finalSubmissionPending() && session.actionSubmittedAt() > 0L && !waitingForSms) {
                // The final Send was already accepted: keep the attempt waiting
                // for an exact carrier outcome instead of requeueing it.
                Transaction transaction = AppDatabase.get(app).getTransaction(session.transactionId());
                session.clear();
                if (transaction != null) {
                    TransactionEngine.markFinalClickUnproven(
                            app,
                            transaction,
                            "USSD automation was switched OFF after Android accepted the final Send click, but before Safaricom carrier progress was proven. Waiting for an exact Safaricom outcome; automatic replay is blocked.");
                }
            } else {
                // The flag tells the database whether the interrupted attempt was already waiting
                // for an SMS.
                AppDatabase.get(app).markInterruptedBySwitch(session.transactionId(), waitingForSms);
                session.clear();
            }
            // setPackage limits the force-close broadcast to this app's own receivers.
            app.sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD")
                    .setPackage(app.getPackageName())
                    .putExtra("force_session_id", finishedSessionId));
        } else if ("HANDOFF".equals(session.mode())) {
            // Release handoff session ownership and force-close the USSD dialog.
            long finishedSessionId = session.sessionId();
            session.clear();
            app.sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD")
                    .setPackage(app.getPackageName())
                    .putExtra("force_session_id", finishedSessionId));
        }
        // Runs whatever the session mode, including when no session was active.
        AppDatabase.get(app).holdQueuedTransactionsForManualRetry();
        // Only the fulfilment worker is stopped; the monitor service keeps running.
        try {
            // A failure to stop the service is ignored, so the monitor is still started below.
            app.stopService(new Intent(app, TransactionProcessorService.class));
        } catch (Exception ignored) {
        }
        BingwaMonitorService.start(app);
    }
}
