package com.brilanor.app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MenuMatcher {
    private MenuMatcher() { }

    public static String clean(String text) { return ""; }
    public static boolean isAlreadyRecommended(String text) { return false; }
    public static boolean isTerminalFailure(String text) { return false; }
    public static boolean isImmediateSuccessPopup(String text) { return false; }
    public static boolean shouldTryBackup(String reason) { return false; }
    public static String safaricomMenuOnly(String frame) { return ""; }
    public static String safaricomSnapshotsOnly(String rawSnapshots) { return ""; }
    public static List<String> snapshotBlocks(String rawSnapshots) { return new ArrayList<>(); }
    public static boolean isNumberPrompt(String screen) { return false; }
    public static Map<String, String> runtimeOptions(String screen) { return new LinkedHashMap<>(); }
    public static boolean hasOptionNumber(String ussd, String optionNumber) { return false; }
    public static String calibrationSignature(String label) { return ""; }
    public static String exactChoiceEvidence(String hint, String label, String screen, int stepIndex) { return ""; }
    public static String evidenceForStep(String pre, String post, int step) { return ""; }
    public static boolean exactChoiceSafetyV3(String evidence) { return false; }
    public static String exactChoiceNumber(String evidence) { return ""; }
    public static String exactChoiceSignature(String evidence) { return ""; }
    public static String exactChoiceScreenKey(String evidence) { return ""; }
    public static String calibratedSnapshotForEvidence(String evidence, String snapshots) { return ""; }
    public static String currentOptionForEvidenceAdaptive(String evidence, String ussd, String snapshots, int step) { return ""; }
    public static boolean calibratedContextProvesTargetMissing(String evidence, String ussd, String snapshots, int step) { return false; }
}
