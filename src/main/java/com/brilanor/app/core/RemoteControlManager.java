/*
 * Runs a background loop that pulls queued controller commands from the account server, applies
 * each one to the local database, settings and services, and reports the outcome back. Each
 * outcome is also kept in a small on-device ledger, and a snapshot of the phone's state is
 * uploaded afterwards. A single-thread scheduled executor drives runOnce every POLL_MS and again
 * whenever a network becomes available; the BUSY flag keeps a poll and a requested publish from
 * overlapping, and all work pauses while a live USSD runtime is active. applyAndReport sends each
 * command to one apply method, which fills a result object or throws: IllegalArgumentException and
 * SecurityException become REJECTED, anything else FAILED. State uploads are throttled by a change
 * serial and a 30 second interval, and offer imports arrive as begin, chunk and commit commands
 * that stage base64 parts in the cache directory.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.AirtimeCard;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.AirtimeLoadService;
import com.brilanor.app.service.SambazaService;
import com.brilanor.app.service.SubscriptionPaymentService;
import com.brilanor.app.service.TransactionProcessorService;
import com.brilanor.app.ui.AuthActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls Bingwa Controller commands from the account server, applies them on
 * this phone, reports each result and publishes this phone's state.
 */
public final class RemoteControlManager {
    /**
     * Delay between the end of one poll and the start of the next; because scheduleWithFixedDelay
     * is used, a slow poll pushes the next one back instead of letting runs pile up.
     */
    private static final long POLL_MS = 300L;
    /**
     * Longest gap between state uploads when nothing is known to have changed; publishStateIfDue
     * skips an unforced, unchanged publish until this many milliseconds have passed since the last
     * success.
     */
    private static final long STATE_PUBLISH_MS = 30_000L;
    /**
     * Preferences file for the command ledger: one "cmd_" + id entry per remembered command, plus
     * a comma-joined list of ids under LEDGER_INDEX, newest first.
     */
    private static final String LEDGER_PREF = "bexpress_remote_command_ledger";
    private static final String LEDGER_INDEX = "index";
    /**
     * Makes start effective once per process; later calls return before creating another executor
     * or network callback.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    /**
     * Held for the whole of a poll or a requested publish and always released in a finally block,
     * so a failed run can never leave it stuck.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * Lets at most one requested publish wait in the executor queue; further requests only bump
     * the serial, which the waiting task reads when it finally runs.
     */
    private static final AtomicBoolean STATE_WAKE_QUEUED = new AtomicBoolean(false);
    /**
     * Bumped by every requestStatePublish; a successful upload stores the value it read in
     * lastPublishedSerial, so a difference means state changed since. It starts at 1 against 0, so
     * the very first check always counts as changed.
     */
    private static final AtomicLong STATE_CHANGE_SERIAL = new AtomicLong(1L);
    /**
     * Assigned once by start; requestStatePublish and the network callback treat null as not
     * started and do nothing.
     */
    private static ScheduledExecutorService worker;
    /**
     * Written on the worker thread and read by callers of requestStatePublish, so volatile keeps
     * the values visible across threads.
     */
    private static volatile long lastPublishedSerial = 0L;
    /**
     * Setting this to 0 makes the 30 second interval check pass at once; requestStatePublish and
     * applyAndReport use that to force an early upload.
     */
    private static volatile long lastStatePublishAt = 0L;

    /**
     * Whitelist of settings keys that UPDATE_PREFERENCES may write and that buildState copies into
     * the state's "preferences" section; a patch naming any other key is rejected as a whole.
     */
    private static final Set<String> REMOTE_PREF_KEYS = new HashSet<>(Arrays.asList(
            "mpesa_source_sim", "mpesa_received_money", "mpesa_till_payments", "mpesa_paybill_payments",
            "midnight_retry_enabled", "midnight_retry_excluded_amounts", "midnight_cleanup_enabled",
            "keep_screen_awake", "ussd_turbo_mode",
            "ussd_ultra_turbo_mode", "ussd_initial_dial_ms", "ussd_ui_settle_ms",
            "ussd_session_timeout_ms", "ussd_network_retry", "ussd_network_retry_attempts",
            "ussd_inline_retries", "ussd_inline_retry_delay_ms",
            "failure_retry_enabled", "failure_retry_seconds", "failure_retry_attempts",
            "auto_failed_sms", "failed_message", "auto_error_sms", "error_assistance_message",
            "auto_unmatched_sms", "unmatched_message", "auto_already_sms", "already_message",
            "auto_success_sms", "success_message", "auto_save_mpesa_contacts",
            "call_before_success_sms", "call_before_failed_sms", "call_before_error_sms",
            "call_before_unmatched_sms", "call_before_already_sms",
            "customer_be_chat_enabled", "customer_be_chat_sim_slot",
            "emergency_enabled", "emergency_number", "emergency_min_airtime",
            "emergency_min_battery", "emergency_max_failures", "emergency_min_subscription_days",
            "emergency_sim_slot", "subscription_expiry_at"));

    /**
     * Static utility; no instances.
     */
    private RemoteControlManager() {}

