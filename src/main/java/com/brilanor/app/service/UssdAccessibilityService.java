package com.brilanor.app.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.brilanor.app.core.AlreadyRecommendedPolicy;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.CalibrationRouteReconstructor;
import com.brilanor.app.core.CustomerMessageCallManager;
import com.brilanor.app.core.EmergencyAlertManager;
import com.brilanor.app.core.MenuMatcher;
import com.brilanor.app.core.MpesaParser;
import com.brilanor.app.core.OfferRouteSchedulePolicy;
import com.brilanor.app.core.PendingRecoveryPolicy;
import com.brilanor.app.core.PhoneCallGuard;
import com.brilanor.app.core.PhoneNumbers;
import com.brilanor.app.core.PostResultCleanupStore;
import com.brilanor.app.core.PostResultOwnershipPolicy;
import com.brilanor.app.core.PostResultPolicy;
import com.brilanor.app.core.PreparedUssdSession;
import com.brilanor.app.core.StrictBorrowPolicy;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdCallInterruptionPolicy;
import com.brilanor.app.core.UssdCancelPolicy;
import com.brilanor.app.core.UssdConcurrencyPolicy;
import com.brilanor.app.core.UssdEpochGuard;
import com.brilanor.app.core.UssdExpressLane;
import com.brilanor.app.core.UssdHangFallbackPolicy;
import com.brilanor.app.core.UssdInputVerificationPolicy;
import com.brilanor.app.core.UssdPreparedSessionCache;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.core.UssdTemplate;
import com.brilanor.app.core.UssdTraceLog;
import com.brilanor.app.core.UssdTurboPolicy;
import com.brilanor.app.core.UssdUltraReadbackPolicy;
import com.brilanor.app.core.UssdWakeController;
import com.brilanor.app.core.VerifiedAdminRoutePackage;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import java.util.List;
import java.util.Locale;

/**
 * The app's accessibility service: it reads the phone's USSD dialog and answers it for the one
 * session UssdSessionStore holds. RUN walks a purchase along the calibrated route the processor
 * prepared (UssdPreparedSessionCache) and reports the carrier's popup to TransactionEngine; TRAIN
 * records a route's calibration and stops before its final choice; after a result it dismisses
 * the carrier's window and confirms it is gone (PostResultCleanupStore). Work runs on the main
 * looper; every delayed step first checks that its session is still the live one.
 */
public class UssdAccessibilityService extends AccessibilityService {
    private static final String ACTION_FORCE_CLOSE = "com.brilanor.app.FORCE_CLOSE_USSD";
    private static final String ACTION_PROCESS_NOW = "com.brilanor.app.PROCESS_USSD_NOW";
    private static final String ACTION_REFRESH_TIMING = "com.brilanor.app.REFRESH_USSD_TIMING";
    private static final String ACTION_TRAINING_DONE = "com.brilanor.app.TRAINING_DONE";
    /** Direct writes of one reply before the attempt is given up. */
    private static final int MAX_INPUT_ATTEMPTS = 3;
    private static final Object NO_MATCH = new Object();
    private static final Object WINDOW_MISSING = new Object();

