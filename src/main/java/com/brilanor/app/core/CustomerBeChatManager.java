/*
 * Runs each customer's chat-request lifecycle over SMS. A message naming a recipient creates a
 * waiting request and sends a payment prompt. A payment that arrives within the window becomes a
 * queued transaction bound to the request. Submitted and terminal transaction outcomes then send
 * the customer a reply and remove the request, while the expiry and cancel paths clear waiting
 * requests. Every public method is static synchronized, so calls run one at a time within the
 * process. Replies that might repeat are guarded by processed-SMS markers keyed by transaction id,
 * and a failed send leaves the request in place for a later call to retry.
 */
package com.brilanor.app.core;

import android.content.Context;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.CustomerBeRequest;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;

import java.util.List;

public final class CustomerBeChatManager {
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    public static final long PAYMENT_WINDOW_MS = 5L * 60L * 1000L;
    public static final String SUBMITTED_REPLY = "PURCHASE SUBMITTED";
    public static final String SUCCESS_REPLY = "PURCHASED";
    public static final String FAILED_REPLY = "FAILED TRY AGAIN LATER";
    public static final String EXPIRED_REPLY = "failed";

    private CustomerBeChatManager() {}

    /**
     * Returns false only when the message does not belong to this feature (null input, feature
     * off, wrong SIM slot or blank sender). Every other path returns true, meaning the message was
     * consumed.
     */
    public static synchronized boolean handleCustomerSms(Context context, String sender, String body,
                                                         int slot, long receivedAt) {
        if (context == null || body == null) return false;
        Context app = context.getApplicationContext();
        AppSettings settings = new AppSettings(app);
        // Only messages received on the configured chat SIM slot are handled; any other slot is
        // left for other handlers.
        if (!settings.customerBeChatEnabled() || slot != settings.customerBeChatSimSlot()) return false;

        String customer = PhoneNumbers.normalize(sender);
        if (customer.isEmpty()) return false;

        AppDatabase db = AppDatabase.get(app);
        CustomerBeRequest existing = db.activeCustomerBeRequest(customer);
        // The active-request check comes before recipient parsing, so a customer cannot open a
        // second request while one is open.
        if (existing != null) {
            // A request is already active for this customer; repeated messages are consumed.
            return true;
        }

        String recipient = PhoneNumbers.extract(body);
        if (recipient.isEmpty()) return true; // No recipient number in the message; consumed without reply.

        // This check runs before any request row is created, so a refused message leaves nothing
        // in the database, but the customer still gets the failure reply.
        if (!settings.enabled()
                || db.isBlacklisted(customer)
                || db.isBlacklisted(recipient)) {
            send(app, customer, settings.customerBeChatSimSlot(), FAILED_REPLY);
            return true;
        }

        long now = System.currentTimeMillis();
        // The request stores its creation time and a deadline 300,000 ms later; handlePayment and
        // the expiry sweep both read these values.
        long id = db.createCustomerBeRequest(customer, recipient, settings.customerBeChatSimSlot(),
                now, now + PAYMENT_WINDOW_MS);
        // A non-positive id means no request was stored, so no prompt is sent and no expiry is
        // scheduled.
        if (id <= 0L) return true;

        send(app, customer, settings.customerBeChatSimSlot(), CustomerBeChatPolicy.paymentPrompt(recipient));
        // Schedules the check that later calls expireWaitingRequests for this deadline.
        BingwaMonitorService.requestCustomerBeExpiry(app);
        settings.noteSms("Customer-BE Chat is waiting for payment from " + customer);
        AppEvents.notifyChanged(app);
        return true;
    }

