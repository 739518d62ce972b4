package com.brilanor.app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads carrier USSD menus, classifies carrier replies and builds and reads the per-step
 * calibration evidence. Every method is null-safe and never returns null.
 *
 * <p>Evidence record, one per route step, produced and read only here:
 * {@code V3;step=<absolute step>;choice=<hint>;sig=<label signature>;screen=<screen key>}.
 * The signature is cleaned text ([a-z0-9] and single spaces) and the screen key is "k" plus the
 * hex hash of the cleaned screen, so a record never holds ";", "=", "|" or a line break.
 */
public final class MenuMatcher {
    /** "1. Data", "1.Data", "1: Data", "1) Data", "1 Data", "#. Back"; "1.5GB ..." is no option. */
    private static final Pattern OPTION = Pattern.compile("^(\\d{1,4}|#)\\s*(?:\\.(?!\\d)|[):]|\\s)\\s*(\\S.*)$");
    private static final Pattern EVIDENCE = Pattern.compile(
            "V3;step=(\\d{1,9});choice=(\\d{1,4}|#);sig=([a-z0-9]+(?: [a-z0-9]+)*);screen=(k[0-9a-f]{1,8})");
    private static final Set<String> CHROME = new HashSet<>(Arrays.asList(
            "cancel", "send", "ok", "reply", "dismiss", "close", "answer",
            "ussd code running", "running ussd code"));
    private static final Set<String> NAVIGATION = new HashSet<>(Arrays.asList(
            "back", "main menu", "home", "exit", "next", "more", "previous", "cancel"));

    private MenuMatcher() { }

