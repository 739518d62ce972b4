/*
 * Builds a stable key mpesa:CODE from receipt text by finding the code directly before Confirmed
 * anywhere in it.
 */
package com.brilanor.app.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts the M-Pesa transaction code that precedes "Confirmed" in a receipt. */
public final class MpesaEvidenceCodePolicy {
    /**
     * Not anchored to the start; the lookbehind stops the match from beginning inside a longer
     * alphanumeric run.
     */
    private static final Pattern CONFIRMED_CODE = Pattern.compile(
            "(?i)(?<![A-Z0-9])([A-Z0-9]{8,14})\\s+Confirmed\\b");

    private MpesaEvidenceCodePolicy() { }

    public static String stableKeyFromEvidence(String evidence) {
        if (evidence == null || evidence.trim().isEmpty()) return "";
        String text = evidence.replace('\u00A0', ' ').replaceAll("\\s+", " ");
        Matcher matcher = CONFIRMED_CODE.matcher(text);
        if (!matcher.find()) return "";
        // Upper-casing gives one key for a code written in either case; no match gives an empty
        // key.
        return "mpesa:" + matcher.group(1).toUpperCase(Locale.ROOT);
    }
}
