/*
 * Keeps the state of one USSD session in a private SharedPreferences file, so that every component
 * and every later instance of this store reads the same values. A session starts from mode NONE as
 * either training or runtime. A runtime session can move to handoff, and any session returns to
 * NONE when it is cleared. Each mode change is checked and written while holding
 * UssdOperationCoordinator.GATE and written with commit(), so the caller learns whether it took
 * effect. Within a session, one pending input action is tracked under the action_* keys from
 * beginAction until commitPendingAction or clearPendingAction removes them. The submitted_* keys
 * record the first submission of that action. Training evidence and menu snapshots are built up as
 * bounded strings.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted state of the single active USSD session (training, runtime or handoff). */
public final class UssdSessionStore {
    /**
     * Buckets for commitPendingAction: PRE_NUMBER adds the action keyword to "training",
     * POST_NUMBER adds it to "training_post", and NONE or any other value records nothing.
     */
    public static final int KEYWORD_NONE = 0;
    public static final int KEYWORD_PRE_NUMBER = 1;
    public static final int KEYWORD_POST_NUMBER = 2;

    /**
     * Mode values. NONE is also what mode() returns when the key is absent. The try-start methods
     * move NONE to TRAIN or RUN, beginHandoff moves RUN to HANDOFF, and finishHandoff or clear
     * returns to NONE.
     */
    public static final String MODE_NONE = "NONE";
    public static final String MODE_TRAIN = "TRAIN";
    public static final String MODE_RUN = "RUN";
    public static final String MODE_HANDOFF = "HANDOFF";

    /**
     * Every getter reads straight from here. Values written with apply() are visible to later
     * reads in the same process at once, while the write to disk finishes in the background.
     */
    private final SharedPreferences prefs;
    private final Context appContext;

    public UssdSessionStore(Context context) {
        // The application context is stored instead of the one passed in, so the store keeps no
        // reference to the caller's component.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("ussd_session", Context.MODE_PRIVATE);
    }

    public boolean tryStartTraining(long offerId, int route) {
        // The checks and the write share one GATE lock. Two callers that also lock GATE therefore
        // cannot both see NONE and both start a session.
        synchronized (UssdOperationCoordinator.GATE) {
            // Refuses to start while another session is open, while a post-result cleanup is still
            // pending, or while the coordinator reports background work.
            if (!MODE_NONE.equals(mode()) || new PostResultCleanupStore(context()).pending()
                    || UssdOperationCoordinator.isBackgroundBusy(context())) return false;
            // clear() first wipes every key, including the action generation, snapshots and
            // carrier retries, so nothing from an earlier session survives. commit() writes
            // synchronously, so true means the new training session was persisted.
            return prefs.edit().clear().putString("mode", MODE_TRAIN).putLong("session_id", newSessionId())
                    .putBoolean("window_seen", false).putBoolean("first_menu_ready", false)
                    .putLong("first_menu_ready_at", 0).putLong("dial_requested_at", 0)
                    .putInt("opening_retry_count", 0)
                    .putLong("offer_id", offerId).putInt("route", route)
                    .putInt("step", 0).putString("phase", "PRE_NUMBER").putString("training", "")
                    .putString("training_post", "").putString("snapshots", "")
                    .putLong("training_last_action_at", 0L)
                    .putString("training_wait_screen_key", "").putBoolean("training_final_guard", false)
                    .putLong("started_at", System.currentTimeMillis()).commit();
        }
    }

    /**
     * Locks this instance and then GATE inside tryStartRuntime. The boolean is discarded, so a
     * caller of this method is not told when the start was refused.
     */
    public synchronized void startRuntime(long transactionId, long offerId, int route) {
        tryStartRuntime(transactionId, offerId, route);
    }

    /**
     * Works like tryStartTraining, but also stores the transaction id and seeds
     * runtime_post_training instead of the training evidence keys.
     */
    public boolean tryStartRuntime(long transactionId, long offerId, int route) {
        synchronized (UssdOperationCoordinator.GATE) {
            if (!MODE_NONE.equals(mode()) || new PostResultCleanupStore(context()).pending()
                    || UssdOperationCoordinator.isBackgroundBusy(context())) return false;
            return prefs.edit().clear().putString("mode", MODE_RUN).putLong("session_id", newSessionId())
                    .putBoolean("window_seen", false).putBoolean("first_menu_ready", false)
                    .putLong("first_menu_ready_at", 0).putLong("dial_requested_at", 0)
                    .putInt("opening_retry_count", 0)
                    .putLong("transaction_id", transactionId).putLong("offer_id", offerId)
                    .putInt("route", route).putInt("step", 0)
                    .putString("phase", "PRE_NUMBER").putString("runtime_post_training", "")
                    .putString("snapshots", "").putLong("started_at", System.currentTimeMillis()).commit();
        }
    }