    private static volatile boolean controllerConnected;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable processTask = this::process;
    private final Runnable cleanupTask = this::cleanUpAfterResult;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { onBroadcast(intent); }
    };
    private boolean registered;

    /** The session whose carrier dialog was last seen on screen; 0 once this service closed it. */
    private long dialogSessionId;
    /** The service's own last close, so the Cancel click it causes is not taken for the user's. */
    private long lastCloseAt;
    private int closedWindowId;
    private String closedIdentity = "";
    private long closedSessionId;
    private long absentSince;
    private VerifiedAdminRoutePackage adminPackage;
    private long adminPackageSessionId;

    private long turboCoalesceMs;
    private long ultraCoalesceMs;
    private long typeToSendMs;
    private long menuWaitMs;
    private long missingWindowGraceMs;

    /** True from onServiceConnected until onUnbind or onDestroy. */
    public static boolean isControllerConnected() { return controllerConnected; }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadTiming();
        if (!registered) {
            IntentFilter filter = new IntentFilter(ACTION_FORCE_CLOSE);
            filter.addAction(ACTION_PROCESS_NOW);
            filter.addAction(ACTION_REFRESH_TIMING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(receiver, filter);
            registered = true;
        }
        controllerConnected = true;
        AccessibilityHealthGuard.onAccessibilityConnected();
        // A session started before the connection may already show its first menu.
        handler.post(processTask);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        if (registered) {
            unregisterReceiver(receiver);
            registered = false;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onInterrupt() { }

    private void disconnect() {
        if (!controllerConnected) return;
        controllerConnected = false;
        AccessibilityHealthGuard.onAccessibilityDisconnected();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || !controllerConnected) return;
        int type = event.getEventType();
        String packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            EmergencyAlertManager.handleAccessibilityWindow(this, packageName, root);
            CustomerMessageCallManager.handleAccessibilityWindow(this, packageName, root);
        }
        UssdSessionStore store = new UssdSessionStore(this);
        if (type == AccessibilityEvent.TYPE_VIEW_CLICKED && isCarrierPackage(packageName)
                && userCancelled(store, event)) {
            trace(store, "USER_CANCEL", "");
            endAttempt(store, "The user cancelled the USSD dialog on the phone before the route finished.");
            return;
        }
        // Ultra timing once the first menu is up; Turbo timing until then.
        handler.removeCallbacks(processTask);
        handler.postDelayed(processTask, store.firstMenuReady() ? ultraCoalesceMs : turboCoalesceMs);
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        UssdSessionStore store = new UssdSessionStore(this);
        if (ACTION_FORCE_CLOSE.equals(action)) {
            long sessionId = intent.getLongExtra("force_session_id", 0L);
            // Only the dialog of that session: a live session's dialog stays open.
            if (sessionId > 0L && sessionId == dialogSessionId) {
                trace(store, "FORCE_CLOSE", String.valueOf(sessionId));
                closeOwnDialog(sessionId);
            }
        } else if (ACTION_PROCESS_NOW.equals(action)) {
            long sessionId = intent.getLongExtra("process_session_id", 0L);
            if (sessionId > 0L && sessionId != store.sessionId() && !new PostResultCleanupStore(this).pending()) return;
            handler.removeCallbacks(processTask);
            handler.post(processTask);
        } else if (ACTION_REFRESH_TIMING.equals(action)) {
            loadTiming();
        }
    }

    private void loadTiming() {
        AppSettings settings = new AppSettings(this);
        turboCoalesceMs = UssdTurboPolicy.eventCoalesceMs(settings.ussdTurboMode());
        ultraCoalesceMs = settings.ussdEventCoalesceMs();
        typeToSendMs = settings.ussdTypeToSendDelayMs();
        menuWaitMs = settings.ussdMenuWaitTimeoutMs();
        missingWindowGraceMs = settings.ussdMissingWindowGraceMs();
    }

    private void process() {
        if (!controllerConnected) return;
        UssdSessionStore store = new UssdSessionStore(this);
        Screen screen = readScreen();
        String mode = store.mode();
        if (UssdSessionStore.MODE_RUN.equals(mode)) run(store, screen);
        else if (UssdSessionStore.MODE_TRAIN.equals(mode)) train(store, screen);
        if (new PostResultCleanupStore(this).pending()) cleanupSoon(0L);
    }

    // ---- RUN: a purchase along the prepared, calibrated route ----

    private void run(UssdSessionStore store, Screen screen) {
        PreparedUssdSession prepared = UssdPreparedSessionCache.get(store.sessionId());
        if (prepared == null || !onScreen(store, screen) || !carrierMovedOn(store, screen)) return;
        String phase = store.phase();
        int step = store.step();
        if ("WAIT_SMS".equals(phase)) {
            if (UssdConcurrencyPolicy.mayApplyMatchingLiveOutcome(store.mode(), phase,
                    store.finalSubmissionPending(), store.actionSubmittedAt())) result(store, prepared, screen.text, true);
            return;
        }
        // A popup before the final Send: the carrier ended the session.
        if (!screen.awaitsReply()) {
            result(store, prepared, screen.text, false);
            return;
        }
        int pre = prepared.preHints.size();
        if ("PRE_NUMBER".equals(phase) && step >= pre) {
            if (MenuMatcher.isNumberPrompt(screen.text)) {
                String number = PhoneNumbers.normalize(prepared.recipientNumber);
                answer(store, screen, number.isEmpty() ? prepared.recipientNumber : number, "POST_NUMBER", 0,
                        "", UssdSessionStore.KEYWORD_NONE, false);
            } else {
                noMatch(store, screen);
            }
            return;
        }
        boolean afterNumber = "POST_NUMBER".equals(phase);
        int absoluteStep = afterNumber ? pre + step : step;
        boolean last = afterNumber && step == prepared.postHints.size() - 1;
        String choice = provenChoice(prepared, screen.text, absoluteStep);
        if (!choice.isEmpty()) {
            store.clearNoMatchWait();
            answer(store, screen, choice, last ? "WAIT_SMS" : phase, step + 1, choice,
                    afterNumber ? UssdSessionStore.KEYWORD_POST_NUMBER : UssdSessionStore.KEYWORD_PRE_NUMBER, last);
        } else if (targetMissing(prepared, screen.text, absoluteStep)) {
            offerMissing(store, prepared);
        } else {
            noMatch(store, screen);
        }
    }

    /** The option the calibration evidence proves on this menu, or "". */
    private String provenChoice(PreparedUssdSession prepared, String screen, int absoluteStep) {
        VerifiedAdminRoutePackage admin = adminPackage(prepared);
        if (admin != null) return admin.provesCurrentMenu(screen, absoluteStep) ? admin.currentChoice(screen, absoluteStep) : "";
        String choice = MenuMatcher.currentOptionForEvidenceAdaptive(
                prepared.evidenceForAbsoluteStep(absoluteStep), screen, prepared.snapshots, absoluteStep);
        return MenuMatcher.hasOptionNumber(screen, choice) ? choice : "";
    }

    private boolean targetMissing(PreparedUssdSession prepared, String screen, int absoluteStep) {
        VerifiedAdminRoutePackage admin = adminPackage(prepared);
        if (admin != null) return admin.provesTargetMissing(screen, absoluteStep);
        return MenuMatcher.calibratedContextProvesTargetMissing(
                prepared.evidenceForAbsoluteStep(absoluteStep), screen, prepared.snapshots, absoluteStep);
    }

    /** The admin package behind a verified route, loaded once per session. */
    private VerifiedAdminRoutePackage adminPackage(PreparedUssdSession prepared) {
        if (!prepared.adminVerifiedRoute) return null;
        if (adminPackageSessionId != prepared.sessionId) {
            adminPackage = VerifiedAdminRoutePackage.load(this, prepared.offerSnapshot(), prepared.route);
            adminPackageSessionId = prepared.sessionId;
        }
        return adminPackage;
    }

    /**
     * The calibrated option is provably gone from this menu: the attempt ends without Send. A later
     * route or a borrow source takes the purchase over; without one the offer is reported missing.
     */
    private void offerMissing(UssdSessionStore store, PreparedUssdSession prepared) {
        AppDatabase db = AppDatabase.get(this);
        long sessionId = store.sessionId();
        Transaction tx = db.getTransaction(store.transactionId());
        String reason = routeName(prepared.route) + ": calibrated_offer_missing — the calibrated option is no longer on the Safaricom menu.";
        trace(store, "TARGET_MISSING", reason);
        closeOwnDialog(sessionId);
        if (tx != null) {
            Offer offer = db.getOffer(tx.offerId);
            if (OfferRouteSchedulePolicy.peekNextLocalRoute(this, offer, tx, reason) >= 0
                    || StrictBorrowPolicy.firstSource(offer, tx) >= 0) {
                TransactionEngine.markDefinitiveCarrierFailure(this, tx, reason);
            } else {
                TransactionEngine.markNoOffer(this, tx, "Offer was missing from the calibrated Safaricom menu on every trained route");
            }
        }
        if (store.sessionId() == sessionId) store.clear();
    }

    /** A carrier popup that ends the session, before or after the final Send. */
    private void result(UssdSessionStore store, PreparedUssdSession prepared, String text, boolean finalSent) {
        AppDatabase db = AppDatabase.get(this);
        long sessionId = store.sessionId();
        Transaction tx = db.getTransaction(store.transactionId());
        trace(store, finalSent ? "FINAL_POPUP" : "CARRIER_POPUP", text);
        if (tx != null) {
            if (AlreadyRecommendedPolicy.isAuthoritativeLiveOutcome(prepared.openingCode, text)) {
                TransactionEngine.markAlreadyRecommended(this, tx, text);
            } else if (MpesaParser.isInvalidRecipientFailure(text)) {
                TransactionEngine.markInvalid(this, tx, text);
            } else if (!finalSent) {
                TransactionEngine.markDefinitiveCarrierFailure(this, tx, text);
            } else if (PostResultPolicy.looksLikePurchaseResult(text, prepared.recipientNumber)) {
                TransactionEngine.markSuccessFromPopup(this, tx, text);
            } else if (PostResultPolicy.isBenignPostSubmissionWaitPopup(text)) {
                TransactionEngine.markSubmitted(this, tx);
            } else if (PostResultPolicy.isBenignTelephonyApplicationError(text)) {
                TransactionEngine.markFinalClickUnproven(this, tx, "Safaricom's reply to the final Send was a telephony application error.");
            } else if (MenuMatcher.isTerminalFailure(text) || MpesaParser.isStrongFailure(text)) {
                TransactionEngine.markError(this, tx, text);
            } else {
                TransactionEngine.markAmbiguousFinalFailed(this, tx, "Safaricom's reply to the final Send was not recognised: " + text);
            }
        }
        // The popup ends this route; a session the engine kept waits for its SMS as a cleanup.
        if (store.sessionId() == sessionId) {
            Transaction now = tx == null ? null : db.getTransaction(tx.id);
            if (now != null && now.status == TransactionStatus.SUBMITTED) {
                new PostResultCleanupStore(this).begin(now.id, now.recipientNumber, now.offerId, now.routeAttempt, now.submittedAt);
            }
            store.clear();
        }
        closeOwnDialog(sessionId);
    }

    // ---- TRAIN: calibration of one offer route ----

    private void train(UssdSessionStore store, Screen screen) {
        if (!onScreen(store, screen)) return;
        String key = MenuMatcher.clean(MenuMatcher.safaricomMenuOnly(screen.text));
        if (store.trainingWaitingForSameScreen(key) || !carrierMovedOn(store, screen)) return;
        Offer offer = AppDatabase.get(this).getOffer(store.offerId());
        String code = offer == null ? "" : offer.routeCode(store.route());
        if (code == null || code.trim().isEmpty()) {
            failTraining(store, "Calibration stopped: the offer route is no longer set.");
            return;
        }
        if (!screen.awaitsReply()) {
            failTraining(store, "Calibration stopped: Safaricom replied \"" + screen.text + "\" before the final choice.");
            return;
        }
        List<String> pre = UssdTemplate.hintsBeforeNumber(code);
        List<String> post = UssdTemplate.hintsAfterNumber(code);
        String phase = store.phase();
        int step = store.step();
        if ("PRE_NUMBER".equals(phase) && step >= pre.size()) {
            if (!MenuMatcher.isNumberPrompt(screen.text)) {
                failTraining(store, "Calibration stopped: the customer-number prompt did not follow the menu steps of " + code + ": " + screen.text);
                return;
            }
            store.advanceTrainingNumberDirect(screen.text, key);
            answer(store, screen, UssdTemplate.CALIBRATION_NUMBER, store.phase(), store.step(), "", UssdSessionStore.KEYWORD_NONE, false);
            return;
        }
        boolean afterNumber = "POST_NUMBER".equals(phase);
        List<String> hints = afterNumber ? post : pre;
        String hint = step < hints.size() ? hints.get(step) : "";
        String label = MenuMatcher.runtimeOptions(screen.text).get(hint);
        if (label == null) {
            failTraining(store, "Calibration stopped: option " + hint + " of " + code + " is not on this Safaricom menu: " + screen.text);
            return;
        }
        String evidence = MenuMatcher.exactChoiceEvidence(hint, label, screen.text, (afterNumber ? pre.size() : 0) + step);
        if (afterNumber && step == post.size() - 1) {
            // The final choice is recorded, never pressed.
            store.advanceTrainingFinalDirect(evidence, screen.text);
            saveTraining(store, code);
            return;
        }
        if (afterNumber) store.advanceTrainingPostDirect(evidence, screen.text, key);
        else store.advanceTrainingPreDirect(evidence, screen.text, key);
        answer(store, screen, hint, store.phase(), store.step(), "", UssdSessionStore.KEYWORD_NONE, false);
    }

    private void saveTraining(UssdSessionStore store, String code) {
        String pre = store.training();
        String post = store.trainingPost();
        String snapshots = store.snapshots();
        if (!Offer.calibrationComplete(code, pre, post, snapshots)) {
            CalibrationRouteReconstructor.Result rebuilt = CalibrationRouteReconstructor.reconstruct(code, snapshots);
            if (!rebuilt.complete) {
                failTraining(store, "Calibration could not bind " + code + " to the Safaricom menus: " + rebuilt.reason);
                return;
            }
            pre = rebuilt.pre;
            post = rebuilt.post;
        }
        AppDatabase.get(this).saveRouteTraining(store.offerId(), store.route(), pre, post, MenuMatcher.safaricomSnapshotsOnly(snapshots));
        trace(store, "TRAINING_SAVED", code);
        endTraining(store);
    }

    private void failTraining(UssdSessionStore store, String reason) {
        CalibrationDiagnostics.record(this, reason);
        trace(store, "TRAINING_FAILED", reason);
        endTraining(store);
    }

    private void endTraining(UssdSessionStore store) {
        long sessionId = store.sessionId();
        store.clear();
        UssdWakeController.releaseAll();
        closeOwnDialog(sessionId);
        AppEvents.notifyChanged(this);
        sendBroadcast(new Intent(ACTION_TRAINING_DONE).setPackage(getPackageName()));
    }

    // ---- Both modes: the screen, the reply, the end of an attempt ----

    /** Notes the carrier window for the live session; false while there is no screen to answer. */
    private boolean onScreen(UssdSessionStore store, Screen screen) {
        long sessionId = store.sessionId();
        // The window this service has just closed is on its way out, not the session's next screen.
        if (screen != null && screen.identity().equals(closedIdentity)) return false;
        if (screen == null) {
            if (store.windowSeen()) {
                store.beginWindowMissing();
                handler.removeCallbacksAndMessages(WINDOW_MISSING);
                handler.postAtTime(() -> {
                    UssdSessionStore now = new UssdSessionStore(this);
                    if (now.sessionId() == sessionId && now.windowMissingSince() > 0L && readScreen() == null) {
                        endAttempt(now, "The USSD window closed before the route finished.");
                    }
                }, WINDOW_MISSING, SystemClock.uptimeMillis() + missingWindowGraceMs);
            }
            return false;
        }
        store.markWindowSeen();
        store.markActiveWindowId(screen.windowId);
        dialogSessionId = sessionId;
        if (screen.running()) return false;
        if (!store.firstMenuReady()) {
            store.markFirstMenuReady(screen.identity());
            UssdExpressLane.firstMenuReady(sessionId, System.currentTimeMillis());
            trace(store, "FIRST_MENU_READY", "");
        }
        return true;
    }

    /**
     * False while the pending reply's own screen shows. Once the carrier has moved on, a sent reply
     * is committed (phase and step move on) and an unsent one is dropped.
     */
    private static boolean carrierMovedOn(UssdSessionStore store, Screen screen) {
        if (!store.actionPending()) return true;
        if (screen.identity().equals(store.actionSourceIdentity())) return false;
        if (store.actionSubmittedAt() > 0L) store.commitPendingAction();
        else store.clearPendingAction();
        return true;
    }

    /** A menu that proves nothing: wait for it to change, then end the attempt without Send. */
    private void noMatch(UssdSessionStore store, Screen screen) {
        String identity = screen.identity();
        if (identity.equals(store.noMatchIdentity())) return;
        store.beginNoMatchWait(identity);
        trace(store, "NO_MATCH", screen.text);
        long sessionId = store.sessionId();
        handler.removeCallbacksAndMessages(NO_MATCH);
        handler.postAtTime(() -> {
            UssdSessionStore now = new UssdSessionStore(this);
            Screen current = readScreen();
            if (now.sessionId() != sessionId || !identity.equals(now.noMatchIdentity())
                    || current == null || !identity.equals(current.identity())) return;
            endAttempt(now, "The Safaricom menu did not show the calibrated route; the attempt ended without Send.");
        }, NO_MATCH, SystemClock.uptimeMillis() + menuWaitMs);
    }

    private void answer(UssdSessionStore store, Screen screen, String value, String nextPhase, int nextStep,
                        String keyword, int bucket, boolean finalSend) {
        store.beginAction(screen.identity(), value, nextPhase, nextStep, keyword, bucket);
        store.noteActionInputReady();
        trace(store, "ACTION_PREPARED", nextPhase + " " + nextStep);
        type(store.sessionId(), screen, value, finalSend);
    }

    /** Writes the reply into the dialog's field, then reads it back before Send. */
    private void type(long sessionId, Screen screen, String value, boolean finalSend) {
        new UssdSessionStore(this).markDirectInputAttempt();
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
        screen.input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
        handler.postDelayed(() -> verifyAndSend(sessionId, screen, value, finalSend),
                Math.max(UssdUltraReadbackPolicy.probeDelayMs(value, 0), typeToSendMs));
    }

    private void verifyAndSend(long sessionId, Screen screen, String value, boolean finalSend) {
        UssdSessionStore store = new UssdSessionStore(this);
        if (!isLive(store, sessionId) || !store.actionPending() || store.actionSubmittedAt() > 0L
                || !screen.identity().equals(store.actionSourceIdentity())) return;
        boolean present = screen.input.refresh();
        boolean valueStable = present && value.equals(text(screen.input));
        if (valueStable) store.markActionInputVerified(screen.fieldSignature());
        if (!UssdInputVerificationPolicy.mayAuthorizeSend(present, valueStable, store.actionSubmitInFlightAt() <= 0L,
                true, true, true, store.actionInputVerifiedAt() > 0L, false, false, store.actionInputTransport())) {
            // A window that is gone is handled by the missing-window check.
            if (!present) return;
            if (store.actionInputAttempts() < MAX_INPUT_ATTEMPTS) {
                handler.postDelayed(() -> {
                    if (isLive(new UssdSessionStore(this), sessionId)) type(sessionId, screen, value, finalSend);
                }, UssdUltraReadbackPolicy.fallbackAfterMs(value));
            } else {
                endAttempt(store, "The reply could not be written into the USSD dialog.");
            }
            return;
        }
        // The final Send is recorded before it is pressed.
        if (finalSend) TransactionEngine.markFinalActionIssued(this, store.transactionId(), System.currentTimeMillis());
        store.markSubmitGestureInFlight();
        if (screen.positive.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            store.markActionSubmitted();
            trace(store, "SEND_CLICK_ACCEPTED", "");
        } else {
            store.clearSubmitGestureInFlight();
        }
    }

    private boolean isLive(UssdSessionStore store, long sessionId) {
        if (UssdSessionStore.MODE_TRAIN.equals(store.mode())) return store.sessionId() == sessionId;
        return UssdEpochGuard.isCurrent(this, sessionId);
    }

    /**
     * The attempt ends before its result: the user cancelled, the window went away, the menu proved
     * nothing or the reply could not be written. Calibration fails; a purchase keeps a held proof
     * of submission, waits Pending for review after the user's Cancel, or goes back to its route
     * or the next backup.
     */
    private void endAttempt(UssdSessionStore store, String reason) {
        String mode = store.mode();
        if (UssdSessionStore.MODE_TRAIN.equals(mode)) {
            failTraining(store, "Calibration stopped: " + reason);
            return;
        }
        if (!UssdSessionStore.MODE_RUN.equals(mode)) return;
        long sessionId = store.sessionId();
        Transaction tx = AppDatabase.get(this).getTransaction(store.transactionId());
        String phase = store.phase();
        boolean proofHeld = "WAIT_SMS".equals(phase);
        boolean finalClicked = store.finalSubmissionPending() && store.actionSubmittedAt() > 0L;
        boolean halfway = UssdHangFallbackPolicy.halfwayBeforeFinal(store.firstMenuReady(), phase, store.step(),
                store.actionPending(), store.actionSubmittedAt(), store.finalSubmissionPending(), store.actionSubmitInFlightAt());
        int interruption = UssdCallInterruptionPolicy.action(true, PhoneCallGuard.isVoiceCallActive(this), proofHeld, finalClicked);
        trace(store, "ATTEMPT_ENDED", reason);
        closeOwnDialog(sessionId);
        store.clear();
        if (tx == null) return;
        PostResultCleanupStore cleanup = new PostResultCleanupStore(this);
        if (proofHeld) {
            TransactionEngine.markSubmitted(this, tx);
            cleanup.begin(tx.id, tx.recipientNumber, tx.offerId, tx.routeAttempt, System.currentTimeMillis());
        } else if (finalClicked) {
            TransactionEngine.markFinalClickUnproven(this, tx, reason);
            TransactionProcessorService.kickAfterUssdCloses(this);
        } else if (PendingRecoveryPolicy.requiresExplicitReview(reason)) {
            tx.status = TransactionStatus.PENDING;
            tx.reason = reason;
            PendingRecoveryPolicy.markReview(tx);
            AppDatabase.get(this).updateTransaction(tx);
            AppEvents.notifyChanged(this);
            TransactionProcessorService.kickAfterUssdCloses(this);
        } else if (interruption == UssdCallInterruptionPolicy.RETRY_SAME_ROUTE || !halfway) {
            if (!TransactionProcessorService.retryStalledCurrentRoute(this, tx.id, reason)) TransactionProcessorService.fallback(this, tx.id, reason);
        } else {
            cleanup.begin(tx.id, tx.recipientNumber, tx.offerId, tx.routeAttempt, 0L);
            if (!TransactionProcessorService.prepareStalledRouteAfterCarrierClose(this, tx.id, reason)) TransactionProcessorService.fallback(this, tx.id, reason);
        }
        cleanupSoon(0L);
    }

    private boolean userCancelled(UssdSessionStore store, AccessibilityEvent event) {
        String mode = store.mode();
        if (!UssdSessionStore.MODE_RUN.equals(mode) && !UssdSessionStore.MODE_TRAIN.equals(mode)) return false;
        StringBuilder label = new StringBuilder();
        for (CharSequence part : event.getText()) label.append(part).append(' ');
        if (!UssdCancelPolicy.explicitCancelLabel(label.toString())) return false;
        int window = event.getWindowId();
        // The click may come from a screen this service has not read yet: the window on screen counts.
        Screen screen = readScreen();
        return !UssdCancelPolicy.recentlyProgrammatic(SystemClock.uptimeMillis(), lastCloseAt, window,
                closedWindowId, closedSessionId, store.sessionId())
                && UssdCancelPolicy.belongsToActiveWindow(window, screen != null ? screen.windowId : store.activeWindowId());
    }

    /** Closes the carrier window this service owns: OK on a popup, Cancel on a menu, else Back. */
    private void closeOwnDialog(long sessionId) {
        dialogSessionId = 0L;
        Screen screen = readScreen();
        if (screen == null) return;
        lastCloseAt = SystemClock.uptimeMillis();
        closedWindowId = screen.windowId;
        closedIdentity = screen.identity();
        closedSessionId = sessionId;
        AccessibilityNodeInfo button = screen.awaitsReply() ? screen.negative
                : screen.positive != null ? screen.positive : screen.negative;
        if (button == null || !button.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    // ---- After a result: the carrier window must be gone before the queue goes on ----

    private void cleanupSoon(long delayMs) {
        handler.removeCallbacks(cleanupTask);
        handler.postDelayed(cleanupTask, delayMs);
    }

    private void cleanUpAfterResult() {
        PostResultCleanupStore cleanup = new PostResultCleanupStore(this);
        UssdSessionStore store = new UssdSessionStore(this);
        if (!controllerConnected || !cleanup.pending()
                || !PostResultOwnershipPolicy.mayControlCarrierWindow(cleanup.transactionId(), store.mode(), store.transactionId())) return;
        Screen screen = readScreen();
        long now = SystemClock.uptimeMillis();
        if (screen != null) {
            absentSince = 0L;
            cleanup.recordPresent();
            if (!screen.running()) {
                if (!cleanup.popupSeen()) cleanup.markPopupSeen();
                closeOwnDialog(0L);
                cleanup.markDismissed();
            }
        } else {
            if (absentSince <= 0L) absentSince = now;
            int reads = cleanup.recordAbsent(true);
            if (PostResultPolicy.confirmsWindowAbsent(true, now - absentSince, reads, cleanup.dismissedAt() > 0L)) {
                finishCleanup(cleanup);
                return;
            }
        }
        if (cleanup.ageMs() > PostResultPolicy.CLOSE_RETRY_LIMIT_MS) {
            finishCleanup(cleanup);
        } else {
            cleanupSoon(PostResultPolicy.SCREEN_WAKE_RETRY_MS);
        }
    }

    private void finishCleanup(PostResultCleanupStore cleanup) {
        absentSince = 0L;
        cleanup.clearIfOwned(cleanup.transactionId());
        TransactionProcessorService.kickAfterUssdCloses(this);
    }

    // ---- Reading the dialog ----

    /** What the carrier's dialog shows now. */
    private static final class Screen {
        final int windowId;
        String text = "";
        AccessibilityNodeInfo input;
        AccessibilityNodeInfo positive;
        AccessibilityNodeInfo negative;

        Screen(int windowId) { this.windowId = windowId; }

        boolean awaitsReply() { return input != null && positive != null; }

        /** The "USSD code running…" window between screens: no buttons. */
        boolean running() { return positive == null && negative == null; }

        String identity() { return windowId + ":" + text.hashCode(); }

        String fieldSignature() { return windowId + ":" + input.getViewIdResourceName(); }
    }

    private Screen readScreen() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (!isCarrierDialog(root)) {
            root = null;
            List<AccessibilityWindowInfo> windows = getWindows();
            for (int i = 0; windows != null && i < windows.size() && root == null; i++) {
                AccessibilityNodeInfo candidate = windows.get(i).getRoot();
                if (isCarrierDialog(candidate)) root = candidate;
            }
        }
        if (root == null) return null;
        Screen screen = new Screen(root.getWindowId());
        StringBuilder text = new StringBuilder();
        collect(root, screen, text);
        screen.text = text.toString().trim();
        return screen;
    }

    private static void collect(AccessibilityNodeInfo node, Screen screen, StringBuilder text) {
        if (node == null || !node.isVisibleToUser()) return;
        String className = node.getClassName() == null ? "" : node.getClassName().toString();
        String label = text(node);
        String id = node.getViewIdResourceName() == null ? "" : node.getViewIdResourceName();
        if (node.isEditable() || className.endsWith("EditText")) {
            if (screen.input == null) screen.input = node;
        } else if (className.endsWith("Button") || (node.isClickable() && !label.isEmpty())) {
            if (id.endsWith(":id/button2") || UssdCancelPolicy.explicitCancelLabel(label)) screen.negative = node;
            else if (screen.positive == null) screen.positive = node;
        } else if (!label.isEmpty()) {
            text.append(label).append('\n');
        }
        for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), screen, text);
    }

    private static boolean isCarrierDialog(AccessibilityNodeInfo root) {
        return root != null && root.getPackageName() != null && isCarrierPackage(root.getPackageName().toString());
    }

    /** The phone app that shows USSD dialogs ("com.android.phone" and its vendor variants). */
    private static boolean isCarrierPackage(String packageName) {
        String name = packageName.toLowerCase(Locale.ROOT);
        return name.contains("phone") || name.contains("telephony");
    }

    private static String text(AccessibilityNodeInfo node) {
        return node.getText() == null ? "" : node.getText().toString().trim();
    }

    private static String routeName(int route) {
        return route == 1 ? "Backup 1" : route == 2 ? "Backup 2" : "Main USSD";
    }

    private void trace(UssdSessionStore store, String event, String detail) {
        UssdTraceLog.record(this, store.sessionId(), store.transactionId(), store.phase(), event, detail);
    }
}
