/*
 * Checks the session watchdog on a USSD session stuck waiting for its confirming SMS. A PROCESSING
 * row gets a runtime session in phase WAIT_SMS, the session's start is backdated three minutes,
 * and the watchdog alarm is scheduled for 120 s and fired. Once the session mode is MODE_NONE, the
 * row must be SUBMITTED rather than sent back to the queue, with a processAfter set. The
 * post-result cleanup store must also point at that row.
 */
package com.brilanor.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.SessionWatchdog;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionWatchdogReceiverTest {
    @Test
    public void watchdogEndsAStuckSmsWaitWithoutReplayingThePurchase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.get(app);
        UssdSessionStore session = new UssdSessionStore(app);

        long waitingSms = processing(db);
        session.tryStartRuntime(waitingSms, 1, 0);
        session.setPhase("WAIT_SMS");
        fireWatchdogThreeMinutesOn(app, session);
        Transaction submitted = db.getTransaction(waitingSms);
        assertEquals(TransactionStatus.SUBMITTED, submitted.status);
        // A positive processAfter shows the watchdog gave the submitted row a later due time, not
        // just a new status.
        assertTrue(submitted.processAfter > 0L);
        assertEquals(waitingSms, new PostResultCleanupStore(app).transactionId());
    }

    private static long processing(AppDatabase db) {
        Transaction tx = new Transaction();
        tx.offerId = 1;
        tx.recipientNumber = "0712345678";
        tx.amount = 19;
        tx.status = TransactionStatus.PROCESSING;
        tx.ussdStartedAt = System.currentTimeMillis();
        return db.insertTransaction(tx);
    }

    /** The session started three minutes before the watchdog alarm fires. */
    private static void fireWatchdogThreeMinutesOn(Context context, UssdSessionStore session) throws Exception {
        // Writes started_at straight into the "ussd_session" preferences. Three minutes back is
        // past the 120 s timeout scheduled next, and commit() stores it before the alarm fires.
        context.getSharedPreferences("ussd_session", Context.MODE_PRIVATE).edit()
                .putLong("started_at", System.currentTimeMillis() - 3 * 60_000L).commit();
        // Scheduling first arms the watchdog alarm that fireAlarm then triggers.
        SessionWatchdog.schedule(context, 120_000L);
        AndroidEntries.fireAlarm(context, SessionWatchdogReceiver.class);
        // Waits for the receiver to end the session before the row and cleanup store are read.
        AndroidEntries.await("the watchdog to end the session", () -> UssdSessionStore.MODE_NONE.equals(session.mode()));
    }
}
