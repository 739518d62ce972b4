/*
 * Classifies carrier replies to an airtime voucher load by substring checks on lowercase,
 * whitespace-collapsed text. Checks run in a fixed priority order: used, then invalid, then
 * success, then failure, and anything unrecognised ends as PENDING; IGNORE is never returned here.
 */
package com.brilanor.app.core;

import java.util.Locale;

public final class AirtimeCardResultClassifier {
    public enum Outcome {
        SUCCESS, USED, INVALID, FAILED, PENDING, IGNORE
    }

    private AirtimeCardResultClassifier() {
    }

    public static Outcome classifyCarrierResponse(String response) {
        String m = normalize(response);
        if (m.isEmpty()) return Outcome.PENDING;
        // Checked first, so a reply that says the voucher was used wins even if it also mentions a
        // balance.
        if (containsAny(m, "already used", "already been used", "has been used", "previously used",
                "voucher used", "pin has been used")) return Outcome.USED;
        if (containsAny(m, "invalid pin", "invalid recharge", "invalid voucher", "invalid card",
                "invalid scratch", "incorrect pin", "wrong pin", "pin is invalid", "voucher is invalid",
                "card is invalid")) return Outcome.INVALID;
        if (containsAny(m, "successfully recharged", "recharge successful", "successfully loaded",
                "loaded successfully", "successfully topped", "top up successful", "top-up successful",
                "topped up successfully", "has been credited", "airtime credited", "new balance")) {
            return Outcome.SUCCESS;
        }
        // Loose success needs no negation: "could not be recharged" contains "recharged" but also
        // "could not", so it falls through to FAILED.
        if (!containsAny(m, "unsuccess", "not successful", "not recharged", "not credited", "could not", "unable to")
                && containsAny(m, "successful", "recharged", "credited")) {
            return Outcome.SUCCESS;
        }
        if (containsAny(m, "unsuccessful", "not successful", "not recharged", "not credited",
                "failed", "unable to", "could not", "cannot process",
                "service unavailable", "network error", "connection problem", "try again later",
                "request rejected")) return Outcome.FAILED;
        if (containsAny(m, "processing", "being processed", "request received", "request accepted",
                "please wait", "you will receive", "confirmation", "submitted", "pending")) return Outcome.PENDING;
        return Outcome.PENDING;
    }

    public static boolean looksLikeAirtimeConfirmationSms(String sender, String message) {
        String s = normalize(sender);
        String m = normalize(message);
        if (m.isEmpty()) return false;
        // The sender, after normalizing, must contain the carrier's name or equal one of two short
        // codes.
        boolean carrier = s.contains("safaricom") || s.equals("144") || s.equals("141");
        if (!carrier) return false;
        if (!containsAny(m, "recharge", "recharged", "top up", "top-up", "topup", "voucher", "scratch card",
                "scratch-card", "recharge pin", "airtime loaded", "loaded airtime")) return false;
        // Pending replies are rejected, so processing notices are not taken as confirmations.
        Outcome outcome = classifyCarrierResponse(m);
        return outcome == Outcome.SUCCESS || outcome == Outcome.USED
                || outcome == Outcome.INVALID || outcome == Outcome.FAILED;
    }

    private static boolean containsAny(String message, String... needles) {
        for (String needle : needles) if (message.contains(needle)) return true;
        return false;
    }

    private static String normalize(String value) {
        // Null becomes an empty string, so a null reply classifies as PENDING.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}
