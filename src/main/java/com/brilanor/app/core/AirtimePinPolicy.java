/*
 * Extracts 16-digit PINs only from single-line text written as four groups of four digits,
 * separated by runs of spaces, dots, colons or hyphens. Duplicates collapse and first-appearance
 * order is kept by the LinkedHashSet.
 */
package com.brilanor.app.core;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strict parser for 16-digit airtime PINs pasted as four groups of four digits. */
public final class AirtimePinPolicy {
    /**
     * The lookarounds stop a match inside a longer digit run; "1234-5678 9012.3456" yields
     * "1234567890123456", while a fifth leading digit rejects that group.
     */
    private static final Pattern GROUPED_PIN = Pattern.compile(
            "(?<!\\d)(\\d{4})[\\s.:-]+(\\d{4})[\\s.:-]+(\\d{4})[\\s.:-]+(\\d{4})(?!\\d)");

    /** Explicit non-PIN labels reject the whole pasted text instead of guessing. */
    private static final Pattern UNSAFE_LABEL = Pattern.compile(
            "(?i)\\b(serial|expiry|expires|top\\s*up|airtime|barcode|card|key|keys)\\b");

    private AirtimePinPolicy() {
    }

    public static Set<String> extractStrictGroupedPins(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (value == null || value.trim().isEmpty()) return result;
        // Any line break or listed label returns an empty set, even when a valid PIN is present.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
                || UNSAFE_LABEL.matcher(value).find()) return result;
        Matcher matcher = GROUPED_PIN.matcher(value);
        while (matcher.find()) {
            String pin = matcher.group(1) + matcher.group(2)
                    + matcher.group(3) + matcher.group(4);
            // Four groups of four digits always give 16 characters here.
            if (pin.length() == 16) result.add(pin);
        }
        return result;
    }
}
