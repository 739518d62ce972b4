/*
 * Sends queued airtime transfers one by one on a single worker thread. onStartCommand posts
 * sendNext, which takes the next queued transfer, waits for the shared USSD lease, claims the row,
 * checks permission, SIM and code, then sends the USSD request and arms a 30 s timeout. The
 * carrier reply, a failure callback or the timeout reaches finish, which records the status,
 * releases the lease, wakes TransactionProcessorService and schedules the next transfer. activeId,
 * activeOwner and activeTimeout carry the one in-flight transfer between these steps, and the
 * service stops itself once the queue is empty.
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

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.SambazaPolicy;
import com.brilanor.app.core.SimTools;
import com.brilanor.app.core.UssdOperationCoordinator;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.SambazaTransfer;
import com.brilanor.app.ui.SambazaActivity;

/**
 * Foreground service that sends queued Sambaza transfers one at a time over silent USSD, holding
 * the shared USSD lease for each. A transfer that started but got no reply goes to REVIEW and is
 * never dialled again.
 */
public class SambazaService extends Service {
    /**
     * Channel id created in createChannel and used by every notification this service posts.
     */
    private static final String CHANNEL = "sambaza_sender";
    /**
     * Serves both as the foreground notification id and as the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 812;
    /**
     * Pause after one transfer settles before the next is picked.
     */
    private static final long BETWEEN_TRANSFERS_MS = 350;
    /**
     * After 30 s without any callback the transfer is settled as REVIEW.
     */
    private static final long RESPONSE_TIMEOUT_MS = 30_000;

    private AppDatabase db;
    private Handler handler;
    private HandlerThread workerThread;
    /** 0 means no transfer is in flight. */
    private volatile long activeId;
    /**
     * The lease key "SAMBAZA:<id>" acquired for the current transfer, kept so finish and onDestroy
     * release the same lease.
     */
    private String activeOwner = "";
    /**
     * The pending REVIEW runnable; removed when a reply or failure settles the transfer first.
     */
    private Runnable activeTimeout;

