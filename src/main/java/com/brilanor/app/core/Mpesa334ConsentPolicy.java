/*
 * Classifies SMS text in the 334 sender-consent flow and decides whether a received masked payment
 * may be forwarded there. Every text check first runs through compact, so the regex and substring
 * tests see single-line text with single spaces. Codes come from two places: the code before
 * Confirmed in an original receipt, and the code after Transaction ID in a 334 reply, which both
 * approval and decline checks require. approvedNumber builds on isApprovalMessage, and the two
 * window constants bound how long a payment may still be forwarded and how long a reply is
 * awaited.
 */
package com.brilanor.app.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects only explicit Safaricom sender-consent flow messages. */
public final class Mpesa334ConsentPolicy {
    /**
     * Two hours, 2 × 60 × 60 × 1000 = 7,200,000 ms; the recovery manager adds it to the send time
     * as the reply deadline.
     */
    public static final long CONSENT_RESPONSE_WINDOW_MS = 2L * 60L * 60L * 1000L;
    /**
     * 24 hours, 86,400,000 ms; the oldest a received payment or stored request may be and still be
     * forwarded.
     */
    public static final long ORIGINAL_FORWARD_WINDOW_MS = 24L * 60L * 60L * 1000L;

    /**
     * Anchored to the start of the compacted text, so only a leading 8–14 character code followed
     * by Confirmed counts; (?i) also admits lowercase letters, which is why callers upper-case the
     * group.
     */
    private static final Pattern ORIGINAL_CODE = Pattern.compile("(?i)^\\s*([A-Z0-9]{8,14})\\s+Confirmed\\b");
    /**
     * Accepts Transaction ID followed by an optional is, colon or hyphen before the code, anywhere
     * in the text.
     */
    private static final Pattern RESULT_CODE = Pattern.compile("(?i)\\bTransaction\\s+ID\\s*(?:is|:|-)?\\s*([A-Z0-9]{8,14})\\b");
    /**
     * Phone shapes with country code 254 (optional plus), a leading 0, or nine bare digits, each
     * starting with 7 or 1; the digit lookarounds stop a match inside a longer digit run.
     */
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)(?:\\+?254[17]\\d{8}|0[17]\\d{8}|[17]\\d{8})(?!\\d)");

    private Mpesa334ConsentPolicy() { }

    public static String originalTransactionCode(String message) {
        Matcher matcher = ORIGINAL_CODE.matcher(compact(message));
        // Returns an empty string rather than null on no match, so every caller tests isEmpty.
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : "";
    }

    public static String resultTransactionCode(String message) {
        Matcher matcher = RESULT_CODE.matcher(compact(message));
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : "";
    }

    public static boolean isApprovalMessage(String message) {
        String text = compact(message).toLowerCase(Locale.ROOT);
        // All four conditions must hold: a result code, the word approved, a request phrase and a
        // detail, phone or number word; a reply lacking the code is never an approval.
        return !resultTransactionCode(message).isEmpty()
                && text.contains("approved")
                && (text.contains("your request") || text.contains("request for"))
                && (text.contains("detail") || text.contains("phone") || text.contains("number"));
    }

    public static boolean isAcknowledgementMessage(String message) {
        String text = compact(message).toLowerCase(Locale.ROOT);
        // Unlike approval and decline, an acknowledgement needs no transaction code, so it cannot
        // be tied to one request.
        return text.contains("request has been received")
                || text.contains("request is being processed")
                || text.contains("get an sms notification within 2 hours");
    }

    public static boolean isDeclineOrNoResponseMessage(String message) {
        String text = compact(message).toLowerCase(Locale.ROOT);
        // Without a result code a decline cannot be matched to a request, so it is rejected before
        // any phrase test.
        if (resultTransactionCode(message).isEmpty()) return false;
        return text.contains("declined")
                || text.contains("did not approve")
                || text.contains("has not approved")
                || text.contains("no response")
                || text.contains("did not respond")
                || text.contains("request expired")
                || text.contains("request has expired");
    }

    /** Extracts a number only from an approval; the caller must already know the exact result code. */
    public static String approvedNumber(String message, String maskedNumber) {
        // Returns empty unless the text is an approval and the stored mask contains a star, so an
        // unmasked reference never yields a number.
        if (!isApprovalMessage(message) || maskedNumber == null || maskedNumber.indexOf('*') < 0) return "";
        Matcher matcher = PHONE.matcher(compact(message));
        // Walks phone-shaped tokens in order and returns the first whose normalized form fits the
        // mask; other numbers in the reply are skipped.
        while (matcher.find()) {
            String number = PhoneNumbers.normalize(matcher.group());
            if (!number.isEmpty() && PhoneNumbers.maskedReferenceMatches(maskedNumber, number)) {
                return number;
            }
        }
        return "";
    }

    /**
     * Only a fresh, received, still-held masked P2P matched to a genuinely active offer
     * may be forwarded to Safaricom 334.
     */
    public static boolean eligibleForAutomaticRequest(String paymentType,
                                                      String maskedNumber,
                                                      String routingNote,
                                                      boolean matchingOfferIsActive,
                                                      int sourceSlot,
                                                      long receivedAt,
                                                      long nowMillis) {
        // A null type counts as empty; the comparison trims and ignores case.
        if (!"RECEIVED".equalsIgnoreCase(paymentType == null ? "" : paymentType.trim())) return false;
        if (maskedNumber == null || maskedNumber.indexOf('*') < 0) return false;
        String note = routingNote == null ? "" : routingNote;
        // These prefixes are the three unresolved reasons MpesaContactResolver returns when masked
        // digits did not give one contact; startsWith means the note must begin with that text.
        boolean masked = note.startsWith("No saved contact matched visible M-Pesa digits")
                || note.startsWith("More than one saved contact matched")
                || note.startsWith("Saved contacts matched the visible digits, but the M-Pesa name was not unique enough");
        if (!masked || !matchingOfferIsActive) return false;
        // Only SIM slots 1 and 2 are accepted; any other value, including 0, stops the request.
        if (sourceSlot != 1 && sourceSlot != 2) return false;
        // The timestamp must be positive, not in the future, and at most 24 hours old; an age of
        // exactly 86,400,000 ms still passes.
        return receivedAt > 0L
                && nowMillis >= receivedAt
                && nowMillis - receivedAt <= ORIGINAL_FORWARD_WINDOW_MS;
    }

    /** The 334 result must claim to come from Safaricom/M-Pesa. */
    public static boolean trustedResponseSender(String sender) {
        // Lowercases and strips everything but letters and digits, so +334 becomes 334 and M-PESA
        // becomes mpesa; only these three exact results pass.
        String cleaned = sender == null ? "" : sender.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return "334".equals(cleaned)
                || "mpesa".equals(cleaned)
                || "safaricom".equals(cleaned);
    }

    /**
     * Null becomes empty, non-breaking spaces and line breaks become spaces, and whitespace runs
     * collapse to one space.
     */
    private static String compact(String text) {
        if (text == null) return "";
        return text.replace('\u00a0', ' ')
                .replaceAll("[\\r\\n]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