    public boolean beginHandoff(long sessionId, long transactionId) {
        synchronized (UssdOperationCoordinator.GATE) {
            // The caller must name the running session and its transaction. A caller holding an
            // older session id gets false, and the mode stays unchanged.
            if (!MODE_RUN.equals(mode()) || sessionId() != sessionId
                    || transactionId() != transactionId) return false;
            // Nothing is cleared here: the runtime keys stay in place, and only the mode, phase
            // and start time of the handoff change.
            return prefs.edit().putString("mode", MODE_HANDOFF).putString("phase", "HANDOFF")
                    .putLong("handoff_started_at", System.currentTimeMillis()).commit();
        }
    }

    /**
     * Ends a handoff only for the matching session id, then wipes everything through clearLocked.
     * It returns false if the mode is not HANDOFF or the id differs.
     */
    public boolean finishHandoff(long sessionId) {
        synchronized (UssdOperationCoordinator.GATE) {
            if (!MODE_HANDOFF.equals(mode()) || sessionId() != sessionId) return false;
            return clearLocked();
        }
    }

    public String mode() { return prefs.getString("mode", MODE_NONE); }
    private Context context() { return appContext; }
    /**
     * Zero means no session. clearLocked writes zero, and newSessionId never returns it.
     */
    public long sessionId() { return prefs.getLong("session_id", 0); }
    public long offerId() { return prefs.getLong("offer_id", 0); }
    public long transactionId() { return prefs.getLong("transaction_id", 0); }
    public int route() { return prefs.getInt("route", 0); }
    public int step() { return prefs.getInt("step", 0); }
    public void setStep(int value) { prefs.edit().putInt("step", value).apply(); }
    public String phase() { return prefs.getString("phase", "PRE_NUMBER"); }
    /**
     * wait_sms_at is stamped only when the phase becomes WAIT_SMS. Any other phase leaves the
     * earlier stamp in place.
     */
    public void setPhase(String value) {
        SharedPreferences.Editor edit = prefs.edit().putString("phase", value);
        if ("WAIT_SMS".equals(value)) edit.putLong("wait_sms_at", System.currentTimeMillis());
        edit.apply();
    }
    /**
     * Phase and step go into one editor, so a reader sees both new values or neither.
     */
    public void setPhaseAndStep(String phase, int step) {
        SharedPreferences.Editor edit = prefs.edit().putString("phase", phase).putInt("step", step);
        if ("WAIT_SMS".equals(phase)) edit.putLong("wait_sms_at", System.currentTimeMillis());
        edit.apply();
    }
    public long waitSmsAt() { return prefs.getLong("wait_sms_at", 0); }
    public long dialRequestedAt() { return prefs.getLong("dial_requested_at", 0); }
    /**
     * A new dial drops the previous first-menu milestone, so markFirstMenuReady can record the
     * menu that answers this dial.
     */
    public void markDialRequested() {
        prefs.edit().putLong("dial_requested_at", System.currentTimeMillis())
                .putBoolean("first_menu_ready", false).putLong("first_menu_ready_at", 0)
                .remove("first_menu_identity").apply();
    }
    public boolean firstMenuReady() { return prefs.getBoolean("first_menu_ready", false); }
    public long firstMenuReadyAt() { return prefs.getLong("first_menu_ready_at", 0); }
    public String firstMenuIdentity() { return prefs.getString("first_menu_identity", ""); }
    /**
     * Only the first call after a reset records anything. Later calls are ignored until
     * markDialRequested or prepareForOpeningRedial clears the flag. A null identity is stored as
     * "".
     */
    public void markFirstMenuReady(String identity) {
        if (firstMenuReady()) return;
        prefs.edit().putBoolean("first_menu_ready", true)
                .putLong("first_menu_ready_at", System.currentTimeMillis())
                .putString("first_menu_identity", safe(identity)).apply();
    }
    public int openingRetryCount() { return prefs.getInt("opening_retry_count", 0); }
    /**
     * Reads the count and writes count + 1. prepareForOpeningRedial does not reset it, so retries
     * add up across redials within one session.
     */
    public void incrementOpeningRetryCount() {
        prefs.edit().putInt("opening_retry_count", openingRetryCount() + 1).apply();
    }
    /**
     * Also restarts started_at at the current time, so any timing measured from startedAt() begins
     * again with the redial.
     */
    public void prepareForOpeningRedial() {
        // Reset every opening milestone so the next window starts its own menu chain.
        prefs.edit().putBoolean("window_seen", false).remove("window_missing_since")
                .remove("active_window_id").putBoolean("first_menu_ready", false)
                .putLong("first_menu_ready_at", 0).remove("first_menu_identity")
                .putLong("dial_requested_at", 0).putLong("started_at", System.currentTimeMillis()).apply();
    }
    public int activeWindowId() { return prefs.getInt("active_window_id", 0); }
    /**
     * Ignores ids of zero or below, and skips the write when the id is already stored.
     */
    public void markActiveWindowId(int windowId) {
        if (windowId > 0 && activeWindowId() != windowId)
            prefs.edit().putInt("active_window_id", windowId).apply();
    }