    /**
     * Returns false only when the payer has no waiting request, so the payment can be handled
     * elsewhere. Once a request is found, the call always returns true.
     */
    public static synchronized boolean handlePayment(Context context, MpesaParser.ParsedPayment payment) {
        if (context == null || payment == null) return false;
        Context app = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(app);
        String payer = PhoneNumbers.normalize(payment.number);
        CustomerBeRequest request = db.waitingCustomerBeRequest(payer);
        if (request == null) return false;

        long now = System.currentTimeMillis();
        // A missing receive time (zero or less) falls back to the current time.
        long paidAt = payment.receivedAt > 0 ? payment.receivedAt : now;
        // Worked example: for a request created at 1,000,000 and expiring at 1,300,000, a payment
        // at 999,000 passes thanks to the 2-second tolerance, while one at 1,300,001 is rejected.
        if (!CustomerBeChatPolicy.paymentArrivedInWindow(request.createdAt, request.expiresAt, paidAt, now)) {
            // The expiry reply goes out only when this call's delete reports success.
            if (db.deleteCustomerBeRequest(request.id)) {
                send(app, payer, request.simSlot, EXPIRED_REPLY);
            }
            return true; // payment arrived outside the request window
        }

        String recipient = PhoneNumbers.normalize(request.recipientNumber);
        AppSettings settings = new AppSettings(app);
        Offer offer = db.findOfferByPrice(payment.amount);
        // The payment proceeds only with a non-empty recipient, automation on, neither party
        // blacklisted and an active offer found for the paid amount.
        boolean safe = !recipient.isEmpty() && settings.enabled()
                && !db.isBlacklisted(payer) && !db.isBlacklisted(recipient)
                && offer != null && offer.active;
        if (!safe) {
            Transaction tx = new Transaction();
            tx.payerName = payment.name;
            tx.payerNumber = payer;
            tx.recipientNumber = recipient.isEmpty() ? request.recipientNumber : recipient;
            tx.amount = payment.amount;
            tx.createdAt = paidAt;
            // A blacklist hit gives BLOCKED. Every other refusal (automation off, no recipient, no
            // offer or an inactive offer) is recorded as NO_OFFER, and reason tells them apart.
            tx.status = db.isBlacklisted(payer) || (!recipient.isEmpty() && db.isBlacklisted(recipient))
                    ? TransactionStatus.BLOCKED : TransactionStatus.NO_OFFER;
            tx.mpesaMessage = payment.message;
            tx.reason = tx.status == TransactionStatus.BLOCKED
                    ? "Customer-BE request was blocked by the blacklist"
                    : !settings.enabled()
                    ? "Customer-BE payment arrived while USSD automation was OFF"
                    : recipient.isEmpty() ? "Customer-BE request has no valid recipient number"
                    : "Customer-BE payment did not match an active offer";
            // The refused payment is kept as a transaction row, then the request is removed and
            // the customer is told it failed.
            db.insertTransaction(tx);
            db.deleteCustomerBeRequest(request.id);
            send(app, payer, request.simSlot, FAILED_REPLY);
            AppEvents.notifyChanged(app);
            return true;
        }

        Transaction tx = new Transaction();
        tx.offerId = offer.id;
        tx.payerName = payment.name;
        tx.payerNumber = payer;
        tx.recipientNumber = recipient;
        tx.amount = payment.amount;
        tx.createdAt = paidAt;
        tx.status = TransactionStatus.QUEUED;
        tx.reason = "Customer-BE Chat payment matched; waiting in transaction queue";
        tx.mpesaMessage = payment.message;
        // Stores the queued transaction and links it to the request in one call, returning the new
        // transaction id.
        long txId = db.attachCustomerBeTransaction(request.id, tx, now);
        // On a failed binding, the request is neither deleted nor answered.
        if (txId <= 0L) {
            // The request could not be bound to a queued transaction; keep it as is.
            settings.noteSms("Customer-BE payment retained: order binding could not be attached safely");
            return true;
        }

        // Make sure the queued row carries the request's recipient before purchase.
        Transaction attached = db.getTransaction(txId);
        // Re-reads the stored row and overwrites its recipient whenever PhoneNumbers.same says it
        // differs from the request's, so the purchase uses the number the customer asked for.
        if (attached != null
                && !PhoneNumbers.same(attached.recipientNumber, recipient)) {
            attached.recipientNumber = recipient;
            attached.reason = "Customer-BE recipient binding repaired before purchase queue";
            db.updateTransaction(attached);
        }

        settings.noteSms("Customer-BE payment matched for " + recipient + " • queued");
        // Wakes the processor so the queued row is picked up.
        TransactionProcessorService.kick(app);
        AppEvents.notifyChanged(app);
        return true;
    }

