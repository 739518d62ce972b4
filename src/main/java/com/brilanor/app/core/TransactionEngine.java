/*
 * Turns incoming M-Pesa payments into purchase transactions and moves each transaction through its
 * statuses as USSD automation and Safaricom replies report progress. handlePayment matches a
 * payment to an active offer by price, directly or through the customer's accumulated credit, and
 * stores a Queued, Pending, Unmatched or Blocked row, kicking the processor service for queued
 * work. The automation then reports progress through markSubmitted, markSuccessFromPopup,
 * markFailed and related methods, while handleNonPaymentSms links a Safaricom outcome SMS back to
 * one transaction by recipient number, masked reference, session or timing. Failures are requeued
 * as complete retries within the retry policy before they become final. Final failures then send
 * customer messages, or defer them to the emergency sequence.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.TransactionProcessorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static-only holder: the private constructor prevents instances, and synchronized static methods
 * all share the single class lock, so a payment, an SMS outcome and a retry cannot interleave
 * inside those methods.
 */
public final class TransactionEngine {

    private TransactionEngine() {
    }

    /**
     * Returns null only for a null context or payment. Otherwise it returns the status given to
     * the stored row. The Queued/Pending result is recomputed from SubscriptionGuard after
     * queueMatchedPayment runs, so it reflects the guard at return time.
     */
    public static synchronized TransactionStatus handlePayment(Context context, MpesaParser.ParsedPayment payment) {
        if (context == null || payment == null) return null;

        AppDatabase db = AppDatabase.get(context);
        AppSettings settings = new AppSettings(context);

        // The blacklist is checked before any credit is added, so money from a blocked number is
        // never accumulated toward a later offer match; the blocked row keeps the single payment
        // amount.
        if (db.isBlacklisted(payment.number)) {
            Transaction bt = new Transaction();
            bt.payerName = payment.name;
            bt.payerNumber = payment.number;
            bt.recipientNumber = payment.number;
            bt.amount = payment.amount;
            bt.createdAt = payment.receivedAt;
            bt.status = TransactionStatus.BLOCKED;
            bt.mpesaMessage = payment.message;
            bt.reason = "Purchase blocked because this customer number is blacklisted";
            db.insertTransaction(bt);
            AppEvents.notifyChanged(context);
            return TransactionStatus.BLOCKED;
        }

        // A payment matching an active offer's price is queued directly; otherwise it is added to the
        // customer's accumulated credit, which may then match an offer.
        Offer directOffer = db.findOfferByPrice(payment.amount);
        // An offer with the exact price but switched off is treated as no match, so the payment
        // falls through to credit accumulation. For example, with an active offer at KSh 50, a
        // payment of 50 queues immediately, while a payment of 30 is added to credit instead.
        if (directOffer != null && directOffer.active) {
            queueMatchedPayment(context, db, settings, payment, directOffer, payment.amount, payment.message, false);
            return SubscriptionGuard.mayRunPurchases(context) ? TransactionStatus.QUEUED : TransactionStatus.PENDING;
        }

        // addCredit returns the customer's new running total. For example, an earlier unmatched 30
        // followed by a payment of 20 gives 50, which can then match a 50 offer even though
        // neither payment matched alone.
        double totalAfterAdd = db.addCredit(payment.number, payment.name, payment.amount, payment.message);
        Offer debtOffer = db.findOfferByPrice(totalAfterAdd);
        if (debtOffer != null && debtOffer.active) {
            // For a credit match, the queued row's amount is the combined total, not the last
            // payment. Its evidence is the credit history read here, before queueMatchedPayment
            // clears the credit.
            queueMatchedPayment(context, db, settings, payment, debtOffer, totalAfterAdd,
                    db.creditEvidence(payment.number), true);
            return SubscriptionGuard.mayRunPurchases(context) ? TransactionStatus.QUEUED : TransactionStatus.PENDING;
        }

        // The unmatched row records only this payment's amount, while its reason states the
        // accumulated balance so the operator can see how far the customer is from an offer price.
        Transaction tx = new Transaction();
        tx.payerName = payment.name;
        tx.payerNumber = payment.number;
        tx.recipientNumber = payment.number;
        tx.amount = payment.amount;
        tx.createdAt = payment.receivedAt;
        tx.status = TransactionStatus.UNMATCHED;
        tx.mpesaMessage = payment.message;
        tx.reason = "Unmatched payment: received KSh " + money(payment.amount) +
                "; no configured offer currently matches this customer's accumulated balance of KSh " + money(totalAfterAdd) + ".";
        db.insertTransaction(tx);

        // The unmatched reply goes to the payer's number on SIM slot 1, with "offer" substituted
        // for the {offer} placeholder; sending can be a call-first enqueue when that setting is
        // on.
        if (settings.autoUnmatchedSms()) {
            dispatchConfiguredCustomerMessage(context, payment.number, 1,
                    settings.unmatchedMessage(), settings.callBeforeUnmatchedSms(), payment.name,
                    payment.number, payment.amount, "offer");
        }
        AppEvents.notifyChanged(context);
        return TransactionStatus.UNMATCHED;
    }

    /**
     * Stores one matched transaction for the offer and, when purchases may run, hands it to the
     * processor service. consumeAccumulatedDebt is true only for a credit-based match, so a direct
     * match never touches the customer's stored credit.
     */
    private static void queueMatchedPayment(Context context, AppDatabase db, AppSettings settings,
                                            MpesaParser.ParsedPayment payment, Offer offer, double amount,
                                            String sourceMessage, boolean consumeAccumulatedDebt) {
        // Accumulated credits are marked combined and cleared before the matched row is inserted, so the
        // same money cannot match a second offer.
        if (consumeAccumulatedDebt) {
            db.combinePendingOffCredits(payment.number);
            db.combineUnmatchedCredits(payment.number);
            db.clearCredit(payment.number);
        }

        // Payer and recipient are the same number here; only an alternative-number reply later
        // changes the recipient.
        Transaction tx = new Transaction();
        tx.offerId = offer.id;
        tx.payerName = payment.name;
        tx.payerNumber = payment.number;
        tx.recipientNumber = payment.number;
        tx.amount = amount;
        tx.createdAt = payment.receivedAt;
        // Three outcomes: purchases may run, so the row is queued; automation is enabled but
        // purchases may not run, which the message attributes to the subscription; or automation
        // is off. Both held cases use PendingRecoveryPolicy.markOffHold, while a queued row has
        // that policy state cleared.
        boolean autoAllowed = SubscriptionGuard.mayRunPurchases(context);
        tx.status = autoAllowed ? TransactionStatus.QUEUED : TransactionStatus.PENDING;
        if (autoAllowed) {
            tx.reason = "Waiting in transaction queue";
            PendingRecoveryPolicy.clear(tx);
        } else if (settings.enabled()) {
            tx.reason = "Pending — subscription is inactive. Subscribe, then choose Retry all to queue held transactions";
            PendingRecoveryPolicy.markOffHold(tx);
        } else {
            tx.reason = "Pending — received while USSD automation is OFF. Switch ON and tap Retry to run manually";
            PendingRecoveryPolicy.markOffHold(tx);
        }
        // A null source message is stored as empty so later readers of mpesaMessage need not
        // handle null.
        tx.mpesaMessage = sourceMessage == null ? "" : sourceMessage;
        db.insertTransaction(tx);
        // Only a queued row is pre-armed and kicked; a Pending row waits for a user Retry or
        // pending recovery.
        if (autoAllowed) {
            TransactionProcessorService.preArmIncomingPayment(context, tx, offer);
            TransactionProcessorService.kick(context);
        }
        AppEvents.notifyChanged(context);
    }

    /**
     * Convenience overload that stamps the SMS with the current wall-clock time as its receipt
     * time.
     */
    public static synchronized boolean handleNonPaymentSms(Context context, String sender, String body) {
        return handleNonPaymentSms(context, sender, body, System.currentTimeMillis());
    }

    /**
     * Returns true only when a Safaricom outcome was applied to exactly one transaction or an
     * alternative-number reply updated an open request. The cascade tries, in order, explicit
     * recipient, masked reference, session/cleanup/timing for numberless messages, and a single
     * time-compatible candidate. Anything else, including SMS from other senders, goes to
     * handleAlternativeNumberReply.
     */
    public static synchronized boolean handleNonPaymentSms(Context context, String sender, String body, long receivedAt) {
        if (context == null || body == null || body.trim().isEmpty()) return false;

        AppDatabase db = AppDatabase.get(context);
        AppSettings settings = new AppSettings(context);

        // Weekly commission reports are recorded independently of outcome matching and never end
        // the method; a body can update the commission and still be processed below.
        double weeklyCommission = MpesaParser.weeklyCommission(body);
        if (weeklyCommission >= 0
                && MpesaParser.isTrustedSafaricomCommissionReport(sender, body)
                && settings.recordWeeklyCommission(weeklyCommission, receivedAt, body)) {
            settings.noteSms("Safaricom weekly commission updated to KSh " + money(weeklyCommission));
            AppEvents.notifyChanged(context);
        }

        // A body the parser reads as an "already" response is never counted as a failure here,
        // even if it also reads as a strong failure.
        boolean trustedOutcome = MpesaParser.isTrustedSafaricomOutcome(sender, body);
        boolean success = trustedOutcome && MpesaParser.isStrongSuccess(body);
        boolean failure = trustedOutcome
                && !MpesaParser.isStrongAlready(body)
                && MpesaParser.isStrongFailure(body);

        // Candidates are only loaded when the SMS carries a clear success or failure outcome.
        List<Transaction> successPopupCandidates = Collections.emptyList();
        if (success || failure) {
            // Awaiting-popup rows and confirmation candidates are concatenated into one list that
            // every matcher below shares.
            successPopupCandidates = new ArrayList<>();
            successPopupCandidates.addAll(db.successPopupAwaitingSmsCandidates());
            successPopupCandidates.addAll(db.confirmationCandidates());
        }

        // For an untrusted sender these stay empty strings, and every outcome branch also tests
        // trustedOutcome, so only the final alternative-number handling can act on such an SMS.
        String stableRecipient = trustedOutcome ? PhoneNumbers.extractOutcomeRecipient(body) : "";
        String maskedReference = trustedOutcome ? PhoneNumbers.extractMaskedReference(body) : "";
        // The fingerprint key is remembered after each successful or suppressed match, so a
        // redelivered copy of the same SMS stops here.
        String smsKey = trustedOutcome ? SmsFingerprint.outcomeKey(sender, body, receivedAt) : "";

        // A trusted outcome already processed returns false directly and is not offered to the
        // alternative-number handler.
        if (trustedOutcome && db.isSmsProcessed(smsKey)) {
            return false;
        }

        // A masked-only outcome whose confirmation is already stored near this time is treated as
        // a duplicate delivery; its key is remembered so later copies stop at the earlier check.
        if (trustedOutcome && stableRecipient.isEmpty() && !maskedReference.isEmpty()
                && db.outcomeConfirmationAlreadyStoredNear(body, receivedAt)) {
            db.rememberProcessedSms(smsKey, receivedAt);
            return false;
        }

        // Suppress a duplicate delivery of an outcome that was already stored for this recipient.
        if (trustedOutcome && !stableRecipient.isEmpty()
                && db.successConfirmationAlreadyStoredNear(stableRecipient, body, receivedAt)) {
            db.rememberProcessedSms(smsKey, receivedAt);
            return false;
        }

        // An explicit recipient number is the strongest link when several attempts share the same amount.
        if (trustedOutcome && !stableRecipient.isEmpty()) {
            // If an exact candidate is found but applyOutcome rejects it, for example because its
            // status moved on, the recovery lookup below is skipped because it requires no
            // candidate at all.
            Transaction exact = bestExplicitRecipientCandidate(
                    successPopupCandidates, stableRecipient, receivedAt);
            if (exact != null && applyOutcome(context, db, exact, body, receivedAt)) {
                db.rememberProcessedSms(smsKey, receivedAt);
                return true;
            }
            // Recovery is only attempted for a strong success or a definitive carrier error, so a
            // weak or ambiguous message cannot revive an older transaction.
            if (exact == null && (MpesaParser.isStrongSuccess(body)
                    || MpesaParser.isDefinitiveCarrierError(body))) {
                // Fall back to a recoverable confirmation for this concrete recipient.
                Transaction byRecipient =
                        db.recoverableConfirmation(stableRecipient, receivedAt);
                // The recovered row must still pass the same time window as live candidates before
                // the outcome is applied.
                if (byRecipient != null && confirmationTimeCompatible(byRecipient, receivedAt)
                        && applyOutcome(context, db, byRecipient, body, receivedAt)) {
                    db.rememberProcessedSms(smsKey, receivedAt);
                    return true;
                }
            }
        }

        // A masked Safaricom reference can also identify the customer. If several attempts match the
        // visible digits and timing does not clearly separate them, no transaction is guessed.
        if (trustedOutcome && stableRecipient.isEmpty() && !maskedReference.isEmpty()) {
            // The count and the unique pick are computed separately: the count decides whether
            // retained older rows may be searched, the pick decides whether a live row gets the
            // outcome.
            int maskedCandidateCount = countMaskedCandidates(successPopupCandidates, maskedReference, receivedAt);
            Transaction maskedInflight = uniqueMaskedCandidate(successPopupCandidates, maskedReference, receivedAt);
            if (maskedInflight != null && applyOutcome(context, db, maskedInflight, body, receivedAt)) {
                db.rememberProcessedSms(smsKey, receivedAt);
                return true;
            }
            // Retained confirmations are only searched when no live candidate matched the visible
            // digits at all; if several live rows matched but none was unique, nothing is applied.
            if (maskedCandidateCount == 0 && (MpesaParser.isStrongSuccess(body)
                    || MpesaParser.isDefinitiveCarrierError(body))) {
                List<Transaction> retainedFailures = db.recoverableMaskedConfirmations(receivedAt);
                Transaction maskedMissed = uniqueMaskedCandidate(retainedFailures, maskedReference, receivedAt);
                if (maskedMissed != null && confirmationTimeCompatible(maskedMissed, receivedAt)
                        && applyOutcome(context, db, maskedMissed, body, receivedAt)) {
                    db.rememberProcessedSms(smsKey, receivedAt);
                    return true;
                }
            }
        }

        // Only outcomes without any recipient or masked-number evidence are linked through the
        // current session, the pending cleanup owner, or submission timing.
        if (trustedOutcome && stableRecipient.isEmpty() && maskedReference.isEmpty()) {
            // The current session's transaction is only used when it is a RUN session that is
            // waiting for the SMS, or whose final submission is pending with a recorded submit
            // time.
            UssdSessionStore session = new UssdSessionStore(context);
            if (("RUN".equals(session.mode())
                    && session.transactionId() > 0L
                    && ("WAIT_SMS".equals(session.phase())
                    || (session.finalSubmissionPending()
                    && session.actionSubmittedAt() > 0L)))) {
                Transaction current = db.getTransaction(session.transactionId());
                if (current != null && confirmationTimeCompatible(current, receivedAt)
                        && applyOutcome(context, db, current, body, receivedAt)) {
                    db.rememberProcessedSms(smsKey, receivedAt);
                    return true;
                }
            }
            // Next, the transaction that owns pending post-result cleanup gets the outcome if its
            // timing fits.
            PostResultCleanupStore cleanup = new PostResultCleanupStore(context);
            if (cleanup.pending()
                    && cleanup.transactionId() > 0L) {
                Transaction cleanupTx = db.getTransaction(cleanup.transactionId());
                if (cleanupTx != null && confirmationTimeCompatible(cleanupTx, receivedAt)
                        && applyOutcome(context, db, cleanupTx, body, receivedAt)) {
                    db.rememberProcessedSms(smsKey, receivedAt);
                    return true;
                }
            }

            // Only a definitive carrier error uses submission timing alone; a numberless success
            // is left for the single-candidate check below.
            if (MpesaParser.isDefinitiveCarrierError(body)) {
                Transaction numberless = bestNumberlessDefinitiveErrorCandidate(
                        successPopupCandidates, receivedAt);
                if (numberless != null
                        && applyOutcome(context, db, numberless, body, receivedAt)) {
                    db.rememberProcessedSms(smsKey, receivedAt);
                    return true;
                }
            }
        }

        // fallback ends as the last time-compatible candidate; when the count is exactly 1 it is
        // the only one, so the outcome is applied without guessing between rows.
        int compatibleCount = 0;
        Transaction fallback = null;
        for (Transaction candidate : successPopupCandidates) {
            if (confirmationTimeCompatible(candidate, receivedAt)) {
                compatibleCount++;
                fallback = candidate;
            }
        }
        // This last link needs a trusted outcome with neither a recipient nor a masked reference,
        // because the earlier branches already had stronger evidence for those messages.
        if (trustedOutcome && compatibleCount == 1
                && stableRecipient.isEmpty() && maskedReference.isEmpty()
                && applyOutcome(context, db, fallback, body, receivedAt)) {
            db.rememberProcessedSms(smsKey, receivedAt);
            return true;
        }

        // Everything not matched above is tried as a customer's alternative-number reply; that
        // handler returns false unless the sender has an open request.
        return handleAlternativeNumberReply(context, sender, body, receivedAt);
    }

