/*
 * Parses USSD dial templates such as *144*1*n*2# into the tokens between one leading * and one
 * trailing #, where a token n or be (any case) marks the customer-number position. Every public
 * method goes through tokens and markerIndex, so they all agree on which marker counts: the first
 * one. exactRouteProblem checks the template's shape and returns a message, or an empty string
 * when the template passes. replaceRecipient puts a normalized number in place of that marker. The
 * hint methods return the menu choices on either side of the marker.
 */
package com.brilanor.app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Pure USSD shape helpers. */
public final class UssdTemplate {

    public static final String CALIBRATION_NUMBER =
            new String(new char[]{'0','7','0','0','0','0','0','0','0','0'});

    private UssdTemplate() {}

    /**
     * Returns only the service code rebuilt as a dial code, so "*144*1*n*2#" gives "*144#". With
     * no tokens, it returns the trimmed input, or "" for null.
     */
    public static String openingCode(String ussdTemplate) {
        List<String> tokens = tokens(ussdTemplate);
        if (tokens.isEmpty()) return ussdTemplate == null ? "" : ussdTemplate.trim();
        return "*" + tokens.get(0) + "#";
    }

    public static List<String> hintsBeforeNumber(String ussdTemplate) {
        List<String> tokens = tokens(ussdTemplate);
        int marker = markerIndex(tokens);
        if (marker < 0) return Collections.emptyList();
        List<String> hints = new ArrayList<>();
        // Starts at 1 to skip the service code. Only 1–4 digit tokens or "#" are kept, so
        // "*144*1*5*n*2#" yields ["1", "5"].
        for (int i = 1; i < marker; i++) {
            if (isMenuChoice(tokens.get(i))) hints.add(tokens.get(i));
        }
        return hints;
    }

    public static List<String> hintsAfterNumber(String ussdTemplate) {
        List<String> tokens = tokens(ussdTemplate);
        int marker = markerIndex(tokens);
        if (marker < 0) return Collections.emptyList();
        List<String> hints = new ArrayList<>();
        // Collects the choices after the first marker, so "*144*1*n*2#" yields ["2"]. Any later
        // marker is skipped because it is not a menu choice.
        for (int i = marker + 1; i < tokens.size(); i++) {
            if (isMenuChoice(tokens.get(i))) hints.add(tokens.get(i));
        }
        return hints;
    }

    public static boolean hasRecipientMarker(String ussdTemplate) {
        return markerIndex(tokens(ussdTemplate)) >= 0;
    }

    public static int recipientMarkerCount(String ussdTemplate) {
        int count = 0;
        // Counts every marker, while markerIndex stops at the first; exactRouteProblem needs this
        // count to reject a second marker.
        for (String token : tokens(ussdTemplate)) if (isMarker(token)) count++;
        return count;
    }

    /** Fixed structural contract: service code, menu route, exactly one n and final confirmation. */
    public static String exactRouteProblem(String ussdTemplate) {
        // Checks run in a fixed order and the first failure's message is returned, so callers see
        // one reason. For example, "*144*1*n#" passes every earlier check and only fails the
        // final-choice rule.
        String code = ussdTemplate == null ? "" : ussdTemplate.trim();
        if (!code.startsWith("*") || !code.endsWith("#")) return "must start with * and end with #";
        List<String> tokens = tokens(code);
        if (tokens.isEmpty() || !isNumericChoice(tokens.get(0))) return "must begin with a numeric service code";
        if (recipientMarkerCount(code) == 0) return "must contain n (or legacy be) at the customer-number position";
        if (recipientMarkerCount(code) > 1) return "must contain only one customer-number marker";
        int marker = markerIndex(tokens);
        // An empty step, as in "*144**n*1#" (tokens 144, "", n, 1), fails here because "" is not a
        // menu choice.
        for (int i = 1; i < tokens.size(); i++) {
            if (i == marker) continue;
            if (!isMenuChoice(tokens.get(i))) return "contains an invalid route step: " + tokens.get(i);
        }
        // A marker in the last position means no confirmation choice follows the customer number.
        if (marker == tokens.size() - 1) return "must include the exact final menu choice after n/be";
        return "";
    }

    /**
     * The template is rebuilt from trimmed tokens, so "*144*1*n*2#" becomes "*144*1*<number>*2#",
     * and input that lacked its * or # gains them. If normalization yields an empty string, the
     * template comes back unchanged.
     */
    public static String replaceRecipient(String ussdTemplate, String recipient) {
        String cleanRecipient = PhoneNumbers.normalize(recipient);
        if (ussdTemplate == null || cleanRecipient.isEmpty()) return ussdTemplate == null ? "" : ussdTemplate;
        List<String> tokens = tokens(ussdTemplate);
        int marker = markerIndex(tokens);
        if (marker < 0) return ussdTemplate;
        tokens.set(marker, cleanRecipient);
        return "*" + String.join("*", tokens) + "#";
    }

    public static String markerName(String ussdTemplate) {
        List<String> tokens = tokens(ussdTemplate);
        int marker = markerIndex(tokens);
        // Returns the marker as written, lowercased, so "N" gives "n"; it returns "" when there is
        // no marker.
        return marker < 0 ? "" : tokens.get(marker).toLowerCase(Locale.ROOT);
    }

    private static List<String> tokens(String ussdTemplate) {
        if (ussdTemplate == null) return Collections.emptyList();
        String code = ussdTemplate.trim();
        if (code.startsWith("*")) code = code.substring(1);
        if (code.endsWith("#")) code = code.substring(0, code.length() - 1);
        if (code.isEmpty()) return Collections.emptyList();
        // The -1 limit keeps trailing empty tokens. So "*144*1*#" splits into 144, 1, "" and fails
        // validation instead of silently dropping the empty step.
        String[] parts = code.split("\\*", -1);
        // A mutable list is returned for non-empty input, which lets replaceRecipient call set on
        // it.
        List<String> tokens = new ArrayList<>();
        for (String part : parts) tokens.add(part == null ? "" : part.trim());
        return tokens;
    }

    private static int markerIndex(List<String> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            if (isMarker(tokens.get(i))) return i;
        }
        return -1;
    }

    private static boolean isMarker(String token) {
        if (token == null) return false;
        String clean = token.trim().toLowerCase(Locale.ROOT);
        return clean.equals("be") || clean.equals("n");
    }

    private static boolean isNumericChoice(String token) {
        // Trimmed 1–4 digits only, so "12345" is rejected.
        return token != null && token.trim().matches("\\d{1,4}");
    }

    private static boolean isMenuChoice(String token) {
        if (token == null) return false;
        String clean = token.trim();
        return isNumericChoice(clean) || clean.equals("#");
    }
}