    public String training() { return prefs.getString("training", ""); }
    /**
     * Joins entries with "||" without trimming. For example, current "1" plus "2" gives "1||2". An
     * empty value after existing text still adds a trailing "||".
     */
    public void appendTraining(String value) {
        String current = training();
        prefs.edit().putString("training", current.isEmpty() ? value : current + "||" + value).apply();
    }
    public String trainingPost() { return prefs.getString("training_post", ""); }
    public void appendTrainingPost(String value) {
        String current = trainingPost();
        prefs.edit().putString("training_post", current.isEmpty() ? value : current + "||" + value).apply();
    }
    public long trainingLastActionAt() { return prefs.getLong("training_last_action_at", 0); }
    /**
     * Both keys must be non-empty and equal. Only the incoming key is trimmed, and the stored one
     * is compared as it was saved.
     */
    public boolean trainingWaitingForSameScreen(String screenKey) {
        String waiting = prefs.getString("training_wait_screen_key", "");
        String current = safe(screenKey).trim();
        return !waiting.isEmpty() && !current.isEmpty() && waiting.equals(current);
    }
    public boolean trainingFinalGuard() { return prefs.getBoolean("training_final_guard", false); }
    /**
     * Sets the final guard and stamps the time of the last training action in one write.
     */
    public void armTrainingFinalGuard() {
        prefs.edit().putBoolean("training_final_guard", true)
                .putLong("training_last_action_at", System.currentTimeMillis()).apply();
    }
    public synchronized void advanceTrainingPreDirect(String value,
                                                      String calibrationMenu,
                                                      String screenKey) {
        // Synchronized on this instance, so two advance calls on the same store cannot interleave
        // their read-then-write of training, snapshots and step. The step goes up by one.
        prefs.edit().putString("training", joinEvidence(training(), value))
                .putString("snapshots", appendCalibrationMenu(snapshots(), calibrationMenu))
                // Persisting the screen key lets a later instance recognize the follow-up
                // menu instead of dialing again for it.
                .putString("training_wait_screen_key", safe(screenKey))
                .putInt("step", step() + 1)
                .putLong("training_last_action_at", System.currentTimeMillis()).apply();
    }

    public synchronized void advanceTrainingNumberDirect(String calibrationMenu,
                                                         String screenKey) {
        // Moves training past the number entry into the post-number phase.
        prefs.edit().putString("snapshots", appendCalibrationMenu(snapshots(), calibrationMenu))
                .putString("training_wait_screen_key", safe(screenKey))
                .putString("phase", "POST_NUMBER").putInt("step", 0)
                .putLong("training_last_action_at", System.currentTimeMillis()).apply();
    }

    public synchronized void advanceTrainingPostDirect(String value,
                                                       String calibrationMenu,
                                                       String screenKey) {
        // Same as advanceTrainingPreDirect, but the evidence goes to "training_post".
        prefs.edit().putString("training_post", joinEvidence(trainingPost(), value))
                .putString("snapshots", appendCalibrationMenu(snapshots(), calibrationMenu))
                .putString("training_wait_screen_key", safe(screenKey))
                .putInt("step", step() + 1)
                .putLong("training_last_action_at", System.currentTimeMillis()).apply();
    }
    public synchronized void advanceTrainingFinalDirect(String value, String calibrationMenu) {
        // Marks the last training step. The guard is armed, and the wait key is emptied, so
        // trainingWaitingForSameScreen returns false for every later screen.
        prefs.edit().putBoolean("training_final_guard", true)
                .putString("training_post", joinEvidence(trainingPost(), value))
                .putString("snapshots", appendCalibrationMenu(snapshots(), calibrationMenu))
                .putString("training_wait_screen_key", "").putInt("step", step() + 1)
                .putLong("training_last_action_at", System.currentTimeMillis()).apply();
    }

