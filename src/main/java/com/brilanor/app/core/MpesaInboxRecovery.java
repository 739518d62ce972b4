/*
 * Scans the SMS inbox from a start time forward, oldest first, and passes each message that looks
 * like an M-Pesa payment to MpesaPaymentIntake.process, tallying the outcomes in a RecoveryResult.
 * recoverToday works on a background thread: it waits until no USSD runtime is live, scans from
 * the start of today, broadcasts a change and reports the counts through Callback.
 * recoverRecentNow works on the caller's thread and returns an empty result, without waiting,
 * while a USSD runtime is live. Both share recoverSinceNow, which reports a missing permission, an
 * absent cursor or a thrown exception through the result's error string.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;

/**
 * Recovers M-Pesa payment messages from the SMS inbox.
 *
 * <p>Only inbox messages that look like M-Pesa payments are handed to
 * {@link MpesaPaymentIntake}; other SMS are skipped.</p>
 */
public final class MpesaInboxRecovery {

    /**
     * The counts arrive in RecoveryResult order: recovered, alreadyKnown, notMatched. The error is
     * empty unless the pass stopped early.
     */
    public interface Callback {
        void onFinished(int recovered, int duplicates, int unmatched, String error);
    }

    public static final class RecoveryResult {
        public int recovered;
        public int alreadyKnown;
        public int notMatched;
        public String error = "";
    }

    private MpesaInboxRecovery() {}

    public static void recoverToday(Context context, Callback callback) {
        Context appContext = context.getApplicationContext();
        Thread worker = new Thread(() -> {
            // Polls every 250 ms so the inbox pass never overlaps a live USSD runtime. An
            // interrupt ends the thread without calling the callback.
            while (UssdLaunchPriorityWindow.isAnyLiveRuntime(appContext)) {
                try { Thread.sleep(250L); }
                catch (InterruptedException exception) { Thread.currentThread().interrupt(); return; }
            }
            RecoveryResult result = recoverSinceNow(appContext, TimeUtils.startOfToday());
            // Runs even when the result carries an error, and before the callback.
            AppEvents.notifyChanged(appContext);
            // The callback runs on the worker thread, not on the caller's thread.
            if (callback != null) {
                callback.onFinished(result.recovered, result.alreadyKnown,
                        result.notMatched, result.error);
            }
        }, "BingwaMpesaRecovery");
        worker.start();
    }

    /**
     * One inbox pass over a short recent window, bounded to between 30 seconds and 30 minutes.
     * Skipped while a USSD runtime is live.
     */
    public static RecoveryResult recoverRecentNow(Context context, long lookbackMillis) {
        Context appContext = context.getApplicationContext();
        if (UssdLaunchPriorityWindow.isAnyLiveRuntime(appContext)) {
            return new RecoveryResult();
        }
        // Clamps the lookback to the range 30 s to 30 min. For example, 10_000 becomes 30_000,
        // 3_600_000 becomes 1_800_000, and 300_000 stays as it is.
        long bounded = Math.max(30_000L, Math.min(30 * 60_000L, lookbackMillis));
        return recoverSinceNow(appContext, System.currentTimeMillis() - bounded);
    }

    private static RecoveryResult recoverSinceNow(Context context, long fromMillis) {
        RecoveryResult result = new RecoveryResult();
        // Without READ_SMS the inbox is not queried, and every count stays zero.
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            result.error = "SMS inbox permission is not allowed.";
            return result;
        }

        String selection = "date>=?";
        // A negative start is clamped to 0, which selects every inbox message.
        String[] args = {String.valueOf(Math.max(0L, fromMillis))};
        // sub_id is not a Telephony.Sms constant. It is read to map each message to a SIM slot.
        String[] columns = {Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, "sub_id"};
        // The resource form closes the cursor on every path. The catch below also receives
        // exceptions thrown while the query itself runs.
        try (Cursor cursor = queryInbox(context, columns, selection, args)) {
            if (cursor == null) {
                result.error = "The phone did not return SMS inbox data.";
                return result;
            }
            // getColumnIndex returns -1 for an absent column, as with sub_id after the fallback
            // query, so each read below checks its index first.
            int addressIndex = cursor.getColumnIndex(Telephony.Sms.ADDRESS);
            int bodyIndex = cursor.getColumnIndex(Telephony.Sms.BODY);
            int dateIndex = cursor.getColumnIndex(Telephony.Sms.DATE);
            int subIdIndex = cursor.getColumnIndex("sub_id");
            // The subscription column is looked up under a second name when sub_id is absent.
            if (subIdIndex < 0) subIdIndex = cursor.getColumnIndex("subscription_id");
            AppSettings settings = new AppSettings(context);
            while (cursor.moveToNext()) {
                String sender = addressIndex >= 0 ? cursor.getString(addressIndex) : "";
                String body = bodyIndex >= 0 ? cursor.getString(bodyIndex) : "";
                if (!MpesaParser.looksLikeMpesaPayment(sender, body)) continue;
                // Without a subscription column, the message is treated as arriving on slot 0.
                int subId = subIdIndex >= 0 ? cursor.getInt(subIdIndex) : 0;
                int simSlot = subIdIndex >= 0
                        ? SimTools.slotForSubscriptionId(context, subId) : 0;
                // A missing date column makes the message count as received now.
                long timestamp = dateIndex >= 0 ? cursor.getLong(dateIndex)
                        : System.currentTimeMillis();
                MpesaPaymentIntake.Outcome outcome = MpesaPaymentIntake.process(context,
                        sender, body, timestamp, simSlot);
                // UNRESOLVED_CUSTOMER counts as recovered because intake stored the payment.
                // NOT_PAYMENT, which follows when parsing fails despite the quick check, counts as
                // notMatched only if the slot and payment type would have passed the settings.
                // FILTERED is counted nowhere.
                if (outcome == MpesaPaymentIntake.Outcome.PROCESSED
                        || outcome == MpesaPaymentIntake.Outcome.UNRESOLVED_CUSTOMER) result.recovered++;
                else if (outcome == MpesaPaymentIntake.Outcome.DUPLICATE) result.alreadyKnown++;
                else if (outcome == MpesaPaymentIntake.Outcome.NOT_PAYMENT
                        && settings.acceptsMpesaSlot(simSlot)
                        && settings.acceptsMpesaType(MpesaParser.paymentType(body))) result.notMatched++;
            }
            return result;
        } catch (Exception exception) {
            // Falls back to the exception's class name, so the error string is never null.
            result.error = exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage();
            return result;
        }
    }

    /**
     * Sorting by date ascending hands the oldest messages to intake first.
     */
    private static Cursor queryInbox(Context context, String[] columns, String selection,
            String[] arguments) {
        try {
            return context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                    columns, selection, arguments, Telephony.Sms.DATE + " ASC");
        } catch (Throwable ignored) {
            // The provider may reject the sub_id column; retry with the basic columns only.
            String[] fallback = {Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE};
            // The retry is not guarded. If it also throws, the exception reaches recoverSinceNow's
            // catch.
            return context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                    fallback, selection, arguments, Telephony.Sms.DATE + " ASC");
        }
    }
}
