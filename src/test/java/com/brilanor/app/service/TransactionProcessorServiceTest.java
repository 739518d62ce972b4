package com.brilanor.app.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.PaidAccount;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.CalibrationRouteReconstructor;
import com.brilanor.app.core.MenuMatcher;
import com.brilanor.app.core.MpesaParser;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.PreparedUssdSession;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdOperationCoordinator;
import com.brilanor.app.core.UssdPreparedSessionCache;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.receiver.FailureRetryReceiver;
import com.brilanor.app.receiver.SessionWatchdogReceiver;
import com.brilanor.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionProcessorServiceTest {
    /** Data Bundles, then 1.5GB 3hrs @ Ksh 50, the customer's number, then Confirm (carrier.json). */
    private static final String ROUTE = "*180*1*3*n*1#";
    private static final String MARK = "\n===== MENU =====\n";
    private static final String SCREENS = "Bingwa Sokoni\n1. Data Bundles\n2. SMS Bundles\n3. Minutes" + MARK
            + "Data Bundles\n1. 1GB 1hr @ Ksh 19\n2. 250MB 24hrs @ Ksh 20\n3. 1.5GB 3hrs @ Ksh 50\n4. 1GB 24hrs @ Ksh 99" + MARK
            + "Enter customer phone number" + MARK
            + "Recommend 1.5GB valid for 3 hours @ Ksh 50 to 0712345678\n1. Confirm\n2. Cancel";

    @Test
    public void aPaymentSmsIsClaimedAndDialledOnTheOffersSimWithItsSessionPrepared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        phone.enableAccessibilityService(UssdAccessibilityService.class);
        PaidAccount.open(app);
        AppDatabase db = AppDatabase.get(app);
        Offer offer = calibratedOffer(db, 2);

        phone.deliverSms(1, "MPESA", payment("SLH4QX7ZP1", "0712345678"));
        shadowOf(getMainLooper()).idle();
        ServiceController<BingwaMonitorService> monitor = AndroidEntries.startRequestedService(app, BingwaMonitorService.class);
        ServiceController<TransactionProcessorService> processor =
                AndroidEntries.startRequestedService(app, TransactionProcessorService.class);
        try {
            awaitDial(app, 1);
            AndroidEntries.await("the carrier's first menu", () -> {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
                return phone.dialog() != null && phone.dialog().awaitsReply();
            });
        } finally {
            processor.destroy();
            monitor.destroy();
        }

        ShadowTelecomManager.OutgoingCallRecord call = calls(app).get(0);
        assertEquals("*180#", call.address.getSchemeSpecificPart());
        assertEquals(2, sim(phone, call));
        assertTrue(phone.dialog().text().startsWith("Bingwa Sokoni"));
        Transaction tx = db.recent(1).get(0);
        assertEquals(offer.id, tx.offerId);
        assertEquals(TransactionStatus.PROCESSING, tx.status);
        assertTrue(tx.ussdStartedAt > 0L);
        UssdSessionStore session = new UssdSessionStore(app);
        assertEquals(UssdSessionStore.MODE_RUN, session.mode());
        PreparedUssdSession prepared = UssdPreparedSessionCache.get(session.sessionId());
        assertNotNull(prepared);
        assertEquals(tx.id, prepared.transactionId);
        assertEquals(2, prepared.simSlot);
        assertEquals("0712345678", prepared.recipientNumber);
        assertTrue(prepared.calibrationComplete);
        boolean signalled = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            signalled |= "com.brilanor.app.PROCESS_USSD_NOW".equals(sent.getAction())
                    && sent.getLongExtra("process_session_id", 0L) == session.sessionId();
        }
        assertTrue(signalled);
    }

    @Test
    public void nothingIsDialledWhileTheGateIsClosedAndHeldRowsStayPending() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        new AppSettings(app).setEnabled(true);
        AppDatabase db = AppDatabase.get(app);
        calibratedOffer(db, 1);

        // Without a subscription the payment is held; queue-health passes leave it Pending.
        long id = pay(app, "SLH4QX7ZP2", "0712345678");
        for (int pass = 0; pass < 5; pass++) {
            TransactionEngine.requeueRecoverablePending(app, System.currentTimeMillis() + pass * 15_000L);
        }
        assertEquals(TransactionStatus.PENDING, db.getTransaction(id).status);
        TransactionProcessorService.kick(app);
        assertTrue(started(app).isEmpty());

        // Once purchases may run the held row is queued, but each closed gate keeps it undialled.
        PaidAccount.open(app);
        TransactionEngine.requeueRecoverablePending(app, System.currentTimeMillis());
        assertEquals(TransactionStatus.QUEUED, db.getTransaction(id).status);
        ServiceController<TransactionProcessorService> processor =
                AndroidEntries.startRequestedService(app, TransactionProcessorService.class);
        try {
            pass(Duration.ofSeconds(2));
            assertEquals("accessibility off", 0, calls(app).size());

            phone.enableAccessibilityService(UssdAccessibilityService.class);
            ShadowTelecomManager telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
            telecom.setIsInCall(true);
            pass(Duration.ofSeconds(2));
            assertEquals("voice call live", 0, calls(app).size());
            telecom.setIsInCall(false);

            assertTrue(UssdOperationCoordinator.tryAcquire(app, "AIRTIME_CARD:1", 40_000L));
            pass(Duration.ofSeconds(2));
            assertEquals("USSD lease held", 0, calls(app).size());
            UssdOperationCoordinator.release(app, "AIRTIME_CARD:1");

            Transaction other = new Transaction();
            other.offerId = db.getTransaction(id).offerId;
            other.status = TransactionStatus.PROCESSING;
            db.insertTransaction(other);
            pass(Duration.ofSeconds(2));
            assertEquals("another purchase processing", 0, calls(app).size());
            other.status = TransactionStatus.SUBMITTED;
            db.updateTransaction(other);

            pass(Duration.ofSeconds(2));
            awaitDial(app, 1);
            assertEquals(TransactionStatus.PROCESSING, db.getTransaction(id).status);
        } finally {
            processor.destroy();
        }
    }

    @Test
    public void aStalledRouteRetriesWithinItsBudgetThenTheNextRouteThenWaitsForTheFailureRetry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        phone.enableAccessibilityService(UssdAccessibilityService.class);
        PaidAccount.open(app);
        AppSettings settings = new AppSettings(app);
        settings.setNetworkErrorRetryAttempts(1);
        settings.setFailureRetrySeconds(60);
        AppDatabase db = AppDatabase.get(app);
        calibratedOffer(db, 1, 2);
        long id = pay(app, "SLH4QX7ZP3", "0712345678");
        ServiceController<TransactionProcessorService> processor =
                AndroidEntries.startRequestedService(app, TransactionProcessorService.class);
        try {
            List<Integer> sims = new ArrayList<>();
            for (int dial = 1; dial <= 4; dial++) {
                awaitDial(app, dial);
                sims.add(sim(phone, calls(app).get(dial - 1)));
                stall(app);
            }
            // Main once more within the budget of 1, then Backup 1 on SIM 2 and its own retry.
            assertEquals(List.of(1, 1, 2, 2), sims);
            AndroidEntries.await("the failure retry alarm", () -> AndroidEntries.hasAlarm(app, FailureRetryReceiver.class));
            Transaction failed = db.getTransaction(id);
            assertEquals(TransactionStatus.RETRY_WAIT, failed.status);
            assertEquals(1, failed.failureRetryCount);
            long wait = failed.processAfter - System.currentTimeMillis();
            assertTrue("retry after the 60 s set, was " + wait, wait > 55_000L && wait <= 60_000L);
            assertEquals(4, calls(app).size());
        } finally {
            processor.destroy();
        }
    }

    @Test
    public void aTransactionWhoseFinalSendWasAcceptedIsNeverDialledAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        phone.enableAccessibilityService(UssdAccessibilityService.class);
        PaidAccount.open(app);
        AppDatabase db = AppDatabase.get(app);
        calibratedOffer(db, 1);
        long first = pay(app, "SLH4QX7ZP4", "0712345678");
        ServiceController<TransactionProcessorService> processor =
                AndroidEntries.startRequestedService(app, TransactionProcessorService.class);
        try {
            // Proof of the final Send click, as the accessibility service records it.
            awaitDial(app, 1);
            TransactionEngine.markFinalActionIssued(app, first, System.currentTimeMillis());
            stall(app);
            awaitHeldForItsOutcome(app, first);

            // A row that recorded its submission while still Processing.
            long second = pay(app, "SLH4QX7ZP5", "0722333444");
            awaitDial(app, 2);
            Transaction submitted = db.getTransaction(second);
            submitted.submittedAt = System.currentTimeMillis();
            db.updateTransaction(submitted);
            stall(app);
            awaitHeldForItsOutcome(app, second);
            TransactionProcessorService.kick(app);
            pass(Duration.ofSeconds(3));
            assertEquals(2, calls(app).size());
        } finally {
            processor.destroy();
        }
    }

    /**
     * Waits for the row to be held as Submitted with its post-result cleanup, then ends the
     * cleanup as the accessibility service does once the carrier's window is gone.
     */
    private static void awaitHeldForItsOutcome(Application app, long id) throws InterruptedException {
        PostResultCleanupStore cleanup = new PostResultCleanupStore(app);
        AndroidEntries.await("the row to be held as Submitted", () -> cleanup.pending() && cleanup.transactionId() == id
                && AppDatabase.get(app).getTransaction(id).status == TransactionStatus.SUBMITTED);
        cleanup.clear();
    }

    /** An offer at Ksh 50 with a calibrated route on the SIM given for each route in turn. */
    private static Offer calibratedOffer(AppDatabase db, int... routeSims) {
        Offer offer = new Offer();
        offer.name = "1.5GB 3hrs";
        offer.price = 50;
        offer.mainUssd = ROUTE;
        offer.mainSimSlot = routeSims[0];
        if (routeSims.length > 1) {
            offer.backup1Ussd = ROUTE;
            offer.backup1SimSlot = routeSims[1];
        }
        db.saveOffer(offer);
        String snapshots = MenuMatcher.safaricomSnapshotsOnly(SCREENS);
        CalibrationRouteReconstructor.Result training = CalibrationRouteReconstructor.reconstruct(ROUTE, snapshots);
        assertTrue(training.reason, training.complete);
        for (int route = 0; route < routeSims.length; route++) {
            db.saveRouteTraining(offer.id, route, training.pre, training.post, snapshots);
        }
        return db.getOffer(offer.id);
    }

    private static String payment(String code, String number) {
        return code + " Confirmed. You have received Ksh50.00 from JOHN KAMAU " + number
                + " on 17/12/26 at 10:15 AM New M-PESA balance is Ksh1,250.00. Separate"
                + " personal and business funds through Pochi la Biashara on *334#.";
    }

    /** The payment as the SMS processor hands it to the engine; returns the stored row's id. */
    private static long pay(Application app, String code, String number) {
        MpesaParser.ParsedPayment payment = MpesaParser.parsePayment("MPESA", payment(code, number));
        payment.receivedAt = System.currentTimeMillis();
        TransactionEngine.handlePayment(app, payment);
        return AppDatabase.get(app).recent(1).get(0).id;
    }

    private static List<Intent> started(Application app) {
        List<Intent> processors = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (TransactionProcessorService.class.getName().equals(intent.getComponent().getClassName())) processors.add(intent);
        }
        return processors;
    }

    /** The SIM slot whose subscription the call was placed on. */
    private static int sim(Phone phone, ShadowTelecomManager.OutgoingCallRecord call) {
        int subscription = call.extras.getInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
        return subscription == phone.subscriptionId(2) ? 2 : subscription == phone.subscriptionId(1) ? 1 : -1;
    }

    private static List<ShadowTelecomManager.OutgoingCallRecord> calls(Application app) {
        ShadowTelecomManager telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
        return telecom.getAllOutgoingCalls();
    }

    /** Waits for this many USSD calls, the last one with its watchdog armed. */
    private static void awaitDial(Application app, int count) throws InterruptedException {
        AndroidEntries.await(count + " USSD calls", () -> {
            shadowOf(getMainLooper()).idle();
            return calls(app).size() >= count && AndroidEntries.hasAlarm(app, SessionWatchdogReceiver.class);
        });
    }

    /** The session stays on its opening screen past the watchdog's 120 s, then its alarm fires. */
    private static void stall(Context context) {
        context.getSharedPreferences("ussd_session", Context.MODE_PRIVATE).edit()
                .putLong("started_at", System.currentTimeMillis() - 3 * 60_000L).commit();
        AndroidEntries.fireAlarm(context, SessionWatchdogReceiver.class);
    }

    /** Lets time pass, and the processor's worker run what is due by then. */
    private static void pass(Duration time) {
        shadowOf(getMainLooper()).idleFor(time);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("BingwaTransactionProcessor".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(getMainLooper()).idle();
    }
}
