/*
 * Normal scans and submitted-confirmation scans share one RUNNING flag and one lastCompletedAt
 * timestamp. Normal scans are spaced at least 8 s apart and skipped while a live USSD runtime
 * exists. Submitted scans use a 1.5 s gap and look back only to shortly before the oldest
 * outstanding confirmation. A request made while a scan runs is dropped, not queued.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;

import com.brilanor.app.data.AppDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rescans the recent SMS inbox on a background worker and hands trusted Safaricom
 * outcome and commission messages to the transaction engine.
 */
public final class SafaricomInboxRecovery {
    private static final long NORMAL_REPEAT_MS = 8_000L;
    private static final long URGENT_REPEAT_MS = 1_500L;
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * Set by schedule before handing work to WORKER and cleared in the worker's finally block, so
     * at most one scan is queued or running.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BingwaSafaricomRecovery");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Written on the worker thread and read by callers. It starts at 0, so the first call always
     * passes the spacing check.
     */
    private static volatile long lastCompletedAt;

    private SafaricomInboxRecovery() {}

    /**
     * Only delegates, so the same spacing and running checks apply.
     */
    public static void recoverRecentOnce(Context context) {
        recoverRecent(context);
    }

    public static void recoverRecent(Context context) {
        schedule(context, false);
    }

    public static void recoverSubmittedNow(Context context) {
        schedule(context, true);
    }

    private static void schedule(Context context, boolean submittedRecovery) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // Normal scans yield to a live USSD runtime; submitted scans run regardless.
        if (!submittedRecovery && UssdLaunchPriorityWindow.isAnyLiveRuntime(app)) return;
        if (app.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return;
        long now = System.currentTimeMillis();
        long repeatMs = submittedRecovery ? URGENT_REPEAT_MS : NORMAL_REPEAT_MS;
        // The spacing check runs before the compare-and-set, so a throttled call never claims the
        // flag. With the last completion 5 s ago, a normal scan (8 s) is skipped but an urgent one
        // (1.5 s) proceeds.
        if (now - lastCompletedAt < repeatMs || !RUNNING.compareAndSet(false, true)) return;
        WORKER.execute(() -> {
            try {
                AppDatabase db = AppDatabase.get(app);
                long since;
                if (submittedRecovery) {
                    long oldestOutstanding = db.oldestOutstandingConfirmationAt();
                    // With nothing outstanding the scan ends here, and finally still stamps
                    // lastCompletedAt and clears RUNNING.
                    if (oldestOutstanding <= 0L) return;
                    // Example: with the oldest outstanding confirmation two hours old, the scan
                    // starts two hours and 60 s back. With one 30 hours old, the start is capped
                    // at 24 hours back.
                    since = Math.max(now - DAY_MS, oldestOutstanding - 60_000L);
                } else {
                    since = now - DAY_MS;
                }
                String[] projection = new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT};
                String[] args = new String[]{String.valueOf(since)};
                try (Cursor cursor = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                        projection, "date>=?", args, "date ASC")) {
                    if (cursor == null) return;
                    int addressIndex = cursor.getColumnIndex(Telephony.Sms.ADDRESS);
                    int bodyIndex = cursor.getColumnIndex(Telephony.Sms.BODY);
                    int dateIndex = cursor.getColumnIndex(Telephony.Sms.DATE);
                    int sentIndex = cursor.getColumnIndex(Telephony.Sms.DATE_SENT);
                    while (cursor.moveToNext()) {
                        String sender = addressIndex < 0 ? "" : cursor.getString(addressIndex);
                        String body = bodyIndex < 0 ? "" : cursor.getString(bodyIndex);
                        long receivedAt = dateIndex < 0 ? 0L : cursor.getLong(dateIndex);
                        long sentAt = sentIndex < 0 ? 0L : cursor.getLong(sentIndex);
                        // A positive DATE_SENT replaces the inbox date, so receivedAt carries the
                        // sender-side timestamp.
                        if (sentAt > 0L) receivedAt = sentAt;
                        if (body == null || body.trim().isEmpty()) continue;
                        if (MpesaParser.isTrustedSafaricomOutcome(sender, body)
                                || MpesaParser.isTrustedSafaricomCommissionReport(sender, body)) {
                            TransactionEngine.handleNonPaymentSms(app, sender, body, receivedAt);
                        }
                    }
                }
            } catch (Exception error) {
                CalibrationDiagnostics.record(app, "Safaricom confirmation inbox recovery failed", error);
            } finally {
                // This runs after failures as well, so a failed scan still holds off the next one
                // for the full spacing gap.
                lastCompletedAt = System.currentTimeMillis();
                RUNNING.set(false);
            }
        });
    }
}
