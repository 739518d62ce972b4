/*
 * Normalizes and compares Kenyan mobile numbers in the form "0" plus a nine-digit core starting
 * with 1 or 7, and pulls such numbers, or partly starred ones, out of confirmation text. normalize
 * and lastNine give the canonical forms used by same and maskedReferenceMatches.
 * extractOutcomeRecipient tries a phrase-anchored pattern before the plain scan in extract, and
 * maskedReferenceMatchesText pairs extractMaskedReference with maskedReferenceMatches. On null or
 * unmatched input the methods return an empty string or false.
 */
package com.brilanor.app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts Kenyan recipient numbers from Safaricom confirmation messages.
 */
public final class PhoneNumbers {
    /**
     * An optional +254, 254 or 0 prefix, then a nine-digit core starting with 1 or 7 captured as
     * group 1; the lookarounds refuse a core inside a longer digit run.
     */
    private static final Pattern KENYAN = Pattern.compile("(?<!\\d)(?:(?:\\+?254)|0)?([17]\\d{8})(?!\\d)");
    /**
     * A run of 6 to 22 digits and asterisks, optionally led by +, that does not touch other digits
     * or asterisks.
     */
    private static final Pattern MASKED = Pattern.compile("(?<![0-9*])([+]?[0-9*]{6,22})(?![0-9*])");
    private static final Pattern OUTCOME_RECIPIENT = Pattern.compile("(?i)\\b(?:for|to|recipient(?:\\s+number)?|customer(?:\\s+number)?|mobile(?:\\s+number)?|number)\\s*(?:is|:|-)?\\s*(\\+?254[17]\\d{8}|0[17]\\d{8}|[17]\\d{8})\\b");

    private PhoneNumbers() { }

    public static String normalize(String raw) {
        if (raw == null) return "";
        // Everything except digits and + is dropped first, so "+254 700-000 001" becomes
        // "+254700000001" and yields "0700000001".
        String candidate = raw.replaceAll("[^0-9+]", "");
        Matcher matcher = KENYAN.matcher(candidate);
        if (!matcher.find()) return "";
        return "0" + matcher.group(1);
    }

    public static String extract(String outcome) {
        if (outcome == null) return "";
        // Only brackets, hyphens and whitespace are removed, so letters still separate numbers and
        // the first qualifying number wins.
        Matcher matcher = KENYAN.matcher(outcome.replaceAll("[()\\-\\s]", ""));
        if (!matcher.find()) return "";
        return "0" + matcher.group(1);
    }

    /**
     * Prefers the number named by a recipient phrase such as "to" or "number";
     * otherwise falls back to the first Kenyan number in the text.
     */
    public static String extractOutcomeRecipient(String outcome) {
        if (outcome == null || outcome.trim().isEmpty()) return "";
        // Brackets and hyphens become spaces here, so the number after the phrase must be unbroken
        // digits; "number: 0700 000 001" misses this pattern and falls back to extract, which
        // joins the digit groups.
        Matcher explicit = OUTCOME_RECIPIENT.matcher(outcome.replaceAll("[()\\-]", " "));
        if (explicit.find()) {
            String normalized = normalize(explicit.group(1));
            if (!normalized.isEmpty()) return normalized;
        }
        return extract(outcome);
    }

    /** Extracts a masked number such as {@code 07******04} with at least five visible digits. */
    public static String extractMaskedReference(String outcome) {
        if (outcome == null || outcome.indexOf('*') < 0) return "";
        Matcher matcher = MASKED.matcher(outcome.replaceAll("[()\\-\\s]", ""));
        while (matcher.find()) {
            String candidate = matcher.group(1);
            if (candidate != null
                    && candidate.indexOf('*') >= 0
                    && candidate.replaceAll("[^0-9]", "").length() >= 5) return candidate;
        }
        return "";
    }

    /** Checks that the visible digits before and after the mask match the stored number. */
    public static boolean maskedReferenceMatches(String masked, String storedPhone) {
        if (masked == null || masked.indexOf('*') < 0) return false;
        String normalized = normalize(storedPhone);
        if (normalized.isEmpty()) return false;
        String clean = masked.replaceAll("[^0-9*+]", "");
        int firstStar = clean.indexOf('*');
        int lastStar = clean.lastIndexOf('*');
        if (firstStar < 0) return false;
        String before = clean.substring(0, firstStar).replaceAll("[^0-9]", "");
        String after = clean.substring(lastStar + 1).replaceAll("[^0-9]", "");
        // At least five visible digits are needed in total before any comparison.
        if (before.length() + after.length() < 5) return false;
        String core = lastNine(normalized);
        // The visible digits are tried against the 0-form, the core and the 254-form: masked
        // "2547***001" against stored "0700000001" fails the first two but matches "254700000001".
        String[] variants = new String[]{normalized, core, core.isEmpty() ? "" : "254" + core};
        for (String variant : variants) {
            if (variant.isEmpty()) continue;
            boolean prefixOk = before.isEmpty() || variant.startsWith(before);
            boolean suffixOk = after.isEmpty() || variant.endsWith(after);
            if (prefixOk && suffixOk) return true;
        }
        return false;
    }

    public static boolean maskedReferenceMatchesText(String outcome, String storedPhone) {
        String masked = extractMaskedReference(outcome);
        return !masked.isEmpty() && maskedReferenceMatches(masked, storedPhone);
    }

    public static String lastNine(String value) {
        String normalized = normalize(value);
        // normalize returns either "" or exactly ten characters, so this yields the nine-digit
        // core or "".
        return normalized.length() == 10 ? normalized.substring(1) : "";
    }

    public static boolean same(String left, String right) {
        String a = lastNine(left);
        String b = lastNine(right);
        // Two unparseable inputs compare unequal, since an empty core never matches.
        return !a.isEmpty() && a.equals(b);
    }
}
