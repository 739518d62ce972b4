/*
 * A long-running foreground service that keeps the app's SMS and queue monitoring alive on a
 * single background HandlerThread. Incoming SMS batches, inbox-provider changes and static request
 * methods all funnel into Runnables posted on that one worker, so they never run concurrently with
 * each other. Four self-rescheduling loops drive the work: queue health, submitted-outcome
 * reconciliation, waiting-request expiry, and deferred startup maintenance, which repeats only
 * while it waits. The static activeInstance and foregroundReady flags let other components post
 * work directly to a live instance, or otherwise start the service. Inbox reads are gated on the
 * persisted USSD session state through mayRecoverInboxNow.
 */
package com.brilanor.app.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.provider.Telephony;

import com.brilanor.app.core.AccountAccessStore;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AccountSyncManager;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.CustomerBeChatManager;
import com.brilanor.app.core.EmergencyAlertManager;
import com.brilanor.app.core.FailureRetryScheduler;
import com.brilanor.app.core.HistorySyncPolicy;
import com.brilanor.app.core.IncomingSmsProcessor;
import com.brilanor.app.core.LongTermPerformancePolicy;
import com.brilanor.app.core.MidnightMaintenance;
import com.brilanor.app.core.MidnightScheduler;
import com.brilanor.app.core.Mpesa334RecoveryManager;
import com.brilanor.app.core.MpesaInboxRecovery;
import com.brilanor.app.core.PerformanceBackpressurePolicy;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.SafaricomInboxRecovery;
import com.brilanor.app.core.SubscriptionGuard;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdConcurrencyPolicy;
import com.brilanor.app.core.UssdOperationCoordinator;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.ui.MainActivity;

/**
 * Foreground service that observes SMS inbox changes and runs queue-health,
 * submitted-outcome and payment recovery checks on a background worker thread.
 */
public class BingwaMonitorService extends Service {
    /**
     * Intent action used when an SMS batch must travel to the service through
     * startForegroundService because no live worker exists yet.
     */
    public static final String ACTION_PROCESS_INCOMING_SMS =
            "com.brilanor.app.PROCESS_INCOMING_SMS";

    /**
     * Extra keys for the parallel SMS arrays and the slot and subscription hints;
     * enqueueIncomingSms writes them and onStartCommand reads them back.
     */
    private static final String EXTRA_SMS_SENDERS = "sms_senders";
    private static final String EXTRA_SMS_TIMESTAMPS = "sms_timestamps";
    private static final String EXTRA_SMS_BODIES = "sms_bodies";
    private static final String EXTRA_SMS_SLOT_HINT = "sms_slot_hint";
    private static final String EXTRA_SMS_SUBSCRIPTION_ID = "sms_subscription_id";
    private static final String CHANNEL = "bingwa_monitor";
    private static final int NOTIFICATION_ID = 804;
    /**
     * Reconciler polling intervals, chosen by the age of the oldest outstanding confirmation. IDLE
     * is also the default when nothing is outstanding or the pass fails.
     */
    private static final long FAST_RECONCILE_MS = 3_000;
    private static final long MEDIUM_RECONCILE_MS = 10_000;
    private static final long SLOW_RECONCILE_MS = 30_000;
    private static final long IDLE_RECONCILE_MS = 60_000;
    /**
     * Queue-health bounds: 1 s while work is ready or blocked, and 15 s as both the idle interval
     * and the cap on waiting for a future due time.
     */
    private static final long ACTIVE_QUEUE_HEALTH_MS = 1_000;
    private static final long IDLE_QUEUE_HEALTH_MS = 15_000;
    /**
     * The live service, set in onCreate and cleared first in onDestroy. Static entry points read
     * it once into a local so a concurrent destroy cannot null it mid-check.
     */
    private static volatile BingwaMonitorService activeInstance;
    /**
     * Becomes true only after startForeground in onStartCommand. requestQueueHealth refuses to
     * post until then.
     */
    private static volatile boolean foregroundReady;

    /**
     * The observer is registered lazily and at most once, and the flag records whether it must be
     * unregistered in onDestroy.
     */
    private ContentObserver smsObserver;
    private boolean smsObserverRegistered;
    /**
     * Throttle timestamps for payment recovery and customer resolution. Only lastPaymentRecoveryAt
     * is persisted, so only that throttle carries over a service restart.
     */
    private long lastCustomerResolveAt;
    private long lastPaymentRecoveryAt;

