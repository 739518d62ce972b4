package com.brilanor.app;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.brilanor.app.core.AccountSessionMonitor;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.AppUpdateManager;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.MidnightScheduler;
import com.brilanor.app.core.PendingRecoveryPolicy;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.RemoteControlManager;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdRuntimeStabilityReset;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;

/**
 * Runs every startup stage in a fixed order. A failure in one stage is recorded and never stops
 * the stages after it.
 */
public class BingwaApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Each stage runs in isolation: a failure is recorded as a diagnostic and
        // startup continues with the next stage.
        startupStage("Startup runtime stability reset", () -> UssdRuntimeStabilityReset.applyOnce(this));
        startupStage("Startup account session monitor", () -> AccountSessionMonitor.start(this));
        startupStage("Startup update scheduler", () -> AppUpdateManager.schedule(this));
        // Runs before the stale-processing sweep below, so the transaction named by the session
        // store is settled from its recorded phase first.
        startupStage("Startup interrupted USSD recovery", this::recoverInterruptedRuntimeSession);
        startupStage("Startup settings migration", () -> {
            AppSettings settings = new AppSettings(this);
            settings.setMidnightCleanupEnabled(true);
            // Only within two minutes of device boot (elapsed realtime under 120,000 ms) is a
            // 20-second settling window marked.
            if (SystemClock.elapsedRealtime() < 120_000L) settings.markBootSettling(System.currentTimeMillis(), 20_000L);
            settings.resetWeeklyCommissionIfNeeded(System.currentTimeMillis());
        });
        startupStage("Startup database recovery", () -> {
            AppDatabase database = AppDatabase.get(this);
            // Only PROCESSING rows older than 60 seconds before now are passed as stale.
            database.recoverStaleProcessing(System.currentTimeMillis() - 60_000L);
            database.clearLegacyRouteTimerWaits();
        });
        startupStage("Startup midnight scheduler", () -> MidnightScheduler.schedule(this));
        startupStage("Startup foreground monitor", () -> BingwaMonitorService.start(this));
        startupStage("Startup remote control", () -> RemoteControlManager.start(this));
    }

    /**
     * Catches Throwable, so Errors are absorbed too. Recording is wrapped separately so a failing
     * recorder cannot abort onCreate.
     */
    private void startupStage(String label, Runnable stage) {
        try { stage.run(); }
        catch (Throwable t) {
            try { CalibrationDiagnostics.record(this, label + " recovered from an internal error", t); } catch (Throwable ignored) { }
        }
    }

    /**
     * Acts only on the HANDOFF and RUN modes of the session store. Any other mode leaves
     * everything untouched.
     */
    private void recoverInterruptedRuntimeSession() {
        UssdSessionStore store = new UssdSessionStore(this);
        AppDatabase db = AppDatabase.get(this);
        if ("HANDOFF".equals(store.mode())) {
            // The session id is read before the store is cleared, so the force-close broadcast
            // still carries it.
            long sid = store.sessionId();
            Transaction handoff = db.getTransaction(store.transactionId());
            if (handoff != null && handoff.status == TransactionStatus.PROCESSING) {
                // A recorded final submission must never be re-queued, or the same request could
                // be sent twice.
                if (handoff.submittedAt > 0L) {
                    handoff.status = TransactionStatus.SUBMITTED;
                    PendingRecoveryPolicy.clear(handoff);
                    handoff.reason = "Recovered interrupted USSD handoff after verified final submission; waiting for Safaricom SMS.";
                } else if (handoff.ussdStartedAt <= 0L) {
                    handoff.status = TransactionStatus.QUEUED;
                    PendingRecoveryPolicy.clear(handoff);
                    handoff.reason = "Recovered interrupted USSD handoff before dial; safely returned to queue.";
                } else {
                    handoff.status = TransactionStatus.PENDING;
                    PendingRecoveryPolicy.markAutomatic(handoff, System.currentTimeMillis());
                    handoff.reason = "Recovered interrupted pre-submission USSD handoff; returning to the FIFO queue immediately while automation is ON.";
                }
                // Zero makes the recovered transaction eligible at once, with no delay.
                handoff.processAfter = 0L;
                db.updateTransaction(handoff);
                com.brilanor.app.core.AppEvents.notifyChanged(this);
            }
            // Cleared even when the transaction is missing or no longer PROCESSING, so the same
            // handoff is not recovered again.
            store.clear();
            sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD").setPackage(getPackageName()).putExtra("force_session_id", sid));
            return;
        }
        if (!"RUN".equals(store.mode())) return;
        Transaction active = db.getTransaction(store.transactionId());
        if (active == null) { store.clear(); return; }
        // The request already went through and only the SMS result is awaited. No force-close is
        // sent on this path.
        if ("WAIT_SMS".equals(store.phase())) {
            TransactionEngine.markSubmitted(this, active);
            new PostResultCleanupStore(this).begin(active.id, active.recipientNumber);
            store.clear();
            return;
        }
        // The final Send was accepted, but carrier progress is unproven. Automatic retry stays
        // blocked to avoid a double submission.
        if (store.finalSubmissionPending() && store.actionSubmittedAt() > 0L) {
            store.clear();
            TransactionEngine.markFinalClickUnproven(this, active,
                    "App restarted after Android accepted the final Send click, but before Safaricom carrier progress was proven. Waiting for an exact Safaricom outcome; automatic retry is blocked.");
            TransactionProcessorService.kickAfterUssdCloses(this);
            return;
        }
        // Only a PROCESSING transaction is retried or failed over. Any other status just drops the
        // stale session record.
        if (active.status != TransactionStatus.PROCESSING) { store.clear(); return; }

        long sid = store.sessionId();
        store.clear();
        sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD")
                .setPackage(getPackageName())
                .putExtra("force_session_id", sid));

        // With automation off, the transaction is parked as Pending on hold instead of being
        // retried.
        if (!new AppSettings(this).enabled()) {
            active.status = TransactionStatus.PENDING;
            PendingRecoveryPolicy.markOffHold(active);
            active.reason = "Bingwa Express restarted during USSD while automation is OFF. This Pending transaction will queue automatically when automation is ON.";
            db.updateTransaction(active);
            com.brilanor.app.core.AppEvents.notifyChanged(this);
            return;
        }
        // Retry the stalled route first; fall back only when no retry is available.
        if (!TransactionProcessorService.prepareStalledRouteAfterCarrierClose(this,
                active.id, "Bingwa Express process restarted during a pre-submission USSD run")) {
            // Reached only when no stalled-route retry could be prepared.
            TransactionProcessorService.prepareFallbackAfterCarrierClose(this, active.id,
                    "Process restarted during USSD; automatic retries exhausted, applying configured fallback");
        }
    }
}
