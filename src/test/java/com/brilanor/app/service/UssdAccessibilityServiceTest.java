/*
 * Robolectric tests that drive the USSD automation end to end against the stub phone and carrier.
 * An offer is saved and its route is calibrated through the offer editor or the remote launcher. A
 * delivered payment SMS then brings up the monitor and queue worker services, which dial the route
 * in a USSD dialog. Each test checks the transaction row, the dialog's text and open state, the
 * session store's mode and each SIM's airtime at the carrier. The helpers all advance simulated
 * time on the main looper, and pass also drains a live thread named BingwaTransactionProcessor so
 * the worker's queued steps run.
 */
package com.brilanor.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.PaidAccount;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.PendingRecoveryPolicy;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.RemoteCalibrationLauncher;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.ui.OfferEditorActivity;
import com.brilanor.app.ui.Screens;
import com.brilanor.stubs.phone.Phone;
import com.brilanor.stubs.phone.UssdDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UssdAccessibilityServiceTest {
    /** *180# → 1. Data Bundles → 2. 250MB 24hrs @ Ksh 20 → customer number → 1. Confirm (stubs/carrier). */
    private static final String ROUTE = "*180*1*2*n*1#";

    private Application app;
    private Phone phone;
    private AppDatabase db;
    /**
     * Counts TRAINING_DONE broadcasts seen by the receiver registered in setUp. The tests expect
     * it to rise when a calibration ends, including one the user cancels, but not when a
     * force-close ends it.
     */
    private int trainingDone;
    /**
     * Null until the first pay call starts the service, then reused by later pay calls in the same
     * test; stopServices destroys it only if it was started.
     */
    private ServiceController<BingwaMonitorService> monitor;
    private ServiceController<TransactionProcessorService> processor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.install(app).grantRequestedPermissions();
        PaidAccount.open(app);
        phone.enableAccessibilityService(UssdAccessibilityService.class);
        db = AppDatabase.get(app);
        // Registered before any test starts a calibration, so every TRAINING_DONE the app sends
        // during the test is counted.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { trainingDone++; }
        }, new IntentFilter("com.brilanor.app.TRAINING_DONE"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServices() {
        if (processor != null) processor.destroy();
        if (monitor != null) monitor.destroy();
    }

    /**
     * A fresh offer is opened in the editor and calibrated with ten simulated seconds for the
     * walk. SIM 1's airtime staying at 1000.00 shows that nothing was bought.
     */
    @Test
    public void calibrateInTheOfferEditorWalksTheRouteAndStopsBeforeTheFinalChoice() throws Exception {
        long offerId = db.saveOffer(offer(ROUTE));
        Activity editor = Robolectric.buildActivity(OfferEditorActivity.class,
                new Intent().putExtra("offer_id", offerId)).setup().get();
        // Confirms the app sees the accessibility service enabled in setUp before calibration is
        // tried.
        assertTrue(UssdAccessibilityService.isControllerConnected());

        Screens.find(editor, Button.class, "Calibrate manual").performClick();
        UssdDialog dialog = openedDialog();
        idle(10);

        Offer trained = db.getOffer(offerId);
        assertTrue(trained.trained(0));
        assertEquals(1, trainingDone);
        assertEquals(UssdSessionStore.MODE_NONE, new UssdSessionStore(app).mode());
        // Cancelled on the confirmation: the carrier never took the final choice.
        assertFalse(dialog.isOpen());
        // The dialog's last text is still the confirmation menu, so the walk reached that screen
        // and closed there.
        assertTrue(dialog.text().endsWith("1. Confirm\n2. Cancel"));
        assertEquals(1000.00, phone.carrier().airtime(1), 0.001);
    }

    /**
     * SIM 1 goes from 1000.00 to 980.00, one debit of the offer's Ksh 20 price.
     */
    @Test
    public void aPaymentIsBoughtThroughTheDialogAndSettledByTheCarriersResultSms() throws Exception {
        calibratedOffer();
        long tx = pay("SLH4QX7ZP1", "0712345678");
        UssdDialog dialog = openedDialog();
        // The wait ends once the carrier's result SMS text is stored on the row; status and
        // recipient are checked only after that.
        until("the carrier's result SMS", () -> db.getTransaction(tx).confirmationMessage.contains("earned Ksh"));

        assertTrue(dialog.text().contains("has been submitted successfully"));
        assertFalse(dialog.isOpen());
        Transaction bought = db.getTransaction(tx);
        assertEquals(TransactionStatus.SUCCESS, bought.status);
        assertEquals("0712345678", bought.recipientNumber);
        assertTrue(bought.confirmationMessage.contains("250MB valid for 24 hours to 0712345678"));
        assertEquals(980.00, phone.carrier().airtime(1), 0.001);
        // The carrier's window is confirmed gone, so the queue may go on.
        until("the post-result cleanup", () -> !new PostResultCleanupStore(app).pending());
        assertEquals(UssdSessionStore.MODE_NONE, new UssdSessionStore(app).mode());
    }

    @Test
    public void aRenumberedMenuStillGetsTheCalibratedOptionAndAMenuWithoutItStopsWithoutSend() throws Exception {
        calibratedOffer();
        // The test relies on edits to this JSON object reaching the carrier's later replies, so
        // the menu can be reshaped between purchases.
        JSONObject bingwa = phone.carrier().services().getJSONObject("*180#");
        JSONArray top = bingwa.getJSONArray("options");
        // Data Bundles moves from 1 to 2.
        bingwa.put("options", new JSONArray().put(top.get(2)).put(top.get(0)).put(top.get(1)));
        long renumbered = pay("SLH4QX7ZP2", "0712345678");
        until("the renumbered purchase", () -> db.getTransaction(renumbered).status == TransactionStatus.SUCCESS);
        // Still a single Ksh 20 debit from 1000.00: the renumbered menu costs no extra purchase.
        assertEquals(980.00, phone.carrier().airtime(1), 0.001);
        until("the post-result cleanup", () -> !new PostResultCleanupStore(app).pending());

        // The calibrated 250MB option is withdrawn from Data Bundles.
        top.getJSONObject(0).getJSONArray("options").remove(1);
        long missing = pay("SLH4QX7ZP3", "0712345679");
        UssdDialog dialog = openedDialog();
        until("the missing offer", () -> db.getTransaction(missing).status == TransactionStatus.NO_OFFER);
        assertFalse(dialog.isOpen());
        // The walk stopped on the Data Bundles submenu, whose first entry is now the 1GB option,
        // and no confirmation was sent.
        assertTrue(dialog.text().startsWith("Data Bundles\n1. 1GB 1hr"));
        // Airtime is unchanged at 980.00, because the failed lookup sent no final choice.
        assertEquals(980.00, phone.carrier().airtime(1), 0.001);
    }

    @Test
    public void anAlreadyRecommendedPopupHoldsThePurchaseUntilMidnight() throws Exception {
        calibratedOffer();
        // stubs/carrier lists 0799000123 as already recommended today.
        long tx = pay("SLH4QX7ZP4", "0799000123");
        UssdDialog dialog = openedDialog();
        until("the carrier's answer", () -> db.getTransaction(tx).status == TransactionStatus.ALREADY_RECOMMENDED);
        assertTrue(dialog.text().contains("already been recommended"));
        // One more simulated second lets the popup be dismissed before the dialog is checked
        // closed.
        pass(Duration.ofSeconds(1));
        assertFalse(dialog.isOpen());
        // processAfter is an epoch-millisecond time later than now, so the row is held rather than
        // retried at once; SIM 1 keeps its 1000.00.
        assertTrue(db.getTransaction(tx).processAfter > System.currentTimeMillis());
        assertEquals(1000.00, phone.carrier().airtime(1), 0.001);
    }

    @Test
    public void aFailurePopupOnTheMainRouteFallsBackToTheBackupRoute() throws Exception {
        JSONObject services = phone.carrier().services();
        // The network also serves the Bingwa menu on *544#; the backup route uses it on SIM 2.
        services.put("*544#", services.getJSONObject("*180#"));
        Offer offer = offer(ROUTE);
        offer.backup1Ussd = "*544*1*2*n*1#";
        // The backup route dials on SIM 2, so its debit lands on a different balance from the main
        // route's.
        offer.backup1SimSlot = 2;
        long offerId = db.saveOffer(offer);
        // Route index 0 is the main route and 1 is the first backup; both are calibrated while
        // *180# still answers.
        calibrate(offerId, 0);
        calibrate(offerId, 1);
        // Then *180# is withdrawn: the phone shows "Connection problem or invalid MMI code."
        services.remove("*180#");

        long tx = pay("SLH4QX7ZP5", "0712345678");
        UssdDialog main = openedDialog();
        until("the backup route's purchase", () -> db.getTransaction(tx).status == TransactionStatus.SUCCESS);
        assertTrue(main.text().startsWith("Connection problem"));
        Transaction bought = db.getTransaction(tx);
        // routeAttempt 1 matches the backup route's index, and SIM 1 staying at 1000.00 shows the
        // main route bought nothing.
        assertEquals(1, bought.routeAttempt);
        assertEquals(1000.00, phone.carrier().airtime(1), 0.001);
        assertEquals(1214.50, phone.carrier().airtime(2), 0.001);
    }

    @Test
    public void forceCloseForAnotherSessionLeavesTheLiveDialogForItsOwnClosesItAndTheUsersCancelEndsIt() throws Exception {
        long offerId = db.saveOffer(offer(ROUTE));
        RemoteCalibrationLauncher.start(app, offerId, 0);
        UssdDialog dialog = openedDialog();
        UssdSessionStore store = new UssdSessionStore(app);
        long live = store.sessionId();
        idle(1);
        // live + 1 is a session other than the one showing, so this force-close must leave the
        // calibration running; route 0 is trained ten seconds later.
        forceClose(live + 1);
        idle(10);
        assertTrue(db.getOffer(offerId).trained(0));

        RemoteCalibrationLauncher.start(app, offerId, 0);
        dialog = openedDialog();
        idle(1);
        // The current id is read, the store is cleared, and then that same id is force-closed. The
        // dialog closes, the route reads as untrained, and no TRAINING_DONE is added.
        live = store.sessionId();
        store.clear();
        forceClose(live);
        idle(1);
        assertFalse(dialog.isOpen());
        assertFalse(db.getOffer(offerId).trained(0));
        assertEquals(1, trainingDone);

        RemoteCalibrationLauncher.start(app, offerId, 0);
        dialog = openedDialog();
        // The user taps Cancel as the first menu shows.
        while (!dialog.awaitsReply()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(dialog.tap("Cancel"));
        idle(1);
        // The user's cancel still ends the calibration with a TRAINING_DONE, so the count is now
        // 2, and the diagnostics record the cancel.
        assertEquals(2, trainingDone);
        assertTrue(CalibrationDiagnostics.lastMessage(app).contains("cancelled"));
        assertEquals(UssdSessionStore.MODE_NONE, store.mode());

        // A purchase's Cancel before the final Send waits Pending for review: no redial, no backup.
        calibrate(offerId, 0);
        long tx = pay("SLH4QX7ZP6", "0712345678");
        dialog = openedDialog();
        while (!dialog.awaitsReply()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(dialog.tap("Cancel"));
        until("the review", () -> db.getTransaction(tx).status == TransactionStatus.PENDING);
        assertEquals(PendingRecoveryPolicy.POLICY_REVIEW, db.getTransaction(tx).pendingPolicy);
        // No new dialog is showing, so nothing redialled after the cancel.
        assertNull(phone.dialog());
        // The queue-health pass leaves it for its Retry.
        TransactionEngine.requeueRecoverablePending(app, System.currentTimeMillis() + 60_000L);
        // Even when called with a time a minute past now, the review row stays PENDING.
        assertEquals(TransactionStatus.PENDING, db.getTransaction(tx).status);
    }

    /**
     * Sends the force-close broadcast only to this app's package with the target session id; the
     * test above shows only the live id closes the dialog.
     */
    private void forceClose(long sessionId) {
        app.sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD").setPackage(app.getPackageName())
                .putExtra("force_session_id", sessionId));
    }

    private void calibratedOffer() {
        calibrate(db.saveOffer(offer(ROUTE)), 0);
    }

    /**
     * Calibrates one route index of a saved offer, allows ten simulated seconds, and fails the
     * test if that route is not trained.
     */
    private void calibrate(long offerId, int route) {
        RemoteCalibrationLauncher.start(app, offerId, route);
        idle(10);
        assertTrue(db.getOffer(offerId).trained(route));
    }

    /**
     * The customer's M-Pesa payment for the Ksh 20 offer arrives on SIM 1; the monitor and the
     * queue worker are started as Android starts them. Returns the payment's transaction.
     */
    private long pay(String code, String number) throws Exception {
        // The payment code opens the SMS text, which the lookup below matches with
        // startsWith(code).
        phone.deliverSms(1, "MPESA", code + " Confirmed. You have received Ksh20.00 from JOHN KAMAU " + number
                + " on 17/12/26 at 10:15 AM New M-PESA balance is Ksh1,250.00.");
        // Runs the main-looper work queued by the SMS delivery before the monitor is started or
        // polled.
        shadowOf(Looper.getMainLooper()).idle();
        if (monitor == null) monitor = AndroidEntries.startRequestedService(app, BingwaMonitorService.class);
        // A one-element array lets the lambda store the id, which stays 0 until a row matches. The
        // scan covers up to 50 recent rows, and if several match, the last one scanned wins.
        long[] id = new long[1];
        AndroidEntries.await("the payment's transaction", () -> {
            for (Transaction tx : db.recent(50)) if (tx.mpesaMessage.startsWith(code)) id[0] = tx.id;
            return id[0] > 0L;
        });
        // The queue worker is started only after the payment's row exists.
        if (processor == null) processor = AndroidEntries.startRequestedService(app, TransactionProcessorService.class);
        return id[0];
    }

    /** Lets the phone, the carrier and the app's workers run until the condition holds. */
    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        AndroidEntries.await(what, () -> {
            // Each poll advances 200 ms of simulated time, then tests the condition.
            pass(Duration.ofMillis(200));
            return done.getAsBoolean();
        });
    }

    /**
     * Advances the main looper by the given time and runs all queued work on a live
     * BingwaTransactionProcessor thread. It then idles the main looper again, so anything that
     * worker posted back also runs.
     */
    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // isAlive skips a worker thread that has already ended.
            if ("BingwaTransactionProcessor".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an unsaved offer with only a main route; its price of 20 matches the Ksh 20 payment
     * that pay sends.
     */
    private static Offer offer(String mainUssd) {
        Offer offer = new Offer();
        offer.tier = "NORMAL";
        offer.category = "DATA";
        offer.name = "250MB 24hrs";
        offer.price = 20;
        offer.mainUssd = mainUssd;
        return offer;
    }

    /** The USSD dialog the app's dial opened, once the phone shows it. */
    private UssdDialog openedDialog() throws InterruptedException {
        AndroidEntries.await("the USSD dialog", () -> {
            // Polls in 10 ms simulated steps until the phone reports a dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return phone.dialog() != null;
        });
        return phone.dialog();
    }

    /**
     * Advances only the main looper, unlike pass, which also drains the worker's looper.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