    private static String joinEvidence(String current, String appended) {
        // Trims the new value and ignores it when blank. For example, current "A" with "  B "
        // gives "A||B", while current "A" with "   " stays "A".
        String value = safe(appended).trim();
        if (value.isEmpty()) return safe(current);
        return safe(current).isEmpty() ? value : current + "||" + value;
    }

    private static String appendCalibrationMenu(String current, String frame) {
        // Keep only the Safaricom menu slice, falling back to the trimmed frame.
        String menu = MenuMatcher.safaricomMenuOnly(frame == null ? "" : frame);
        // Falls back to the whole trimmed frame when MenuMatcher yields nothing. If that is empty
        // too, the stored snapshots are returned unchanged.
        if (menu.isEmpty()) menu = frame == null ? "" : frame.trim();
        if (menu.isEmpty()) return safe(current);
        // Each menu is capped at 1800 characters before joining.
        if (menu.length() > 1800) menu = menu.substring(0, 1800);
        String existing = safe(current);
        String updated = existing.isEmpty() ? menu : existing + "\n\n" + menu;
        // Keeps the newest 30,000 characters. For example, 29,000 stored plus "\n\n" plus 1800
        // gives 30,802, so the oldest 802 characters are dropped.
        return updated.length() > 30000
                ? updated.substring(updated.length() - 30_000)
                : updated;
    }
    public String runtimePostTraining() { return prefs.getString("runtime_post_training", ""); }
    /**
     * Joined with "||" like appendTraining, without trimming.
     */
    public void appendRuntimePostTraining(String value) {
        String current = runtimePostTraining();
        prefs.edit().putString("runtime_post_training", current.isEmpty() ? value : current + "||" + value).apply();
    }

    /** Records one pending input together with its next phase, step and keyword bucket. */
    public synchronized void beginAction(String source, String value, String nextPhase,
            int nextStep, String keyword, int keywordBucket) {
        // A plain action starts with no transport and zero input attempts.
        beginActionInternal(source, value, nextPhase, nextStep, keyword, keywordBucket, "", 0);
    }

    /**
     * Starts an action already delivered directly; it is labelled with the DIRECT
     * transport and counts as one input attempt.
     */
    public synchronized void beginAdminParityAction(String source, String value, String nextPhase,
            int nextStep, String keyword, int keywordBucket) {
        beginActionInternal(source, value, nextPhase, nextStep, keyword, keywordBucket,
                "DIRECT", 1);
    }

