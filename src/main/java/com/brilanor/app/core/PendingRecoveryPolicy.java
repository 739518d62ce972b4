/*
 * Decides whether a PENDING transaction may be retried automatically, classifies its stored reason
 * text, and records the chosen handling on the transaction. mayAutoRequeue and the reason checks
 * only read fields. The mark methods write pendingPolicy, one of the POLICY_ values, and
 * processAfter, which mayAutoRequeue reads as the earliest retry time; clear writes pendingPolicy
 * only. The reason checks trim and lower-case the text before matching fixed substrings, so a null
 * or blank reason never matches.
 */
package com.brilanor.app.core;

import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import java.util.Locale;

/**
 * Pure decisions for recovering PENDING rows. Paused or held rows can be
 * resumed automatically; an ambiguous final-send click requires explicit review.
 */
public final class PendingRecoveryPolicy {
    /**
     * Values stored in Transaction.pendingPolicy by the mark methods; clear restores 0.
     */
    public static final int POLICY_LEGACY = 0;
    public static final int POLICY_AUTO_ON = 1;
    public static final int POLICY_OFF_HOLD = 2;
    public static final int POLICY_REVIEW = 3;

    /** Maximum number of automatic requeues. */
    public static final int MAX_AUTO_REQUEUES = 3;

    /** Delay before an automatic requeue. */
    public static final long AUTO_REQUEUE_DELAY_MS = 0L;

    private PendingRecoveryPolicy() { }

    public static boolean mayAutoRequeue(Transaction transaction, long nowMillis) {
        if (transaction == null || transaction.status != TransactionStatus.PENDING) return false;
        // A submitted row has an unknown carrier outcome. Never replay it automatically.
        if (transaction.submittedAt > 0L) return false;
        // processAfter decides when it is set, otherwise updatedAt does: with processAfter 0 and
        // updatedAt 5,000, a now of 4,000 gives false and 6,000 gives true, and when both are zero
        // the row is eligible at once.
        long eligibleAt = transaction.processAfter > 0L ? transaction.processAfter : transaction.updatedAt;
        return eligibleAt <= 0L || nowMillis >= eligibleAt;
    }

    public static boolean isLegacyFinalClickAmbiguity(Transaction transaction) {
        if (transaction == null || transaction.status != TransactionStatus.PENDING) return false;
        // Matching is a case-insensitive substring search, so a phrase counts wherever it appears
        // in the reason.
        String reason = normalize(transaction.reason);
        return reason.contains("final send")
                || reason.contains("final local send click")
                || reason.contains("final purchase action may already")
                || reason.contains("android accepted the final")
                || reason.contains("safaricom carrier progress was not proven")
                || reason.contains("processing owner was lost before a verified final submission")
                || reason.contains("final submission state could be proven");
    }

    public static void markAutomatic(Transaction transaction, long now) {
        if (transaction == null) return;
        transaction.pendingPolicy = POLICY_AUTO_ON;
        // A negative now is clamped to 0, which mayAutoRequeue treats as unset, falling back to
        // updatedAt.
        transaction.processAfter = Math.max(now, 0L);
    }

    public static void markOffHold(Transaction transaction) {
        if (transaction == null) return;
        transaction.pendingPolicy = POLICY_OFF_HOLD;
        // Zeroing processAfter removes any scheduled time, so mayAutoRequeue then gates on
        // updatedAt.
        transaction.processAfter = 0L;
    }

    public static void markReview(Transaction transaction) {
        if (transaction == null) return;
        transaction.pendingPolicy = POLICY_REVIEW;
        transaction.processAfter = 0L;
    }

    public static void clear(Transaction transaction) {
        if (transaction == null) return;
        // Only the policy is reset; processAfter keeps whatever the last mark method set.
        transaction.pendingPolicy = POLICY_LEGACY;
    }

    public static boolean heldBecauseAutomationWasOff(String reason) {
        String value = normalize(reason);
        // A reason can match both this method and requiresExplicitReview; neither method ranks one
        // result above the other.
        return value.contains("automation is off")
                || value.contains("automation was off")
                || value.contains("ussd automation was off")
                || value.contains("switched off")
                || value.contains("app is switched off")
                || value.contains("while app is off")
                || value.contains("while off")
                || value.contains("paused when ussd automation was switched off")
                || value.contains("switch ussd automation on")
                || value.contains("switch automation on");
    }

    /** Whether the reason describes a stop that needs explicit review before retrying. */
    public static boolean requiresExplicitReview(String reason) {
        String value = normalize(reason);
        // Covers uncertain final sends, prompts to check the carrier SMS, offer problems and user
        // interruption; a null reason gives false.
        return value.contains("final send")
                || value.contains("final purchase action")
                || value.contains("may already have been sent")
                || value.contains("may already have reached")
                || value.contains("check safaricom sms")
                || value.contains("check the confirmation sms")
                || value.contains("safety stop")
                || value.contains("review the offer")
                || value.contains("offer settings")
                || value.contains("offer is unavailable")
                || value.contains("blacklist")
                || value.contains("wrong offer")
                || value.contains("user cancelled")
                || value.contains("user canceled")
                || value.contains("user interruption")
                || value.contains("interrupted by user")
                || value.contains("use retry when ready")
                || value.contains("retry manually only")
                || value.contains("tap retry manually");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
