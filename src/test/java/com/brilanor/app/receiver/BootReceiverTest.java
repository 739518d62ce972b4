/*
 * Robolectric tests of what a boot broadcast does to a PROCESSING row whose USSD session from
 * before the restart is still recorded in UssdSessionStore. Each case inserts such a row, starts a
 * runtime session for it, sets how far that session got, and then broadcasts
 * ACTION_BOOT_COMPLETED. A session that reached the SMS wait, or whose final action was marked
 * submitted, leaves its row SUBMITTED. A session stopped earlier puts the row back to PENDING
 * under the off-hold policy. In each case the stored session mode ends as MODE_NONE.
 */
package com.brilanor.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brilanor.app.core.PendingRecoveryPolicy;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone restarts while a USSD session of the previous process is recorded. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;
    private AppDatabase db;
    private UssdSessionStore session;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.get(app);
        session = new UssdSessionStore(app);
    }

    @Test
    public void sessionThatReachedTheCarrierIsHeldSubmittedNeverReplayed() {
        // First case: only the WAIT_SMS phase marks this session as having reached the carrier,
        // and no action is recorded.
        long waitingSms = processing();
        session.tryStartRuntime(waitingSms, 1, 0);
        session.setPhase("WAIT_SMS");
        boot();
        assertEquals(TransactionStatus.SUBMITTED, db.getTransaction(waitingSms).status);
        assertEquals(UssdSessionStore.MODE_NONE, session.mode());

        // Second case reuses the store that the first boot reset to MODE_NONE. Here beginAction
        // plus markActionSubmitted record the final click, and the held row must also carry a
        // submittedAt stamp.
        long finalClick = processing();
        session.tryStartRuntime(finalClick, 1, 0);
        session.beginAction("send", "1", "WAIT_SMS", 3, "", UssdSessionStore.KEYWORD_NONE);
        session.markActionSubmitted();
        boot();
        Transaction held = db.getTransaction(finalClick);
        assertEquals(TransactionStatus.SUBMITTED, held.status);
        assertTrue(held.submittedAt > 0L);
        assertEquals(UssdSessionStore.MODE_NONE, session.mode());
    }

    @Test
    public void sessionBeforeTheFinalSendReturnsItsTransactionToPending() {
        // Automation is off: the row is held until it is switched on.
        long running = processing();
        // Neither a phase nor an action is set, so the session is still before the final send.
        session.tryStartRuntime(running, 1, 0);
        boot();
        Transaction held = db.getTransaction(running);
        assertEquals(TransactionStatus.PENDING, held.status);
        assertEquals(PendingRecoveryPolicy.POLICY_OFF_HOLD, held.pendingPolicy);
        assertEquals(UssdSessionStore.MODE_NONE, session.mode());
    }

    /** Dialled five minutes before the restart and not touched since. */
    private long processing() {
        Transaction tx = new Transaction();
        tx.offerId = 1;
        tx.recipientNumber = "0712345678";
        tx.amount = 19;
        tx.status = TransactionStatus.PROCESSING;
        tx.createdAt = System.currentTimeMillis() - 5 * 60_000L;
        tx.ussdStartedAt = tx.createdAt;
        return db.insertTransaction(tx);
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery. Idling the main looper runs the receiver, so the row
        // and session are updated before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
