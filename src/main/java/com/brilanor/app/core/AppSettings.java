/*
 * Keeps the app's settings in one private SharedPreferences file and offers them as typed getters
 * and setters, with many numeric values clamped both when written and when read. The constructor
 * first rewrites numeric entries whose stored type doesn't match the typed getters. It then runs
 * ordered, version-gated migrations and flag-gated one-time policies, so each new instance sees a
 * repaired and upgraded file before any getter runs. USSD timing values are derived from a few
 * base settings, partly through UssdTurboPolicy. Emergency threshold setters clear their step
 * markers when a threshold changes, and weekly commission data is tied to a Sunday-started local
 * week and zeroed lazily when a read falls in a new week.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only the preferences handle, so all state lives in the file, and instances created from
 * different Contexts share it because the application context is used.
 */
public final class AppSettings {
    /**
     * Public so other code can open the same file by name; PREF is a private alias used by the
     * constructor.
     */
    public static final String PREF_NAME = "bingwa_settings";
    private static final String PREF = PREF_NAME;
    /**
     * Defaults for USSD timing and retry settings, shared by the constructor migrations,
     * resetAdvancedUssdDefaults and the getters' fallbacks, so changing one constant changes every
     * one of those paths.
     */
    public static final int DEFAULT_INITIAL_DIAL_MS = 10;
    public static final int DEFAULT_UI_SETTLE_MS = 20;
    public static final int DEFAULT_SESSION_TIMEOUT_MS = 15_000;
    public static final int DEFAULT_FAILURE_RETRY_SECONDS = 1;
    public static final int DEFAULT_FAILURE_RETRY_ATTEMPTS = 2;
    public static final int DEFAULT_NETWORK_RETRY_ATTEMPTS = 4;
    public static final int DEFAULT_INLINE_RETRIES = 1;
    public static final int DEFAULT_INLINE_RETRY_DELAY_MS = 140;

    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        // The type repair runs before anything else so that the repaired keys match getFloat and
        // getLong before any getter reads them. Those typed getters throw ClassCastException on a
        // mismatched stored type.
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        repairRestoredNumericTypes();
        // A missing version reads as 0, so a fresh file runs every migration block below in order,
        // and each block writes its target version so it runs only once.
        int version = prefs.getInt("runtime_profile_version", 0);
        // Forces the dial and settle delays, network retry attempts and inline retries to their
        // defaults, but fills the session timeout, network retry flag and retry seconds only when
        // absent, so user values for those survive; the minutes key is dropped.
        if (version < 348) {
            SharedPreferences.Editor editor = prefs.edit()
                    .putInt("runtime_profile_version", 348)
                    .putInt("ussd_initial_dial_ms", DEFAULT_INITIAL_DIAL_MS)
                    .putInt("ussd_ui_settle_ms", DEFAULT_UI_SETTLE_MS);
            if (!prefs.contains("ussd_session_timeout_ms")) {
                editor.putInt("ussd_session_timeout_ms", DEFAULT_SESSION_TIMEOUT_MS);
            }
            if (!prefs.contains("ussd_network_retry")) editor.putBoolean("ussd_network_retry", true);
            editor.putInt("ussd_network_retry_attempts", DEFAULT_NETWORK_RETRY_ATTEMPTS);
            editor.putInt("ussd_inline_retries", DEFAULT_INLINE_RETRIES);
            if (!prefs.contains("failure_retry_seconds")) editor.putInt("failure_retry_seconds", DEFAULT_FAILURE_RETRY_SECONDS);
            editor.remove("failure_retry_minutes");
            editor.apply();
            version = 348;
        }
        if (version < 349) {
            prefs.edit().putInt("runtime_profile_version", 349).apply();
            version = 349;
        }
        // Re-applies the dial and settle defaults for files that had already passed 348 and may
        // hold other values for those keys.
        if (version < 361) {
            prefs.edit()
                    .putInt("runtime_profile_version", 361)
                    .putInt("ussd_initial_dial_ms", DEFAULT_INITIAL_DIAL_MS)
                    .putInt("ussd_ui_settle_ms", DEFAULT_UI_SETTLE_MS)
                    .apply();
            version = 361;
        }
        // The 362 and 363 blocks leave the local version unchanged, which does no harm because
        // each later check uses a higher number: a file at 361 runs both and ends at 363.
        if (version < 362) {
            prefs.edit()
                    .putInt("runtime_profile_version", 362)
                    .putBoolean("ussd_turbo_mode", true)
                    .apply();
        }
        if (version < 363) {
            prefs.edit()
                    .putInt("runtime_profile_version", 363)
                    .putBoolean("ussd_turbo_mode", true)
                    .putBoolean("ussd_ultra_turbo_mode", true)
                    .apply();
        }
        // Unlike the 348 block, this one turns network retry back on and resets its attempts even
        // if the user had changed them.
        if (version < 393) {
            prefs.edit()
                    .putInt("runtime_profile_version", 393)
                    .putBoolean("ussd_network_retry", true)
                    .putInt("ussd_network_retry_attempts", DEFAULT_NETWORK_RETRY_ATTEMPTS)
                    .apply();
        }

