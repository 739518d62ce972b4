/*
 * Drives the 334 recovery flow for masked received payments in three stages. enqueueIfEligible
 * checks settings, the matching offer and Mpesa334ConsentPolicy, stores a pending request row and
 * calls reconcilePending, which expires stale rows and forwards at most one pending original
 * receipt per call by SMS on the SIM it arrived on. handleIncomingSms matches replies from the 334
 * sender by their result code, records approval or decline, and on approval retries the held
 * transaction through TransactionEngine. approvedNumberForTransaction later reads the approved
 * full number back, only when the payment's original code and the stored mask still agree.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Mpesa334Request;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;

import java.util.ArrayList;

/**
 * Coordinates the permitted original-receipt handoff to Safaricom 334.
 */
public final class Mpesa334RecoveryManager {
    /**
     * Destination address for every forwarded original receipt.
     */
    private static final String SHORTCODE = "334";

    private Mpesa334RecoveryManager() { }

    public static void enqueueIfEligible(Context context,
                                         MpesaParser.ParsedPayment payment,
                                         String routingNote,
                                         int sourceSlot,
                                         long transactionId) {
        // The transaction id must be positive because the stored request points back to it for
        // later status updates and retries.
        if (context == null || payment == null || transactionId <= 0L) return;
        Context app = context.getApplicationContext();
        AppSettings settings = new AppSettings(app);
        // Both the recovery setting and received-money processing must be on before any lookup or
        // row is created.
        if (!settings.autoRecoverMaskedSendMoney334() || !settings.processReceivedMoney()) return;
        AppDatabase db = AppDatabase.get(app);
        // The offer is found by payment amount; a missing or inactive offer makes the policy check
        // fail.
        Offer offer = db.findOfferByPrice(payment.amount);
        long nowMillis = System.currentTimeMillis();
        boolean target = Mpesa334ConsentPolicy.eligibleForAutomaticRequest(
                MpesaParser.paymentType(payment.message),
                payment.maskedNumber,
                routingNote,
                offer != null && offer.active,
                sourceSlot,
                payment.receivedAt,
                nowMillis);
        if (!target) return;
        // Permissions are checked before a row is created, so no request is queued that
        // reconcilePending could never send; only a note is left.
        if (app.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            settings.noteSms("Masked Send Money matched an offer, but 334 recovery needs SMS and Phone permissions");
            return;
        }
        // This code is what handleIncomingSms later looks up with mpesa334RequestByCode, so a
        // receipt without it cannot be matched to a reply.
        String mpesaCode = Mpesa334ConsentPolicy.originalTransactionCode(payment.message);
        if (mpesaCode.isEmpty()) {
            settings.noteSms("Masked Send Money matched an offer, but its M-Pesa transaction ID could not be verified for 334");
            return;
        }
        // The stored creation time is what reconcilePending measures the 24-hour window from.
        long requestId = db.createMpesa334Request(transactionId, mpesaCode, payment.maskedNumber,
                payment.name, payment.amount, sourceSlot, payment.message,
                payment.receivedAt > 0L ? payment.receivedAt : nowMillis);
        // A non-positive id means no row was created, so nothing is sent or noted.
        if (requestId <= 0L) return;
        settings.noteSms("Masked Send Money held safely • Safaricom 334 consent recovery queued");
        BingwaMonitorService.start(app);
        // Tries to send right away instead of waiting for a later call.
        reconcilePending(app);
    }