    /**
     * Resets every action_* counter, timestamp and physical-key field, and removes any submitted_*
     * proof, so a new action never inherits the state of an earlier one. carrier_inline_retries is
     * left untouched.
     */
    private void beginActionInternal(String source, String value, String nextPhase,
            int nextStep, String keyword, int keywordBucket,
            String initialTransport, int initialAttempts) {
        long now = System.currentTimeMillis();
        // removePendingKeys never removes action_generation. Each begun action therefore gets a
        // number higher than any earlier one in the same session, until clear() wipes it.
        int generation = actionGeneration() + 1;
        prefs.edit().putBoolean("action_pending", true).putInt("action_generation", generation)
                .putString("action_source", safe(source)).putString("action_value", safe(value))
                .putString("action_next_phase", safe(nextPhase)).putInt("action_next_step", nextStep)
                .putString("action_keyword", safe(keyword)).putInt("action_keyword_bucket", keywordBucket)
                .putLong("action_started_at", now).putLong("action_input_ready_at", 0)
                .putLong("action_input_progress_at", 0)
                .putLong("action_submitted_at", 0).putInt("action_input_attempts", Math.max(0, initialAttempts))
                .putInt("action_submit_attempts", 0).putInt("action_opener_attempts", 0)
                .putInt("action_physical_probe_attempts", 0)
                .putLong("action_opener_requested_at", 0).putLong("action_submit_in_flight_at", 0)
                .putLong("action_input_verified_at", 0).putString("action_input_transport",
                        safe(initialTransport))
                .putString("action_input_field_signature", "")
                .putString("action_physical_ack_prefix", "")
                .putString("action_physical_pending_prefix", "")
                .putString("action_physical_key_method", "")
                .putLong("action_physical_key_requested_at", 0)
                .putInt("action_physical_key_retries", 0)
                .putInt("action_physical_layout_switches", 0)
                .remove("submitted_proof_at").remove("submitted_value")
                .remove("submitted_transport")
                .remove("submitted_source_identity").remove("submitted_field_signature")
                .remove("submitted_phase").remove("submitted_step").remove("submitted_route")
                .apply();
    }
    public boolean actionPending() { return prefs.getBoolean("action_pending", false); }
    public int actionGeneration() { return prefs.getInt("action_generation", 0); }
    public String actionSourceIdentity() { return prefs.getString("action_source", ""); }
    public String actionValue() { return prefs.getString("action_value", ""); }
    /**
     * With no action pending, these two fall back to the committed phase and step.
     */
    public String actionNextPhase() { return prefs.getString("action_next_phase", phase()); }
    public int actionNextStep() { return prefs.getInt("action_next_step", step()); }
    public String actionKeyword() { return prefs.getString("action_keyword", ""); }
    public int actionKeywordBucket() { return prefs.getInt("action_keyword_bucket", KEYWORD_NONE); }
    public long actionStartedAt() { return prefs.getLong("action_started_at", 0); }
    public long actionInputReadyAt() { return prefs.getLong("action_input_ready_at", 0); }
    public long actionInputProgressAt() { return prefs.getLong("action_input_progress_at", 0); }
    public void noteActionInputReady() {
        // Only the first call per action stamps the time. Input progress is stamped at the same
        // moment.
        if (actionInputReadyAt() > 0) return;
        long now = System.currentTimeMillis();
        prefs.edit().putLong("action_input_ready_at", now)
                .putLong("action_input_progress_at", now).apply();
    }
    public long actionSubmittedAt() { return prefs.getLong("action_submitted_at", 0); }
    public int actionInputAttempts() { return prefs.getInt("action_input_attempts", 0); }
    public int actionSubmitAttempts() { return prefs.getInt("action_submit_attempts", 0); }
    public int actionOpenerAttempts() { return prefs.getInt("action_opener_attempts", 0); }
    public int actionPhysicalProbeAttempts() {
        return prefs.getInt("action_physical_probe_attempts", 0);
    }
    public void incrementActionPhysicalProbeAttempts() {
        prefs.edit().putInt("action_physical_probe_attempts", actionPhysicalProbeAttempts() + 1).apply();
    }
    public long actionOpenerRequestedAt() { return prefs.getLong("action_opener_requested_at", 0); }
    public long actionSubmitInFlightAt() { return prefs.getLong("action_submit_in_flight_at", 0); }
    public long actionInputVerifiedAt() { return prefs.getLong("action_input_verified_at", 0); }
    public String actionInputTransport() { return prefs.getString("action_input_transport", ""); }
    public void setActionInputTransport(String transport) {
        // A null transport is stored as "".
        prefs.edit().putString("action_input_transport", transport == null ? "" : transport).apply();
    }
    public String actionInputFieldSignature() {
        return prefs.getString("action_input_field_signature", "");
    }
    /**
     * Verifying also counts as input progress, so action_input_progress_at moves forward with it.
     */
    public void markActionInputVerified(String fieldSignature) {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("action_input_verified_at", now)
                .putLong("action_input_progress_at", now)
                .putString("action_input_field_signature", safe(fieldSignature))
                .apply();
    }
    /**
     * Refreshes the verification timestamps while keeping the stored field signature.
     */
    public void markActionInputVerified() { markActionInputVerified(actionInputFieldSignature()); }
    /**
     * Leaves the input-progress timestamp as it is.
     */
    public void clearActionInputVerification() {
        prefs.edit().putLong("action_input_verified_at", 0)
                .putString("action_input_field_signature", "").apply();
    }
    public void incrementActionInputAttempts() {
        prefs.edit().putInt("action_input_attempts", actionInputAttempts() + 1).apply();
    }

    /** Counts a direct input attempt and resets its verification. */
    public void markDirectInputAttempt() {
        // Each direct attempt counts toward action_input_attempts, switches the transport to
        // DIRECT and drops the earlier verification, so the new input has to be verified again.
        int next = actionInputAttempts() + 1;
        prefs.edit().putInt("action_input_attempts", next)
                .putString("action_input_transport", "DIRECT")
                .putLong("action_input_verified_at", 0)
                .putString("action_input_field_signature", "")
                .apply();
    }

