package com.brilanor.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilanor.app.PaidAccount;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.PreparedUssdSession;
import com.brilanor.app.core.RemoteCalibrationLauncher;
import com.brilanor.app.core.SimTools;
import com.brilanor.app.core.UssdPreparedSessionCache;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.ui.OfferEditorActivity;
import com.brilanor.stubs.phone.Phone;
import com.brilanor.stubs.phone.UssdDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UssdAccessibilityServiceTest {
    /** *180# → 1. Data Bundles → 2. 250MB 24hrs @ Ksh 20 → customer number → 1. Confirm (stubs/carrier). */
    private static final String ROUTE = "*180*1*2*n*1#";

    private Application app;
    private Phone phone;
    private AppDatabase db;
    private int trainingDone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.install(app).grantRequestedPermissions();
        PaidAccount.open(app);
        phone.enableAccessibilityService(UssdAccessibilityService.class);
        db = AppDatabase.get(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { trainingDone++; }
        }, new IntentFilter("com.brilanor.app.TRAINING_DONE"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void calibrateInTheOfferEditorWalksTheRouteAndStopsBeforeTheFinalChoice() {
        long offerId = db.saveOffer(offer(ROUTE));
        Activity editor = Robolectric.buildActivity(OfferEditorActivity.class,
                new Intent().putExtra("offer_id", offerId)).setup().get();
        assertTrue(UssdAccessibilityService.isControllerConnected());

        find(editor.getWindow().getDecorView(), "Calibrate manual").performClick();
        UssdDialog dialog = openedDialog();
        idle(10);

        Offer trained = db.getOffer(offerId);
        assertTrue(trained.trained(0));
        assertEquals(1, trainingDone);
        assertEquals(UssdSessionStore.MODE_NONE, new UssdSessionStore(app).mode());
        // Cancelled on the confirmation: the carrier never took the final choice.
        assertFalse(dialog.isOpen());
        assertTrue(dialog.text().endsWith("1. Confirm\n2. Cancel"));
        assertEquals(1000.00, phone.carrier().airtime(1), 0.001);
    }

    @Test
    public void aRenumberedMenuStillGetsTheCalibratedOptionAndAMenuWithoutItStopsWithoutSend() throws Exception {
        long offerId = calibratedOffer();
        JSONObject bingwa = phone.carrier().services().getJSONObject("*180#");
        JSONArray top = bingwa.getJSONArray("options");
        // Data Bundles moves from 1 to 2.
        bingwa.put("options", new JSONArray().put(top.get(2)).put(top.get(0)).put(top.get(1)));
        long renumbered = launch(offerId, "0712345678");
        idle(10);
        assertEquals(TransactionStatus.SUCCESS, db.getTransaction(renumbered).status);
        assertEquals(980.00, phone.carrier().airtime(1), 0.001);

        // The calibrated 250MB option is withdrawn from Data Bundles.
        top.getJSONObject(0).getJSONArray("options").remove(1);
        long missing = launch(offerId, "0712345679");
        UssdDialog dialog = openedDialog();
        idle(10);
        assertFalse(dialog.isOpen());
        assertTrue(dialog.text().startsWith("Data Bundles\n1. 1GB 1hr"));
        assertEquals(TransactionStatus.NO_OFFER, db.getTransaction(missing).status);
        assertEquals(980.00, phone.carrier().airtime(1), 0.001);
    }

    @Test
    public void anAlreadyRecommendedPopupHoldsThePurchaseUntilMidnight() throws Exception {
        long offerId = calibratedOffer();
        // stubs/carrier lists 0799000123 as already recommended today.
        long tx = launch(offerId, "0799000123");
        UssdDialog dialog = openedDialog();
        idle(10);
        assertTrue(dialog.text().contains("already been recommended"));
        assertFalse(dialog.isOpen());
        Transaction held = db.getTransaction(tx);
        assertEquals(TransactionStatus.ALREADY_RECOMMENDED, held.status);
        assertTrue(held.processAfter > System.currentTimeMillis());
    }

    @Test
    public void aFailurePopupOnTheMainRouteFallsBackToTheBackupRoute() throws Exception {
        JSONObject services = phone.carrier().services();
        // The network also serves the Bingwa menu on *544#; the backup route uses it on SIM 2.
        services.put("*544#", services.getJSONObject("*180#"));
        Offer offer = offer(ROUTE);
        offer.backup1Ussd = "*544*1*2*n*1#";
        offer.backup1SimSlot = 2;
        long offerId = db.saveOffer(offer);
        calibrate(offerId, 0);
        calibrate(offerId, 1);
        // Then *180# is withdrawn: the phone shows "Connection problem or invalid MMI code."
        services.remove("*180#");

        long tx = launch(offerId, "0712345678");
        UssdDialog dialog = openedDialog();
        idle(10);
        assertTrue(dialog.text().startsWith("Connection problem"));
        assertFalse(dialog.isOpen());
        Transaction moved = db.getTransaction(tx);
        assertTrue(moved.confirmationMessage, moved.confirmationMessage.startsWith("Main USSD: offer_not_found"));
        assertTrue(moved.reason, moved.reason.contains("trying Backup 1"));
    }

    @Test
    public void forceCloseForAnotherSessionLeavesTheLiveDialogForItsOwnClosesItAndTheUsersCancelEndsIt() {
        long offerId = db.saveOffer(offer(ROUTE));
        RemoteCalibrationLauncher.start(app, offerId, 0);
        UssdDialog dialog = openedDialog();
        UssdSessionStore store = new UssdSessionStore(app);
        long live = store.sessionId();
        idle(1);
        forceClose(live + 1);
        idle(10);
        assertTrue(db.getOffer(offerId).trained(0));

        RemoteCalibrationLauncher.start(app, offerId, 0);
        dialog = openedDialog();
        idle(1);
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
        assertEquals(2, trainingDone);
        assertTrue(CalibrationDiagnostics.lastMessage(app).contains("cancelled"));
        assertEquals(UssdSessionStore.MODE_NONE, store.mode());
    }

    private void forceClose(long sessionId) {
        app.sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD").setPackage(app.getPackageName())
                .putExtra("force_session_id", sessionId));
    }

    private long calibratedOffer() {
        long offerId = db.saveOffer(offer(ROUTE));
        calibrate(offerId, 0);
        return offerId;
    }

    private void calibrate(long offerId, int route) {
        RemoteCalibrationLauncher.start(app, offerId, route);
        idle(10);
        assertTrue(db.getOffer(offerId).trained(route));
    }

    /** Starts a purchase session the way the queue worker does. */
    private long launch(long offerId, String recipient) {
        Offer offer = db.getOffer(offerId);
        Transaction tx = new Transaction();
        tx.offerId = offerId;
        tx.recipientNumber = recipient;
        tx.amount = offer.price;
        tx.status = TransactionStatus.PROCESSING;
        tx.createdAt = System.currentTimeMillis();
        tx.ussdStartedAt = tx.createdAt;
        tx.id = db.insertTransaction(tx);
        UssdSessionStore store = new UssdSessionStore(app);
        assertTrue(store.tryStartRuntime(tx.id, offerId, 0));
        PreparedUssdSession prepared = PreparedUssdSession.create(store.sessionId(), tx, offer, null, 0, false, tx.createdAt);
        UssdPreparedSessionCache.put(prepared);
        assertTrue(SimTools.placeUssdCall(app, prepared.openingCode, prepared.simSlot));
        store.markDialRequested();
        return tx.id;
    }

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
    private UssdDialog openedDialog() {
        for (int i = 0; i < 20 && phone.dialog() == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNotNull(phone.dialog());
        return phone.dialog();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().contains(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
