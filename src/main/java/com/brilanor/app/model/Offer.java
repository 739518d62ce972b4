/*
 * Describes a sellable offer with price, commission, tier and three routes indexed 0 (main), 1
 * (backup1) and 2 (backup2). Each route has its own SIM slot, enabled flag, borrow flag and borrow
 * offer id, timer, USSD code, pre- and post-number training evidence and menu snapshots. Every
 * role accessor and setter maps index 1 and 2 to the backups and any other index, including
 * negatives, to main. Setters clamp their inputs. calibrationComplete is the shared test that
 * trained applies to a role's stored fields and that VerifiedAdminRoutePackage.load applies to
 * bound evidence.
 */
package com.brilanor.app.model;

public class Offer {
    public long id;
    public String tier = "NORMAL"; // NORMAL or SPECIAL
    public String category = "DATA";
    public String name = "";
    public double price;
    public double commission;
    public int simSlot = 1; // legacy fallback when a route has no valid slot
    public int mainSimSlot = 1;
    public int backup1SimSlot = 1;
    public int backup2SimSlot = 1;
    public boolean mainUssdEnabled = true;
    public boolean backup1UssdEnabled = true;
    public boolean backup2UssdEnabled = true;
    public boolean mainBorrow = false;
    public boolean backup1Borrow = false;
    public boolean backup2Borrow = false;
    public long mainBorrowOfferId = 0;
    public long backup1BorrowOfferId = 0;
    public long backup2BorrowOfferId = 0;
    public boolean active = true;

    public int specialOnMinutes = 0; // minutes past midnight
    public int specialOffMinutes = 1439; // minutes past midnight
    public long specialFirstCycleUntil = 0;
    public boolean mainTimerEnabled = false;
    public boolean backup1TimerEnabled = false;
    public boolean backup2TimerEnabled = false;
    public int mainTimerMinutes = 0;
    public int backup1TimerMinutes = 0;
    public int backup2TimerMinutes = 0;

    public String mainUssd = "";
    public String backup1Ussd = "";
    public String backup2Ussd = "";
    public String mainTraining = "";
    public String backup1Training = "";
    public String backup2Training = "";
    public String mainPostTraining = "";
    public String backup1PostTraining = "";
    public String backup2PostTraining = "";
    public String mainSnapshots = "";
    public String backup1Snapshots = "";
    public String backup2Snapshots = "";

    /**
     * An explicit slot of 1 or 2 wins; otherwise the legacy simSlot is used, and any result other
     * than 2 becomes 1. For example, backup1SimSlot 0 with simSlot 2 gives 2, and simSlot 5 gives
     * 1.
     */
    public int routeSimSlot(int roleIndex) {
        int explicit = roleIndex == 1 ? backup1SimSlot : roleIndex == 2 ? backup2SimSlot : mainSimSlot;
        int value = explicit == 1 || explicit == 2 ? explicit : simSlot;
        return value == 2 ? 2 : 1;
    }

    public boolean routeEnabled(int roleIndex) {
        return roleIndex == 1 ? backup1UssdEnabled : roleIndex == 2 ? backup2UssdEnabled : mainUssdEnabled;
    }

    public void setRouteEnabled(int roleIndex, boolean enabled) {
        if (roleIndex == 1) backup1UssdEnabled = enabled;
        else if (roleIndex == 2) backup2UssdEnabled = enabled;
        else mainUssdEnabled = enabled;
    }

    /**
     * A SPECIAL-tier offer never borrows, whatever its per-route flags say.
     */
    public boolean routeBorrowEnabled(int roleIndex) {
        if ("SPECIAL".equals(tier)) return false;
        return roleIndex == 1 ? backup1Borrow : roleIndex == 2 ? backup2Borrow : mainBorrow;
    }

    public long routeBorrowOfferId(int roleIndex) {
        return roleIndex == 1 ? backup1BorrowOfferId : roleIndex == 2 ? backup2BorrowOfferId : mainBorrowOfferId;
    }

    public void setRouteBorrowOfferId(int roleIndex, long accountOfferId) {
        // Negative ids are stored as 0, the same value the fields start with.
        long value = Math.max(0L, accountOfferId);
        if (roleIndex == 1) backup1BorrowOfferId = value;
        else if (roleIndex == 2) backup2BorrowOfferId = value;
        else mainBorrowOfferId = value;
    }

    public boolean routeTimerEnabled(int roleIndex) {
        return roleIndex == 1 ? backup1TimerEnabled : roleIndex == 2 ? backup2TimerEnabled : mainTimerEnabled;
    }

