/*
 * Builds the Sambaza transfer USSD string and sorts a USSD reply into SUCCESS, FAILED or REVIEW.
 */
package com.brilanor.app.core;

import java.util.Locale;

/** Pure Sambaza wording and validation decisions. */
public final class SambazaPolicy {
    public static final int MIN_AMOUNT = 5;
    public static final int MAX_AMOUNT = 10000;
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";
    public static final String REVIEW = "REVIEW";

    private SambazaPolicy() {}

    /**
     * The recipient is normalized again, and an empty result or out-of-range amount gives "".
     * Amount 50 yields "*140*50*" + recipient + "#"; amounts 4 or 10001 yield "".
     */
    public static String ussdCode(String normalizedRecipient, int amount) {
        String recipient = PhoneNumbers.normalize(normalizedRecipient);
        if (recipient.isEmpty() || !validAmount(amount)) return "";
        return "*140*" + amount + "*" + recipient + "#";
    }

    /**
     * Failure words are checked first, so a reply containing both "sent successfully" and "error"
     * is FAILED. Null, empty and unmatched replies are REVIEW.
     */
    public static String classifyResponse(String response) {
        String text = response == null ? "" : response.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return REVIEW;
        if (containsAny(text, "failed", "unable", "invalid", "insufficient", "not successful", "cannot", "could not", "error", "declined")) return FAILED;
        if (containsAny(text, "successfully transferred", "transferred successfully", "successfully sent", "sent successfully", "has been sent", "you have sent")) return SUCCESS;
        return REVIEW;
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) if (text.contains(needle)) return true;
        return false;
    }

    /**
     * Both bounds are inclusive: 5 and 10000 pass, 4 and 10001 fail.
     */
    public static boolean validAmount(int amount) {
        return amount >= MIN_AMOUNT && amount <= MAX_AMOUNT;
    }
}
