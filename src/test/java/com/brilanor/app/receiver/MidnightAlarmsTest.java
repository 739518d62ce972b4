/*
 * Tests the two midnight alarms against rows stored with chosen statuses, amounts and creation
 * times, with automation switched on in setUp. Each test fires one receiver's alarm and then waits
 * until settings record today's day key as the last midnight cleanup day, which marks the
 * background work as done. The midnight alarm requeues ALREADY_RECOMMENDED rows whose amount is
 * not excluded, resets their routeAttempt, and arms itself for the next midnight. The cleanup
 * alarm deletes an old FAILED row, releases an old held row to QUEUED, and keeps today's SUCCESS
 * row.
 */
package com.brilanor.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.DailyStatisticsPolicy;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidnightAlarmsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private Application app;
    private AppDatabase db;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.get(app);
        settings = new AppSettings(app);
        settings.setEnabled(true);
    }

    @Test
    public void midnightAlarmRequeuesAlreadyRecommendedRowsExceptTheExcludedAmounts() throws Exception {
        // The excluded amounts are given as text. With "50", the Ksh 50 row must stay untouched
        // while the Ksh 19 row is retried.
        settings.setMidnightRetryExcludedAmounts("50");
        // Both rows were created an hour ago (3,600,000 ms). The helper sets their processAfter to
        // that same time, so both are already due.
        long retried = row(TransactionStatus.ALREADY_RECOMMENDED, 19, System.currentTimeMillis() - 3_600_000L);
        long excluded = row(TransactionStatus.ALREADY_RECOMMENDED, 50, System.currentTimeMillis() - 3_600_000L);

        AndroidEntries.fireAlarm(app, MidnightReceiver.class);
        awaitCleanup();

        assertEquals(TransactionStatus.QUEUED, db.getTransaction(retried).status);
        // The helper stores routeAttempt as 2, so reading 0 shows that the requeue reset it.
        assertEquals(0, db.getTransaction(retried).routeAttempt);
        assertEquals(TransactionStatus.ALREADY_RECOMMENDED, db.getTransaction(excluded).status);
        // The alarm chain goes on to the next midnight.
        assertTrue(AndroidEntries.hasAlarm(app, MidnightReceiver.class));
    }

    @Test
    public void cleanupAlarmDeletesFinishedRowsOfEarlierDaysOnly() throws Exception {
        // Two days back puts these rows on an earlier day whatever the hour the test runs.
        long old = System.currentTimeMillis() - 2 * DAY;
        long oldFailure = row(TransactionStatus.FAILED, 19, old);
        long oldWaiting = row(TransactionStatus.ALREADY_RECOMMENDED, 19, old);
        long today = row(TransactionStatus.SUCCESS, 19, System.currentTimeMillis());

        AndroidEntries.fireAlarm(app, MidnightCleanupReceiver.class);
        awaitCleanup();

        assertNull(db.getTransaction(oldFailure));
        // A held row is never deleted: the cleanup pass releases it when due.
        assertEquals(TransactionStatus.QUEUED, db.getTransaction(oldWaiting).status);
        assertEquals(TransactionStatus.SUCCESS, db.getTransaction(today).status);
    }

    private long row(TransactionStatus status, double amount, long createdAt) {
        Transaction tx = new Transaction();
        tx.offerId = 1;
        tx.recipientNumber = "0712345678";
        tx.amount = amount;
        tx.status = status;
        tx.createdAt = createdAt;
        // A non-zero routeAttempt gives the midnight requeue something visible to reset.
        tx.routeAttempt = 2;
        // Only ALREADY_RECOMMENDED rows get a processAfter, equal to createdAt so they are due at
        // once. Every other status keeps 0.
        tx.processAfter = status == TransactionStatus.ALREADY_RECOMMENDED ? createdAt : 0L;
        return db.insertTransaction(tx);
    }

    private void awaitCleanup() throws InterruptedException {
        // The day key is computed once before waiting, the same way the cleanup stamps it. The
        // wait ends when the two keys match.
        String today = DailyStatisticsPolicy.dayKey(System.currentTimeMillis());
        AndroidEntries.await("the midnight cleanup", () -> today.equals(settings.midnightCleanupLastDay()));
    }
}