    /**
     * A refused foreground start is swallowed; nothing in the database changes, so queued
     * transfers wait for a later start.
     */
    public static void start(Context context) {
        Context app = context.getApplicationContext();
        try {
            app.startForegroundService(new Intent(app, SambazaService.class));
        } catch (RuntimeException ignored) {
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        // Sending, callbacks, the timeout and retries all run on this thread, which serializes
        // transfers.
        workerThread = new HandlerThread("BingwaSambaza", 4);
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        db = AppDatabase.get(this);
        // Queued first on the worker, so a transfer left SENDING by a killed process is parked
        // before the next one is picked.
        handler.post(db::parkInterruptedSambazaTransfers);
        createChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before any early return, as the platform expects after
        // startForegroundService.
        startForeground(NOTIFICATION_ID, notification("Preparing Sambaza…"));
        // START_NOT_STICKY means a killed service is not restarted; a transfer left mid-send is
        // parked by onCreate on the next start.
        if (activeId == 0 && handler != null) handler.post(this::sendNext);
        return START_NOT_STICKY;
    }

    private void sendNext() {
        // Stops a second posted sendNext, from onStartCommand, a retry or finish, from starting a
        // parallel transfer.
        if (handler == null || activeId != 0) return;
        SambazaTransfer transfer = db.nextQueuedSambazaTransfer();
        // An empty queue ends the service and removes its notification.
        if (transfer == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return; }
        String owner = "SAMBAZA:" + transfer.id;
        // While another USSD operation holds the lease, this retries every 700 ms without claiming
        // the transfer.
        if (!UssdOperationCoordinator.tryAcquire(this, owner, 40_000L)) {
            updateNotification("Waiting for the current USSD operation to finish…");
            handler.postDelayed(this::sendNext, 700L);
            return;
        }
        // If the claim is refused, the lease is given back and the next transfer is tried at once.
        if (!db.claimSambazaTransfer(transfer.id)) {
            UssdOperationCoordinator.release(this, owner);
            handler.post(this::sendNext);
            return;
        }
        // Set only after both the lease and the claim succeed, so finish settles only claimed
        // transfers.
        activeId = transfer.id;
        activeOwner = owner;
        AppEvents.notifyChanged(this);
        updateNotification("Sending KSh " + transfer.amount + " to " + transfer.number + " on SIM " + transfer.simSlot);
        // From here every failure goes through finish, so a claimed transfer that cannot be sent
        // is recorded FAILED, its lease released and the queue advanced.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            finish(transfer.id, SambazaPolicy.FAILED, "Phone permission is required");
            return;
        }
        int subscriptionId = SimTools.subscriptionIdForSlot(this, transfer.simSlot);
        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            finish(transfer.id, SambazaPolicy.FAILED, "SIM " + transfer.simSlot + " is not available");
            return;
        }
        String code = transfer.ussdCode();
        if (code.isEmpty()) {
            finish(transfer.id, SambazaPolicy.FAILED, "Invalid number or amount");
            return;
        }
        try {
            TelephonyManager manager = getSystemService(TelephonyManager.class);
            if (manager == null) {
                finish(transfer.id, SambazaPolicy.FAILED, "Phone service is unavailable");
                return;
            }
            // Armed before the request is sent, so the catch path's finish also cancels it.
            activeTimeout = () -> finish(transfer.id, SambazaPolicy.REVIEW,
                    "No reply from Safaricom \u2014 confirm airtime before sending again");
            handler.postDelayed(activeTimeout, RESPONSE_TIMEOUT_MS);
            // Callbacks are delivered on the worker handler, so the reply and the timeout never
            // run at once; whichever comes first settles the transfer.
            manager.createForSubscriptionId(subscriptionId).sendUssdRequest(code, new TelephonyManager.UssdResponseCallback() {
                @Override public void onReceiveUssdResponse(TelephonyManager accessor, String request, CharSequence response) {
                    // A null response becomes empty text and is still classified by SambazaPolicy.
                    String text = response == null ? "" : response.toString().trim();
                    finish(transfer.id, SambazaPolicy.classifyResponse(text), text);
                }
                @Override public void onReceiveUssdResponseFailed(TelephonyManager accessor, String request, int failure) {
                    // The telephony failure code is kept in the message.
                    finish(transfer.id, SambazaPolicy.FAILED, "USSD failed (" + failure + ")");
                }
            }, handler);
        } catch (Throwable error) {
            finish(transfer.id, SambazaPolicy.FAILED, "Could not send Sambaza USSD");
        }
    }

    /** Settles the active transfer once; a late reply after the timeout is ignored. */
    private synchronized void finish(long id, String status, String message) {
        // activeId no longer equals id once a transfer is settled, so a late reply after the
        // timeout, or a second callback, does nothing; a null handler means the service is
        // destroyed.
        if (handler == null || activeId != id) return;
        if (activeTimeout != null) handler.removeCallbacks(activeTimeout);
        activeTimeout = null;
        // The result is stored before the lease is released, so the next USSD user never starts
        // while this transfer still shows as in flight.
        db.finishSambazaTransfer(id, status, message);
        UssdOperationCoordinator.release(this, activeOwner);
        activeId = 0;
        activeOwner = "";
        AppEvents.notifyChanged(this);
        // Wakes TransactionProcessorService, which may be waiting for the lease just freed.
        TransactionProcessorService.kick(this);
        handler.postDelayed(this::sendNext, BETWEEN_TRANSFERS_MS);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A transfer still in flight is parked the same way onCreate parks one, and its lease is
     * released; the null handler then makes later finish and sendNext calls return.
     */
    @Override public synchronized void onDestroy() {
        if (handler != null && activeTimeout != null) handler.removeCallbacks(activeTimeout);
        if (activeId != 0) {
            db.parkInterruptedSambazaTransfers();
            UssdOperationCoordinator.release(this, activeOwner);
            AppEvents.notifyChanged(this);
        }
        activeId = 0;
        activeOwner = "";
        // quitSafely drops delayed messages such as a pending sendNext retry.
        if (workerThread != null) workerThread.quitSafely();
        handler = null;
        workerThread = null;
        super.onDestroy();
    }

    private void createChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Low importance keeps the progress notification silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Sambaza transfers", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows progress while airtime transfers are sent silently.");
        manager.createNotificationChannel(channel);
    }

    private void updateNotification(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, notification(text));
    }

    private Notification notification(String text) {
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every text
        // update.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, SambazaActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the progress notification cannot be swiped away while transfers run.
        return new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Bingwa Express Sambaza").setContentText(text)
                .setOngoing(true).setContentIntent(open).build();
    }
}
