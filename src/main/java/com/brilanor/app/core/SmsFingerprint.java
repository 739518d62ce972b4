package com.brilanor.app.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsFingerprint {
    /**
     * Matched case-insensitively: 8 to 14 letters or digits at the very start, then whitespace and
     * "Confirmed". The key upper-cases the code.
     */
    private static final Pattern MPESA_CODE = Pattern.compile(
            "(?i)^\\s*([A-Z0-9]{8,14})\\s+Confirmed\\b");

    private SmsFingerprint() {}

    /**
     * Returns a stable identity for one real-world M-PESA receipt. When the
     * body starts with an M-PESA confirmation code, the key is that code in
     * upper case. Other messages use the sender+body key.
     */
    public static String stableKey(String sender, String body) {
        String cleanBody = normalizeBody(body);
        Matcher receipt = MPESA_CODE.matcher(cleanBody);
        // The sender is ignored for receipts, so the same code from different senders yields one
        // key.
        if (receipt.find()) {
            return "mpesa:" + receipt.group(1).toUpperCase(java.util.Locale.ROOT);
        }
        return key(sender, body);
    }

    /**
     * Includes the timestamp in the identity, so each delivery of the same
     * message gets its own key.
     */
    public static String outcomeKey(String sender, String body, long timestamp) {
        // The "outcome:" prefix keeps these keys apart from the bare hex produced by key().
        String raw = normalize(sender) + "\n" + normalizeBody(body) + "\n" + timestamp;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("outcome:");
            for (byte value : bytes) {
                out.append(String.format("%02x", value & 0xff));
            }
            return out.toString();
        } catch (Exception ignored) {
            return "outcome:" + raw;
        }
    }

    public static String key(String sender, String body) {
        String raw = normalize(sender) + "\n" + normalizeBody(body);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                out.append(String.format("%02x", value & 0xff));
            }
            return out.toString();
        } catch (Exception ignored) {
            return raw;
        }
    }

    private static String normalize(String value) {
        // The sender is trimmed and lower-cased; the body keeps its case.
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static String normalizeBody(String body) {
        if (body == null) return "";
        // Non-breaking spaces and whitespace runs collapse to single spaces, so a reflowed body
        // gives the same key.
        return body.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }
}
