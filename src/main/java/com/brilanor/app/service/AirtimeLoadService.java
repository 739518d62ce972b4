/*
 * Runs a foreground service that loads pending airtime scratch cards one at a time, sending each
 * card's USSD code through the telephony API on the SIM slot stored for it. For each card it takes
 * the shared USSD lock from the coordinator, claims the card in the database, dispatches the
 * request and arms a 30 s timeout. A carrier reply, a failure, the timeout or a data-changed
 * broadcast then finishes or parks the card, releases the lock and schedules the next card. Card
 * work is posted to one worker thread, and the active fields describe the single card in flight,
 * with an activeCardId of 0 meaning none. The service stops itself when no pending card remains.
 */
package com.brilanor.app.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.SimTools;
import com.brilanor.app.core.UssdOperationCoordinator;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.AirtimeCard;
import com.brilanor.app.ui.AirtimeManagerActivity;

public class AirtimeLoadService extends Service {
    private static final String CHANNEL = "airtime_loader";
    private static final int NOTIFICATION_ID = 811;
    /**
     * Pause after one card is released before looking for the next.
     */
    private static final long BETWEEN_CARDS_MS = 350;
    private static final long RESPONSE_TIMEOUT_MS = 30_000;

    private AppDatabase db;
    private Handler handler;
    private HandlerThread workerThread;
    /**
     * Volatile because the broadcast receiver reads it on the main thread.
     */
    private volatile long activeCardId;
    /**
     * Set only after sendUssdRequest returns without throwing; the timeout and onDestroy use it to
     * choose between parking the card and failing it.
     */
    private volatile boolean activeDispatched;
    /**
     * Whether the coordinator lock taken for activeOwner is still held, so it is released exactly
     * once.
     */
    private boolean activeOwnerHeld;
    private String activeOwner = "";
    private Runnable activeTimeout;
    private boolean dataReceiverRegistered;
    /**
     * On any data-changed broadcast while a card is active, this checks on the worker whether the
     * database still accepts a result for that card; if not, the card is abandoned and loading
     * moves on.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Handler current = handler;
            if (current == null || activeCardId == 0) return;
            current.post(() -> {
                long cardId = activeCardId;
                if (cardId != 0 && !db.airtimeCardMayReceiveResult(cardId)) {
                    releaseActiveAndContinue();
                }
            });
        }
    };

    public static void start(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, AirtimeLoadService.class);
        try {
            // A RuntimeException from the start is swallowed, so the caller gets no signal that
            // the service did not start.
            app.startForegroundService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("BingwaAirtimeLoader", 4);
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        db = AppDatabase.get(this);
        // Queued as the worker's first task, so cards left in a loading state are reset before any
        // loadNext runs.
        handler.post(db::resetLoadingAirtimeCards);
        IntentFilter filter = new IntentFilter("com.brilanor.app.DATA_CHANGED");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the
            // two-argument overload.
            registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataReceiver, filter);
        }
        dataReceiverRegistered = true;
        createChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command to meet the foreground requirement after
        // startForegroundService; loadNext is not posted while a card is active because that
        // card's release schedules the next one.
        startForeground(NOTIFICATION_ID, notification("Preparing airtime cards…"));
        if (activeCardId == 0 && handler != null) handler.post(this::loadNext);
        return START_NOT_STICKY;
    }

    private void loadNext() {
        if (handler == null || activeCardId != 0) return;
        AirtimeCard card = db.nextPendingAirtimeCard();
        if (card == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return; }
        String owner = "AIRTIME_CARD:" + card.id;
        // If another USSD operation holds the lock, the service retries every 700 ms without
        // claiming the card.
        if (!UssdOperationCoordinator.tryAcquire(this, owner, 40_000L)) {
            updateNotification("Waiting for the current USSD operation to finish…");
            handler.postDelayed(this::loadNext, 700L);
            return;
        }
        // A failed claim means the card is no longer available here, so the lock is returned and
        // the next card is tried at once.
        if (!db.claimAirtimeCard(card.id)) {
            UssdOperationCoordinator.release(this, owner);
            handler.post(this::loadNext);
            return;
        }
        // The active fields are set before any finishActive call below, so those calls treat this
        // card as active and continue with the next one.
        activeCardId = card.id;
        activeDispatched = false;
        activeOwner = owner;
        activeOwnerHeld = true;
        AppEvents.notifyChanged(this);
        updateNotification("Loading card " + masked(card.pin) + " on SIM " + card.simSlot);
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            finishActive(card, "FAILED", "Phone permission is required");
            return;
        }
        int subscriptionId = SimTools.subscriptionIdForSlot(this, card.simSlot);
        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            finishActive(card, "FAILED", "SIM " + card.simSlot + " is not available");
            return;
        }
        try {
            TelephonyManager manager = getSystemService(TelephonyManager.class);
            if (manager == null) {
                finishActive(card, "FAILED", "Phone service is unavailable");
                return;
            }
            // Without a carrier reply in time, a dispatched card is parked as pending;
            // an undispatched one is failed.
            activeTimeout = () -> {
                if (activeCardId != card.id || handler == null) return;
                if (activeDispatched) {
                    parkActiveWaiting(card,
                            "Pending — no immediate USSD result; waiting for Safaricom confirmation");
                } else {
                    finishActive(card, "FAILED",
                            "Scratch-card request did not leave the phone");
                }
            };
            // Armed before the request is sent, so a callback that never arrives still ends the
            // card. The timeout does nothing if another card has become active.
            handler.postDelayed(activeTimeout, RESPONSE_TIMEOUT_MS);
            // Callbacks are delivered on the worker handler, so none can run before loadNext
            // returns.
            manager.createForSubscriptionId(subscriptionId).sendUssdRequest(card.ussdCode(), new TelephonyManager.UssdResponseCallback() {
                @Override public void onReceiveUssdResponse(TelephonyManager accessor, String request, CharSequence response) {
                    String text = response == null ? "" : response.toString().trim();
                    handleCarrierResult(card, text, false, 0);
                }
                @Override public void onReceiveUssdResponseFailed(TelephonyManager t, String r, int code) {
                    handleCarrierResult(card, "USSD failed (" + code + ")", true, code);
                }
            }, handler);
            // A throw from sendUssdRequest skips this line, leaving the card undispatched so the
            // catch fails it.
            activeDispatched = true;
            db.markAirtimeCardWaiting(card.id,
                    "Pending — waiting for Safaricom confirmation",
                    System.currentTimeMillis());
            AppEvents.notifyChanged(this);
        } catch (Throwable error) {
            finishActive(card, "FAILED", "Could not send scratch-card USSD");
        }
    }

    private void handleCarrierResult(AirtimeCard card, String text, boolean failed, int code) {
        // Late or duplicate replies for a card the database no longer accepts results for are
        // ignored.
        if (handler == null || !db.airtimeCardMayReceiveResult(card.id)) return;
        if (failed) {
            finishById(card, "FAILED",
                    text == null || text.trim().isEmpty() ? "USSD failed (" + code + ")" : text);
            return;
        }
        // A reply for the active card parks it as pending and frees the loader. A reply that
        // arrives after the timeout already parked the card only updates the stored message and
        // keeps its earlier submit time.
        if (activeCardId == card.id) {
            parkActiveWaiting(card, text.isEmpty()
                    ? "Pending — waiting for Safaricom confirmation"
                    : "Pending — " + text);
        } else {
            db.markAirtimeCardWaiting(card.id, text.isEmpty()
                            ? "Pending — waiting for Safaricom confirmation" : "Pending — " + text,
                    card.submittedAt > 0
                            ? card.submittedAt : System.currentTimeMillis());
            AppEvents.notifyChanged(this);
        }
    }

    /**
     * Records the final status; only the card still in flight triggers release and continuation.
     */
    private synchronized void finishById(AirtimeCard card, String status, String message) {
        db.finishAirtimeCard(card.id, status, message);
        if (activeCardId == card.id) {
            releaseActiveAndContinue();
        } else {
            AppEvents.notifyChanged(this);
        }
    }

