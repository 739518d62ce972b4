package com.brilanor.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.OfferRouteSchedulePolicy;
import com.brilanor.app.core.PhoneCallGuard;
import com.brilanor.app.core.PreparedUssdSession;
import com.brilanor.app.core.QueuedUssdPlan;
import com.brilanor.app.core.SessionWatchdog;
import com.brilanor.app.core.SimTools;
import com.brilanor.app.core.StrictBorrowPolicy;
import com.brilanor.app.core.SubmittedRouteProofStore;
import com.brilanor.app.core.SubscriptionGuard;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.TransactionRuntimeFinalizer;
import com.brilanor.app.core.UssdEpochGuard;
import com.brilanor.app.core.UssdExpressLane;
import com.brilanor.app.core.UssdOperationCoordinator;
import com.brilanor.app.core.UssdPreparedSessionCache;
import com.brilanor.app.core.UssdQueuedPrearmCache;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.core.UssdSpeedDiagnostics;
import com.brilanor.app.core.UssdWakeAccelerationPolicy;
import com.brilanor.app.core.UssdWakeController;
import com.brilanor.app.core.VerifiedAdminRoutePackage;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.ui.MainActivity;
import com.brilanor.app.ui.UssdWakeActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Foreground queue worker for paid transactions. One worker thread takes the FIFO head of the
 * QUEUED rows while purchases may run and the phone is free, claims it under a RUN session,
 * caches its route snapshot for the accessibility service and dials the route's opening code on
 * the route's SIM. The static members are what the rest of the app calls: kicks, the dial resumed
 * by the wake activity, and the retry and fallback steps for a route that did not finish.
 */
public class TransactionProcessorService extends Service {
    private static final String CHANNEL = "bingwa_transaction_processor";
    private static final int NOTIFICATION_ID = 805;
    private static final String ATTENTION_CHANNEL = "bingwa_processor_attention";
    private static final int ATTENTION_ID = 806;
    /**
     * Wake hold and watchdog delay of a runtime session. The watchdog receiver leaves sessions
     * younger than 120 s alone and does not reschedule, so its alarm comes later than that.
     */
    private static final long RUNTIME_HOLD_MS = UssdWakeAccelerationPolicy.MIN_RUNTIME_WAKE_HOLD_MS;
    /** How soon a blocked queue is looked at again while ready work waits. */
    private static final long RECHECK_MS = 1_000L;

    private static volatile TransactionProcessorService instance;
    private static volatile boolean monitorRunning;
    /** A claimed session whose dial waits for the screen; the wake activity may resume it. */
    private static final AtomicReference<PreparedUssdSession> PENDING_DIAL = new AtomicReference<>();

    private HandlerThread workerThread;
    private volatile Handler worker;
    private final Runnable drain = this::drain;

    /** Wakes the worker, or starts the service when work is ready and purchases may run. */
    public static void kick(Context context) {
        if (context == null) return;
        TransactionProcessorService running = instance;
        Handler handler = running == null ? null : running.worker;
        if (handler != null) {
            // At most one pass is pending: a kick replaces the queued one.
            handler.removeCallbacks(running.drain);
            handler.post(running.drain);
            return;
        }
        Context app = context.getApplicationContext();
        try {
            if (!SubscriptionGuard.mayRunPurchases(app) || !AppDatabase.get(app).hasReadyQueuedTransaction()) return;
            app.startForegroundService(new Intent(app, TransactionProcessorService.class));
        } catch (RuntimeException refused) {
            // Android may refuse a foreground start from the background; the monitor kicks the
            // queue again on its start and on each queue-health pass.
            if (!monitorRunning) BingwaMonitorService.start(app);
        }
    }

    /**
     * The worker does not dial while any USSD session, post-result cleanup or background lease
     * is busy, so the next transaction waits for the closed carrier window.
     */
    public static void kickAfterUssdCloses(Context context) {
        kick(context);
    }

