/*
 * Pure string checks for typing a target value one character at a time. When the amount is all
 * digits the target is reduced to its digits; partial input is accepted while it is a prefix of
 * that target, and finished text must equal it. Valid targets are one to ten digits or a single #
 * or *.
 */
package com.brilanor.app.core;

public final class UssdPhysicalInputPolicy {
    private UssdPhysicalInputPolicy() {}

    public static String normalize(String rawAmount, String offerTarget) {
        String amount = rawAmount == null ? "" : rawAmount.trim();
        String target = offerTarget == null ? "" : offerTarget.trim();
        // For amount "500" and target "12-34" the result is "1234"; an amount with non-digits
        // keeps the trimmed "12-34".
        if (amount.matches("\\d+")) return target.replaceAll("\\D", "");
        return target;
    }

    public static boolean validTarget(String target) {
        String value = target == null ? "" : target.trim();
        return value.matches("(?:\\d{1,10}|[#*])");
    }

    public static boolean isSafePrefix(String current, String target) {
        String value = current == null ? "" : current.trim();
        // The current text doubles as the amount, so digit-only input is compared with the
        // target's digits; empty input is never a valid prefix.
        String normalizedTarget = normalize(value, target);
        return !value.isEmpty() && normalizedTarget.startsWith(value);
    }

    public static boolean acknowledges(String edited, String target) {
        String value = edited == null ? "" : edited.trim();
        return !value.isEmpty() && value.equals(normalize(value, target));
    }

    public static boolean holdsAcknowledged(String snapshot, String target, String expected) {
        String value = snapshot == null ? "" : snapshot.trim();
        // Unlike acknowledges, an empty snapshot matches when the normalized target is empty.
        return value.equals(normalize(expected, target));
    }

    public static String nextPrefix(String target, String current) {
        String fullTarget = target == null ? "" : target.trim();
        String currentValue = current == null ? "" : current.trim();
        // Returns the current text unchanged when the target is invalid, does not start with it,
        // or is already complete; otherwise adds one character, so target "4321" with current "43"
        // gives "432".
        if (!validTarget(fullTarget) || !fullTarget.startsWith(currentValue) || currentValue.length() >= fullTarget.length()) {
            return currentValue;
        }
        return fullTarget.substring(0, currentValue.length() + 1);
    }
}
