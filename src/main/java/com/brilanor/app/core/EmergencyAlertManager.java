/*
 * Decides whether to raise an emergency alert from four conditions: today's failed transactions,
 * battery level, the stored airtime balance of each SIM, and days left on the subscription. At
 * most one alert is armed at a time. It is persisted in AppSettings as a signature such as
 * "AIRTIME:1:5000" plus a message. Delivery dials the emergency number and waits for an
 * accessibility window that shows the call connected. It then ends the call, sends the message by
 * SMS and records the delivered step so that step does not fire again. Call retries run on the
 * main looper, and a static flag guarded by the class lock keeps only one retry pending.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.service.TransactionProcessorService;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks failure, battery, airtime and subscription conditions and manages call-first delivery
 * of the configured emergency message.  An active alert is kept until its call and SMS have both
 * succeeded, so a failed dial is retried later.
 */
public final class EmergencyAlertManager {
    /**
     * Five minutes, which is 300000 ms. Calls to check that are not from a worker and come sooner
     * than this after the last check return without re-evaluating.
     */
    private static final long CHECK_INTERVAL_MS = 5L * 60L * 1000L;
    /**
     * Minimum gap between two dial attempts. It is also the delay before the follow-up check after
     * a call is placed.
     */
    private static final long CALL_RETRY_MS = 8000L;
    /**
     * After dialing, awaitingAnsweredCall reports true for this long even before the telecom
     * service reports a call in progress.
     */
    private static final long CALL_LAUNCH_GRACE_MS = 3000L;
    /**
     * Every posted call retry runs on the main thread through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set while a retry is posted and cleared when it runs. It is only read or written while
     * holding the class lock.
     */
    private static boolean callRetryScheduled;
    /**
     * Captures the first number in balance text, allowing thousands commas and up to two decimals.
     * For example, "Bal: 1,234.50" captures "1,234.50".
     */
    private static final Pattern MONEY =
            Pattern.compile("([0-9][0-9,]*(?:\\.[0-9]{1,2})?)");
    /**
     * Matches a call timer as a whole word, such as "0:07", "12:45" or "1:02:03". The first
     * matches with the hour group absent; the last uses the hour group "1:".
     */
    private static final Pattern CALL_TIMER = Pattern.compile(
            "\\b(?:[0-9]{1,2}:)?[0-5]?[0-9]:[0-5][0-9]\\b");

    /**
     * Not instantiable; all behaviour is static.
     */
    private EmergencyAlertManager() {
    }

    /** Re-evaluates the emergency conditions and resumes any undelivered active call/SMS. */
    public static void check(Context context, boolean alreadyOnWorker) {
        if (context == null) return;
        // The asynchronous balance callbacks capture this application context rather than the
        // caller's context.
        Context app = context.getApplicationContext();
        AppSettings settings = new AppSettings(app);
        // Switching the feature off also drops any armed alert, so no pending call is retried
        // afterwards.
        if (!settings.emergencyEnabled()) {
            settings.clearEmergencyAlert();
            return;
        }
        // An armed alert must be resolved, by recovery or delivery, before any new condition is
        // looked at.
        if (hasUndeliveredActiveAlert(settings)) {
            // An armed airtime alert is judged against a fresh balance. While a USSD session is
            // busy, this returns without retrying and leaves the decision to a later check.
            if (activeAlertNeedsFreshAirtime(settings)) {
                if (UssdOperationCoordinator.isAnyUssdBusy(app)) return;
                // The slot is 0 when the signature cannot be parsed. In that case the stored
                // balance is used below.
                int activeSlot = activeAirtimeSlot(settings.emergencyActiveSignature());
                if (activeSlot > 0) {
                    SimTools.checkBalance(app, activeSlot, (ok, output) -> {
                        if (ok) settings.setBalance(activeSlot, output);
                        // The callback runs later, outside this method, so it takes the class lock
                        // to avoid interleaving with the synchronized methods.
                        synchronized (EmergencyAlertManager.class) {
                            if (!discardActiveAlertIfRecovered(app, settings)) {
                                retryActiveCallIfNeeded(
                                        app, settings, System.currentTimeMillis());
                            }
                        }
                    });
                    return;
                }
            }
            // If the alert has recovered it is cleared and a normal evaluation follows. Otherwise
            // the pending call is retried and nothing new is evaluated.
            if (!discardActiveAlertIfRecovered(app, settings)) {
                retryActiveCallIfNeeded(app, settings, System.currentTimeMillis());
                return;
            }
        }

        long now = System.currentTimeMillis();
        // Throttle for non-worker callers. For example, a check 180000 ms after the last one
        // returns here because that is under 300000.
        if (!alreadyOnWorker && now - settings.emergencyLastCheckedAt() < CHECK_INTERVAL_MS) return;
        settings.setEmergencyLastCheckedAt(now);
        // With no airtime rule, or while a USSD session is running, the evaluation uses balances
        // already stored instead of querying.
        if (settings.emergencyMinimumAirtime() <= 0f
                || UssdOperationCoordinator.isAnyUssdBusy(app)) {
            evaluateCurrent(app, settings);
            return;
        }
        // SIM 2 is queried only inside SIM 1's callback, so the two balance queries never overlap.
        // The evaluation runs after both finish, whether or not each succeeded, using the last
        // stored balances.
        SimTools.checkBalance(app, 1, (first, output1) -> {
            if (first) settings.setBalance(1, output1);
            SimTools.checkBalance(app, 2, (second, output2) -> {
                if (second) settings.setBalance(2, output2);
                evaluateCurrent(app, settings);
            });
        });
    }

