/*
 * Takes one SMS delivery as parallel sender, time and body arrays and passes each message through
 * a chain of handlers. A message that parses as a payment goes to MpesaPaymentIntake, and the
 * outcome decides the status note. Anything not settled there is offered in turn to wrong-number
 * recovery, airtime-card confirmation, alternative-number replies, trusted carrier outcomes and
 * customer chat, with TransactionEngine.handleNonPaymentSms as the fallback. Captured payments are
 * counted so that several in one delivery produce one summary note.
 */
package com.brilanor.app.core;

import android.content.Context;

import java.util.Locale;

/** Routes each message of an incoming SMS delivery to payment intake or carrier-reply handling. */
public final class IncomingSmsProcessor {
    private IncomingSmsProcessor() {}

    public static void process(Context context, String[] senders, long[] times, String[] bodies,
                               int slot, int subscriptionId) {
        if (context == null || senders == null || times == null || bodies == null) return;
        Context app = context.getApplicationContext();
        // Arrays of unequal length are tolerated by using the shortest, so extra entries in the
        // longer arrays are ignored.
        int count = Math.min(senders.length, Math.min(times.length, bodies.length));
        if (count <= 0) return;

        int resolvedSlot = SimTools.slotForSubscriptionId(app, subscriptionId);
        // A slot resolved from the subscription ID takes priority. The passed slot is used only
        // when resolution gives zero or less.
        int sourceSlot = resolvedSlot > 0 ? resolvedSlot : slot;
        int captured = 0;
        for (int i = 0; i < count; i++) {
            // Isolate each message so one unexpected failure cannot interrupt the whole delivery.
            try {
                if (processMessage(app, safe(senders[i]), safe(bodies[i]), times[i], sourceSlot)) captured++;
            } catch (Throwable messageFailure) {
                new AppSettings(app).noteSms("SMS monitor skipped one unreadable carrier message safely");
                AppEvents.notifyChanged(app);
            }
        }
        // The summary appears only for more than one capture. A single capture is already noted
        // inside processMessage.
        if (captured > 1) {
            new AppSettings(app).noteSms("Detected " + captured + " M-Pesa transactions in the latest SMS delivery");
            AppEvents.notifyChanged(app);
        }
    }

    private static boolean processMessage(Context app, String sender, String body,
                                        long time, int slot) {
        // Blank bodies are dropped before any parsing and do not count as captures.
        if (body.trim().isEmpty()) return false;
        AppSettings settings = new AppSettings(app);

        MpesaParser.ParsedPayment paid = MpesaParser.parsePayment(sender, body);

        if (paid != null) {
            MpesaPaymentIntake.Outcome outcome = MpesaPaymentIntake.process(app, sender, body, time, slot);
            if (outcome == MpesaPaymentIntake.Outcome.DUPLICATE) {
                settings.noteSms("Duplicate M-Pesa message ignored safely");
                AppEvents.notifyChanged(app);
                return false;
            }
            if (outcome == MpesaPaymentIntake.Outcome.FILTERED) {
                return false;
            }
            // An unresolved customer still counts as a capture for the summary but gets no note
            // here.
            if (outcome == MpesaPaymentIntake.Outcome.UNRESOLVED_CUSTOMER) return true;
            // An outcome not matched by these checks falls through to the handlers below, as if
            // the message were not a payment.
            if (outcome == MpesaPaymentIntake.Outcome.PROCESSED) {
                settings.noteSms("Detected KSh " + money(paid.amount) + " from " + paid.name
                        + (settings.enabled()
                        ? " • stored and sent to the transaction queue"
                        : " • stored; USSD is OFF"));
                AppEvents.notifyChanged(app);
                return true;
            }
        }

        // A message that looks like a payment for an accepted slot and type, but was not captured
        // above, gets a warning note and then continues down the chain.
        if (MpesaParser.looksLikeMpesaPayment(sender, body)
                && settings.acceptsMpesaSlot(slot)
                && settings.acceptsMpesaType(MpesaParser.paymentType(body))) {
            settings.noteSms("M-Pesa SMS arrived but its payment format could not be parsed safely");
            AppEvents.notifyChanged(app);
        }

        // Wrong-number follow-up is handled by Mpesa334RecoveryManager; other carrier SMS continue below.
        if (Mpesa334RecoveryManager.handleIncomingSms(app, sender, body, slot, time)) return false;
        // The return value is ignored, so the message continues to the checks below either way.
        AirtimeCardConfirmationManager.handleSafaricomSms(app, sender, body, slot, time);

        if (TransactionEngine.handleAlternativeNumberReply(app, sender, body, time)) {
            // Alternative-number replies are never treated as new payments.
            return false;
        }
        if (MpesaParser.isTrustedSafaricomOutcome(sender, body)
                || MpesaParser.isTrustedSafaricomCommissionReport(sender, body)) {
            // Service outcomes and commission reports are never treated as customer messages.
            TransactionEngine.handleNonPaymentSms(app, sender, body, time);
            return false;
        }
        // A message the chat manager does not take falls back to general non-payment handling.
        if (!CustomerBeChatManager.handleCustomerSms(app, sender, body, slot, time)) {
            TransactionEngine.handleNonPaymentSms(app, sender, body, time);
        }
        return false;
    }

    private static String money(double amount) {
        // Whole amounts print without decimals: 150.0 gives "150" and 99.5 gives "99.50".
        if (Math.abs(amount - Math.rint(amount)) < 0.001) return String.valueOf((long) Math.rint(amount));
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