    /**
     * A customer may reply with a replacement number for an open alternative-number request.
     * The latest such request for the sender receives the number, keeping the paid order and
     * amount, and is queued again from its first route.
     */
    public static synchronized boolean handleAlternativeNumberReply(
            Context context, String sender, String body, long receivedAt) {
        // Returns true whenever an open request consumed the reply, including when the new number
        // is rejected for being blacklisted; false means the SMS was not an alternative-number
        // reply.
        if (context == null || body == null || body.trim().isEmpty()) return false;
        // The sender must normalize to a phone number and the body must contain one; a reply
        // without a recognizable number is ignored.
        String customer = PhoneNumbers.normalize(sender);
        if (customer.isEmpty()) return false;
        String alternative = PhoneNumbers.extract(body);
        if (alternative.isEmpty()) return false;

        AppDatabase db = AppDatabase.get(context);
        // Only the latest open request for this customer is updated, so older requests from the
        // same sender stay as they are.
        Transaction open = db.latestAlternativeRequest(customer);
        if (open == null) return false;
        // Retire any waiting automatic request so it cannot resume with the old number.
        CustomerBeChatManager.cancelWaitingRequestSilently(context, customer);
        // A blacklisted alternative keeps the request open in ALREADY_RECOMMENDED with no delay,
        // so the customer's next reply is matched to the same row.
        if (db.isBlacklisted(alternative)) {
            open.status = TransactionStatus.ALREADY_RECOMMENDED;
            open.processAfter = 0;
            open.reason = "Alternative number was rejected because it is blacklisted; waiting for another number";
            db.updateTransaction(open);
            AppEvents.notifyChanged(context);
            return true;
        }
        // A borrowed attempt returns to its own original offer before requeueing, so the new
        // recipient starts on the paid order's offer.
        if (open.borrowed && open.originalOfferId > 0L) {
            open.offerId = open.originalOfferId;
            open.originalOfferId = 0L;
            open.borrowed = false;
        }
        // Every route, timing, confirmation and retry counter is reset, so the reopened order
        // starts from its first route with fresh retry budgets while keeping its amount and payer.
        open.recipientNumber = alternative;
        open.confirmationMessage = "";
        open.confirmationAt = 0L;
        open.ussdStartedAt = 0L;
        open.submittedAt = 0L;
        open.routeAttempt = 0;
        open.routeAttemptMask = 0;
        open.autoRetryCount = 0;
        open.failureRetryCount = 0;
        open.pendingRetryCount = 0;
        boolean canRun = SubscriptionGuard.mayRunPurchases(context);
        open.status = canRun ? TransactionStatus.QUEUED : TransactionStatus.PENDING;
        open.processAfter = 0;
        // The reason tells the operator which of the three states applies: queued, held because
        // purchases may not run while automation is on, or held because automation is off.
        open.reason = canRun
                ? "Alternative number received for the existing paid order — queued automatically"
                : (new AppSettings(context).enabled()
                ? "Alternative number received while subscription is inactive — subscribe, then choose Retry all"
                : "Alternative number received for the existing paid order while USSD automation is OFF — switch ON and tap Retry manually");
        db.updateTransaction(open);
        AppEvents.notifyChanged(context);
        if (canRun) {
            // Pre-arm the route for the reopened order before kicking the queue.
            Offer reopenedOffer = db.getOffer(open.offerId);
            if (reopenedOffer != null) {
                TransactionProcessorService.preArmIncomingPayment(context, open, reopenedOffer);
            }
            TransactionProcessorService.kick(context);
        }
        return true;
    }

    /**
     * Picks the submitted request closest in time to a numberless carrier error, provided it was
     * submitted within the accepted window and no other candidate is within 15 seconds of it.
     */
    private static Transaction bestNumberlessDefinitiveErrorCandidate(List<Transaction> candidates,
                                                                      long receivedAt) {
        // Returns null when there are no candidates, receipt time is unknown, or no submitted
        // candidate falls in the window of 5 seconds before to 45 seconds after submission. Rows
        // without a submit time are skipped, since only a real carrier hand-off can explain a
        // numberless error.
        if (candidates == null || candidates.isEmpty() || receivedAt <= 0L) return null;
        Transaction best = null;
        long bestGap = Long.MAX_VALUE;
        long secondGap = Long.MAX_VALUE;
        for (Transaction candidate : candidates) {
            if (candidate == null || candidate.submittedAt <= 0L) continue;
            long delta = receivedAt - candidate.submittedAt;
            if (delta < -5_000L || delta > 45_000L) continue;
            long gap = Math.abs(delta);
            // The two smallest gaps are tracked in one pass: a new best pushes the old best into
            // second place, otherwise a smaller gap only replaces second.
            if (gap < bestGap) {
                secondGap = bestGap;
                bestGap = gap;
                best = candidate;
            } else if (gap < secondGap) {
                secondGap = gap;
            }
        }
        if (best == null) return null;
        // Example: an error received at 100_000 ms with submissions at 90_000 and 70_000 gives
        // gaps 10_000 and 30_000; the 20_000 difference is at least 15_000, so the first wins.
        // With 80_000 instead, the difference is 10_000 and null is returned. Equal gaps give a
        // difference of 0, so a tie never picks a row.
        if (secondGap == Long.MAX_VALUE || secondGap - bestGap >= 15_000L) return best;
        return null;
    }

    /**
     * Chooses the time-compatible candidate whose recipient equals the number named in the SMS,
     * preferring the one whose last action is nearest the receipt time; returns null when no
     * candidate matches.
     */
    private static Transaction bestExplicitRecipientCandidate(List<Transaction> candidates,
                                                              String recipient,
                                                              long receivedAt) {
        if (candidates == null || recipient == null || recipient.isEmpty()) return null;
        Transaction best = null;
        long bestGap = Long.MAX_VALUE;
        for (Transaction candidate : candidates) {
            if (!confirmationTimeCompatible(candidate, receivedAt)) continue;
            if (!PhoneNumbers.same(recipient, candidate.recipientNumber)) continue;
            // Use the carrier hand-off time rather than local queue entry when available.
            long reference = candidate.submittedAt > 0L ? candidate.submittedAt
                    : (candidate.ussdStartedAt > 0L ? candidate.ussdStartedAt : candidate.createdAt);
            long gap = Math.abs(receivedAt - reference);
            // Submitted rows get a small head start; equal gaps prefer the newer row.
            if (candidate.status == TransactionStatus.SUBMITTED) {
                // Example: a Submitted row 3_000 ms away scores 1_000 and beats a Processing row
                // 2_000 ms away; a gap under 2_000 ms scores 0, never negative.
                gap = Math.max(0L, gap - 2_000L);
            }
            // On equal scores the higher id wins, which prefers the newer row.
            if (best == null || gap < bestGap
                    || (gap == bestGap && candidate.id > best.id)) {
                best = candidate;
                bestGap = gap;
            }
        }
        return best;
    }