    /** Evaluates only the failed-transaction rule, without any balance checks. */
    public static synchronized void checkFailedTransactions(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        AppSettings settings = new AppSettings(app);
        // Does nothing unless the failure rule is configured with a positive start count.
        if (!settings.emergencyEnabled() || settings.emergencyMaximumFailures() <= 0) return;
        if (hasUndeliveredActiveAlert(settings)) {
            // An armed airtime alert needs a fresh balance to judge recovery. This path fetches
            // none, so it leaves that alert to check.
            if (activeAlertNeedsFreshAirtime(settings)) return;
            if (!discardActiveAlertIfRecovered(app, settings)) {
                retryActiveCallIfNeeded(app, settings, System.currentTimeMillis());
                return;
            }
        }
        maybeFailureAlert(app, settings);
    }

    /**
     * True when a failure-emergency step is pending: either a failure alert is armed but
     * undelivered, or a new failure step is due for today's failed transactions.
     */
    public static synchronized boolean failureEmergencySequenceDue(Context context) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        AppSettings settings = new AppSettings(app);
        int start = settings.emergencyMaximumFailures();
        if (!settings.emergencyEnabled() || start <= 0) return false;
        // Without a number, or without both call and SMS permissions, no step could be delivered,
        // so none is reported as due.
        if (settings.emergencyNumber().isEmpty()) return false;
        if (app.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) return false;