    /**
     * Creates the daemon worker, starts polling 100 ms later, and registers a default-network
     * callback that triggers an extra poll as soon as connectivity returns. A null context or a
     * second call does nothing. Only the application context is captured, so the long-lived tasks
     * keep no reference to a shorter-lived context. Any failure while registering the callback is
     * swallowed, so fixed-delay polling keeps running even without it.
     */
    public static void start(Context context) {
        if (context == null || !STARTED.compareAndSet(false, true)) return;
        final Context app = context.getApplicationContext();
        // A daemon thread does not keep the process alive, and a priority one below normal keeps
        // this background work behind foreground threads.
        worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "BExpressRemoteControl");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
        worker.scheduleWithFixedDelay(() -> runOnce(app), 100L, POLL_MS, TimeUnit.MILLISECONDS);
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) {
                        ScheduledExecutorService current = worker;
                        // The extra poll is queued on the same single thread, so it runs only
                        // after the current task finishes; after shutdown nothing is queued, which
                        // avoids a rejected-execution error.
                        if (current != null && !current.isShutdown()) current.execute(() -> runOnce(app));
                    }
                });
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Marks the state as changed and queues at most one publish on the worker. The serial bump and
     * the timestamp reset happen even when the context is null or the worker has not started, so
     * the next scheduled poll still publishes. While a USSD runtime is live nothing is queued, but
     * the changed serial makes the next poll after it ends publish anyway.
     */
    public static void requestStatePublish(Context context) {
        STATE_CHANGE_SERIAL.incrementAndGet();
        lastStatePublishAt = 0L;
        if (context == null) return;
        ScheduledExecutorService current = worker;
        if (current == null) return;
        final Context app = context.getApplicationContext();
        // Skipping when a wake is already queued is safe because the queued task reads the latest
        // serial when it runs.
        if (UssdLaunchPriorityWindow.isAnyLiveRuntime(app) || !STATE_WAKE_QUEUED.compareAndSet(false, true)) return;
        current.execute(() -> {
            try {
                // The runtime is checked again when the task actually runs, because a USSD session
                // may have started while it waited in the queue.
                if (!UssdLaunchPriorityWindow.isAnyLiveRuntime(app) && BUSY.compareAndSet(false, true)) {
                    try { publishStateIfDue(app, false); } finally { BUSY.set(false); }
                }
            } finally {
                // Cleared even if the publish throws, so later requests can queue a new wake.
                STATE_WAKE_QUEUED.set(false);
            }
        });
    }

    /**
     * One poll cycle. It returns at once unless the server is configured, a user is logged in,
     * internet is reported, no USSD runtime is live, and BUSY can be taken. Commands are applied
     * in the order the server lists them, then state is published if due. Every Throwable is
     * caught: with scheduleWithFixedDelay, an exception escaping the task would cancel all later
     * polls.
     */
    private static void runOnce(Context context) {
        if (!AccountApi.configured()
                || !new AccountSession(context).loggedIn()
                || !NetworkState.hasInternetCapability(context)
                || UssdLaunchPriorityWindow.isAnyLiveRuntime(context)
                || !BUSY.compareAndSet(false, true)) return;
        try {
            AccountApi api = new AccountApi(context);
            JSONObject commands = api.remoteCommands(10);
            // A missing or non-array "commands" value applies nothing, but the state publish below
            // still runs.
            JSONArray array = commands.optJSONArray("commands");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject command = array.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, and the rest of the batch is
                    // still processed.
                    if (command != null) applyAndReport(context, api, command);
                }
            }
            publishStateIfDue(context, false);
        } catch (Throwable ignored) {
        } finally {
            BUSY.set(false);
        }
    }

    /**
     * Applies one command at most once per remembered id. A command without an id is dropped
     * without any report. If the ledger already holds an outcome, that stored status and result
     * are reported again and nothing is re-run, so a command redelivered after a lost report is
     * not applied twice. A stored entry without a status is reported as APPLIED.
     */
    private static void applyAndReport(Context context, AccountApi api, JSONObject command) {
        String commandId = command.optString("id", "");
        if (commandId.isEmpty()) return;
        JSONObject previous = rememberedResult(context, commandId);
        if (previous != null) {
            try {
                api.reportRemoteCommand(commandId,
                        previous.optString("status", "APPLIED"),
                        previous.optJSONObject("result"));
            } catch (Throwable ignored) {}
            return;
        }

        // Status stays APPLIED unless the default branch or an exception changes it; type is
        // declared here so it is still readable after the try, to decide on the state publish.
        String status = "APPLIED";
        String type = "";
        JSONObject result = new JSONObject();
        try {
            // Types match without regard to case or surrounding spaces, so " queue_all_pending "
            // is handled as QUEUE_ALL_PENDING.
            type = command.optString("type", "").trim().toUpperCase(Locale.ROOT);
            JSONObject payload = command.optJSONObject("payload");
            // A missing payload becomes an empty object, so the apply methods can call opt methods
            // without null checks and fall back to their own defaults.
            if (payload == null) payload = new JSONObject();
            // The command id is added to the payload so applyBuy can tag the transaction it
            // creates; if the put fails, the command still runs without the tag.
            try { payload.put("_commandId", commandId); } catch (Throwable ignored) {}
            switch (type) {
                case "QUEUE_ALL_PENDING": applyQueueAllPending(context, result); break;
                case "CLEAR_HISTORY": applyClearHistory(context, payload, result); break;
                case "RETRY_TRANSACTION": applyRetry(context, payload, result); break;
                case "DELETE_TRANSACTION": applyDeleteTransaction(context, payload, result); break;
                case "BUY_FOR_CUSTOMER": applyBuy(context, payload, result); break;
                case "SAVE_OFFER": applySaveOffer(context, payload, result); break;
                case "DELETE_OFFER": applyDeleteOffer(context, payload, result); break;
                case "CALIBRATE_ROUTE": applyCalibrateRoute(context, payload, result); break;
                case "GET_ROUTE_TRAINING": applyGetRouteTraining(context, payload, result); break;
                case "UPDATE_SETTINGS": applySettings(context, payload, result); break;
                case "UPDATE_PREFERENCES": applyPreferencePatch(context, payload, result); break;
                case "UPDATE_OFFER_ROUTES": applyOfferRoutes(context, payload, result); break;
                case "OFFER_IMPORT_BEGIN": applyOfferImportBegin(context, payload, result); break;
                case "OFFER_IMPORT_CHUNK": applyOfferImportChunk(context, payload, result); break;
                case "OFFER_IMPORT_COMMIT": applyOfferImportCommit(context, payload, result); break;
                case "VERIFY_ADMIN_BE_CODE": applyVerifyAdminBeCode(context, payload, result); break;
                case "BLACKLIST_ADD": applyBlacklistAdd(context, payload, result); break;
                case "BLACKLIST_REMOVE": applyBlacklistRemove(context, payload, result); break;
                case "AIRTIME_REFRESH": applyAirtimeRefresh(context, payload, result); break;
                case "AIRTIME_ADD_CARDS": applyAirtimeAddCards(context, payload, result); break;
                case "AIRTIME_RETRY_CARD": applyAirtimeRetryCard(context, payload, result); break;
                case "AIRTIME_DELETE_CARD": applyAirtimeDeleteCard(context, payload, result); break;
                case "AIRTIME_CLEAR": applyAirtimeClear(context, result); break;
                case "AIRTIME_LOAD_ALL": applyAirtimeLoadAll(context, result); break;
                case "SUBSCRIBE": applySubscribe(context, payload, result); break;
                case "SAMBAZA_SEND": applySambazaSend(context, payload, result); break;
                case "SAMBAZA_SAVE_FAVORITE": applySambazaSaveFavorite(context, payload, result); break;
                case "SAMBAZA_DELETE_FAVORITE": applySambazaDeleteFavorite(context, payload, result); break;
                case "RUN_SMS_RECOVERY": applySmsRecovery(context, result); break;
                case "CHECK_EMERGENCY": applyEmergencyCheck(context, result); break;
                case "BACKUP_NOW": applyBackupNow(context, result); break;
                case "LOGOUT_MAIN": applyLogoutMain(context, result); break;
                case "SET_AUTOMATION": applyAutomation(context, payload, result); break;
                default:
                    status = "REJECTED";
                    put(result, "message", "Unsupported controller command");
                    break;
            }
        } catch (IllegalArgumentException | SecurityException error) {
            status = "REJECTED";
            put(result, "message", cleanMessage(error));
        } catch (Throwable error) {
            status = "FAILED";
            put(result, "message", cleanMessage(error));
        }
        // The outcome is written to the ledger before the report is sent, so a crash or a failed
        // report after this point still stops the command from being applied again.
        rememberResult(context, commandId, status, result);
        // Import begin and chunk commands only stage cache files, so they skip the forced publish;
        // all other commands, including a rejected or failed one, trigger an immediate upload.
        boolean offerImport = "OFFER_IMPORT_BEGIN".equals(type) || "OFFER_IMPORT_CHUNK".equals(type);
        if (!offerImport) {
            lastStatePublishAt = 0L;
            publishStateIfDue(context, true);
        }
        // A failed report is ignored here; when the server delivers the command again, the ledger
        // branch above reports the stored outcome.
        try {
            api.reportRemoteCommand(commandId, status, result);
        } catch (Throwable ignored) {}
    }

    /**
     * Creates one purchase transaction for a stored offer. Checks run in this order: a valid
     * number, not blacklisted, an active offer, an unchanged price when expectedPrice is sent, and
     * a Normal or Advanced tier. Any failure throws IllegalArgumentException, so the command is
     * REJECTED. Neither SPECIAL offers nor inactive offers can be bought this way.
     */
    private static void applyBuy(Context context, JSONObject payload, JSONObject out) {
        String number = PhoneNumbers.normalize(payload.optString("recipientNumber", ""));
        long offerId = payload.optLong("offerId", 0L);
        if (number.isEmpty()) throw new IllegalArgumentException("Enter a valid Kenyan mobile number");
        AppDatabase db = AppDatabase.get(context);
        if (db.isBlacklisted(number)) throw new IllegalArgumentException("Purchase blocked: this number is blacklisted");
        Offer offer = db.getOffer(offerId);
        if (offer == null || !offer.active) throw new IllegalArgumentException("The selected offer is no longer active");
        // Prices are compared within 0.001: an expected 50.0 against a stored 50.0004 passes,
        // while 50.01 is rejected so the controller must refresh first.
        if (payload.has("expectedPrice")
                && Math.abs(payload.optDouble("expectedPrice", offer.price) - offer.price) > 0.001) {
            throw new IllegalArgumentException("The selected offer price changed on the main phone. Refresh before buying.");
        }
        if (!"NORMAL".equals(offer.tier) && !"ADVANCED".equals(offer.tier)) {
            throw new IllegalArgumentException("Direct Buy supports Normal and Advanced offers");
        }
        String commandId = payload.optString("_commandId", "");
        // The marker is stored as the transaction's M-Pesa message text, which lets the lookup
        // below find a transaction already created for the same command id even if the ledger
        // entry was lost.
        String marker = commandId.isEmpty() ? "Direct purchase requested from BExpress Controller"
                : "BExpress Controller command " + commandId;
        // A duplicate is not an error: the command is reported APPLIED with an explanatory message
        // and no transaction id.
        if (db.hasTransactionForMpesaMessage(marker)) {
            put(out, "message", "This controller purchase command was already created on the main phone");
            return;
        }
        Transaction tx = new Transaction();
        tx.offerId = offer.id;
        tx.payerName = "Remote purchase";
        tx.payerNumber = number;
        tx.recipientNumber = number;
        tx.amount = offer.price;
        AppSettings settings = new AppSettings(context);
        // When purchases may run now, the transaction is QUEUED and the processor is started;
        // otherwise it is saved as PENDING, with a reason that depends on whether automation is
        // switched on.
        boolean queue = SubscriptionGuard.mayRunPurchases(context);
        tx.status = queue ? TransactionStatus.QUEUED : TransactionStatus.PENDING;
        tx.reason = queue
                ? "Waiting in transaction queue • requested from BExpress Controller"
                : settings.enabled()
                ? "Pending — subscription is inactive. Subscribe, then Retry"
                : "Pending — BExpress Controller request received while USSD automation is OFF";
        // Pending purchases are marked as off-hold so that a later QUEUE_ALL_PENDING can pick them
        // up; buildState also counts such transactions.
        if (!queue) PendingRecoveryPolicy.markOffHold(tx);
        tx.mpesaMessage = marker;
        long id = db.insertTransaction(tx);
        if (queue) TransactionProcessorService.kick(context);
        AppEvents.notifyChanged(context);
        put(out, "message", queue ? "Transaction queued on main phone"
                : "Transaction saved as Pending on main phone");
        put(out, "transactionId", id);
    }

    /**
     * Delegates to TransactionEngine, which reports refusals as text. A message containing "cannot
     * be retried" or "not found", in any case, becomes a REJECTED outcome; any other text, or the
     * default when the engine returns null, counts as success.
     */
    private static void applyRetry(Context context, JSONObject payload, JSONObject out) {
        long id = payload.optLong("transactionId", 0L);
        if (id <= 0L) throw new IllegalArgumentException("Transaction id is missing");
        Transaction tx = AppDatabase.get(context).getTransaction(id);
        if (tx == null) throw new IllegalArgumentException("Transaction not found on the main phone");
        String message = TransactionEngine.retryTransaction(context, tx);
        if (message == null) message = "Retry command applied";
        if (message.toLowerCase(Locale.ROOT).contains("cannot be retried")
                || message.toLowerCase(Locale.ROOT).contains("not found")) {
            throw new IllegalArgumentException(message);
        }
        put(out, "message", message);
        put(out, "transactionId", id);
    }

    /**
     * Deletes one transaction unless it is PROCESSING or SUBMITTED. On success it bumps the
     * history mutation revision, refreshes listeners and pushes pending sync. A zero or negative
     * id, an unknown id or a failed delete is rejected.
     */
    private static void applyDeleteTransaction(Context context, JSONObject payload, JSONObject out) {
        long id = payload.optLong("transactionId", 0L);
        if (id <= 0L) throw new IllegalArgumentException("Transaction id is missing");
        AppDatabase db = AppDatabase.get(context);
        Transaction tx = db.getTransaction(id);
        if (tx == null) throw new IllegalArgumentException("Transaction not found on the main phone");
        if (tx.status == TransactionStatus.PROCESSING || tx.status == TransactionStatus.SUBMITTED) {
            throw new IllegalArgumentException("An active/submitted transaction cannot be deleted remotely");
        }
        boolean deleted = db.deleteTransaction(id);
        if (!deleted) throw new IllegalArgumentException("Transaction could not be deleted");
        HistorySyncPolicy.recordMutation(context);
        AppEvents.notifyChanged(context);
        AccountSyncManager.retryPendingNow(context);
        put(out, "message", "Transaction deleted");
    }

    /**
     * Deletes history that matches the status filter, the search text and a time range. The
     * defaults ("ALL", empty search, 0 to Long.MAX_VALUE) cover everything. The mutation revision
     * and the sync retry happen only when rows were removed, but listeners are always notified.
     * For example, 1 row gives "1 history record cleared" and 3 rows give "3 history records
     * cleared".
     */
    private static void applyClearHistory(Context context, JSONObject payload, JSONObject out) {
        String status = payload.optString("status", "ALL");
        String search = payload.optString("search", "");
        long start = payload.optLong("from", 0L);
        long end = payload.optLong("to", Long.MAX_VALUE);
        int deleted = AppDatabase.get(context).deleteHistory(status, search, start, end);
        if (deleted > 0) HistorySyncPolicy.recordMutation(context);
        AppEvents.notifyChanged(context);
        if (deleted > 0) AccountSyncManager.retryPendingNow(context);
        put(out, "message", deleted + " history record" + (deleted == 1 ? "" : "s")
                + " cleared");
    }

    /**
     * Moves every off-held pending transaction into the queue; the engine builds the message, so
     * this command is never rejected here.
     */
    private static void applyQueueAllPending(Context context, JSONObject out) {
        String message = TransactionEngine.queueAllOffHeldPending(context);
        AppEvents.notifyChanged(context);
        put(out, "message", message);
    }

    /**
     * Creates an offer when no positive id is given, and updates the stored one otherwise;
     * "offerId" takes precedence over "id". Route codes, SIM slots and the special window are
     * copied before any edit, so the code can tell afterwards which routes changed. Fields missing
     * from the payload keep their current values.
     */
    private static void applySaveOffer(Context context, JSONObject payload, JSONObject out) {
        AppDatabase db = AppDatabase.get(context);
        long id = payload.has("offerId") ? payload.optLong("offerId", 0L)
                : payload.optLong("id", 0L);
        Offer offer = id > 0L ? db.getOffer(id) : new Offer();
        if (offer == null) throw new IllegalArgumentException("Offer not found on the main phone");
        boolean existing = offer.id > 0L;
        String oldMain = offer.mainUssd == null ? "" : offer.mainUssd;
        String oldBackup1 = offer.backup1Ussd == null ? "" : offer.backup1Ussd;
        String oldBackup2 = offer.backup2Ussd == null ? "" : offer.backup2Ussd;
        int oldMainSim = offer.routeSimSlot(0);
        int oldBackup1Sim = offer.routeSimSlot(1);
        int oldBackup2Sim = offer.routeSimSlot(2);
        int oldSpecialOnMinutes = offer.specialOnMinutes;
        int oldSpecialOffMinutes = offer.specialOffMinutes;
        // The tier falls back to the current one, but is always trimmed, upper-cased and limited
        // to NORMAL, ADVANCED or SPECIAL.
        offer.tier = payload.optString("tier", offer.tier).trim().toUpperCase(Locale.ROOT);
        if (!"NORMAL".equals(offer.tier)
                && !"ADVANCED".equals(offer.tier)
                && !"SPECIAL".equals(offer.tier)) throw new IllegalArgumentException("Invalid offer tier");
        offer.category = payload.optString("category", offer.category).trim().toUpperCase(Locale.ROOT);
        offer.name = payload.optString("name", offer.name).trim();
        offer.price = payload.has("price") ? payload.optDouble("price", offer.price) : offer.price;
        // Commission is clamped at zero, so -5 becomes 0; price is checked just below instead of
        // clamped.
        offer.commission = payload.has("commission")
                ? Math.max(0d, payload.optDouble("commission", offer.commission))
                : offer.commission;
        offer.active = payload.has("active")
                ? payload.optBoolean("active", offer.active)
                : offer.active;
        if (offer.name.isEmpty() || offer.price <= 0d) {
            throw new IllegalArgumentException("Enter offer name and a valid price");
        }
        // Two enabled offers in the same tier may not share a price; the offer's own id is passed
        // so that re-saving it does not clash with itself.
        if (offer.active && db.priceUsedInTier(
                offer.price, offer.tier, offer.id)) {
            throw new IllegalArgumentException("This payment amount is already used by another enabled "
                    + offer.tier.toLowerCase(Locale.ROOT) + " offer");
        }
        // routeValue keeps the current code when a key is absent and always trims it; only the
        // main route must be present, while empty backup codes pass validation.
        offer.mainUssd = routeValue(payload, "mainUssd", offer.mainUssd);
        offer.backup1Ussd = routeValue(payload, "backup1Ussd", offer.backup1Ussd);
        offer.backup2Ussd = routeValue(payload, "backup2Ussd", offer.backup2Ussd);
        requireValidRoute(offer.mainUssd, "Main USSD", true);
        requireValidRoute(offer.backup1Ussd, "Backup USSD 1", false);
        requireValidRoute(offer.backup2Ussd, "Backup USSD 2", false);
        // sim maps any value other than 2 to slot 1, so 0 or 3 become 1; simSlot mirrors the main
        // route's slot.
        offer.mainSimSlot = sim(payload, "mainSimSlot", offer.routeSimSlot(0));
        offer.backup1SimSlot = sim(payload, "backup1SimSlot", offer.routeSimSlot(1));
        offer.backup2SimSlot = sim(payload, "backup2SimSlot", offer.routeSimSlot(2));
        offer.simSlot = offer.mainSimSlot;
        if (payload.has("mainEnabled")) {
            offer.mainUssdEnabled = payload.optBoolean("mainEnabled", offer.mainUssdEnabled);
        }
        if (payload.has("backup1Enabled")) {
            offer.backup1UssdEnabled = payload.optBoolean("backup1Enabled", offer.backup1UssdEnabled);
        }
        if (payload.has("backup2Enabled")) {
            offer.backup2UssdEnabled = payload.optBoolean("backup2Enabled", offer.backup2UssdEnabled);
        }
        // Unlike the enabled switches, the timer flags and minutes read the payload without
        // fallbacks, because each is set only when its key exists.
        if (payload.has("mainTimerEnabled")) {
            offer.mainTimerEnabled = payload.optBoolean("mainTimerEnabled");
        }
        if (payload.has("backup1TimerEnabled")) {
            offer.backup1TimerEnabled = payload.optBoolean("backup1TimerEnabled");
        }
        if (payload.has("backup2TimerEnabled")) {
            offer.backup2TimerEnabled = payload.optBoolean("backup2TimerEnabled");
        }
        // Each timer value is clamped to a minute of the day, 0 to 1439.
        if (payload.has("mainTimerMinutes")) {
            offer.mainTimerMinutes = boundedMinutes(payload.optInt("mainTimerMinutes"));
        }
        if (payload.has("backup1TimerMinutes")) {
            offer.backup1TimerMinutes = boundedMinutes(payload.optInt("backup1TimerMinutes"));
        }
        if (payload.has("backup2TimerMinutes")) {
            offer.backup2TimerMinutes = boundedMinutes(payload.optInt("backup2TimerMinutes"));
        }
        if (payload.has("specialOnMinutes")) {
            offer.specialOnMinutes = boundedMinutes(payload.optInt("specialOnMinutes"));
        }
        if (payload.has("specialOffMinutes")) {
            offer.specialOffMinutes = boundedMinutes(payload.optInt("specialOffMinutes"));
        }
        // A special window whose ON and OFF minutes are equal is rejected, so a SPECIAL offer
        // always has two distinct switch times.
        if ("SPECIAL".equals(offer.tier) && offer.specialOnMinutes == offer.specialOffMinutes) {
            throw new IllegalArgumentException("Special Time ON and Time OFF must be different");
        }
        // The first-cycle end is recomputed from the OFF minute and the current time for a new
        // special offer or a changed window; otherwise a supplied value is taken, clamped to zero
        // or more.
        if ("SPECIAL".equals(offer.tier)
                && (!existing
                || offer.specialOnMinutes != oldSpecialOnMinutes
                || offer.specialOffMinutes != oldSpecialOffMinutes)) {
            offer.specialFirstCycleUntil = SpecialOfferSchedulePolicy.firstCycleUntil(
                    offer.specialOffMinutes, System.currentTimeMillis());
        } else if (payload.has("specialFirstCycleUntil")) {
            offer.specialFirstCycleUntil = Math.max(0L, payload.optLong("specialFirstCycleUntil"));
        }
        // SPECIAL offers never borrow: all three borrow flags and borrowed offer ids are reset
        // regardless of the payload, while other tiers accept them with negative ids clamped to 0.
        if ("SPECIAL".equals(offer.tier)) {
            offer.mainBorrow = offer.backup1Borrow = offer.backup2Borrow = false;
            offer.mainBorrowOfferId = offer.backup1BorrowOfferId = offer.backup2BorrowOfferId = 0L;
        } else {
            if (payload.has("mainBorrow")) {
                offer.mainBorrow = payload.optBoolean("mainBorrow");
            }
            if (payload.has("backup1Borrow")) {
                offer.backup1Borrow = payload.optBoolean("backup1Borrow");
            }
            if (payload.has("backup2Borrow")) {
                offer.backup2Borrow = payload.optBoolean("backup2Borrow");
            }
            if (payload.has("mainBorrowOfferId")) {
                offer.mainBorrowOfferId = Math.max(0L, payload.optLong("mainBorrowOfferId"));
            }
            if (payload.has("backup1BorrowOfferId")) {
                offer.backup1BorrowOfferId = Math.max(0L, payload.optLong("backup1BorrowOfferId"));
            }
            if (payload.has("backup2BorrowOfferId")) {
                offer.backup2BorrowOfferId = Math.max(0L, payload.optLong("backup2BorrowOfferId"));
            }
        }
        // Training is cleared on the object before saving for any route whose code or SIM changed,
        // so stale calibration is never stored with a new route.
        if (!oldMain.equals(offer.mainUssd) || oldMainSim != offer.mainSimSlot) clearTraining(offer, 0);
        if (!oldBackup1.equals(offer.backup1Ussd) || oldBackup1Sim != offer.backup1SimSlot) clearTraining(offer, 1);
        if (!oldBackup2.equals(offer.backup2Ussd) || oldBackup2Sim != offer.backup2SimSlot) clearTraining(offer, 2);
        long saved = db.saveOffer(offer);
        AdminBeCodeBindingStore bindings = new AdminBeCodeBindingStore(context);
        // The same change tests are repeated after the save because bindings are keyed by the
        // saved id, which for a new offer only exists once saveOffer returns.
        boolean mainRouteChanged = !oldMain.equals(offer.mainUssd)
                || oldMainSim != offer.mainSimSlot;
        boolean backup1RouteChanged = !oldBackup1.equals(offer.backup1Ussd)
                || oldBackup1Sim != offer.backup1SimSlot;
        boolean backup2RouteChanged = !oldBackup2.equals(offer.backup2Ussd)
                || oldBackup2Sim != offer.backup2SimSlot;
        if (mainRouteChanged) bindings.clear(saved, 0);
        if (backup1RouteChanged) bindings.clear(saved, 1);
        if (backup2RouteChanged) bindings.clear(saved, 2);
        // The offer is reloaded so calibration packages are checked against the stored route
        // codes, then reloaded again so the returned JSON includes the training they saved.
        Offer verifiedOffer = db.getOffer(saved);
        if (verifiedOffer != null) {
            applyAdminCalibrationPackage(context, db, verifiedOffer, 0,
                    payload.optJSONObject("mainAdminCalibration"));
            applyAdminCalibrationPackage(context, db, verifiedOffer, 1,
                    payload.optJSONObject("backup1AdminCalibration"));
            applyAdminCalibrationPackage(context, db, verifiedOffer, 2,
                    payload.optJSONObject("backup2AdminCalibration"));
            verifiedOffer = db.getOffer(saved);
        }
        // Only existing offers can have a running USSD runtime to stop; a new offer has none.
        if (existing) TransactionEngine.stopRuntimeForOfferChange(context, saved);
        AccountSyncManager.scheduleUpload(context);
        AppEvents.notifyChanged(context);
        put(out, "offerId", saved);
        if (verifiedOffer != null) {
            // Failing to build the offer JSON does not fail the command; only "offerId" and the
            // message are then returned.
            try { put(out, "offer", offerJson(context, verifiedOffer)); } catch (Throwable ignored) {}
        }
        put(out, "message", existing ? "Offer updated" : "Offer created");
    }

    /**
     * Installs an admin calibration package on one route (0 main, 1 and 2 backups). A null package
     * means nothing was sent for that route. The package must name a positive code id, be flagged
     * calibrated, carry a template equal to the route's current code, be complete, and match its
     * menus. Only then is the training saved and the binding recorded and marked verified for that
     * code; any failure throws IllegalArgumentException.
     */
    private static void applyAdminCalibrationPackage(Context context, AppDatabase db,
            Offer target, int route, JSONObject packageJson) {
        if (packageJson == null) return;
        if (target == null || route < 0 || route > 2) {
            throw new IllegalArgumentException("Invalid admin calibration route");
        }
        long codeId = packageJson.optLong("codeId", 0L);
        String codeName = packageJson.optString("name", "BE code");
        String ussdTemplate = packageJson.optString("ussdTemplate", "").trim();
        String pre = packageJson.optString("calibrationPre", "");
        String post = packageJson.optString("calibrationPost", "");
        // Snapshots are filtered through MenuMatcher before any check, so only the filtered
        // snapshots are validated and saved.
        String snapshots = MenuMatcher.safaricomSnapshotsOnly(
                packageJson.optString("calibrationSnapshots", ""));
        if (codeId <= 0L
                || !packageJson.optBoolean("calibrated", false)
                || ussdTemplate.isEmpty()) {
            throw new IllegalArgumentException("The selected BE code is not admin calibrated");
        }
        String expectedCode = target.routeCode(route);
        if (!ussdTemplate.equals(expectedCode)) {
            throw new IllegalArgumentException("The selected BE code no longer matches this offer route");
        }
        if (!Offer.calibrationComplete(ussdTemplate, pre, post, snapshots)
                || !adminCalibrationPackageMatchesMenus(ussdTemplate, pre, post, snapshots)) {
            throw new IllegalArgumentException("The admin calibration package is incomplete. Recalibrate it in BEAdmin.");
        }
        db.saveRouteTraining(target.id, route, pre, post, snapshots);
        AdminBeCodeBindingStore bindings = new AdminBeCodeBindingStore(context);
        bindings.bind(target.id, route, codeId, codeName, ussdTemplate, pre, post, snapshots);
        bindings.markVerified(target.id, route, ussdTemplate);
    }

    /**
     * Checks that every menu step of the route resolves, in the saved snapshots,
     * to the digit the route expects with a matching calibration signature.
     */
    private static boolean adminCalibrationPackageMatchesMenus(String route,
            String pre, String post, String snapshots) {
        // Expected choices come first from the hints before the number, then from those after it,
        // and the step index runs across both lists; for hints "1","3" then "2", steps 0 to 2
        // expect 1, 3 and 2. With no hints there are no steps, so the package never matches.
        List<String> digits = new ArrayList<>();
        digits.addAll(UssdTemplate.hintsBeforeNumber(route));
        digits.addAll(UssdTemplate.hintsAfterNumber(route));
        if (digits.isEmpty()) return false;

        for (int step = 0; step < digits.size(); step++) {
            // Each step must pass the safety check, select exactly the expected digit, have a
            // saved snapshot, offer a non-blank option under that digit, and match signatures; the
            // first step that fails ends the check with false.
            String evidence = MenuMatcher.evidenceForStep(pre, post, step);
            if (!MenuMatcher.exactChoiceSafetyV3(evidence)) return false;
            String exact = MenuMatcher.exactChoiceNumber(evidence);
            String expectedDigit = digits.get(step);
            if (!expectedDigit.equals(exact)) return false;

            String snapshot = MenuMatcher.calibratedSnapshotForEvidence(
                    evidence, snapshots);
            if (snapshot.isEmpty()) return false;
            String evidenceSignature = MenuMatcher.exactChoiceSignature(evidence);
            String option = MenuMatcher.runtimeOptions(snapshot).get(expectedDigit);
            if (option == null || option.trim().isEmpty()) return false;
            if (!MenuMatcher.calibrationSignature(option).equals(
                    MenuMatcher.calibrationSignature(evidenceSignature))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds and verifies an admin calibration package on one offer route, repairing the route code
     * first if needed. expectedCode defaults to the package's template and must equal it. If the
     * route holds a different code, the route is set to the expected code, its training and
     * binding are cleared, the offer is saved and its runtime stopped. After the package is
     * applied, everything is read back, and anything not persisted raises IllegalStateException,
     * which is reported as FAILED rather than REJECTED.
     */
    private static void applyVerifyAdminBeCode(Context context, JSONObject payload,
            JSONObject out) throws Exception {
        long offerId = payload.optLong("offerId", 0L);
        int route = payload.optInt("route", -1);
        JSONObject adminCalibration = payload.optJSONObject("adminCalibration");
        if (offerId <= 0L || route < 0 || route > 2) {
            throw new IllegalArgumentException("Invalid offer route");
        }
        if (adminCalibration == null) {
            throw new IllegalArgumentException("Admin calibration package is missing");
        }

        AppDatabase db = AppDatabase.get(context);
        Offer offer = db.getOffer(offerId);
        if (offer == null) {
            throw new IllegalArgumentException("Offer not found on the main phone");
        }
        String expectedCode = payload.optString("expectedCode", "").trim();
        String packageCode = adminCalibration.optString("ussdTemplate", "").trim();
        if (expectedCode.isEmpty()) expectedCode = packageCode;
        if (packageCode.isEmpty() || !expectedCode.equals(packageCode)) {
            throw new IllegalArgumentException("Controller and BEAdmin code packages do not match");
        }

        // Codes are compared trimmed, and a null route code counts as empty, so it never equals a
        // non-empty package code.
        String currentCode = offer.routeCode(route) == null ? "" : offer.routeCode(route).trim();
        if (!expectedCode.equals(currentCode)) {
            clearTraining(offer, route);
            // The route was checked to be in 0 to 2 above, so the final branch always means the
            // main route.
            if (route == 1) {
                offer.backup1Ussd = expectedCode;
            } else if (route == 2) {
                offer.backup2Ussd = expectedCode;
            } else {
                offer.mainUssd = expectedCode;
            }
            new AdminBeCodeBindingStore(context).clear(offerId, route);
            db.saveOffer(offer);
            TransactionEngine.stopRuntimeForOfferChange(context, offerId);
            offer = db.getOffer(offerId);
            currentCode = offer.routeCode(route) == null ? "" : offer.routeCode(route).trim();
        }

        applyAdminCalibrationPackage(context, db, offer, route, adminCalibration);
        Offer verifiedOffer = db.getOffer(offerId);
        AdminBeCodeBindingStore bindings = new AdminBeCodeBindingStore(context);
        if (verifiedOffer == null
                || !verifiedOffer.trained(route)
                || !bindings.bound(offerId, route, currentCode)
                || !bindings.verified(offerId, route, currentCode)) {
            throw new IllegalStateException("Bingwa Express did not persist the admin verification");
        }
        AppEvents.notifyChanged(context);
        AccountSyncManager.retryPendingNow(context);
        // These puts can throw JSONException, which the method declares; such a failure after the
        // data was saved is reported as FAILED.
        out.put("offerId", offerId);
        out.put("route", route);
        out.put("adminVerified", true);
        out.put("adminBeCodeId", bindings.codeId(offerId, route));
        out.put("offer", offerJson(context, verifiedOffer));
        put(out, "message", "Verified on main Bingwa Express phone");
    }

    /**
     * Deletes one offer and stops any runtime using it. The existence check comes first so an
     * unknown id gives its own message, separate from a delete that the database refused.
     */
    private static void applyDeleteOffer(Context context, JSONObject payload, JSONObject out) {
        long id = payload.optLong("offerId", 0L);
        if (id <= 0L) throw new IllegalArgumentException("Offer id is missing");
        AppDatabase db = AppDatabase.get(context);
        if (db.getOffer(id) == null) {
            throw new IllegalArgumentException("Offer not found on the main phone");
        }
        boolean deleted = db.deleteOffer(id);
        if (!deleted) throw new IllegalArgumentException("Could not delete offer");
        TransactionEngine.stopRuntimeForOfferChange(context, id);
        AppEvents.notifyChanged(context);
        put(out, "message", "Offer deleted. Transaction history preserved.");
    }

    /**
     * No validation happens here: offerId and route go straight to the launcher, and whatever text
     * it returns becomes the APPLIED message.
     */
    private static void applyCalibrateRoute(Context context, JSONObject payload, JSONObject out) {
        long offerId = payload.optLong("offerId", 0L);
        int route = payload.optInt("route", 0);
        put(out, "message", RemoteCalibrationLauncher.start(context, offerId, route));
    }

    /**
     * Returns the stored calibration of one route for display on the controller. Null name, code
     * or training fields are sent as fallback strings, so the controller always receives strings;
     * an untrained route is still APPLIED, only with a different message.
     */
    private static void applyGetRouteTraining(Context context, JSONObject payload, JSONObject out)
            throws Exception {
        long offerId = payload.optLong("offerId", 0L);
        int route = payload.optInt("route", 0);
        if (offerId <= 0L || route < 0 || route > 2) {
            throw new IllegalArgumentException("Invalid offer route");
        }
        Offer offer = AppDatabase.get(context).getOffer(offerId);
        if (offer == null) throw new IllegalArgumentException("Offer not found on the main phone");
        JSONObject training = new JSONObject();
        training.put("offerId", offer.id);
        training.put("offerName", offer.name == null ? "Offer" : offer.name);
        training.put("route", route);
        training.put("routeCode", offer.routeCode(route) == null ? "" : offer.routeCode(route));
        training.put("trained", offer.trained(route));
        training.put("training", offer.routeTraining(route) == null ? "" : offer.routeTraining(route));
        training.put("postTraining", offer.routePostTraining(route) == null
                ? "" : offer.routePostTraining(route));
        training.put("snapshots", offer.routeSnapshots(route) == null ? "" : offer.routeSnapshots(route));
        out.put("calibration", training);
        put(out, "message", offer.trained(route)
                ? "Saved calibrated menu loaded" : "This route is not calibrated");
    }

    /**
     * Edits only the three routes, their SIM slots and their enabled switches, with an optimistic
     * check. Each expected* key that is present must equal the phone's current value, or the edit
     * is rejected so the controller refreshes first. The defaults 1 and true are used only when
     * such a key exists but its value cannot be read as that type.
     */
    private static void applyOfferRoutes(Context context, JSONObject payload, JSONObject out) {
        long offerId = payload.optLong("offerId", 0L);
        AppDatabase db = AppDatabase.get(context);
        Offer offer = db.getOffer(offerId);
        if (offer == null) throw new IllegalArgumentException("Offer not found on the main phone");
        if (payload.has("expectedMainUssd")
                && !payload.optString("expectedMainUssd", "").equals(offer.mainUssd)) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedBackup1Ussd")
                && !payload.optString("expectedBackup1Ussd", "").equals(offer.backup1Ussd)) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedBackup2Ussd")
                && !payload.optString("expectedBackup2Ussd", "").equals(offer.backup2Ussd)) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedMainSimSlot")
                && payload.optInt("expectedMainSimSlot", 1) != offer.routeSimSlot(0)) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedBackup1SimSlot")
                && payload.optInt("expectedBackup1SimSlot", 1) != offer.routeSimSlot(1)) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedBackup2SimSlot")
                && payload.optInt("expectedBackup2SimSlot", 1) != offer.routeSimSlot(2)) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedMainEnabled")
                && payload.optBoolean("expectedMainEnabled", true) != offer.mainUssdEnabled) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedBackup1Enabled")
                && payload.optBoolean("expectedBackup1Enabled", true) != offer.backup1UssdEnabled) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        if (payload.has("expectedBackup2Enabled")
                && payload.optBoolean("expectedBackup2Enabled", true) != offer.backup2UssdEnabled) {
            throw new IllegalArgumentException("This offer changed on the main phone. Refresh before editing it again.");
        }
        // New codes and slots are computed and validated into locals first, so a bad route throws
        // before the offer object is modified.
        String main = routeValue(payload, "mainUssd", offer.mainUssd);
        String backup1 = routeValue(payload, "backup1Ussd", offer.backup1Ussd);
        String backup2 = routeValue(payload, "backup2Ussd", offer.backup2Ussd);
        requireValidRoute(main, "Main USSD", true);
        requireValidRoute(backup1, "Backup USSD 1", false);
        requireValidRoute(backup2, "Backup USSD 2", false);
        int mainSim = sim(payload, "mainSimSlot", offer.routeSimSlot(0));
        int backup1Sim = sim(payload, "backup1SimSlot", offer.routeSimSlot(1));
        int backup2Sim = sim(payload, "backup2SimSlot", offer.routeSimSlot(2));
        // A route counts as changed when its code or its SIM slot differs; enabled switches are
        // tracked separately because they stop the runtime but keep the training.
        boolean mainChanged = !main.equals(offer.mainUssd) || mainSim != offer.routeSimSlot(0);
        boolean backup1Changed = !backup1.equals(offer.backup1Ussd)
                || backup1Sim != offer.routeSimSlot(1);
        boolean backup2Changed = !backup2.equals(offer.backup2Ussd)
                || backup2Sim != offer.routeSimSlot(2);
        boolean oldMainEnabled = offer.mainUssdEnabled;
        boolean oldBackup1Enabled = offer.backup1UssdEnabled;
        boolean oldBackup2Enabled = offer.backup2UssdEnabled;
        offer.mainUssd = main;
        offer.backup1Ussd = backup1;
        offer.backup2Ussd = backup2;
        offer.simSlot = mainSim;
        offer.mainSimSlot = mainSim;
        offer.backup1SimSlot = backup1Sim;
        offer.backup2SimSlot = backup2Sim;
        if (payload.has("mainEnabled")) offer.mainUssdEnabled = payload.optBoolean("mainEnabled", offer.mainUssdEnabled);
        if (payload.has("backup1Enabled")) offer.backup1UssdEnabled = payload.optBoolean("backup1Enabled", offer.backup1UssdEnabled);
        if (payload.has("backup2Enabled")) offer.backup2UssdEnabled = payload.optBoolean("backup2Enabled", offer.backup2UssdEnabled);
        boolean switchesChanged = oldMainEnabled != offer.mainUssdEnabled
                || oldBackup1Enabled != offer.backup1UssdEnabled
                || oldBackup2Enabled != offer.backup2UssdEnabled;
        boolean routesChanged = mainChanged || backup1Changed || backup2Changed || switchesChanged;
        // Only routes whose code or SIM changed lose their calibration.
        if (mainChanged) clearTraining(offer, 0);
        if (backup1Changed) clearTraining(offer, 1);
        if (backup2Changed) clearTraining(offer, 2);
        db.saveOffer(offer);
        // The runtime stops only when a route or switch changed; an edit that changes nothing
        // still saves, schedules an upload and refreshes listeners.
        if (routesChanged) TransactionEngine.stopRuntimeForOfferChange(context, offer.id);
        AccountSyncManager.scheduleUpload(context);
        AppEvents.notifyChanged(context);
        put(out, "message", routesChanged
                ? "Offer routes updated. Changed route/SIM calibration was cleared for safe retraining."
                : "Offer route switches updated");
        put(out, "offerId", offer.id);
        // The saved offer is read back so the reply shows what the database holds; a JSON failure
        // leaves out "offer" but keeps the other fields.
        Offer saved = db.getOffer(offer.id);
        if (saved != null) {
            try { put(out, "offer", offerJson(context, saved)); } catch (Throwable ignored) {}
        }
    }

    /**
     * Applies the supported camelCase settings through AppSettings and counts each key present.
     * Unknown keys are ignored, but a payload with none of the supported keys is rejected. Numeric
     * fields fall back to the current value when the key exists but is not a number. Afterwards
     * the retry settings are pushed to the engine and the retry scheduler is rescheduled.
     */
    private static void applySettings(Context context, JSONObject payload, JSONObject out) {
        AppSettings settings = new AppSettings(context);
        int changed = 0;
        if (payload.has("keepScreenAwake")) {
            settings.setKeepScreenAwake(payload.optBoolean("keepScreenAwake"));
            changed++;
        }
        if (payload.has("mpesaSourceSim")) {
            settings.setMpesaSourceSim(payload.optInt("mpesaSourceSim", settings.mpesaSourceSim()));
            changed++;
        }
        if (payload.has("networkErrorRetryEnabled")) {
            settings.setNetworkErrorRetryEnabled(payload.optBoolean("networkErrorRetryEnabled"));
            changed++;
        }
        if (payload.has("networkErrorRetryAttempts")) {
            settings.setNetworkErrorRetryAttempts(payload.optInt("networkErrorRetryAttempts",
                    settings.networkErrorRetryAttempts()));
            changed++;
        }
        if (payload.has("failureRetryEnabled")) {
            settings.setFailureRetryEnabled(payload.optBoolean("failureRetryEnabled"));
            changed++;
        }
        if (payload.has("failureRetrySeconds")) {
            settings.setFailureRetrySeconds(payload.optInt("failureRetrySeconds", settings.failureRetrySeconds()));
            changed++;
        }
        if (payload.has("failureRetryAttempts")) {
            settings.setFailureRetryAttempts(payload.optInt("failureRetryAttempts", settings.failureRetryAttempts()));
            changed++;
        }
        if (payload.has("autoErrorSms")) {
            settings.setAutoErrorSms(payload.optBoolean("autoErrorSms"));
            changed++;
        }
        if (payload.has("errorAssistanceMessage")) {
            settings.setErrorAssistanceMessage(payload.optString("errorAssistanceMessage",
                    settings.errorAssistanceMessage()));
            changed++;
        }
        if (payload.has("autoSuccessSms")) {
            settings.setAutoSuccessSms(payload.optBoolean("autoSuccessSms"));
            changed++;
        }
        if (payload.has("autoFailedSms")) {
            settings.setAutoFailedSms(payload.optBoolean("autoFailedSms"));
            changed++;
        }
        if (payload.has("autoAlreadySms")) {
            settings.setAutoAlreadySms(payload.optBoolean("autoAlreadySms"));
            changed++;
        }
        if (payload.has("autoUnmatchedSms")) {
            settings.setAutoUnmatchedSms(payload.optBoolean("autoUnmatchedSms"));
            changed++;
        }
        if (changed == 0) throw new IllegalArgumentException("No supported setting was supplied");
        TransactionEngine.applyFailureRetrySettings(context);
        FailureRetryScheduler.schedule(context);
        AccountSyncManager.scheduleUpload(context);
        AppEvents.notifyChanged(context);
        put(out, "message", changed + (changed == 1 ? " setting updated" : " settings updated"));
    }

    /**
     * Writes raw values into the settings preferences file for whitelisted keys only. Keys are
     * checked while iterating and the editor is applied only at the end, so one unsupported key
     * rejects the whole patch with nothing written. Null values are skipped and not counted; a
     * patch of only nulls is rejected.
     */
    private static void applyPreferencePatch(Context context, JSONObject payload, JSONObject out) {
        JSONObject values = payload.optJSONObject("values");
        if (values == null || values.length() == 0) {
            throw new IllegalArgumentException("No settings were supplied");
        }
        int changed = 0;
        SharedPreferences.Editor editor = context.getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE).edit();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!REMOTE_PREF_KEYS.contains(key)) {
                throw new IllegalArgumentException("Unsupported remote setting: " + key);
            }
            Object value = values.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            if ("midnight_cleanup_enabled".equals(key)) {
                // Controller edits cannot disable SMS cleanup.
                editor.putBoolean(key, true);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                // A Long that fits in an int is stored as an int unless the key contains "_at";
                // such keys, like subscription_expiry_at, keep a long. Out-of-range values such as
                // 3000000000 are always stored as long.
                long longValue = (Long) value;
                if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE
                        && !key.contains("_at")) editor.putInt(key, (int) longValue);
                else editor.putLong(key, longValue);
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else {
                editor.putString(key, String.valueOf(value));
            }
            changed++;
        }
        if (changed == 0) throw new IllegalArgumentException("No settings were supplied");
        // apply writes asynchronously; the engine and the scheduler then reread the retry
        // settings.
        editor.apply();
        TransactionEngine.applyFailureRetrySettings(context);
        FailureRetryScheduler.schedule(context);
        AppEvents.notifyChanged(context);
        put(out, "message", changed + (changed == 1 ? " setting updated" : " settings updated"));
    }

    /**
     * Adds a normalized number to the blacklist with an optional note; an unparsable number, or
     * the database refusing the insert, is rejected.
     */
    private static void applyBlacklistAdd(Context context, JSONObject payload, JSONObject out) {
        String number = PhoneNumbers.normalize(payload.optString("number", ""));
        if (number.isEmpty()) throw new IllegalArgumentException("Enter a valid Kenyan mobile number");
        boolean added = AppDatabase.get(context).addBlacklistedNumber(number, payload.optString("note", ""));
        if (!added) throw new IllegalArgumentException("Could not blacklist this number");
        AppEvents.notifyChanged(context);
        put(out, "message", "Number blacklisted");
    }

    /**
     * Removal does not report whether the number was listed, so removing an unknown number still
     * succeeds.
     */
    private static void applyBlacklistRemove(Context context, JSONObject payload, JSONObject out) {
        String number = PhoneNumbers.normalize(payload.optString("number", ""));
        if (number.isEmpty()) throw new IllegalArgumentException("Number is missing");
        AppDatabase.get(context).removeBlacklistedNumber(number);
        AppEvents.notifyChanged(context);
        put(out, "message", "Number removed from blacklist");
    }

    /** Refreshes the airtime balance of the requested SIM, or of both SIMs when none is given. */
    private static void applyAirtimeRefresh(Context context, JSONObject payload, JSONObject out) {
        // Any slot other than 1 or 2, including the default 0, refreshes both SIMs.
        int simSlot = payload == null ? 0 : payload.optInt("simSlot", 0);
        AppSettings settings = new AppSettings(context);
        if (simSlot == 1 || simSlot == 2) {
            // A single-SIM refresh that fails is rejected with the check's own text; on success
            // the balance is stored in settings and returned under sim1Balance or sim2Balance.
            RemoteBalanceResult result = checkBalanceBlocking(context, simSlot, true);
            if (!result.success) {
                throw new IllegalArgumentException("SIM " + simSlot + " balance refresh failed: "
                        + result.display);
            }
            settings.setBalance(simSlot, result.display);
            put(out, simSlot == 1 ? "sim1Balance" : "sim2Balance", result.display);
            put(out, "message", "SIM " + simSlot + " airtime balance refreshed: " + result.display);
            return;
        }

        // The SIMs are checked one after the other, the first without and the second with
        // foreground UI, each waiting up to 18 seconds. Only successful balances are stored and
        // returned; the command is rejected only when both fail, and a partial success names the
        // failure text.
        RemoteBalanceResult first = checkBalanceBlocking(context, 1, false);
        if (first.success) settings.setBalance(1, first.display);
        RemoteBalanceResult second = checkBalanceBlocking(context, 2, true);
        if (second.success) settings.setBalance(2, second.display);
        if (first.success) put(out, "sim1Balance", first.display);
        if (second.success) put(out, "sim2Balance", second.display);
        if (!first.success && !second.success) {
            throw new IllegalArgumentException("Airtime balance refresh failed on both SIMs");
        }
        if (first.success && second.success) {
            put(out, "message", "SIM 1 and SIM 2 airtime balances refreshed");
        } else if (first.success) {
            put(out, "message", "SIM 1 refreshed; SIM 2 failed: " + second.display);
        } else {
            put(out, "message", "SIM 2 refreshed; SIM 1 failed: " + first.display);
        }
    }

    /**
     * Turns the callback-based balance check into a blocking call on the worker thread, so polling
     * pauses while it waits. It gives up after 18 seconds with a timed-out result. An interrupt
     * restores the thread's interrupt flag and returns a failure, and a latch released without a
     * stored result reports a generic failure.
     */
    private static RemoteBalanceResult checkBalanceBlocking(Context context, int simSlot,
            boolean foregroundUi) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<RemoteBalanceResult> result = new AtomicReference<>();
        SimTools.checkBalance(context, simSlot, (success, display) -> {
            result.set(new RemoteBalanceResult(success, display));
            latch.countDown();
        }, foregroundUi);
        try {
            if (!latch.await(18, TimeUnit.SECONDS)) {
                return new RemoteBalanceResult(false, "Balance check timed out");
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return new RemoteBalanceResult(false, "Balance check interrupted");
        }
        RemoteBalanceResult stored = result.get();
        return stored == null ? new RemoteBalanceResult(false, "Balance check failed") : stored;
    }

    /**
     * Adds scratch cards from the "cards" array, skipping bad entries instead of rejecting them. A
     * PIN keeps only its digits and must then have exactly 16, so "1234-5678 9012 3456" is
     * accepted. The slot is 2 only when 2 is given. An optional destination must normalize, or
     * that card is skipped. The command is rejected only when no card was created.
     */
    private static void applyAirtimeAddCards(Context context, JSONObject payload, JSONObject out) {
        JSONArray cards = payload.optJSONArray("cards");
        if (cards == null || cards.length() == 0) throw new IllegalArgumentException("No scratch-card PINs supplied");
        AppDatabase db = AppDatabase.get(context);
        int created = 0;
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;
            String pin = card.optString("pin", "").replaceAll("\\D", "");
            if (pin.length() != 16) continue;
            int sim = card.optInt("simSlot", 1) == 2 ? 2 : 1;
            String destination = card.optString("destinationNumber", "").trim();
            if (!destination.isEmpty()) {
                destination = PhoneNumbers.normalize(destination);
                if (destination.isEmpty()) continue;
            }
            long id = db.addAirtimeCard(pin, sim, destination, card.optString("sourceLabel", "BExpress Controller"));
            if (id > 0L) created++;
        }
        if (created == 0) throw new IllegalArgumentException("No valid 16-digit scratch-card PINs were supplied");
        AppEvents.notifyChanged(context);
        put(out, "message", created + " airtime card" + (created == 1 ? "" : "s") + " added on the main phone");
    }

    /**
     * The database decides whether a card may be retried; on success the loader service is started
     * and an upload is scheduled.
     */
    private static void applyAirtimeRetryCard(Context context, JSONObject payload, JSONObject out) {
        long id = payload.optLong("cardId", 0L);
        if (id <= 0L) throw new IllegalArgumentException("Airtime card id is missing");
        if (!AppDatabase.get(context).retryAirtimeCard(id)) throw new IllegalArgumentException("This airtime card cannot be retried");
        AirtimeLoadService.start(context);
        AccountSyncManager.scheduleUpload(context);
        put(out, "message", "Airtime card queued for retry");
    }

    /**
     * Deletes one card by id; a missing or non-positive id, or a failed delete, is rejected.
     */
    private static void applyAirtimeDeleteCard(Context context, JSONObject payload, JSONObject out) {
        long id = payload.optLong("cardId", 0L);
        if (id <= 0L) throw new IllegalArgumentException("Airtime card id is missing");
        if (!AppDatabase.get(context).deleteAirtimeCard(id)) throw new IllegalArgumentException("Airtime card could not be deleted");
        AppEvents.notifyChanged(context);
        put(out, "message", "Airtime card deleted");
    }

    /**
     * Removes all cards and reports how many, including zero; there is no rejection case.
     */
    private static void applyAirtimeClear(Context context, JSONObject out) {
        int deleted = AppDatabase.get(context).clearAirtimeCards();
        AppEvents.notifyChanged(context);
        put(out, "message", deleted + " airtime card" + (deleted == 1 ? "" : "s") + " cleared");
    }

    /**
     * The loader service is started even when no card was newly queued, so loading resumes on
     * cards already waiting.
     */
    private static void applyAirtimeLoadAll(Context context, JSONObject out) {
        int queued = AppDatabase.get(context).queuePendingAirtimeCards();
        if (queued > 0) AppEvents.notifyChanged(context);
        AirtimeLoadService.start(context);
        put(out, "message", queued > 0
                ? queued + " airtime card" + (queued == 1 ? "" : "s") + " queued for loading"
                : "Airtime card loading resumed on the main phone");
    }

    /**
     * Validates the number and the amount through SambazaPolicy, queues the transfer in the
     * database, then starts the transfer service; the slot is 2 only when 2 is given.
     */
    private static void applySambazaSend(Context context, JSONObject payload, JSONObject out) {
        String number = PhoneNumbers.normalize(payload.optString("number", ""));
        int amount = payload.optInt("amount", 0);
        int sim = payload.optInt("simSlot", 1) == 2 ? 2 : 1;
        if (number.isEmpty() || !SambazaPolicy.validAmount(amount)) {
            throw new IllegalArgumentException("Enter a valid number and Sambaza amount from KSh 5 to KSh 10,000");
        }
        long id = AppDatabase.get(context).enqueueSambazaTransfer(number, amount, sim);
        SambazaService.start(context);
        AppEvents.notifyChanged(context);
        put(out, "transferId", id);
        put(out, "message", "Sambaza queued on the main phone");
    }

    /**
     * Name and number are passed through unchecked; the command is rejected only when the database
     * returns no positive id.
     */
    private static void applySambazaSaveFavorite(Context context, JSONObject payload, JSONObject out) {
        long id = AppDatabase.get(context).addSambazaFavorite(payload.optString("name", ""),
                payload.optString("number", ""));
        if (id <= 0L) throw new IllegalArgumentException("Could not save favorite");
        AccountSyncManager.scheduleUpload(context);
        put(out, "favoriteId", id);
        put(out, "message", "Favorite saved");
    }

    /**
     * The delete result is not checked, so an unknown favorite id still reports success.
     */
    private static void applySambazaDeleteFavorite(Context context, JSONObject payload, JSONObject out) {
        long id = payload.optLong("favoriteId", 0L);
        if (id <= 0L) throw new IllegalArgumentException("Favorite id is missing");
        AppDatabase.get(context).deleteSambazaFavorite(id);
        AccountSyncManager.scheduleUpload(context);
        put(out, "message", "Favorite deleted");
    }

    /**
     * Starts a subscription payment for "daily", "weekly" or "monthly", matched after trimming and
     * lowercasing, so "Weekly " works. Payment instructions are fetched from the server on the
     * worker thread, and both a USSD string and a payment id are required. The command reports
     * only that the payment started, not its outcome.
     */
    private static void applySubscribe(Context context, JSONObject payload, JSONObject out) throws Exception {
        String plan = payload.optString("plan", "").trim().toLowerCase(Locale.ROOT);
        if (!"daily".equals(plan) && !"weekly".equals(plan) && !"monthly".equals(plan)) {
            throw new IllegalArgumentException("Unknown subscription package");
        }
        int sim = payload.optInt("simSlot", 1) == 2 ? 2 : 1;
        JSONObject instructions = new AccountApi(context).paymentInstructions(plan);
        String ussd = instructions.optString("ussd", "");
        String paymentId = instructions.optString("paymentId", "");
        if (ussd.isEmpty() || paymentId.isEmpty()) {
            throw new IllegalArgumentException("Subscription payment instructions were not received");
        }
        SubscriptionPaymentService.start(context, plan, sim, ussd, paymentId);
        put(out, "message", "Subscription payment started on the main phone");
    }

    private static void applySmsRecovery(Context context, JSONObject out) {
        // The recovery window is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A non-empty error
        // from recovery replaces the counts in the message, but the command is still APPLIED.
        MpesaInboxRecovery.RecoveryResult result = MpesaInboxRecovery.recoverRecentNow(context, 24L * 60L * 60L * 1000L);
        put(out, "message", result.error != null && !result.error.isEmpty() ? result.error
                : "Recovery finished: " + result.recovered + " recovered, "
                + result.alreadyKnown + " already known, " + result.notMatched + " not matched");
        AppEvents.notifyChanged(context);
    }

    private static void applyEmergencyCheck(Context context, JSONObject out) {
        // The check is only started; the message does not reflect any alert it may raise.
        EmergencyAlertManager.check(context, true);
        put(out, "message", "Emergency limits check started on the main phone");
    }

    private static void applyBackupNow(Context context, JSONObject out) throws Exception {
        // A failed upload throws out of this method and is reported as FAILED.
        AccountSyncManager.uploadNow(context);
        put(out, "message", "Account backup completed");
    }

    private static void applyAutomation(Context context, JSONObject payload, JSONObject out) {
        // enabled defaults to false, so a payload without the flag switches automation off.
        boolean enabled = payload.optBoolean("enabled", false);
        if (enabled) AppController.switchOn(context);
        else AppController.switchOff(context);
        AccountSyncManager.scheduleUpload(context);
        put(out, "message", enabled
                ? "Bingwa Express automation turned ON"
                : "Bingwa Express automation turned OFF");
    }

    /**
     * Uploads buildState unless it is neither forced, nor changed, nor stale. For example, after a
     * success at t=0 with an unchanged serial, a call at t=10 s is skipped and one at t=31 s
     * publishes. The serial is read before the state is built, so a change during the build leaves
     * the stored serial behind and triggers another upload. A failed upload leaves both markers
     * untouched, so the next poll tries again.
     */
    private static void publishStateIfDue(Context context, boolean force) {
        long now = System.currentTimeMillis();
        long serial = STATE_CHANGE_SERIAL.get();
        boolean changed = serial != lastPublishedSerial;
        if (!force && !changed && now - lastStatePublishAt < STATE_PUBLISH_MS) return;
        if (!AccountApi.configured()
                || !new AccountSession(context).loggedIn()
                || !NetworkState.hasInternetCapability(context)
                || UssdLaunchPriorityWindow.isAnyLiveRuntime(context)) return;
        try {
            new AccountApi(context).publishRemoteState(buildState(context));
            lastStatePublishAt = now;
            lastPublishedSerial = serial;
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the full snapshot the controller shows: access and subscription, SIM balances,
     * airtime totals, counts, whitelisted preferences, all offers, recent transactions, recent
     * airtime cards and the editable settings. Any JSON failure propagates to the caller.
     */
    public static JSONObject buildState(Context context) throws Exception {
        AppDatabase db = AppDatabase.get(context);
        AppSettings settings = new AppSettings(context);
        AccountSession session = new AccountSession(context);
        JSONObject state = new JSONObject();
        state.put("schema", 2);
        state.put("generatedAt", System.currentTimeMillis());
        state.put("automationEnabled", settings.enabled());
        boolean paidSubscriptionActive = session.subscriptionActive();
        boolean manualFreeAccess = AccountAccessStore.freeAccessActive(context);
        boolean controllerMayPurchase = AccountAccessStore.mayPurchase(context);
        long freeAccessUntil = AccountAccessStore.freeAccessUntil(context);
        // The expiry is the later of the paid subscription end, counted only while the
        // subscription is active, and the free access end, counted only while free access is
        // active; with neither active it is 0.
        long expiry = Math.max(paidSubscriptionActive ? session.subscriptionExpiresAt() : 0L,
                manualFreeAccess ? freeAccessUntil : 0L);
        state.put("subscriptionActive", paidSubscriptionActive);
        state.put("subscriptionPlan", session.subscriptionPlan());
        state.put("subscriptionExpiresAt", session.subscriptionExpiresAt());
        state.put("accessAllowed", controllerMayPurchase);
        state.put("accountEnabled", AccountAccessStore.accountEnabled(context));
        state.put("deviceEnabled", AccountAccessStore.deviceEnabled(context));
        state.put("freeAccessActive", manualFreeAccess);
        state.put("freeAccessUntil", freeAccessUntil);
        // An access expiry is only reported while purchases are allowed.
        state.put("accessExpiresAt", controllerMayPurchase ? expiry : 0L);
        // FREE_ACCESS is reported even when a paid subscription is also active; when purchases are
        // blocked, the store supplies the reason.
        state.put("accessReason", controllerMayPurchase
                ? (manualFreeAccess ? "FREE_ACCESS" : "SUBSCRIPTION")
                : AccountAccessStore.blockReason(context));
        state.put("sim1Balance", settings.sim1Balance());
        state.put("sim2Balance", settings.sim2Balance());
        // Airtime totals are summed from the start of the current day, week and month as TimeUtils
        // defines them.
        state.put("airtimeUsedToday", db.sumRetainedAirtimeSince(TimeUtils.startOfToday()));
        state.put("airtimeUsedWeek", db.sumRetainedAirtimeSince(TimeUtils.startOfWeek()));
        state.put("airtimeUsedMonth", db.sumRetainedAirtimeSince(TimeUtils.startOfMonth()));
        state.put("weeklyCommission", settings.weeklyCommission());
        state.put("pendingCount", db.countOffHeldPendingTransactions());
        state.put("lastSmsAt", settings.lastSmsAt());
        state.put("lastSmsState", settings.lastSmsState());
        state.put("speedDiagnostics", new UssdSpeedDiagnostics(context).summary());
        state.put("todayDayKey", DailyStatisticsPolicy.dayKey(System.currentTimeMillis()));
        state.put("todayNewCustomerCount", db.todayNewCustomerCount());
        state.put("totalUniqueCustomers", db.totalUniqueCustomers());
        state.put("historyMutationRevision", HistorySyncPolicy.revision(context));
        state.put("historyPurgeBefore", HistorySyncPolicy.purgeBefore(context));

        // Only whitelisted keys actually present in the file are copied; absent keys are left out
        // instead of sent as null.
        JSONObject preferences = new JSONObject();
        Map<String, ?> all = context.getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE).getAll();
        for (String key : REMOTE_PREF_KEYS) {
            Object value = all.get(key);
            if (value != null) preferences.put(key, value);
        }
        state.put("preferences", preferences);

        JSONArray offers = new JSONArray();
        // Every offer is included, but only the 10 most recent transactions and up to 12 airtime
        // cards.
        for (Offer offer : db.listAllOffersForManagement()) offers.put(offerJson(context, offer));
        state.put("offers", offers);

        JSONArray transactions = new JSONArray();
        for (Transaction tx : db.recent(10)) transactions.put(transactionJson(tx));
        state.put("transactions", transactions);

        JSONArray airtimeCards = new JSONArray();
        for (AirtimeCard card : db.listAirtimeCardsForRemote(12)) airtimeCards.put(airtimeCardJson(card));
        state.put("airtimeCards", airtimeCards);

        JSONObject settingState = new JSONObject();
        // These mirror the UPDATE_SETTINGS keys plus the read-only call-before flags, which only a
        // preference patch can change.
        settingState.put("keepScreenAwake", settings.keepScreenAwake());
        settingState.put("mpesaSourceSim", settings.mpesaSourceSim());
        settingState.put("networkErrorRetryEnabled", settings.networkErrorRetryEnabled());
        settingState.put("networkErrorRetryAttempts", settings.networkErrorRetryAttempts());
        settingState.put("failureRetryEnabled", settings.failureRetryEnabled());
        settingState.put("failureRetrySeconds", settings.failureRetrySeconds());
        settingState.put("failureRetryAttempts", settings.failureRetryAttempts());
        settingState.put("autoErrorSms", settings.autoErrorSms());
        settingState.put("errorAssistanceMessage", settings.errorAssistanceMessage());
        settingState.put("autoSuccessSms", settings.autoSuccessSms());
        settingState.put("autoFailedSms", settings.autoFailedSms());
        settingState.put("autoAlreadySms", settings.autoAlreadySms());
        settingState.put("autoUnmatchedSms", settings.autoUnmatchedSms());
        settingState.put("callBeforeSuccessSms", settings.callBeforeSuccessSms());
        settingState.put("callBeforeFailedSms", settings.callBeforeFailedSms());
        settingState.put("callBeforeErrorSms", settings.callBeforeErrorSms());
        settingState.put("callBeforeUnmatchedSms", settings.callBeforeUnmatchedSms());
        settingState.put("callBeforeAlreadySms", settings.callBeforeAlreadySms());
        state.put("settings", settingState);
        return state;
    }

    /**
     * Serializes one offer, including its admin binding status for each route. A backup route with
     * an empty code is reported as trained, so an unused backup never shows as needing
     * calibration. AdminVerified needs a binding for the route's current code, a verified flag for
     * that code and saved training; the code id and name are sent only when bound.
     */
    private static JSONObject offerJson(Context context, Offer offer) throws Exception {
        JSONObject item = new JSONObject();
        item.put("id", offer.id);
        item.put("tier", offer.tier);
        item.put("category", offer.category);
        item.put("name", offer.name);
        item.put("price", offer.price);
        item.put("active", offer.active);
        item.put("mainUssd", offer.mainUssd);
        item.put("backup1Ussd", offer.backup1Ussd);
        item.put("backup2Ussd", offer.backup2Ussd);
        item.put("mainSimSlot", offer.routeSimSlot(0));
        item.put("backup1SimSlot", offer.routeSimSlot(1));
        item.put("backup2SimSlot", offer.routeSimSlot(2));
        item.put("mainEnabled", offer.mainUssdEnabled);
        item.put("backup1Enabled", offer.backup1UssdEnabled);
        item.put("backup2Enabled", offer.backup2UssdEnabled);
        item.put("mainTrained", offer.trained(0));
        item.put("backup1Trained", offer.backup1Ussd.isEmpty() || offer.trained(1));
        item.put("backup2Trained", offer.backup2Ussd.isEmpty() || offer.trained(2));
        item.put("commission", offer.commission);
        item.put("specialOnMinutes", offer.specialOnMinutes);
        item.put("specialOffMinutes", offer.specialOffMinutes);
        item.put("specialFirstCycleUntil", offer.specialFirstCycleUntil);
        item.put("mainBorrow", offer.mainBorrow);
        item.put("backup1Borrow", offer.backup1Borrow);
        item.put("backup2Borrow", offer.backup2Borrow);
        item.put("mainBorrowOfferId", offer.mainBorrowOfferId);
        item.put("backup1BorrowOfferId", offer.backup1BorrowOfferId);
        item.put("backup2BorrowOfferId", offer.backup2BorrowOfferId);
        item.put("mainTimerEnabled", offer.mainTimerEnabled);
        item.put("backup1TimerEnabled", offer.backup1TimerEnabled);
        item.put("backup2TimerEnabled", offer.backup2TimerEnabled);
        item.put("mainTimerMinutes", offer.mainTimerMinutes);
        item.put("backup1TimerMinutes", offer.backup1TimerMinutes);
        item.put("backup2TimerMinutes", offer.backup2TimerMinutes);
        AdminBeCodeBindingStore bindings = new AdminBeCodeBindingStore(context);
        for (int route = 0; route <= 2; route++) {
            String prefix = route == 0 ? "main" : route == 1 ? "backup1" : "backup2";
            String code = offer.routeCode(route) == null ? "" : offer.routeCode(route);
            boolean bound = bindings.bound(offer.id, route, code);
            item.put(prefix + "AdminBound", bound);
            item.put(prefix + "AdminVerified", bound
                    && bindings.verified(offer.id, route, code)
                    && offer.trained(route));
            item.put(prefix + "AdminBeCodeId", bound ? bindings.codeId(offer.id, route) : 0L);
            item.put(prefix + "AdminBeCodeName", bound ? bindings.codeName(offer.id, route) : "");
        }
        return item;
    }

    /**
     * Uses snake_case keys, sends null strings as empty and a null status as PENDING.
     */
    private static JSONObject airtimeCardJson(AirtimeCard card) throws Exception {
        JSONObject item = new JSONObject();
        item.put("id", card.id);
        item.put("pin", card.pin == null ? "" : card.pin);
        item.put("sim_slot", card.simSlot);
        item.put("destination_number", card.destinationNumber == null ? "" : card.destinationNumber);
        item.put("source_label", card.sourceLabel == null ? "" : card.sourceLabel);
        item.put("status", card.status == null ? "PENDING" : card.status);
        item.put("response", card.response == null ? "" : card.response);
        item.put("created_at", card.createdAt);
        item.put("updated_at", card.updatedAt);
        item.put("submitted_at", card.submittedAt);
        item.put("confirmation_at", card.confirmationAt);
        return item;
    }

    /**
     * Uses camelCase keys; a null status is sent as an empty string and null text fields as empty
     * strings.
     */
    private static JSONObject transactionJson(Transaction tx) throws Exception {
        JSONObject item = new JSONObject();
        item.put("id", tx.id);
        item.put("offerId", tx.offerId);
        item.put("payerName", tx.payerName);
        item.put("payerNumber", tx.payerNumber);
        item.put("recipientNumber", tx.recipientNumber);
        item.put("amount", tx.amount);
        item.put("status", tx.status == null ? "" : tx.status.name());
        item.put("reason", tx.reason == null ? "" : tx.reason);
        item.put("mpesaMessage", tx.mpesaMessage == null ? "" : tx.mpesaMessage);
        item.put("confirmationMessage", tx.confirmationMessage == null ? "" : tx.confirmationMessage);
        item.put("airtimeUsed", tx.airtimeUsed);
        item.put("commission", tx.commission);
        item.put("createdAt", tx.createdAt);
        item.put("updatedAt", tx.updatedAt);
        item.put("historySortAt", tx.historySortAt);
        item.put("processAfter", tx.processAfter);
        item.put("failureRetryCount", tx.failureRetryCount);
        return item;
    }

    /**
     * Starts or restarts a staged offer import. The session must pass importSession, chunks must
     * be 1 to 600, and bytes (the decoded size) must be 1 to 6 × 1024 × 1024 = 6,291,456. Any
     * earlier staging for the same session is deleted, so restarting a session discards old parts.
     * The meta file records "chunks,bytes", for example "3,45000".
     */
    private static void applyOfferImportBegin(Context context, JSONObject payload, JSONObject out)
            throws Exception {
        String session = importSession(payload.optString("session", ""));
        int chunks = payload.optInt("chunks", 0);
        int bytes = payload.optInt("bytes", 0);
        if (chunks < 1 || chunks > 600 || bytes < 1 || bytes > 6 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid offer import size");
        }
        File directory = importDir(context, session);
        deleteTree(directory);
        // mkdirs returns false when the directory already exists, so isDirectory accepts that case
        // and only a real failure throws.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Could not prepare offer import");
        }
        try (FileOutputStream stream = new FileOutputStream(new File(directory, "meta"), false)) {
            stream.write((chunks + "," + bytes).getBytes(StandardCharsets.UTF_8));
        }
        put(out, "message", "Offer import prepared on main phone");
    }

    /**
     * Stores one base64 part of a staged import. The session's meta must exist, so BEGIN has to
     * come first. seq must be in 0 to chunks-1 and data must be 1 to 20,000 characters. Parts are
     * named by their zero-padded index, so seq 7 becomes "0007.part"; resending a seq overwrites
     * that part.
     */
    private static void applyOfferImportChunk(Context context, JSONObject payload, JSONObject out)
            throws Exception {
        String session = importSession(payload.optString("session", ""));
        int seq = payload.optInt("seq", -1);
        String data = payload.optString("data", "");
        File directory = importDir(context, session);
        int[] meta = readImportMeta(directory);
        if (seq < 0 || seq >= meta[0]) throw new IllegalArgumentException("Invalid offer import chunk");
        if (data.isEmpty() || data.length() > 20000) {
            throw new IllegalArgumentException("Invalid offer import chunk data");
        }
        try (FileOutputStream stream = new FileOutputStream(
                new File(directory, String.format(Locale.US, "%04d.part", seq)), false)) {
            stream.write(data.getBytes(StandardCharsets.US_ASCII));
        }
        put(out, "message", "Offer import chunk received");
    }

    /**
     * Assembles and imports a staged offer set. An optional chunk count must equal the one
     * recorded at BEGIN. Parts are joined in index order, and a missing part rejects the commit.
     * The joined text may not exceed 9,437,184 bytes (9 MiB), must decode as base64, and must
     * decode to exactly the declared size. The staging is deleted only after a successful import,
     * so a rejected commit can be retried once the missing chunks are sent.
     */
    private static void applyOfferImportCommit(Context context, JSONObject payload, JSONObject out)
            throws Exception {
        String session = importSession(payload.optString("session", ""));
        File directory = importDir(context, session);
        int[] meta = readImportMeta(directory);
        int chunks = payload.optInt("chunks", meta[0]);
        if (chunks != meta[0]) throw new IllegalArgumentException("Offer import chunk count changed");
        // Initial capacity is twice the declared decoded size, with a floor of 1024 bytes.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(Math.max(1024, meta[1] * 2));
        byte[] buffer = new byte[8192];
        for (int i = 0; i < meta[0]; i++) {
            File part = new File(directory, String.format(Locale.US, "%04d.part", i));
            if (!part.isFile()) throw new IllegalArgumentException("Offer import is incomplete");
            try (FileInputStream stream = new FileInputStream(part)) {
                int read;
                while ((read = stream.read(buffer)) >= 0) {
                    if (encoded.size() + read > 9_437_184) {
                        throw new IllegalArgumentException("Offer import is too large");
                    }
                    encoded.write(buffer, 0, read);
                }
            }
        }
        byte[] decoded;
        try {
            decoded = Base64.decode(encoded.toByteArray(), Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Offer import data is invalid");
        }
        if (decoded.length != meta[1]) throw new IllegalArgumentException("Offer import size does not match");
        String jsonArray = new String(decoded, StandardCharsets.UTF_8);
        // The candidate count and the saved count are reported separately, so the controller can
        // see offers that the import did not save.
        int candidates = OfferTransfer.countOffers(jsonArray);
        int saved = OfferTransfer.importJson(context, jsonArray);
        deleteTree(directory);
        AccountSyncManager.scheduleUpload(context);
        put(out, "message", "Imported " + saved + " offers on main phone");
        put(out, "offers", candidates);
    }

    /**
     * The session pattern allows no slash or dot, so the result is always a direct child of the
     * controller import folder in the cache directory.
     */
    private static File importDir(Context context, String session) {
        return new File(new File(context.getCacheDir(), "bexpress-controller-import"), session);
    }

    /**
     * Reads and rechecks the "chunks,bytes" meta file. A missing file, content over 128 bytes,
     * anything other than two comma-separated fields, or values outside BEGIN's limits are
     * rejected. A non-numeric field makes parseInt throw NumberFormatException, which is an
     * IllegalArgumentException, so it is also REJECTED.
     */
    private static int[] readImportMeta(File directory) throws Exception {
        File meta = new File(directory, "meta");
        if (!meta.isFile()) throw new IllegalArgumentException("Offer import session is missing");
        try (FileInputStream stream = new FileInputStream(meta);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[128];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                if (bytes.size() + read > buffer.length) {
                    throw new IllegalArgumentException("Invalid offer import session");
                }
                bytes.write(buffer, 0, read);
            }
            String[] parts = new String(bytes.toByteArray(), StandardCharsets.UTF_8).split(",", -1);
            if (parts.length != 2) throw new IllegalArgumentException("Invalid offer import session");
            int chunks = Integer.parseInt(parts[0]);
            int sourceBytes = Integer.parseInt(parts[1]);
            if (chunks < 1 || chunks > 600 || sourceBytes < 1 || sourceBytes > 6 * 1024 * 1024) {
                throw new IllegalArgumentException("Invalid offer import session");
            }
            return new int[]{chunks, sourceBytes};
        }
    }

    /**
     * Accepts 6 to 80 letters, digits, underscores or hyphens after trimming; "abc-123" passes,
     * while "abc" or a value containing a slash is rejected.
     */
    private static String importSession(String raw) {
        String session = raw == null ? "" : raw.trim();
        if (!session.matches("[A-Za-z0-9_-]{6,80}")) {
            throw new IllegalArgumentException("Invalid offer import session");
        }
        return session;
    }

    /**
     * Deletes depth-first, children before parents, because File.delete cannot remove a non-empty
     * directory; failures are ignored.
     */
    private static void deleteTree(File root) {
        if (root == null || !root.exists()) return;
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if (files != null) for (File child : files) deleteTree(child);
        }
        try { root.delete(); } catch (Throwable ignored) {}
    }

    /**
     * Replies at once, then switches automation off, logs out and opens the sign-in screen 1,200
     * ms later on the main thread. Returning first lets applyAndReport record and report the
     * result while the session is still logged in. NEW_TASK is needed to start an activity from a
     * non-activity context, and CLEAR_TASK drops the existing back stack.
     */
    private static void applyLogoutMain(Context context, JSONObject out) {
        put(out, "message", "Main Bingwa phone is logging out");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                AppController.switchOff(context);
                new AccountSession(context).logout();
                Intent intent = new Intent(context, AuthActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } catch (Throwable ignored) {}
        }, 1_200L);
    }

    /**
     * Returns null when no entry exists or when the stored text cannot be parsed, and either case
     * makes applyAndReport run the command as new.
     */
    private static JSONObject rememberedResult(Context context, String commandId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(LEDGER_PREF, Context.MODE_PRIVATE);
            String raw = prefs.getString("cmd_" + commandId, "");
            return raw == null || raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Stores the outcome under "cmd_" + id and moves the id to the front of the index, dropping
     * any older copy. Only the 100 newest ids are kept: with 100 listed, adding one evicts the
     * oldest and removes its entry. Failures are ignored, which leaves the command unremembered.
     */
    private static void rememberResult(Context context, String commandId, String status, JSONObject result) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(LEDGER_PREF, Context.MODE_PRIVATE);
            JSONObject item = new JSONObject();
            item.put("status", status);
            item.put("result", result == null ? new JSONObject() : result);
            item.put("at", System.currentTimeMillis());
            String oldIndex = prefs.getString(LEDGER_INDEX, "");
            ArrayList<String> ids = new ArrayList<>();
            ids.add(commandId);
            if (oldIndex != null && !oldIndex.isEmpty()) {
                for (String id : oldIndex.split(",")) if (!id.isEmpty() && !id.equals(commandId)) ids.add(id);
            }
            SharedPreferences.Editor editor = prefs.edit().putString("cmd_" + commandId, item.toString());
            while (ids.size() > 100) editor.remove("cmd_" + ids.remove(ids.size() - 1));
            editor.putString(LEDGER_INDEX, TextUtils.join(",", ids)).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Route 1 and route 2 clear the backups; any other value clears the main route's training,
     * post-training and snapshots.
     */
    private static void clearTraining(Offer offer, int route) {
        if (route == 1) {
            offer.backup1Training = "";
            offer.backup1PostTraining = "";
            offer.backup1Snapshots = "";
        } else if (route == 2) {
            offer.backup2Training = "";
            offer.backup2PostTraining = "";
            offer.backup2Snapshots = "";
        } else {
            offer.mainTraining = "";
            offer.mainPostTraining = "";
            offer.mainSnapshots = "";
        }
    }

    /**
     * An empty route is an error only when required; otherwise UssdTemplate's problem text, if
     * any, is rejected with the label in front. Callers pass values from routeValue, which are
     * never null.
     */
    private static void requireValidRoute(String route, String label, boolean required) {
        if (route.isEmpty()) {
            if (required) throw new IllegalArgumentException("Enter a valid " + label);
            return;
        }
        String problem = UssdTemplate.exactRouteProblem(route);
        if (!problem.isEmpty()) throw new IllegalArgumentException(label + " " + problem);
    }

    /**
     * Clamps to a minute of the day: 1500 becomes 1439 and -10 becomes 0.
     */
    private static int boundedMinutes(int value) {
        return Math.max(0, Math.min(1439, value));
    }

    /**
     * A present key replaces the route, even with an empty string; an absent key keeps the current
     * one, with null treated as empty, and the result is always trimmed and never null.
     */
    private static String routeValue(JSONObject payload, String key, String current) {
        return (payload.has(key) ? payload.optString(key, "") : current == null ? "" : current).trim();
    }

    private static int sim(JSONObject payload, String key, int current) {
        // Only 2 survives; any other supplied or current value, such as 0 or 3, becomes 1.
        return (payload.has(key) ? payload.optInt(key, current) : current) == 2 ? 2 : 1;
    }

    /**
     * Swallows JSON errors so building a result can never turn a successful command into a
     * failure.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Throwable ignored) {}
    }

    /**
     * Falls back to generic text when there is no error or no message, trims it, and cuts it to
     * 180 characters for the report.
     */
    private static String cleanMessage(Throwable error) {
        String value = error == null ? "Controller command failed" : error.getMessage();
        if (value == null || value.trim().isEmpty()) value = "Controller command failed";
        value = value.trim();
        return value.length() > 180 ? value.substring(0, 180) : value;
    }

    /**
     * Holds one balance outcome; display is never null, so callers can append it to messages
     * directly.
     */
    private static final class RemoteBalanceResult {
        final boolean success;
        final String display;
        RemoteBalanceResult(boolean success, String display) {
            this.success = success;
            this.display = display == null ? "" : display;
        }
    }
}