    public int routeTimerMinutes(int roleIndex) {
        int value = roleIndex == 1 ? backup1TimerMinutes : roleIndex == 2 ? backup2TimerMinutes : mainTimerMinutes;
        // Clamping on read keeps the result within 0 to 1439 even if a field was assigned directly
        // rather than through setRouteTimer.
        return value < 0 ? 0 : Math.min(value, 1439);
    }

    public void setRouteTimer(int roleIndex, boolean enabled, int minutes) {
        // Minutes are clamped to one day's range, so 2000 is stored as 1439 and -5 as 0.
        int safeMinutes = Math.max(0, Math.min(1439, minutes));
        if (roleIndex == 1) {
            backup1TimerEnabled = enabled;
            backup1TimerMinutes = safeMinutes;
        } else if (roleIndex == 2) {
            backup2TimerEnabled = enabled;
            backup2TimerMinutes = safeMinutes;
        } else {
            mainTimerEnabled = enabled;
            mainTimerMinutes = safeMinutes;
        }
    }

    public String routeCode(int roleIndex) {
        return roleIndex == 1 ? backup1Ussd : roleIndex == 2 ? backup2Ussd : mainUssd;
    }

    public String routeTraining(int roleIndex) {
        return roleIndex == 1 ? backup1Training : roleIndex == 2 ? backup2Training : mainTraining;
    }

    public String routePostTraining(int roleIndex) {
        return roleIndex == 1 ? backup1PostTraining : roleIndex == 2 ? backup2PostTraining : mainPostTraining;
    }

    public String routeSnapshots(int roleIndex) {
        return roleIndex == 1 ? backup1Snapshots : roleIndex == 2 ? backup2Snapshots : mainSnapshots;
    }

    /**
     * Checks the role's own stored code, training, post-training and snapshots with the same rules
     * used for bound evidence.
     */
    public boolean trained(int roleIndex) {
        return calibrationComplete(routeCode(roleIndex), routeTraining(roleIndex), routePostTraining(roleIndex), routeSnapshots(roleIndex));
    }

    /**
     * A null or blank code fails at once. The number of non-blank "||" entries in pre and post
     * must equal the code's hint counts before and after the number. Each step's evidence must
     * then pass exactChoiceSafetyV3, name the matching hint number, and have a non-blank signature
     * and screen key. For example, a code with two hints before the number needs pre with exactly
     * two entries.
     */
    public static boolean calibrationComplete(String code, String pre, String post, String snapshots) {
        if (code == null || code.trim().isEmpty()) return false;
        java.util.List<String> hintsBeforeNumber = com.brilanor.app.core.UssdTemplate.hintsBeforeNumber(code);
        java.util.List<String> hintsAfterNumber = com.brilanor.app.core.UssdTemplate.hintsAfterNumber(code);
        if (count(pre) != hintsBeforeNumber.size() || count(post) != hintsAfterNumber.size()) return false;
        // Steps before the number use indices 0 up to the count of hints before the number.
        for (int i = 0; i < hintsBeforeNumber.size(); i++) {
            String evidence = com.brilanor.app.core.MenuMatcher.evidenceForStep(pre, post, i);
            if (!com.brilanor.app.core.MenuMatcher.exactChoiceSafetyV3(evidence)) return false;
            if (!hintsBeforeNumber.get(i).equals(com.brilanor.app.core.MenuMatcher.exactChoiceNumber(evidence))
                    || com.brilanor.app.core.MenuMatcher.exactChoiceSignature(evidence).isEmpty()
                    || com.brilanor.app.core.MenuMatcher.exactChoiceScreenKey(evidence).isEmpty()) return false;
        }
        for (int i = 0; i < hintsAfterNumber.size(); i++) {
            // After-number steps are numbered after the ones before it: with 2 hints before the number, the
            // first after-number hint is step 2.
            String evidence = com.brilanor.app.core.MenuMatcher.evidenceForStep(pre, post, hintsBeforeNumber.size() + i);
            if (!com.brilanor.app.core.MenuMatcher.exactChoiceSafetyV3(evidence)) return false;
            if (!hintsAfterNumber.get(i).equals(com.brilanor.app.core.MenuMatcher.exactChoiceNumber(evidence))
                    || com.brilanor.app.core.MenuMatcher.exactChoiceSignature(evidence).isEmpty()
                    || com.brilanor.app.core.MenuMatcher.exactChoiceScreenKey(evidence).isEmpty()) return false;
        }
        // Snapshots are only required to be non-blank here; they are not matched against the
        // evidence.
        return snapshots != null && !snapshots.trim().isEmpty();
    }

    /**
     * Splits on the literal "||" and counts only non-blank parts, so "a|| ||b" counts 2, and null
     * or blank text counts 0.
     */
    private static int count(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        int out = 0;
        for (String part : value.split("\\|\\|")) if (!part.trim().isEmpty()) out++;
        return out;
    }
}