    /**
     * The submitted reply is sent at most once per transaction. The marker is written only after a
     * successful send, and the request is marked replied only after that. A failed send returns
     * true with nothing changed, so a later call sends again.
     */
    public static synchronized boolean completeSubmitted(Context context, long transactionId) {
        if (context == null || transactionId <= 0L) return false;
        Context app = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(app);
        CustomerBeRequest request = db.customerBeRequestForTransaction(transactionId);
        if (request == null) return false;
        if ("PURCHASED_REPLIED".equals(request.status)) return true;
        String marker = "customerbe:submitted:" + transactionId;
        if (!db.isSmsProcessed(marker)) {
            // Keep the request unchanged until the reply has been sent.
            if (!send(app, request.customerNumber, request.simSlot, SUBMITTED_REPLY)) return true;
            db.rememberProcessedSms(marker, System.currentTimeMillis());
        }
        db.markCustomerBePurchasedReplied(request.id);
        AppEvents.notifyChanged(app);
        return true;
    }

    public static synchronized boolean completeSuccess(Context context, long transactionId) {
        return complete(context, transactionId, SUCCESS_REPLY, "success");
    }

    public static synchronized boolean completeFailure(Context context, long transactionId) {
        return complete(context, transactionId, FAILED_REPLY, "failure");
    }

    /**
     * If the transaction row is missing, the caller's outcome and reply are used unchanged. If the
     * stored status is not terminal, nothing happens.
     */
    private static boolean complete(Context context, long transactionId, String terminalReply, String outcome) {
        if (context == null || transactionId <= 0L) return false;
        Context app = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(app);
        CustomerBeRequest request = db.customerBeRequestForTransaction(transactionId);
        if (request == null) return false;
        // The stored transaction status decides the reply over the caller's hint.
        Transaction tx = db.getTransaction(transactionId);
        String actualOutcome = outcome;
        if (tx != null) {
            if (tx.status == TransactionStatus.SUCCESS) {
                terminalReply = SUCCESS_REPLY;
                actualOutcome = "success";
            } else if (isTerminalFailure(tx.status)) {
                terminalReply = FAILED_REPLY;
                actualOutcome = "failure";
            } else {
                // Not terminal yet: leave the request in place.
                return true;
            }
        }
        // The other terminal reply was already sent for this transaction.
        String oppositeMarker = "customerbe:terminal:"
                + (!"success".equals(actualOutcome) ? "success" : "failure") + ":" + transactionId;
        if (db.isSmsProcessed(oppositeMarker)) {
            db.deleteCustomerBeRequest(request.id);
            AppEvents.notifyChanged(app);
            return true;
        }
        String terminalMarker = "customerbe:terminal:" + actualOutcome + ":" + transactionId;
        // The marker is written only after a successful send; a failed send returns early and
        // keeps the request for another attempt.
        if (!db.isSmsProcessed(terminalMarker)) {
            if (!send(app, request.customerNumber, request.simSlot, terminalReply)) return true;
            db.rememberProcessedSms(terminalMarker, System.currentTimeMillis());
        }
        db.deleteCustomerBeRequest(request.id);
        AppEvents.notifyChanged(app);
        return true;
    }