    public static void reconcilePending(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        AppSettings settings = new AppSettings(app);
        AppDatabase db = AppDatabase.get(app);
        long nowMillis = System.currentTimeMillis();
        // Expiry runs before the setting and busy checks, so stale rows age out on every call even
        // when nothing is sent.
        db.expireMpesa334Requests(nowMillis);
        // While any USSD operation is busy the rows stay pending for a later call.
        if (!settings.autoRecoverMaskedSendMoney334() || UssdOperationCoordinator.isAnyUssdBusy(app)) return;
        if (app.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Reads up to three pending rows; rows past 24 hours are marked EXPIRED and skipped, and
        // the first row still in the window is sent or failed before the method returns. Example:
        // rows aged 25 h and 3 h give one EXPIRED and one send.
        for (Mpesa334Request request : db.listPendingMpesa334Requests(3)) {
            if (request == null) continue;
            if (nowMillis - request.createdAt > Mpesa334ConsentPolicy.ORIGINAL_FORWARD_WINDOW_MS) {
                db.markMpesa334Terminal(request.id, "EXPIRED",
                        "The 24-hour Safaricom forwarding window expired", nowMillis);
                continue;
            }
            if (sendOriginalTo334(app, request)) {
                // Records the send time and a reply deadline two hours later.
                db.markMpesa334Requested(request.id, nowMillis,
                        nowMillis + Mpesa334ConsentPolicy.CONSENT_RESPONSE_WINDOW_MS);
                Transaction held = db.getTransaction(request.transactionId);
                // The status stays UNRESOLVED_CUSTOMER and only its note changes; a transaction
                // that has already left that status is not touched.
                if (held != null && held.status == TransactionStatus.UNRESOLVED_CUSTOMER) {
                    db.updateStatus(held.id, TransactionStatus.UNRESOLVED_CUSTOMER,
                            "Masked Send Money matches an active offer • original receipt sent to Safaricom 334 • waiting for sender consent");
                }
                settings.noteSms("Original M-Pesa receipt forwarded silently to 334 • waiting for sender consent");
            } else {
                // A failed send is terminal; the row is not retried on later calls.
                db.markMpesa334Terminal(request.id, "SEND_FAILED",
                        "Android could not submit the 334 request safely", nowMillis);
                Transaction held = db.getTransaction(request.transactionId);
                if (held != null && held.status == TransactionStatus.UNRESOLVED_CUSTOMER) {
                    db.updateStatus(held.id, TransactionStatus.UNRESOLVED_CUSTOMER,
                            "Safaricom 334 recovery could not be submitted safely • transaction remains held");
                }
                settings.noteSms("Safaricom 334 recovery could not be submitted safely; original transaction remains Unresolved customer");
            }
            // Listeners are notified after either outcome, before the early return.
            AppEvents.notifyChanged(app);
            // Only one request is submitted per pass.
            return;
        }
    }

    public static boolean handleIncomingSms(Context context,
                                            String sender,
                                            String message,
                                            int slot,
                                            long receivedAt) {
        if (context == null || message == null || message.trim().isEmpty()) return false;
        Context app = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(app);
        // The message's own timestamp stands in for now, so expiry and status stamps follow
        // delivery time.
        long nowMillis = receivedAt > 0L ? receivedAt : System.currentTimeMillis();
        // Expiry runs before the sender check, so any incoming SMS ages out requests.
        db.expireMpesa334Requests(nowMillis);
        // Returning false tells the caller this message was not handled here.
        if (!Mpesa334ConsentPolicy.trustedResponseSender(sender)) return false;

        String code = Mpesa334ConsentPolicy.resultTransactionCode(message);
        if (code.isEmpty()) {
            // An acknowledgement is consumed only while some request is waiting; otherwise it
            // falls through as unhandled.
            if (Mpesa334ConsentPolicy.isAcknowledgementMessage(message)
                    && db.hasWaitingMpesa334Request()) {
                new AppSettings(app).noteSms("Safaricom 334 request acknowledged • waiting for sender consent");
                return true;
            }
            return false;
        }

        Mpesa334Request request = db.mpesa334RequestByCode(code);
        if (request == null) return false;
        // The SIM check applies only when both slots are known (above 0); a reply on a different
        // SIM is consumed without changing the request.
        if (slot > 0 && request.sourceSlot > 0 && slot != request.sourceSlot) {
            new AppSettings(app).noteSms("Ignored a 334 response delivered on the wrong SIM");
            return true;
        }

        if (Mpesa334ConsentPolicy.isApprovalMessage(message)) {
            // The approved number must fit the mask stored with the request, not any mask in the
            // reply.
            String approved = Mpesa334ConsentPolicy.approvedNumber(message, request.maskedNumber);
            if (approved.isEmpty()) {
                new AppSettings(app).noteSms("Safaricom 334 approval arrived, but its number did not match the original masked digits; transaction remains held");
                return true;
            }
            // If the database refuses the approval the message is still consumed, but no retry
            // runs.
            if (!db.markMpesa334Approved(request.id, approved, nowMillis)) return true;
            Transaction held = db.getTransaction(request.transactionId);
            if (held != null && held.status == TransactionStatus.UNRESOLVED_CUSTOMER) {
                // The retry result text is appended to the note shown to the user.
                String status = TransactionEngine.retryTransaction(app, held);
                new AppSettings(app).noteSms("Safaricom 334 consent approved • " + status);
                AppEvents.notifyChanged(app);
            }
            return true;
        }

        // Decline is tested only after approval, so a reply that satisfies both is treated as an
        // approval.
        if (Mpesa334ConsentPolicy.isDeclineOrNoResponseMessage(message)) {
            db.markMpesa334Terminal(request.id, "DECLINED",
                    "Sender declined or did not approve Safaricom 334 disclosure", nowMillis);
            Transaction held = db.getTransaction(request.transactionId);
            if (held != null && held.status == TransactionStatus.UNRESOLVED_CUSTOMER) {
                db.updateStatus(held.id, TransactionStatus.UNRESOLVED_CUSTOMER,
                        "Safaricom 334 consent was not approved • transaction remains held safely");
            }
            new AppSettings(app).noteSms("Safaricom 334 consent was not approved • transaction remains Unresolved customer");
            AppEvents.notifyChanged(app);
            return true;
        }
        // A reply with a known code that is neither approval nor decline is left unhandled.
        return false;
    }

    public static String approvedNumberForTransaction(Context context,
                                                      long transactionId,
                                                      MpesaParser.ParsedPayment payment) {
        if (context == null || transactionId <= 0L || payment == null) return "";
        // Only a request already marked approved for this transaction can supply a number.
        Mpesa334Request request = AppDatabase.get(context).approvedMpesa334RequestForTransaction(transactionId);
        if (request == null) return "";
        String code = Mpesa334ConsentPolicy.originalTransactionCode(payment.message);
        // The current payment's original code must equal the stored code, ignoring case, so an
        // approval cannot be applied to a different receipt.
        if (code.isEmpty() || !code.equalsIgnoreCase(request.mpesaCode)) return "";
        String number = PhoneNumbers.normalize(request.fullNumber);
        // The stored number is normalized and checked against the stored mask again before use.
        return !number.isEmpty() && PhoneNumbers.maskedReferenceMatches(request.maskedNumber, number)
                ? number
                : "";
    }

    private static boolean sendOriginalTo334(Context context, Mpesa334Request request) {
        try {
            // A slot without a subscription id means the receipt cannot go out on the SIM it
            // arrived on, so nothing is sent.
            int subscriptionId = SimTools.subscriptionIdForSlot(context, request.sourceSlot);
            if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) return false;
            // The default manager is kept only if the per-subscription lookup throws.
            SmsManager manager = context.getSystemService(SmsManager.class);
            try {
                manager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            } catch (Throwable ignored) {
                // Fall back to the default SMS manager.
            }
            if (manager == null) return false;
            String body = request.originalMessage == null ? "" : request.originalMessage.trim();
            if (body.isEmpty()) return false;
            // Long bodies are split and sent as multipart; no sent or delivery intents are passed,
            // so true means only that submission did not throw.
            ArrayList<String> parts = manager.divideMessage(body);
            if (parts != null && parts.size() > 1) {
                manager.sendMultipartTextMessage(SHORTCODE, null, parts, null, null);
            } else {
                manager.sendTextMessage(SHORTCODE, null, body, null, null);
            }
            return true;
        } catch (Throwable ignored) {
            // Any failure returns false, which reconcilePending records as SEND_FAILED.
            return false;
        }
    }
}
