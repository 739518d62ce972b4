/*
 * Runs validate on one low-priority background thread: first immediately, then two seconds after
 * each run finishes, plus extra runs requested through checkNow. Each run calls the me endpoint,
 * passes the reply to the access, offline subscription, B.E. code catalog and update components,
 * updates the stored subscription, and triggers sync retries when the server has just become
 * reachable again. A SecurityException, from a 401 reply or a missing token, logs the session out,
 * holds queued transactions and broadcasts ACTION_SESSION_INVALID to this app's own package.
 * serverReachable carries over between runs so that the change from unreachable to reachable can
 * be detected.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.Intent;

import com.brilanor.app.data.AppDatabase;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Periodically validates the local account session against the account server so that a
 * server-side logout is detected and applied locally.
 */
public final class AccountSessionMonitor {
    public static final String ACTION_SESSION_INVALID =
            "com.brilanor.app.ACCOUNT_SESSION_INVALID";
    /**
     * With scheduleWithFixedDelay this is the gap between the end of one check and the start of
     * the next, so slow network calls lengthen the period.
     */
    private static final long SYNC_INTERVAL_SECONDS = 2L;
    /**
     * A single thread means scheduled runs and checkNow runs never overlap, so serverReachable and
     * the session are changed by one run at a time.
     */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "BingwaAccountSession");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
    /**
     * start is synchronized and checks this flag, so repeated calls schedule the loop only once.
     */
    private static volatile boolean started;
    /**
     * Starts false, so the first successful check counts as a return to reachability and triggers
     * an upload.
     */
    private static volatile boolean serverReachable;

    private AccountSessionMonitor() { }

    public static synchronized void start(Context context) {
        if (started || context == null) return;
        started = true;
        Context appContext = context.getApplicationContext();
        WORKER.scheduleWithFixedDelay(() -> validate(appContext), 0L,
                SYNC_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Requests an immediate check and returns without blocking the caller's thread. */
    public static void checkNow(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        // Makes sure the periodic loop is running, then queues one extra run behind any run
        // already in progress.
        start(appContext);
        WORKER.execute(() -> validate(appContext));
    }

    private static void validate(Context context) {
        AccountSession session = new AccountSession(context);
        // Skipped when signed out, when the server is not configured, or while a USSD runtime is
        // live; serverReachable is left unchanged in these cases.
        if (!session.loggedIn() || !AccountApi.configured()) return;
        if (UssdLaunchPriorityWindow.isAnyLiveRuntime(context)) return;
        // Without validated internet the server is treated as unreachable and not contacted.
        if (!NetworkState.hasValidatedInternet(context)) { serverReachable = false; return; }
        try {
            AccountApi api = new AccountApi(context);
            JSONObject me;
            // Read before the call to me() so that a change in active state during this run can be
            // detected below.
            boolean before = SubscriptionGuard.isActive(context);
            me = api.me();
            long previousExpiry = session.subscriptionExpiresAt();
            String previousPlan = session.subscriptionPlan();
            boolean wasReachable = serverReachable;
            serverReachable = true;
            AccountAccessStore.capture(context, me);
            OfflineSubscriptionStore.captureFromAccountPayload(context, me);
            boolean recoveredOfflineActivation =
                    OfflineSubscriptionStore.pendingCount(context) > 0;
            // While offline activations are pending, the expiry and plan from the me reply are not
            // written and syncPending runs instead. A SecurityException from it is rethrown to the
            // logout handler, while any other failure makes one refresh attempt and ends the run
            // early, skipping the catalog, update and sync steps.
            if (recoveredOfflineActivation) {
                try {
                    OfflineSubscriptionStore.syncPending(context, api);
                } catch (SecurityException expired) {
                    throw expired;
                } catch (Exception ignored) {
                    try { OfflineSubscriptionStore.refreshIfNeeded(context, api); }
                    catch (Exception ignoredRefreshFailure) { }
                    return;
                }
            } else {
                // serverTime from the reply anchors the trusted clock; when it is missing, the
                // device clock is used.
                session.updateSubscriptionFromServer(me.optLong("subscriptionExpiresAt", 0L),
                        me.optString("subscriptionPlan", ""),
                        me.optLong("serverTime", System.currentTimeMillis()));
            }
            try { OfflineSubscriptionStore.refreshIfNeeded(context, api); }
            catch (Exception ignored) { }
            BeCodeCatalog.refreshIfVersionChanged(context,
                    me.optLong("beCatalogVersion", 0L));
            AppUpdateManager.onReleaseRevision(context,
                    me.optLong("releaseRevision", 0L));
            // Listeners are notified only when the expiry, plan or active state actually changed,
            // so the two-second loop stays quiet when nothing changes.
            if (previousExpiry != session.subscriptionExpiresAt()
                    || !previousPlan.equals(session.subscriptionPlan())
                    || before != SubscriptionGuard.isActive(context)) AppEvents.notifyChanged(context);
            // Uploads are scheduled on the first success after a period of being unreachable, or
            // after pending offline activations have been processed.
            if (!wasReachable || recoveredOfflineActivation) {
                AccountSyncManager.scheduleUpload(context);
                AccountSyncManager.retryPendingNow(context);
            }
            // While no subscription is active and the app is enabled, queued transactions are
            // held, and a change is announced only if at least one was held.
            if (!SubscriptionGuard.isActive(context)
                    && new AppSettings(context).enabled()
                    && AppDatabase.get(context).holdQueuedTransactionsForSubscription() > 0) {
                AppEvents.notifyChanged(context);
            }
        } catch (SecurityException invalid) {
            // A rejection is treated as a server reply, so the server counts as reachable.
            serverReachable = true;
            session.logout();
            // Held here without checking whether the app is enabled, because the session is gone.
            AppDatabase.get(context).holdQueuedTransactionsForSubscription();
            // The broadcast is restricted to this app's own package.
            context.sendBroadcast(new Intent(ACTION_SESSION_INVALID)
                    .setPackage(context.getPackageName()));
            AppEvents.notifyChanged(context);
        } catch (Exception offline) {
            // Any other failure, such as a timeout or a non-401 error, marks the server
            // unreachable, so the next success triggers uploads.
            serverReachable = false;
        }
    }
}