    /** Tells the accessibility service (the USSD controller) to act on the current session now. */
    public static void signalUssdController(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        Intent intent = new Intent("com.brilanor.app.PROCESS_USSD_NOW").setPackage(app.getPackageName());
        long sessionId = new UssdSessionStore(app).sessionId();
        if (sessionId > 0L) intent.putExtra("process_session_id", sessionId);
        app.sendBroadcast(intent);
    }

    /** Places the dial that waits for the screen, with the wake activity's context. */
    public static void resumePreparedDial(Context context) {
        PreparedUssdSession prepared = PENDING_DIAL.getAndSet(null);
        if (context != null && prepared != null) dial(context, prepared);
    }

    public static void postAttentionNotification(Context context, String message) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String text = message == null ? "" : message;
        manager.createNotificationChannel(new NotificationChannel(ATTENTION_CHANNEL,
                "Bingwa purchase attention", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(app, ATTENTION_ID,
                new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(ATTENTION_ID, new Notification.Builder(app, ATTENTION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Bingwa Express needs attention")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ERROR)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build());
    }

    /**
     * Caches the launch plan of a row just queued, before the worker claims it. The route is
     * resolved on a stored copy, because resolving writes the route onto the row it is given.
     */
    public static void preArmIncomingPayment(Context context, Transaction tx, Offer offer) {
        if (context == null || tx == null || offer == null || tx.id <= 0L) return;
        try {
            Transaction stored = AppDatabase.get(context).getTransaction(tx.id);
            if (stored == null) return;
            int route = OfferRouteSchedulePolicy.resolveStartRoute(context, offer, stored);
            UssdQueuedPrearmCache.put(QueuedUssdPlan.create(stored, offer, null, route,
                    System.currentTimeMillis(), !UssdWakeController.isInteractive(context)));
            new UssdSpeedDiagnostics(context).prearm(tx.id, tx.createdAt, SystemClock.elapsedRealtimeNanos());
        } catch (Throwable error) {
            CalibrationDiagnostics.record(context, "Payment pre-arm recovered from an internal error", error);
        }
    }

    public static void setMonitorRunning(boolean running) {
        monitorRunning = running;
    }

    /**
     * Returns stale Processing rows that no live session owns to the queue (or to Submitted, or
     * Pending once dialled), with the same 60 s grace as the start-up recovery.
     */
    public static int repairQueueOwnership(Context context) {
        if (context == null) return 0;
        UssdSessionStore store = new UssdSessionStore(context);
        boolean owned = UssdSessionStore.MODE_RUN.equals(store.mode())
                || UssdSessionStore.MODE_HANDOFF.equals(store.mode());
        return AppDatabase.get(context).repairOrphanedProcessing(owned ? store.transactionId() : 0L,
                owned, System.currentTimeMillis() - 60_000L);
    }

    /** The same route again while the network-error retry budget lasts, and the queue goes on. */
    public static boolean retryStalledCurrentRoute(Context context, long transactionId, String reason) {
        return retrySameRoute(context, transactionId, 0L, -1, reason, true);
    }

    /** The same route again while the budget lasts; it starts once the carrier window is closed. */
    public static boolean prepareStalledRouteAfterCarrierClose(Context context, long transactionId, String reason) {
        return retrySameRoute(context, transactionId, 0L, -1, reason, false);
    }

    public static void prepareFallbackAfterCarrierClose(Context context, long transactionId, String reason) {
        applyFallback(context, transactionId, 0L, -1, reason, false);
    }

    /** As the stalled-route retry, for the hung attempt on this offer and route only. */
    public static boolean prepareHalfwayHangFallbackAfterCarrierClose(Context context, long transactionId,
                                                                       long offerId, int route, String reason) {
        return retrySameRoute(context, transactionId, offerId, route, reason, false);
    }

    /** The next configured route (0, then 1, then 2), then the Borrow offer, then the final failure. */
    public static void fallback(Context context, long transactionId, String reason) {
        applyFallback(context, transactionId, 0L, -1, reason, true);
    }

    public static void fallbackAlreadyRecommended(Context context, long transactionId, long offerId,
                                                  int route, String reason) {
        applyFallback(context, transactionId, offerId, route, reason, true);
    }

    private static boolean retrySameRoute(Context context, long transactionId, long offerId, int route,
                                          String reason, boolean kick) {
        if (context == null) return false;
        AppSettings settings = new AppSettings(context);
        synchronized (TransactionEngine.class) {
            Transaction tx = replayable(context, transactionId, offerId, route);
            if (tx == null || !settings.networkErrorRetryEnabled()
                    || tx.autoRetryCount >= settings.networkErrorRetryAttempts()) return false;
            tx.autoRetryCount++;
            requeue(context, tx, reason);
        }
        if (kick) kickAfterUssdCloses(context);
        return true;
    }

    private static void applyFallback(Context context, long transactionId, long offerId, int route,
                                      String reason, boolean kick) {
        if (context == null) return;
        AppDatabase db = AppDatabase.get(context);
        synchronized (TransactionEngine.class) {
            Transaction tx = replayable(context, transactionId, offerId, route);
            if (tx == null) return;
            Offer offer = db.getOffer(tx.offerId);
            int next = OfferRouteSchedulePolicy.commitNextLocalRoute(context, offer, tx, reason);
            int source = next >= 0 ? -1 : StrictBorrowPolicy.firstSource(offer, tx);
            Offer target = source < 0 ? null : db.findBorrowTarget(offer.routeBorrowOfferId(source));
            int targetRoute = TransactionEngine.nextUsableRoute(target, 0);
            if (next >= 0) {
                tx.routeAttempt = next;
            } else if (targetRoute >= 0) {
                tx.originalOfferId = tx.offerId;
                tx.offerId = target.id;
                tx.borrowed = true;
                tx.routeAttempt = targetRoute;
                tx.routeAttemptMask = 0;
            } else {
                // Nothing is left: the engine's final failure (a carrier-reported one would ask
                // for the Borrow again, so a missing Borrow offer ends as an internal failure).
                db.updateTransaction(tx);
                if (source >= 0) {
                    TransactionEngine.markInternalFailure(context, tx,
                            "No valid borrowed offer is selected, or it is not calibrated. " + reason);
                } else {
                    TransactionEngine.markFailed(context, tx, reason);
                }
                return;
            }
            // Each route starts with its own network-error retry budget.
            tx.autoRetryCount = 0;
            requeue(context, tx, reason);
        }
        if (kick) kickAfterUssdCloses(context);
    }

    /**
     * The row still Processing for this offer and route, or null. A row whose final Send was
     * accepted (submitted, or a fresh proof of the final click) is never dialled again: it is held
     * as Submitted for the carrier's outcome.
     */
    private static Transaction replayable(Context context, long transactionId, long offerId, int route) {
        Transaction tx = AppDatabase.get(context).getTransaction(transactionId);
        if (tx == null || tx.status != TransactionStatus.PROCESSING) return null;
        if (offerId > 0L && (tx.offerId != offerId || tx.routeAttempt != route)) return null;
        if (tx.submittedAt > 0L || new SubmittedRouteProofStore(context).owns(tx)) {
            TransactionEngine.markFinalClickUnproven(context, tx,
                    "The final USSD Send was already accepted, so the route is not dialled again.");
            return null;
        }
        return tx;
    }

    /** Back to the queue; created_at is kept, so the row is the FIFO head again. */
    private static void requeue(Context context, Transaction tx, String reason) {
        TransactionRuntimeFinalizer.clearTransient(context, tx.id);
        tx.status = TransactionStatus.QUEUED;
        tx.processAfter = 0L;
        tx.reason = reason == null ? "" : reason;
        AppDatabase.get(context).updateTransaction(tx);
        AppEvents.notifyChanged(context);
    }

    @Override public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("BingwaTransactionProcessor", Process.THREAD_PRIORITY_FOREGROUND);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Bingwa Express purchases", NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, because the service is started as a foreground service.
        startForeground(NOTIFICATION_ID, notification());
        kick(this);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Callers that stop the service have already resolved the transaction and its session.
        instance = null;
        PENDING_DIAL.set(null);
        Handler handler = worker;
        worker = null;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (workerThread != null) workerThread.quitSafely();
        super.onDestroy();
    }

    private void drain() {
        Transaction head = null;
        try {
            AppDatabase db = AppDatabase.get(this);
            head = SubscriptionGuard.mayRunPurchases(this) ? db.nextReadyTransaction() : null;
            if (head == null) {
                // Nothing may run now; a later kick starts the worker again.
                if (PENDING_DIAL.get() == null) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
                return;
            }
            if (UssdOperationCoordinator.isAnyUssdBusy(this) || db.hasSerialQueueBlocker()
                    || !AccessibilityHealthGuard.isHealthy(this) || PhoneCallGuard.isVoiceCallActive(this)) {
                recheckLater();
                return;
            }
            dispatch(db, head);
        } catch (Throwable error) {
            CalibrationDiagnostics.record(this, "Transaction processor recovered from an internal error", error);
            // A fault after the claim and before the dial: no watchdog is armed, so the session is
            // given up here and the queue goes on.
            UssdSessionStore store = new UssdSessionStore(this);
            Transaction tx = head == null ? null : AppDatabase.get(this).getTransaction(head.id);
            if (tx != null && UssdSessionStore.MODE_RUN.equals(store.mode()) && store.transactionId() == tx.id
                    && store.dialRequestedAt() <= 0L) {
                store.clear();
                if (tx.status == TransactionStatus.PROCESSING) {
                    TransactionEngine.markInternalFailure(this, tx, "The purchase stopped on an internal error before dialling");
                }
                recheckLater();
            }
        }
    }

    private void recheckLater() {
        Handler handler = worker;
        if (handler == null) return;
        handler.removeCallbacks(drain);
        handler.postDelayed(drain, RECHECK_MS);
    }

    /** Resolve the route, claim, prepare, wake and dial; a configuration fault fails the row. */
    private void dispatch(AppDatabase db, Transaction head) {
        Offer offer = db.getOffer(head.offerId);
        Offer original = head.borrowed ? db.getOffer(head.originalOfferId) : null;
        int route = OfferRouteSchedulePolicy.resolveStartRoute(this, offer, head);
        if (offer == null || !offer.active || route < 0) {
            TransactionEngine.markInternalFailure(this, head, offer == null || !offer.active
                    ? (head.borrowed ? "Selected borrowed offer is switched off" : "The configured offer is unavailable")
                    : "USSD routes are switched off, or no USSD code is configured, for " + offer.name);
            return;
        }
        UssdSessionStore store = new UssdSessionStore(this);
        if (!store.tryStartRuntime(head.id, offer.id, route)) {
            recheckLater();
            return;
        }
        Transaction tx;
        synchronized (TransactionEngine.class) {
            tx = db.getTransaction(head.id);
            // A row deleted, held or reworked since it was read is left to its new state.
            if (tx == null || tx.status != TransactionStatus.QUEUED || tx.offerId != head.offerId) {
                store.clear();
                kick(this);
                return;
            }
            tx.status = TransactionStatus.PROCESSING;
            tx.routeAttempt = route;
            tx.routeAttemptMask = head.routeAttemptMask;
            tx.processAfter = 0L;
            tx.reason = "USSD purchase running on SIM " + offer.routeSimSlot(route);
            db.updateTransaction(tx);
        }
        AppEvents.notifyChanged(this);
        UssdSpeedDiagnostics diagnostics = new UssdSpeedDiagnostics(this);
        diagnostics.queueClaimed(tx.id, SystemClock.elapsedRealtime());

        long sessionId = store.sessionId();
        boolean screenOff = !UssdWakeController.isInteractive(this);
        QueuedUssdPlan plan = UssdQueuedPrearmCache.get(tx.id);
        PreparedUssdSession prepared = PreparedUssdSession.create(sessionId, tx, offer, original, route,
                screenOff || (plan != null && plan.matches(tx) && plan.screenWasOffAtIntake),
                System.currentTimeMillis(), VerifiedAdminRoutePackage.load(this, offer, route));
        String fault = prepared == null || !prepared.calibrationComplete
                ? "Route " + route + " of " + offer.name + " is not calibrated"
                : !prepared.borrowBindingValid(tx, offer)
                ? (tx.borrowed ? "No valid borrowed offer is selected" : "Amount mismatch between the payment and " + offer.name)
                : "";
        if (!fault.isEmpty()) {
            store.clear();
            TransactionEngine.markInternalFailure(this, tx, fault);
            return;
        }
        UssdPreparedSessionCache.put(prepared);
        diagnostics.openingCode(tx.id, prepared.openingCode);

        UssdWakeController.beginRuntimeSession(this, sessionId, RUNTIME_HOLD_MS);
        if (!screenOff) {
            dial(this, prepared);
            return;
        }
        PENDING_DIAL.set(prepared);
        UssdWakeController.preWake(this, RUNTIME_HOLD_MS);
        diagnostics.wakeRequested(tx.id, SystemClock.elapsedRealtime());
        awaitDisplay(prepared, 0);
    }

    /**
     * Waits along the wake retry schedule for the display, asking the wake activity on the way;
     * the activity may dial first. After the last retry the dial goes ahead.
     */
    private void awaitDisplay(PreparedUssdSession prepared, int attempt) {
        if (PENDING_DIAL.get() != prepared) return;
        if (UssdWakeAccelerationPolicy.shouldLaunchWakeActivity(attempt)) {
            UssdWakeActivity.request(this, prepared.sessionId);
        }
        Handler handler = worker;
        if (!UssdWakeController.isInteractive(this) && attempt < UssdWakeAccelerationPolicy.wakeRetryCount()
                && handler != null) {
            handler.postDelayed(() -> awaitDisplay(prepared, attempt + 1),
                    UssdWakeAccelerationPolicy.wakeRetryDelayMs(attempt));
            return;
        }
        if (PENDING_DIAL.compareAndSet(prepared, null)) dial(this, prepared);
    }

    /**
     * Dials the prepared session's opening code on its SIM once, while the session is current,
     * then arms the watchdog and signals the accessibility service, which walks the menus.
     */
    private static void dial(Context context, PreparedUssdSession prepared) {
        Context app = context.getApplicationContext();
        UssdSessionStore store = new UssdSessionStore(app);
        if (!UssdEpochGuard.isCurrent(app, prepared.sessionId) || store.dialRequestedAt() > 0L) return;
        AppDatabase db = AppDatabase.get(app);
        UssdExpressLane.enter(prepared.sessionId, System.currentTimeMillis());
        new UssdSpeedDiagnostics(app).begin(prepared.transactionId, prepared.preparedAt,
                SystemClock.elapsedRealtimeNanos());
        if (!SimTools.placeUssdCall(context, prepared.openingCode, prepared.simSlot)) {
            String why = CalibrationDiagnostics.lastMessage(app);
            store.clear();
            TransactionEngine.markInternalFailure(app, db.getTransaction(prepared.transactionId),
                    "The USSD call could not be placed: " + why);
            return;
        }
        store.markDialRequested();
        synchronized (TransactionEngine.class) {
            Transaction tx = db.getTransaction(prepared.transactionId);
            if (tx != null && tx.status == TransactionStatus.PROCESSING) {
                tx.ussdStartedAt = System.currentTimeMillis();
                db.updateTransaction(tx);
            }
        }
        SessionWatchdog.schedule(app, RUNTIME_HOLD_MS);
        signalUssdController(app);
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Bingwa Express purchases")
                .setContentText("Buying paid offers over USSD")
                .setOngoing(true)
                .setContentIntent(open)
                .build();
    }
}