    private static int countMaskedCandidates(List<Transaction> candidates, String reference,
                                             long receivedAt) {
        // Counts time-compatible candidates whose recipient fits the masked reference; an empty
        // reference counts zero.
        if (candidates == null || reference == null || reference.isEmpty()) return 0;
        int count = 0;
        for (Transaction candidate : candidates) {
            if (confirmationTimeCompatible(candidate, receivedAt)
                    && PhoneNumbers.maskedReferenceMatches(reference, candidate.recipientNumber)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the single matching candidate, or among several the one clearly nearest in time;
     * null when nothing matches or the timing is ambiguous.
     */
    private static Transaction uniqueMaskedCandidate(List<Transaction> candidates, String reference,
                                                     long receivedAt) {
        if (candidates == null || reference == null || reference.isEmpty()) return null;
        int count = 0;
        Transaction best = null;
        long bestGap = Long.MAX_VALUE;
        long secondGap = Long.MAX_VALUE;
        for (Transaction candidate : candidates) {
            if (!confirmationTimeCompatible(candidate, receivedAt)) continue;
            if (!PhoneNumbers.maskedReferenceMatches(reference, candidate.recipientNumber)) continue;
            count++;
            // The action time is the submit time, else USSD start, else creation, the same order
            // used for explicit recipients.
            long actionAt = candidate.submittedAt > 0 ? candidate.submittedAt
                    : (candidate.ussdStartedAt > 0 ? candidate.ussdStartedAt : candidate.createdAt);
            long gap = Math.abs(receivedAt - actionAt);
            if (gap < bestGap) {
                secondGap = bestGap;
                bestGap = gap;
                best = candidate;
            } else if (gap < secondGap) {
                secondGap = gap;
            }
        }
        if (count == 1) return best;
        // Several rows share the visible digits: use timing only when the reference exposes at
        // least six digits and the closest row is at least 20 seconds nearer than the next one.
        int visibleDigits = reference.replaceAll("[^0-9]", "").length();
        // Example: two matches 5_000 and 40_000 ms from receipt differ by 35_000, so with six or
        // more visible digits the nearer one is returned; with five visible digits, or a
        // difference of 15_000, null is returned.
        if (best == null || visibleDigits < 6 || secondGap == Long.MAX_VALUE
                || secondGap - bestGap < 20_000L) return null;
        return best;
    }

    /**
     * Returns true only when this transaction's state was changed; false lets the caller keep
     * looking or finish without a match. When a body reads as both success and failure, the
     * failure branch is taken.
     */
    private static boolean applyOutcome(Context context, AppDatabase db, Transaction tx, String body, long receivedAt) {
        if (tx == null) return false;

        boolean success = MpesaParser.isStrongSuccess(body);
        boolean failure = !MpesaParser.isStrongAlready(body)
                && MpesaParser.isStrongFailure(body);
        if (!success && !failure) return false;

        if (failure) {
            // A Success row is only changed while its confirmation still holds the popup
            // placeholder; a Success already confirmed by SMS ignores later failure messages.
            if (tx.status == TransactionStatus.SUCCESS) {
                // A popup-only success still waiting for the SMS can be corrected by a later
                // failure SMS; no automatic repurchase is started.
                if (!isWaitingForSafaricomSms(tx.confirmationMessage)) return false;
                markPopupSuccessOverruledByCarrierFailure(context, db, tx, body, receivedAt);
                return true;
            }
            // Failure is only applied to rows still Processing or Submitted; any other status
            // returns false so the SMS is not attached to a finished row.
            if (tx.status != TransactionStatus.SUBMITTED && tx.status != TransactionStatus.PROCESSING) return false;
            markDefinitiveCarrierFailure(context, tx, body, receivedAt);
            return true;
        }

        // A success needs the offer for its price and commission; a missing offer leaves the row
        // unchanged and returns false.
        Offer offer = db.getOffer(tx.offerId);
        if (offer == null) return false;

        if (tx.status == TransactionStatus.SUCCESS) {
            // A popup Success is upgraded once: after the SMS replaces the placeholder,
            // isWaitingForSafaricomSms is false and a repeated success SMS returns false.
            if (!isWaitingForSafaricomSms(tx.confirmationMessage)) return false;
            markSuccessFromSms(context, db, tx, offer, body, receivedAt);
            return true;
        }
        if (tx.status != TransactionStatus.SUBMITTED && tx.status != TransactionStatus.PROCESSING) return false;
        markSuccessFromSms(context, db, tx, offer, body, receivedAt);
        return true;
    }

    private static void markPopupSuccessOverruledByCarrierFailure(Context context, AppDatabase db,
                                                                  Transaction observed, String failureBody,
                                                                  long receivedAt) {
        // The row is reread and its state rechecked, so a stale copy from the candidate list
        // cannot flip a Success that was already finalized.
        Transaction tx = db.getTransaction(observed.id);
        if (tx == null || tx.status != TransactionStatus.SUCCESS
                || !isWaitingForSafaricomSms(tx.confirmationMessage)) return;

        String body = failureBody == null ? "" : failureBody.trim();
        // An empty SMS body is replaced by fixed text, so the placeholder is still removed and the
        // stored confirmation is never blank.
        if (body.isEmpty()) body = "Safaricom later reported that the purchase failed.";

        tx.status = TransactionStatus.ERROR;
        tx.processAfter = 0L;
        // The popup text stays in the stored confirmation; only the waiting marker is replaced
        // with the failure SMS.
        tx.confirmationMessage = replaceWaitingSafaricomSms(tx.confirmationMessage, body);
        tx.confirmationAt = receivedAt > 0 ? receivedAt : System.currentTimeMillis();
        tx.reason = "Initial Safaricom USSD popup indicated Success, but the later authoritative "
                + "Safaricom SMS reported a failure. No automatic repurchase was started.";
        db.updateTransaction(tx);
        // Submit proof is cleared only if it belongs to this id, offer and route, so a proof
        // recorded for another transaction is left alone.
        new SubmittedRouteProofStore(context).clearIfOwned(
                tx.id, tx.offerId, tx.routeAttempt);

        AppSettings settings = new AppSettings(context);
        settings.noteSms("Safaricom corrected popup Success to Error for " + tx.recipientNumber);
        AppEvents.notifyChanged(context);
    }

    /**
     * Records durable proof that the final USSD Send was issued for a transaction that is still
     * processing.
     */
    public static synchronized void markFinalActionIssued(Context context, long transactionId, long submittedAt) {
        // Only writes to SubmittedRouteProofStore and leaves the transaction row unchanged;
        // markFinalClickUnproven later uses this recorded time when the store owns the row. A
        // non-positive time is replaced with now.
        if (context == null || transactionId <= 0L) return;
        AppDatabase db = AppDatabase.get(context);
        Transaction tx = db.getTransaction(transactionId);
        if (tx == null || tx.status != TransactionStatus.PROCESSING) return;

        long safeSubmittedAt = submittedAt > 0L ? submittedAt : System.currentTimeMillis();
        SubmittedRouteProofStore store = new SubmittedRouteProofStore(context);
        store.record(tx.id, tx.offerId, tx.routeAttempt,
                safeSubmittedAt, tx.recipientNumber);
    }

    /**
     * Moves a processing transaction to Submitted and waits for the Safaricom confirmation. An
     * already submitted transaction only gets its missing deadline filled in.
     */
    public static synchronized void markSubmitted(Context context, Transaction tx) {
        // Callable more than once: a row that is already Submitted only gets a missing deadline
        // filled, and any status other than Processing or Submitted is left alone.
        if (context == null || tx == null || tx.id <= 0L) return;
        AppDatabase db = AppDatabase.get(context);
        Transaction current = db.getTransaction(tx.id);
        if (current == null) return;
        if (current.status == TransactionStatus.SUBMITTED) {
            if (current.processAfter <= 0L) {
                current.processAfter = SubmittedResolutionPolicy.deadline(
                        current.submittedAt > 0L ? current.submittedAt : System.currentTimeMillis());
                db.updateTransaction(current);
            }
            // The customer Be chat is completed on both the first and any repeated call.
            com.brilanor.app.core.CustomerBeChatManager.completeSubmitted(context, current.id);
            return;
        }

        if (current.status != TransactionStatus.PROCESSING) return;
        long now = System.currentTimeMillis();
        current.status = TransactionStatus.SUBMITTED;
        // Existing start and submit times are kept and only missing ones are set to now, so a
        // submit time recorded earlier stays the basis for the deadline.
        if (current.ussdStartedAt <= 0L) current.ussdStartedAt = now;
        if (current.submittedAt <= 0L) current.submittedAt = now;
        // The deadline stored in processAfter is what finalizeExpiredSubmitted later tests with
        // SubmittedResolutionPolicy.due to fail a row that never got a result.
        current.processAfter = SubmittedResolutionPolicy.deadline(current.submittedAt);
        new UssdSpeedDiagnostics(context).submitted(current.id, current.submittedAt);
        current.reason = "USSD submitted successfully — waiting for Safaricom confirmation SMS. The next queued transaction may start after the previous carrier window is safely cleared.";
        db.updateTransaction(current);
        com.brilanor.app.core.CustomerBeChatManager.completeSubmitted(context, current.id);

        AppSettings settings = new AppSettings(context);
        settings.noteSms("USSD submitted for " + current.recipientNumber + " • waiting for Safaricom confirmation");
        // The automation session is intentionally left in place here.
        AppEvents.notifyChanged(context);
    }

    private static void markSuccessFromSms(Context context, AppDatabase db, Transaction tx, Offer offer,
                                           String body, long receivedAt) {
        // A weekly commission report never sets the per-sale figure. Otherwise a positive
        // commission parsed from the SMS replaces the offer's configured value; for example, an
        // offer commission of 5 and an SMS showing 4.5 records 4.5, while an SMS without one keeps
        // 5.
        double displayedCommission = offer.commission;
        if (MpesaParser.weeklyCommission(body) < 0) {
            double perTransactionCommission = MpesaParser.commission(body);
            if (perTransactionCommission > 0) displayedCommission = perTransactionCommission;
        }
        boolean replacingPopupPlaceholder = tx.status == TransactionStatus.SUCCESS
                && isWaitingForSafaricomSms(tx.confirmationMessage);
        String confirmationBody = replacingPopupPlaceholder
                ? replaceWaitingSafaricomSms(tx.confirmationMessage, body)
                : body;
        // The stored success amount is the offer price, not the transaction's paid amount.
        db.markSuccess(tx.id, confirmationBody, offer.price, displayedCommission, receivedAt);
        if (replacingPopupPlaceholder) {
            // markSuccess writes the row itself, so the row is reread before the reason is changed
            // to avoid overwriting the fields markSuccess just stored.
            Transaction refreshed = db.getTransaction(tx.id);
            if (refreshed != null) {
                refreshed.reason = "Purchase confirmed immediately by Safaricom USSD popup; Safaricom SMS received and attached.";
                db.updateTransaction(refreshed);
            }
        }
        new UssdSpeedDiagnostics(context).confirmed(tx.id,
                receivedAt > 0L ? receivedAt : System.currentTimeMillis());
        FailureRetryScheduler.schedule(context);

        // If no customer Be request is attached, the configured success SMS is sent once,
        // guarded by a durable processed-SMS key.
        boolean customerBeFinished = CustomerBeChatManager.completeSuccess(context, tx.id);
        AppSettings settings = new AppSettings(context);
        if (!customerBeFinished && settings.autoSuccessSms()) {
            // The per-transaction key keeps the success SMS to one send: if the popup path sends
            // and remembers it, the later SMS confirmation finds the key and skips. The key is
            // remembered only when dispatch reports success.
            String smsKey = "successmsg:" + tx.id;
            if (!db.isSmsProcessed(smsKey) && dispatchConfiguredCustomerMessage(context, tx,
                    settings.successMessage(), settings.callBeforeSuccessSms(), offer.name)) {
                db.rememberProcessedSms(smsKey, System.currentTimeMillis());
            }
        }
        settings.noteSms("Safaricom confirmed success for " + tx.recipientNumber);
        AppEvents.notifyChanged(context);

        // Claim post-result cleanup for this transaction when the ownership policy allows it.
        boolean claimedPostResultCleanup;
        // The cleanup ownership check and the begin call run together under the coordinator's
        // gate, so another holder of that gate cannot claim cleanup between them.
        synchronized (UssdOperationCoordinator.GATE) {
            UssdSessionStore session = new UssdSessionStore(context);
            PostResultCleanupStore cleanup = new PostResultCleanupStore(context);
            claimedPostResultCleanup = PostResultOwnershipPolicy.mayClaimCleanup(
                    cleanup.pending(), cleanup.transactionId(),
                    session.mode(), session.transactionId(), tx.id);
            if (claimedPostResultCleanup) {
                // Replace another transaction's pending cleanup so only this one owns it.
                if (cleanup.pending() && cleanup.transactionId() != tx.id) {
                    cleanup.clearIfOwned(cleanup.transactionId());
                }
                cleanup.begin(tx.id, tx.recipientNumber);
            }
        }
        if (claimedPostResultCleanup) {
            // The wake session and the USSD-now broadcast are only started by the transaction that
            // claimed cleanup.
            UssdWakeController.acquireSession(context, 30_000L);
        }
        // The claim above was decided from the session store as it stood before
        // clearMatchingSession runs.
        clearMatchingSession(context, tx.id);
        if (claimedPostResultCleanup) {
            // setPackage limits the broadcast to this app's own receivers.
            context.getApplicationContext().sendBroadcast(
                    new Intent("com.brilanor.app.PROCESS_USSD_NOW")
                            .setPackage(context.getPackageName()));
            TransactionProcessorService.kickAfterUssdCloses(context);
        }
    }

    /**
     * Marks a transaction successful from the Safaricom USSD popup itself.
     *
     * <p>The confirmation message keeps a "Waiting for Safaricom message" placeholder until the
     * matching Safaricom SMS arrives. That SMS can replace the placeholder or correct the result
     * to Error if it reports a failure.</p>
     */
    public static synchronized void markSuccessFromPopup(Context context, Transaction original,
                                                         String popupText) {
        // Does nothing for a missing row, a row already in Success, or one that is neither
        // Processing nor Submitted, so a second popup cannot overwrite the first confirmation.
        if (context == null || original == null || original.id <= 0L) return;
        AppDatabase db = AppDatabase.get(context);
        Transaction tx = db.getTransaction(original.id);
        if (tx == null || tx.status == TransactionStatus.SUCCESS) return;
        if (tx.status != TransactionStatus.PROCESSING
                && tx.status != TransactionStatus.SUBMITTED) return;

        Offer offer = db.getOffer(tx.offerId);
        if (offer == null) return;

        String trimmedPopup = popupText == null ? "" : popupText.trim();
        // The placeholder contains the exact marker that isWaitingForSafaricomSms and
        // replaceWaitingSafaricomSms look for, so a later SMS can replace it or overrule it.
        String messagePlaceholder = "Safaricom USSD popup:\n"
                + (trimmedPopup.isEmpty() ? "Safaricom reported successful purchase" : trimmedPopup)
                + "\n\nSafaricom message:\nWaiting for Safaricom message";
        long confirmedAt = System.currentTimeMillis();
        // Popup success always uses the offer's configured commission, since no SMS body is
        // available yet to parse one.
        db.markSuccess(tx.id, messagePlaceholder, offer.price, offer.commission, confirmedAt);
        Transaction refreshed = db.getTransaction(tx.id);
        if (refreshed != null) {
            refreshed.reason = "Purchase confirmed immediately by the first successful Safaricom USSD popup.";
            db.updateTransaction(refreshed);
        }

        new UssdSpeedDiagnostics(context).confirmed(tx.id, confirmedAt);
        FailureRetryScheduler.schedule(context);

        // If no customer Be request is attached, the configured success SMS is sent once,
        // guarded by a durable processed-SMS key.
        boolean customerBeFinished = CustomerBeChatManager.completeSuccess(context, tx.id);
        AppSettings settings = new AppSettings(context);
        if (!customerBeFinished && settings.autoSuccessSms()) {
            String smsKey = "successmsg:" + tx.id;
            if (!db.isSmsProcessed(smsKey) && dispatchConfiguredCustomerMessage(context, tx,
                    settings.successMessage(), settings.callBeforeSuccessSms(), offer.name)) {
                db.rememberProcessedSms(smsKey, System.currentTimeMillis());
            }
        }
        settings.noteSms("Safaricom popup confirmed success for " + tx.recipientNumber);
        AppEvents.notifyChanged(context);
        clearMatchingSession(context, tx.id);
        TransactionProcessorService.kickAfterUssdCloses(context);
    }

    /**
     * Case-insensitive substring test. "Waiting for Safaricom popup/message", as written by
     * markFinalClickUnproven, does not contain this phrase.
     */
    private static boolean isWaitingForSafaricomSms(String message) {
        return message != null && message.toLowerCase(Locale.ROOT)
                .contains("waiting for safaricom message");
    }

    /**
     * Example: "Safaricom USSD popup:\nDone\n\nSafaricom message:\nWaiting for Safaricom message"
     * with SMS "Confirmed" becomes the same text ending in "Confirmed". Without the marker, the
     * SMS is appended under a new "Safaricom message:" heading; with an empty existing text, only
     * the SMS is returned.
     */
    private static String replaceWaitingSafaricomSms(String existing, String smsBody) {
        String current = existing == null ? "" : existing.trim();
        String sms = smsBody == null ? "" : smsBody.trim();
        if (current.isEmpty()) return sms;
        String marker = "Waiting for Safaricom message";
        int start = current.toLowerCase(Locale.ROOT)
                .indexOf(marker.toLowerCase(Locale.ROOT));
        if (start < 0) return current + "\n\nSafaricom message:\n" + sms;
        return current.substring(0, start) + sms
                + current.substring(start + marker.length());
    }

    /**
     * Records an error with the current time as the confirmation time.
     */
    public static void markError(Context context, Transaction tx, String reason) {
        markError(context, tx, reason, System.currentTimeMillis());
    }

    /**
     * Only Processing or Submitted rows are failed; the reason is treated as a definitive carrier
     * result, so it is stored as the confirmation message with receivedAt as its time.
     */
    public static void markError(Context context, Transaction tx, String reason, long receivedAt) {
        if (context == null || tx == null || tx.id <= 0L) return;
        Transaction current = AppDatabase.get(context).getTransaction(tx.id);
        if (current == null || current.status == TransactionStatus.SUCCESS) return;
        if (current.status != TransactionStatus.PROCESSING
                && current.status != TransactionStatus.SUBMITTED) return;
        String detail = reason == null ? "" : reason.trim();
        markDefinitiveCarrierFailure(context, current,
                detail.isEmpty() ? "Safaricom returned a definite error for this purchase" : detail,
                receivedAt);
    }

    /**
     * Any row except Success becomes INVALID, with no requeue or route fallback; canRetry excludes
     * INVALID, so a manual Retry is refused for it afterwards.
     */
    public static void markInvalid(Context context, Transaction tx, String message) {
        if (context == null || tx == null || tx.id <= 0L) return;
        AppDatabase db = AppDatabase.get(context);
        Transaction current = db.getTransaction(tx.id);
        if (current == null || current.status == TransactionStatus.SUCCESS) return;
        current.status = TransactionStatus.INVALID;
        current.processAfter = 0L;
        current.confirmationMessage = message == null ? "" : message.trim();
        current.confirmationAt = System.currentTimeMillis();
        current.reason = "Safaricom rejected the recipient number as invalid";
        db.updateTransaction(current);
        AppSettings settings = new AppSettings(context);
        settings.noteSms("Safaricom reported an invalid recipient number for "
                + current.recipientNumber);
        AppEvents.notifyChanged(context);
        clearMatchingSession(context, current.id);
        // The error SMS is only sent when no customer Be request took over the failure, and it
        // carries the trimmed carrier message.
        boolean customerBeFinished = CustomerBeChatManager.completeFailure(context, current.id);
        if (!customerBeFinished && settings.autoErrorSms()) {
            sendCarrierErrorMessage(context, current, settings, current.confirmationMessage);
        }
        FailureRetryScheduler.schedule(context);
        TransactionProcessorService.kickAfterUssdCloses(context);
    }

    private static boolean sendCarrierErrorMessage(Context context, Transaction tx,
                                                   AppSettings settings, String failureResult) {
        // Joins the carrier text and the configured assistance reminder with a space, for example
        // "Failed." plus "Call us." gives "Failed. Call us."; either part may be empty. Returns
        // false when both are empty or dispatch fails.
        if (context == null || tx == null || settings == null) return false;
        String result = failureResult == null ? "" : failureResult.trim();
        String reminder = settings.errorAssistanceMessage();
        reminder = reminder == null ? "" : reminder.trim();
        String message = result;
        if (!reminder.isEmpty()) {
            message = message.isEmpty() ? reminder : message + " " + reminder;
        }
        if (message.isEmpty()) return false;
        return dispatchConfiguredCustomerMessage(context, tx, message,
                settings.callBeforeErrorSms(), "offer");
    }

    /**
     * Sends the customer-facing failed/error message for a transaction that is still Failed,
     * unless a customer Be request already closed it.
     */
    private static void deliverFinalFailureCustomerActions(Context context, Transaction pendingTx,
                                                           boolean carrierReported) {
        // Rereads the row and acts only while it is still Failed, so a deferred message for a row
        // later retried or deleted is not sent.
        if (context == null || pendingTx == null || pendingTx.id <= 0L) return;
        AppDatabase db = AppDatabase.get(context);
        Transaction tx = db.getTransaction(pendingTx.id);
        if (tx == null || tx.status != TransactionStatus.FAILED) return;
        AppSettings settings = new AppSettings(context);
        boolean customerBeFinished = CustomerBeChatManager.completeFailure(context, tx.id);
        if (customerBeFinished) return;

        // With a carrier-reported failure and a stored carrier text, the error message replaces
        // the generic failed message; the method returns afterwards even if that send failed.
        if (carrierReported && settings.autoErrorSms()
                && tx.confirmationMessage != null && !tx.confirmationMessage.trim().isEmpty()) {
            sendCarrierErrorMessage(context, tx, settings, tx.confirmationMessage);
            return;
        }
        if (settings.autoFailedSms()) {
            dispatchConfiguredCustomerMessage(context, tx, settings.failedMessage(),
                    settings.callBeforeFailedSms(), "offer");
        }
    }

    /**
     * Delivers the next deferred failed/error customer message from the final-failure sequence
     * and removes it from the queue.
     */
    public static synchronized void deliverNextDeferredFinalFailureCustomerMessage(Context context) {
        // The head entry is removed whether or not a message was sent, so a row that left Failed
        // or was deleted does not block the entries behind it.
        if (context == null) return;
        context = context.getApplicationContext();
        FinalFailureSequenceStore store = new FinalFailureSequenceStore(context);
        FinalFailureSequenceStore.Entry next = store.peek();
        if (next != null) {
            Transaction pending = AppDatabase.get(context).getTransaction(next.transactionId);
            if (pending != null && pending.status == TransactionStatus.FAILED) {
                deliverFinalFailureCustomerActions(context, pending, next.carrierEvidence);
            }
            store.remove(next.transactionId);
        }
    }

    /**
     * Fails a transaction for which no successful popup arrived after the final submission.
     */
    public static void markMissingPopupFailed(Context context, Transaction tx, String reason) {
        // Routed through markFailed as carrier-reported but not definitive, so the
        // complete-purchase retry policy still decides between requeue and final failure.
        if (context == null || tx == null) return;
        String normalized = reason == null ? "" : reason.trim();
        if (normalized.isEmpty()) {
            normalized = "No successful Safaricom popup was received after the final USSD submission.";
        }
        markFailed(context, tx, normalized);
    }

    /**
     * The final USSD Send was accepted by Android, but the carrier result was not readable.
     * The transaction is held as Submitted, without replay, while the Safaricom popup or message
     * is awaited.
     */
    public static synchronized void markFinalClickUnproven(Context context, Transaction tx, String reason) {
        // Keeps the row Submitted with a fresh deadline instead of failing or replaying it; only
        // Processing or Submitted rows are touched.
        if (context == null || tx == null || tx.id <= 0L) return;
        AppDatabase db = AppDatabase.get(context);
        Transaction current = db.getTransaction(tx.id);
        if (current == null || current.status == TransactionStatus.SUCCESS) return;
        if (current.status != TransactionStatus.PROCESSING
                && current.status != TransactionStatus.SUBMITTED) return;

        SubmittedRouteProofStore proofStore = new SubmittedRouteProofStore(context);
        long now = System.currentTimeMillis();
        // Example: if the proof store owns this row with a submit time of 1_000 and the row shows
        // 0, 1_000 is used; without owned proof the row's own submit time is used, and without
        // either the current time.
        long proofAt = proofStore.owns(current) && proofStore.submittedAt() > 0L
                ? proofStore.submittedAt()
                : (current.submittedAt > 0L ? current.submittedAt : now);

        current.status = TransactionStatus.SUBMITTED;
        if (current.ussdStartedAt <= 0L) current.ussdStartedAt = proofAt;
        current.submittedAt = proofAt;
        current.processAfter = SubmittedResolutionPolicy.deadline(proofAt);
        // This text does not contain the placeholder phrase used for popup successes, so
        // isWaitingForSafaricomSms reads it as false.
        current.confirmationMessage = "Waiting for Safaricom popup/message";
        current.reason = (reason == null || reason.trim().isEmpty()
                ? "Android accepted the final USSD Send before the carrier result became readable."
                : reason.trim())
                + " The transaction is held without automatic replay while Bingwa waits for the exact Safaricom popup/message.";
        db.updateTransaction(current);
        new UssdSpeedDiagnostics(context).submitted(current.id, proofAt);
        AppEvents.notifyChanged(context);

        PostResultCleanupStore cleanup = new PostResultCleanupStore(context);
        UssdSessionStore session = new UssdSessionStore(context);
        // Cleanup is claimed with the route and proof time so the carrier close can be checked
        // against this exact attempt; a cleanup owned by another transaction is cleared first.
        if (PostResultOwnershipPolicy.mayClaimCleanup(cleanup.pending(),
                cleanup.transactionId(), session.mode(), session.transactionId(), current.id)) {
            if (cleanup.pending() && cleanup.transactionId() != current.id) {
                cleanup.clearIfOwned(cleanup.transactionId());
            }
            cleanup.begin(current.id, current.recipientNumber, current.offerId,
                    current.routeAttempt, proofAt, true);
            UssdWakeController.acquireSession(context, 30_000L);
            context.getApplicationContext().sendBroadcast(
                    new Intent("com.brilanor.app.PROCESS_USSD_NOW")
                            .setPackage(context.getPackageName()));
        }
        FailureRetryScheduler.schedule(context);
    }

    /** Handled the same way as a missing success popup. */
    public static void markAmbiguousFinalFailed(Context context, Transaction tx, String reason) {
        markMissingPopupFailed(context, tx, reason);
    }

    /**
     * Fails every Submitted transaction whose response deadline has passed.
     */
    public static synchronized int finalizeExpiredSubmitted(Context context, long now) {
        // Each listed row is reread and its due status rechecked, since it may have been confirmed
        // between the query and this loop. The count includes rows that markFailed requeued for
        // another retry, not only final failures.
        if (context == null) return 0;
        AppDatabase db = AppDatabase.get(context);
        int changed = 0;
        for (Transaction snapshot : db.dueSubmitted(now)) {
            Transaction current = db.getTransaction(snapshot.id);
            if (current == null) continue;
            if (!SubmittedResolutionPolicy.due(current.status, current.processAfter, now)) continue;
            markFailed(context, current,
                    "No successful Safaricom popup was received before the final response timeout.");
            changed++;
        }
        return changed;
    }

    /**
     * Marks an already-recommended result reported by the carrier for the current route.
     */
    public static void markAlreadyRecommended(Context context, Transaction tx, String message) {
        markAlreadyRecommendedInternal(context, tx, message, true);
    }

    /**
     * Compatibility entry point: requeues the current route after a halfway hang, or applies the
     * configured fallback when the exact-route retry is not available.
     */
    @Deprecated
    public static void markHalfwayHangAsAlreadyRecommended(Context context, Transaction tx,
                                                           String reason) {
        // When the exact-route retry cannot be prepared, the configured fallback runs and no kick
        // is issued here; otherwise the queue is kicked once the USSD dialog closes.
        if (context == null || tx == null) return;
        String safeReason = reason == null
                ? "Halfway USSD hang; requeueing exact current route" : reason;
        if (!TransactionProcessorService.prepareHalfwayHangFallbackAfterCarrierClose(context, tx.id,
                tx.offerId, tx.routeAttempt,
                safeReason)) {
            TransactionProcessorService.fallback(context, tx.id,
                    "Exact-route retry budget exhausted after a pre-final USSD hang; applying configured fallback");
            return;
        }
        TransactionProcessorService.kickAfterUssdCloses(context);
    }

    /**
     * Only acts when the offer exists and its current route code is authoritative. In order: a
     * borrowed attempt fails outright; otherwise the next local route is tried; then the first
     * Borrow source; and only when all are exhausted is the row held as ALREADY_RECOMMENDED until
     * midnight.
     */
    private static void markAlreadyRecommendedInternal(Context context, Transaction tx, String message, boolean trustedRouteFailure) {
        AppDatabase db = AppDatabase.get(context);
        Offer offer = db.getOffer(tx.offerId);
        if (trustedRouteFailure && offer != null
                && AlreadyRecommendedPolicy.isAuthoritativeRoute(offer.routeCode(tx.routeAttempt))) {
            // A borrowed attempt is failed without any further route or borrow, and the failed
            // customer message is sent unless a Be request closed it.
            if (tx.borrowed) {
                tx.confirmationMessage = message != null ? message : "";
                tx.status = TransactionStatus.FAILED;
                tx.processAfter = 0L;
                tx.reason = "Borrowed offer returned already_recommended; no further backup or borrow was attempted";
                db.updateTransaction(tx);
                AppSettings settings = new AppSettings(context);
                settings.noteSms("Borrowed offer could not serve " + tx.recipientNumber + " (already recommended)");
                AppEvents.notifyChanged(context);
                clearMatchingSession(context, tx.id);
                EmergencyAlertManager.checkFailedTransactions(context);
                boolean customerBeFinished = CustomerBeChatManager.completeFailure(context, tx.id);
                if (!customerBeFinished && settings.autoFailedSms()) {
                    dispatchConfiguredCustomerMessage(context, tx, settings.failedMessage(),
                            settings.callBeforeFailedSms(), "offer");
                }
                TransactionProcessorService.kickAfterUssdCloses(context);
                return;
            }
            // The next local route is only peeked here; noteDefinitiveRouteMiss records the miss
            // before the fallback is started.
            final int routeAfterDefinitive = offer == null ? -1
                    : OfferRouteSchedulePolicy.peekNextLocalRoute(
                            context, offer, tx, "already_recommended");
            if (offer != null && routeAfterDefinitive >= 0) {
                // The route name and the "already_recommended" tag are prefixed to the carrier
                // text in the confirmation message.
                tx.confirmationMessage = routeName(tx.routeAttempt)
                        + ": already_recommended\n" + (message != null ? message : "");
                tx.reason = routeName(tx.routeAttempt) + " returned already_recommended; trying "
                        + routeName(routeAfterDefinitive);
                db.updateTransaction(tx);
                AppSettings settings = new AppSettings(context);
                settings.noteSms("Safaricom reported already recommended on " + routeName(tx.routeAttempt)
                        + " for " + tx.recipientNumber + "; trying " + routeName(routeAfterDefinitive));
                AppEvents.notifyChanged(context);
                OfferRouteSchedulePolicy.noteDefinitiveRouteMiss(context, offer, tx);
                clearMatchingSession(context, tx.id);
                if (trustedRouteFailure) {
                    TransactionProcessorService.fallbackAlreadyRecommended(context, tx.id,
                            tx.offerId, tx.routeAttempt, routeName(tx.routeAttempt)
                            + " returned already_recommended; trying " + routeName(routeAfterDefinitive));
                } else {
                    TransactionProcessorService.prepareHalfwayHangFallbackAfterCarrierClose(
                            context, tx.id, tx.offerId, tx.routeAttempt,
                            routeName(tx.routeAttempt) + " hung halfway; trying "
                                    + routeName(routeAfterDefinitive));
                    TransactionProcessorService.kickAfterUssdCloses(context);
                }
                return;
            }
            if (offer != null && StrictBorrowPolicy.firstSource(offer, tx) >= 0) {
                tx.confirmationMessage = routeName(tx.routeAttempt)
                        + ": already_recommended\n" + (message != null ? message : "");
                tx.reason = "Local Main -> Backup 1 -> Backup 2 chain exhausted after already_recommended; trying configured Borrow";
                db.updateTransaction(tx);
                AppEvents.notifyChanged(context);
                clearMatchingSession(context, tx.id);
                if (trustedRouteFailure) {
                    TransactionProcessorService.fallbackAlreadyRecommended(context, tx.id,
                            tx.offerId, tx.routeAttempt, tx.reason);
                } else {
                    TransactionProcessorService.prepareHalfwayHangFallbackAfterCarrierClose(
                            context, tx.id, tx.offerId, tx.routeAttempt, tx.reason);
                    TransactionProcessorService.kickAfterUssdCloses(context);
                }
                return;
            }

            tx.confirmationMessage = message != null ? message : "";
            tx.reason = "Recipient already recommended today";
            // The hold lasts until the next midnight, when MidnightScheduler, scheduled below, can
            // release it.
            tx.processAfter = TimeUtils.nextMidnight();
            tx.status = TransactionStatus.ALREADY_RECOMMENDED;
            db.updateTransaction(tx);
            AppSettings settings = new AppSettings(context);
            settings.noteSms("Safaricom reported already recommended for " + tx.recipientNumber);
            AppEvents.notifyChanged(context);
            clearMatchingSession(context, tx.id);
            boolean customerBeFinished = CustomerBeChatManager.completeFailure(context, tx.id);
            // When a customer Be request closed on this failure, the row becomes Failed instead of
            // waiting for midnight, and no already-recommended SMS is sent.
            if (customerBeFinished) {
                tx.status = TransactionStatus.FAILED;
                tx.processAfter = 0L;
                tx.reason = "Customer-BE purchase failed: recipient was already recommended; request closed";
                db.updateTransaction(tx);
                EmergencyAlertManager.checkFailedTransactions(context);
                TransactionProcessorService.kickAfterUssdCloses(context);
                return;
            }
            if (settings.autoAlreadySms()) {
                dispatchConfiguredCustomerMessage(context, tx, settings.alreadyMessage(),
                        settings.callBeforeAlreadySms(), "offer");
            }
            MidnightScheduler.schedule(context);
            TransactionProcessorService.kickAfterUssdCloses(context);
        }
    }

    /**
     * Scans routes from after up to route 2, returning the first that is enabled, has a non-blank
     * code and is trained; a negative after starts at route 0. Example: after 1 with route 1
     * disabled and route 2 usable returns 2; no usable route returns -1.
     */
    public static int nextUsableRoute(Offer offer, int after) {
        if (offer == null) return -1;
        for (int route = Math.max(0, after); route <= 2; route++) {
            String code = offer.routeCode(route);
            if (offer.routeEnabled(route) && code != null && !code.trim().isEmpty()
                    && offer.trained(route)) return route;
        }
        return -1;
    }

    /**
     * Any value other than 1 or 2, including route 0, is named "Main USSD".
     */
    private static String routeName(int route) {
        if (route == 1) return "Backup 1";
        if (route == 2) return "Backup 2";
        return "Main USSD";
    }

    /**
     * Carrier-reported, non-definitive failure stamped with the current time.
     */
    public static void markFailed(Context context, Transaction tx, String reason) {
        markFailed(context, tx, reason, true, false, System.currentTimeMillis());
    }

    public static void markDefinitiveCarrierFailure(Context context, Transaction tx, String reason) {
        markDefinitiveCarrierFailure(context, tx, reason, System.currentTimeMillis());
    }

    private static void markDefinitiveCarrierFailure(Context context, Transaction tx, String reason,
                                                     long confirmedAt) {
        markFailed(context, tx, reason, true, true, confirmedAt);
    }

    /**
     * A failure found inside the app rather than reported by the carrier; it never triggers route
     * fallback and never stores a confirmation message.
     */
    public static void markInternalFailure(Context context, Transaction tx, String reason) {
        markFailed(context, tx, reason, false, false, System.currentTimeMillis());
    }

    /**
     * Decides, in order: move to the next local route or Borrow before submission; hold a
     * submitted Processing row as Submitted; requeue as a complete retry; or finalize as Failed.
     * Any Success row, missing row or invalid id is left untouched. The class lock is reentrant,
     * so the call to markSubmitted from inside this method does not block.
     */
    private static synchronized void markFailed(Context context, Transaction tx, String reason,
                                                boolean carrierReported, boolean definitiveCarrierFailure,
                                                long confirmedAt) {
        if (context == null || tx == null || tx.id <= 0L) return;
        AppDatabase db = AppDatabase.get(context);
        Transaction current = db.getTransaction(tx.id);
        if (current == null || current.status == TransactionStatus.SUCCESS) return;

        // Before submission, a carrier route failure moves on to the next local route, and after
        // the local chain is exhausted to the configured Borrow source.
        Offer failedOffer = db.getOffer(current.offerId);
        final int nextAutomaticRouteForFailure = failedOffer == null ? -1
                : OfferRouteSchedulePolicy.peekNextLocalRoute(context, failedOffer, current, reason);
        // Next-route fallback needs a carrier report, a non-borrowed row, no submission yet, a
        // usable next local route, and a reason MenuMatcher accepts for trying a backup.
        if (carrierReported && !current.borrowed && failedOffer != null
                && current.submittedAt <= 0L && nextAutomaticRouteForFailure >= 0
                && MenuMatcher.shouldTryBackup(reason)) {
            OfferRouteSchedulePolicy.noteDefinitiveRouteMiss(context, failedOffer, current);
            current.confirmationMessage = routeName(current.routeAttempt)
                    + ": offer_not_found\n" + (reason == null ? "" : reason);
            current.reason = "Offer was not available on " + routeName(current.routeAttempt)
                    + "; trying " + routeName(nextAutomaticRouteForFailure);
            db.updateTransaction(current);
            AppSettings settings = new AppSettings(context);
            settings.noteSms("Safaricom reported route failure on " + routeName(current.routeAttempt)
                    + " for " + current.recipientNumber + "; trying "
                    + routeName(nextAutomaticRouteForFailure));
            AppEvents.notifyChanged(context);
            clearMatchingSession(context, current.id);
            TransactionProcessorService.fallback(context, current.id, current.reason);
            return;
        }
        // With the local chain exhausted but a Borrow source configured, the same conditions hand
        // the row to the processor's fallback, which can move to the borrowed offer.
        if (carrierReported && !current.borrowed && failedOffer != null
                && current.submittedAt <= 0L && nextAutomaticRouteForFailure < 0
                && StrictBorrowPolicy.firstSource(failedOffer, current) >= 0
                && MenuMatcher.shouldTryBackup(reason)) {
            current.confirmationMessage = routeName(current.routeAttempt)
                    + ": route_failed\n" + (reason == null ? "" : reason);
            current.reason = "Local Main -> Backup 1 -> Backup 2 chain exhausted; trying configured Borrow";
            db.updateTransaction(current);
            AppEvents.notifyChanged(context);
            clearMatchingSession(context, current.id);
            TransactionProcessorService.fallback(context, current.id, current.reason);
            return;
        }

        // A blank reason is shown as "Purchase failed".
        final String displayReason = reason == null || reason.trim().isEmpty() ? "Purchase failed" : reason.trim();
        AppSettings settings = new AppSettings(context);

        // After a submission, a backup-style, non-definitive carrier reason does not start another
        // route; the row becomes Submitted and waits for the real carrier result or its deadline.
        if (current.submittedAt > 0L && current.status == TransactionStatus.PROCESSING) {
            // Once a route has submitted, a non-definitive route failure must not trigger another
            // route; the transaction waits for the real Safaricom result instead.
            if (carrierReported && !definitiveCarrierFailure && MenuMatcher.shouldTryBackup(reason)) {
                markSubmitted(context, current);
                return;
            }
        }

        // Permanent configuration/calibration/selection faults stop before any new USSD action.
        boolean beginsNewPurchaseAttempt = carrierReported
                || current.ussdStartedAt > 0L || current.submittedAt > 0L;
        boolean permanentLocalFault = !beginsNewPurchaseAttempt && isPermanentFailure(displayReason);
        if (CompletePurchaseRetryPolicy.shouldRequeue(current.failureRetryCount,
                beginsNewPurchaseAttempt, permanentLocalFault)) {
            // Where failure retry is on, the retry waits its delay as RETRY_WAIT, within its attempts.
            boolean retryWait = settings.failureRetryEnabled() && FailureRetryPolicy.shouldSchedule(settings.enabled(),
                    current.failureRetryCount, settings.failureRetryAttempts(), false, false);
            int nextRetry = current.failureRetryCount + 1;
            // A fresh retry starts from the row's normal offer, not from a borrowed offer.
            if (current.borrowed && current.originalOfferId > 0L) current.offerId = current.originalOfferId;
            current.originalOfferId = 0L;
            current.borrowed = false;
            current.routeAttempt = 0;
            current.routeAttemptMask = 0;
            current.autoRetryCount = 0;
            current.failureRetryCount = nextRetry;
            current.ussdStartedAt = 0L;
            current.submittedAt = 0L;
            current.confirmationAt = 0L;
            current.status = retryWait ? TransactionStatus.RETRY_WAIT : TransactionStatus.QUEUED;
            current.processAfter = retryWait
                    ? FailureRetryPolicy.nextAt(System.currentTimeMillis(), settings.failureRetrySeconds()) : 0L;
            // Example: the first requeue reads "Queued for complete purchase retry 1 of" the
            // policy maximum, plus "(final trial)" when the policy marks that number as the last.
            current.reason = (retryWait ? "Waiting for complete purchase retry " : "Queued for complete purchase retry ") + nextRetry + " of " + CompletePurchaseRetryPolicy.MAX_REQUEUES
                    + (CompletePurchaseRetryPolicy.isFinalTrialAfterRequeue(nextRetry) ? " (final trial). " : ". ")
                    + "Last failure: " + displayReason;
            if (carrierReported) current.confirmationMessage = displayReason;
            db.updateTransaction(current);
            settings.noteSms((retryWait ? "Purchase waits for retry " : "Purchase returned to queue for retry ") + nextRetry
                    + " of " + CompletePurchaseRetryPolicy.MAX_REQUEUES + " for " + current.recipientNumber);
            AppEvents.notifyChanged(context);
            clearMatchingSession(context, current.id);
            if (retryWait) FailureRetryScheduler.schedule(context);
            TransactionProcessorService.kickAfterUssdCloses(context);
            return;
        }
        // The "Officially Failed" wording is used only for new attempts that used up the maximum
        // requeues; other final failures keep the plain reason.
        String finalReason = beginsNewPurchaseAttempt && current.failureRetryCount >= CompletePurchaseRetryPolicy.MAX_REQUEUES
                ? "Officially Failed after " + CompletePurchaseRetryPolicy.TOTAL_ATTEMPTS + " total attempts (" + current.failureRetryCount
                + " automatic retries). Last failure: " + displayReason : displayReason;

        current.status = TransactionStatus.FAILED;
        current.processAfter = 0L;
        current.reason = finalReason;
        // The stored confirmation is the raw carrier reason; confirmationAt is only set for
        // definitive failures with a known time.
        if (carrierReported) {
            current.confirmationMessage = reason == null ? "" : reason;
            if (definitiveCarrierFailure && confirmedAt > 0L) current.confirmationAt = confirmedAt;
        }
        db.updateTransaction(current);
        settings.noteSms(carrierReported ? "Safaricom reported failure for " + current.recipientNumber
                : "Bingwa Express stopped the transaction: " + current.reason);
        AppEvents.notifyChanged(context);
        clearMatchingSession(context, current.id);

        // Customer messages and emergency checks run only after the Failed row is saved and the
        // session is cleared.
        runOfficialFinalFailureSideEffects(context, current, carrierReported);
        FailureRetryScheduler.schedule(context);
        TransactionProcessorService.kickAfterUssdCloses(context);
    }

    private static void runOfficialFinalFailureSideEffects(Context context, Transaction failed,
                                                           boolean carrierReported) {
        // When the emergency sequence is due, the customer message is queued in
        // FinalFailureSequenceStore, before checkFailedTransactions is called, and later delivered
        // by deliverNextDeferredFinalFailureCustomerMessage; otherwise it is sent right away.
        if (context == null || failed == null || failed.id <= 0L) return;
        boolean enrolledInEmergencySequence =
                EmergencyAlertManager.failureEmergencySequenceDue(context);
        if (enrolledInEmergencySequence) {
            // The customer message is deferred until the emergency sequence delivers it.
            new FinalFailureSequenceStore(context).enqueue(failed.id, carrierReported);
        }
        EmergencyAlertManager.checkFailedTransactions(context);
        if (!enrolledInEmergencySequence) {
            deliverFinalFailureCustomerActions(context, failed, carrierReported);
        }
    }

    /**
     * Case-insensitive substring test on the failure reason; for example "Main route is switched
     * off" or "Amount mismatch detected" counts as permanent, while "Timeout" does not.
     */
    private static boolean isPermanentFailure(String reason) {
        String text = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        return text.contains("blacklist")
                || text.contains("configured offer is unavailable")
                || text.contains("no ussd code is configured")
                || text.contains("no valid borrowed offer is selected")
                || text.contains("selected borrowed offer is switched off")
                || text.contains("ussd routes are switched off")
                || text.contains("is switched off")
                || text.contains("calibration is incomplete")
                || text.contains("not completely calibrated")
                || text.contains("not calibrated")
                || text.contains("safety stop")
                || text.contains("amount mismatch");
    }

    /**
     * Writes the caller's object directly, without rereading the row, and clears the whole USSD
     * session store before the queue continues.
     */
    public static void markNoOffer(Context context, Transaction tx, String reason) {
        tx.status = TransactionStatus.NO_OFFER;
        tx.reason = reason == null ? "Offer was missing in all trained routes" : reason;
        AppDatabase.get(context).updateTransaction(tx);
        CustomerBeChatManager.completeFailure(context, tx.id);
        AppEvents.notifyChanged(context);
        new UssdSessionStore(context).clear();
        // Continue the queue even when one transaction was blocked by configuration.
        TransactionProcessorService.kickAfterUssdCloses(context);
    }

    /**
     * True only when the stored confirmation carries a previous route's tagged result and the
     * current RUN session for this same transaction and route has not yet reached the SMS wait or
     * a pending final submission.
     */
    private static boolean isStalePreviousRouteOutcomeSms(Context context, Transaction tx) {
        if (context == null || tx == null) return false;
        String message = tx.confirmationMessage == null
                ? "" : tx.confirmationMessage.toLowerCase(Locale.ROOT);
        if (!message.contains(": already_recommended")
                && !message.contains(": offer_not_found")
                && !message.contains(": calibrated_offer_missing")) return false;

        // Stale only while the current run of this route has not yet reached the SMS wait phase.
        UssdSessionStore session = new UssdSessionStore(context);
        boolean currentSession = "RUN".equals(session.mode())
                && session.transactionId() == tx.id
                && session.route() == tx.routeAttempt;
        return currentSession && !("WAIT_SMS".equals(session.phase())
                || (session.finalSubmissionPending()
                && session.actionSubmittedAt() > 0L));
    }

    /**
     * Accepts an outcome received no earlier than 30 seconds before the transaction was created,
     * and between 90 seconds before and 3 hours after its last USSD action.
     */
    private static boolean confirmationTimeCompatible(Transaction tx, long receivedAt) {
        // A row with an unknown creation time, or an outcome with an unknown receipt time, is
        // accepted. Example: created at 1_000_000 and submitted at 1_060_000, an outcome at
        // 975_000 passes with a skew of -85_000; an outcome at 960_000 is refused, being over 30
        // seconds before creation.
        if (tx == null || receivedAt <= 0L || tx.createdAt <= 0L) return tx != null;
        if (receivedAt < tx.createdAt - 30_000L) return false;
        long actionAt = tx.submittedAt > 0L ? tx.submittedAt
                : (tx.ussdStartedAt > 0L ? tx.ussdStartedAt : tx.createdAt);
        long skew = receivedAt - actionAt;
        return skew >= -90_000L && skew <= 3L * 60L * 60L * 1000L;
    }

    /**
     * Delegates clearing of this transaction's transient runtime state to
     * TransactionRuntimeFinalizer.
     */
    private static void clearMatchingSession(Context context, long transactionId) {
        TransactionRuntimeFinalizer.clearTransient(context, transactionId);
    }

    /**
     * Falls back to SIM slot 1 when the offer no longer exists; otherwise the slot configured for
     * the row's current route.
     */
    private static int simFor(Context context, Transaction tx) {
        Offer offer = AppDatabase.get(context).getOffer(tx.offerId);
        if (offer == null) return 1;
        return offer.routeSimSlot(tx.routeAttempt);
    }

    /**
     * Statuses not excluded here are retryable, for example Failed, Error, Blocked, No offer,
     * Pending, Unmatched, Already recommended and Unresolved customer.
     */
    public static boolean canRetry(Transaction tx) {
        return tx != null
                && tx.status != TransactionStatus.SUCCESS
                && tx.status != TransactionStatus.QUEUED
                && tx.status != TransactionStatus.PROCESSING
                && tx.status != TransactionStatus.SUBMITTED
                && tx.status != TransactionStatus.RETRY_WAIT
                && tx.status != TransactionStatus.INVALID
                && tx.status != TransactionStatus.COMBINED;
    }

    /**
     * Reapplies retry settings to scheduled retries: rows beyond the allowed attempts, or all of
     * them when retry is off, become final failures; due retries are released when purchases may
     * run.
     */
    public static synchronized void applyFailureRetrySettings(Context context) {
        if (context == null) return;
        context = context.getApplicationContext();
        AppSettings settings = new AppSettings(context);
        AppDatabase db = AppDatabase.get(context);
        boolean changed = false;

        // Scheduled retries beyond the current retry settings become final failures.
        for (Transaction waiting : db.listHistory(TransactionStatus.RETRY_WAIT.name(),
                "", 0L, Long.MAX_VALUE)) {
            // Example: with the attempts setting lowered to 2, a row waiting for retry 3 is
            // finalized, while a row waiting for retry 2 keeps its schedule.
            if (settings.failureRetryEnabled()
                    && waiting.failureRetryCount <= settings.failureRetryAttempts()) {
                continue;
            }
            waiting.status = TransactionStatus.FAILED;
            waiting.processAfter = 0L;
            waiting.reason = settings.failureRetryEnabled()
                    ? "Automatic retry stopped because the maximum retry setting was reduced below this scheduled attempt"
                    : "Automatic retry cancelled in Advanced settings";
            db.updateTransaction(waiting);
            // A stored confirmation message is taken as evidence that the carrier reported the
            // failure, which selects the error message over the generic failed message.
            runOfficialFinalFailureSideEffects(context, waiting,
                    waiting.confirmationMessage != null
                            && !waiting.confirmationMessage.trim().isEmpty());
            changed = true;
        }

        if (SubscriptionGuard.mayRunPurchases(context) && settings.failureRetryEnabled()
                && db.releaseDueFailureRetries(System.currentTimeMillis()) > 0) {
            changed = true;
        }
        // The retry scheduler is always refreshed, even when nothing changed, so its next wake-up
        // follows the new settings.
        FailureRetryScheduler.schedule(context);
        if (changed) {
            AppEvents.notifyChanged(context);
            if (SubscriptionGuard.mayRunPurchases(context)) {
                TransactionProcessorService.kick(context);
            }
        }
    }

    /**
     * Only rows created since the start of today are retried. The count covers rows whose status
     * left Unresolved customer, whatever the new status.
     */
    public static synchronized int resolveUnresolvedCustomerTransactions(Context context) {
        if (context == null) return 0;
        context = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(context);
        int changed = 0;
        for (Transaction tx : db.listHistory(TransactionStatus.UNRESOLVED_CUSTOMER.name(),
                "", TimeUtils.startOfToday(), Long.MAX_VALUE)) {
            retryTransaction(context, tx);
            Transaction refreshed = db.getTransaction(tx.id);
            if (refreshed != null && refreshed.status != TransactionStatus.UNRESOLVED_CUSTOMER) {
                changed++;
            }
        }
        if (changed > 0) AppEvents.notifyChanged(context);
        return changed;
    }

    /**
     * Follows the same blacklist, direct price and accumulated-credit steps as handlePayment, but
     * updates the existing held row instead of inserting one; returns a message for the user.
     */
    private static String resolveHeldCustomerPayment(Context context, AppDatabase db, Transaction tx) {
        // Reparse the saved M-Pesa receipt.
        MpesaParser.ParsedPayment raw = MpesaParser.parsePayment("MPESA", tx.mpesaMessage);
        if (raw == null) return "The saved M-Pesa receipt still cannot be parsed safely";
        raw.receivedAt = tx.createdAt;
        // A full number already returned through Safaricom 334 consent for this transaction is
        // used directly; otherwise the masked number is resolved from contacts.
        String consentedNumber = Mpesa334RecoveryManager.approvedNumberForTransaction(
                context, tx.id, raw);
        // A number already approved through 334 consent for this row takes priority; only without
        // one is the contact resolver used, and its reason is returned when it cannot resolve.
        boolean alreadyResolved = !consentedNumber.isEmpty();

        MpesaParser.ParsedPayment resolved;
        if (alreadyResolved) {
            resolved = raw.withNumber(consentedNumber);
        } else {
            MpesaContactResolver.Resolution resolution = MpesaContactResolver.resolve(context, raw);
            if (!resolution.resolved()) return resolution.reason;
            resolved = resolution.payment;
        }

        AppSettings settings = new AppSettings(context);
        boolean autoAllowed = SubscriptionGuard.mayRunPurchases(context);
        tx.payerName = resolved.name;
        tx.payerNumber = resolved.number;
        tx.recipientNumber = resolved.number;
        tx.processAfter = 0L;
        // Timing and confirmation fields are cleared so the resolved row starts like a newly
        // received payment.
        tx.ussdStartedAt = 0L;
        tx.submittedAt = 0L;
        tx.confirmationAt = 0L;
        tx.confirmationMessage = "";

        if (db.isBlacklisted(resolved.number)) {
            tx.status = TransactionStatus.BLOCKED;
            tx.reason = alreadyResolved
                    ? "Resolved through Safaricom 334 consent, but purchase is blocked because this customer number is blacklisted"
                    : "Resolved from contacts, but purchase is blocked because this customer number is blacklisted";
            db.updateTransaction(tx);
            AppEvents.notifyChanged(context);
            return "Customer resolved, but the number is blacklisted";
        }

        // A direct price match updates offer, amount and status in place and queues the customer
        // for contact saving.
        Offer directOffer = db.findOfferByPrice(resolved.amount);
        if (directOffer != null && directOffer.active) {
            tx.offerId = directOffer.id;
            tx.amount = resolved.amount;
            tx.status = autoAllowed ? TransactionStatus.QUEUED : TransactionStatus.PENDING;
            String prefix = alreadyResolved
                    ? "Safaricom 334 consent returned the full masked Send Money number"
                    : "Masked M-Pesa number resolved uniquely from contacts";
            tx.reason = autoAllowed ? prefix + " • waiting in transaction queue"
                    : (settings.enabled() ? prefix + " • subscription is inactive"
                    : prefix + " • USSD automation is OFF");
            db.updateTransaction(tx);
            ContactAutoSaver.enqueue(context, resolved);
            AppEvents.notifyChanged(context);
            if (autoAllowed) TransactionProcessorService.kick(context);
            return autoAllowed
                    ? (alreadyResolved ? "Customer approved Safaricom 334 disclosure and transaction queued"
                    : "Customer resolved and transaction queued")
                    : (settings.enabled() ? "Customer resolved. Subscribe, then tap Retry"
                    : "Customer resolved. Switch USSD automation ON, then tap Retry");
        }

        // The resolved payment joins the customer's credit; the evidence is read after the credits
        // are combined and before clearCredit erases them, as in handlePayment.
        double combined = db.addCredit(resolved.number, resolved.name,
                resolved.amount, resolved.message);
        Offer debtOffer = db.findOfferByPrice(combined);
        if (debtOffer != null && debtOffer.active) {
            db.combinePendingOffCredits(resolved.number);
            db.combineUnmatchedCredits(resolved.number);
            String sourceMessage = db.creditEvidence(resolved.number);
            db.clearCredit(resolved.number);
            tx.offerId = debtOffer.id;
            tx.amount = combined;
            // When the credit evidence is blank, the resolved receipt itself is kept as the source
            // message.
            tx.mpesaMessage = sourceMessage == null || sourceMessage.trim().isEmpty()
                    ? resolved.message : sourceMessage;
            tx.status = autoAllowed ? TransactionStatus.QUEUED : TransactionStatus.PENDING;
            tx.reason = autoAllowed
                    ? (alreadyResolved ? "Masked customer resolved through Safaricom 334 consent; accumulated amount matched and queued"
                    : "Masked customer resolved; accumulated amount matched and queued")
                    : (settings.enabled() ? "Masked customer resolved; accumulated amount matched while subscription is inactive"
                    : "Masked customer resolved; accumulated amount matched while USSD automation is OFF");
            db.updateTransaction(tx);
            ContactAutoSaver.enqueue(context, resolved);
            AppEvents.notifyChanged(context);
            if (autoAllowed) TransactionProcessorService.kick(context);
            return autoAllowed
                    ? "Customer resolved and accumulated payment queued"
                    : (settings.enabled() ? "Customer resolved. Subscribe, then tap Retry"
                    : "Customer resolved. Switch USSD automation ON, then tap Retry");
        }

        // No offer matches either the payment or the new total, so the row becomes Unmatched and
        // its amount remains in the customer's credit.
        tx.status = TransactionStatus.UNMATCHED;
        tx.reason = "Masked customer resolved " + (alreadyResolved
                ? "through Safaricom 334 consent" : "from contacts")
                + ". Received KSh " + money(resolved.amount)
                + "; no configured offer currently matches the accumulated balance of KSh " + money(combined) + ".";
        db.updateTransaction(tx);
        if (settings.autoUnmatchedSms()) {
            dispatchConfiguredCustomerMessage(context, resolved.number, 1,
                    settings.unmatchedMessage(), settings.callBeforeUnmatchedSms(), resolved.name,
                    resolved.number, resolved.amount,
                    "offer");
        }
        ContactAutoSaver.enqueue(context, resolved);
        AppEvents.notifyChanged(context);
        return "Customer resolved, but no active offer matches the amount";
    }

    /**
     * Returns the number of rows queued. Does nothing while automation is off, and only rows still
     * Pending after a reread are handled. changed is a flag that triggers a single change
     * notification.
     */
    public static synchronized int requeueRecoverablePending(Context context, long now) {
        if (context == null) return 0;
        if (!new AppSettings(context).enabled()) return 0;
        AppDatabase db = AppDatabase.get(context);
        int changed = 0;
        int queued = 0;
        for (Transaction candidate : db.listPendingTransactions()) {
            Transaction tx = db.getTransaction(candidate.id);
            if (tx == null || tx.status != TransactionStatus.PENDING) continue;

            // A legacy final-click ambiguity is never replayed; it is resolved as a missing popup.
            if (PendingRecoveryPolicy.isLegacyFinalClickAmbiguity(tx)) {
                markMissingPopupFailed(context, tx,
                        "No successful Safaricom popup was received for this restored final USSD attempt.");
                changed = 1;
                continue;
            }
            // A row held while purchases may not run (subscription inactive) waits for them; a row
            // under explicit review waits for its Retry.
            if (!PendingRecoveryPolicy.mayAutoRequeue(tx, now) || !SubscriptionGuard.mayRunPurchases(context)
                    || tx.pendingPolicy == PendingRecoveryPolicy.POLICY_REVIEW) continue;
            // Once the automatic requeue limit is reached, the row becomes Error with its pending
            // policy cleared, so later passes no longer pick it up.
            if (tx.pendingRetryCount >= PendingRecoveryPolicy.MAX_AUTO_REQUEUES) {
                tx.status = TransactionStatus.ERROR;
                tx.processAfter = 0L;
                PendingRecoveryPolicy.clear(tx);
                tx.reason = "Pending recovery stopped after " + tx.pendingRetryCount
                        + " immediate queue attempts. Review the transaction before Retry.";
                db.updateTransaction(tx);
                changed = 1;
                continue;
            }
            if (preparePendingForQueue(context, db, tx, true, false)) {
                queued++;
                changed = 1;
            } else {
                // A failed preparation may have moved the row to Blocked or No offer, which still
                // counts as a change for the notification.
                Transaction after = db.getTransaction(candidate.id);
                if (after != null && after.status != TransactionStatus.PENDING) changed = 1;
            }
        }
        if (changed != 0) AppEvents.notifyChanged(context);
        if (queued > 0 && SubscriptionGuard.mayRunPurchases(context)) {
            TransactionProcessorService.kick(context);
        }
        return queued;
    }

    /**
     * Refuses with a message when automation is off or the subscription is inactive. Otherwise it
     * queues every OFF-held Pending row as a user request and returns a summary such as "2
     * OFF-held transactions queued • 1 blocked".
     */
    public static synchronized String queueAllOffHeldPending(Context context) {
        if (context == null) return "Unable to queue OFF-held Pending transactions";
        if (!new AppSettings(context).enabled()) {
            return "Turn USSD automation ON before retrying held transactions";
        }
        if (!SubscriptionGuard.isActive(context)) {
            return "Subscribe before retrying held transactions";
        }
        AppDatabase db = AppDatabase.get(context);
        List<Transaction> pending = db.listOffHeldPendingTransactions();
        if (pending.isEmpty()) return "No transactions are waiting from when automation was OFF";
        int queued = 0;
        int blocked = 0;
        int unmatched = 0;
        for (Transaction candidate : pending) {
            Transaction tx = db.getTransaction(candidate.id);
            if (tx == null || tx.status != TransactionStatus.PENDING) continue;
            TransactionStatus beforeStatus = tx.status;
            if (preparePendingForQueue(context, db, tx, false, true)) {
                queued++;
                continue;
            }
            tx = db.getTransaction(candidate.id);
            if (tx == null) {
                // deleted while the batch was running; no result row remains to count
            } else if (tx.status == TransactionStatus.BLOCKED) blocked++;
            else if (tx.status == TransactionStatus.NO_OFFER) unmatched++;
            else if (tx.status != beforeStatus) unmatched++;
        }
        AppEvents.notifyChanged(context);
        if (queued > 0) TransactionProcessorService.kick(context);
        StringBuilder summary = new StringBuilder();
        summary.append(queued).append(queued == 1
                ? " OFF-held transaction queued" : " OFF-held transactions queued");
        if (blocked > 0) summary.append(" • ").append(blocked).append(" blocked");
        if (unmatched > 0) summary.append(" • ").append(unmatched).append(" no matching offer");
        return summary.toString();
    }

    public static synchronized String queueAllPending(Context context) {
        // Same as queueAllOffHeldPending: only OFF-held Pending rows are queued.
        return queueAllOffHeldPending(context);
    }

    /**
     * Returns true when the row was queued. A blacklisted number becomes Blocked and an amount
     * without an active offer becomes No offer, both returning false. The offer is matched again
     * by amount, so a price change can move the row to another offer.
     */
    private static boolean preparePendingForQueue(Context context, AppDatabase db,
                                                  Transaction tx,
                                                  boolean automatic,
                                                  boolean userRequested) {
        if (tx == null || tx.status != TransactionStatus.PENDING) return false;
        if (db.isBlacklisted(tx.recipientNumber)) {
            tx.status = TransactionStatus.BLOCKED;
            tx.reason = "Pending recovery blocked because this customer number is blacklisted";
            tx.processAfter = 0L;
            db.updateTransaction(tx);
            CustomerBeChatManager.completeFailure(context, tx.id);
            return false;
        }
        Offer offer = db.findOfferByPrice(tx.amount);
        if (offer == null || !offer.active) {
            tx.status = TransactionStatus.NO_OFFER;
            tx.reason = "Pending recovery stopped: no active offer matches KSh " + money(tx.amount);
            tx.processAfter = 0L;
            db.updateTransaction(tx);
            CustomerBeChatManager.completeFailure(context, tx.id);
            return false;
        }

        // Reset the Pending row's route and proof state before it is queued again.
        String priorReason = tx.reason == null ? "" : tx.reason.trim();
        // Leftover submit proof and post-result cleanup owned by this row are cleared before it
        // runs again, so old evidence cannot be read as belonging to the new attempt.
        SubmittedRouteProofStore proofStore = new SubmittedRouteProofStore(context);
        proofStore.clearIfOwned(tx.id, tx.offerId, tx.routeAttempt);
        PostResultCleanupStore cleanupStore = new PostResultCleanupStore(context);
        if (cleanupStore.pending() && cleanupStore.transactionId() == tx.id) {
            cleanupStore.clear();
        }
        tx.offerId = offer.id;
        tx.originalOfferId = 0L;
        tx.borrowed = false;
        tx.routeAttempt = 0;
        tx.routeAttemptMask = 0;
        tx.autoRetryCount = 0;
        // A user-requested queue resets the failure retry counter; automatic recovery keeps it.
        if (userRequested) tx.failureRetryCount = 0;
        tx.processAfter = 0L;
        tx.ussdStartedAt = 0L;
        tx.submittedAt = 0L;
        tx.confirmationAt = 0L;
        tx.confirmationMessage = "";
        // Automatic recovery increments pendingRetryCount, which requeueRecoverablePending
        // compares against the limit; a user request resets it to 0.
        if (automatic) tx.pendingRetryCount++;
        else tx.pendingRetryCount = 0;
        tx.status = TransactionStatus.QUEUED;
        PendingRecoveryPolicy.clear(tx);
        if (automatic) {
            tx.reason = "Auto-returned from Pending to queue immediately (attempt "
                    + tx.pendingRetryCount + ")"
                    + (priorReason.isEmpty() ? "" : ": " + priorReason);
        } else {
            tx.reason = "Queued from Pending by user after turning automation ON";
        }
        db.updateTransaction(tx);
        return true;
    }

    /**
     * canRetry is checked on the caller's copy, then the row is reread. Unresolved-customer rows
     * are resolved instead of requeued, and a successful retry resets every route, timing and
     * retry counter.
     */
    public static String retryTransaction(Context context, Transaction originalTx) {
        if (originalTx == null) return "Transaction not found";
        if (!canRetry(originalTx)) return "This transaction cannot be retried in its current status";

        AppDatabase db = AppDatabase.get(context);
        Transaction tx = db.getTransaction(originalTx.id);
        if (tx == null) return "Transaction not found";

        // Held payments with an unresolved customer are resolved instead of being requeued.
        if (tx.status == TransactionStatus.UNRESOLVED_CUSTOMER) {
            return resolveHeldCustomerPayment(context, db, tx);
        }

        if (db.isBlacklisted(tx.recipientNumber)) {
            tx.status = TransactionStatus.BLOCKED;
            tx.reason = "Retry blocked because this customer number is blacklisted";
            db.updateTransaction(tx);
            CustomerBeChatManager.completeFailure(context, tx.id);
            AppEvents.notifyChanged(context);
            return "Purchase blocked: this number is blacklisted";
        }

        // A manual retry ends any earlier automatic chain for this transaction.
        new SubmittedRouteProofStore(context).clearIfOwned(
                tx.id, tx.offerId, tx.routeAttempt);
        PostResultCleanupStore cleanupStore = new PostResultCleanupStore(context);
        if (cleanupStore.pending() && cleanupStore.transactionId() == tx.id) {
            cleanupStore.clear();
        }
        // The offer is matched again by the stored amount, so the retry uses whichever active
        // offer has that price now.
        Offer offer = db.findOfferByPrice(tx.amount);
        if (offer == null || !offer.active) {
            tx.status = TransactionStatus.NO_OFFER;
            tx.reason = "Retry stopped: no active offer matches KSh " + money(tx.amount);
            db.updateTransaction(tx);
            CustomerBeChatManager.completeFailure(context, tx.id);
            AppEvents.notifyChanged(context);
            return "No active offer matches this amount";
        }

        tx.offerId = offer.id;
        tx.originalOfferId = 0L;
        tx.borrowed = false;
        tx.routeAttempt = 0;
        tx.routeAttemptMask = 0;
        tx.autoRetryCount = 0;
        tx.failureRetryCount = 0;
        tx.pendingRetryCount = 0;
        tx.processAfter = 0L;
        tx.ussdStartedAt = 0L;
        tx.submittedAt = 0L;
        tx.confirmationAt = 0L;
        tx.confirmationMessage = "";

        // When purchases may not run, the retry becomes an off-hold Pending row and the message
        // explains which condition blocks it.
        if (!SubscriptionGuard.mayRunPurchases(context)) {
            tx.status = TransactionStatus.PENDING;
            PendingRecoveryPolicy.markOffHold(tx);
            boolean enabled = new AppSettings(context).enabled();
            tx.reason = enabled
                    ? "Manual retry is Pending because subscription is inactive. It will queue automatically when subscription is active and automation is ON"
                    : "Manual retry is Pending while USSD automation is OFF. It will queue automatically when automation is ON";
            db.updateTransaction(tx);
            AppEvents.notifyChanged(context);
            return enabled
                    ? "Subscription is inactive. This Pending transaction will queue automatically after subscription becomes active"
                    : "USSD automation is OFF. This Pending transaction will queue automatically when it is switched ON";
        }

        tx.status = TransactionStatus.QUEUED;
        PendingRecoveryPolicy.clear(tx);
        tx.reason = "Manually queued for retry";
        db.updateTransaction(tx);
        AppEvents.notifyChanged(context);
        TransactionProcessorService.kick(context);
        return "Transaction queued for retry";
    }

    /**
     * Stops the processor service first, ignoring any error from the stop call, then stops a USSD
     * session bound to this transaction. Returns whether the database deleted the row.
     */
    public static synchronized boolean deleteTransaction(Context context, long transactionId) {
        if (context == null || transactionId <= 0L) return false;
        context = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(context);
        Transaction tx = db.getTransaction(transactionId);
        if (tx == null) return false;

        // Stop the processor service and any USSD runtime bound to this transaction.
        try {
            context.stopService(new Intent(context, TransactionProcessorService.class));
        } catch (Throwable ignored) {
        }
        stopRuntimeIfMatching(context, transactionId, -1L);
        boolean deleted = db.deleteTransaction(transactionId);
        PostResultCleanupStore cleanupStore = new PostResultCleanupStore(context);
        // Wake locks are released only when the deleted row owned the pending post-result cleanup.
        if (deleted && cleanupStore.pending()
                && cleanupStore.transactionId() == transactionId) {
            cleanupStore.clear();
            UssdWakeController.releaseAll();
        }
        if (deleted) {
            HistorySyncPolicy.recordMutation(context);
            AppEvents.notifyChanged(context);
            AccountSyncManager.retryPendingNow(context);
        }
        if (deleted) FailureRetryScheduler.schedule(context);
        if (deleted && SubscriptionGuard.mayRunPurchases(context)) {
            TransactionProcessorService.kickAfterUssdCloses(context);
        }
        return deleted;
    }


    /**
     * Deletes history of every type ("ALL") in the half-open time range with no text filter.
     */
    public static synchronized int deleteTransactions(Context context, long startInclusive, long endExclusive) {
        return deleteTransactions(context, "ALL", "", startInclusive, endExclusive);
    }

    /**
     * Deletes the history rows matching the type, query and time range, after stopping the
     * processor service.
     */
    public static synchronized int deleteTransactions(Context context, String type, String query,
                                                      long startInclusive, long endExclusive) {
        if (context == null) return 0;
        context = context.getApplicationContext();
        try {
            context.stopService(new Intent(context, TransactionProcessorService.class));
        } catch (Throwable ignored) {
        }
        // Returns the database's deleted count. Sync is triggered only when something was deleted,
        // while the notification, retry schedule and Be-expiry request always run.
        int deleted = AppDatabase.get(context).deleteHistory(type, query, startInclusive, endExclusive);
        if (deleted > 0) HistorySyncPolicy.recordMutation(context);
        AppEvents.notifyChanged(context);
        if (deleted > 0) AccountSyncManager.retryPendingNow(context);
        FailureRetryScheduler.schedule(context);
        BingwaMonitorService.requestCustomerBeExpiry(context);
        if (SubscriptionGuard.mayRunPurchases(context)) {
            TransactionProcessorService.kickAfterUssdCloses(context);
        }
        return deleted;
    }

    /**
     * Called when an offer's settings or state change. A running automation session for that
     * offer is stopped and its active transactions are paused.
     */
    public static synchronized int stopRuntimeForOfferChange(Context context, long offerId) {
        // Clears the offer's route runtime state, stops a session tied to it, and pauses its
        // active transactions with a reason asking for Retry; returns how many were paused.
        if (context == null || offerId <= 0L) return 0;
        context = context.getApplicationContext();
        OfferRouteSchedulePolicy.clearRuntimeState(context, offerId);
        stopRuntimeIfMatching(context, -1L, offerId);
        AppDatabase db = AppDatabase.get(context);
        int paused = db.pauseActiveTransactionsForOffer(offerId,
                "Offer settings/state changed. Transaction preserved; use Retry if this purchase still needs to run.");
        AppEvents.notifyChanged(context);
        if (SubscriptionGuard.mayRunPurchases(context)) {
            TransactionProcessorService.kickAfterUssdCloses(context);
        }
        return paused;
    }

    /**
     * Passing both ids as negative stops any session that is not NONE. A positive transaction id
     * matches a RUN or HANDOFF session for that transaction; a positive offer id matches the
     * session's offer, or a running transaction whose current or original offer is that offer.
     */
    private static void stopRuntimeIfMatching(Context context, long transactionId, long offerId) {
        UssdSessionStore session = new UssdSessionStore(context);
        if ("NONE".equals(session.mode())) return;
        boolean same = (transactionId < 0 && offerId < 0)
                || (transactionId > 0
                && ("RUN".equals(session.mode()) || "HANDOFF".equals(session.mode()))
                && session.transactionId() == transactionId);
        if (offerId > 0 && session.offerId() == offerId) same = true;
        if (offerId > 0 && ("RUN".equals(session.mode()) || "HANDOFF".equals(session.mode()))) {
            Transaction active = AppDatabase.get(context).getTransaction(session.transactionId());
            if (active != null && (active.offerId == offerId || active.originalOfferId == offerId)) same = true;
        }
        if (!same) return;
        // The session id is read before the store is cleared, and the force-close broadcast
        // carries it so only that session is closed.
        long sessionId = session.sessionId();
        session.clear();
        context.sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD")
                .setPackage(context.getPackageName())
                .putExtra("force_session_id", sessionId));
    }

    /**
     * Sends to the payer's number on the SIM of the row's current route, filling placeholders from
     * the row; returns false for a null row.
     */
    private static boolean dispatchConfiguredCustomerMessage(Context context, Transaction tx,
                                                             String message, boolean callFirst,
                                                             String offerAction) {
        return tx != null && dispatchConfiguredCustomerMessage(context, tx.payerNumber, simFor(context, tx),
                message, callFirst, tx.payerName, tx.recipientNumber, tx.amount, offerAction);
    }
    /**
     * Returns false when the rendered text is blank. With callFirst, the message is handed to
     * CustomerMessageCallManager and its enqueue result is returned; otherwise it is sent
     * immediately.
     */
    private static boolean dispatchConfiguredCustomerMessage(Context context, String toNumber, int simSlot,
                                                             String template, boolean callFirst, String payer,
                                                             String recipient, double amount,
                                                             String offerConfigurationAction) {
        String custom = renderTemplate(template, payer, recipient, amount, offerConfigurationAction);
        if (custom.trim().isEmpty()) return false;
        if (callFirst) {
            return CustomerMessageCallManager.enqueue(context, toNumber, simSlot, custom);
        }
        return sendRenderedMessageChecked(context, toNumber, simSlot, custom);
    }

    /**
     * Same as sendTemplateChecked, but the result is discarded.
     */
    public static void sendTemplate(Context context, String toNumber, int simSlot, String template,
                                    String payer, String recipient, double amount) {
        sendTemplateInternal(context, toNumber, simSlot, template, payer, recipient, amount,
                "offer");
    }

    public static boolean sendTemplateChecked(Context context, String toNumber, int simSlot, String template,
                                              String payer, String recipient, double amount) {
        return sendTemplateInternal(context, toNumber, simSlot, template, payer, recipient, amount,
                "offer");
    }

    private static boolean sendTemplateInternal(Context context, String toNumber, int simSlot, String template,
                                                String payer, String recipient, double amount,
                                                String offerConfigurationAction) {
        // Needs SEND_SMS permission and a destination that normalizes to a phone number; otherwise
        // returns false without rendering.
        if (context == null || context.checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) return false;
        if (PhoneNumbers.normalize(toNumber).isEmpty()) return false;
        return sendRenderedMessageChecked(context, toNumber, simSlot,
                renderTemplate(template, payer, recipient, amount, offerConfigurationAction));
    }

    private static String renderTemplate(String template, String payer, String recipient,
                                         double amount, String offerConfigurationAction) {
        // Example: "Hi {name}, KSh {amount}" with a null payer and amount 50 renders "Hi Customer,
        // KSh 50"; a null recipient makes {number} empty and a blank action makes {offer} "offer".
        String message = template == null ? "" : template;
        String safePayer = payer == null || payer.isEmpty() ? "Customer" : payer;
        String safeAction = offerConfigurationAction == null || offerConfigurationAction.trim().isEmpty()
                ? "offer" : offerConfigurationAction.trim();

        message = message.replace("{name}", safePayer);
        message = message.replace("{number}", recipient == null ? "" : recipient);
        message = message.replace("{amount}", money(amount));
        return message.replace("{offer}", safeAction);
    }

    /**
     * True only means the send calls returned without throwing; no sent or delivery intents are
     * registered, so delivery is not confirmed. Any exception returns false.
     */
    public static boolean sendRenderedMessageChecked(Context context, String toNumber, int simSlot,
                                                     String message) {
        if (context == null || context.checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) return false;
        String to = PhoneNumbers.normalize(toNumber);
        if (to.isEmpty() || message == null || message.trim().isEmpty()) return false;
        try {
            int subscriptionId = SimTools.subscriptionIdForSlot(context, simSlot);
            SmsManager smsManager = context.getSystemService(SmsManager.class);
            // A resolved subscription id selects that SIM's manager, using createForSubscriptionId
            // on Android 12 and later; with no subscription for the slot, the default manager is
            // used.
            if (subscriptionId != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && smsManager != null) {
                    smsManager = smsManager.createForSubscriptionId(subscriptionId);
                } else {
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                }
            } else if (smsManager == null) {
                smsManager = SmsManager.getDefault();
            }
            if (smsManager == null) return false;
            // Text longer than one SMS is split and sent as a multipart message.
            ArrayList<String> parts = smsManager.divideMessage(message);
            if (parts.size() > 1) smsManager.sendMultipartTextMessage(to, null, parts, null, null);
            else smsManager.sendTextMessage(to, null, message, null, null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String money(double value) {
        // Whole amounts drop decimals and others use two places with US formatting: 50.0 gives
        // "50", 99.9996 gives "100", and 12.5 gives "12.50".
        if (Math.abs(value - Math.rint(value)) < 0.001) return String.valueOf((long) Math.rint(value));
        return String.format(Locale.US, "%.2f", value);
    }
}