    /** Lower-cased letters and digits separated by single spaces; "" for null. Idempotent. */
    public static String clean(String text) {
        if (text == null) return "";
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** The phrases of MpesaParser.isStrongAlready, on raw or cleaned text. */
    public static boolean isAlreadyRecommended(String text) {
        return MpesaParser.isStrongAlready(clean(text));
    }

    /** A definitive carrier error, or a telephony error that ends the USSD session. */
    public static boolean isTerminalFailure(String text) {
        String t = clean(text);
        if (isAlreadyRecommended(t)) return false;
        return MpesaParser.isDefinitiveCarrierError(t) || t.contains("connection problem")
                || t.contains("invalid mmi") || t.contains("unknown application");
    }

    /** The first popup after the final Send proves the purchase: strong success, no failure or wait. */
    public static boolean isImmediateSuccessPopup(String text) {
        if (isAlreadyRecommended(text) || isTerminalFailure(text)
                || PostResultPolicy.isBenignPostSubmissionWaitPopup(text)) return false;
        return MpesaParser.isStrongSuccess(text);
    }

    /**
     * A route or menu problem that another route or SIM may not have. Recipient outcomes (already
     * recommended, invalid or inactive number) and unknown text never call for a backup.
     */
    public static boolean shouldTryBackup(String reason) {
        String t = clean(reason);
        if (isAlreadyRecommended(t) || MpesaParser.isInvalidRecipientFailure(t)
                || MpesaParser.isInactiveRecipientFailure(t)) return false;
        // "offer_not_found" and "calibrated_offer_missing" (TransactionEngine's route misses) clean
        // to "offer not found" and "calibrated offer missing".
        for (String phrase : new String[]{"not found", "calibrated offer missing",
                "not available", "unavailable", "invalid input", "invalid option", "invalid choice",
                "invalid selection", "connection problem", "invalid mmi", "unknown application"}) {
            if (t.contains(phrase)) return true;
        }
        return false;
    }

    /** The carrier's lines of a captured dialog: trimmed, without blank lines and button labels. */
    public static String safaricomMenuOnly(String frame) {
        if (frame == null) return "";
        StringBuilder out = new StringBuilder();
        for (String line : frame.split("\\r?\\n|\\r")) {
            String l = line.replace('\u00A0', ' ').trim();
            if (l.isEmpty() || CHROME.contains(clean(l))) continue;
            if (out.length() > 0) out.append('\n');
            out.append(l);
        }
        return out.toString();
    }

    /** The menu and number-prompt screens of a snapshot history, sliced, joined by a blank line. */
    public static String safaricomSnapshotsOnly(String rawSnapshots) {
        StringBuilder out = new StringBuilder();
        for (String block : snapshotBlocks(rawSnapshots)) {
            String menu = safaricomMenuOnly(block);
            if (menu.isEmpty() || (runtimeOptions(menu).isEmpty() && !isNumberPrompt(menu))) continue;
            if (out.length() > 0) out.append("\n\n");
            out.append(menu);
        }
        return out.toString();
    }

    /** Screens in saved order, split on blank lines and "===== MENU =====" lines. */
    public static List<String> snapshotBlocks(String rawSnapshots) {
        List<String> blocks = new ArrayList<>();
        if (rawSnapshots == null) return blocks;
        String text = rawSnapshots.replaceAll("(?m)^[ \\t]*=+[ \\t]*MENU[ \\t]*=+[ \\t]*\\r?$", "");
        for (String block : text.split("\\r?\\n[ \\t\\r\\u00A0]*\\n")) {
            if (!block.trim().isEmpty()) blocks.add(block.trim());
        }
        return blocks;
    }

    /** A prompt for a phone number whose only options, if any, are navigation. */
    public static boolean isNumberPrompt(String screen) {
        String t = " " + clean(safaricomMenuOnly(screen)) + " ";
        boolean asks = t.contains(" enter ") || t.contains(" input ") || t.contains(" type ")
                || t.contains(" provide ");
        boolean number = t.contains(" number") || t.contains(" phone") || t.contains(" mobile")
                || t.contains(" msisdn") || t.contains(" recipient");
        if (!asks || !number) return false;
        for (String label : runtimeOptions(screen).values()) {
            if (!NAVIGATION.contains(calibrationSignature(label))) return false;
        }
        return true;
    }

    /** Option number as shown ("1", "01", "#") to its label, in screen order; first one wins. */
    public static Map<String, String> runtimeOptions(String screen) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String line : safaricomMenuOnly(screen).split("\n")) {
            Matcher m = OPTION.matcher(line);
            if (m.matches() && !options.containsKey(m.group(1))) options.put(m.group(1), m.group(2).trim());
        }
        return options;
    }

    public static boolean hasOptionNumber(String ussd, String optionNumber) {
        return optionNumber != null && runtimeOptions(ussd).containsKey(optionNumber.trim());
    }

    /** The cleaned label, prices and sizes included, so a changed offer no longer matches. */
    public static String calibrationSignature(String label) {
        return clean(label);
    }

    /** The record for choosing hint on screen, or "" unless the screen shows that label at hint. */
    public static String exactChoiceEvidence(String hint, String label, String screen, int stepIndex) {
        String choice = hint == null ? "" : hint.trim();
        String sig = calibrationSignature(label);
        String key = screenKey(screen);
        if (!choice.matches("\\d{1,4}|#") || stepIndex < 0 || sig.isEmpty() || key.isEmpty()
                || !sig.equals(calibrationSignature(runtimeOptions(screen).get(choice)))) return "";
        return "V3;step=" + stepIndex + ";choice=" + choice + ";sig=" + sig + ";screen=" + key;
    }

    /** Absolute step: pre-number records first, then post-number ones; "" past the end. */
    public static String evidenceForStep(String pre, String post, int step) {
        if (step < 0) return "";
        int index = step;
        for (String joined : new String[]{pre, post}) {
            for (String part : (joined == null ? "" : joined).split("\\|\\|")) {
                if (!part.trim().isEmpty() && index-- == 0) return part.trim();
            }
        }
        return "";
    }

    /** A well-formed V3 record with step, choice number, signature and screen key. */
    public static boolean exactChoiceSafetyV3(String evidence) {
        return parse(evidence) != null;
    }

    public static String exactChoiceNumber(String evidence) {
        Matcher m = parse(evidence);
        return m == null ? "" : m.group(2);
    }

    public static String exactChoiceSignature(String evidence) {
        Matcher m = parse(evidence);
        return m == null ? "" : m.group(3);
    }

    public static String exactChoiceScreenKey(String evidence) {
        Matcher m = parse(evidence);
        return m == null ? "" : m.group(4);
    }

    /** The first saved screen whose key is the record's, or "". */
    public static String calibratedSnapshotForEvidence(String evidence, String snapshots) {
        String key = exactChoiceScreenKey(evidence);
        if (key.isEmpty()) return "";
        for (String block : snapshotBlocks(snapshots)) if (key.equals(screenKey(block))) return block;
        return "";
    }

    /**
     * The option to press now: the calibrated number when its label still matches, else the one
     * live option with the calibrated label when the live menu shares the calibrated screen's
     * other options (or that screen had no other); "" otherwise.
     */
    public static String currentOptionForEvidenceAdaptive(String evidence, String ussd, String snapshots, int step) {
        Matcher m = parse(evidence);
        if (m == null || !String.valueOf(step).equals(m.group(1))) return "";
        String choice = m.group(2), sig = m.group(3);
        Map<String, String> live = runtimeOptions(ussd);
        if (sig.equals(calibrationSignature(live.get(choice)))) return choice;
        String found = "";
        for (Map.Entry<String, String> option : live.entrySet()) {
            if (!sig.equals(calibrationSignature(option.getValue()))) continue;
            if (!found.isEmpty()) return "";
            found = option.getKey();
        }
        if (found.isEmpty()) return "";
        int[] context = sharedContext(evidence, snapshots, live);
        return context != null && (context[0] == 0 || context[1] > 0) ? found : "";
    }

    /**
     * True only when the live menu is the calibrated screen, at least half of that screen's other
     * (non-navigation) options are present, and the calibrated label is absent.
     */
    public static boolean calibratedContextProvesTargetMissing(String evidence, String ussd, String snapshots, int step) {
        Matcher m = parse(evidence);
        if (m == null || !String.valueOf(step).equals(m.group(1)) || isNumberPrompt(ussd)) return false;
        Map<String, String> live = runtimeOptions(ussd);
        if (live.isEmpty()) return false;
        for (String label : live.values()) if (m.group(3).equals(calibrationSignature(label))) return false;
        int[] context = sharedContext(evidence, snapshots, live);
        return context != null && context[0] > 0 && context[1] * 2 >= context[0];
    }

    /** {other calibrated options, of them shown live}, or null without the calibrated screen. */
    private static int[] sharedContext(String evidence, String snapshots, Map<String, String> live) {
        String calibrated = calibratedSnapshotForEvidence(evidence, snapshots);
        if (calibrated.isEmpty()) return null;
        Set<String> liveSigs = new HashSet<>();
        for (String label : live.values()) liveSigs.add(calibrationSignature(label));
        Set<String> others = new HashSet<>();
        for (String label : runtimeOptions(calibrated).values()) others.add(calibrationSignature(label));
        others.remove(exactChoiceSignature(evidence));
        others.removeAll(NAVIGATION);
        int present = 0;
        for (String sig : others) if (liveSigs.contains(sig)) present++;
        return new int[]{others.size(), present};
    }

    private static Matcher parse(String evidence) {
        if (evidence == null) return null;
        Matcher m = EVIDENCE.matcher(evidence.trim());
        return m.matches() ? m : null;
    }

    /** Stable across devices: String.hashCode of the cleaned carrier text. */
    private static String screenKey(String screen) {
        String t = clean(safaricomMenuOnly(screen));
        return t.isEmpty() ? "" : "k" + Integer.toHexString(t.hashCode());
    }
}