    private synchronized void finishActive(AirtimeCard card, String status, String message) {
        if (activeCardId != card.id) {
            db.finishAirtimeCard(card.id, status, message);
            AppEvents.notifyChanged(this);
            return;
        }
        db.finishAirtimeCard(card.id, status, message);
        releaseActiveAndContinue();
    }

    /**
     * The active card is left pending in the database instead of finished, and the loader moves on
     * without waiting for the final confirmation; for any other card this does nothing.
     */
    private synchronized void parkActiveWaiting(AirtimeCard card, String message) {
        if (activeCardId != card.id) return;
        db.markAirtimeCardWaiting(card.id, message, card.submittedAt > 0
                ? card.submittedAt : System.currentTimeMillis());
        if (activeTimeout != null && handler != null) {
            handler.removeCallbacks(activeTimeout);
        }
        activeTimeout = null;
        updateNotification("Card pending Safaricom confirmation; preparing the next card…");
        releaseActiveAndContinue();
    }

    private synchronized void releaseActiveAndContinue() {
        if (handler == null) return;
        // Order matters: cancel the timeout, release the lock, then clear activeCardId, because
        // loadNext returns early while it is non-zero.
        if (activeTimeout != null) handler.removeCallbacks(activeTimeout);
        activeTimeout = null;
        if (activeOwnerHeld) {
            UssdOperationCoordinator.release(this, activeOwner);
        }
        activeOwnerHeld = false;
        activeCardId = 0;
        activeDispatched = false;
        activeOwner = "";
        AppEvents.notifyChanged(this);
        TransactionProcessorService.kick(this);
        // Loading resumes 350 ms later, so a run of cards is sent one after another until the
        // queue empties.
        handler.postDelayed(this::loadNext, BETWEEN_CARDS_MS);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * A dispatched card is parked as pending because the carrier may still process it, while an
     * undispatched one is failed so it can be retried. Nulling the handler makes any late callback
     * or timeout return early.
     */
    @Override public synchronized void onDestroy() {
        if (dataReceiverRegistered) {
            try { unregisterReceiver(dataReceiver); } catch (Throwable ignored) {}
            dataReceiverRegistered = false;
        }
        if (handler != null && activeTimeout != null) handler.removeCallbacks(activeTimeout);
        if (activeCardId != 0) {
            if (activeDispatched) {
                db.markAirtimeCardWaiting(activeCardId,
                        "Pending — loader stopped after dispatch; waiting for Safaricom confirmation",
                        System.currentTimeMillis());
            } else {
                db.finishAirtimeCard(activeCardId, "FAILED",
                        "Loading was interrupted before dispatch — retry");
            }
            if (activeOwnerHeld) {
                UssdOperationCoordinator.release(this, activeOwner);
            }
        }
        activeCardId = 0;
        activeDispatched = false;
        activeOwnerHeld = false;
        activeOwner = "";
        AppEvents.notifyChanged(this);
        if (workerThread != null) workerThread.quitSafely();
        handler = null;
        workerThread = null;
        super.onDestroy();
    }

    private void createChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Airtime card loading", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows progress while scratch cards are loaded silently.");
        manager.createNotificationChannel(channel);
    }
    private void updateNotification(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, notification(text));
    }
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, AirtimeManagerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Bingwa Express airtime manager").setContentText(text)
                .setOngoing(true).setContentIntent(open).build();
    }
    /**
     * Shows only the last four characters, so a PIN "12345678" becomes "••••5678"; a null PIN or
     * one under four characters becomes "card".
     */
    private static String masked(String pin) { return pin == null || pin.length() < 4 ? "card" : "••••" + pin.substring(pin.length() - 4); }
}
