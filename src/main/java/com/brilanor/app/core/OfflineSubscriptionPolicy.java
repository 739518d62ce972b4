/*
 * Maps plan names, case-insensitively, to a fixed amount and duration, then checks a transfer
 * instruction and the carrier's reply text against the plan. Unknown plans get amount 0 and
 * duration 0, which makes both validators return false.
 */
package com.brilanor.app.core;

public final class OfflineSubscriptionPolicy {
    private OfflineSubscriptionPolicy() {}

    public static int amountForPlan(String plan) {
        if ("daily".equalsIgnoreCase(plan)) return 20;
        if ("weekly".equalsIgnoreCase(plan)) return 100;
        if ("monthly".equalsIgnoreCase(plan)) return 300;
        return 0;
    }

    /**
     * In milliseconds, daily is 24 hours, weekly 7 days and monthly 30 days.
     */
    public static long durationMsForPlan(String plan) {
        if ("daily".equalsIgnoreCase(plan)) return 86_400_000L;
        if ("weekly".equalsIgnoreCase(plan)) return 604_800_000L;
        if ("monthly".equalsIgnoreCase(plan)) return 2_592_000_000L;
        return 0L;
    }

    public static boolean validInstruction(String plan, String instruction) {
        int amount = amountForPlan(plan);
        if (amount <= 0 || instruction == null) return false;
        // After trimming, the instruction must be "*140*", a digit amount, "*", ten digits
        // starting with 0, then "#"; for weekly the amount must parse to exactly 100.
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("^\\*140\\*(\\d+)\\*(0\\d{9})#$")
                .matcher(instruction.trim());
        if (!matcher.matches()) return false;
        // An amount too large for int makes parseInt throw, which is treated as a mismatch.
        try { return Integer.parseInt(matcher.group(1)) == amount; }
        catch (Exception error) { return false; }
    }

    public static boolean validCarrierSuccess(String body, String plan, String instruction) {
        int amount = amountForPlan(plan);
        if (amount <= 0 || body == null || !validInstruction(plan, instruction)) return false;
        java.util.regex.Matcher route = java.util.regex.Pattern
                .compile("^\\*140\\*(\\d+)\\*(0\\d{9})#$")
                .matcher(instruction.trim());
        if (!route.matches()) return false;
        String number = route.group(2);
        String normalized = body.replaceAll("\\s+", " ").trim()
                .toLowerCase(java.util.Locale.ROOT);
        // Every non-digit is stripped from the reply before the search, so the number is found
        // even when the carrier prints it with spaces.
        if (!normalized.replaceAll("\\D", "").contains(number)) return false;
        if (!normalized.contains("you have transferred")
                && !normalized.contains("successfully transferred")) return false;
        // The amount must follow "transferred" or "transfer", optionally with "ksh" before or
        // after it and ".00"; for weekly, "transferred ksh 100.00" matches.
        java.util.regex.Matcher amountMatcher = java.util.regex.Pattern.compile(
                "(?:transferred|transfer(?:red)?)\\s+(?:ksh\\s*)?" + amount
                        + "(?:\\.00)?(?:\\s*ksh)?",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(normalized);
        return amountMatcher.find();
    }
}
