/*
 * Rebuilds a calibrated route by matching each step hint from the template to a saved screen that
 * offers it as a choice. The hints before the customer-number slot are matched first, then a
 * number-prompt screen, then the hints after the slot. The search position only moves forward, so
 * every step has to be bound to a later screen than the step before it. On success it returns the
 * evidence strings for each side, joined with "||". Any step that cannot be bound returns a
 * failure Result with a reason instead.
 */
package com.brilanor.app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds an exact route from saved calibration screens:
 * 1) the choices before the customer prompt, 2) the next customer
 * prompt, 3) the choices after that prompt.
 */
public final class CalibrationRouteReconstructor {

    private CalibrationRouteReconstructor() {}

    /**
     * Worked example: with pre hints "1" and "4" and screens [menuA, menuB, prompt, menuC], "1"
     * binds at screen 0, "4" binds at screen 1, the prompt is found at screen 2, and the post hint
     * must then be bound at screen 3.
     */
    public static Result reconstruct(String template, String rawSnapshots) {
        List<String> pre = UssdTemplate.hintsBeforeNumber(template);
        List<String> post = UssdTemplate.hintsAfterNumber(template);
        List<String> screens = MenuMatcher.snapshotBlocks(rawSnapshots);
        if (screens.isEmpty()) return Result.fail("No Safaricom calibration screens were saved.");

        List<String> preEvidence = new ArrayList<>();
        List<String> postEvidence = new ArrayList<>();
        int position = 0;
        for (int i = 0; i < pre.size(); i++) {
            Match match = findNextChoice(screens, position, pre.get(i));
            if (match == null) {
                return Result.fail("Missing menu step " + pre.get(i) + " before customer number.");
            }
            // The last argument is the step index; pre steps use indexes from 0 up to pre.size() -
            // 1.
            preEvidence.add(MenuMatcher.exactChoiceEvidence(pre.get(i), match.label, match.screen, i));
            // Moving past the matched screen stops one screen from satisfying two consecutive
            // steps.
            position = match.blockIndex + 1;
        }

        // With no pre hints, the search for the number prompt starts at screen 0.
        int number = findNumberPrompt(screens, position);
        if (number < 0) {
            return Result.fail("Customer-number menu was not captured between the BE code route steps.");
        }
        position = number + 1;
        for (int i = 0; i < post.size(); i++) {
            Match match = findNextChoice(screens, position, post.get(i));
            if (match == null) {
                return Result.fail("Missing menu step " + post.get(i) + " after customer number.");
            }
            postEvidence.add(MenuMatcher.exactChoiceEvidence(
                    post.get(i), match.label, match.screen, pre.size() + i));
            position = match.blockIndex + 1;
        }

        String preString = join(preEvidence);
        String postString = join(postEvidence);
        // join drops blank evidence, and count splits on "||", so any evidence string that is
        // blank or holds its own "||" makes a count differ from the hint count and fails here.
        if (count(preString) != pre.size() || count(postString) != post.size()) {
            return Result.fail("One or more BE code steps could not be bound to a saved Safaricom menu.");
        }
        return Result.ok(preString, postString);
    }

    /**
     * Returns the first screen at or after start whose runtime options map the hint to a non-blank
     * label. Number prompts are skipped. The trial evidence, built with index 0, must also pass
     * the safety check and yield a non-empty screen key. Returns null if no screen qualifies.
     */
    private static Match findNextChoice(List<String> screens, int start, String hint) {
        for (int i = Math.max(0, start); i < screens.size(); i++) {
            String screen = screens.get(i);
            if (MenuMatcher.isNumberPrompt(screen)) continue;
            String label = MenuMatcher.runtimeOptions(screen).get(hint);
            if (label == null || label.trim().isEmpty()) continue;
            String evidence = MenuMatcher.exactChoiceEvidence(hint, label, screen, 0);
            if (MenuMatcher.exactChoiceSafetyV3(evidence)
                    && !MenuMatcher.exactChoiceScreenKey(evidence).isEmpty()) {
                return new Match(i, screen, label.trim());
            }
        }
        return null;
    }

    private static int findNumberPrompt(List<String> screens, int start) {
        for (int i = Math.max(0, start); i < screens.size(); i++) {
            if (MenuMatcher.isNumberPrompt(screens.get(i))) return i;
        }
        return -1;
    }

    /**
     * Trims each entry and skips null or blank entries, so the result holds no empty segments.
     */
    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            if (out.length() > 0) out.append("||");
            out.append(value.trim());
        }
        return out.toString();
    }

    /**
     * Returns 0 for null or blank input; otherwise it counts the non-blank segments between "||"
     * separators.
     */
    private static int count(String joined) {
        if (joined == null || joined.trim().isEmpty()) return 0;
        int count = 0;
        for (String value : joined.split("\\|\\|")) if (!value.trim().isEmpty()) count++;
        return count;
    }

    /**
     * Every field is non-null. ok carries an empty reason, and fail carries an empty pre and post.
     */
    public static final class Result {
        public final boolean complete;
        public final String pre;
        public final String post;
        public final String reason;

        private Result(boolean complete, String pre, String post, String reason) {
            this.complete = complete;
            this.pre = pre == null ? "" : pre;
            this.post = post == null ? "" : post;
            this.reason = reason == null ? "" : reason;
        }

        static Result ok(String pre, String post) { return new Result(true, pre, post, ""); }
        static Result fail(String reason) { return new Result(false, "", "", reason); }
    }

    /**
     * blockIndex is the screen's position in the snapshot list and sets the next search start.
     */
    private static final class Match {
        final int blockIndex;
        final String screen;
        final String label;
        Match(int blockIndex, String screen, String label) {
            this.blockIndex = blockIndex; this.screen = screen; this.label = label;
        }
    }
}
