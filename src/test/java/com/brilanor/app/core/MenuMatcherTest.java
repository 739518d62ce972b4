/*
 * Tests the USSD menu rules on plain text, with no Android runtime. The first test rebuilds a
 * calibrated route from recorded screens. It then checks that the recorded choice is found again
 * by its label after the menu is renumbered, and is judged missing only on a menu screen that
 * lacks the label. The other tests check how carrier replies and number prompts are classified.
 */
package com.brilanor.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilanor.app.model.Offer;

import org.junit.Test;

public class MenuMatcherTest {
    private static final String TEMPLATE = "*180*2*n*1#";
    /**
     * Separates one recorded screen from the next in the raw calibration text.
     */
    private static final String MARK = "\n===== MENU =====\n";

    @Test
    public void calibratedChoiceFollowsARenumberedMenuAndAMissingLabelIsProven() {
        // Four recorded screens: a menu where "Data bundles" is option 2, a number prompt, a
        // confirmation answered with 1, and the final wait message.
        String raw = "Select:\n1. Tunukiwa\n2. Data bundles\n3. SMS bundles\nCancel\nSend"
                + MARK + "Enter phone number:\nCancel\nSend"
                + MARK + "Buy 1GB for Ksh 99?\n1. Confirm\n2. Cancel"
                + MARK + "Please wait while we process your request.";
        String snapshots = MenuMatcher.safaricomSnapshotsOnly(raw);
        CalibrationRouteReconstructor.Result route = CalibrationRouteReconstructor.reconstruct(TEMPLATE, snapshots);
        assertTrue(route.reason, route.complete);
        assertTrue(Offer.calibrationComplete(TEMPLATE, route.pre, route.post, snapshots));
        String evidence = MenuMatcher.evidenceForStep(route.pre, route.post, 0);
        // Step 0 is the first menu, where option 2 was chosen; step 1 is the confirmation, where
        // option 1 was chosen.
        assertEquals("2", MenuMatcher.exactChoiceNumber(evidence));
        assertEquals("1", MenuMatcher.exactChoiceNumber(MenuMatcher.evidenceForStep(route.pre, route.post, 1)));

        String renumbered = "Select:\n1. Data bundles\n2. SMS bundles\n3. Minutes\nCancel\nSend";
        // "Data bundles" moved from 2 to 1, so the choice is found by its label rather than by its
        // old number.
        assertEquals("1", MenuMatcher.currentOptionForEvidenceAdaptive(evidence, renumbered, snapshots, 0));
        assertFalse(MenuMatcher.calibratedContextProvesTargetMissing(evidence, renumbered, snapshots, 0));

        String withoutLabel = "Select:\n1. Tunukiwa\n2. SMS bundles\n3. Minutes";
        // Same menu shape with no "Data bundles" line: no option is returned, and this menu does
        // prove the target missing.
        assertEquals("", MenuMatcher.currentOptionForEvidenceAdaptive(evidence, withoutLabel, snapshots, 0));
        assertTrue(MenuMatcher.calibratedContextProvesTargetMissing(evidence, withoutLabel, snapshots, 0));
        // Another screen lacking the label proves nothing.
        assertFalse(MenuMatcher.calibratedContextProvesTargetMissing(
                evidence, "Buy 1GB for Ksh 99?\n1. Confirm\n2. Cancel", snapshots, 0));
    }

    @Test
    public void carrierRepliesAreClassified() {
        String already = "Dear customer, 0712345678 has ALREADY been recommended for this offer.";
        assertTrue(MenuMatcher.isAlreadyRecommended(already));
        // Recognition still works after clean(), and an already-recommended reply is not treated
        // as a terminal failure.
        assertTrue(MenuMatcher.isAlreadyRecommended(MenuMatcher.clean(already)));
        assertFalse(MenuMatcher.isTerminalFailure(MenuMatcher.clean(already)));
        assertTrue(MenuMatcher.isTerminalFailure(MenuMatcher.clean("Connection problem or invalid MMI code.")));
        assertTrue(MenuMatcher.isTerminalFailure("Sorry, the transaction could not be completed."));

        assertTrue(MenuMatcher.isImmediateSuccessPopup(
                "You have successfully purchased 1GB for 0712345678. Thank you for choosing Safaricom."));
        assertFalse(MenuMatcher.isImmediateSuccessPopup("Please wait while we process your request."));
        assertFalse(MenuMatcher.isImmediateSuccessPopup(already));

        // A backup route is tried when the offer was not found on a route. It is not tried for a
        // bad recipient, an already-recommended reply, or a missing success popup after the final
        // submission.
        assertTrue(MenuMatcher.shouldTryBackup("Main USSD: offer_not_found"));
        assertTrue(MenuMatcher.shouldTryBackup("Backup 1: calibrated_offer_missing"));
        assertFalse(MenuMatcher.shouldTryBackup("Invalid number: recipient not found"));
        assertFalse(MenuMatcher.shouldTryBackup(already));
        assertFalse(MenuMatcher.shouldTryBackup(
                "No successful Safaricom popup was received after the final USSD submission."));
    }

    @Test
    public void numberPromptAllowsOnlyNavigationOptions() {
        // Only navigation lines such as Cancel, Send or "0. Back" may follow the prompt; numbered
        // choices, or a prompt that is not for a number, fail the check.
        assertTrue(MenuMatcher.isNumberPrompt("Enter phone number:\nCancel\nSend"));
        assertTrue(MenuMatcher.isNumberPrompt("Enter the recipient's Safaricom number\n0. Back"));
        assertFalse(MenuMatcher.isNumberPrompt("Enter choice:\n1. Own number\n2. Other number"));
        assertFalse(MenuMatcher.isNumberPrompt("Enter amount:"));
    }
}
