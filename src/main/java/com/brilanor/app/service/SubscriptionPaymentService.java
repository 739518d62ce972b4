/*
 * Pays one subscription package over USSD and then activates it. start passes plan, SIM, code and
 * payment id as extras; onStartCommand stores them and posts pay on a single worker thread. pay
 * waits for the shared USSD lease, checks the code, permission and SIM, arms a 30 s timeout and
 * sends the request. The reply or the timeout calls activate, which releases the lease under the
 * lock and then activates through the server or the offline store, while a USSD failure goes
 * straight to finish. finish posts the outcome under a separate notification and stops the
 * service, with leaseHeld and active keeping each step to one run.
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.brilanor.app.core.AccountAccessStore;
import com.brilanor.app.core.AccountApi;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AccountSessionMonitor;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.OfflineSubscriptionStore;
import com.brilanor.app.core.SimTools;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.core.UssdOperationCoordinator;
import com.brilanor.app.ui.MyAccountActivity;

import org.json.JSONObject;

/**
 * Foreground service that pays a subscription package silently over USSD on the chosen SIM, under
 * the shared USSD lease, then has it activated: by the account server for a payment it issued
 * (paymentId), or locally from the account's offline instructions when there is no paymentId.
 */
public class SubscriptionPaymentService extends Service {
    private static final String CHANNEL = "subscription_payment";
    private static final int NOTIFICATION_ID = 814;
    /**
     * Separate from the progress id so the outcome notification stays after stopForeground removes
     * the progress one.
     */
    private static final int RESULT_NOTIFICATION_ID = 813;
    /**
     * On timeout activation is requested with empty carrier text rather than being failed.
     */
    private static final long RESPONSE_TIMEOUT_MS = 30_000;

    private Handler handler;
    private HandlerThread workerThread;
    /** One payment at a time; a start while one runs is ignored. */
    private boolean active;
    /**
     * True from lease acquisition until releaseLease; activate checks it so only the first of the
     * reply and the timeout activates.
     */
    private boolean leaseHeld;
    /**
     * Filled in by onStartCommand for each accepted start; owner becomes "SUBSCRIPTION:<plan>".
     */
    private String plan = "", ussd = "", paymentId = "", owner = "";
    /**
     * Holds only 1 or 2.
     */
    private int sim = 1;
    private Runnable timeout;