    /**
     * Remembers the last subscription state so queueHealthChecker notifies listeners on the first
     * pass and on every change, not on every tick.
     */
    private boolean subscriptionStateKnown;
    private boolean lastSubscriptionActive;

    /**
     * Wall-clock time of the next processed-SMS prune; a value of 0 or less disables the prune
     * check.
     */
    private long nextDatabaseMaintenanceAt;

    /**
     * Wall-clock time at which queueHealthChecker next triggers midnight maintenance and
     * reschedules the midnight alarm.
     */
    private long nextMidnightMaintenanceProbeAt;

    /**
     * Every Runnable in this class runs on this handler's looper; a null worker means the service
     * is gone and loops must stop rescheduling.
     */
    private Handler worker;
    private HandlerThread workerThread;

    /**
     * Computes the delay before the next queue-health pass. It takes the earliest positive due
     * time of automatic-pending and deferred failure-retry work and clamps the wait to between 150
     * ms and 15 s. Without any due time, it uses 1 s if any work is ready, blocked or awaiting
     * confirmation, and otherwise 15 s. A positive remaining purchase window can shorten the delay
     * further. Any exception falls back to the idle interval.
     */
    private long nextQueueHealthDelayMs() {
        try {
            AppDatabase database = AppDatabase.get(this);
            long now = System.currentTimeMillis();
            long dueQueued = database.nextAutomaticPendingDueAt();
            long dueFailureRetry = database.nextDeferredQueuedDueAt();
            // Non-positive values mean nothing is scheduled. The earlier of the two positive due
            // times wins, so a retry due at now+2 s beats queued work due at now+8 s.
            if (dueQueued <= 0L) dueQueued = 0L;
            if (dueFailureRetry > 0L && (dueQueued <= 0L || dueFailureRetry < dueQueued)) {
                dueQueued = dueFailureRetry;
            }
            long delay;
            if (dueQueued > 0L) {
                // Example: due in 4 s gives 4000 ms; already overdue gives 150 ms; due in 5 min is
                // capped at 15000 ms.
                delay = Math.max(150L, Math.min(IDLE_QUEUE_HEALTH_MS, dueQueued - now));
            } else if (database.hasReadyQueuedTransaction()
                    || database.hasSerialQueueBlocker()
                    || database.hasOutstandingConfirmations()) {
                delay = ACTIVE_QUEUE_HEALTH_MS;
            } else {
                delay = IDLE_QUEUE_HEALTH_MS;
            }
            // For a logged-in, active account, a purchase window with 600 ms left shortens a 15 s
            // delay to 600 ms. With 50 ms left, the delay is raised to the 150 ms floor.
            AccountSession session = new AccountSession(this);
            if (session.loggedIn() && SubscriptionGuard.isActive(this)) {
                long purchaseRemaining = AccountAccessStore.purchaseRemainingMillis(this);
                if (purchaseRemaining > 0L) {
                    delay = Math.min(delay, Math.max(150L, purchaseRemaining));
                }
            }
            return delay;
        } catch (Throwable ignored) {
            return IDLE_QUEUE_HEALTH_MS;
        }
    }

    /**
     * Expires waiting customer requests, then always reschedules itself for the next stored expiry
     * time, even after an error.
     */
    private final Runnable customerBeExpiryChecker = new Runnable() {
        @Override public void run() {
            try {
                CustomerBeChatManager.expireWaitingRequests(BingwaMonitorService.this);
            } catch (Throwable ex) {
                CalibrationDiagnostics.record(BingwaMonitorService.this,
                        "Customer-BE expiry monitor recovered from an internal error", ex);
            } finally {
                // If the database reports no upcoming expiry, nothing is posted and the loop stays
                // idle. It resumes only through requestCustomerBeExpiry or onStartCommand.
                scheduleNextCustomerBeExpiry();
            }
        }
    };