        String signature = settings.emergencyActiveSignature();
        // An armed but undelivered failure step is still pending, whatever today's count now is.
        if (!settings.emergencyAlertDelivered() && signature.startsWith("FAILURES:")) {
            return true;
        }
        long dayStart = TimeUtils.startOfToday();
        int failures = AppDatabase.get(app).countFailedTransactions(dayStart);
        // nextFailureAlert returns a step number, or a negative value when no new step is due for
        // the count since midnight.
        return EmergencyLimitPolicy.nextFailureAlert(
                start, settings.emergencyLastFailureCount(), failures) >= 0;
    }

    /**
     * Rules are tried in a fixed priority: failures, battery, SIM 1 airtime, SIM 2 airtime, then
     * subscription. The first rule that arms an alert ends the pass.
     */
    private static synchronized void evaluateCurrent(Context context, AppSettings settings) {
        if (hasUndeliveredActiveAlert(settings)) {
            if (!discardActiveAlertIfRecovered(context, settings)) {
                retryActiveCallIfNeeded(context, settings, System.currentTimeMillis());
                return;
            }
        }

        if (maybeFailureAlert(context, settings)) return;
        if (maybeBatteryAlert(context, settings)) return;
        if (maybeAirtimeAlert(context, settings, 1)) return;
        if (maybeAirtimeAlert(context, settings, 2)) return;

        maybeSubscriptionAlert(context, settings);
    }

    private static boolean maybeFailureAlert(Context context, AppSettings settings) {
        int start = settings.emergencyMaximumFailures();
        // When the rule is off, or the count is below the start, the marker is reset so steps
        // begin again from the start count.
        if (start <= 0) {
            settings.resetEmergencyFailureMarker();
            return false;
        }
        long dayStart = TimeUtils.startOfToday();
        int failures = AppDatabase.get(context).countFailedTransactions(dayStart);
        if (failures < start) {
            settings.resetEmergencyFailureMarker();
            return false;
        }
        int due = EmergencyLimitPolicy.nextFailureAlert(
                start, settings.emergencyLastFailureCount(), failures);
        if (due < 0) return false;
        // The step number is kept in the signature so that delivery can record exactly which step
        // was sent.
        return activate(context, settings,
                "FAILURES:" + due,
                "Failed/Error transaction #" + due + " today triggered the emergency rule "
                        + "(configured start count " + start + ")");
    }

    private static boolean maybeBatteryAlert(Context context, AppSettings settings) {
        int minimum = settings.emergencyMinimumBattery();
        if (minimum <= 0) {
            settings.resetEmergencyBatteryMarker();
            return false;
        }
        int battery = batteryPercent(context);
        // An unreadable battery level changes nothing, not even the marker.
        if (battery < 0) return false;
        if (battery > minimum) {
            settings.resetEmergencyBatteryMarker();
            return false;
        }
        int due = EmergencyLimitPolicy.nextBatteryAlert(
                minimum, settings.emergencyLastBatteryStep(), battery);
        if (due < 0) return false;
        // The signature carries the configured minimum, not the current level. commitDeliveredStep
        // later stores that minimum as the last battery step.
        return activate(context, settings,
                "BATTERY:" + minimum,
                "Battery limit reached: " + battery + "% (configured minimum " + minimum + "%)");
    }

    private static boolean maybeAirtimeAlert(Context context, AppSettings settings, int slot) {
        float minimum = settings.emergencyMinimumAirtime();
        if (minimum <= 0f) {
            settings.resetEmergencyAirtimeMarker(slot);
            return false;
        }
        String raw = slot == 2 ? settings.sim2Balance() : settings.sim1Balance();
        double amount = parseAmount(raw);
        if (amount < 0d) return false;
        // Balance and minimum are compared in whole cents. For example, a minimum of 50.0 is 5000
        // cents and a balance of "49.99" is 4999, which is at or below the minimum, so a step may
        // be due.
        int minimumCents = Math.max(0, (int) Math.round(minimum * 100.0));
        int balanceCents = Math.max(0, (int) Math.round(amount * 100.0));
        if (balanceCents > minimumCents) {
            settings.resetEmergencyAirtimeMarker(slot);
            return false;
        }
        int due = EmergencyLimitPolicy.nextAirtimeAlertCents(
                minimumCents, settings.emergencyLastAirtimeStepCents(slot), balanceCents);
        if (due < 0) return false;
        // For SIM 1 with a minimum of 50.0 this gives "AIRTIME:1:5000".
        return activate(context, settings,
                "AIRTIME:" + slot + ":" + minimumCents,
                "SIM " + slot + " airtime limit reached: KSh " + money(amount)
                        + " (configured minimum KSh " + money(minimum) + ")");
    }

    private static boolean maybeSubscriptionAlert(Context context, AppSettings settings) {
        int minimumDays = settings.emergencyMinimumSubscriptionDays();
        long expiry = new AccountSession(context).subscriptionExpiresAt();
        // A missing expiry, or a rule that is off, resets the marker instead of alerting.
        if (minimumDays <= 0 || expiry <= 0L) {
            settings.resetEmergencySubscriptionMarker();
            return false;
        }
        // Days left are rounded up and floored at zero. For example, 1.2 days left gives 2, and an
        // expiry already past gives 0.
        int days = Math.max(0, (int) Math.ceil((expiry - System.currentTimeMillis()) / 86_400_000d));
        if (days > minimumDays) {
            settings.resetEmergencySubscriptionMarker();
            return false;
        }
        int due = EmergencyLimitPolicy.nextSubscriptionAlert(
                minimumDays, settings.emergencyLastSubscriptionDays(), days);
        if (due < 0) return false;
        return activate(context, settings,
                "SUBSCRIPTION:" + minimumDays,
                "Subscription limit reached: " + days + " day(s) left (configured minimum "
                        + minimumDays + ")");
    }

    private static boolean activate(Context context, AppSettings settings,
            String signature, String reason) {
        // Refuses while another alert is undelivered. Returning false lets evaluateCurrent
        // continue to the next rule.
        if (hasUndeliveredActiveAlert(settings)) return false;
        settings.setEmergencyActiveAlert(
                signature, "BINGWA EXPRESS EMERGENCY\n" + reason);
        // The first dial attempt starts as soon as the alert is stored.
        retryActiveCallIfNeeded(context, settings, System.currentTimeMillis());
        return true;
    }

    /** An alert exists whose exact call and SMS are not both confirmed delivered. */
    private static boolean hasUndeliveredActiveAlert(AppSettings settings) {
        return !settings.emergencyActiveSignature().isEmpty()
                && !settings.emergencyAlertDelivered();
    }

    /**
     * Only airtime alerts depend on a balance that check can refresh by USSD.
     */
    private static boolean activeAlertNeedsFreshAirtime(AppSettings settings) {
        return settings != null
                && settings.emergencyActiveSignature().startsWith("AIRTIME:")
                && settings.emergencyMinimumAirtime() > 0f;
    }

    /**
     * Returns 1 or 2, or 0 for any other shape. For example, "AIRTIME:2:5000" gives 2, while
     * "AIRTIME:3:5000" or "AIRTIME:x" give 0.
     */
    private static int activeAirtimeSlot(String signature) {
        try {
            String[] parts = signature == null ? new String[0] : signature.split(":");
            if (parts.length != 3 || !"AIRTIME".equals(parts[0])) return 0;
            int slot = Integer.parseInt(parts[1]);
            return slot == 1 || slot == 2 ? slot : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static boolean discardActiveAlertIfRecovered(Context context,
            AppSettings settings) {
        if (!hasUndeliveredActiveAlert(settings)) return false;
        Boolean due = activeAlertStillDue(context, settings);
        // A null result means the current reading is unknown, so the alert is kept rather than
        // discarded.
        if (due == null || due) return false;
        settings.clearEmergencyAlert();
        // The broadcast lets the accessibility side re-read its settings now that no alert is
        // armed.
        refreshAccessibilityProfile(context);
        return true;
    }

    /**
     * The result has three values. TRUE means the condition still holds. FALSE means it has
     * recovered or the signature is invalid. Null means the live reading is unavailable.
     */
    private static Boolean activeAlertStillDue(Context context, AppSettings settings) {
        String signature = settings.emergencyActiveSignature();
        try {
            if (signature.startsWith("FAILURES:")) {
                int due = Integer.parseInt(signature.substring("FAILURES:".length()));
                long dayStart = TimeUtils.startOfToday();
                int failures = AppDatabase.get(context).countFailedTransactions(dayStart);
                return EmergencyLimitPolicy.failureAlertStillDue(
                        settings.emergencyMaximumFailures(), due, failures);
            }
            if (signature.startsWith("BATTERY:")) {
                int due = Integer.parseInt(signature.substring("BATTERY:".length()));
                int battery = batteryPercent(context);
                if (battery < 0) return null;
                return EmergencyLimitPolicy.batteryAlertStillDue(
                        settings.emergencyMinimumBattery(), due, battery);
            }
            if (signature.startsWith("AIRTIME:")) {
                String[] parts = signature.split(":");
                // Malformed signatures, and rules switched off since arming, return false, so the
                // alert is discarded.
                if (parts.length != 3) return false;
                int slot = Integer.parseInt(parts[1]);
                int dueCents = Integer.parseInt(parts[2]);
                if (slot != 1 && slot != 2) return false;
                float minimum = settings.emergencyMinimumAirtime();
                if (minimum <= 0f) return false;
                double balance = parseAmount(slot == 2
                        ? settings.sim2Balance() : settings.sim1Balance());
                if (balance < 0d) return null;
                return EmergencyLimitPolicy.airtimeAlertStillDueCents(
                        Math.max(0, (int) Math.round(minimum * 100.0)), dueCents,
                        Math.max(0, (int) Math.round(balance * 100.0)));
            }
            if (signature.startsWith("SUBSCRIPTION:")) {
                int due = Integer.parseInt(signature.substring("SUBSCRIPTION:".length()));
                int minimumDays = settings.emergencyMinimumSubscriptionDays();
                long expiry = new AccountSession(context).subscriptionExpiresAt();
                if (minimumDays <= 0 || expiry <= 0L) return false;
                int days = Math.max(0, (int) Math.ceil(
                        (expiry - System.currentTimeMillis()) / 86_400_000d));
                return EmergencyLimitPolicy.subscriptionAlertStillDue(
                        minimumDays, due, days);
            }
        } catch (RuntimeException ignored) {
            // Any parse failure, or an unrecognised prefix below, also counts as recovered and
            // clears the alert.
            return false;
        }
        return false;
    }

    /**
     * True while an undelivered emergency dial is within its launch grace
     * (CALL_LAUNCH_GRACE_MS) or a system voice call is active.
     */
    public static boolean awaitingAnsweredCall(Context context) {
        if (context == null) return false;
        AppSettings settings = new AppSettings(context);
        if (!settings.emergencyEnabled() || !hasUndeliveredActiveAlert(settings)) return false;
        long dialedAt = settings.emergencyLastCallAt();
        if (dialedAt <= 0L) return false;
        long elapsed = System.currentTimeMillis() - dialedAt;
        // A negative elapsed time skips the grace window and falls back to asking the telecom
        // service.
        if (elapsed >= 0L && elapsed <= CALL_LAUNCH_GRACE_MS) return true;
        return systemVoiceCallActive(context);
    }

    /**
     * Same answer as awaitingAnsweredCall: while that is true, the phone is treated as occupied by
     * the emergency call.
     */
    public static boolean emergencyCallOccupiesPhone(Context context) {
        return awaitingAnsweredCall(context);
    }

    @SuppressWarnings("deprecation")
    private static boolean systemVoiceCallActive(Context context) {
        // Any failure while querying the telecom service is treated as no active call.
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom != null && telecom.isInCall()) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static synchronized void retryActiveCallIfNeeded(Context context,
            AppSettings settings, long now) {
        if (!hasUndeliveredActiveAlert(settings)) return;
        if (settings.emergencyNumber().isEmpty()) return;
        // The phone is in use by a USSD session or a customer call, so this polls again after 350
        // ms.
        if (UssdOperationCoordinator.isAnyUssdBusy(context)
                || CustomerMessageCallManager.occupiesPhone(context)) {
            schedulePendingCallRetry(context, 350L);
            return;
        }
        // No retry is scheduled on this path, so only a later check or event will try the call
        // again.
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // The alert stays armed without permission; no call is attempted.
            return;
        }
        long lastCall = settings.emergencyLastCallAt();
        // Enforces the gap between dials. For example, a call placed 3000 ms ago leaves 5000 ms,
        // and the retry is posted after 5000 ms, never sooner than 250.
        if (lastCall > 0L && now - lastCall < CALL_RETRY_MS) {
            long remaining = CALL_RETRY_MS - Math.max(0L, now - lastCall);
            schedulePendingCallRetry(context, Math.max(250L, remaining));
            return;
        }
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom != null && telecom.isInCall()) {
                // Another call is active; try again shortly.
                schedulePendingCallRetry(context, 350L);
                return;
            }
        } catch (Throwable ignored) {
        }
        // Reserves the voice line under the "emergency" key for up to 4500 ms. If the reservation
        // is refused, this polls again.
        if (!PhoneCallGuard.tryReserveVoiceLaunch(context, "emergency", 4500L)) {
            schedulePendingCallRetry(context, 350L);
            return;
        }
        // Busy state can change between the first test and the reservation. The reservation is
        // released here so it does not block other callers.
        if (UssdOperationCoordinator.isAnyUssdBusy(context)
                || CustomerMessageCallManager.occupiesPhone(context)) {
            PhoneCallGuard.releaseVoiceLaunch("emergency");
            schedulePendingCallRetry(context, 350L);
            return;
        }
        boolean placed = SimTools.placeVoiceCall(
                context, settings.emergencyNumber(), settings.emergencySimSlot());
        if (placed) {
            // Recording the dial time starts both the launch grace window and the retry gap.
            settings.noteEmergencyCallStarted();
            refreshAccessibilityProfile(context);
            // Check again once the retry window has passed.
            schedulePendingCallRetry(context, CALL_RETRY_MS);
        } else {
            // On a failed placement the dial time is not updated, so the retry one second later is
            // not held back by the retry gap.
            PhoneCallGuard.releaseVoiceLaunch("emergency");
            schedulePendingCallRetry(context, 1_000L);
        }
    }

    private static synchronized void schedulePendingCallRetry(Context context, long delay) {
        // Only one retry can be pending. A later request made while one is pending is dropped,
        // even if its delay is shorter.
        if (context == null || callRetryScheduled) return;
        Context app = context.getApplicationContext();
        callRetryScheduled = true;
        MAIN.postDelayed(() -> {
            synchronized (EmergencyAlertManager.class) {
                callRetryScheduled = false;
                AppSettings settings = new AppSettings(app);
                // Every condition is re-checked when the retry fires, because the alert may have
                // been delivered or disabled meanwhile.
                if (!settings.emergencyEnabled() || !hasUndeliveredActiveAlert(settings)) return;
                if (discardActiveAlertIfRecovered(app, settings)) return;
                retryActiveCallIfNeeded(app, settings, System.currentTimeMillis());
            }
        }, Math.max(100L, delay));
    }

    /**
     * Inspects a dialer/in-call accessibility window. When the emergency call shows connected-call
     * evidence, the call is ended and the alert message is sent, so an unanswered ring is never
     * treated as an answered call.
     */
    public static synchronized boolean handleAccessibilityWindow(Context context,
            String possibleCallApp, AccessibilityNodeInfo root) {
        if (context == null || root == null) return false;

        // A window counts as a possible call screen when its package name contains any of these
        // words, or when it shows an end-call control.
        String app = possibleCallApp == null ? "" : possibleCallApp.toLowerCase(Locale.ROOT);
        boolean inCallCandidate = app.contains("incall")
                || app.contains("dialer")
                || app.contains("phone")
                || app.contains("telecom")
                || app.contains("telephony")
                || app.contains("call")
                || containsEndCallControl(root);
        if (!inCallCandidate) return false;

        AppSettings settings = new AppSettings(context);
        // Acts only during the grace window after dialing, or while a call is active, and only for
        // an undelivered alert that has been dialed.
        if (!settings.emergencyEnabled() || !hasUndeliveredActiveAlert(settings)
                || settings.emergencyLastCallAt() <= 0L || !awaitingAnsweredCall(context)) {
            return false;
        }
        if (!containsConnectedEvidence(root)) return false;

        // The telecom service is tried first, then clicking the on-screen control. If both fail,
        // no message is sent and the alert stays armed for another dial.
        boolean ended = endCallWithTelecom(context);
        if (!ended) ended = clickEndCall(root);
        if (!ended) return false;
        deliverMessage(context, settings);
        return true;
    }

    private static boolean containsConnectedEvidence(AccessibilityNodeInfo root) {
        // Breadth-first walk over the whole node tree. It stops at the first node whose text, or
        // whose non-empty chronometer, shows the call has connected.
        ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            AccessibilityNodeInfo node = pending.removeFirst();
            String text = nodeText(node).toLowerCase(Locale.ROOT);
            String className = node.getClassName() == null ? ""
                    : node.getClassName().toString().toLowerCase(Locale.ROOT);
            if (text.contains("connected") || text.contains("call connected")
                    || text.contains("call duration") || CALL_TIMER.matcher(text).find()
                    || className.contains("chronometer") && !text.isEmpty()) {
                return true;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) pending.add(child);
            }
        }
        return false;
    }

    private static boolean containsEndCallControl(AccessibilityNodeInfo root) {
        if (root == null) return false;
        ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            AccessibilityNodeInfo node = pending.removeFirst();
            // Text and content description are trimmed before matching. A node with only the
            // description "End" yields " End", which trims to "end" and matches exactly.
            String text = nodeText(node).trim().toLowerCase(Locale.ROOT);
            if (text.contains("end call") || text.contains("hang up")
                    || text.equals("end") || text.contains("disconnect call")) return true;
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) pending.add(child);
            }
        }
        return false;
    }

    private static boolean clickEndCall(AccessibilityNodeInfo root) {
        ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            AccessibilityNodeInfo node = pending.removeFirst();
            String text = nodeText(node).trim().toLowerCase(Locale.ROOT);
            if (text.contains("end call") || text.contains("hang up") || text.equals("end")
                    || text.contains("disconnect call")) {
                // The label is often on a child of the real button, so this climbs to the nearest
                // clickable ancestor. If that click fails, the search continues with other nodes.
                AccessibilityNodeInfo actionable = node;
                while (actionable != null && !actionable.isClickable()) {
                    actionable = actionable.getParent();
                }
                if (actionable != null && actionable.performAction(
                        AccessibilityNodeInfo.ACTION_CLICK)) return true;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) pending.add(child);
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static boolean endCallWithTelecom(Context context) {
        // Ending a call through the telecom service needs API 28 or later and the
        // ANSWER_PHONE_CALLS permission. Otherwise the caller falls back to clicking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        if (context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            return telecom != null && telecom.endCall();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static synchronized void deliverMessage(Context context, AppSettings settings) {
        String message = settings.emergencyActiveMessage();
        String signature = settings.emergencyActiveSignature();
        if (message.isEmpty() || signature.isEmpty()) return;
        // If sending fails, the alert stays undelivered, so the next retry dials again before the
        // message is resent.
        if (!TransactionEngine.sendTemplateChecked(context.getApplicationContext(),
                settings.emergencyNumber(), settings.emergencySimSlot(), message, "",
                settings.emergencyNumber(), 0.0)) {
            return;
        }
        // The step is recorded from the local signature before the alert is cleared, so the same
        // rule does not fire that step again.
        commitDeliveredStep(settings, signature);
        settings.markEmergencyAlertDelivered();
        settings.clearEmergencyAlert();
        refreshAccessibilityProfile(context);
        // After a failure step the next deferred customer message goes first; otherwise it goes
        // only when no further failure step is due.
        if (signature.startsWith("FAILURES:")) {
            TransactionEngine.deliverNextDeferredFinalFailureCustomerMessage(context);
            checkFailedTransactions(context);
        } else {
            checkFailedTransactions(context);
            if (!failureEmergencySequenceDue(context)) {
                TransactionEngine.deliverNextDeferredFinalFailureCustomerMessage(context);
            }
        }
        // Wake the queue processor when automation is enabled.
        if (new AppSettings(context).enabled()) {
            TransactionProcessorService.kick(context);
        }
    }

    /**
     * Copies the step from the signature into the matching marker. For example, "AIRTIME:2:5000"
     * stores 5000 cents for slot 2. Malformed signatures leave every marker unchanged.
     */
    private static void commitDeliveredStep(AppSettings settings, String signature) {
        try {
            if (signature.startsWith("FAILURES:")) {
                settings.setEmergencyLastFailureCount(Integer.parseInt(
                        signature.substring("FAILURES:".length())));
            } else if (signature.startsWith("BATTERY:")) {
                settings.setEmergencyLastBatteryStep(Integer.parseInt(
                        signature.substring("BATTERY:".length())));
            } else if (signature.startsWith("AIRTIME:")) {
                String[] parts = signature.split(":");
                if (parts.length == 3) {
                    settings.setEmergencyLastAirtimeStepCents(Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]));
                }
            } else if (signature.startsWith("SUBSCRIPTION:")) {
                settings.setEmergencyLastSubscriptionDays(Integer.parseInt(
                        signature.substring("SUBSCRIPTION:".length())));
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static void refreshAccessibilityProfile(Context context) {
        if (context == null) return;
        // The broadcast is limited to this app's own package.
        context.getApplicationContext().sendBroadcast(new Intent(
                "com.brilanor.app.REFRESH_USSD_TIMING")
                .setPackage(context.getPackageName()));
    }

    private static int batteryPercent(Context context) {
        try {
            // A null receiver only reads the last sticky battery intent without registering
            // anything. For example, level 37 on scale 50 gives 74, and -1 means unknown.
            Intent status = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (status == null) return -1;
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return -1;
            return Math.round(level * 100f / scale);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static double parseAmount(String text) {
        // Returns -1 when no number is found. For example, "1,234.50" parses to 1234.5.
        Matcher matcher = MONEY.matcher(text == null ? "" : text);
        if (!matcher.find()) return -1d;
        try {
            return Double.parseDouble(matcher.group(1).replace(",", ""));
        } catch (NumberFormatException ignored) {
            return -1d;
        }
    }

    private static String nodeText(AccessibilityNodeInfo node) {
        // Joins text and content description with a space, so a match can come from either one.
        StringBuilder out = new StringBuilder();
        if (node.getText() != null) out.append(node.getText());
        if (node.getContentDescription() != null) {
            out.append(' ').append(node.getContentDescription());
        }
        return out.toString();
    }

    private static String money(double value) {
        // Values within 0.001 of a whole number print without decimals. For example, 50.0 gives
        // "50" and 49.5 gives "49.50".
        if (Math.abs(value - Math.rint(value)) < 0.001d) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.US, "%.2f", value);
    }
}