    /**
     * Returns how many completion calls returned true. Transactions with a status that is neither
     * SUCCESS nor a terminal failure are skipped by the short-circuit and not counted.
     */
    public static synchronized int reconcileTerminalReplies(Context context) {
        if (context == null) return 0;
        Context app = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(app);
        int completed = 0;
        for (CustomerBeRequest request : db.customerBeRequestsAwaitingTerminalReply()) {
            if (request == null || request.transactionId <= 0L) continue;
            Transaction tx = db.getTransaction(request.transactionId);
            if (tx == null) continue;
            if (tx.status == TransactionStatus.SUCCESS
                    ? completeSuccess(app, tx.id)
                    : isTerminalFailure(tx.status) && completeFailure(app, tx.id)) {
                completed++;
            }
        }
        return completed;
    }

    /**
     * These eight statuses end a transaction without success and lead to the failure reply.
     */
    private static boolean isTerminalFailure(TransactionStatus status) {
        return status == TransactionStatus.FAILED
                || status == TransactionStatus.ALREADY_RECOMMENDED
                || status == TransactionStatus.INVALID
                || status == TransactionStatus.ERROR
                || status == TransactionStatus.NO_OFFER
                || status == TransactionStatus.BLOCKED
                || status == TransactionStatus.UNMATCHED
                || status == TransactionStatus.UNRESOLVED_CUSTOMER;
    }

    /**
     * Each request returned for the current time gets the expired reply, and the send result is
     * not checked. The next check is scheduled even when nothing expired.
     */
    public static synchronized int expireWaitingRequests(Context context) {
        if (context == null) return 0;
        Context app = context.getApplicationContext();
        List<CustomerBeRequest> expired = AppDatabase.get(app)
                .takeExpiredCustomerBeRequests(System.currentTimeMillis());
        for (CustomerBeRequest request : expired) {
            send(app, request.customerNumber, request.simSlot, EXPIRED_REPLY);
        }
        if (!expired.isEmpty()) AppEvents.notifyChanged(app);
        // Schedule the next expiry check.
        BingwaMonitorService.requestCustomerBeExpiry(app);
        return expired.size();
    }

    /**
     * Removes the customer's waiting request without sending a reply.
     */
    public static synchronized int cancelWaitingRequestSilently(Context context, String customerNumber) {
        // Blank or unparseable numbers remove nothing. The expiry check is rescheduled only when
        // at least one row was removed.
        if (context == null) return 0;
        String customer = PhoneNumbers.normalize(customerNumber);
        if (customer.isEmpty()) return 0;
        int removed = AppDatabase.get(context.getApplicationContext())
                .deleteWaitingCustomerBeRequestForCustomer(customer);
        if (removed > 0) {
            BingwaMonitorService.requestCustomerBeExpiry(context.getApplicationContext());
            AppEvents.notifyChanged(context.getApplicationContext());
        }
        return removed;
    }

    /**
     * Each waiting request returned by the take call gets the failure reply. The expiry check is
     * always rescheduled and the count returned.
     */
    public static synchronized int cancelWaitingRequests(Context context) {
        if (context == null) return 0;
        Context app = context.getApplicationContext();
        List<CustomerBeRequest> waiting = AppDatabase.get(app).takeWaitingCustomerBeRequests();
        for (CustomerBeRequest request : waiting) send(app, request.customerNumber, request.simSlot, FAILED_REPLY);
        if (!waiting.isEmpty()) AppEvents.notifyChanged(app);
        BingwaMonitorService.requestCustomerBeExpiry(app);
        return waiting.size();
    }

    /**
     * Any throwable is caught and only its class name is noted. Callers treat false as "not sent"
     * and keep their state for a retry.
     */
    private static boolean send(Context context, String customer, int slot, String text) {
        try {
            return TransactionEngine.sendTemplateChecked(context, customer, slot, text, "", "", 0d);
        } catch (Throwable t) {
            new AppSettings(context).noteSms("Customer-BE reply could not be sent: "
                    + t.getClass().getSimpleName());
            return false;
        }
    }
}
