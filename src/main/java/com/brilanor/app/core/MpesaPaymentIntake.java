/*
 * Runs one M-Pesa SMS through parsing, the slot and type filters, a database duplicate claim, and
 * delivery, then returns an Outcome describing what happened. Steps run in a fixed order: parse,
 * filter, claim, an early chat-manager attempt when the payer number normalizes, contact
 * resolution, then delivery to CustomerBeChatManager or TransactionEngine. The method is
 * synchronized on the class, so concurrent callers such as live SMS receipt and inbox recovery are
 * handled one at a time. Failures after the claim are not rethrown. The payment is instead stored
 * as an UNRESOLVED_CUSTOMER transaction through recordUnresolved.
 */
package com.brilanor.app.core;

import android.content.Context;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

/** Takes an incoming M-Pesa SMS through parsing, filtering, de-duplication and delivery. */
public final class MpesaPaymentIntake {

    /**
     * PROCESSED means delivered. DUPLICATE means the claim was refused. UNRESOLVED_CUSTOMER means
     * the payment was stored for later handling. FILTERED means the settings rejected the slot or
     * type. NOT_PAYMENT means a null context or an unparsable SMS.
     */
    public enum Outcome {
        PROCESSED,
        DUPLICATE,
        UNRESOLVED_CUSTOMER,
        FILTERED,
        NOT_PAYMENT
    }

    private MpesaPaymentIntake() {}

    public static synchronized Outcome process(Context context, String sender, String smsBody,
            long receivedAt, int simSlot) {
        if (context == null) return Outcome.NOT_PAYMENT;
        Context appContext = context.getApplicationContext();
        AppSettings settings = new AppSettings(appContext);
        MpesaParser.ParsedPayment parsed = MpesaParser.parsePayment(sender, smsBody);
        // Returns before any settings check or database write.
        if (parsed == null) return Outcome.NOT_PAYMENT;
        // Filtering happens before the claim, so a filtered SMS leaves no claim behind and a later
        // call evaluates it afresh.
        if (!settings.acceptsMpesaSlot(simSlot)
                || !settings.acceptsMpesaType(MpesaParser.paymentType(smsBody))) {
            return Outcome.FILTERED;
        }
        // A non-positive receipt time is replaced by the current time.
        parsed.receivedAt = receivedAt <= 0L ? System.currentTimeMillis() : receivedAt;

        AppDatabase database = AppDatabase.get(appContext);
        String deliveryKey = SmsFingerprint.stableKey(sender, smsBody);
        String semanticKey = SmsFingerprint.key(sender, smsBody);
        // Both fingerprints go to the database claim. Once a message is claimed, every later call
        // for it, including an inbox recovery pass, returns DUPLICATE.
        if (!database.claimIncomingPayment(deliveryKey, semanticKey)) {
            return Outcome.DUPLICATE;
        }

        // The chat manager gets the first chance, with the raw parsed payment, only when the payer
        // number normalizes to something non-empty. If it declines, control falls through to
        // contact resolution.
        if (!PhoneNumbers.normalize(parsed.number).isEmpty()) {
            try {
                ContactAutoSaver.enqueue(appContext, parsed);
                if (CustomerBeChatManager.handlePayment(appContext, parsed)) {
                    return Outcome.PROCESSED;
                }
            } catch (Throwable chatFailure) {
                // Checks for an existing transaction first, so a row already written for this
                // message is not stored twice.
                if (!database.hasTransactionForMpesaMessage(parsed.message)) {
                    recordUnresolved(database, parsed,
                            "Customer-BE payment ownership was retained after an intake interruption");
                }
                settings.noteSms("Customer-BE payment ownership was retained after an intake interruption");
                AppEvents.notifyChanged(appContext);
                return Outcome.UNRESOLVED_CUSTOMER;
            }
        }

        MpesaContactResolver.Resolution resolution =
                MpesaContactResolver.resolve(appContext, parsed);
        if (!resolution.resolved()) {
            // recordUnresolved returns -1 when it stores nothing. The 334 recovery queue is only
            // given a positive row id.
            long recordId = recordUnresolved(database, parsed, resolution.reason);
            settings.noteSms("M-Pesa payment retained safely: " + resolution.reason);
            if (recordId > 0L) {
                Mpesa334RecoveryManager.enqueueIfEligible(appContext, parsed,
                        resolution.reason, simSlot, recordId);
            }
            AppEvents.notifyChanged(appContext);
            return Outcome.UNRESOLVED_CUSTOMER;
        }

        // Delivery uses the resolver's payment, not the parsed one.
        MpesaParser.ParsedPayment deliveryTarget = resolution.payment;
        try {
            ContactAutoSaver.enqueue(appContext, deliveryTarget);
            // TransactionEngine runs only when the chat manager declines the payment.
            if (!CustomerBeChatManager.handlePayment(appContext, deliveryTarget)) {
                TransactionEngine.handlePayment(appContext, deliveryTarget);
            }
            return Outcome.PROCESSED;
        } catch (Throwable deliveryFailure) {
            if (!database.hasTransactionForMpesaMessage(deliveryTarget.message)) {
                recordUnresolved(database, deliveryTarget,
                        "Transaction intake was interrupted; payment retained for Retry");
            }
            settings.noteSms("M-Pesa payment was retained after an internal intake interruption");
            AppEvents.notifyChanged(appContext);
            return Outcome.UNRESOLVED_CUSTOMER;
        }
    }

    /**
     * Returns the inserted row id. It returns -1 when the database or payment is null, or when a
     * transaction already exists for the same message text.
     */
    private static long recordUnresolved(AppDatabase database,
            MpesaParser.ParsedPayment parsed, String reason) {
        if (database == null || parsed == null) return -1L;
        if (database.hasTransactionForMpesaMessage(parsed.message)) return -1L;
        Transaction retained = new Transaction();
        // A blank name becomes "Customer". The number prefers the masked form, falls back to the
        // raw one, and ends as "" when both are null.
        retained.payerName = parsed.name == null || parsed.name.trim().isEmpty()
                ? "Customer" : parsed.name;
        retained.payerNumber = parsed.maskedNumber == null || parsed.maskedNumber.trim().isEmpty()
                ? parsed.number : parsed.maskedNumber;
        retained.payerNumber = retained.payerNumber == null ? "" : retained.payerNumber;
        retained.recipientNumber = retained.payerNumber;
        retained.amount = parsed.amount;
        retained.status = TransactionStatus.UNRESOLVED_CUSTOMER;
        retained.mpesaMessage = parsed.message == null ? "" : parsed.message;
        // A blank reason is replaced by a default. Any other reason is trimmed.
        retained.reason = reason == null || reason.trim().isEmpty()
                ? "Customer number could not be resolved safely" : reason.trim();
        retained.createdAt = parsed.receivedAt > 0L ? parsed.receivedAt : System.currentTimeMillis();
        retained.processAfter = 0L;
        return database.insertTransaction(retained);
    }
}