    public String actionPhysicalAckPrefix() {
        return prefs.getString("action_physical_ack_prefix", "");
    }
    public String actionPhysicalPendingPrefix() {
        return prefs.getString("action_physical_pending_prefix", "");
    }
    public String actionPhysicalKeyMethod() {
        return prefs.getString("action_physical_key_method", "");
    }
    public long actionPhysicalKeyRequestedAt() {
        return prefs.getLong("action_physical_key_requested_at", 0);
    }
    public int actionPhysicalKeyRetries() {
        return prefs.getInt("action_physical_key_retries", 0);
    }
    public int actionPhysicalLayoutSwitches() {
        return prefs.getInt("action_physical_layout_switches", 0);
    }
    public void incrementActionPhysicalLayoutSwitches() {
        prefs.edit().putInt("action_physical_layout_switches", actionPhysicalLayoutSwitches() + 1).apply();
    }
    /**
     * Records the prefix that is waiting for its key event, how it was requested, and when.
     */
    public void markPhysicalKeyRequested(String prefix, String method) {
        prefs.edit().putString("action_physical_pending_prefix", safe(prefix))
                .putString("action_physical_key_method", safe(method))
                .putLong("action_physical_key_requested_at", System.currentTimeMillis()).apply();
    }
    public void markPhysicalPrefixAcknowledged(String prefix) {
        // Moves the prefix from pending to acknowledged, stamps progress, and resets the key
        // retries to zero, because the pending request succeeded.
        prefs.edit().putLong("action_input_progress_at", System.currentTimeMillis())
                .putString("action_physical_ack_prefix", safe(prefix))
                .putString("action_physical_pending_prefix", "")
                .putString("action_physical_key_method", "")
                .putLong("action_physical_key_requested_at", 0)
                .putInt("action_physical_key_retries", 0).apply();
    }
    /**
     * Drops the pending request. countRetry decides whether this counts as a failed key attempt;
     * the acknowledged prefix and the layout switches stay.
     */
    public void clearPhysicalKeyPending(boolean countRetry) {
        SharedPreferences.Editor editor = prefs.edit()
                .putString("action_physical_pending_prefix", "")
                .putString("action_physical_key_method", "")
                .putLong("action_physical_key_requested_at", 0);
        if (countRetry) editor.putInt("action_physical_key_retries", actionPhysicalKeyRetries() + 1);
        editor.apply();
    }
    /**
     * Wipes all physical-key progress, including the acknowledged prefix and layout switches, but
     * leaves the input attempts and verification alone.
     */
    public void resetPhysicalInputProgress() {
        prefs.edit().putString("action_physical_ack_prefix", "")
                .putString("action_physical_pending_prefix", "")
                .putString("action_physical_key_method", "").putLong("action_physical_key_requested_at", 0)
                .putInt("action_physical_key_retries", 0).putInt("action_physical_layout_switches", 0).apply();
    }
    public void markActionOpenerRequested() {
        // Each opener request adds one attempt and stamps its time.
        prefs.edit().putInt("action_opener_attempts", actionOpenerAttempts() + 1)
                .putLong("action_opener_requested_at", System.currentTimeMillis()).apply();
    }
    public long submittedProofAt() { return prefs.getLong("submitted_proof_at", 0); }
    public String submittedValue() { return prefs.getString("submitted_value", ""); }
    public String submittedTransport() { return prefs.getString("submitted_transport", ""); }
    public String submittedSourceIdentity() {
        return prefs.getString("submitted_source_identity", "");
    }
    public String submittedFieldSignature() {
        return prefs.getString("submitted_field_signature", "");
    }
    public String submittedPhase() { return prefs.getString("submitted_phase", ""); }
    /**
     * -1 stands for no proof, so a recorded step or route of 0 can be told apart from an absent
     * one.
     */
    public int submittedStep() { return prefs.getInt("submitted_step", -1); }
    public int submittedRoute() { return prefs.getInt("submitted_route", -1); }

    public void markActionSubmitted() {
        long now = System.currentTimeMillis();
        // Every submission stamps the time, counts one submit attempt and ends any in-flight
        // gesture marker.
        SharedPreferences.Editor edit = prefs.edit()
                .putLong("action_submitted_at", now)
                .putInt("action_submit_attempts", actionSubmitAttempts() + 1)
                .putLong("action_submit_in_flight_at", 0);
        // Only the first submission records the proof; later retries leave it unchanged.
        if (submittedProofAt() <= 0) edit
                .putLong("submitted_proof_at", now)
                .putString("submitted_value", actionValue())
                .putString("submitted_transport", actionInputTransport())
                .putString("submitted_source_identity", actionSourceIdentity())
                .putString("submitted_field_signature", actionInputFieldSignature())
                .putString("submitted_phase", phase()).putInt("submitted_step", step())
                .putInt("submitted_route", route());
        edit.apply();
    }
    public void prepareActionResubmit() {
        // Makes the action look unsubmitted again while keeping the submit count and any saved
        // proof.
        prefs.edit().putLong("action_submitted_at", 0)
                .putLong("action_submit_in_flight_at", 0).apply();
    }
    public void markSubmitGestureInFlight() {
        prefs.edit().putLong("action_submit_in_flight_at", System.currentTimeMillis()).apply();
    }
    public void clearSubmitGestureInFlight() {
        prefs.edit().putLong("action_submit_in_flight_at", 0).apply();
    }

