/*
 * Decides when a battery, airtime, subscription or failure-count alert should fire, and whether a
 * chosen alert target still applies. The three level alerts fire once per marker:
 * Integer.MAX_VALUE as the last-alerted value means none was sent, the target returned is the
 * limit itself, and the still-due checks accept exactly that limit as the stored marker.
 */
package com.brilanor.app.core;

/** Pure decision rules for emergency limit alerts. */
public final class EmergencyLimitPolicy {
    private EmergencyLimitPolicy() {}

    public static int nextBatteryAlert(int limit, int lastAlerted, int batteryPercent) {
        // -1 means no alert: limit off, negative reading, reading above the limit, or a marker
        // other than MAX_VALUE.
        if (limit <= 0 || batteryPercent < 0 || batteryPercent > limit || lastAlerted != Integer.MAX_VALUE) {
            return -1;
        }
        return limit;
    }

    public static boolean batteryAlertStillDue(int limit, int lastAlerted, int batteryPercent) {
        return limit > 0 && lastAlerted == limit && batteryPercent >= 0 && batteryPercent <= limit;
    }

    public static int nextAirtimeAlertCents(int limit, int lastAlertedCents, int balanceCents) {
        if (limit <= 0 || balanceCents < 0 || balanceCents > limit || lastAlertedCents != Integer.MAX_VALUE) {
            return -1;
        }
        return limit;
    }

    public static boolean airtimeAlertStillDueCents(int limit, int lastAlertedCents, int balanceCents) {
        return limit > 0 && lastAlertedCents == limit && balanceCents >= 0 && balanceCents <= limit;
    }

    public static int nextSubscriptionAlert(int limit, int lastAlerted, int remainingDays) {
        if (limit <= 0 || remainingDays < 0 || remainingDays > limit || lastAlerted != Integer.MAX_VALUE) {
            return -1;
        }
        return limit;
    }

    public static boolean subscriptionAlertStillDue(int limit, int lastAlerted, int remainingDays) {
        return limit > 0 && lastAlerted == limit && remainingDays >= 0 && remainingDays <= limit;
    }

    public static int nextFailureAlert(int threshold, int lastAlertedCount, int failureCount) {
        if (threshold <= 0 || failureCount < threshold) return -1;
        // Failure targets climb one count past the last alert. For example, threshold 3, last 4
        // and failures 6 give 5; last 6 gives 7, which exceeds 6, so -1. A negative last count
        // acts as 0.
        int target = Math.max(threshold, Math.max(0, lastAlertedCount) + 1);
        return target <= failureCount ? target : -1;
    }

    public static boolean failureAlertStillDue(int threshold, int targetFailureCount, int failureCount) {
        return threshold > 0
                && targetFailureCount >= threshold
                && failureCount >= targetFailureCount;
    }
}