    /**
     * Entry point for a received SMS batch. Senders, timestamps and bodies are parallel arrays. If
     * the service is already running, the batch is posted straight to its worker; otherwise it
     * rides on a foreground-start intent.
     */
    public static void enqueueIncomingSms(
            Context context,
            String[] senders,
            long[] timestamps,
            String[] bodies,
            int slotHint,
            int subId
    ) {
        // A missing array means there is no batch to process, so nothing is started.
        if (context == null || senders == null || timestamps == null || bodies == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Uses the application context so the intent does not hold the caller's context.
        BingwaMonitorService running = activeInstance;
        if (running != null && running.worker != null) {
            running.postIncomingSms(senders, timestamps, bodies, slotHint, subId);
            return;
        }
        Intent intent = new Intent(appContext, BingwaMonitorService.class)
                .setAction(ACTION_PROCESS_INCOMING_SMS)
                .putExtra(EXTRA_SMS_SENDERS, senders)
                .putExtra(EXTRA_SMS_TIMESTAMPS, timestamps)
                .putExtra(EXTRA_SMS_BODIES, bodies)
                .putExtra(EXTRA_SMS_SLOT_HINT, slotHint)
                .putExtra(EXTRA_SMS_SUBSCRIPTION_ID, subId);
        // If the foreground start with extras is refused, start() is tried instead. That call
        // carries no SMS extras and does nothing when an instance already exists.
        try {
            appContext.startForegroundService(intent);
        } catch (RuntimeException ex) {
            start(appContext);
        }
    }

    /**
     * Queues one SMS batch for processing on the worker and returns immediately. It does nothing
     * once the service has been destroyed.
     */
    private void postIncomingSms(
            String[] senders,
            long[] timestamps,
            String[] bodies,
            int slotHint,
            int subId
    ) {
        Handler running = worker;
        if (running == null) return;
        // The arrays are cloned before posting, so later changes by the caller cannot alter what
        // the worker processes.
        final String[] senderCopy = senders.clone();
        final long[] timestampCopy = timestamps.clone();
        final String[] bodyCopy = bodies.clone();
        running.post(() -> {
            try {
                IncomingSmsProcessor.process(
                        BingwaMonitorService.this, senderCopy, timestampCopy, bodyCopy, slotHint, subId);
            } catch (Throwable ex) {
                CalibrationDiagnostics.record(BingwaMonitorService.this,
                        "Live SMS monitor worker recovered from an internal error", ex);
            }
        });
    }

    /**
     * Runs after a debounce when the SMS inbox changes. It recovers recent payments and, if
     * confirmations are still outstanding, submitted outcomes, but only while the USSD session
     * permits inbox reads.
     */
    private final Runnable inboxChangedRecovery = () -> {
        try {
            if (mayRecoverInboxNow()) {
                recoverRecentPaymentsIfDue(false);
                if (AppDatabase.get(BingwaMonitorService.this).hasOutstandingConfirmations()) {
                    SafaricomInboxRecovery.recoverSubmittedNow(BingwaMonitorService.this);
                }
            }
        } catch (Throwable ex) {
            CalibrationDiagnostics.record(BingwaMonitorService.this,
                    "Inbox provider recovery recovered from an internal error", ex);
        }
    };


    /**
     * Main periodic pass. It repairs queue ownership, does housekeeping, and releases or wakes
     * queued work. It always reposts itself with the delay from nextQueueHealthDelayMs, so callers
     * must remove pending copies before posting to keep a single chain.
     */
    private final Runnable queueHealthChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The repair count is kept and used near the end of the pass to decide whether a
                // submitted-outcome recovery is worth running.
                int repaired = TransactionProcessorService.repairQueueOwnership(BingwaMonitorService.this);
                AppDatabase database = AppDatabase.get(BingwaMonitorService.this);
                AppSettings settings = new AppSettings(BingwaMonitorService.this);
                long now = System.currentTimeMillis();
                // Pruning runs only when it is due and the system is fully idle: no USSD activity,
                // no ready or blocked queue, and no outstanding confirmations. Otherwise it is
                // retried on a later pass without moving the due time.
                if (nextDatabaseMaintenanceAt > 0L
                        && now >= nextDatabaseMaintenanceAt
                        && !UssdOperationCoordinator.isAnyUssdBusy(BingwaMonitorService.this)
                        && !database.hasReadyQueuedTransaction()
                        && !database.hasSerialQueueBlocker()
                        && !database.hasOutstandingConfirmations()) {
                    database.pruneProcessedSms(now);
                    nextDatabaseMaintenanceAt = now + LongTermPerformancePolicy.PROCESSED_SMS_PRUNE_INTERVAL_MS;
                }
                AccountSession session = new AccountSession(BingwaMonitorService.this);
                boolean subscriptionActive = SubscriptionGuard.isActive(BingwaMonitorService.this);
                // The first evaluation always counts as a change, so listeners learn the initial
                // state.
                boolean subscriptionChanged = !subscriptionStateKnown
                        || lastSubscriptionActive != subscriptionActive;
                subscriptionStateKnown = true;
                lastSubscriptionActive = subscriptionActive;
                // Queued work is held only when automation is enabled, the user is logged in and
                // the subscription is inactive. In every other case, zero rows count as held.
                int subscriptionHeld = settings.enabled()
                        && session.loggedIn()
                        && !subscriptionActive
                        ? database.holdQueuedTransactionsForSubscription()
                        : 0;
                if (subscriptionChanged || subscriptionHeld > 0) {
                    AppEvents.notifyChanged(BingwaMonitorService.this);
                }
                // Midnight maintenance is probed from here as well as from the alarm. The next
                // probe is advanced before running, so a failure cannot cause a retry on every
                // tick.
                if (nextMidnightMaintenanceProbeAt > 0L
                        && now >= nextMidnightMaintenanceProbeAt) {
                    nextMidnightMaintenanceProbeAt = TimeUtils.nextMidnight();
                    MidnightMaintenance.runIfDueAsync(BingwaMonitorService.this);
                    MidnightScheduler.schedule(BingwaMonitorService.this);
                }
                // Deadlines are backfilled before the due check, so submitted rows without a
                // deadline can become due in this same pass.
                database.backfillSubmittedDeadlines(now);
                if (database.hasDueSubmitted(now)) {
                    SafaricomInboxRecovery.recoverSubmittedNow(BingwaMonitorService.this);
                    // Inbox recovery runs first so that late confirmations are matched before
                    // expiry. Expiry then uses a cutoff three seconds before now.
                    TransactionEngine.finalizeExpiredSubmitted(
                            BingwaMonitorService.this,
                            now - 3_000L);
                }
                // Reply and pending-payment reconciliation are skipped while any USSD operation is
                // busy and retried on the next pass.
                if (!UssdOperationCoordinator.isAnyUssdBusy(BingwaMonitorService.this)) {
                    CustomerBeChatManager.reconcileTerminalReplies(BingwaMonitorService.this);
                    Mpesa334RecoveryManager.reconcilePending(BingwaMonitorService.this);
                }
                // Failure retries are released only when purchases may run and retry is enabled.
                // When any are released, listeners are notified and the retry scheduler is
                // re-armed.
                int releasedFailures = SubscriptionGuard.mayRunPurchases(BingwaMonitorService.this)
                        && settings.failureRetryEnabled()
                        ? database.releaseDueFailureRetries(now)
                        : 0;
                if (releasedFailures > 0) {
                    AppEvents.notifyChanged(BingwaMonitorService.this);
                    FailureRetryScheduler.schedule(BingwaMonitorService.this);
                }
                if (settings.enabled()) {
                    TransactionEngine.requeueRecoverablePending(BingwaMonitorService.this, now);
                }
                // After ownership repair moved rows, confirmations that were just freed get an
                // immediate recovery attempt instead of waiting for the reconciler.
                if (repaired > 0 && mayRecoverInboxNow()
                        && database.hasOutstandingConfirmations()) {
                    SafaricomInboxRecovery.recoverSubmittedNow(BingwaMonitorService.this);
                }
                // Ready work is kicked only when purchases are allowed. The extra broadcast goes
                // out only in HANDOFF mode or with a cleanup pending, and the processor kick
                // follows in either case.
                if (SubscriptionGuard.mayRunPurchases(BingwaMonitorService.this)
                        && database.hasReadyQueuedTransaction()) {
                    // Wake the USSD owner directly while a handoff or a
                    // post-result cleanup is pending.
                    UssdSessionStore ussdStore = new UssdSessionStore(BingwaMonitorService.this);
                    PostResultCleanupStore cleanupStore =
                            new PostResultCleanupStore(BingwaMonitorService.this);
                    if ("HANDOFF".equals(ussdStore.mode()) || cleanupStore.pending()) {
                        sendBroadcast(new Intent("com.brilanor.app.PROCESS_USSD_NOW")
                                .setPackage(getPackageName()));
                    }
                    TransactionProcessorService.kick(BingwaMonitorService.this);
                }
            } catch (Throwable ex) {
                CalibrationDiagnostics.record(BingwaMonitorService.this,
                        "Queue health monitor recovered from an internal error", ex);
            } finally {
                if (worker != null) {
                    // The worker check stops the loop once onDestroy has nulled it.
                    worker.postDelayed(this, nextQueueHealthDelayMs());
                }
            }
        }
    };

    /**
     * A one-shot recovery of submitted outcomes, scheduled in staggered bursts by
     * requestSubmittedRecovery.
     */
    private final Runnable submittedOutcomeRecovery = () -> {
        try {
            if (mayRecoverInboxNow()
                    && AppDatabase.get(BingwaMonitorService.this).hasOutstandingConfirmations()) {
                SafaricomInboxRecovery.recoverSubmittedNow(BingwaMonitorService.this);
            }
        } catch (Throwable ex) {
            CalibrationDiagnostics.record(BingwaMonitorService.this,
                    "Submitted-outcome recovery recovered from an internal error", ex);
        }
    };

    /**
     * A self-rescheduling reconciler. It retries observer registration, recovers payments, checks
     * emergency alerts, and polls for outstanding confirmations at a rate set by their age.
     */
    private final Runnable submittedReconciler = new Runnable() {
        @Override
        public void run() {
            // Starts at the idle interval, so a pass that fails or finds nothing outstanding waits
            // 60 s.
            long delay = IDLE_RECONCILE_MS;
            try {
                // Retrying registration every pass picks up a READ_SMS grant made after the
                // service started.
                ensureSmsObserver();
                boolean canReadInbox = mayRecoverInboxNow();
                if (canReadInbox) {
                    recoverRecentPaymentsIfDue(false);
                }
                EmergencyAlertManager.check(BingwaMonitorService.this, false);
                long oldest = AppDatabase.get(BingwaMonitorService.this)
                        .oldestOutstandingConfirmationAt();
                if (oldest > 0L && canReadInbox) {
                    SafaricomInboxRecovery.recoverSubmittedNow(BingwaMonitorService.this);
                    // Example: oldest pending 30 s gives a 3 s poll, 5 min gives 10 s, and 20 min
                    // gives 30 s.
                    long age = Math.max(0L, System.currentTimeMillis() - oldest);
                    // Poll fast for fresh confirmations, then back off as the
                    // oldest outstanding confirmation ages.
                    delay = age < 90_000L
                            ? FAST_RECONCILE_MS
                            : (age < 10L * 60L * 1000L
                                    ? MEDIUM_RECONCILE_MS
                                    : SLOW_RECONCILE_MS);
                }
            } catch (Throwable ex) {
                CalibrationDiagnostics.record(BingwaMonitorService.this,
                        "Submitted reconciler recovered from an internal error", ex);
            } finally {
                if (worker != null) {
                    worker.postDelayed(this, delay);
                }
            }
        }
    };

    /**
     * Asks for quick submitted-outcome checks. A live worker gets three checks at 0.5, 2 and 6 s;
     * with no instance, the service is started instead.
     */
    public static void requestSubmittedRecovery(Context context) {
        BingwaMonitorService active = activeInstance;
        if (active != null && active.worker != null) {
            // Removing first cancels any unfinished earlier burst, so repeated requests never
            // stack more than three pending checks.
            active.worker.removeCallbacks(active.submittedOutcomeRecovery);
            // A short, bounded set of staggered recovery checks.
            active.worker.postDelayed(active.submittedOutcomeRecovery, 500L);
            active.worker.postDelayed(active.submittedOutcomeRecovery, 2_000L);
            active.worker.postDelayed(active.submittedOutcomeRecovery, 6_000L);
            return;
        }
        start(context);
    }

    /**
     * Runs the expiry checker now on a live worker, replacing any scheduled run; otherwise it
     * starts the service.
     */
    public static void requestCustomerBeExpiry(Context context) {
        BingwaMonitorService active = activeInstance;
        if (active != null && active.worker != null) {
            active.worker.removeCallbacks(active.customerBeExpiryChecker);
            active.worker.post(active.customerBeExpiryChecker);
            return;
        }
        start(context);
    }

    /**
     * Reschedules the queue-health loop to run after delayMs, with negative values treated as 0,
     * replacing its pending run. This needs the service to be in the foreground.
     */
    public static void requestQueueHealth(Context context, long delayMs) {
        BingwaMonitorService active = activeInstance;
        if (active != null && active.worker != null && foregroundReady) {
            active.worker.removeCallbacks(active.queueHealthChecker);
            active.worker.postDelayed(active.queueHealthChecker, Math.max(0L, delayMs));
            return;
        }
        // With an instance that exists but is not yet foreground, start() returns at once.
        // onStartCommand will post the checker itself.
        start(context);
    }

    /**
     * One-time maintenance, first posted 20 s after onCreate. It re-posts itself until inbox reads
     * are allowed and the boot settle window has passed, then runs once.
     */
    private final Runnable deferredStartupMaintenance = new Runnable() {
        @Override public void run() {
            try {
                if (worker == null) return;
                // Wait until the USSD session allows inbox reads and the boot
                // settle window has passed.
                if (!mayRecoverInboxNow()) {
                    // Retries every 10 s (one sixth of the 60 s idle interval) while inbox reads
                    // are blocked.
                    worker.postDelayed(this, IDLE_RECONCILE_MS / 6L);
                    return;
                }
                AppSettings settings = new AppSettings(BingwaMonitorService.this);
                long now = System.currentTimeMillis();
                // Example: settling ends 400 ms from now, so the retry waits the 1 s minimum.
                if (now < settings.bootSettleUntil()) {
                    worker.postDelayed(this,
                            Math.max(1_000L, settings.bootSettleUntil() - now));
                    return;
                }
                // A stored version number makes the credit repair run once; after it runs, the
                // setting is raised to 370 so later starts skip it.
                if (settings.outgoingCreditRepairVersion() < 370) {
                    int repaired = AppDatabase.get(BingwaMonitorService.this)
                            .repairExplicitOutgoingCredits();
                    if (repaired > 0) AppEvents.notifyChanged(BingwaMonitorService.this);
                    settings.setOutgoingCreditRepairVersion(370);
                }
                // When any rows are purged, the purge is recorded against the start of today,
                // listeners are notified and pending account sync is retried.
                int purged = AppDatabase.get(BingwaMonitorService.this).purgeLegacyHiddenTransactions();
                if (purged > 0) {
                    HistorySyncPolicy.recordMidnightPurge(BingwaMonitorService.this,
                            TimeUtils.startOfToday());
                    AppEvents.notifyChanged(BingwaMonitorService.this);
                    AccountSyncManager.retryPendingNow(BingwaMonitorService.this);
                }
                MidnightMaintenance.runIfDueAsync(BingwaMonitorService.this);
            } catch (Throwable ex) {
                CalibrationDiagnostics.record(BingwaMonitorService.this,
                        "Deferred monitor maintenance recovered from an internal error", ex);
            }
        }
    };

    /**
     * Best-effort start that does nothing when an instance is already live, so repeated calls do
     * not send extra start intents.
     */
    public static void start(Context context) {
        if (context == null || activeInstance != null) return;
        Context app = context.getApplicationContext();
        try {
            app.startForegroundService(new Intent(app, BingwaMonitorService.class));
        } catch (RuntimeException ignored) {
            // Best-effort start; Android may refuse a foreground-service start
            // from the background.
        }
    }

    public static void stop(Context context) {
        try { context.getApplicationContext().stopService(new Intent(context, BingwaMonitorService.class)); }
        catch (Exception ignored) {}
    }

    /**
     * The worker thread must exist before the observer because the observer delivers its callbacks
     * on the worker handler. activeInstance is published before any loop is posted.
     */
    @Override public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("BingwaMonitorWorker", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        smsObserver = new ContentObserver(worker) {
            @Override public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // Coalesce bursts of provider callbacks into one recovery pass.
                worker.removeCallbacks(inboxChangedRecovery);
                worker.postDelayed(inboxChangedRecovery, PerformanceBackpressurePolicy.SMS_PROVIDER_DEBOUNCE_MS);
            }
        };
        // Foreground readiness is cleared here and only set after startForeground in
        // onStartCommand.
        foregroundReady = false;
        activeInstance = this;
        nextMidnightMaintenanceProbeAt = TimeUtils.nextMidnight();
        // First prune shortly after start, then every six hours.
        nextDatabaseMaintenanceAt = System.currentTimeMillis() + 60_000L;
        AppSettings startupSettings = new AppSettings(this);
        // Restores the persisted payment-recovery time, so the throttle and lookback continue
        // across service restarts.
        lastPaymentRecoveryAt = startupSettings.lastPaymentRecoveryAt();
        createChannel();
        ensureSmsObserver();
        // The reconciler and expiry loops start at creation. The queue-health loop starts in
        // onStartCommand, and startup maintenance waits 20 s.
        worker.post(submittedReconciler);
        worker.post(customerBeExpiryChecker);
        worker.postDelayed(deferredStartupMaintenance, 20_000L);
    }

    /**
     * Runs for every start intent. It promotes the service to the foreground, handles any SMS
     * batch carried in the intent, restarts the queue-health loop, and posts a one-off startup
     * recovery pass.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification());
        // Marks the service ready and tells the transaction processor the monitor is running,
        // which enables direct posts from requestQueueHealth.
        foregroundReady = true;
        TransactionProcessorService.setMonitorRunning(true);
        if (intent != null && ACTION_PROCESS_INCOMING_SMS.equals(intent.getAction())) {
            String[] senders = intent.getStringArrayExtra(EXTRA_SMS_SENDERS);
            long[] timestamps = intent.getLongArrayExtra(EXTRA_SMS_TIMESTAMPS);
            String[] bodies = intent.getStringArrayExtra(EXTRA_SMS_BODIES);
            int slotHint = intent.getIntExtra(EXTRA_SMS_SLOT_HINT, 0);
            int subId = intent.getIntExtra(EXTRA_SMS_SUBSCRIPTION_ID, -1);
            if (senders != null && timestamps != null && bodies != null) {
                postIncomingSms(senders, timestamps, bodies, slotHint, subId);
            }
        }
        AccessibilityHealthGuard.start(this);
        ensureSmsObserver();
        if (worker != null) {
            // Removing before posting keeps exactly one queue-health chain even when the service
            // receives many start intents.
            worker.removeCallbacks(queueHealthChecker);
            worker.post(queueHealthChecker);
            // A one-off catch-up pass that repeats the main recovery steps immediately rather than
            // waiting for the periodic loops.
            worker.post(() -> {
                try {
                    TransactionProcessorService.repairQueueOwnership(BingwaMonitorService.this);
                    boolean canReadInbox = mayRecoverInboxNow();
                    if (canReadInbox) recoverRecentPaymentsIfDue(false);
                    if (canReadInbox && AppDatabase.get(BingwaMonitorService.this).hasOutstandingConfirmations()) {
                        SafaricomInboxRecovery.recoverSubmittedNow(BingwaMonitorService.this);
                    }
                    scheduleNextCustomerBeExpiry();
                    AppSettings settings = new AppSettings(BingwaMonitorService.this);
                    AppDatabase.get(BingwaMonitorService.this)
                            .backfillSubmittedDeadlines(System.currentTimeMillis());
                    // Unlike the periodic pass, this release checks only the settings and not
                    // SubscriptionGuard.mayRunPurchases.
                    if (settings.enabled() && settings.failureRetryEnabled()) {
                        AppDatabase.get(BingwaMonitorService.this)
                                .releaseDueFailureRetries(System.currentTimeMillis());
                        FailureRetryScheduler.schedule(BingwaMonitorService.this);
                    }
                    if (!UssdOperationCoordinator.isAnyUssdBusy(BingwaMonitorService.this)) {
                        Mpesa334RecoveryManager.reconcilePending(BingwaMonitorService.this);
                    }
                    PostResultCleanupStore cleanup = new PostResultCleanupStore(BingwaMonitorService.this);
                    // A pending post-result cleanup takes priority over a processor kick; only one
                    // of the two is sent.
                    if (cleanup.pending()) {
                        sendBroadcast(new Intent("com.brilanor.app.PROCESS_USSD_NOW")
                                .setPackage(getPackageName()));
                    } else if (settings.enabled()) {
                        TransactionProcessorService.kick(BingwaMonitorService.this);
                    }
                } catch (Throwable ex) {
                    CalibrationDiagnostics.record(BingwaMonitorService.this,
                            "Monitor startup recovery recovered from an internal error", ex);
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the action check above tolerates.
        return START_STICKY;
    }

    /**
     * Recovers recent payments from the inbox. It needs READ_SMS and respects the boot settle
     * window and minimum interval unless force is set; every call shown passes false.
     */
    private void recoverRecentPaymentsIfDue(boolean force) {
        if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        long now = System.currentTimeMillis();
        AppSettings settings = new AppSettings(this);
        if (!force && now < settings.bootSettleUntil()) return;
        if (!force && !PerformanceBackpressurePolicy.due(
                now, lastPaymentRecoveryAt, PerformanceBackpressurePolicy.PAYMENT_RECOVERY_MIN_MS)) {
            return;
        }
        // The lookback is derived from the last successful recovery, so a gap after a pause or
        // restart is still covered.
        MpesaInboxRecovery.RecoveryResult recovery =
                MpesaInboxRecovery.recoverRecentNow(this,
                PerformanceBackpressurePolicy.paymentRecoveryLookbackMs(
                        now,
                        lastPaymentRecoveryAt));
        // Only a pass with a null or blank error advances the timestamp. A failed pass leaves it
        // unchanged, so the next attempt looks back over the same span.
        if (recovery.error == null || recovery.error.trim().isEmpty()) {
            lastPaymentRecoveryAt = now;
            settings.setLastPaymentRecoveryAt(now);
        }
        int resolved = 0;
        // Customer resolution has its own in-memory throttle, independent of payment recovery
        // success.
        if (PerformanceBackpressurePolicy.due(
                now, lastCustomerResolveAt, PerformanceBackpressurePolicy.CUSTOMER_RESOLVE_MIN_MS)) {
            lastCustomerResolveAt = now;
            resolved = TransactionEngine.resolveUnresolvedCustomerTransactions(this);
        }
        // A note is written only when something changed. For example, 1 recovered and 2 resolved
        // gives the singular "payment" and the plural "customers".
        if (recovery.recovered > 0 || resolved > 0) {
            settings.noteSms("Recovered " + recovery.recovered + " recent M-Pesa payment"
                    + (recovery.recovered == 1 ? "" : "s")
                    + (resolved > 0 ? " • resolved " + resolved + " held customer"
                    + (resolved == 1 ? "" : "s") : ""));
        }
    }

    /**
     * Returns whether the inbox may be read now, using the mode, phase, final-submission flag and
     * submission time of the stored USSD session.
     */
    private boolean mayRecoverInboxNow() {
        // The persisted USSD session decides whether the inbox may be read now.
        UssdSessionStore uss = new UssdSessionStore(this);
        return UssdConcurrencyPolicy.mayRecoverInbox(
                uss.mode(), uss.phase(), uss.finalSubmissionPending(),
                uss.actionSubmittedAt());
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * activeInstance is cleared first, so static entry points stop posting to this instance before
     * its worker is torn down. All pending runnables are then removed.
     */
    @Override public void onDestroy() {
        activeInstance = null;
        foregroundReady = false;
        AccessibilityHealthGuard.stop(this);
        TransactionProcessorService.setMonitorRunning(false);
        if (worker != null) worker.removeCallbacksAndMessages(null);
        if (smsObserverRegistered) {
            try { getContentResolver().unregisterContentObserver(smsObserver); } catch (Throwable ignored) {}
            smsObserverRegistered = false;
        }
        // Nulling worker after quitting makes every loop's finally-block check stop rescheduling.
        if (workerThread != null) workerThread.quitSafely();
        worker = null;
        workerThread = null;
        super.onDestroy();
    }

    /**
     * Replaces any pending expiry run with a single run at the next stored expiry time, waiting at
     * least 1 ms. No run is scheduled when that time is 0 or less.
     */
    private void scheduleNextCustomerBeExpiry() {
        Handler active = worker;
        if (active == null) return;
        active.removeCallbacks(customerBeExpiryChecker);
        long nextAt = AppDatabase.get(this).nextCustomerBeExpiryAt();
        if (nextAt <= 0) return;
        long delay = Math.max(1L, nextAt - System.currentTimeMillis());
        active.postDelayed(customerBeExpiryChecker, delay);
    }

    /**
     * Synchronized because it is called from the main thread and from the worker thread. Without
     * READ_SMS it returns quietly and is retried on later reconcile passes.
     */
    private synchronized void ensureSmsObserver() {
        if (smsObserverRegistered) return;
        if (checkSelfPermission(Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // The second argument, true, makes the observer also fire for URIs below the inbox
            // URI.
            getContentResolver().registerContentObserver(
                    Telephony.Sms.Inbox.CONTENT_URI, true, smsObserver);
            smsObserverRegistered = true;
        } catch (Throwable ignored) {}
    }

    /**
     * The channel uses low importance, so the ongoing notification does not make a sound.
     */
    private void createChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel c = new NotificationChannel(CHANNEL,
                "Bingwa Express monitoring",
                NotificationManager.IMPORTANCE_LOW);
        c.setDescription("Keeps M-Pesa and Safaricom SMS monitoring active whether USSD automation is ON or OFF.");
        nm.createNotificationChannel(c);
    }

    /**
     * Builds the ongoing foreground notification; tapping it reopens the existing main activity.
     * The ON/OFF text reflects the setting at build time and is refreshed only when onStartCommand
     * runs again.
     */
    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code, and FLAG_IMMUTABLE stops other apps from altering it.
        PendingIntent pi = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("BINGWA EXPRESS SMS monitor")
                .setContentText(new AppSettings(this).enabled()
                        ? "SMS monitoring active • USSD automation ON"
                        : "SMS monitoring active • USSD automation OFF")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }
}