    /** Retry count for carrier dialogs after an inline input. */
    public int carrierInlineRetries() { return prefs.getInt("carrier_inline_retries", 0); }
    public void incrementCarrierInlineRetries() {
        // Neither beginAction nor removePendingKeys resets this count. It returns to 0 only
        // through clearCarrierInlineRetries or a session-wide clear.
        prefs.edit().putInt("carrier_inline_retries", carrierInlineRetries() + 1).apply();
    }
    public void clearCarrierInlineRetries() {
        prefs.edit().putInt("carrier_inline_retries", 0).apply();
    }

    /** True while the pending action leads to the WAIT_SMS phase. */
    public boolean finalSubmissionPending() {
        // Returns false when no action is pending, even if the committed phase is already
        // WAIT_SMS.
        return actionPending() && "WAIT_SMS".equals(actionNextPhase());
    }

    /** Applies the pending action's phase, step and keyword, then drops the pending keys. */
    public synchronized void commitPendingAction() {
        // Does nothing when no action is pending, so a second call after a commit changes nothing.
        if (!actionPending()) return;
        String phase = actionNextPhase();
        int step = actionNextStep();
        String keyword = actionKeyword();
        int bucket = actionKeywordBucket();
        SharedPreferences.Editor edit = prefs.edit()
                .putString("phase", phase)
                .putInt("step", step);
        if ("WAIT_SMS".equals(phase)) edit.putLong("wait_sms_at", System.currentTimeMillis());
        // The keyword is appended as it is, without trimming. An empty keyword, or the NONE
        // bucket, adds no evidence.
        if (!keyword.isEmpty() && bucket == KEYWORD_PRE_NUMBER) {
            String current = training();
            edit.putString("training", current.isEmpty() ? keyword : current + "||" + keyword);
        } else if (!keyword.isEmpty() && bucket == KEYWORD_POST_NUMBER) {
            String current = trainingPost();
            edit.putString("training_post", current.isEmpty() ? keyword : current + "||" + keyword);
        }
        // When the action moves into WAIT_SMS and was submitted, the submitted_* proof is kept for
        // the waiting phase. In every other case it is removed together with the action keys.
        removePendingKeys(edit, "WAIT_SMS".equals(phase) && submittedProofAt() > 0);
        edit.apply();
    }

    /** Discards an uncommitted action without changing the committed phase and step. */
    public synchronized void clearPendingAction() {
        SharedPreferences.Editor edit = prefs.edit();
        // Checks the committed phase here, not the action's next phase, because the pending action
        // is being thrown away.
        removePendingKeys(edit, "WAIT_SMS".equals(phase()) && submittedProofAt() > 0);
        edit.apply();
    }

    private static void removePendingKeys(SharedPreferences.Editor edit) {
        // Without a flag, the submitted proof is always removed.
        removePendingKeys(edit, false);
    }

    private static void removePendingKeys(SharedPreferences.Editor edit, boolean finalPending) {
        // action_generation and carrier_inline_retries are not in this list, so they survive from
        // one action to the next.
        edit.remove("action_pending").remove("action_source").remove("action_value")
                .remove("action_next_phase").remove("action_next_step").remove("action_keyword")
                .remove("action_keyword_bucket").remove("action_started_at")
                .remove("action_input_ready_at")
                .remove("action_input_progress_at")
                .remove("action_submitted_at").remove("action_input_attempts")
                .remove("action_submit_attempts").remove("action_opener_attempts")
                .remove("action_physical_probe_attempts")
                .remove("action_opener_requested_at").remove("action_submit_in_flight_at")
                .remove("action_input_verified_at").remove("action_input_transport")
                .remove("action_input_field_signature").remove("action_physical_ack_prefix")
                .remove("action_physical_pending_prefix").remove("action_physical_key_method")
                .remove("action_physical_key_requested_at").remove("action_physical_key_retries")
                .remove("action_physical_layout_switches");
        if (!finalPending) edit.remove("submitted_proof_at").remove("submitted_value")
                .remove("submitted_transport")
                .remove("submitted_source_identity").remove("submitted_field_signature")
                .remove("submitted_phase").remove("submitted_step").remove("submitted_route");
    }

    public long noMatchSince() { return prefs.getLong("no_match_since", 0); }
    public String noMatchIdentity() { return prefs.getString("no_match_identity", ""); }
    public void beginNoMatchWait(String identity) {
        // A repeated identity keeps the start time of the wait. A null identity never matches, so
        // it always starts a new wait, which is stored with identity "".
        if (identity != null && identity.equals(noMatchIdentity()) && noMatchSince() > 0) return;
        prefs.edit().putString("no_match_identity", safe(identity))
                .putLong("no_match_since", System.currentTimeMillis()).apply();
    }
    public void clearNoMatchWait() {
        prefs.edit().remove("no_match_identity").remove("no_match_since").apply();
    }

