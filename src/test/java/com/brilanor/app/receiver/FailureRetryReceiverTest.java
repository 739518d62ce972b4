/*
 * Tests the failure-retry alarm end to end. Two RETRY_WAIT rows are stored, due one and two hours
 * ahead, and the scheduler arms its alarm. The first row's processAfter is then moved into the
 * past to stand for the hour going by. Firing the alarm must move only the due row to QUEUED,
 * leave the later row waiting, start the monitor service, and arm the alarm again for the row
 * still waiting.
 */
package com.brilanor.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.PaidAccount;
import com.brilanor.app.core.FailureRetryScheduler;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FailureRetryReceiverTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    @Test
    public void retryAlarmQueuesTheDueRetryAndRearmsForTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.get(app);
        long now = System.currentTimeMillis();
        PaidAccount.open(app);
        Transaction first = retryWait(db, now + HOUR);
        Transaction second = retryWait(db, now + 2 * HOUR);
        FailureRetryScheduler.schedule(app);

        // An hour on, the first retry is due when the alarm fires.
        first.processAfter = System.currentTimeMillis() - 1_000L;
        db.updateTransaction(first);
        ShadowApplication shadowApp = shadowOf(app);
        // Clearing the started services first means getNextStartedService returns the service
        // started by the alarm, not one started during setup.
        shadowApp.clearStartedServices();
        AndroidEntries.fireAlarm(app, FailureRetryReceiver.class);
        // Waiting for the rearmed alarm also gives the receiver's work time to finish before the
        // two rows are read.
        AndroidEntries.await("the retry alarm to be rearmed", () -> AndroidEntries.hasAlarm(app, FailureRetryReceiver.class));

        assertEquals(TransactionStatus.QUEUED, db.getTransaction(first.id).status);
        assertEquals(TransactionStatus.RETRY_WAIT, db.getTransaction(second.id).status);
        // The released retry wakes the payment monitor.
        Intent started = shadowApp.getNextStartedService();
        assertNotNull(started);
        assertEquals(BingwaMonitorService.class.getName(), started.getComponent().getClassName());
    }

    private static Transaction retryWait(AppDatabase db, long due) {
        Transaction tx = new Transaction();
        tx.offerId = 1;
        tx.recipientNumber = "0712345678";
        tx.amount = 19;
        tx.status = TransactionStatus.RETRY_WAIT;
        tx.processAfter = due;
        db.insertTransaction(tx);
        return tx;
    }
}