        // One-time migrations that enable failure retry once per policy flag.
        if (!prefs.getBoolean("failure_retry_policy_v055036", false)) {
            // Each flag key gates its own block, so a file lacking both flags runs both, each
            // turning failure retry on and setting attempts to DEFAULT_FAILURE_RETRY_ATTEMPTS (2).
            // Later user changes persist because the flags then stay true.
            prefs.edit()
                    .putBoolean("failure_retry_policy_v055036", true)
                    .putBoolean("failure_retry_enabled", true)
                    .putInt("failure_retry_attempts", DEFAULT_FAILURE_RETRY_ATTEMPTS)
                    .apply();
        }
        if (!prefs.getBoolean("failure_retry_policy_v055040", false)) {
            prefs.edit()
                    .putBoolean("failure_retry_policy_v055040", true)
                    .putBoolean("failure_retry_enabled", true)
                    .putInt("failure_retry_attempts", DEFAULT_FAILURE_RETRY_ATTEMPTS)
                    .apply();
        }
    }

    /**
     * Rewrites entries in place when the stored boxed number type differs from what the typed
     * getters expect. For example, an Integer 50 under emergency_min_airtime becomes Float 50.0f,
     * and an Integer under last_sms_at becomes a Long.
     */
    private void repairRestoredNumericTypes() {
        Map<String, ?> stored = prefs.getAll();
        // The editor is created lazily, so a file whose types already match causes no write at
        // all.
        SharedPreferences.Editor editor = null;
        for (String key : new String[]{"emergency_min_airtime", "weekly_commission_amount"}) {
            Object value = stored.get(key);
            // Non-numeric values such as strings are left alone; Float is excluded because it
            // already matches getFloat.
            if (value instanceof Number && !(value instanceof Float)) {
                if (editor == null) editor = prefs.edit();
                editor.putFloat(key, ((Number) value).floatValue());
            }
        }
        for (String key : new String[]{
                "boot_settle_until", "emergency_last_call_at", "emergency_last_checked_at",
                "last_payment_recovery_at", "last_sms_at", "subscription_expiry_at",
                "weekly_commission_updated_at", "weekly_commission_week_start"}) {
            Object value = stored.get(key);
            if (value instanceof Number && !(value instanceof Long)) {
                if (editor == null) editor = prefs.edit();
                editor.putLong(key, ((Number) value).longValue());
            }
        }
        // commit writes synchronously rather than in the background, so the repaired types reach
        // storage before the constructor goes on.
        if (editor != null) editor.commit();
    }

    public boolean enabled() { return prefs.getBoolean("enabled", false); }

    public void setEnabled(boolean enabled) { prefs.edit().putBoolean("enabled", enabled).apply(); }

    public long lastPaymentRecoveryAt() { return prefs.getLong("last_payment_recovery_at", 0L); }
    public void setLastPaymentRecoveryAt(long at) {
        // A negative time is stored as 0, the same value the getter reports when nothing is set.
        prefs.edit().putLong("last_payment_recovery_at", Math.max(0L, at)).apply();
    }

    public long bootSettleUntil() { return prefs.getLong("boot_settle_until", 0L); }

    public void markBootSettling(long nowMs, long windowMs) {
        // Stores the absolute time at which the window ends, with each part clamped at 0 first;
        // for example, now 1000 with window -50 stores 1000, not 950.
        prefs.edit().putLong("boot_settle_until", Math.max(0L, nowMs) + Math.max(0L, windowMs)).apply();
    }

    public int outgoingCreditRepairVersion() { return prefs.getInt("outgoing_credit_repair_version", 0); }

    public void setOutgoingCreditRepairVersion(int version) {
        // Negative versions are stored as 0, matching the unset default.
        prefs.edit().putInt("outgoing_credit_repair_version", Math.max(0, version)).apply();
    }

    public boolean autoFailedSms() { return prefs.getBoolean("auto_failed_sms", true); }
    public void setAutoFailedSms(boolean value) { prefs.edit().putBoolean("auto_failed_sms", value).apply(); }
    /**
     * Braced placeholders are returned as stored; nothing in this class fills them in.
     */
    public String failedMessage() {
        return prefs.getString("failed_message", "Hello {name}, we are unable to purchase the offer for {number}. Please confirm the number and try again.");
    }
    /**
     * On Android, putString with null removes the key, so after a null the getter falls back to
     * the built-in text; the other message setters behave the same way.
     */
    public void setFailedMessage(String value) { prefs.edit().putString("failed_message", value).apply(); }

    public boolean autoErrorSms() { return prefs.getBoolean("auto_error_sms", true); }
    public void setAutoErrorSms(boolean value) { prefs.edit().putBoolean("auto_error_sms", value).apply(); }
    public String errorAssistanceMessage() {
        return prefs.getString("error_assistance_message", "Please Call for assistance");
    }
    /**
     * Unlike the other message setters, this one trims its input and stores the default text
     * instead of a blank or null message.
     */
    public void setErrorAssistanceMessage(String value) {
        String clean = value == null ? "" : value.trim();
        prefs.edit().putString("error_assistance_message", clean.isEmpty() ? "Please Call for assistance" : clean).apply();
    }

    public boolean autoUnmatchedSms() { return prefs.getBoolean("auto_unmatched_sms", true); }
    public void setAutoUnmatchedSms(boolean value) { prefs.edit().putBoolean("auto_unmatched_sms", value).apply(); }
    public String unmatchedMessage() {
        return prefs.getString("unmatched_message", "Hello {name}, KSh {amount} received does not match an available offer. You may add money and Bingwa Express will combine it with your existing balance when the total matches an offer.");
    }
    public void setUnmatchedMessage(String value) { prefs.edit().putString("unmatched_message", value).apply(); }

    public boolean autoAlreadySms() { return prefs.getBoolean("auto_already_sms", true); }

    public void setAutoAlreadySms(boolean value) {
        prefs.edit().putBoolean("auto_already_sms", value).apply();
    }

    public String alreadyMessage() {
        return prefs.getString("already_message", "Hello {name}, this number is already recommended today. Reply with another Safaricom number, or your transaction will be retried after midnight.");
    }

    public void setAlreadyMessage(String value) {
        prefs.edit().putString("already_message", value).apply();
    }

    public boolean autoSuccessSms() { return prefs.getBoolean("auto_success_sms", true); }

    public void setAutoSuccessSms(boolean value) {
        prefs.edit().putBoolean("auto_success_sms", value).apply();
    }

    public String successMessage() {
        return prefs.getString("success_message", "Hello {name}, your {offer} purchase of KSh {amount} for {number} was successful. Thank you for choosing Bingwa Express.");
    }

    public void setSuccessMessage(String value) {
        prefs.edit().putString("success_message", value).apply();
    }

    public boolean callBeforeSuccessSms() { return prefs.getBoolean("call_before_success_sms", false); }

    public void setCallBeforeSuccessSms(boolean value) {
        prefs.edit().putBoolean("call_before_success_sms", value).apply();
    }

    public boolean callBeforeFailedSms() { return prefs.getBoolean("call_before_failed_sms", false); }

    public void setCallBeforeFailedSms(boolean value) {
        prefs.edit().putBoolean("call_before_failed_sms", value).apply();
    }

    public boolean callBeforeErrorSms() { return prefs.getBoolean("call_before_error_sms", false); }

    public void setCallBeforeErrorSms(boolean value) {
        prefs.edit().putBoolean("call_before_error_sms", value).apply();
    }

    public boolean callBeforeUnmatchedSms() { return prefs.getBoolean("call_before_unmatched_sms", false); }

    public void setCallBeforeUnmatchedSms(boolean value) {
        prefs.edit().putBoolean("call_before_unmatched_sms", value).apply();
    }

    public boolean callBeforeAlreadySms() { return prefs.getBoolean("call_before_already_sms", false); }

    public void setCallBeforeAlreadySms(boolean value) {
        prefs.edit().putBoolean("call_before_already_sms", value).apply();
    }

    public boolean autoSaveMpesaContacts() { return prefs.getBoolean("auto_save_mpesa_contacts", false); }

    public void setAutoSaveMpesaContacts(boolean value) {
        prefs.edit().putBoolean("auto_save_mpesa_contacts", value).apply();
    }

    public boolean customerBeChatEnabled() { return prefs.getBoolean("customer_be_chat_enabled", false); }

    public void setCustomerBeChatEnabled(boolean value) {
        prefs.edit().putBoolean("customer_be_chat_enabled", value).apply();
    }

    /**
     * Any stored value other than 2, including a missing key, reads as slot 1, and the setter
     * applies the same mapping.
     */
    public int customerBeChatSimSlot() { return prefs.getInt("customer_be_chat_sim_slot", 1) == 2 ? 2 : 1; }

    public void setCustomerBeChatSimSlot(int simSlot) {
        prefs.edit().putInt("customer_be_chat_sim_slot", simSlot == 2 ? 2 : 1).apply();
    }

    /**
     * 0 accepts either SIM, while 1 or 2 pins a slot (see acceptsMpesaSlot); out-of-range values
     * are clamped, so 5 becomes 2 and -1 becomes 0.
     */
    public int mpesaSourceSim() {
        return bounded(prefs.getInt("mpesa_source_sim", 0), 0, 2);
    }

    public void setMpesaSourceSim(int simPolicy) {
        prefs.edit().putInt("mpesa_source_sim", bounded(simPolicy, 0, 2)).apply();
    }

    /**
     * Defaults to true, as the till and paybill switches do, so all three transaction types are
     * processed until one is switched off.
     */
    public boolean processReceivedMoney() {
        return prefs.getBoolean("mpesa_received_money", true);
    }

    public void setProcessReceivedMoney(boolean value) {
        prefs.edit().putBoolean("mpesa_received_money", value).apply();
    }

    /**
     * Off by default, unlike the three transaction-type switches.
     */
    public boolean autoRecoverMaskedSendMoney334() {
        return prefs.getBoolean("mpesa_masked_334_recovery", false);
    }

    public void setAutoRecoverMaskedSendMoney334(boolean value) {
        prefs.edit().putBoolean("mpesa_masked_334_recovery", value).apply();
    }

    public boolean processTillPayments() {
        return prefs.getBoolean("mpesa_till_payments", true);
    }

    public void setProcessTillPayments(boolean value) {
        prefs.edit().putBoolean("mpesa_till_payments", value).apply();
    }

    public boolean processPaybillPayments() {
        return prefs.getBoolean("mpesa_paybill_payments", true);
    }

    public void setProcessPaybillPayments(boolean value) {
        prefs.edit().putBoolean("mpesa_paybill_payments", value).apply();
    }

    /**
     * For example, policy 2 accepts slot 2 and rejects slot 1, while policy 0 accepts any slot
     * value passed in.
     */
    public boolean acceptsMpesaSlot(int simSlot) {
        int policy = mpesaSourceSim();
        return policy == 0 || simSlot == policy;
    }

    public boolean acceptsMpesaType(String txType) {
        // Null counts as received money, and any type other than TILL or PAYBILL after trimming
        // and upper-casing falls through to the received-money switch; " till " maps to the till
        // switch.
        String type = txType == null ? "RECEIVED" : txType.trim().toUpperCase();
        if ("TILL".equals(type)) return processTillPayments();
        if ("PAYBILL".equals(type)) return processPaybillPayments();
        return processReceivedMoney();
    }

    /**
     * Reports true without reading the stored key, and the setter below stores true whatever is
     * passed, so this value can't be turned off through this class.
     */
    public boolean midnightRetryEnabled() { return true; }

    public void setMidnightRetryEnabled(boolean value) {
        prefs.edit().putBoolean("midnight_retry_enabled", true).apply();
    }

    /**
     * Holds the normalised form written by the setter, a comma-separated list such as "50,100.50",
     * or empty when none is set.
     */
    public String midnightRetryExcludedAmounts() {
        return prefs.getString("midnight_retry_excluded_amounts", "");
    }

    public void setMidnightRetryExcludedAmounts(String value) {
        prefs.edit().putString("midnight_retry_excluded_amounts", normalizeAmounts(value)).apply();
    }

    /**
     * Like midnightRetryEnabled, returns true without reading the key, and its setter always
     * stores true.
     */
    public boolean midnightCleanupEnabled() { return true; }

    public void setMidnightCleanupEnabled(boolean value) {
        prefs.edit().putBoolean("midnight_cleanup_enabled", true).apply();
    }

    public String midnightCleanupLastDay() {
        return prefs.getString("midnight_cleanup_last_day", "");
    }

    public void setMidnightCleanupLastDay(String value) {
        // Trimmed on write; null is stored as empty, the same value the getter returns when unset.
        prefs.edit().putString("midnight_cleanup_last_day", value == null ? "" : value.trim()).apply();
    }

    public boolean keepScreenAwake() { return prefs.getBoolean("keep_screen_awake", true); }

    public void setKeepScreenAwake(boolean value) {
        prefs.edit().putBoolean("keep_screen_awake", value).apply();
    }

    /**
     * Returns the constant instead of reading the key, and the setter stores the default whatever
     * is passed; the turbo, ultra turbo and settle methods below follow the same pattern.
     */
    public int ussdInitialDialDelayMs() { return DEFAULT_INITIAL_DIAL_MS; }

    public void setUssdInitialDialDelayMs(int value) {
        prefs.edit().putInt("ussd_initial_dial_ms", DEFAULT_INITIAL_DIAL_MS).apply();
    }

    public boolean ussdTurboMode() { return true; }

    public void setUssdTurboMode(boolean value) {
        prefs.edit().putBoolean("ussd_turbo_mode", true).apply();
    }

    public boolean ussdUltraTurboMode() { return true; }

    public void setUssdUltraTurboMode(boolean value) {
        prefs.edit().putBoolean("ussd_ultra_turbo_mode", true).apply();
    }

    public int ussdUiSettleMs() { return DEFAULT_UI_SETTLE_MS; }

    public void setUssdUiSettleMs(int value) {
        prefs.edit().putInt("ussd_ui_settle_ms", DEFAULT_UI_SETTLE_MS).apply();
    }

    /**
     * Clamped to 5,000–60,000 ms on both write and read, so an out-of-range stored value such as
     * 1,000 reads as 5,000.
     */
    public int ussdSessionTimeoutMs() {
        return bounded(prefs.getInt("ussd_session_timeout_ms", DEFAULT_SESSION_TIMEOUT_MS), 5_000, 60_000);
    }

    public void setUssdSessionTimeoutMs(int value) {
        prefs.edit().putInt("ussd_session_timeout_ms", bounded(value, 5_000, 60_000)).apply();
    }

    public boolean networkErrorRetryEnabled() { return prefs.getBoolean("ussd_network_retry", true); }
    public void setNetworkErrorRetryEnabled(boolean value) {
        prefs.edit().putBoolean("ussd_network_retry", value).apply();
    }

    public int networkErrorRetryAttempts() {
        // 0 to 4 attempts; 0 is a valid value here, unlike failureRetryAttempts, whose floor is 1.
        return bounded(prefs.getInt("ussd_network_retry_attempts", DEFAULT_NETWORK_RETRY_ATTEMPTS), 0, 4);
    }

    public void setNetworkErrorRetryAttempts(int value) {
        prefs.edit().putInt("ussd_network_retry_attempts", bounded(value, 0, 4)).apply();
    }

    public int carrierInlineRetries() {
        // Clamping leaves only 0 or 1.
        return bounded(prefs.getInt("ussd_inline_retries", DEFAULT_INLINE_RETRIES), 0, 1);
    }

    public void setCarrierInlineRetries(int value) {
        prefs.edit().putInt("ussd_inline_retries", bounded(value, 0, 1)).apply();
    }

    public int carrierInlineRetryDelayMs() {
        // Clamped to 100–3,000 ms on read and write; the 140 ms default sits near the floor.
        return bounded(prefs.getInt("ussd_inline_retry_delay_ms", DEFAULT_INLINE_RETRY_DELAY_MS), 100, 3_000);
    }

    public void setCarrierInlineRetryDelayMs(int value) {
        prefs.edit().putInt("ussd_inline_retry_delay_ms", bounded(value, 100, 3_000)).apply();
    }

    public boolean failureRetryEnabled() { return prefs.getBoolean("failure_retry_enabled", true); }
    public void setFailureRetryEnabled(boolean value) { prefs.edit().putBoolean("failure_retry_enabled", value).apply(); }
    public int failureRetrySeconds() {
        // 1 to 600 seconds, so a stored 0 reads as 1.
        return bounded(prefs.getInt("failure_retry_seconds", DEFAULT_FAILURE_RETRY_SECONDS), 1, 600);
    }
    public void setFailureRetrySeconds(int value) {
        prefs.edit().putInt("failure_retry_seconds", bounded(value, 1, 600)).apply();
    }
    public int failureRetryAttempts() {
        return bounded(prefs.getInt("failure_retry_attempts", DEFAULT_FAILURE_RETRY_ATTEMPTS), 1, 10);
    }
    public void setFailureRetryAttempts(int value) {
        prefs.edit().putInt("failure_retry_attempts", bounded(value, 1, 10)).apply();
    }

    /**
     * Writes every advanced USSD and failure-retry key in one apply, restoring defaults even where
     * the migrations only filled missing values. The inline retry delay is reset here, which no
     * migration does.
     */
    public void resetAdvancedUssdDefaults() {
        prefs.edit()
                .putBoolean("ussd_turbo_mode", true)
                .putBoolean("ussd_ultra_turbo_mode", true)
                .putInt("ussd_initial_dial_ms", DEFAULT_INITIAL_DIAL_MS)
                .putInt("ussd_ui_settle_ms", DEFAULT_UI_SETTLE_MS)
                .putInt("ussd_session_timeout_ms", DEFAULT_SESSION_TIMEOUT_MS)
                .putBoolean("ussd_network_retry", true)
                .putInt("ussd_network_retry_attempts", DEFAULT_NETWORK_RETRY_ATTEMPTS)
                .putInt("ussd_inline_retries", DEFAULT_INLINE_RETRIES)
                .putInt("ussd_inline_retry_delay_ms", DEFAULT_INLINE_RETRY_DELAY_MS)
                .putBoolean("failure_retry_enabled", true)
                .putInt("failure_retry_seconds", DEFAULT_FAILURE_RETRY_SECONDS)
                .putInt("failure_retry_attempts", DEFAULT_FAILURE_RETRY_ATTEMPTS)
                .apply();
    }

    /**
     * Turbo mode gives 0. Otherwise the settle time above the 20 ms default is divided by ten and
     * capped at 20 ms, so a 120 ms settle would give 10.
     */
    public int ussdStepDelayMs() {
        if (ussdTurboMode()) return 0;
        return Math.max(0, Math.min(20, (ussdUiSettleMs() - DEFAULT_UI_SETTLE_MS) / 10));
    }

    public int ussdTypeToSendDelayMs() {
        if (ussdTurboMode()) return 0;
        // Outside turbo mode this is a quarter of the settle time with an 8 ms floor, so the
        // default 20 ms gives max(8, 5) = 8.
        return Math.max(8, ussdUiSettleMs() / 4);
    }

    public int ussdFastFocusDelayMs() {
        // UssdTurboPolicy returns a long, which is narrowed to int here and in the methods below.
        return (int) UssdTurboPolicy.fastFocusMs(ussdTurboMode(), ussdUiSettleMs());
    }

    public int ussdInputCommitConfirmMs() {
        // The settle time passed on is raised to at least 35 ms, so the default 20 ms is sent as
        // 35.
        return (int) UssdTurboPolicy.inputConfirmMs(
                ussdTurboMode(), Math.max(35, ussdUiSettleMs()));
    }

    public int ussdScreenSettleMs() {
        return (int) UssdTurboPolicy.activeMenuConfirmMs(
                ussdTurboMode(), ussdUiSettleMs());
    }

    public int ussdEventCoalesceMs() {
        // This delay, like ussdResponseEvidenceMs, also depends on ultra turbo mode, unlike the
        // other policy-derived delays.
        return (int) UssdTurboPolicy.eventCoalesceMs(
                ussdTurboMode(), ussdUltraTurboMode());
    }

    public int ussdDirectCommitRecheckMs() {
        return (int) UssdTurboPolicy.directCommitRecheckMs(ussdTurboMode());
    }

    public int ussdResponseEvidenceMs() {
        return (int) UssdTurboPolicy.responseEvidenceMs(
                ussdTurboMode(), ussdUltraTurboMode());
    }

    public int ussdStuckSubmitRecoveryMs() {
        // At least 600 ms; four times the 20 ms settle is only 80, so the floor applies by
        // default.
        return Math.max(600, ussdUiSettleMs() * 4);
    }

    public int ussdMenuWaitTimeoutMs() {
        // Twelve times the settle time, held between 2,500 and 6,000 ms; the default 20 ms gives
        // 240, which is raised to 2,500.
        return Math.min(6_000, Math.max(2_500, ussdUiSettleMs() * 12));
    }

    public int ussdMissingWindowGraceMs() {
        // A fifth of the session timeout, held between 2,000 and 5,500 ms: the default 15,000
        // gives 3,000, a 5,000 timeout gives 2,000 through the floor, and 60,000 gives 5,500
        // through the cap.
        return Math.min(5_500, Math.max(2_000, ussdSessionTimeoutMs() / 5));
    }

    public String ussdSpeedLabel() {
        // Modes are checked ultra first, then turbo, then balanced, and only the turbo label
        // embeds live delay values.
        if (ussdUltraTurboMode()) {
            return "Ultra Turbo — event-driven after first menu; Turbo timing is automatic fallback";
        }
        if (ussdTurboMode()) {
            return "Turbo — " + ussdScreenSettleMs()
                    + " ms calibrated-menu confirmation, " + ussdInputCommitConfirmMs()
                    + " ms verified input confirmation";
        }
        return "Balanced — " + ussdUiSettleMs() + " ms calibrated-menu verification";
    }

    /**
     * Clamps value into [minimum, maximum]; if minimum exceeds maximum, minimum wins.
     */
    private static int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Turns free-form text into a comma-joined list of positive amounts. Separators can be commas,
     * semicolons or whitespace; whole numbers (within 0.001) lose their decimals and others keep
     * two places. For example, "50, 100.5;20.0 abc -5" gives "50,100.50,20".
     */
    private static String normalizeAmounts(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (String item : raw.split("[,;\\s]+")) {
            // A leading separator makes split return an empty first item, which is skipped here.
            if (item == null || item.trim().isEmpty()) continue;
            try {
                double value = Double.parseDouble(item.trim());
                // parseDouble accepts text such as "NaN" and "Infinity", and NaN fails the <=
                // comparison, so the explicit checks are what drop those values.
                if (value <= 0.0d || Double.isNaN(value) || Double.isInfinite(value)) continue;
                String formatted = Math.abs(value - Math.rint(value)) < 0.001d
                        ? String.valueOf((long) Math.rint(value))
                        : String.format(Locale.US, "%.2f", value);
                if (builder.length() > 0) builder.append(',');
                builder.append(formatted);
            } catch (NumberFormatException ignored) { }
        }
        return builder.toString();
    }

    public boolean emergencyEnabled() { return prefs.getBoolean("emergency_enabled", false); }

    public void setEmergencyEnabled(boolean value) {
        // Compared with the stored value before the edit is applied. Toggling in either direction
        // clears all step markers in the same write, while saving the same value again keeps them.
        boolean changed = value != emergencyEnabled();
        SharedPreferences.Editor editor = prefs.edit().putBoolean("emergency_enabled", value);
        if (changed) clearEmergencyStepMarkers(editor);
        editor.apply();
    }

    public String emergencyNumber() { return prefs.getString("emergency_number", ""); }

    public void setEmergencyNumber(String value) {
        prefs.edit().putString("emergency_number", value == null ? "" : value).apply();
    }

    public float emergencyMinimumAirtime() { return prefs.getFloat("emergency_min_airtime", 0f); }

    public void setEmergencyMinimumAirtime(float value) {
        // Negative input is stored as 0. Both SIM slots' airtime step markers are removed only
        // when the value moves by more than 0.001, after which their getters fall back to
        // Integer.MAX_VALUE.
        float next = Math.max(0f, value);
        SharedPreferences.Editor editor = prefs.edit().putFloat("emergency_min_airtime", next);
        if (Math.abs(next - emergencyMinimumAirtime()) > 0.001f) {
            editor.remove("emergency_last_airtime_step_cents_1")
                    .remove("emergency_last_airtime_step_cents_2");
        }
        editor.apply();
    }

    public int emergencyMinimumBattery() { return prefs.getInt("emergency_min_battery", 0); }

    public void setEmergencyMinimumBattery(int value) {
        // Clamped to 0–100; a real change drops the battery step marker, which then reads as
        // Integer.MAX_VALUE.
        int next = Math.max(0, Math.min(100, value));
        SharedPreferences.Editor editor = prefs.edit().putInt("emergency_min_battery", next);
        if (next != emergencyMinimumBattery()) {
            editor.remove("emergency_last_battery_step");
        }
        editor.apply();
    }

    public int emergencyMaximumFailures() { return prefs.getInt("emergency_max_failures", 0); }

    public void setEmergencyMaximumFailures(int value) {
        // A change drops the last failure count marker, which then reads as 0.
        int next = Math.max(0, value);
        SharedPreferences.Editor editor = prefs.edit().putInt("emergency_max_failures", next);
        if (next != emergencyMaximumFailures()) {
            editor.remove("emergency_last_failure_count");
        }
        editor.apply();
    }

    public int emergencyMinimumSubscriptionDays() {
        return prefs.getInt("emergency_min_subscription_days", 0);
    }

    public void setEmergencyMinimumSubscriptionDays(int value) {
        // Both this setter and setSubscriptionExpiryAt drop the same subscription-days marker when
        // their value changes, so either change resets it.
        int next = Math.max(0, value);
        SharedPreferences.Editor editor = prefs.edit()
                .putInt("emergency_min_subscription_days", next);
        if (next != emergencyMinimumSubscriptionDays()) {
            editor.remove("emergency_last_subscription_days");
        }
        editor.apply();
    }

    public long subscriptionExpiryAt() {
        return prefs.getLong("subscription_expiry_at", 0L);
    }

    public void setSubscriptionExpiryAt(long expiryAt) {
        // The comparison reads the old expiry before apply, so only a real change of the clamped
        // value drops the marker.
        long clean = Math.max(0L, expiryAt);
        SharedPreferences.Editor editor = prefs.edit().putLong("subscription_expiry_at", clean);
        if (clean != subscriptionExpiryAt()) {
            editor.remove("emergency_last_subscription_days");
        }
        editor.apply();
    }

    public int emergencySimSlot() { return prefs.getInt("emergency_sim_slot", 1) == 2 ? 2 : 1; }
    public void setEmergencySimSlot(int slot) { prefs.edit().putInt("emergency_sim_slot", slot == 2 ? 2 : 1).apply(); }

    public int emergencyLastFailureCount() { return prefs.getInt("emergency_last_failure_count", 0); }
    public void setEmergencyLastFailureCount(int value) {
        prefs.edit().putInt("emergency_last_failure_count", Math.max(0, value)).apply();
    }

    public int emergencyLastBatteryStep() {
        // Integer.MAX_VALUE is the unset value, kept apart from any percentage from 0 to 100.
        return prefs.getInt("emergency_last_battery_step", Integer.MAX_VALUE);
    }
    public void setEmergencyLastBatteryStep(int value) {
        prefs.edit().putInt("emergency_last_battery_step", value).apply();
    }

    public int emergencyLastSubscriptionDays() {
        return prefs.getInt("emergency_last_subscription_days", Integer.MAX_VALUE);
    }
    public void setEmergencyLastSubscriptionDays(int value) {
        prefs.edit().putInt("emergency_last_subscription_days", value).apply();
    }
    public void resetEmergencySubscriptionMarker() {
        prefs.edit().remove("emergency_last_subscription_days").apply();
    }

    public int emergencyLastAirtimeStepCents(int simSlot) {
        // Slot 2 selects the second key and every other slot value selects the first, matching the
        // other per-slot methods.
        return prefs.getInt(simSlot == 2 ? "emergency_last_airtime_step_cents_2" : "emergency_last_airtime_step_cents_1", Integer.MAX_VALUE);
    }
    public void setEmergencyLastAirtimeStepCents(int simSlot, int value) {
        prefs.edit().putInt(simSlot == 2 ? "emergency_last_airtime_step_cents_2" : "emergency_last_airtime_step_cents_1", value).apply();
    }

    public void resetEmergencyFailureMarker() { prefs.edit().remove("emergency_last_failure_count").apply(); }
    public void resetEmergencyBatteryMarker() { prefs.edit().remove("emergency_last_battery_step").apply(); }
    public void resetEmergencyAirtimeMarker(int simSlot) {
        prefs.edit().remove(simSlot == 2 ? "emergency_last_airtime_step_cents_2" : "emergency_last_airtime_step_cents_1").apply();
    }

    public long emergencyLastCheckedAt() { return prefs.getLong("emergency_last_checked_at", 0L); }

    public void setEmergencyLastCheckedAt(long timestamp) {
        // Stored as given, without the clamp that other timestamp setters apply.
        prefs.edit().putLong("emergency_last_checked_at", timestamp).apply();
    }

    public String emergencyActiveSignature() { return prefs.getString("emergency_active_signature", ""); }

    public String emergencyActiveMessage() { return prefs.getString("emergency_active_message", ""); }

    public boolean emergencyAlertDelivered() { return prefs.getBoolean("emergency_alert_delivered", false); }

    public long emergencyLastCallAt() { return prefs.getLong("emergency_last_call_at", 0L); }

    /**
     * An alert is identified by its signature. Sending the same signature again replaces only the
     * message and keeps the delivered flag and the last call time. A new signature resets
     * delivered to false and the call time to 0. A null signature or message is stored as an empty
     * string.
     */
    public void setEmergencyActiveAlert(String signature, String message) {
        String nextSignature = signature == null ? "" : signature;
        boolean sameAlert = nextSignature.equals(emergencyActiveSignature());
        SharedPreferences.Editor editor = prefs.edit()
                .putString("emergency_active_signature", nextSignature)
                .putString("emergency_active_message", message == null ? "" : message);
        if (!sameAlert) {
            editor.putBoolean("emergency_alert_delivered", false)
                    .putLong("emergency_last_call_at", 0L);
        }
        editor.apply();
    }

    public void noteEmergencyCallStarted() {
        // Uses wall-clock time, so the stamp follows changes to the device clock.
        prefs.edit().putLong("emergency_last_call_at", System.currentTimeMillis()).apply();
    }

    public void markEmergencyAlertDelivered() {
        prefs.edit().putBoolean("emergency_alert_delivered", true).apply();
    }

    /**
     * Removing the keys instead of zeroing them makes each getter report its default: empty
     * strings, false and 0.
     */
    public void clearEmergencyAlert() {
        prefs.edit()
                .remove("emergency_active_signature")
                .remove("emergency_active_message")
                .remove("emergency_alert_delivered")
                .remove("emergency_last_call_at")
                .apply();
    }

    /**
     * Only queues removals on the caller's editor, so the caller must apply it for them to take
     * effect.
     */
    private static void clearEmergencyStepMarkers(SharedPreferences.Editor editor) {
        editor.remove("emergency_last_failure_count")
                .remove("emergency_last_battery_step")
                .remove("emergency_last_airtime_step_cents_1")
                .remove("emergency_last_airtime_step_cents_2")
                .remove("emergency_last_subscription_days");
    }

    /**
     * "--" is returned until a balance has been stored for the slot.
     */
    public String sim1Balance() { return prefs.getString("sim1_balance", "--"); }

    public String sim2Balance() { return prefs.getString("sim2_balance", "--"); }

    public void setBalance(int slot, String value) {
        // Slot 2 writes the second key, and any other value writes slot 1.
        prefs.edit().putString(slot == 2 ? "sim2_balance" : "sim1_balance", value).apply();
    }

    public void noteSms(String status) {
        // Stamps the current time and the status in one write, with a null status stored as empty.
        prefs.edit().putLong("last_sms_at", System.currentTimeMillis()).putString("last_sms_state", status == null ? "" : status).apply();
    }

    public long lastSmsAt() { return prefs.getLong("last_sms_at", 0L); }

    public String lastSmsState() { return prefs.getString("last_sms_state", ""); }

    /**
     * Accepts a reading only if it is finite, non-negative, not from an earlier week, and neither
     * older than nor a repeat of the stored one. For example, with week W stored at 1,000 ms
     * holding 50.0, a W reading at 900 ms returns false. One at 1,000 ms with 50.0005 also returns
     * false, and one at 1,200 ms is written and returns true.
     */
    public synchronized boolean recordWeeklyCommission(double value, long updatedAt,
                                                       String evidence) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0d) return false;
        long now = System.currentTimeMillis();
        long currentWeek = commissionWeekStart(now);
        // A non-positive updatedAt is treated as the current time.
        long effectiveUpdatedAt = updatedAt <= 0L ? now : updatedAt;
        long updateWeek = commissionWeekStart(effectiveUpdatedAt);
        // A stale reading still triggers the lazy week reset, so data from a past week doesn't
        // carry over.
        if (updateWeek < currentWeek) {
            resetWeeklyCommissionIfNeeded(now);
            return false;
        }
        long storedWeek = prefs.getLong("weekly_commission_week_start", 0L);
        long storedAt = prefs.getLong("weekly_commission_updated_at", 0L);
        // The amount is stored as a float, so the comparison uses a 0.001 tolerance instead of
        // exact equality.
        double storedValue = prefs.getFloat("weekly_commission_amount", 0f);
        if (storedWeek == updateWeek && effectiveUpdatedAt == storedAt
                && Math.abs(storedValue - value) < 0.001d) return false;
        if (storedWeek == updateWeek && effectiveUpdatedAt < storedAt) return false;
        // All four fields are written in one apply, so week, amount, time and evidence stay
        // consistent with each other.
        prefs.edit()
                .putLong("weekly_commission_week_start", updateWeek)
                .putFloat("weekly_commission_amount", (float) value)
                .putLong("weekly_commission_updated_at", effectiveUpdatedAt)
                .putString("weekly_commission_evidence",
                        evidence == null ? "" : evidence)
                .apply();
        return true;
    }

    public synchronized double weeklyCommission() {
        // Each read first zeroes the stored data when the stored week isn't the current one, so
        // last week's value reads as 0.
        resetWeeklyCommissionIfNeeded(System.currentTimeMillis());
        return prefs.getFloat("weekly_commission_amount", 0f);
    }

    public synchronized long weeklyCommissionUpdatedAt() {
        resetWeeklyCommissionIfNeeded(System.currentTimeMillis());
        return prefs.getLong("weekly_commission_updated_at", 0L);
    }

    public synchronized String weeklyCommissionEvidence() {
        resetWeeklyCommissionIfNeeded(System.currentTimeMillis());
        return prefs.getString("weekly_commission_evidence", "");
    }

    /**
     * Returns true only when it resets; a non-positive reference means now. Any stored week other
     * than the current one, earlier or later, triggers the reset.
     */
    public synchronized boolean resetWeeklyCommissionIfNeeded(long reference) {
        long now = reference <= 0L ? System.currentTimeMillis() : reference;
        long currentWeek = commissionWeekStart(now);
        if (prefs.getLong("weekly_commission_week_start", 0L) == currentWeek) return false;
        prefs.edit()
                .putLong("weekly_commission_week_start", currentWeek)
                .putFloat("weekly_commission_amount", 0f)
                .putLong("weekly_commission_updated_at", 0L)
                .putString("weekly_commission_evidence", "")
                .apply();
        return true;
    }

    /**
     * Returns local midnight at the start of the Sunday-based week that contains the timestamp,
     * using the default time zone. For example, a Wednesday afternoon has DAY_OF_WEEK 4, so the
     * offset is 4 - 1 = 3 and the result is three days back at Sunday 00:00.
     */
    public static long commissionWeekStart(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp <= 0L ? System.currentTimeMillis() : timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int offset = day - Calendar.SUNDAY;
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the offset is already 0–6 and this
        // line only guards the range.
        if (offset < 0) offset += 7;
        calendar.add(Calendar.DAY_OF_YEAR, -offset);
        return calendar.getTimeInMillis();
    }
}