    public void appendSnapshot(String value) {
        // Uses the value's hashCode as its identity. A null value gives "0", but it returns right
        // away because the trimmed text is empty.
        appendSnapshot(value, String.valueOf(value == null ? 0 : value.hashCode()));
    }
    public void appendSnapshot(String value, String identity) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return;
        String key = safe(identity);
        // Skips a frame whose identity equals the last recorded one. An empty identity never
        // counts as a repeat.
        if (!key.isEmpty() && key.equals(prefs.getString("last_snapshot_identity", ""))) return;
        if (trimmed.length() > 1_800) trimmed = trimmed.substring(0, 1_800);
        String current = prefs.getString("snapshots", "");
        // Unlike appendCalibrationMenu, frames here are separated by a visible MENU marker.
        String updated = current.isEmpty() ? trimmed
                : current + "\n===== MENU =====\n" + trimmed;
        // Keeps the newest 26,000 characters, so the oldest frames drop off first.
        if (updated.length() > 26_000)
            updated = updated.substring(updated.length() - 26_000);
        prefs.edit().putString("snapshots", updated)
                .putString("last_snapshot_identity", key).apply();
    }

    /**
     * Matches appendSnapshot, including the check against the last identity and the caps of 1800
     * and 26,000, but joins frames with a blank line, the same separator appendCalibrationMenu
     * uses.
     */
    public void appendSafaricomSnapshot(String value, String identity) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return;
        String key = safe(identity);
        if (!key.isEmpty() && key.equals(prefs.getString("last_snapshot_identity", ""))) return;
        if (trimmed.length() > 1_800) trimmed = trimmed.substring(0, 1_800);
        String current = prefs.getString("snapshots", "");
        String updated = current.isEmpty() ? trimmed : current + "\n\n" + trimmed;
        if (updated.length() > 26_000)
            updated = updated.substring(updated.length() - 26_000);
        prefs.edit().putString("snapshots", updated)
                .putString("last_snapshot_identity", key).apply();
    }
    public String snapshots() { return prefs.getString("snapshots", ""); }
    public long startedAt() { return prefs.getLong("started_at", 0); }
    /** Whether the USSD window has been seen during the open session. */
    public boolean windowSeen() { return prefs.getBoolean("window_seen", false); }
    /** Start of the current absent-window interval; zero when the window is not missing. */
    public long windowMissingSince() { return prefs.getLong("window_missing_since", 0); }
    public void markWindowSeen() {
        // Skips the write when the window is already seen and not marked missing. Otherwise it
        // marks it seen and ends any missing interval.
        if (windowSeen() && windowMissingSince() <= 0) return;
        prefs.edit().putBoolean("window_seen", true).remove("window_missing_since").apply();
    }
    public void beginWindowMissing() {
        // Keeps the first start time while the window stays missing.
        if (windowMissingSince() > 0) return;
        prefs.edit().putLong("window_missing_since", System.currentTimeMillis()).apply();
    }
    public void clearWindowMissing() { prefs.edit().remove("window_missing_since").apply(); }

    public void clear() {
        // Takes GATE, so the wipe cannot overlap a start or a handoff that holds the same lock.
        synchronized (UssdOperationCoordinator.GATE) { clearLocked(); }
    }

    private boolean clearLocked() {
        // Both ids are read before the wipe, because clear() sets them back to zero.
        long sessionId = sessionId(); long transactionId = transactionId();
        // After the wipe, only the mode and the zero session id are written back, and every other
        // getter returns its default.
        boolean cleared = prefs.edit().clear().putString("mode", MODE_NONE)
                .putLong("session_id", 0).commit();
        // Release the per-session caches and resources once the session is cleared.
        if (cleared) {
            UssdPreparedSessionCache.clear(sessionId);
            UssdQueuedPrearmCache.clear(transactionId);
            UssdExpressLane.release(sessionId);
            UssdPerformanceHintSession.close(sessionId);
        }
        return cleared;
    }
    private static long newSessionId() {
        // Mixes nanoTime with the shifted wall-clock time. A result of zero is replaced by 1,
        // because zero means no session.
        long id = System.nanoTime() ^ (System.currentTimeMillis() << 17);
        return id == 0 ? 1 : id;
    }
    /**
     * Turns null into "", so stored strings and comparisons never see null.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