    /**
     * Extras are read in onStartCommand, where a null string becomes "".
     */
    public static void start(Context context, String plan, int sim, String ussd, String paymentId) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, SubscriptionPaymentService.class)
                .putExtra("plan", plan).putExtra("sim", sim)
                .putExtra("ussd", ussd).putExtra("payment_id", paymentId);
        try {
            app.startForegroundService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("BingwaSubscriptionPayment", 4);
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channel created once per service instance; default importance lets the result
        // notification alert the user.
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Subscription payment", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Started even for an ignored start command, since startForegroundService expects it every
        // time.
        startForeground(NOTIFICATION_ID, notification("Preparing the subscription payment…", true));
        if (active || intent == null || handler == null) return START_NOT_STICKY;
        active = true;
        plan = value(intent.getStringExtra("plan"));
        // Any slot value other than 2, including a missing extra, becomes SIM 1.
        sim = intent.getIntExtra("sim", 1) == 2 ? 2 : 1;
        ussd = value(intent.getStringExtra("ussd"));
        paymentId = value(intent.getStringExtra("payment_id"));
        owner = "SUBSCRIPTION:" + plan;
        handler.post(this::pay);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread; the lock is shared with onStartCommand, activate's lease flip,
     * finish and onDestroy.
     */
    private synchronized void pay() {
        if (handler == null) return;
        // While another USSD operation holds the lease, this retries every 700 ms.
        if (!UssdOperationCoordinator.tryAcquire(this, owner, 40_000L)) {
            updateNotification("Waiting for the current USSD operation to finish…");
            handler.postDelayed(this::pay, 700L);
            return;
        }
        // Set at once, so each finish below also releases the lease.
        leaseHeld = true;
        // Failures before sending end without any activation attempt.
        if (ussd.isEmpty()) { finish("Subscription not paid: no payment code was received"); return; }
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            finish("Subscription not paid: phone permission is required");
            return;
        }
        int subscriptionId = SimTools.subscriptionIdForSlot(this, sim);
        TelephonyManager manager = getSystemService(TelephonyManager.class);
        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID || manager == null) {
            finish("Subscription not paid: SIM " + sim + " is not available");
            return;
        }
        updateNotification("Paying the " + plan + " package from SIM " + sim + "…");
        // Without a reply in time the payment may still have gone through, so activation is asked
        // for with no carrier text; the server, or the offline check, decides.
        timeout = () -> activate("");
        handler.postDelayed(timeout, RESPONSE_TIMEOUT_MS);
        try {
            // Callbacks run on the worker handler, so the reply and the timeout are serialized and
            // only the first finds leaseHeld true.
            manager.createForSubscriptionId(subscriptionId).sendUssdRequest(ussd, new TelephonyManager.UssdResponseCallback() {
                @Override public void onReceiveUssdResponse(TelephonyManager accessor, String request, CharSequence response) {
                    activate(response == null ? "" : response.toString().trim());
                }
                @Override public void onReceiveUssdResponseFailed(TelephonyManager accessor, String request, int code) {
                    // A USSD failure skips activation; finish releases the lease and cancels the
                    // timeout, so a later timeout finds nothing to do.
                    finish("Subscription not paid: USSD failed (" + code + ")");
                }
            }, handler);
        } catch (Throwable error) {
            // A request that throws is reported as unpaid; the timeout is cancelled by finish.
            finish("Subscription not paid: the payment USSD could not be sent");
        }
    }

    /** Only the lease flip holds the lock; the server or offline activation runs outside it. */
    private void activate(String carrierResponse) {
        // The lease is released before the slower activation work, so other USSD operations can
        // start meanwhile; a second caller sees leaseHeld false and returns.
        synchronized (this) {
            if (!leaseHeld) return;
            releaseLease();
        }
        String outcome;
        try {
            if (paymentId.isEmpty()) {
                // Without a server payment id the offline store activates the plan and returns its
                // expiry.
                long expiresAt = OfflineSubscriptionStore.activateLocally(this, plan, ussd, carrierResponse);
                outcome = "Subscription active until " + TimeUtils.displayWithRelative(expiresAt) + "; the server confirms it when online";
            } else {
                JSONObject reply = new AccountApi(this).activateSubscription(plan, paymentId, carrierResponse);
                // A missing or zero expiry means the server has not activated yet: the session is
                // left as is and the message says the payment waits.
                long expiresAt = reply.optLong("subscriptionExpiresAt", 0L);
                if (expiresAt > 0L) {
                    new AccountSession(this).updateSubscriptionFromServer(expiresAt,
                            reply.optString("subscriptionPlan", plan), reply.optLong("serverTime", 0L));
                }
                // The reply is captured whether or not it carries an expiry.
                AccountAccessStore.capture(this, reply);
                outcome = expiresAt > 0L ? "Subscription active until " + TimeUtils.displayWithRelative(expiresAt)
                        : "Subscription paid; waiting for the server to activate it";
            }
        } catch (Exception error) {
            // The exception message is shown when not blank; otherwise the failure is put down to
            // the unreachable server.
            String text = error.getMessage();
            outcome = "Subscription not activated: " + (text == null || text.trim().isEmpty() ? "the account server could not be reached" : text);
        }
        // Runs after every path, failures included, so the session monitor sees the new state.
        AccountSessionMonitor.checkNow(this);
        finish(outcome);
    }

    /** Releases the lease if still held, shows the outcome and stops. */
    private synchronized void finish(String outcome) {
        // active is cleared on the first call, so later calls do nothing; a null handler means the
        // service is already destroyed.
        if (handler == null || !active) return;
        releaseLease();
        active = false;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Posted with ongoing false and auto-cancel, so the result can be dismissed.
        if (manager != null) manager.notify(RESULT_NOTIFICATION_ID, notification(outcome, false));
        AppEvents.notifyChanged(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Always cancels the timeout, but releases the lease and wakes TransactionProcessorService
     * only once; activate, finish and onDestroy may all call it.
     */
    private void releaseLease() {
        if (timeout != null && handler != null) handler.removeCallbacks(timeout);
        timeout = null;
        if (!leaseHeld) return;
        leaseHeld = false;
        UssdOperationCoordinator.release(this, owner);
        TransactionProcessorService.kick(this);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A payment interrupted by destruction gives up its lease; the null handler makes later pay
     * and finish calls return.
     */
    @Override public synchronized void onDestroy() {
        releaseLease();
        if (workerThread != null) workerThread.quitSafely();
        handler = null;
        workerThread = null;
        super.onDestroy();
    }

    private void updateNotification(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, notification(text, true));
    }

    /**
     * The ongoing flag separates progress notifications, which cannot be dismissed, from result
     * ones, which clear when tapped.
     */
    private Notification notification(String text, boolean ongoing) {
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, MyAccountActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Bingwa Express subscription").setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOngoing(ongoing).setAutoCancel(!ongoing).setContentIntent(open).build();
    }

    /**
     * Null becomes "" and surrounding whitespace is removed, so the empty checks in pay and
     * activate cover both.
     */
    private static String value(String text) { return text == null ? "" : text.trim(); }
}
