package com.brilanor.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.brilanor.app.core.CustomerBeChatPolicy;
import com.brilanor.app.core.DailyStatisticsPolicy;
import com.brilanor.app.core.LongTermPerformancePolicy;
import com.brilanor.app.core.Mpesa334ConsentPolicy;
import com.brilanor.app.core.MpesaEvidenceCodePolicy;
import com.brilanor.app.core.MpesaParser;
import com.brilanor.app.core.OfferAmountMatchPolicy;
import com.brilanor.app.core.PhoneNumbers;
import com.brilanor.app.core.QueueOwnershipPolicy;
import com.brilanor.app.core.SambazaPolicy;
import com.brilanor.app.core.SpecialOfferSchedulePolicy;
import com.brilanor.app.core.SubmittedResolutionPolicy;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.model.AirtimeCard;
import com.brilanor.app.model.CustomerBeRequest;
import com.brilanor.app.model.CustomerProfile;
import com.brilanor.app.model.DailyUsageStat;
import com.brilanor.app.model.Mpesa334Request;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.SambazaFavorite;
import com.brilanor.app.model.SambazaTransfer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers share the single instance returned by get(), and the public write methods are declared
 * synchronized on it, so a read-then-write step such as addCredit or recordDailySuccess is not
 * interleaved with another writer in this process. Times are epoch milliseconds throughout, and in
 * the *_at columns that default to 0, a value of 0 means the event has not happened yet.
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * File name in the app's database directory; a different name would open a new, empty database
     * instead of upgrading this file.
     */
    private static final String DB_NAME = "bingwa_express.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored number. Each upgrade step
     * is guarded by oldVersion < N, so a new step needs N equal to the new value. The value is
     * also written into exported snapshots as dbVersion.
     */
    private static final int DB_VERSION = 31;
    /**
     * Tables that exportAccountSnapshot copies and that restoreAccountSnapshot empties and
     * refills, in this order. processed_sms, processed_mpesa_codes and mpesa_334_requests are not
     * listed, so a restore leaves this device's handled-message keys and recovery requests as they
     * are.
     */
    private static final String[] ACCOUNT_BACKUP_TABLES = {
            "offers",
            "transactions",
            "credits",
            "blacklist",
            "airtime_cards",
            "customer_be_requests",
            "daily_offer_stats",
            "customer_profiles",
            "sambaza_favorites",
            "sambaza_transfers"
    };

    // Values of the transactions.pending_policy column.
    private static final int PENDING_NONE = 0;
    /**
     * Pending row that the queue may take up again by itself once process_after is reached;
     * nextAutomaticPendingDueAt looks only at this policy.
     */
    private static final int PENDING_RETRYABLE = 1;
    /**
     * Pending row that waits for automation or the subscription to come back; such rows get
     * process_after 0 and are counted and listed by the OffHeld methods.
     */
    private static final int PENDING_HELD = 2;

    // Confirmation lookups only consider transactions created in the last 3 hours.
    private static final long CONFIRMATION_LOOKBACK_MS = 3L * 60L * 60L * 1000L;

    /**
     * Volatile so that a thread seeing a non-null reference in the unlocked check of get() also
     * sees a fully constructed helper.
     */
    private static volatile AppDatabase instance;

    /**
     * Double-checked locking: the usual path reads the field without a lock, and only the first
     * callers synchronize and create the helper. The application context is kept instead of the
     * caller's, since the instance lives as long as the process.
     */
    public static AppDatabase get(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) instance = new AppDatabase(context.getApplicationContext());
            }
        }
        return instance;
    }

    private AppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Write-ahead logging lets readers use getReadableDatabase() while a writer holds the
        // database; if enabling it throws, the helper carries on in the default journal mode.
        try { setWriteAheadLoggingEnabled(true); } catch (Throwable ignored) {}
    }

    /**
     * Runs only for a file with no schema yet and builds the current layout in one go, so every
     * table here must already hold each column that the onUpgrade steps add one at a time; a
     * column added only in onUpgrade would exist only on upgraded installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each offer holds three routes, main, backup1 and backup2, each with its own SIM slot,
        // enable flag, borrow target, timer and USSD recipe texts. sim_slot is the offer-wide slot
        // that readOffer falls back to when a route's slot is not 1 or 2. special_off_minutes
        // defaults to 1439, the top of the 0 to 1439 range that validTimerMinutes allows.
        db.execSQL("CREATE TABLE offers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tier TEXT NOT NULL, category TEXT NOT NULL, name TEXT NOT NULL," +
                "price REAL NOT NULL, commission REAL NOT NULL DEFAULT 0, sim_slot INTEGER NOT NULL DEFAULT 1," +
                "main_sim_slot INTEGER NOT NULL DEFAULT 1, backup1_sim_slot INTEGER NOT NULL DEFAULT 1, backup2_sim_slot INTEGER NOT NULL DEFAULT 1," +
                "main_ussd_enabled INTEGER NOT NULL DEFAULT 1, backup1_ussd_enabled INTEGER NOT NULL DEFAULT 1, backup2_ussd_enabled INTEGER NOT NULL DEFAULT 1," +
                "main_borrow INTEGER NOT NULL DEFAULT 0, backup1_borrow INTEGER NOT NULL DEFAULT 0, backup2_borrow INTEGER NOT NULL DEFAULT 0," +
                "main_borrow_offer_id INTEGER NOT NULL DEFAULT 0, backup1_borrow_offer_id INTEGER NOT NULL DEFAULT 0, backup2_borrow_offer_id INTEGER NOT NULL DEFAULT 0," +
                "main_timer_enabled INTEGER NOT NULL DEFAULT 0, backup1_timer_enabled INTEGER NOT NULL DEFAULT 0, backup2_timer_enabled INTEGER NOT NULL DEFAULT 0," +
                "main_timer_minutes INTEGER NOT NULL DEFAULT 0, backup1_timer_minutes INTEGER NOT NULL DEFAULT 0, backup2_timer_minutes INTEGER NOT NULL DEFAULT 0," +
                "active INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0," +
                "special_on_minutes INTEGER NOT NULL DEFAULT 0, special_off_minutes INTEGER NOT NULL DEFAULT 1439," +
                " special_first_cycle_until INTEGER NOT NULL DEFAULT 0," +
                "main_ussd TEXT, backup1_ussd TEXT, backup2_ussd TEXT," +
                "main_training TEXT, backup1_training TEXT, backup2_training TEXT," +
                "main_post_training TEXT, backup1_post_training TEXT, backup2_post_training TEXT," +
                "main_snapshots TEXT, backup1_snapshots TEXT, backup2_snapshots TEXT," +
                "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        // Partial unique index: among rows with active=1 and deleted=0, a tier can hold a given
        // price only once, so a second active offer at the same tier and price makes saveOffer
        // throw, while deleted or switched-off rows may repeat the price. The index compares the
        // stored REAL exactly; priceUsedInTier does the tolerant comparison before a save.
        db.execSQL("CREATE UNIQUE INDEX idx_offer_tier_price_active " +
                "ON offers(tier, price) WHERE active=1 AND deleted=0");

        // One row per purchase request. offer_id 0 marks a row with no offer bound, which the
        // queue and confirmation queries skip through offer_id>0. process_after is read per
        // status: due time of a Queued or Pending row, retry time in Retry Wait, answer deadline
        // of a Submitted row, and release time of an Already Recommended row. Hidden rows are left
        // out of history and queue queries.
        db.execSQL("CREATE TABLE transactions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "offer_id INTEGER NOT NULL DEFAULT 0,payer_name TEXT, payer_number TEXT, recipient_number TEXT," +
                "amount REAL NOT NULL DEFAULT 0, airtime_used REAL NOT NULL DEFAULT 0, commission REAL NOT NULL DEFAULT 0," +
                "status TEXT NOT NULL, mpesa_message TEXT, confirmation_message TEXT, reason TEXT," +
                "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, history_sort_at INTEGER NOT NULL DEFAULT 0," +
                " ussd_started_at INTEGER NOT NULL DEFAULT 0," +
                "submitted_at INTEGER NOT NULL DEFAULT 0, confirmation_at INTEGER NOT NULL DEFAULT 0, process_after INTEGER NOT NULL DEFAULT 0," +
                "route_attempt INTEGER NOT NULL DEFAULT 0, route_attempt_mask INTEGER NOT NULL DEFAULT 0," +
                " original_offer_id INTEGER NOT NULL DEFAULT 0, borrowed INTEGER NOT NULL DEFAULT 0," +
                "auto_retry_count INTEGER NOT NULL DEFAULT 0," +
                "failure_retry_count INTEGER NOT NULL DEFAULT 0," +
                "pending_retry_count INTEGER NOT NULL DEFAULT 0," +
                "pending_policy INTEGER NOT NULL DEFAULT 0," +
                "hidden INTEGER NOT NULL DEFAULT 0)");
        // Serves the queue scans that filter on status and process_after and take the oldest
        // created_at, such as the ready-row and due-Submitted lookups.
        db.execSQL("CREATE INDEX idx_tx_status_time ON transactions(status, process_after, created_at)");
        // These three let status-filtered scans range or order over creation, last update and
        // submit time; onUpgrade adds the same indexes with IF NOT EXISTS for older files.
        db.execSQL("CREATE INDEX idx_tx_status_created ON transactions(status, created_at)");
        db.execSQL("CREATE INDEX idx_tx_status_updated ON transactions(status, updated_at)");
        db.execSQL("CREATE INDEX idx_tx_status_submitted ON transactions(status, submitted_at)");
        // Matches the pending-policy lookups, which filter on status and pending_policy and then
        // on the due time.
        db.execSQL("CREATE INDEX idx_tx_pending_policy_due ON transactions(status, pending_policy, process_after, created_at)");
        // Recipient and payer lookups such as processingForRecipient and latestAlternativeRequest
        // filter on the number first and then on status.
        db.execSQL("CREATE INDEX idx_tx_recipient ON transactions(recipient_number, status)");
        db.execSQL("CREATE INDEX idx_tx_payer ON transactions(payer_number, status)");
        // Called after the table exists because the history indexes need the hidden and
        // history_sort_at columns declared above.
        createHistoryIndexes(db);

        // One row per payer number holds the running credit total; evidence collects the source
        // messages joined by a line holding ---, the separator appendEvidence writes and
        // repairExplicitOutgoingCredits splits on.
        db.execSQL("CREATE TABLE credits (" +
                "payer_number TEXT PRIMARY KEY, payer_name TEXT, total REAL NOT NULL DEFAULT 0, evidence TEXT, " +
                "updated_at INTEGER NOT NULL)");

        // Keys of SMS messages already handled, so a replayed broadcast is not processed twice.
        db.execSQL("CREATE TABLE processed_sms (sms_key TEXT PRIMARY KEY, received_at INTEGER NOT NULL)");
        // Lets the retention deletes on received_at in pruneProcessedSms and
        // performMidnightCleanup use an index.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_processed_sms_received ON processed_sms(received_at)");
        // Payment-code keys kept with no time limit beside processed_sms, so a code still counts
        // as handled after its processed_sms row ages out.
        createMpesaPaymentCodeTable(db);

        // Also creates the customer_be_requests table through createCustomerBeTables.
        createManagementTables(db);
        createDailyStatisticsTable(db);
        createCustomerAndSambazaTables(db);
        createMpesa334RecoveryTable(db);
    }

    /**
     * SQLiteOpenHelper calls this once with the file's stored version. The steps run top to bottom
     * and each is guarded by oldVersion < N, so a file at version 20 runs every step from 21
     * through 31 in order, and a later step may rely on columns an earlier one added. Apart from
     * the first, no step drops a table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 4 are rebuilt from scratch.
        if (oldVersion < 4) {
            // onCreate makes these four tables with plain CREATE TABLE, which fails when a table
            // exists, so they are dropped first; the return skips every later step because
            // onCreate already builds the current layout.
            db.execSQL("DROP TABLE IF EXISTS processed_sms");
            db.execSQL("DROP TABLE IF EXISTS credits");
            db.execSQL("DROP TABLE IF EXISTS transactions");
            db.execSQL("DROP TABLE IF EXISTS offers");
            onCreate(db);
            return;
        }
        if (oldVersion < 5) {
            // IF NOT EXISTS lets this step run on a file that already has the table.
            db.execSQL("CREATE TABLE IF NOT EXISTS processed_sms (sms_key TEXT PRIMARY KEY, received_at INTEGER NOT NULL)");
        }
        if (oldVersion < 6) {
            // Clears both backup routes of every NORMAL-tier offer, so each such offer keeps only
            // its main route recipe.
            db.execSQL("UPDATE offers SET backup1_ussd='', backup2_ussd='', " +
                    "backup1_training='', backup2_training='', backup1_post_training='', backup2_post_training='', " +
                    "backup1_snapshots='', backup2_snapshots='' WHERE tier='NORMAL'");
        }
        if (oldVersion < 8) {
            // Additive migration preserves existing offers and seeds the new
            // per-route SIM fields from the legacy value.
            db.execSQL("ALTER TABLE offers ADD COLUMN main_sim_slot INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup1_sim_slot INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup2_sim_slot INTEGER NOT NULL DEFAULT 1");
            db.execSQL("UPDATE offers SET main_sim_slot=sim_slot, backup1_sim_slot=sim_slot, backup2_sim_slot=sim_slot");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE offers ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0");
            // Every offer that was switched off becomes soft-deleted, the state the list and
            // lookup queries filter out with deleted=0.
            db.execSQL("UPDATE offers SET deleted=1 WHERE active=0");
        }
        if (oldVersion < 10) {
            // A price can exist once per tier, not once globally.
            db.execSQL("ALTER TABLE offers ADD COLUMN main_borrow INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup1_borrow INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup2_borrow INTEGER NOT NULL DEFAULT 0");
            // Existing transactions start with original_offer_id 0 and borrowed 0, the same values
            // releaseMidnightTransactions resets them to.
            db.execSQL("ALTER TABLE transactions ADD COLUMN original_offer_id INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE transactions ADD COLUMN borrowed INTEGER NOT NULL DEFAULT 0");
            // Dropped before the per-tier index is created, so the old rule no longer blocks the
            // same price in two different tiers.
            db.execSQL("DROP INDEX IF EXISTS idx_offer_price_active");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_offer_tier_price_active ON offers(tier, price) WHERE active=1 AND deleted=0");
        }
        if (oldVersion < 11) {
            // The same indexes onCreate makes; IF NOT EXISTS keeps the step harmless when they
            // already exist.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_status_created ON transactions(status, created_at)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_status_updated ON transactions(status, updated_at)");
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN ussd_started_at INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE transactions ADD COLUMN submitted_at INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE transactions ADD COLUMN confirmation_at INTEGER NOT NULL DEFAULT 0");
            // Backfill the new timestamps from the best available creation/update times.
            db.execSQL("UPDATE transactions SET "
                    + "ussd_started_at=CASE WHEN status='PROCESSING' THEN updated_at ELSE ussd_started_at END "
                    + "WHERE ussd_started_at=0");
            // Submitted rows take creation time as dial time and last update as submit time:
            // created 1,000 and updated 4,000 give ussd_started_at 1,000 and submitted_at 4,000.
            db.execSQL("UPDATE transactions SET ussd_started_at=created_at, submitted_at=updated_at "
                    + "WHERE status='SUBMITTED' AND submitted_at=0");
            // Success rows take their last update as confirmation time.
            db.execSQL("UPDATE transactions SET confirmation_at=updated_at "
                    + "WHERE status='SUCCESS' AND confirmation_at=0");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_status_submitted "
                    + "ON transactions(status, submitted_at)");
        }
        if (oldVersion < 13) {
            // Every existing row starts with zero automatic retries.
            db.execSQL("ALTER TABLE transactions ADD COLUMN auto_retry_count INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 14) {
            // Borrowing now names an explicit target offer; the old borrow flags are reset.
            db.execSQL("ALTER TABLE offers ADD COLUMN main_borrow_offer_id INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup1_borrow_offer_id INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup2_borrow_offer_id INTEGER NOT NULL DEFAULT 0");
            db.execSQL("UPDATE offers SET main_borrow=0, backup1_borrow=0, backup2_borrow=0");
        }
        // createManagementTables also calls createCustomerBeTables, so a file older than 15
        // already gets customer_be_requests here and the IF NOT EXISTS statements on the next line
        // change nothing.
        if (oldVersion < 15) createManagementTables(db);
        if (oldVersion < 16) createCustomerBeTables(db);
        if (oldVersion < 17) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN failure_retry_count INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 18) {
            createDailyStatisticsTable(db);
            // Rebuilds per-day counts from the stored Success rows before the prune on the next
            // line drops days beyond the retention window.
            backfillDailyStatistics(db);
            pruneDailyStatistics(db, System.currentTimeMillis());
        }
        if (oldVersion < 19) {
            createCustomerAndSambazaTables(db);
            // Replays every past Success into customer_profiles in time order, so first-purchase
            // day and counts come out as if they had been recorded live.
            backfillCustomerProfiles(db);
        }
        if (oldVersion < 20) {
            // At this step history_sort_at does not exist yet, so the two history_sort indexes
            // inside createHistoryIndexes fail and the error is ignored there; the version-23 step
            // creates them once the column is added.
            createHistoryIndexes(db);
            // Removes pending cards that came from the OCR image batch import.
            db.delete("airtime_cards", "status=? AND source_label=?",
                    new String[]{"PENDING", "OCR image batch"});
        }
        if (oldVersion < 21) {
            // One timestamp serves all three updates, so the recovered rows share the same
            // updated_at.
            long now = System.currentTimeMillis();

            // Already submitted: keep waiting for the confirmation SMS.
            ContentValues submitted = new ContentValues();
            submitted.put("status", TransactionStatus.SUBMITTED.name());
            submitted.put("process_after", 0L);
            submitted.put("reason", "Recovered from a stale Processing state after final submission; waiting for Safaricom confirmation SMS.");
            submitted.put("updated_at", now);
            // These three updates must run in this order: each moves its matching rows out of
            // Processing, and the last one has no extra filter, so it catches only what the first
            // two left. Run first, it would turn every stale Processing row into Pending.
            db.update("transactions", submitted, "status=? AND submitted_at>0",
                    new String[]{TransactionStatus.PROCESSING.name()});

            // Reservation existed but the outgoing USSD was never attempted.
            ContentValues queued = new ContentValues();
            queued.put("status", TransactionStatus.QUEUED.name());
            queued.put("process_after", 0L);
            queued.put("reason", "Recovered from a stale Processing reservation before USSD dial; safely returned to the transaction queue.");
            queued.put("updated_at", now);
            // A row with no dial and no submit time is requeued; a row with submitted_at>0 was
            // already moved to Submitted by the update above.
            db.update("transactions", queued,
                    "status=? AND ussd_started_at<=0 AND submitted_at<=0",
                    new String[]{TransactionStatus.PROCESSING.name()});

            // USSD had started without a recorded outcome; hold it as Pending
            // instead of dialing again automatically.
            ContentValues maybeSubmitted = new ContentValues();
            maybeSubmitted.put("status", TransactionStatus.PENDING.name());
            maybeSubmitted.put("process_after", 0L);
            maybeSubmitted.put("reason", "Recovered from an orphaned Processing state after USSD started. "
                    + "Safaricom SMS will be checked first; use Retry only if no purchase was completed.");
            maybeSubmitted.put("updated_at", now);
            db.update("transactions", maybeSubmitted, "status=?",
                    new String[]{TransactionStatus.PROCESSING.name()});
        }
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN pending_retry_count INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 23) {
            // Added as 0 so the backfill below can find every unset row through history_sort_at=0.
            db.execSQL("ALTER TABLE transactions ADD COLUMN history_sort_at INTEGER NOT NULL DEFAULT 0");
            // History sorts by confirmation time, by completion time for terminal
            // outcomes, and by creation time otherwise.
            db.execSQL("UPDATE transactions SET history_sort_at=CASE "
                    + "WHEN confirmation_at>0 THEN confirmation_at "
                    + "WHEN status IN ('SUCCESS','FAILED','ALREADY_RECOMMENDED','NO_OFFER','BLOCKED','COMBINED') THEN updated_at "
                    + "ELSE created_at END WHERE history_sort_at=0");
            // With history_sort_at now present, the two history_sort indexes that failed during
            // the version-20 step can be created.
            createHistoryIndexes(db);
            // A table created by the version-15 step above already has both columns.
            if (oldVersion >= 15) db.execSQL("ALTER TABLE airtime_cards ADD COLUMN submitted_at INTEGER NOT NULL DEFAULT 0");
            if (oldVersion >= 15) db.execSQL("ALTER TABLE airtime_cards ADD COLUMN confirmation_at INTEGER NOT NULL DEFAULT 0");
            // Created here for upgraded files; createManagementTables makes the same index for new
            // ones.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_airtime_status_submitted ON airtime_cards(status, submitted_at, id)");
        }
        if (oldVersion < 24) {
            // Route timers start disabled on every route.
            db.execSQL("ALTER TABLE offers ADD COLUMN main_timer_enabled INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup1_timer_enabled INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup2_timer_enabled INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN main_timer_minutes INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup1_timer_minutes INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup2_timer_minutes INTEGER NOT NULL DEFAULT 0");
            // Tracks every route already attempted for a transaction.
            db.execSQL("ALTER TABLE transactions ADD COLUMN route_attempt_mask INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 25) {
            // Pending rows carry an explicit policy instead of relying on the reason text.
            db.execSQL("ALTER TABLE transactions ADD COLUMN pending_policy INTEGER NOT NULL DEFAULT 0");
            // Rows held because automation was off.
            db.execSQL("UPDATE transactions SET pending_policy=2, process_after=0 WHERE status='PENDING' "
                    + "AND (LOWER(reason) LIKE '%automation is off%' OR LOWER(reason) LIKE '%automation was off%' "
                    + "OR LOWER(reason) LIKE '%switched off%' OR LOWER(reason) LIKE '%while app is off%' "
                    + "OR LOWER(reason) LIKE '%while off%' OR LOWER(reason) LIKE '%switch automation on%' OR LOWER(reason) LIKE '%switch ussd automation on%')");
            // Final-send or wrong-target rows stay for explicit review.
            db.execSQL("UPDATE transactions SET pending_policy=3, process_after=0 WHERE status='PENDING' AND pending_policy=0 "
                    + "AND (LOWER(reason) LIKE '%final send%' OR LOWER(reason) LIKE '%final purchase action%' "
                    + "OR LOWER(reason) LIKE '%may already have been sent%' "
                    + "OR LOWER(reason) LIKE '%may already have reached%' "
                    + "OR LOWER(reason) LIKE '%check safaricom sms%' "
                    + "OR LOWER(reason) LIKE '%safety stop%' OR LOWER(reason) LIKE '%review the offer%' "
                    + "OR LOWER(reason) LIKE '%offer settings%' OR LOWER(reason) LIKE '%wrong offer%' "
                    + "OR LOWER(reason) LIKE '%user cancel%')");
            // Remaining unsubmitted Pending rows become automatically retryable from now.
            long recoveredAt = System.currentTimeMillis();
            // recoveredAt is written into the SQL as a plain number, making every remaining
            // unsubmitted Pending row due at once; rows with submitted_at>0 and no matching reason
            // keep policy 0.
            db.execSQL("UPDATE transactions SET pending_policy=1, process_after=" + recoveredAt
                    + " WHERE status='PENDING' AND pending_policy=0 AND submitted_at<=0");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_pending_policy_due "
                    + "ON transactions(status, pending_policy, process_after, created_at)");
        }
        if (oldVersion < 26) {
            // Existing offers get an on-minute of 0 and an off-minute of 1439, the same defaults
            // onCreate uses.
            db.execSQL("ALTER TABLE offers ADD COLUMN special_on_minutes INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE offers ADD COLUMN special_off_minutes INTEGER NOT NULL DEFAULT 1439");
        }
        if (oldVersion < 27) db.execSQL("ALTER TABLE offers ADD COLUMN special_first_cycle_until INTEGER NOT NULL DEFAULT 0");
        if (oldVersion < 28) {
            // The default 1 keeps every existing route enabled.
            db.execSQL("ALTER TABLE offers ADD COLUMN main_ussd_enabled INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup1_ussd_enabled INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE offers ADD COLUMN backup2_ussd_enabled INTEGER NOT NULL DEFAULT 1");
        }
        if (oldVersion < 29) {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_processed_sms_received ON processed_sms(received_at)");
            createMpesaPaymentCodeTable(db);
            // Fills the never-pruned code table from each place a code may already be stored, so
            // upgraded installs still reject codes handled before this step.
            backfillMpesaPaymentCodes(db);
        }
        if (oldVersion < 30) createMpesa334RecoveryTable(db);
        if (oldVersion < 31) {
            // Every Unconfirmed row becomes Failed with no pending wait; a non-blank reason is
            // kept and a blank or NULL one gets the fixed text. updated_at is set to the moment of
            // the upgrade.
            db.execSQL("UPDATE transactions SET status='FAILED', process_after=0, reason="
                    + "CASE WHEN reason IS NULL OR TRIM(reason)='' THEN "
                    + "'No successful Safaricom popup was received.' ELSE reason END, updated_at="
                    + System.currentTimeMillis() + " WHERE status='UNCONFIRMED'");
        }
    }

    /**
     * Same two columns as processed_sms, so backfillMpesaPaymentCodes can copy rows across with
     * one INSERT ... SELECT. No method in this class deletes from this table.
     */
    private static void createMpesaPaymentCodeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS processed_mpesa_codes "
                + "(sms_key TEXT PRIMARY KEY, received_at INTEGER NOT NULL)");
    }

    private static void backfillMpesaPaymentCodes(SQLiteDatabase db) {
        // Keys already stored with the mpesa: prefix are copied with their receive time; INSERT OR
        // IGNORE keeps the first row when a later source yields the same key.
        db.execSQL("INSERT OR IGNORE INTO processed_mpesa_codes(sms_key,received_at) "
                + "SELECT sms_key,received_at FROM processed_sms WHERE sms_key LIKE 'mpesa:%'");
        // Then keys derived from stored payment messages on transactions and from credit evidence,
        // using the row's creation or update time as receive time.
        backfillMpesaPaymentCodesFromEvidence(db,
                "SELECT mpesa_message,created_at FROM transactions WHERE mpesa_message IS NOT NULL AND mpesa_message<>''");
        backfillMpesaPaymentCodesFromEvidence(db,
                "SELECT evidence,updated_at FROM credits WHERE evidence IS NOT NULL AND evidence<>''");
    }

    private static void backfillMpesaPaymentCodesFromEvidence(SQLiteDatabase db, String query) {
        // Compiled once and rebound for each row, so the loop runs one prepared insert instead of
        // parsing SQL per row.
        SQLiteStatement statement = db.compileStatement(
                "INSERT OR IGNORE INTO processed_mpesa_codes(sms_key,received_at) VALUES(?,?)");
        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                String key = MpesaEvidenceCodePolicy.stableKeyFromEvidence(cursor.getString(0));
                // Evidence from which the policy derives no key is skipped.
                if (key.isEmpty()) continue;
                // clearBindings drops the previous row's values before both parameters are bound
                // again.
                statement.clearBindings();
                statement.bindString(1, key);
                statement.bindLong(2, cursor.getLong(1));
                statement.executeInsert();
            }
        } finally {
            statement.close();
        }
    }


    /**
     * The first two indexes need only the hidden, status and created_at columns. The two
     * history_sort indexes fail on a file that lacks history_sort_at and the error is swallowed,
     * so this helper can run from the version-20 step and again at 23 without stopping the
     * upgrade. DESC order matches the history queries, which sort newest first.
     */
    private static void createHistoryIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_hidden_created "
                + "ON transactions(hidden, created_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_hidden_status_created "
                + "ON transactions(hidden, status, created_at DESC)");
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_hidden_history_sort "
                    + "ON transactions(hidden, history_sort_at DESC, id DESC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tx_hidden_status_history_sort "
                    + "ON transactions(hidden, status, history_sort_at DESC, id DESC)");
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * blacklist is keyed on the number. airtime_cards has pin UNIQUE, so addAirtimeCard's
     * CONFLICT_IGNORE insert returns -1 for a PIN already stored.
     */
    private static void createManagementTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS blacklist (number TEXT PRIMARY KEY, note TEXT, created_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS airtime_cards (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pin TEXT NOT NULL UNIQUE, sim_slot INTEGER NOT NULL DEFAULT 1," +
                "destination_number TEXT, source_label TEXT, status TEXT NOT NULL," +
                "response TEXT, submitted_at INTEGER NOT NULL DEFAULT 0, confirmation_at INTEGER NOT NULL DEFAULT 0," +
                "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_airtime_status_time ON airtime_cards(status, created_at)");
        // A failure here is ignored; the version-23 upgrade step also creates this index.
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_airtime_status_submitted ON airtime_cards(status, submitted_at, id)");
        } catch (RuntimeException ignored) {
        }
        createCustomerBeTables(db);
    }


    /**
     * One row per customer order. transaction_id stays 0 until attachCustomerBeTransaction binds
     * the purchase; the statuses written in this class are WAITING_PAYMENT, PURCHASING and
     * PURCHASED_REPLIED. The three indexes serve the per-customer, per-transaction and expiry
     * lookups.
     */
    private static void createCustomerBeTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS customer_be_requests (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "customer_number TEXT NOT NULL, recipient_number TEXT NOT NULL," +
                "sim_slot INTEGER NOT NULL DEFAULT 1, status TEXT NOT NULL," +
                "transaction_id INTEGER NOT NULL DEFAULT 0," +
                "created_at INTEGER NOT NULL, expires_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_customer_be_customer ON customer_be_requests(customer_number, status)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_customer_be_tx ON customer_be_requests(transaction_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_customer_be_expiry ON customer_be_requests(status, expires_at)");
    }

    /**
     * transaction_id and mpesa_code are both UNIQUE, so one transaction and one receipt code can
     * each have at most one row, which createMpesa334Request relies on through CONFLICT_IGNORE.
     * Statuses written in this class: PENDING_SEND, WAITING_APPROVAL, APPROVED, DECLINED, EXPIRED
     * and SEND_FAILED.
     */
    private static void createMpesa334RecoveryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS mpesa_334_requests (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "transaction_id INTEGER NOT NULL UNIQUE, mpesa_code TEXT NOT NULL UNIQUE," +
                "masked_number TEXT NOT NULL, payer_name TEXT, amount REAL NOT NULL DEFAULT 0," +
                "source_slot INTEGER NOT NULL, original_message TEXT NOT NULL, status TEXT NOT NULL," +
                "full_number TEXT, failure_reason TEXT," +
                "created_at INTEGER NOT NULL, sent_at INTEGER NOT NULL DEFAULT 0," +
                "expires_at INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mpesa_334_status_created ON mpesa_334_requests(status, created_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mpesa_334_code_status ON mpesa_334_requests(mpesa_code, status)");
    }

    /**
     * One row per day key and offer id. The offer's name, tier and category are copied into the
     * row, so a day's figures still read correctly after the offer is edited or deleted.
     */
    private static void createDailyStatisticsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS daily_offer_stats (" +
                "day_key TEXT NOT NULL, offer_id INTEGER NOT NULL," +
                "offer_name TEXT NOT NULL, offer_tier TEXT NOT NULL, offer_category TEXT NOT NULL," +
                "purchase_count INTEGER NOT NULL DEFAULT 0, credit_used REAL NOT NULL DEFAULT 0," +
                "PRIMARY KEY(day_key, offer_id))");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_daily_offer_stats_day ON daily_offer_stats(day_key)");
    }

    private static void createCustomerAndSambazaTables(SQLiteDatabase db) {
        // Keyed by the normalized phone number. purchase_count defaults to 1 because a profile is
        // only inserted on a first success; first_success_day is indexed for the new-customer
        // counts.
        db.execSQL("CREATE TABLE IF NOT EXISTS customer_profiles (" +
                "number TEXT PRIMARY KEY, name TEXT NOT NULL," +
                "first_success_day TEXT NOT NULL, first_success_at INTEGER NOT NULL," +
                "last_success_at INTEGER NOT NULL, purchase_count INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_customer_first_day ON customer_profiles(first_success_day)");
        // number is UNIQUE, so addSambazaFavorite gets -1 for a number already saved.
        db.execSQL("CREATE TABLE IF NOT EXISTS sambaza_favorites (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL," +
                "number TEXT NOT NULL UNIQUE, created_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sambaza_transfers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL," +
                "amount INTEGER NOT NULL, sim_slot INTEGER NOT NULL DEFAULT 1," +
                "status TEXT NOT NULL, response TEXT NOT NULL,created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sambaza_status_time ON sambaza_transfers(status, created_at)");
    }

    private static void backfillDailyStatistics(SQLiteDatabase db) {
        // Groups Success rows that have an offer by local calendar day of their confirmation time,
        // or last update when there is none, and by offer; times are milliseconds, hence the
        // division by 1000 before unixepoch. Offers missing from the join get the name Offer #id
        // and empty tier and category, and INSERT OR REPLACE overwrites any row with the same day
        // and offer.
        db.execSQL("INSERT OR REPLACE INTO daily_offer_stats(" +
                "day_key,offer_id,offer_name,offer_tier,offer_category,purchase_count,credit_used) "
                + "SELECT strftime('%Y-%m-%d',(CASE WHEN t.confirmation_at>0 THEN t.confirmation_at ELSE t.updated_at END)/1000,'unixepoch','localtime'), "
                + "t.offer_id,COALESCE(o.name,'Offer #' || t.offer_id), COALESCE(o.tier,''), COALESCE(o.category,''),"
                + "COUNT(*), COALESCE(SUM(t.airtime_used),0) "
                + "FROM transactions t LEFT JOIN offers o ON o.id=t.offer_id "
                + "WHERE t.status='SUCCESS' AND t.offer_id>0 GROUP BY 1,t.offer_id");
    }

    private static void backfillCustomerProfiles(SQLiteDatabase db) {
        // Oldest first, then by id, so the first row for a number inserts its profile with that
        // day as first_success_day and each later row adds one purchase and moves last_success_at.
        // Rows named Direct purchase in any letter case are skipped, the same rule markSuccess
        // applies.
        try (Cursor cursor = db.rawQuery("SELECT payer_number,payer_name,CASE WHEN confirmation_at>0 THEN confirmation_at ELSE updated_at END "
                + "FROM transactions WHERE status='SUCCESS' AND LOWER(COALESCE(payer_name,''))<>'direct purchase' "
                + "ORDER BY CASE WHEN confirmation_at>0 THEN confirmation_at ELSE updated_at END,id", null)) {
            while (cursor.moveToNext()) {
                recordCustomerSuccess(db, cursor.getString(0), cursor.getString(1), cursor.getLong(2));
            }
        }
    }

    /**
     * Claims an incoming payment key (and an optional alias key) exactly once.
     * Returns false if either key was already processed.
     */
    public synchronized boolean claimIncomingPayment(String durableKey) {
        // Passing the same key twice makes the two-key form write a single processed_sms row.
        return claimIncomingPayment(durableKey, durableKey);
    }

    /**
     * Returns true only for a first claim. Steps: reject a blank key, look for either key in
     * processed_sms, look up a payment-code key in processed_mpesa_codes, then insert the durable
     * key, the alias and the code. The method is synchronized but not wrapped in a database
     * transaction, so each insert stands alone.
     */
    public synchronized boolean claimIncomingPayment(String durableKey, String aliasKey) {
        if (durableKey == null || durableKey.isEmpty()) return false;
        // A blank alias falls back to the durable key, so the lookup below needs one placeholder.
        if (aliasKey == null || aliasKey.isEmpty()) aliasKey = durableKey;
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        // When the keys differ, a hit on either one means the message was already handled.
        String where = durableKey.equals(aliasKey) ? "sms_key=?" : "sms_key=? OR sms_key=?";
        String[] args = durableKey.equals(aliasKey) ? new String[]{durableKey}
                : new String[]{durableKey, aliasKey};
        try (Cursor cursor = db.query("processed_sms", new String[]{"sms_key"},
                where, args, null, null, null, "1")) {
            if (cursor.moveToFirst()) return false;
        }
        // The length check needs something after the 6-character mpesa: prefix, so a bare mpesa:
        // is handled like any other key. A code found in the permanent table has its keys written
        // back into processed_sms, so later processed_sms lookups see it again.
        if (durableKey.startsWith("mpesa:") && durableKey.length() > 6 && hasPermanentMpesaCode(db, durableKey)) {
            rememberProcessedAliases(db, durableKey, aliasKey, now);
            return false;
        }
        ContentValues durable = new ContentValues();
        durable.put("sms_key", durableKey);
        durable.put("received_at", now);
        // CONFLICT_IGNORE returns -1 when the key is already stored, and the claim then fails.
        if (db.insertWithOnConflict("processed_sms", null, durable,
                SQLiteDatabase.CONFLICT_IGNORE) == -1L) return false;
        if (!durableKey.equals(aliasKey)) {
            ContentValues alias = new ContentValues();
            alias.put("sms_key", aliasKey);
            alias.put("received_at", now);
            // The alias result is not checked; the durable insert above already decided the claim.
            db.insertWithOnConflict("processed_sms", null, alias,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        // M-PESA codes are also kept in a table that is never pruned.
        if (durableKey.startsWith("mpesa:") && durableKey.length() > 6) {
            ContentValues code = new ContentValues();
            code.put("sms_key", durableKey);
            code.put("received_at", now);
            if (db.insertWithOnConflict("processed_mpesa_codes", null, code,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1L) return false;
        }
        return true;
    }

    /**
     * Exact key lookup with LIMIT 1; only whether a row exists matters.
     */
    private static boolean hasPermanentMpesaCode(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query("processed_mpesa_codes", new String[]{"sms_key"},
                "sms_key=?", new String[]{key}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Rows received strictly before now minus the retention period are deleted;
     * processed_mpesa_codes is not touched, so payment codes stay claimed. Returns the number of
     * deleted keys.
     */
    public synchronized int pruneProcessedSms(long now) {
        // Keeps processed SMS keys for 90 days.
        return getWritableDatabase().delete("processed_sms", "received_at<?",
                new String[]{String.valueOf(now - LongTermPerformancePolicy.PROCESSED_SMS_RETENTION_MS)});
    }

    /**
     * Exact, case-sensitive match against the stored payment message; a blank message returns
     * false without a query.
     */
    public synchronized boolean hasTransactionForMpesaMessage(String message) {
        if (message == null || message.trim().isEmpty()) return false;
        try (Cursor cursor = getReadableDatabase().query("transactions", new String[]{"id"},
                "mpesa_message=?", new String[]{message}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Looks only in processed_sms, so a payment code whose row has been pruned reads as
     * unprocessed here while claimIncomingPayment still rejects it through the permanent table.
     */
    public synchronized boolean isSmsProcessed(String key) {
        if (key == null || key.isEmpty()) return false;
        try (Cursor cursor = getReadableDatabase().query("processed_sms", new String[]{"sms_key"},
                "sms_key=?", new String[]{key}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Records a key without checking first; an existing key keeps its first received_at because
     * conflicts are ignored. A receivedAt of 0 or less becomes the current time.
     */
    public synchronized void rememberProcessedSms(String key, long receivedAt) {
        if (key == null || key.isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("sms_key", key);
        values.put("received_at", receivedAt <= 0L ? System.currentTimeMillis() : receivedAt);
        getWritableDatabase().insertWithOnConflict("processed_sms", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }


    /**
     * Looks for a visible transaction whose confirmation text equals the message after
     * normalization and whose confirmation time lies within 10 seconds either side; rows without
     * confirmation_at are judged by updated_at. At most 8 candidates are read and compared in
     * Java, since whitespace and case folding happen in normalizeCarrierOutcomeBody rather than in
     * SQL.
     */
    public synchronized boolean outcomeConfirmationAlreadyStoredNear(String message, long receivedAt) {
        String target = normalizeCarrierOutcomeBody(message);
        if (target.isEmpty()) return false;
        long center = receivedAt > 0L ? receivedAt : System.currentTimeMillis();
        // For receivedAt 50,000 the window is 40,000 to 60,000 inclusive; a value of 0 or less
        // centres it on the current time.
        long from = center - 10_000L;
        long to = center + 10_000L;
        try (Cursor cursor = getReadableDatabase().query("transactions",
                new String[]{"confirmation_message"},
                "hidden=0 AND confirmation_message IS NOT NULL AND confirmation_message<>'' "
                        + "AND ((confirmation_at>0 AND confirmation_at>=? AND confirmation_at<=?) "
                        + "OR (confirmation_at=0 AND updated_at>=? AND updated_at<=?))",
                new String[]{String.valueOf(from), String.valueOf(to), String.valueOf(from), String.valueOf(to)},
                null, null, null, "8")) {
            while (cursor.moveToNext()) {
                if (target.equals(normalizeCarrierOutcomeBody(cursor.getString(0)))) return true;
            }
        }
        return false;
    }

    private static String normalizeCarrierOutcomeBody(String body) {
        if (body == null) return "";
        return body.replace('\u00A0', ' ')
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Narrower than the outcome check: same recipient, Success status and exactly equal
     * confirmation text, within 1.5 seconds either side. For confirmationAt 20,000 the window is
     * 18,500 to 21,500; a blank recipient or message returns false without a query.
     */
    public synchronized boolean successConfirmationAlreadyStoredNear(String recipient, String message, long confirmationAt) {
        if (recipient == null || recipient.trim().isEmpty() || message == null || message.trim().isEmpty()) return false;
        long center = confirmationAt > 0L ? confirmationAt : System.currentTimeMillis();
        long from = center - 1_500L;
        long to = center + 1_500L;
        try (Cursor cursor = getReadableDatabase().query("transactions", new String[]{"id"},
                "hidden=0 AND recipient_number=? AND status=? AND confirmation_message=? "
                        + "AND ((confirmation_at>0 AND confirmation_at>=? AND confirmation_at<=?) "
                        + "OR (confirmation_at=0 AND updated_at>=? AND updated_at<=?))",
                new String[]{recipient, TransactionStatus.SUCCESS.name(), message,
                        String.valueOf(from), String.valueOf(to), String.valueOf(from), String.valueOf(to)},
                null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Writes both keys into processed_sms, ignoring keys already present; an empty alias or one
     * equal to the key adds nothing.
     */
    private void rememberProcessedAliases(SQLiteDatabase db, String key, String alias, long now) {
        ContentValues primary = new ContentValues();
        primary.put("sms_key", key);
        primary.put("received_at", now);
        db.insertWithOnConflict("processed_sms", null, primary,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (alias != null && !alias.isEmpty() && !key.equals(alias)) {
            ContentValues secondary = new ContentValues();
            secondary.put("sms_key", alias);
            secondary.put("received_at", now);
            db.insertWithOnConflict("processed_sms", null, secondary,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    // Offer API
    public synchronized long saveOffer(Offer offer) {
        // An id of 0 or less means a new row: created_at is set, insertOrThrow writes it and the
        // new id is stored back into offer. Otherwise the offerValues columns overwrite the row
        // with that id, leaving created_at and deleted alone. Either write throws when the partial
        // unique index already holds an active offer at the same tier and price.
        long now = System.currentTimeMillis();
        ContentValues values = offerValues(offer);
        values.put("updated_at", now);
        if (offer.id <= 0) {
            values.put("created_at", now);
            offer.id = getWritableDatabase().insertOrThrow("offers", null, values);
        } else {
            getWritableDatabase().update("offers", values, "id=?", new String[]{String.valueOf(offer.id)});
        }
        return offer.id;
    }

    public synchronized boolean deleteOffer(long offerId) {
        // Soft delete. The deleted=0 guard makes a second call on the same id return false, and
        // because the unique price index skips deleted rows, the price becomes free for another
        // offer in that tier.
        if (offerId <= 0) return false;
        ContentValues values = new ContentValues();
        values.put("active", 0);
        values.put("deleted", 1);
        // A deleted offer keeps its row but loses its USSD and automation recipe.
        values.put("main_ussd", ""); values.put("backup1_ussd", ""); values.put("backup2_ussd", "");
        values.put("main_training", ""); values.put("backup1_training", ""); values.put("backup2_training", "");
        values.put("main_post_training", ""); values.put("backup1_post_training", ""); values.put("backup2_post_training", "");
        values.put("main_snapshots", ""); values.put("backup1_snapshots", ""); values.put("backup2_snapshots", "");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("offers", values, "id=? AND deleted=0",
                new String[]{String.valueOf(offerId)}) > 0;
    }

    /** Turns one managed offer on or off without deleting its USSD flows or route settings. */
    public synchronized boolean setOfferActive(long offerId, boolean active) {
        if (offerId <= 0) return false;
        ContentValues values = new ContentValues();
        values.put("active", active ? 1 : 0);
        values.put("updated_at", System.currentTimeMillis());
        // Switching an offer on can clash with another active offer of the same tier and price in
        // the partial unique index; the exception is turned into false. The deleted=0 guard keeps
        // a deleted offer from being switched back on.
        try {
            return getWritableDatabase().update("offers", values, "id=? AND deleted=0",
                    new String[]{String.valueOf(offerId)}) > 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public synchronized void saveRouteTraining(long offerId, int attempt, String preTraining, String postTraining, String snapshots) {
        // attempt 1 writes the backup1 columns, 2 the backup2 columns, and any other value, 0
        // included, the main route. Null texts are stored as empty strings.
        String prefix = attempt == 1 ? "backup1" : attempt == 2 ? "backup2" : "main";
        ContentValues values = new ContentValues();
        values.put(prefix + "_training", preTraining == null ? "" : preTraining);
        values.put(prefix + "_post_training", postTraining == null ? "" : postTraining);
        values.put(prefix + "_snapshots", snapshots == null ? "" : snapshots);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("offers", values, "id=?", new String[]{String.valueOf(offerId)});
    }

    public synchronized void clearRouteTraining(long offerId, int attempt) {
        // Empty strings in all three texts, the same values deleteOffer writes.
        saveRouteTraining(offerId, attempt, "", "", "");
    }

    /**
     * Deleted and inactive offers are returned too; null when no row has this id.
     */
    public Offer getOffer(long id) {
        try (Cursor c = getReadableDatabase().query("offers", null, "id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? readOffer(c) : null;
        }
    }

    /**
     * Purchase-side list: active, undeleted offers, cheapest first, then by name. A null or empty
     * tier or category means no filter on that column.
     */
    public List<Offer> listOffers(String tier, String category) { return listOffersInternal(tier, category, true); }

    /**
     * Management list: also includes switched-off offers, placed after the active ones, but still
     * leaves out deleted offers.
     */
    public List<Offer> listOffersForManagement(String tier, String category) { return listOffersInternal(tier, category, false); }


    /**
     * Every undeleted offer across all tiers and categories.
     */
    public List<Offer> listAllOffersForManagement() { return listOffersInternal(null, null, false); }

    /**
     * Returns the first undeleted offer in the tier whose price matches the amount and whose id is
     * not taken, active offers first.
     */
    public Offer findOfferForImport(String tier, double amount, java.util.Collection<Long> taken) {
        // Offers are scanned active first, then by id, and the price is compared with
        // OfferAmountMatchPolicy's currency tolerance rather than SQL equality. Ids already in
        // taken are passed over, so a caller matching several imported entries gets a different
        // offer for each; taken is read with contains and must not be null. A null tier matches
        // only offers whose tier is empty.
        try (Cursor cursor = getReadableDatabase().query("offers", null, "deleted=0 AND tier=?",
                new String[]{tier == null ? "" : tier}, null, null, "active DESC, id ASC")) {
            while (cursor.moveToNext()) {
                Offer offer = readOffer(cursor);
                if (OfferAmountMatchPolicy.sameCurrencyAmount(amount, offer.price) && !taken.contains(offer.id)) return offer;
            }
        }
        return null;
    }

    private List<Offer> listOffersInternal(String tier, String category, boolean activeOnly) {
        List<Offer> out = new ArrayList<>();
        // Each filter adds a ? placeholder and args grows in the same order, so the two stay
        // aligned.
        String selection = "deleted=0" + (activeOnly ? " AND active=1" : "");
        List<String> args = new ArrayList<>();
        if (tier != null && !tier.isEmpty()) { selection += " AND tier=?"; args.add(tier); }
        if (category != null && !category.isEmpty()) { selection += " AND category=?"; args.add(category); }
        String order = activeOnly ? "price ASC, name ASC" : "active DESC, price ASC, name ASC";
        try (Cursor c = getReadableDatabase().query("offers", null, selection, args.toArray(new String[0]),
                null, null, order)) {
            while (c.moveToNext()) out.add(readOffer(c));
        }
        return out;
    }

    /**
     * Walks active offers in tier order SPECIAL, NORMAL, ADVANCED, then any other tier, and by id
     * within a tier, returning the first whose price matches and that SpecialOfferSchedulePolicy
     * lets take a new purchase now. With a SPECIAL and a NORMAL offer both priced 50, an amount of
     * 50 outside the SPECIAL schedule returns the NORMAL one; null when nothing matches.
     */
    public synchronized Offer findOfferByPrice(double amount) {
        long now = System.currentTimeMillis();
        try (Cursor c = getReadableDatabase()
                .query("offers", null, "deleted=0 AND active=1", null, null, null,
                        "CASE tier WHEN 'SPECIAL' THEN 0 WHEN 'NORMAL' THEN 1 WHEN 'ADVANCED' THEN 2 ELSE 3 END, id ASC")) {
            while (c.moveToNext()) {
                Offer offer = readOffer(c);
                if (OfferAmountMatchPolicy.sameCurrencyAmount(amount, offer.price)
                        && SpecialOfferSchedulePolicy.eligibleForNewPurchase(offer, now)) return offer;
            }
        }
        return null;
    }

    /** Returns the active, undeleted offer with this id, or null. */
    public synchronized Offer findBorrowTarget(long targetOfferId) {
        // An id of 0 or less means no borrow target and returns null without a query.
        if (targetOfferId <= 0) return null;
        try (Cursor c = getReadableDatabase().query("offers", null, "id=? AND deleted=0 AND active=1",
                new String[]{String.valueOf(targetOfferId)}, null, null, null, "1")) {
            return c.moveToFirst() ? readOffer(c) : null;
        }
    }

    /**
     * Tolerant duplicate-price check within one tier before a save. ignoredOfferId leaves out the
     * offer being edited; for a new offer any id no row has, such as 0, works because
     * AUTOINCREMENT ids start at 1. Only active, undeleted offers count, the same set the unique
     * index covers.
     */
    public boolean priceUsedInTier(double amount, String tier, long ignoredOfferId) {
        try (Cursor c = getReadableDatabase().query("offers", new String[]{"price"},
                "deleted=0 AND active=1 AND tier=? AND id<>?",
                new String[]{tier == null ? "" : tier, String.valueOf(ignoredOfferId)}, null, null, null)) {
            while (c.moveToNext()) {
                if (OfferAmountMatchPolicy.sameCurrencyAmount(amount, c.getDouble(0))) return true;
            }
        }
        return false;
    }

    /** Checks the price against every active offer regardless of tier. */
    public boolean priceUsed(double amount, long ignoredOfferId) {
        // Same check as priceUsedInTier, over every tier.
        try (Cursor c = getReadableDatabase().query("offers", new String[]{"price"},
                "deleted=0 AND active=1 AND id<>?",
                new String[]{String.valueOf(ignoredOfferId)}, null, null, null)) {
            while (c.moveToNext()) {
                if (OfferAmountMatchPolicy.sameCurrencyAmount(amount, c.getDouble(0))) return true;
            }
        }
        return false;
    }

    // Transactions
    public synchronized long insertTransaction(Transaction tx) {
        // A createdAt of 0 becomes now, updatedAt is always set equal to createdAt, and an unset
        // history sort time starts at creation. insertOrThrow throws on failure instead of
        // returning -1, and the new id is written back into tx.
        if (tx.createdAt == 0) tx.createdAt = System.currentTimeMillis();
        tx.updatedAt = tx.createdAt;
        if (tx.historySortAt <= 0L) tx.historySortAt = tx.createdAt;
        ContentValues values = transactionValues(tx);
        tx.id = getWritableDatabase().insertOrThrow("transactions", null, values);
        return tx.id;
    }

    public synchronized void updateTransaction(Transaction tx) {
        // Every column from transactionValues is written, so tx must carry the row's full current
        // state. For a finished status the history time moves to now unless it is already later
        // than creation: created 1,000, sort 1,000, now 5,000 and Success give 5,000, while a sort
        // value of 3,000 is kept.
        long now = System.currentTimeMillis();
        tx.updatedAt = now;
        if (tx.historySortAt <= 0L) tx.historySortAt = tx.createdAt > 0L ? tx.createdAt : now;
        if (isHistoryDeliveryStatus(tx.status) && tx.historySortAt <= tx.createdAt) tx.historySortAt = now;
        getWritableDatabase().update("transactions", transactionValues(tx), "id=?",
                new String[]{String.valueOf(tx.id)});
    }

    /**
     * Changes only status, reason and update time. For a finished status history_sort_at is set to
     * now every time, unlike updateTransaction, which keeps an already later value. A null reason
     * is stored as an empty string.
     */
    public synchronized void updateStatus(long id, TransactionStatus status, String reason) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        values.put("reason", reason == null ? "" : reason);
        values.put("updated_at", now);
        if (isHistoryDeliveryStatus(status)) values.put("history_sort_at", now);
        getWritableDatabase().update("transactions", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Statuses treated as finished for history ordering; reaching one of them moves the row's
     * history_sort_at to the finishing time.
     */
    private static boolean isHistoryDeliveryStatus(TransactionStatus status) {
        return status == TransactionStatus.SUCCESS
                || status == TransactionStatus.FAILED
                || status == TransactionStatus.INVALID
                || status == TransactionStatus.ERROR
                || status == TransactionStatus.ALREADY_RECOMMENDED
                || status == TransactionStatus.NO_OFFER
                || status == TransactionStatus.BLOCKED
                || status == TransactionStatus.COMBINED;
    }

    public synchronized void markSuccess(long id, String confirmation, double airtimeUsed, double commission) {
        // The current time is used as confirmation time.
        markSuccess(id, confirmation, airtimeUsed, commission, System.currentTimeMillis());
    }

    public synchronized void markSuccess(long id, String confirmation, double airtimeUsed,
                                         double commission, long confirmationAt) {
        // A confirmationAt of 0 or less becomes now. The previous row and its offer are read
        // before the write, since the statistics need the status before this call and the offer's
        // name, tier and category.
        long now = System.currentTimeMillis();
        if (confirmationAt <= 0L) confirmationAt = now;
        Transaction previous = getTransaction(id);
        Offer offer = previous == null ? null : getOffer(previous.offerId);
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.SUCCESS.name());
        values.put("confirmation_message", confirmation == null ? "" : confirmation);
        values.put("reason", "Purchase confirmed by Safaricom SMS");
        values.put("airtime_used", airtimeUsed);
        values.put("commission", commission);
        values.put("process_after", 0);
        values.put("confirmation_at", confirmationAt);
        values.put("history_sort_at", confirmationAt);
        values.put("updated_at", now);
        SQLiteDatabase database = getWritableDatabase();
        // A re-reported confirmation must not count twice in the statistics.
        // Update the transaction and aggregates in one database transaction.
        database.beginTransaction();
        try {
            // Statistics and profile change only when the row existed, the update touched it and
            // it was not already Success, so a second report for the same id refreshes its text
            // and times but adds nothing to the counts.
            if (database.update("transactions", values, "id=?", new String[]{String.valueOf(id)}) > 0
                    && previous != null && previous.status != TransactionStatus.SUCCESS) {
                recordDailySuccess(database, previous, offer, airtimeUsed, confirmationAt);
                // Rows whose payer name is Direct purchase, in any letter case, count in the daily
                // statistics but create no customer profile.
                if (!"Direct purchase".equalsIgnoreCase(previous.payerName)) {
                    recordCustomerSuccess(database, previous.payerNumber, previous.payerName, confirmationAt);
                }
            }
            // Pruning here keeps the statistics table bounded without a separate job; it runs even
            // when nothing was recorded.
            pruneDailyStatistics(database, now);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds one purchase and the used airtime to the row for the confirmation day and offer,
     * inserting it on first use; a count of -1 marks a missing row and negative airtime counts as
     * 0. A row holding 3 purchases and 150 used, plus a success using 50, becomes 4 and 200.
     */
    private static void recordDailySuccess(SQLiteDatabase db, Transaction tx, Offer offer,
                                           double airtimeUsed, long confirmationAt) {
        String day = DailyStatisticsPolicy.dayKey(confirmationAt);
        long offerId = tx == null ? 0L : tx.offerId;
        // Rows with no offer are not counted.
        if (offerId <= 0L) return;
        String name = offer == null || offer.name == null || offer.name.trim().isEmpty()
                ? "Offer #" + offerId : offer.name.trim();
        String tier = offer == null || offer.tier == null ? "" : offer.tier;
        String category = offer == null || offer.category == null ? "" : offer.category;
        int count;
        double used;
        try (Cursor cursor = db.query("daily_offer_stats", new String[]{"purchase_count", "credit_used"},
                "day_key=? AND offer_id=?", new String[]{day, String.valueOf(offerId)}, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                used = cursor.getDouble(1);
            } else {
                count = -1;
                used = 0.0;
            }
        }
        ContentValues values = new ContentValues();
        // Name, tier and category are rewritten on every success, so the row shows the offer's
        // latest values.
        values.put("offer_name", name);
        values.put("offer_tier", tier);
        values.put("offer_category", category);
        if (count >= 0) {
            values.put("purchase_count", count + 1);
            values.put("credit_used", used + Math.max(0.0, airtimeUsed));
            db.update("daily_offer_stats", values, "day_key=? AND offer_id=?",
                    new String[]{day, String.valueOf(offerId)});
        } else {
            values.put("day_key", day);
            values.put("offer_id", offerId);
            values.put("purchase_count", 1);
            values.put("credit_used", Math.max(0.0, airtimeUsed));
            db.insertOrThrow("daily_offer_stats", null, values);
        }
    }

    /**
     * Finds the profile by normalized number and either adds a purchase or inserts a profile with
     * this time as first success; an empty normalized number records nothing. A blank name or
     * Customer becomes the number. A stored name survives when the new name is only the number but
     * gives way to a real one: with Shop A stored, an empty payer name keeps Shop A while Shop B
     * replaces it.
     */
    private static void recordCustomerSuccess(SQLiteDatabase db, String payerNumber, String payerName, long confirmationAt) {
        String number = PhoneNumbers.normalize(payerNumber);
        if (number.isEmpty()) return;
        long at = confirmationAt > 0L ? confirmationAt : System.currentTimeMillis();
        String requestedName = payerName == null ? "" : payerName.trim();
        if (requestedName.isEmpty() || "Customer".equalsIgnoreCase(requestedName)) requestedName = number;
        int existingCount;
        String existingName = "";
        try (Cursor cursor = db.query("customer_profiles", new String[]{"name", "purchase_count"},
                "number=?", new String[]{number}, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                existingName = cursor.getString(0);
                existingCount = cursor.getInt(1);
            } else existingCount = -1;
        }
        ContentValues values = new ContentValues();
        if (!requestedName.equals(number) || existingName.isEmpty()) existingName = requestedName;
        values.put("name", existingName);
        values.put("last_success_at", at);
        if (existingCount >= 0) {
            values.put("purchase_count", existingCount + 1);
            db.update("customer_profiles", values, "number=?", new String[]{number});
        } else {
            values.put("number", number);
            // first_success_day and first_success_at are written only on insert, so later
            // purchases never move the first-purchase day.
            values.put("first_success_day", DailyStatisticsPolicy.dayKey(at));
            values.put("first_success_at", at);
            values.put("purchase_count", 1);
            db.insertOrThrow("customer_profiles", null, values);
        }
    }

    /** Deletes daily statistics older than 30 days. */
    private static int pruneDailyStatistics(SQLiteDatabase db, long now) {
        // The cutoff is compared as text, so day keys must sort as strings in calendar order; the
        // upgrade backfill writes them as zero-padded year-month-day.
        return db.delete("daily_offer_stats", "day_key<?",
                new String[]{DailyStatisticsPolicy.cutoffDayKey(now, DailyStatisticsPolicy.RETAINED_DAYS)});
    }

    /**
     * Form for callers outside a database transaction; returns the number of day rows deleted.
     */
    public synchronized int pruneDailyStatistics(long now) {
        return pruneDailyStatistics(getWritableDatabase(), now);
    }

    /**
     * Today's rows with at least one purchase: SPECIAL first, NORMAL next and every other tier
     * after, then category and name ignoring case, then offer id. NULL name, tier or category
     * columns read as Offer #id or empty text.
     */
    public List<DailyUsageStat> todayOfferStatistics() {
        List<DailyUsageStat> out = new ArrayList<>();
        String day = DailyStatisticsPolicy.dayKey(System.currentTimeMillis());
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT s.offer_id,s.offer_name,s.offer_tier,s.offer_category,"
                        + "s.purchase_count,s.credit_used FROM daily_offer_stats s "
                        + "WHERE s.day_key=? AND s.purchase_count>0 "
                        + "ORDER BY CASE s.offer_tier WHEN 'SPECIAL' THEN 0 WHEN 'NORMAL' THEN 1 ELSE 2 END,"
                        + "s.offer_category COLLATE NOCASE,s.offer_name COLLATE NOCASE,s.offer_id",
                new String[]{day})) {
            while (cursor.moveToNext()) {
                DailyUsageStat stat = new DailyUsageStat();
                stat.dayKey = day;
                stat.offerId = cursor.getLong(0);
                stat.offerName = cursor.isNull(1) ? "Offer #" + stat.offerId : cursor.getString(1);
                stat.offerTier = cursor.isNull(2) ? "" : cursor.getString(2);
                stat.offerCategory = cursor.isNull(3) ? "" : cursor.getString(3);
                stat.purchaseCount = cursor.getInt(4);
                stat.creditUsed = cursor.getDouble(5);
                out.add(stat);
            }
        }
        return out;
    }

    public List<DailyUsageStat> dailyUsageHistory(int requestedDays) {
        List<DailyUsageStat> out = new ArrayList<>();
        // requestedDays is clamped between 1 and RETAINED_DAYS, so 0 gives one day and a value
        // beyond retention gives the whole retained period.
        int days = Math.max(1, Math.min(DailyStatisticsPolicy.RETAINED_DAYS, requestedDays));
        String cutoff = DailyStatisticsPolicy.cutoffDayKey(System.currentTimeMillis(), days);
        // One row per day that has statistics, newest first, with summed purchases and airtime and
        // the count of profiles whose first success fell on that day; a day with new customers but
        // no statistics row does not appear.
        String sql = "SELECT s.day_key,COALESCE(SUM(s.purchase_count),0),COALESCE(SUM(s.credit_used),0),"
                + "(SELECT COUNT(*) FROM customer_profiles c WHERE c.first_success_day=s.day_key) "
                + "FROM daily_offer_stats s WHERE s.day_key>=? GROUP BY s.day_key ORDER BY s.day_key DESC";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{cutoff})) {
            while (cursor.moveToNext()) {
                DailyUsageStat stat = new DailyUsageStat();
                stat.dayKey = cursor.getString(0);
                stat.purchaseCount = cursor.getInt(1);
                stat.creditUsed = cursor.getDouble(2);
                stat.newClientCount = cursor.getInt(3);
                out.add(stat);
            }
        }
        return out;
    }

    /**
     * Counts every profile recorded; profiles are not pruned with the daily statistics.
     */
    public int totalUniqueCustomers() {
        return (int) scalar("SELECT COUNT(*) FROM customer_profiles", null);
    }

    public int todayNewCustomerCount() {
        String day = DailyStatisticsPolicy.dayKey(System.currentTimeMillis());
        return (int) scalar("SELECT COUNT(*) FROM customer_profiles WHERE first_success_day=?",
                new String[]{day});
    }

    /**
     * Newest first success first, then by number.
     */
    public List<CustomerProfile> todayNewCustomers() {
        List<CustomerProfile> out = new ArrayList<>();
        String day = DailyStatisticsPolicy.dayKey(System.currentTimeMillis());
        try (Cursor cursor = getReadableDatabase().query("customer_profiles", null,
                "first_success_day=?", new String[]{day}, null, null,
                "first_success_at DESC,number")) {
            while (cursor.moveToNext()) out.add(readCustomerProfile(cursor));
        }
        return out;
    }

    /**
     * Hidden rows are returned too; null when the id is unknown.
     */
    public Transaction getTransaction(long id) {
        try (Cursor c = getReadableDatabase().query("transactions", null, "id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? readTransaction(c) : null;
        }
    }

    /** Clears queued waits left behind by the old per-route timer. */
    public synchronized int clearLegacyRouteTimerWaits() {
        ContentValues values = new ContentValues();
        values.put("process_after", 0L);
        values.put("updated_at", System.currentTimeMillis());
        values.put("reason", "Timed route window updated; continuing the already-selected fallback immediately");
        // Only visible Queued rows still deferred with the timer-wait reason are touched;
        // process_after 0 makes them due at once. Returns the number of rows changed.
        return getWritableDatabase().update("transactions", values,
                "hidden=0 AND status=? AND process_after>0 AND reason LIKE ?",
                new String[]{TransactionStatus.QUEUED.name(), "%waiting for its configured timer%"});
    }

    /**
     * Takes only the oldest visible Queued row by creation and id and returns it only if due. When
     * that head row is deferred, null comes back even if a younger row is due: A created at 1 and
     * deferred, B created at 2 and due, gives null. hasReadyQueuedTransaction and
     * isOldestReadyTransaction follow the same rule since they call this.
     */
    public Transaction nextReadyTransaction() {
        long now = System.currentTimeMillis();
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "hidden=0 AND status=?",
                new String[]{TransactionStatus.QUEUED.name()}, null, null, "created_at ASC, id ASC", "1")) {
            if (!c.moveToFirst()) return null;
            Transaction candidate = readTransaction(c);
            return candidate.processAfter <= now ? candidate : null;
        }
    }

    /**
     * Only a Processing purchase blocks the next dispatch; Submitted rows wait
     * for their carrier SMS without holding the queue.
     */
    public synchronized boolean hasSerialQueueBlocker() {
        // Any visible Processing row with an offer blocks; rows with offer_id 0 and hidden rows do
        // not.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM transactions WHERE hidden=0 AND offer_id>0 AND status=? LIMIT 1",
                new String[]{TransactionStatus.PROCESSING.name()})) {
            return c.moveToFirst();
        }
    }

    /**
     * True only when this id is the row nextReadyTransaction would pick now; an id of 0 or less is
     * false without a query.
     */
    public synchronized boolean isOldestReadyTransaction(long id) {
        if (id <= 0L) return false;
        Transaction ready = nextReadyTransaction();
        return ready != null && ready.id == id;
    }

    /**
     * Gives Submitted rows without a deadline the standard bounded deadline;
     * a carrier SMS may still match until it expires.
     */
    public synchronized int backfillSubmittedDeadlines(long now) {
        // Rows are read first and updated one at a time. The deadline basis is the submit time,
        // else the last update, else now, and SubmittedResolutionPolicy turns it into the
        // deadline. Each update repeats the status and process_after<=0 conditions, so a row
        // resolved or given a deadline in the meantime is left alone. Returns how many rows got a
        // deadline.
        List<Transaction> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("transactions", null,
                "hidden=0 AND offer_id>0 AND status=? AND process_after<=0",
                new String[]{TransactionStatus.SUBMITTED.name()}, null, null, "created_at ASC, id ASC")) {
            while (cursor.moveToNext()) rows.add(readTransaction(cursor));
        }
        int updated = 0;
        for (Transaction transaction : rows) {
            long basis = transaction.submittedAt > 0L ? transaction.submittedAt
                    : transaction.updatedAt > 0L ? transaction.updatedAt : now;
            ContentValues values = new ContentValues();
            values.put("process_after", SubmittedResolutionPolicy.deadline(basis));
            values.put("updated_at", now);
            updated += getWritableDatabase().update("transactions", values,
                    "id=? AND status=? AND process_after<=0",
                    new String[]{String.valueOf(transaction.id), TransactionStatus.SUBMITTED.name()});
        }
        return updated;
    }

    /**
     * Due means a deadline was set, process_after>0, and has passed; Submitted rows without a
     * deadline never count here.
     */
    public synchronized boolean hasDueSubmitted(long now) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM transactions WHERE hidden=0 AND offer_id>0 AND status=? AND process_after>0 AND process_after<=? LIMIT 1",
                new String[]{TransactionStatus.SUBMITTED.name(), String.valueOf(now)})) {
            return c.moveToFirst();
        }
    }

    /**
     * Oldest first: visible Submitted rows with an offer whose deadline has passed.
     */
    public List<Transaction> dueSubmitted(long now) {
        List<Transaction> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "hidden=0 AND offer_id>0 AND status=? AND process_after>0 AND process_after<=?",
                new String[]{TransactionStatus.SUBMITTED.name(), String.valueOf(now)}, null, null,
                "created_at ASC, id ASC")) {
            while (c.moveToNext()) rows.add(readTransaction(c));
        }
        return rows;
    }


    /**
     * Earliest future due time among deferred Queued rows, or 0 when none waits; rows already due
     * are excluded by process_after>now.
     */
    public synchronized long nextDeferredQueuedDueAt() {
        long now = System.currentTimeMillis();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(process_after) FROM transactions WHERE hidden=0 AND status=? AND process_after>?",
                new String[]{TransactionStatus.QUEUED.name(), String.valueOf(now)})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        }
    }

    public synchronized boolean hasReadyQueuedTransaction() {
        return nextReadyTransaction() != null;
    }

    /**
     * Reclassifies Processing rows not updated since staleBefore, as decided by
     * QueueOwnershipPolicy. Returns the number of rows changed.
     */
    public synchronized int repairOrphanedProcessing(long myOwnerId, boolean ownerExists, long staleBefore) {
        // Only visible Processing rows last updated before staleBefore are candidates, oldest
        // first. QueueOwnershipPolicy answers KEEP, RESTORE_SUBMITTED, REQUEUE or anything else,
        // which becomes Pending. Submitted gets a fresh deadline from its submit time, Queued is
        // due at once, and Pending is retryable, due now and has its confirmation text cleared.
        // Each update repeats status=PROCESSING, so a row that moved on meanwhile is not counted.
        List<Transaction> candidates = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "hidden=0 AND status=? AND updated_at<?",
                new String[]{TransactionStatus.PROCESSING.name(), String.valueOf(staleBefore)},
                null, null, "created_at ASC")) {
            while (c.moveToNext()) candidates.add(readTransaction(c));
        }
        int repaired = 0;
        for (Transaction tx : candidates) {
            String action = QueueOwnershipPolicy.action(
                    tx.id, tx.updatedAt, tx.ussdStartedAt, tx.submittedAt,
                    myOwnerId, ownerExists, staleBefore);
            if ("KEEP".equals(action)) continue;
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("process_after", 0L);
            values.put("updated_at", now);
            if ("RESTORE_SUBMITTED".equals(action)) {
                values.put("status", TransactionStatus.SUBMITTED.name());
                values.put("pending_policy", PENDING_NONE);
                values.put("process_after", SubmittedResolutionPolicy.deadline(
                        tx.submittedAt > 0L ? tx.submittedAt : System.currentTimeMillis()));
                values.put("reason", "Recovered orphaned Processing state after final submission; "
                        + "waiting for Safaricom confirmation SMS within the bounded safety window.");
            } else if ("REQUEUE".equals(action)) {
                values.put("status", TransactionStatus.QUEUED.name());
                values.put("pending_policy", PENDING_NONE);
                values.put("reason", "Recovered orphaned Processing reservation before USSD dial; safely returned to the queue.");
            } else {
                values.put("status", TransactionStatus.PENDING.name());
                values.put("pending_policy", PENDING_RETRYABLE);
                values.put("process_after", System.currentTimeMillis());
                // Queue recovery, not a purchase attempt: drop any stored confirmation text.
                values.putNull("confirmation_message");
                values.put("reason", "Recovered orphaned pre-submission Processing ownership; "
                        + "returning safely through Pending to the FIFO queue without counting a purchase failure.");
            }
            repaired += getWritableDatabase().update("transactions", values,
                    "id=? AND status=?",
                    new String[]{String.valueOf(tx.id), TransactionStatus.PROCESSING.name()});
        }
        return repaired;
    }

    /**
     * Retry Wait rows whose retry time has come go back to Queued with no delay; rows with
     * process_after 0 are not released. Returns the number moved.
     */
    public synchronized int releaseDueFailureRetries(long now) {
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.QUEUED.name());
        values.put("process_after", 0L);
        values.put("updated_at", now);
        return getWritableDatabase().update("transactions", values,
                "hidden=0 AND status=? AND process_after>0 AND process_after<=?",
                new String[]{TransactionStatus.RETRY_WAIT.name(), String.valueOf(now)});
    }

    /**
     * Earliest scheduled retry time, or 0 when no visible row waits, so a caller can set one
     * wake-up for the next release.
     */
    public synchronized long nextFailureRetryAt() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(process_after) FROM transactions WHERE hidden=0 AND status=? AND process_after>0",
                new String[]{TransactionStatus.RETRY_WAIT.name()})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        }
    }

    /**
     * No upper bound: toExclusive is Long.MAX_VALUE.
     */
    public List<Transaction> listHistory(String status, String searchText, long from) {
        return listHistory(status, searchText, from, Long.MAX_VALUE);
    }

    public List<Transaction> listHistory(String status, String searchText, long from, long toExclusive) {
        List<Transaction> out = new ArrayList<>();
        // The period filters on creation time, half-open from from up to toExclusive, while rows
        // are ordered by history_sort_at, newest first. A null, empty or ALL status adds no status
        // filter.
        StringBuilder s = new StringBuilder("hidden=0 AND created_at>=? AND created_at<?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(from));
        args.add(String.valueOf(toExclusive));
        if (status != null && !status.isEmpty() && !status.equals("ALL")) {
            s.append(" AND status=?");
            args.add(status);
        }
        if (searchText != null && !searchText.trim().isEmpty()) {
            // The trimmed search text, wrapped in %, is matched with LIKE against payer name,
            // payer number, recipient and the amount cast to text; searching 50 finds an amount of
            // 50.0 and also 150.0, since the match can sit anywhere in the text.
            s.append(" AND (payer_name LIKE ? OR payer_number LIKE ? OR recipient_number LIKE ? OR CAST(amount AS TEXT) LIKE ?)");
            String pattern = "%" + searchText.trim() + "%";
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
        }
        try (Cursor c = getReadableDatabase().query("transactions", null,
                s.toString(), args.toArray(new String[0]), null, null, "history_sort_at DESC, id DESC")) {
            while (c.moveToNext()) out.add(readTransaction(c));
        }
        return out;
    }

    public List<Transaction> listHistoryPage(String status, String searchText, long from,
                                             long toExclusive, int limit, int offset) {
        List<Transaction> out = new ArrayList<>();
        StringBuilder s = new StringBuilder("hidden=0 AND created_at>=? AND created_at<?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(from));
        args.add(String.valueOf(toExclusive));
        if (status != null && !status.isEmpty() && !status.equals("ALL")) {
            s.append(" AND status=?");
            args.add(status);
        }
        if (searchText != null && !searchText.trim().isEmpty()) {
            s.append(" AND (payer_name LIKE ? OR payer_number LIKE ? OR recipient_number LIKE ? OR CAST(amount AS TEXT) LIKE ?)");
            String pattern = "%" + searchText.trim() + "%";
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
        }
        // limit is clamped to 1 through 100 and offset to 0 or more, and both travel in the LIMIT
        // argument as n OFFSET m; limit 500 with offset -3 reads the first 100 rows.
        int safeLimit = Math.max(1, Math.min(100, limit));
        int safeOffset = Math.max(0, offset);
        try (Cursor c = getReadableDatabase().query("transactions", null,
                s.toString(), args.toArray(new String[0]), null, null,
                "history_sort_at DESC, id DESC", safeLimit + " OFFSET " + safeOffset)) {
            while (c.moveToNext()) out.add(readTransaction(c));
        }
        return out;
    }

    /**
     * Counts every visible row created in the half-open period, with no status or search filter.
     */
    public int countHistory(long from, long toExclusive) {
        return (int) scalar("SELECT COUNT(*) FROM transactions WHERE hidden=0 AND created_at>=? AND created_at<?",
                new String[]{String.valueOf(from), String.valueOf(toExclusive)});
    }

    /**
     * Counts per status with the same period and search filter as the history list but no status
     * filter, and adds ALL with the sum, so each status tab can show its count from one query.
     */
    public Map<String, Integer> countHistoryByStatus(String searchText, long from, long toExclusive) {
        Map<String, Integer> values = new HashMap<>();
        StringBuilder s = new StringBuilder("hidden=0 AND created_at>=? AND created_at<?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(from));
        args.add(String.valueOf(toExclusive));
        if (searchText != null && !searchText.trim().isEmpty()) {
            s.append(" AND (payer_name LIKE ? OR payer_number LIKE ? OR recipient_number LIKE ? OR CAST(amount AS TEXT) LIKE ?)");
            String pattern = "%" + searchText.trim() + "%";
            args.add(pattern); args.add(pattern); args.add(pattern); args.add(pattern);
        }
        int total = 0;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT status,COUNT(*) FROM transactions WHERE " + s +
                " GROUP BY status", args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                String status = c.getString(0);
                int count = c.getInt(1);
                if (status != null) values.put(status, count);
                total += count;
            }
        }
        values.put("ALL", total);
        return values;
    }

    /**
     * Shared by the delete count and the delete, so both apply the same status and search filter
     * with the same arguments.
     */
    private static void appendHistoryFilter(StringBuilder sql, List<String> args, String status, String searchText) {
        if (status != null && !status.isEmpty() && !"ALL".equals(status)) {
            sql.append(" AND status=?");
            args.add(status);
        }
        if (searchText != null && !searchText.trim().isEmpty()) {
            sql.append(" AND (payer_name LIKE ? OR payer_number LIKE ? OR recipient_number LIKE ? OR CAST(amount AS TEXT) LIKE ?)");
            String pattern = "%" + searchText.trim() + "%";
            args.add(pattern); args.add(pattern); args.add(pattern); args.add(pattern);
        }
    }

    public int countDeletableHistory(String status, String searchText, long from, long toExclusive) {
        // Built the same way as deleteHistory's filter, so the count shown before a delete matches
        // the rows the delete removes; Processing and Submitted rows are excluded.
        StringBuilder sql = new StringBuilder("hidden=0 AND created_at>=? AND created_at<? AND status NOT IN (?,?)");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(from)); args.add(String.valueOf(toExclusive));
        args.add(TransactionStatus.PROCESSING.name());
        args.add(TransactionStatus.SUBMITTED.name());
        appendHistoryFilter(sql, args, status, searchText);
        return (int) scalar("SELECT COUNT(*) FROM transactions WHERE " + sql, args.toArray(new String[0]));
    }

    /** Deletes matching history rows except Processing and Submitted ones, with their customer requests. */
    public synchronized int deleteHistory(String status, String searchText, long from, long toExclusive) {
        // Processing and Submitted rows are excluded because they are still in flight.
        StringBuilder sql = new StringBuilder("hidden=0 AND created_at>=? AND created_at<? AND status NOT IN (?,?)");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(from)); args.add(String.valueOf(toExclusive));
        args.add(TransactionStatus.PROCESSING.name());
        args.add(TransactionStatus.SUBMITTED.name());
        appendHistoryFilter(sql, args, status, searchText);
        SQLiteDatabase database = getWritableDatabase();
        String[] values = args.toArray(new String[0]);
        database.beginTransaction();
        try {
            // Child requests go first, found through the same filter as a subquery while their
            // transactions still exist; both deletes share one database transaction, so a failure
            // removes neither.
            database.execSQL("DELETE FROM customer_be_requests WHERE transaction_id IN "
                    + "(SELECT id FROM transactions WHERE " + sql + ")", values);
            int deleted = database.delete("transactions", sql.toString(), values);
            database.setTransactionSuccessful();
            return deleted;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * limit is passed as given, without the clamp listHistoryPage applies.
     */
    public List<Transaction> recent(int limit) {
        List<Transaction> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("transactions", null, "hidden=0", null, null, null,
                "history_sort_at DESC, id DESC", String.valueOf(limit))) {
            while (c.moveToNext()) out.add(readTransaction(c));
        }
        return out;
    }

    /** Permanently removes one transaction and its customer requests. */
    public synchronized boolean deleteTransaction(long id) {
        // The customer requests and the transaction are removed in one database transaction;
        // returns whether a transaction row existed.
        if (id <= 0L) return false;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("customer_be_requests", "transaction_id=?", new String[]{String.valueOf(id)});
            boolean removed = database.delete("transactions", "id=?", new String[]{String.valueOf(id)}) > 0;
            database.setTransactionSuccessful();
            return removed;
        } finally {
            database.endTransaction();
        }
    }

    /** Permanently removes deletable transaction history rows inside the selected period. */
    public synchronized int deleteTransactions(long from, long toExclusive) {
        // Delegates with no status or search filter, so in-flight Processing and Submitted rows
        // are kept.
        return deleteHistory("ALL", "", from, toExclusive);
    }

    public synchronized int pauseActiveTransactionsForOffer(long offerId, String reason) {
        if (offerId <= 0) return 0;
        ContentValues values = new ContentValues();
        // Only a row still holding the processing lock is paused here.
        values.put("status", TransactionStatus.PENDING.name());
        values.put("pending_policy", PENDING_RETRYABLE);
        values.put("process_after", System.currentTimeMillis());
        values.put("reason", reason == null
                ? "Offer settings changed; transaction will rebind and return to the FIFO queue while automation is ON"
                : reason);
        values.put("updated_at", System.currentTimeMillis());
        // Rows bound to the offer directly or through original_offer_id are matched and become
        // retryable Pending due now; a null reason gets the default text. Returns the number of
        // rows paused.
        return getWritableDatabase().update("transactions", values,
                "(offer_id=? OR original_offer_id=?) AND status=?",
                new String[]{String.valueOf(offerId), String.valueOf(offerId),
                        TransactionStatus.PROCESSING.name()});
    }

    /**
     * Newest update first; hidden rows count here, unlike the queue queries that filter hidden=0.
     */
    public Transaction processingForRecipient(String recipient) {
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "recipient_number=? AND status=?",
                new String[]{recipient, TransactionStatus.PROCESSING.name()}, null, null, "updated_at DESC", "1")) {
            return c.moveToFirst() ? readTransaction(c) : null;
        }
    }

    public synchronized boolean hasSubmittedTransactions() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM transactions WHERE hidden=0 AND offer_id>0 AND status=? LIMIT 1",
                new String[]{TransactionStatus.SUBMITTED.name()})) {
            return c.moveToFirst();
        }
    }

    /**
     * Earliest submit time of visible Submitted rows with an offer, using creation time for rows
     * never stamped, or 0 when there are none.
     */
    public synchronized long oldestSubmittedAt() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(CASE WHEN submitted_at>0 THEN submitted_at ELSE created_at END) FROM transactions WHERE hidden=0 AND offer_id>0 AND status=?",
                new String[]{TransactionStatus.SUBMITTED.name()})) {
            if (!c.moveToFirst() || c.isNull(0)) return 0L;
            return c.getLong(0);
        }
    }

    /** Records whose carrier confirmation has not yet been recorded locally. */
    public synchronized boolean hasOutstandingConfirmations() {
        // A visible row with an offer counts when it was dialed, ussd_started_at>0, was created
        // within the last three hours, and is Submitted, Processing, Pending, Retry Wait, or
        // Success whose confirmation text still holds the waiting marker.
        long cutoff = System.currentTimeMillis() - CONFIRMATION_LOOKBACK_MS;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM transactions WHERE hidden=0 AND offer_id>0 "
                        + "AND ussd_started_at>0 AND created_at>=? "
                        + "AND (status=? OR status=? OR status=? OR status=? "
                        + "OR (status=? AND confirmation_message LIKE ?)) LIMIT 1",
                new String[]{String.valueOf(cutoff),
                        TransactionStatus.SUBMITTED.name(),
                        TransactionStatus.PROCESSING.name(),
                        TransactionStatus.PENDING.name(),
                        TransactionStatus.RETRY_WAIT.name(),
                        TransactionStatus.SUCCESS.name(),
                        "%Waiting for Safaricom message%"})) {
            return cursor.moveToFirst();
        }
    }

    /** Earliest submit, dial or creation time among records still awaiting confirmation, or 0. */
    public synchronized long oldestOutstandingConfirmationAt() {
        // Same rows as hasOutstandingConfirmations; each contributes its best known start, submit
        // time, else dial time, else creation, so submitted 0 and dialed 5,000 gives 5,000.
        // Returns the minimum, or 0.
        long cutoff = System.currentTimeMillis() - CONFIRMATION_LOOKBACK_MS;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MIN(CASE WHEN submitted_at>0 THEN submitted_at WHEN ussd_started_at>0 THEN ussd_started_at ELSE created_at END) "
                        + "FROM transactions WHERE hidden=0 AND offer_id>0 "
                        + "AND ussd_started_at>0 AND created_at>=? "
                        + "AND (status=? OR status=? OR status=? OR status=? "
                        + "OR (status=? AND confirmation_message LIKE ?))",
                new String[]{String.valueOf(cutoff),
                        TransactionStatus.SUBMITTED.name(),
                        TransactionStatus.PROCESSING.name(),
                        TransactionStatus.PENDING.name(),
                        TransactionStatus.RETRY_WAIT.name(),
                        TransactionStatus.SUCCESS.name(),
                        "%Waiting for Safaricom message%"})) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0L;
        }
    }

    /** Creation time of the oldest record that may still receive a confirmation SMS, or 0. */
    public synchronized long oldestConfirmationCandidateAt() {
        // Same status set but without the three-hour creation cutoff, so older rows are included.
        String[] args = {
                TransactionStatus.SUBMITTED.name(),
                TransactionStatus.PROCESSING.name(),
                TransactionStatus.PENDING.name(),
                TransactionStatus.RETRY_WAIT.name(),
                TransactionStatus.SUCCESS.name(),
                "%Waiting for Safaricom message%"
        };
        try (Cursor cursor = getReadableDatabase().query("transactions",
                new String[]{"MIN(created_at)"},
                "hidden=0 AND offer_id>0 AND ussd_started_at>0 AND (status=? OR status=? OR status=? OR status=? OR (status=? AND confirmation_message LIKE ?))",
                args, null, null, null, "1")) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0L;
        }
    }

    /** Success records still waiting for the matching Safaricom SMS, newest confirmation first. */
    public List<Transaction> successPopupAwaitingSmsCandidates() {
        // Success rows created in the last three hours whose confirmation text still holds the
        // waiting marker.
        List<Transaction> rows = new ArrayList<>();
        long cutoff = System.currentTimeMillis() - CONFIRMATION_LOOKBACK_MS;
        String[] args = {
                TransactionStatus.SUCCESS.name(),
                String.valueOf(cutoff),
                "%Waiting for Safaricom message%"
        };
        try (Cursor cursor = getReadableDatabase().query("transactions", null,
                "hidden=0 AND offer_id>0 AND status=? AND created_at>=? "
                        + "AND confirmation_message LIKE ?",
                args, null, null, "confirmation_at DESC, id DESC")) {
            while (cursor.moveToNext()) rows.add(readTransaction(cursor));
        }
        return rows;
    }

    public List<Transaction> confirmationCandidates() {
        List<Transaction> out = new ArrayList<>();
        // Visible dialed rows with an offer created in the last three hours, ordered Submitted,
        // Processing, Retry Wait, then Pending, and within each status the most recently submitted
        // or dialed first; Success rows are not included.
        String[] args = {
                String.valueOf(System.currentTimeMillis() - CONFIRMATION_LOOKBACK_MS),
                TransactionStatus.SUBMITTED.name(),
                TransactionStatus.PROCESSING.name(),
                TransactionStatus.PENDING.name(),
                TransactionStatus.RETRY_WAIT.name()
        };
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "hidden=0 AND offer_id>0 AND ussd_started_at>0 AND created_at>=? "
                        + "AND (status=? OR status=? OR status=? OR status=?)",
                args, null, null,
                "CASE status WHEN 'SUBMITTED' THEN 0 WHEN 'PROCESSING' THEN 1 WHEN 'RETRY_WAIT' THEN 2 ELSE 3 END, "
                        + "CASE WHEN submitted_at>0 THEN submitted_at ELSE ussd_started_at END DESC")) {
            while (c.moveToNext()) out.add(readTransaction(c));
        }
        return out;
    }

    /**
     * A null recipient adds no recipient condition, so a row for any recipient may match.
     */
    public List<Transaction> recoverableMaskedConfirmations(long receivedAt) { return recoverableConfirmations(null, receivedAt); }

    /**
     * Rows a late carrier SMS can still settle: Submitted, Processing, or a popup Success waiting
     * for its SMS, created within the late-confirmation window before the SMS arrived, so rows
     * older than the live 3-hour candidate lists are found from the SMS time. The row whose last
     * action lies nearest to the SMS comes first.
     */
    private List<Transaction> recoverableConfirmations(String recipient, long receivedAt) {
        // Arguments are positional: the window bounds, statuses and marker fill the WHERE clause,
        // an optional recipient is appended next, and the SMS time goes last because its ? sits in
        // ORDER BY after every WHERE placeholder. The window runs from the late-confirmation
        // period before the SMS to 30 seconds after it.
        long at = receivedAt > 0L ? receivedAt : System.currentTimeMillis();
        List<String> args = new ArrayList<>(Arrays.asList(
                String.valueOf(at - SubmittedResolutionPolicy.LATE_CONFIRMATION_RECOVERY_MS),
                String.valueOf(at + 30_000L), TransactionStatus.SUBMITTED.name(),
                TransactionStatus.PROCESSING.name(), TransactionStatus.SUCCESS.name(),
                "%Waiting for Safaricom message%"));
        String where = "hidden=0 AND offer_id>0 AND created_at>=? AND created_at<=? "
                + "AND (status=? OR status=? OR (status=? AND confirmation_message LIKE ?))";
        if (recipient != null) {
            where += " AND recipient_number=?";
            args.add(recipient);
        }
        args.add(String.valueOf(at));
        List<Transaction> out = new ArrayList<>();
        // Rows are ordered by how far their best known action time, submit, dial or creation, lies
        // from the SMS time: for an SMS at 100,000 a row dialed at 99,000 comes before one
        // submitted at 95,000, and equal distances put the higher id first.
        try (Cursor c = getReadableDatabase().query("transactions", null, where,
                args.toArray(new String[0]), null, null,
                "ABS((CASE WHEN submitted_at>0 THEN submitted_at WHEN ussd_started_at>0 THEN ussd_started_at "
                        + "ELSE created_at END)-?), id DESC")) {
            while (c.moveToNext()) out.add(readTransaction(c));
        }
        return out;
    }

    /**
     * Latest Already Recommended row for this payer, hidden or not.
     */
    public Transaction latestAlternativeRequest(String number) {
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "payer_number=? AND status=?",
                new String[]{number, TransactionStatus.ALREADY_RECOMMENDED.name()}, null, null, "updated_at DESC", "1")) {
            return c.moveToFirst() ? readTransaction(c) : null;
        }
    }

    public synchronized int countPendingTransactions() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM transactions WHERE hidden=0 AND status=?",
                new String[]{TransactionStatus.PENDING.name()})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Held rows are those with pending_policy 2, waiting for automation or the subscription to
     * return.
     */
    public synchronized int countOffHeldPendingTransactions() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM transactions WHERE hidden=0 AND status=? AND pending_policy=?",
                new String[]{TransactionStatus.PENDING.name(), String.valueOf(PENDING_HELD)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Filters the full Pending list in memory, keeping rows created strictly before cutoff, still
     * oldest first.
     */
    public List<Transaction> listPendingTransactionsOlderThan(long cutoff) {
        List<Transaction> out = new ArrayList<>();
        for (Transaction tx : listPendingTransactions()) if (tx.createdAt < cutoff) out.add(tx);
        return out;
    }

    /**
     * Earliest due time among retryable Pending rows; held rows and rows with process_after 0 are
     * left out, and 0 means none.
     */
    public synchronized long nextAutomaticPendingDueAt() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(process_after) FROM transactions WHERE hidden=0 AND status=? AND pending_policy=? "
                        + "AND process_after>0",
                new String[]{TransactionStatus.PENDING.name(),
                        String.valueOf(PENDING_RETRYABLE)})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        }
    }

    public List<Transaction> listPendingTransactions() {
        List<Transaction> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "hidden=0 AND status=?", new String[]{TransactionStatus.PENDING.name()}, null, null, "created_at ASC")) {
            while (c.moveToNext()) out.add(readTransaction(c));
        }
        return out;
    }

    public List<Transaction> listOffHeldPendingTransactions() {
        List<Transaction> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("transactions", null,
                "hidden=0 AND status=? AND pending_policy=?",
                new String[]{TransactionStatus.PENDING.name(), String.valueOf(PENDING_HELD)},
                null, null, "created_at ASC")) {
            while (c.moveToNext()) out.add(readTransaction(c));
        }
        return out;
    }

    /**
     * Parks the row as Already Recommended with runAt as its release time;
     * releaseMidnightTransactions requeues it once that time has passed. Other columns are not
     * touched.
     */
    public synchronized void scheduleForMidnight(long id, long runAt) {
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.ALREADY_RECOMMENDED.name());
        values.put("process_after", runAt);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("transactions", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * An empty exclusion list releases every due row.
     */
    public synchronized void releaseMidnightTransactions(long now) { releaseMidnightTransactions(now, ""); }

    /**
     * Requeues due Already Recommended rows, skipping rows whose amount matches
     * one of the positive amounts in the comma-separated list.
     */
    public synchronized int releaseMidnightTransactions(long now, String excludedAmountsCsv) {
        // Route attempt, attempt mask, retry count and both borrow fields are reset, so a released
        // row carries no route progress from its earlier run.
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.QUEUED.name());
        values.put("process_after", 0L);
        values.put("route_attempt", 0);
        values.put("route_attempt_mask", 0);
        values.put("auto_retry_count", 0);
        values.put("borrowed", 0);
        values.put("original_offer_id", 0L);
        values.put("reason", "Midnight 00:00 retry of yesterday's Already Recommended transaction");
        values.put("updated_at", now);
        StringBuilder where = new StringBuilder("status=? AND process_after<=?");
        ArrayList<String> args = new ArrayList<>();
        args.add(TransactionStatus.ALREADY_RECOMMENDED.name());
        args.add(String.valueOf(now));
        // Each positive amount in the list adds a condition that keeps rows within 0.001 of it
        // parked. For 50, x, -5, 100: x fails to parse and is skipped, -5 is not positive, and
        // rows of 50 and 100 stay parked. An empty string parses to nothing and adds no condition.
        if (excludedAmountsCsv != null) {
            for (String raw : excludedAmountsCsv.split(",")) {
                try {
                    double amount = Double.parseDouble(raw.trim());
                    if (amount <= 0) continue;
                    where.append(" AND ABS(amount-?)>=0.001");
                    args.add(String.valueOf(amount));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return getWritableDatabase().update("transactions", values,
                where.toString(), args.toArray(new String[0]));
    }


    /** Applies per-domain retention without touching running or active transaction rows. */
    public synchronized int performMidnightCleanup(long now) {
        // Transactions both created and last updated before the start of today are deleted, except
        // those in the seven listed statuses, and the same arguments serve the child delete and
        // the row delete. Sambaza transfers from before today go too, except Queued and Sending.
        // The count returned covers transactions and transfers, not pruned SMS keys or day rows.
        long todayStart = TimeUtils.startOfToday();
        // Processed SMS keys are kept for 90 days.
        long processedCutoff = now - LongTermPerformancePolicy.PROCESSED_SMS_RETENTION_MS;
        String[] args = {String.valueOf(todayStart), String.valueOf(todayStart),
                TransactionStatus.PROCESSING.name(), TransactionStatus.SUBMITTED.name(),
                TransactionStatus.QUEUED.name(), TransactionStatus.PENDING.name(),
                TransactionStatus.RETRY_WAIT.name(), TransactionStatus.UNRESOLVED_CUSTOMER.name(),
                TransactionStatus.ALREADY_RECOMMENDED.name()};
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Child requests are removed first, while the subquery can still find their
            // transactions.
            database.execSQL("DELETE FROM customer_be_requests WHERE transaction_id IN "
                    + "(SELECT id FROM transactions WHERE created_at<? AND updated_at<? AND status NOT IN (?,?,?,?,?,?,?))", args);
            int transactions = database.delete("transactions",
                    "created_at<? AND updated_at<? AND status NOT IN (?,?,?,?,?,?,?)", args);
            int sambaza = database.delete("sambaza_transfers", "created_at<? AND status<>? AND status<>?",
                    new String[]{String.valueOf(todayStart), "QUEUED", "SENDING"});
            database.delete("processed_sms", "received_at<?", new String[]{String.valueOf(processedCutoff)});
            // Customer profiles are kept; only the daily aggregates are pruned.
            pruneDailyStatistics(database, now);
            database.setTransactionSuccessful();
            return transactions + sambaza;
        } finally {
            database.endTransaction();
        }
    }

    /** Deletes hidden rows that are no longer in flight, with their customer requests. */
    public synchronized int purgeLegacyHiddenTransactions() {
        // In-flight rows are kept even if hidden.
        String[] active = {TransactionStatus.PROCESSING.name(), TransactionStatus.SUBMITTED.name(),
                TransactionStatus.QUEUED.name(), TransactionStatus.PENDING.name(),
                TransactionStatus.RETRY_WAIT.name(), TransactionStatus.UNRESOLVED_CUSTOMER.name()};
        // Six statuses are kept here; unlike the midnight cleanup, Already Recommended is not
        // among them, so hidden rows in that status are deleted.
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM customer_be_requests WHERE transaction_id IN "
                    + "(SELECT id FROM transactions WHERE hidden<>0 AND status NOT IN (?,?,?,?,?,?))", active);
            int deleted = database.delete("transactions", "hidden<>0 AND status NOT IN (?,?,?,?,?,?)", active);
            database.setTransactionSuccessful();
            return deleted;
        } finally {
            database.endTransaction();
        }
    }


    /**
     * Moves Queued or Pending rows whose reason says automation was off into
     * the held Pending state.
     */
    public synchronized int holdLegacyOffTransactionsForManualRetry() {
        // LIKE in SQLite ignores ASCII case by default, so each pattern also matches lower-case
        // wording. Matching rows become held Pending with process_after 0 and a new reason;
        // returns the count.
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.PENDING.name());
        values.put("pending_policy", PENDING_HELD);
        values.put("process_after", 0L);
        values.put("reason", "Pending from while USSD automation was OFF \u2014 queues automatically when automation is ON");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("transactions", values,
                "hidden=0 AND (status=? OR status=?) AND (reason LIKE ? OR reason LIKE ? OR reason LIKE ?)",
                new String[]{TransactionStatus.QUEUED.name(),
                        TransactionStatus.PENDING.name(),
                        "%automation is OFF%", "%App is switched off%", "%Retry saved while app is OFF%"});
    }


    /** Holds queued rows while the subscription is inactive, without touching in-flight work. */
    public synchronized int holdQueuedTransactionsForSubscription() {
        // Every visible Queued row becomes held Pending; Processing and Submitted rows are left
        // alone. Returns how many rows were held.
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.PENDING.name());
        values.put("pending_policy", PENDING_HELD);
        values.put("process_after", 0L);
        values.put("reason", "Pending because subscription is inactive \u2014 queues automatically when subscription is active and automation is ON");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("transactions", values, "hidden=0 AND status=?",
                new String[]{TransactionStatus.QUEUED.name()});
    }

    /** Holds queued rows while USSD automation is OFF. */
    public synchronized int holdQueuedTransactionsForManualRetry() {
        // Same change as the subscription hold, with a different reason text.
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.PENDING.name());
        values.put("pending_policy", PENDING_HELD);
        values.put("process_after", 0L);
        values.put("reason", "Paused when USSD automation was switched OFF \u2014 queues automatically when automation is ON");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("transactions", values, "hidden=0 AND status=?",
                new String[]{TransactionStatus.QUEUED.name()});
    }

    /** Temporarily returns the row's reserved USSD execution to the recoverable queue. */
    public synchronized void pauseTransactionForOfferEdit(long transactionId) {
        if (transactionId <= 0) return;
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.PENDING.name());
        values.put("pending_policy", PENDING_RETRYABLE);
        values.put("process_after", System.currentTimeMillis());
        // resumeTransactionsPausedForOfferEdit finds these rows by the opening words of this
        // reason, so the two texts must stay in step.
        values.put("reason", "Paused while offer settings are being edited; will return to the FIFO queue after the edit");
        values.put("updated_at", System.currentTimeMillis());
        // Only the row that still holds the Processing reservation is paused.
        getWritableDatabase().update("transactions", values, "id=? AND status=?",
                new String[]{String.valueOf(transactionId), TransactionStatus.PROCESSING.name()});
    }

    /** Returns rows paused for an offer edit to the FIFO queue. */
    public synchronized int resumeTransactionsPausedForOfferEdit(long offerId) {
        // Matches Pending rows of this offer whose reason begins with the pause text; only
        // offer_id is checked, not original_offer_id. The rows stay Pending but become retryable
        // and due now, and their new reason no longer matches the pause text, so a second call
        // changes nothing.
        if (offerId <= 0) return 0;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("status", TransactionStatus.PENDING.name());
        values.put("pending_policy", PENDING_RETRYABLE);
        values.put("reason", "Offer settings were edited; returning to the FIFO queue using the current saved offer");
        values.put("process_after", now);
        values.put("updated_at", now);
        return getWritableDatabase().update("transactions", values,
                "offer_id=? AND status=? AND reason LIKE ?",
                new String[]{String.valueOf(offerId), TransactionStatus.PENDING.name(),
                        "Paused while offer settings are being edited%"});
    }

    /** Moves an interrupted Processing row to Submitted or to held Pending. */
    public synchronized void markInterruptedBySwitch(long id, boolean submitted) {
        // A submitted interruption becomes Submitted with submit time now and process_after left
        // as it was; otherwise the row becomes held Pending with process_after 0. The status guard
        // leaves rows that are no longer Processing unchanged.
        if (id <= 0L) return;
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        values.put("status", submitted ? TransactionStatus.SUBMITTED.name()
                : TransactionStatus.PENDING.name());
        values.put("pending_policy", submitted ? PENDING_NONE
                : PENDING_HELD);
        if (!submitted) values.put("process_after", 0L);
        values.put("reason", submitted ? "USSD submitted successfully \u2014 waiting for Safaricom confirmation SMS"
                : "USSD automation was paused before purchase submission. It will return to the FIFO queue when automation is ON.");
        if (submitted) values.put("submitted_at", now);
        values.put("updated_at", now);
        getWritableDatabase().update("transactions", values, "id=? AND status=?",
                new String[]{String.valueOf(id), TransactionStatus.PROCESSING.name()});
    }


    /**
     * Removes explicit outgoing M-PESA messages from stored credit evidence and
     * recounts the total from the remaining payments. If nothing remains the
     * credit row is deleted. A row is left untouched when any remaining block
     * cannot be recounted as a payment from that payer.
     */
    public synchronized int repairExplicitOutgoingCredits() {
        // Evidence is split on the separator appendEvidence writes, and the -1 limit keeps empty
        // pieces, which the loop skips. Outgoing blocks are dropped; every other block must parse
        // as a payment above 0 from this payer or the row is skipped. Blocks paying 100, an
        // outgoing transfer and 50 leave two blocks and a total of 150. Rows with no outgoing
        // block are not rewritten. Returns rows updated plus rows deleted.
        int changed = 0;
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.query("credits", new String[]{"payer_number", "payer_name", "total", "evidence"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String payer = cursor.getString(0);
                String name = cursor.getString(1);
                String evidence = cursor.getString(3);
                if (evidence == null || evidence.trim().isEmpty()) continue;
                String[] blocks = evidence.split("\n---\n", -1);
                StringBuilder kept = new StringBuilder();
                double total = 0;
                boolean sawOutgoing = false;
                boolean keepCredit = false;
                for (String raw : blocks) {
                    String block = raw == null ? "" : raw.trim();
                    if (block.isEmpty()) continue;
                    if (MpesaParser.isExplicitOutgoingMpesa(block)) {
                        sawOutgoing = true;
                        continue;
                    }
                    // A block that cannot be recounted for this payer leaves the whole credit as it is.
                    MpesaParser.ParsedPayment parsed = MpesaParser.parsePayment("MPESA", block);
                    if (parsed == null || parsed.amount <= 0
                            || (!parsed.number.isEmpty() && !PhoneNumbers.same(parsed.number, payer))
                            || parsed.number.isEmpty()) {
                        keepCredit = true;
                        break;
                    }
                    total += parsed.amount;
                    if (kept.length() > 0) kept.append("\n---\n");
                    kept.append(block);
                }
                if (!sawOutgoing || keepCredit) continue;
                if (kept.length() == 0) {
                    changed += db.delete("credits", "payer_number=?", new String[]{payer});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("payer_number", payer);
                    values.put("payer_name", name == null ? "" : name);
                    values.put("total", total);
                    values.put("evidence", kept.toString());
                    values.put("updated_at", System.currentTimeMillis());
                    changed += db.update("credits", values, "payer_number=?", new String[]{payer});
                }
            }
        }
        return changed;
    }

    // Credits
    public synchronized double addCredit(String payerNumber, String payerName, double amount, String evidence) {
        // Read-modify-write: the old total and evidence are read, the amount and new evidence
        // added, and the row replaced whole through CONFLICT_REPLACE, which also sets payer_name
        // to the given one. Returns the new total; with no existing row it is just amount.
        double total = creditTotal(payerNumber) + amount;
        ContentValues values = new ContentValues();
        values.put("payer_number", payerNumber);
        values.put("payer_name", payerName);
        values.put("total", total);
        values.put("evidence", appendEvidence(creditEvidence(payerNumber), evidence));
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("credits", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return total;
    }

    /**
     * Every Unmatched row of this payer, hidden or not, becomes a visible Combined row sorted at
     * now.
     */
    public synchronized void combineUnmatchedCredits(String payerNumber) {
        ContentValues values = new ContentValues();
        values.put("hidden", 0);
        values.put("status", TransactionStatus.COMBINED.name());
        long now = System.currentTimeMillis();
        values.put("updated_at", now);
        values.put("history_sort_at", now);
        getWritableDatabase().update("transactions", values, "payer_number=? AND status=?",
                new String[]{payerNumber, TransactionStatus.UNMATCHED.name()});
    }

    /**
     * Only Pending rows with no offer whose reason begins with App is switched off: are combined,
     * becoming visible and sorted at now.
     */
    public synchronized void combinePendingOffCredits(String payerNumber) {
        ContentValues values = new ContentValues();
        values.put("hidden", 0);
        values.put("status", TransactionStatus.COMBINED.name());
        long now = System.currentTimeMillis();
        values.put("updated_at", now);
        values.put("history_sort_at", now);
        getWritableDatabase().update("transactions", values,
                "payer_number=? AND status=? AND offer_id=0 AND reason LIKE ?",
                new String[]{payerNumber, TransactionStatus.PENDING.name(), "App is switched off:%"});
    }

    public synchronized void clearCredit(String payerNumber) {
        getWritableDatabase().delete("credits", "payer_number=?", new String[]{payerNumber});
    }

    /**
     * 0 when the payer has no credit row.
     */
    public double creditTotal(String payerNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT total FROM credits WHERE payer_number=?", new String[]{payerNumber})) {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    /**
     * Empty string when the payer has no credit row.
     */
    public String creditEvidence(String payerNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT evidence FROM credits WHERE payer_number=?", new String[]{payerNumber})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * Airtime of Success rows created in the half-open period, hidden rows included; 0 when there
     * are none.
     */
    public double sumAirtime(long from, long to) {
        return scalar("SELECT COALESCE(SUM(airtime_used),0) FROM transactions WHERE status=? AND created_at>=? AND created_at<?",
                new String[]{TransactionStatus.SUCCESS.name(), String.valueOf(from), String.valueOf(to)});
    }

    /** Airtime retained in the daily statistics after the transaction rows themselves are cleaned up. */
    public double sumRetainedAirtimeSince(long since) {
        // Sums the day rows from the day of since through today, both included, so the figure
        // outlasts the midnight cleanup of the transaction rows.
        return scalar("SELECT COALESCE(SUM(credit_used),0) FROM daily_offer_stats WHERE day_key>=? AND day_key<=?",
                new String[]{DailyStatisticsPolicy.dayKey(since),
                        DailyStatisticsPolicy.dayKey(System.currentTimeMillis())});
    }

    /**
     * Commission of every Success row still stored, hidden rows included.
     */
    public double totalCommission() {
        return scalar("SELECT COALESCE(SUM(commission),0) FROM transactions WHERE status=?",
                new String[]{TransactionStatus.SUCCESS.name()});
    }

    public int countStatus(TransactionStatus status, long since) {
        return (int) scalar("SELECT COUNT(*) FROM transactions WHERE hidden=0 AND status=? AND created_at>=?",
                new String[]{status.name(), String.valueOf(since)});
    }

    /** Counts Failed and Error rows; Submitted rows are still in progress and are not counted. */
    public int countFailedTransactions(long since) {
        return (int) scalar("SELECT COUNT(*) FROM transactions WHERE hidden=0 AND created_at>=? "
                        + "AND (status=? OR status=?)",
                new String[]{String.valueOf(since), TransactionStatus.FAILED.name(),
                        TransactionStatus.ERROR.name()});
    }

    /**
     * Newest order for the trimmed number that is waiting for payment or purchasing; null for a
     * blank number or when none exists.
     */
    public synchronized CustomerBeRequest activeCustomerBeRequest(String customerNumber) {
        if (customerNumber == null || customerNumber.trim().isEmpty()) return null;
        String[] args = {customerNumber.trim(), "WAITING_PAYMENT", "PURCHASING"};
        try (Cursor cursor = getReadableDatabase().query("customer_be_requests", null,
                "customer_number=? AND (status=? OR status=?)", args, null, null,
                "created_at DESC", "1")) {
            return cursor.moveToFirst() ? readCustomerBeRequest(cursor) : null;
        }
    }

    public synchronized CustomerBeRequest waitingCustomerBeRequest(String customerNumber) {
        if (customerNumber == null || customerNumber.trim().isEmpty()) return null;
        String[] args = {customerNumber.trim(), "WAITING_PAYMENT"};
        try (Cursor cursor = getReadableDatabase().query("customer_be_requests", null,
                "customer_number=? AND status=?", args, null, null, "created_at DESC", "1")) {
            return cursor.moveToFirst() ? readCustomerBeRequest(cursor) : null;
        }
    }

    /** Rejects another order for the same customer instead of overwriting a paid reservation. */
    public synchronized long createCustomerBeRequest(String customerNumber, String recipientNumber,
                                                     int simSlot, long createdAt, long expiresAt) {
        // The check for an active order and the insert share one database transaction; a return
        // before setTransactionSuccessful ends it without commit, and nothing has been written by
        // then. A slot other than 2 is stored as 1, and a createdAt of 0 or less becomes now,
        // which also fills updated_at.
        if (customerNumber == null || customerNumber.trim().isEmpty()
                || recipientNumber == null || recipientNumber.trim().isEmpty()) return -1L;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (Cursor existing = database.query("customer_be_requests", new String[]{"id"},
                    "customer_number=? AND (status=? OR status=?)",
                    new String[]{customerNumber.trim(), "WAITING_PAYMENT", "PURCHASING"},
                    null, null, null, "1")) {
                if (existing.moveToFirst()) return -1L;
            }
            if (createdAt <= 0L) createdAt = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("customer_number", customerNumber.trim());
            values.put("recipient_number", recipientNumber.trim());
            values.put("sim_slot", simSlot == 2 ? 2 : 1);
            values.put("status", "WAITING_PAYMENT");
            values.put("transaction_id", 0);
            values.put("created_at", createdAt); values.put("expires_at", expiresAt);
            values.put("updated_at", createdAt);
            long id = database.insertOrThrow("customer_be_requests", null, values);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The order must still be WAITING_PAYMENT. The transaction row is inserted, then the order
     * moves to PURCHASING with the new id under the same status guard; if that update changes
     * anything but exactly one row, -1 is returned without commit, so the inserted transaction is
     * rolled back too. On success the new transaction id is returned.
     */
    public synchronized long attachCustomerBeTransaction(long requestId, Transaction transaction, long now) {
        if (requestId <= 0L || transaction == null) return -1L;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (Cursor cursor = database.query("customer_be_requests", new String[]{"status"},
                    "id=?", new String[]{String.valueOf(requestId)}, null, null, null, "1")) {
                if (!cursor.moveToFirst() || !"WAITING_PAYMENT".equals(cursor.getString(0))) return -1L;
            }
            if (transaction.createdAt <= 0L) transaction.createdAt = now;
            transaction.updatedAt = transaction.createdAt;
            transaction.id = database.insertOrThrow("transactions", null, transactionValues(transaction));
            ContentValues values = new ContentValues();
            values.put("status", "PURCHASING"); values.put("transaction_id", transaction.id);
            values.put("updated_at", now);
            if (database.update("customer_be_requests", values, "id=? AND status=?",
                    new String[]{String.valueOf(requestId), "WAITING_PAYMENT"}) != 1) return -1L;
            database.setTransactionSuccessful();
            return transaction.id;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Only orders already bound and in PURCHASING or PURCHASED_REPLIED are returned; a waiting
     * order is not.
     */
    public synchronized CustomerBeRequest customerBeRequestForTransaction(long transactionId) {
        if (transactionId <= 0L) return null;
        try (Cursor cursor = getReadableDatabase().query("customer_be_requests", null,
                "transaction_id=? AND (status=? OR status=?)",
                new String[]{String.valueOf(transactionId), "PURCHASING", "PURCHASED_REPLIED"}, null, null, null, "1")) {
            return cursor.moveToFirst() ? readCustomerBeRequest(cursor) : null;
        }
    }

    /** Records that the customer was already told about a successful purchase. */
    public synchronized boolean markCustomerBePurchasedReplied(long requestId) {
        // Moves only from PURCHASING, so a second call returns false.
        if (requestId <= 0L) return false;
        ContentValues values = new ContentValues();
        values.put("status", "PURCHASED_REPLIED"); values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("customer_be_requests", values,
                "id=? AND status=?", new String[]{String.valueOf(requestId), "PURCHASING"}) > 0;
    }

    /** Returns and deletes the request bound to a transaction, so it is reported once. */
    public synchronized CustomerBeRequest takeCustomerBeRequestForTransaction(long transactionId) {
        // The read and the delete share one database transaction, so the returned order is removed
        // together with the read; null when no order is bound.
        if (transactionId <= 0L) return null;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            CustomerBeRequest request;
            try (Cursor cursor = database.query("customer_be_requests", null,
                    "transaction_id=? AND (status=? OR status=?)",
                    new String[]{String.valueOf(transactionId), "PURCHASING", "PURCHASED_REPLIED"}, null, null, null, "1")) {
                request = cursor.moveToFirst() ? readCustomerBeRequest(cursor) : null;
            }
            if (request != null) database.delete("customer_be_requests", "id=?",
                    new String[]{String.valueOf(request.id)});
            database.setTransactionSuccessful();
            return request;
        } finally {
            database.endTransaction();
        }
    }

    /** Removes waiting payment orders that expired more than 30 seconds ago. */
    public synchronized List<CustomerBeRequest> takeExpiredCustomerBeRequests(long now) {
        // Waiting orders are taken only after the grace period: for now 100,000 and a grace of
        // 30,000 ms, orders expiring at or before 70,000 are returned and deleted. The cutoff
        // never goes below 0.
        return takeCustomerBeRequests("status=? AND expires_at<=?", new String[]{
                "WAITING_PAYMENT", String.valueOf(Math.max(0L, now - CustomerBeChatPolicy.DELIVERY_GRACE_MS))});
    }

    public synchronized long nextCustomerBeExpiryAt() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MIN(expires_at) FROM customer_be_requests WHERE status=?",
                new String[]{"WAITING_PAYMENT"})) {
            // The earliest expiry of a waiting order, or 0 when none, is passed to
            // CustomerBeChatPolicy.expiryDispatchAt and its result returned.
            return CustomerBeChatPolicy.expiryDispatchAt(cursor.moveToFirst() && !cursor.isNull(0)
                    ? cursor.getLong(0) : 0L);
        }
    }

    /**
     * Takes every waiting order at once, whatever its expiry.
     */
    public synchronized List<CustomerBeRequest> takeWaitingCustomerBeRequests() {
        return takeCustomerBeRequests("status=?", new String[]{"WAITING_PAYMENT"});
    }

    /**
     * Reads and then deletes with the same filter inside one database transaction, so the returned
     * list, oldest first, holds exactly the rows removed.
     */
    private List<CustomerBeRequest> takeCustomerBeRequests(String where, String[] args) {
        ArrayList<CustomerBeRequest> out = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            try (Cursor cursor = database.query("customer_be_requests", null, where, args,
                    null, null, "created_at ASC")) {
                while (cursor.moveToNext()) out.add(readCustomerBeRequest(cursor));
            }
            database.delete("customer_be_requests", where, args);
            database.setTransactionSuccessful();
            return out;
        } finally {
            database.endTransaction();
        }
    }

    public List<CustomerBeRequest> listCustomerBeRequests() {
        ArrayList<CustomerBeRequest> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("customer_be_requests", null,
                null, null, null, null, "created_at ASC")) {
            while (c.moveToNext()) out.add(readCustomerBeRequest(c));
        }
        return out;
    }

    /**
     * Only the waiting order is deleted; an order already purchasing is kept.
     */
    public synchronized int deleteWaitingCustomerBeRequestForCustomer(String customerNumber) {
        if (customerNumber == null || customerNumber.trim().isEmpty()) return 0;
        return getWritableDatabase().delete("customer_be_requests",
            "customer_number=? AND status=?", new String[]{customerNumber.trim(), "WAITING_PAYMENT"});
    }

    /** Up to 25 requests bound to a transaction that still await their final reply, oldest first. */
    public synchronized List<CustomerBeRequest> customerBeRequestsAwaitingTerminalReply() {
        // Ordered by last update, so orders untouched longest come first; at most 25 per call.
        List<CustomerBeRequest> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("customer_be_requests", null,
                "transaction_id>0 AND (status=? OR status=?)",
                new String[]{"PURCHASING", "PURCHASED_REPLIED"},
                null, null, "updated_at ASC", "25")) {
            while (cursor.moveToNext()) rows.add(readCustomerBeRequest(cursor));
        }
        return rows;
    }

    public synchronized boolean deleteCustomerBeRequest(long id) {
        return id > 0L && getWritableDatabase().delete("customer_be_requests", "id=?",
                new String[]{String.valueOf(id)}) > 0;
    }

    public synchronized long createMpesa334Request(long transactionId, String receiptCode,
                                                   String maskedNumber, String payerName, double amount,
                                                   int sourceSlot, String originalMessage, long createdAt) {
        // Refused with -1: no transaction, a blank code, a number without a * mask, a slot other
        // than 1 or 2, or a blank message. The code is stored trimmed and upper-cased, as
        // mpesa334RequestByCode also does. Expiry starts one forward window after createdAt until
        // markMpesa334Requested sets a new one. A second request for the same transaction or code
        // is ignored by the UNIQUE columns and returns -1.
        if (transactionId <= 0L || receiptCode == null || receiptCode.trim().isEmpty()
                || maskedNumber == null || maskedNumber.indexOf('*') < 0
                || (sourceSlot != 1 && sourceSlot != 2)
                || originalMessage == null || originalMessage.trim().isEmpty()) return -1L;
        if (createdAt <= 0L) createdAt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("transaction_id", transactionId);
        values.put("mpesa_code", receiptCode.trim().toUpperCase(Locale.ROOT));
        values.put("masked_number", maskedNumber.trim());
        values.put("payer_name", payerName == null ? "" : payerName.trim());
        values.put("amount", amount);
        values.put("source_slot", sourceSlot);
        values.put("original_message", originalMessage);
        values.put("status", "PENDING_SEND");
        values.put("full_number", "");
        values.put("failure_reason", "");
        values.put("created_at", createdAt);
        values.put("sent_at", 0L);
        values.put("expires_at", createdAt + Mpesa334ConsentPolicy.ORIGINAL_FORWARD_WINDOW_MS);
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("mpesa_334_requests", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized List<Mpesa334Request> listPendingMpesa334Requests(int limit) {
        ArrayList<Mpesa334Request> out = new ArrayList<>();
        // limit is clamped to 1 through 25; oldest first.
        int safeLimit = Math.max(1, Math.min(25, limit));
        try (Cursor cursor = getReadableDatabase().query("mpesa_334_requests", null,
                "status=?", new String[]{"PENDING_SEND"}, null, null, "created_at ASC",
                String.valueOf(safeLimit))) {
            while (cursor.moveToNext()) out.add(readMpesa334Request(cursor));
        }
        return out;
    }

    public synchronized boolean hasWaitingMpesa334Request() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM mpesa_334_requests WHERE status IN (?,?) LIMIT 1",
                new String[]{"PENDING_SEND", "WAITING_APPROVAL"})) {
            return cursor.moveToFirst();
        }
    }

    public synchronized Mpesa334Request mpesa334RequestByCode(String receiptCode) {
        if (receiptCode == null || receiptCode.trim().isEmpty()) return null;
        // Newest request for the upper-cased code in a state that can still reach approval, or
        // already approved; declined and expired rows are ignored.
        try (Cursor cursor = getReadableDatabase().query("mpesa_334_requests", null,
                "mpesa_code=? AND status IN (?,?,?,?)",
                new String[]{receiptCode.trim().toUpperCase(Locale.ROOT),
                        "PENDING_SEND", "WAITING_APPROVAL", "SEND_FAILED", "APPROVED"},
                null, null, "created_at DESC", "1")) {
            return cursor.moveToFirst() ? readMpesa334Request(cursor) : null;
        }
    }

    public synchronized Mpesa334Request approvedMpesa334RequestForTransaction(long transactionId) {
        if (transactionId <= 0L) return null;
        try (Cursor cursor = getReadableDatabase().query("mpesa_334_requests", null,
                "transaction_id=? AND status=?",
                new String[]{String.valueOf(transactionId), "APPROVED"},
                null, null, "updated_at DESC", "1")) {
            return cursor.moveToFirst() ? readMpesa334Request(cursor) : null;
        }
    }

    /**
     * Only a PENDING_SEND row moves to WAITING_APPROVAL; true only when exactly that row changed.
     */
    public synchronized boolean markMpesa334Requested(long requestId, long sentAt, long expiresAt) {
        if (requestId <= 0L) return false;
        ContentValues values = new ContentValues();
        values.put("status", "WAITING_APPROVAL");
        values.put("sent_at", sentAt);
        values.put("expires_at", expiresAt);
        values.put("failure_reason", "");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("mpesa_334_requests", values,
                "id=? AND status=?", new String[]{String.valueOf(requestId), "PENDING_SEND"}) == 1;
    }

    public synchronized boolean markMpesa334Approved(long requestId, String fullNumber, long repliedAt) {
        // The full number is normalized first and an empty result is refused. Approval is accepted
        // from WAITING_APPROVAL, PENDING_SEND or SEND_FAILED but not from APPROVED, so a repeated
        // approval returns false.
        String canonical = PhoneNumbers.normalize(fullNumber);
        if (requestId <= 0L || canonical.isEmpty()) return false;
        ContentValues values = new ContentValues();
        values.put("status", "APPROVED");
        values.put("full_number", canonical);
        values.put("failure_reason", "");
        values.put("updated_at", repliedAt > 0L ? repliedAt : System.currentTimeMillis());
        return getWritableDatabase().update("mpesa_334_requests", values,
                "id=? AND status IN (?,?,?)", new String[]{
                        String.valueOf(requestId), "WAITING_APPROVAL", "PENDING_SEND", "SEND_FAILED"}) == 1;
    }

    public synchronized boolean markMpesa334Terminal(long requestId, String status,
                                                     String reason, long repliedAt) {
        if (requestId <= 0L) return false;
        // Any status other than DECLINED, EXPIRED or SEND_FAILED is stored as EXPIRED, so an
        // unknown value such as FOO expires the row. A row already APPROVED, DECLINED, EXPIRED or
        // SEND_FAILED is left unchanged and false is returned.
        String safeStatus = "DECLINED".equals(status) || "EXPIRED".equals(status)
                || "SEND_FAILED".equals(status) ? status : "EXPIRED";
        ContentValues values = new ContentValues();
        values.put("status", safeStatus);
        values.put("failure_reason", reason == null ? "" : reason.trim());
        values.put("updated_at", repliedAt > 0L ? repliedAt : System.currentTimeMillis());
        return getWritableDatabase().update("mpesa_334_requests", values,
                "id=? AND status NOT IN (?,?,?,?)", new String[]{
                        String.valueOf(requestId), "APPROVED", "DECLINED", "EXPIRED",
                        "SEND_FAILED"}) == 1;
    }

    /**
     * Rows with an expiry of 0 are skipped; pending or waiting rows whose expiry has passed become
     * EXPIRED. Returns the count.
     */
    public synchronized int expireMpesa334Requests(long now) {
        ContentValues values = new ContentValues();
        values.put("status", "EXPIRED");
        values.put("failure_reason", "Safaricom 334 consent window expired without an approved full number");
        values.put("updated_at", now);
        return getWritableDatabase().update("mpesa_334_requests", values,
                "status IN (?,?) AND expires_at>0 AND expires_at<=?",
                new String[]{"PENDING_SEND", "WAITING_APPROVAL", String.valueOf(now)});
    }

    public synchronized boolean addBlacklistedNumber(String number, String note) {
        // Stored trimmed but not normalized, so isBlacklisted matches only the same written form.
        // A number already listed keeps its first note and the call returns false.
        if (number == null || number.trim().isEmpty()) return false;
        ContentValues values = new ContentValues();
        values.put("number", number.trim());
        values.put("note", note == null ? "" : note.trim());
        values.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("blacklist", null,
                values, SQLiteDatabase.CONFLICT_IGNORE) != -1L;
    }

    public synchronized boolean removeBlacklistedNumber(String number) {
        return number != null && getWritableDatabase().delete("blacklist", "number=?",
                new String[]{number.trim()}) > 0;
    }

    public boolean isBlacklisted(String number) {
        if (number == null || number.trim().isEmpty()) return false;
        try (Cursor c = getReadableDatabase().query("blacklist", new String[]{"number"},
                "number=?", new String[]{number.trim()}, null, null, null, "1")) {
            return c.moveToFirst();
        }
    }

    /**
     * Newest first; a non-blank note is appended after a dash.
     */
    public List<String> listBlacklistedNumbers() {
        List<String> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("blacklist", new String[]{"number", "note"},
                null, null, null, null, "created_at DESC")) {
            while (c.moveToNext()) {
                String entry = c.getString(0);
                String note = c.isNull(1) ? "" : c.getString(1);
                if (!note.trim().isEmpty()) entry = entry + " \u2014 " + note.trim();
                out.add(entry);
            }
        }
        return out;
    }

    public synchronized long addAirtimeCard(String pin, int simSlot, String destination, String sourceLabel) {
        // Only a PIN of exactly 16 digits is accepted, and a slot other than 2 is stored as 1. A
        // PIN already stored makes the UNIQUE column ignore the insert, and -1 is returned.
        if (pin == null || !pin.matches("\\d{16}")) return -1L;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("pin", pin);
        values.put("sim_slot", simSlot == 2 ? 2 : 1);
        values.put("destination_number", destination == null ? "" : destination);
        values.put("source_label", sourceLabel == null ? "" : sourceLabel);
        values.put("status", "PENDING");
        values.put("response", "Waiting to load");
        values.put("submitted_at", 0L); values.put("confirmation_at", 0L);
        values.put("created_at", now);
        values.put("updated_at", now);
        return getWritableDatabase().insertWithOnConflict("airtime_cards", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<AirtimeCard> listAirtimeCards() {
        List<AirtimeCard> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("airtime_cards", null, null, null,
                null, null, "created_at ASC, id ASC")) {
            while (c.moveToNext()) out.add(readAirtimeCard(c));
        }
        return out;
    }

    /**
     * Returns every active card plus the newest resolved cards (at most 200),
     * sorted by creation time and id.
     */
    public List<AirtimeCard> listAirtimeCardsForRemote(int resolvedEvidenceLimit) {
        // Every Queued, Loading or Waiting Confirmation card is included. Up to the requested
        // number of other cards, capped at 200, are then read newest first and reversed; a limit
        // of 0 or less adds none. The final sort by creation time and id merges both groups.
        List<AirtimeCard> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("airtime_cards", null,
                "status IN (?,?,?)", new String[]{"QUEUED", "LOADING", "WAITING_CONFIRMATION"},
                null, null, "created_at ASC, id ASC")) {
            while (c.moveToNext()) out.add(readAirtimeCard(c));
        }

        int evidenceLimit = Math.max(0, Math.min(200, resolvedEvidenceLimit));
        if (evidenceLimit > 0) {
            List<AirtimeCard> evidence = new ArrayList<>();
            try (Cursor c = getReadableDatabase().query("airtime_cards", null,
                    "status NOT IN (?,?,?)",
                    new String[]{"QUEUED", "LOADING", "WAITING_CONFIRMATION"},
                    null, null, "created_at DESC, id DESC", String.valueOf(evidenceLimit))) {
                while (c.moveToNext()) evidence.add(readAirtimeCard(c));
            }
            Collections.reverse(evidence);
            out.addAll(evidence);
        }

        // Keep a deterministic creation order after the merge.
        out.sort((a, b) -> {
            int byCreated = Long.compare(a.createdAt, b.createdAt);
            return byCreated == 0 ? Long.compare(a.id, b.id) : byCreated;
        });
        return out;
    }

    /** Returns the earliest card eligible to start, without changing its state. */
    public AirtimeCard nextPendingAirtimeCard() {
        // Queued cards come before Pending ones, then oldest first. Nothing is changed here;
        // claimAirtimeCard makes the state change.
        try (Cursor c = getReadableDatabase().query("airtime_cards", null, "status IN (?,?)",
                new String[]{"QUEUED", "PENDING"}, null, null,
                "CASE WHEN status='QUEUED' THEN 0 ELSE 1 END, created_at ASC, id ASC", "1")) {
            return c.moveToFirst() ? readAirtimeCard(c) : null;
        }
    }

    /** Queues every Pending card without disturbing active work. */
    public synchronized int queuePendingAirtimeCards() {
        ContentValues values = new ContentValues();
        values.put("status", "QUEUED");
        values.put("response", "Waiting to be processed");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("airtime_cards", values, "status=?", new String[]{"PENDING"});
    }

    /** Claims a Queued or Pending card for loading; returns false if it was not claimable. */
    public synchronized boolean claimAirtimeCard(long id) {
        // The status guard lets the claim take effect once: a second caller, or a card already
        // Loading, updates no row and gets false.
        ContentValues values = new ContentValues();
        values.put("status", "LOADING");
        values.put("response", "Sending to Safaricom\u2026");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("airtime_cards", values,
                "id=? AND status IN (?,?)", new String[]{String.valueOf(id), "QUEUED", "PENDING"}) > 0;
    }

    /** Marks a card as waiting for the Safaricom confirmation. */
    public synchronized void markAirtimeCardWaiting(long id, String response, long submissionAt) {
        // A blank response gets the default text, and a submission time of 0 or less becomes now.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("status", "WAITING_CONFIRMATION");
        values.put("response", response == null || response.trim().isEmpty()
                ? "Pending \u2014 waiting for Safaricom confirmation" : response.trim());
        values.put("submitted_at", submissionAt > 0L ? submissionAt : now);
        values.put("updated_at", now);
        getWritableDatabase().update("airtime_cards", values, "id=?", new String[]{String.valueOf(id)});
    }

    public synchronized void finishAirtimeCard(long id, String status, String response) {
        long now = System.currentTimeMillis();
        // A null status is stored as FAILED. confirmation_at is stamped only for SUCCESS, USED,
        // INVALID and FAILED; other statuses leave it as it was.
        String finalStatus = status == null ? "FAILED" : status;
        ContentValues values = new ContentValues();
        values.put("status", finalStatus);
        values.put("response", response == null ? "" : response.trim());
        if ("SUCCESS".equals(finalStatus) || "USED".equals(finalStatus)
                || "INVALID".equals(finalStatus) || "FAILED".equals(finalStatus)) {
            values.put("confirmation_at", now);
        }
        values.put("updated_at", now);
        getWritableDatabase().update("airtime_cards", values, "id=?", new String[]{String.valueOf(id)});
    }

    /** Requeues a failed, used, invalid or waiting card. */
    public synchronized boolean retryAirtimeCard(long id) {
        // Allowed from FAILED, USED, INVALID and WAITING_CONFIRMATION; both times are cleared for
        // the next attempt. False when the card is in any other state.
        ContentValues values = new ContentValues();
        values.put("status", "QUEUED");
        values.put("response", "Waiting to be processed");
        values.put("submitted_at", 0L); values.put("confirmation_at", 0L);
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("airtime_cards", values, "id=? AND status IN (?,?,?,?)",
                new String[]{String.valueOf(id), "FAILED", "USED", "INVALID", "WAITING_CONFIRMATION"}) > 0;
    }

    /** Re-queues cards interrupted while loading. */
    public synchronized void resetLoadingAirtimeCards() {
        // Every Loading card goes back to Queued with an interruption note.
        ContentValues values = new ContentValues();
        values.put("status", "QUEUED");
        values.put("response", "Interrupted before carrier response \u2014 waiting to resume");
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("airtime_cards", values, "status=?", new String[]{"LOADING"});
    }

    /** Finds the oldest card waiting for confirmation, optionally limited to one SIM slot. */
    public AirtimeCard oldestWaitingAirtimeCard(int simSlot) {
        // Slot 1 or 2 narrows the search to that SIM; any other value searches both. The card
        // submitted first, or updated first when it has no submit time, is returned.
        boolean filtered = simSlot == 1 || simSlot == 2;
        String where = filtered ? "status=? AND sim_slot=?" : "status=?";
        String[] args = filtered
                ? new String[]{"WAITING_CONFIRMATION", String.valueOf(simSlot)}
                : new String[]{"WAITING_CONFIRMATION"};
        try (Cursor c = getReadableDatabase().query("airtime_cards", null, where, args,
                null, null, "CASE WHEN submitted_at>0 THEN submitted_at ELSE updated_at END ASC,id ASC", "1")) {
            return c.moveToFirst() ? readAirtimeCard(c) : null;
        }
    }

    /**
     * True only while the card is Loading or Waiting Confirmation, so a late result for a finished
     * or deleted card can be ignored.
     */
    public synchronized boolean airtimeCardMayReceiveResult(long id) {
        try (Cursor c = getReadableDatabase().query("airtime_cards", new String[]{"status"},
                "id=?", new String[]{String.valueOf(id)}, null, null, null, "1")) {
            if (!c.moveToFirst()) return false;
            String status = c.getString(0);
            return "LOADING".equals(status) || "WAITING_CONFIRMATION".equals(status);
        }
    }

    public synchronized boolean deleteAirtimeCard(long id) {
        return getWritableDatabase().delete("airtime_cards", "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Deletes every card whatever its status; returns the count.
     */
    public synchronized int clearAirtimeCards() {
        return getWritableDatabase().delete("airtime_cards", null, null);
    }


    public synchronized long addSambazaFavorite(String name, String number) {
        // An empty normalized number is refused with -1, and a blank name falls back to the
        // number. A number already saved is ignored by the UNIQUE column and also gives -1.
        String normalized = PhoneNumbers.normalize(number);
        if (normalized.isEmpty()) return -1L;
        String safeName = name == null ? "" : name.trim();
        if (safeName.isEmpty()) safeName = normalized;
        ContentValues values = new ContentValues();
        values.put("name", safeName);
        values.put("number", normalized);
        values.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("sambaza_favorites", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<SambazaFavorite> listSambazaFavorites() {
        List<SambazaFavorite> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("sambaza_favorites", null, null, null,
                null, null, "name COLLATE NOCASE,number")) {
            while (c.moveToNext()) out.add(readSambazaFavorite(c));
        }
        return out;
    }

    public synchronized boolean deleteSambazaFavorite(long id) {
        return getWritableDatabase().delete("sambaza_favorites", "id=?",
                new String[]{String.valueOf(id)}) > 0;
    }

    public synchronized long enqueueSambazaTransfer(String number, int amount, int simSlot) {
        String normalized = PhoneNumbers.normalize(number);
        // Refused with -1 for an empty normalized number or an amount SambazaPolicy rejects; a
        // slot other than 2 becomes 1. The transfer starts Queued.
        if (normalized.isEmpty() || !SambazaPolicy.validAmount(amount)) return -1L;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("number", normalized);
        values.put("amount", amount);
        values.put("sim_slot", validSim(simSlot));
        values.put("status", "QUEUED");
        values.put("response", "Waiting for USSD to become free");
        values.put("created_at", now);
        values.put("updated_at", now);
        return getWritableDatabase().insertOrThrow("sambaza_transfers", null, values);
    }

    /**
     * Oldest Queued transfer, or null; its state is not changed here.
     */
    public SambazaTransfer nextQueuedSambazaTransfer() {
        try (Cursor c = getReadableDatabase().query("sambaza_transfers", null,
                "status=?", new String[]{"QUEUED"}, null, null, "created_at,id", "1")) {
            return c.moveToFirst() ? readSambazaTransfer(c) : null;
        }
    }

    /**
     * Moves from QUEUED to SENDING only; false when another caller already claimed it.
     */
    public synchronized boolean claimSambazaTransfer(long id) {
        ContentValues values = new ContentValues();
        values.put("status", "SENDING");
        values.put("response", "Sending silently\u2026");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("sambaza_transfers", values,
                "id=? AND status=?", new String[]{String.valueOf(id), "QUEUED"}) > 0;
    }

    /**
     * A null status is stored as REVIEW; any other text is stored as given.
     */
    public synchronized void finishSambazaTransfer(long id, String status, String response) {
        ContentValues values = new ContentValues();
        values.put("status", status == null ? "REVIEW" : status);
        values.put("response", response == null ? "" : response.trim());
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("sambaza_transfers", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Transfers still Sending go to REVIEW rather than back to QUEUED, so
     * nextQueuedSambazaTransfer does not pick them up again.
     */
    public synchronized int parkInterruptedSambazaTransfers() {
        ContentValues values = new ContentValues();
        values.put("status", "REVIEW");
        values.put("response", "Interrupted after USSD started \u2014 confirm airtime before sending again");
        values.put("updated_at", System.currentTimeMillis());
        return getWritableDatabase().update("sambaza_transfers", values, "status=?", new String[]{"SENDING"});
    }

    public List<SambazaTransfer> listRecentSambazaTransfers(int limit) {
        List<SambazaTransfer> out = new ArrayList<>();
        // limit is clamped to 1 through 100; newest first.
        int safeLimit = Math.max(1, Math.min(100, limit));
        try (Cursor c = getReadableDatabase().query("sambaza_transfers", null, null, null,
                null, null, "created_at DESC,id DESC", String.valueOf(safeLimit))) {
            while (c.moveToNext()) out.add(readSambazaTransfer(c));
        }
        return out;
    }

    /**
     * Keeps Queued and Sending transfers and deletes the rest.
     */
    public synchronized int clearSambazaTransferHistory() {
        return getWritableDatabase().delete("sambaza_transfers", "status<>? AND status<>?",
                new String[]{"QUEUED", "SENDING"});
    }

    /** Repairs Processing rows not updated since beforeTime, with no live owner. */
    public synchronized void recoverStaleProcessing(long beforeTime) {
        // Owner id 0 with no existing owner is passed to QueueOwnershipPolicy for each stale
        // Processing row.
        repairOrphanedProcessing(0L, false, beforeTime);
    }

    /**
     * Whole amounts within 0.001 print with no decimals and others with two, using Locale.US for
     * the dot: 50.0004 gives 50 and 12.5 gives 12.50.
     */
    private static String money(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * First column of the first row as a double, or 0 when there is no row; count callers cast the
     * result to int.
     */
    private double scalar(String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    /**
     * A missing current text returns the addition alone; otherwise the two are joined by a line
     * holding ---, the separator repairExplicitOutgoingCredits splits on.
     */
    private static String appendEvidence(String current, String addition) {
        if (current == null || current.isEmpty()) return addition == null ? "" : addition;
        return current + "\n---\n" + (addition == null ? "" : addition);
    }

    /**
     * Maps every stored offer column except id, created_at, updated_at and deleted, so saving an
     * offer never changes its deleted flag.
     */
    private ContentValues offerValues(Offer o) {
        ContentValues v = new ContentValues();
        v.put("tier", o.tier); v.put("category", o.category); v.put("name", o.name);
        v.put("price", o.price); v.put("commission", o.commission); v.put("sim_slot", o.simSlot);
        v.put("main_sim_slot", o.mainSimSlot); v.put("backup1_sim_slot", o.backup1SimSlot);
        v.put("backup2_sim_slot", o.backup2SimSlot);
        v.put("main_ussd_enabled", o.mainUssdEnabled ? 1 : 0); v.put("backup1_ussd_enabled", o.backup1UssdEnabled ? 1 : 0); v.put("backup2_ussd_enabled", o.backup2UssdEnabled ? 1 : 0);
        v.put("main_borrow", o.mainBorrow ? 1 : 0); v.put("backup1_borrow", o.backup1Borrow ? 1 : 0); v.put("backup2_borrow", o.backup2Borrow ? 1 : 0);
        v.put("main_borrow_offer_id", o.mainBorrowOfferId);
        v.put("backup1_borrow_offer_id", o.backup1BorrowOfferId);
        v.put("backup2_borrow_offer_id", o.backup2BorrowOfferId);
        v.put("main_timer_enabled", o.mainTimerEnabled ? 1 : 0);
        v.put("backup1_timer_enabled", o.backup1TimerEnabled ? 1 : 0);
        v.put("backup2_timer_enabled", o.backup2TimerEnabled ? 1 : 0);
        v.put("main_timer_minutes", o.mainTimerMinutes);
        v.put("backup1_timer_minutes", o.backup1TimerMinutes);
        v.put("backup2_timer_minutes", o.backup2TimerMinutes);
        v.put("active", o.active ? 1 : 0);
        v.put("special_on_minutes", o.specialOnMinutes); v.put("special_off_minutes", o.specialOffMinutes);
        v.put("special_first_cycle_until", o.specialFirstCycleUntil);
        v.put("main_ussd", o.mainUssd); v.put("backup1_ussd", o.backup1Ussd); v.put("backup2_ussd", o.backup2Ussd);
        v.put("main_training", o.mainTraining); v.put("backup1_training", o.backup1Training); v.put("backup2_training", o.backup2Training);
        v.put("main_post_training", o.mainPostTraining); v.put("backup1_post_training", o.backup1PostTraining); v.put("backup2_post_training", o.backup2PostTraining);
        v.put("main_snapshots", o.mainSnapshots); v.put("backup1_snapshots", o.backup1Snapshots); v.put("backup2_snapshots", o.backup2Snapshots);
        return v;
    }

    /**
     * Maps every stored transaction column except id and hidden, so an update never changes
     * visibility and an insert takes the default 0.
     */
    private ContentValues transactionValues(Transaction t) {
        ContentValues v = new ContentValues();
        v.put("offer_id", t.offerId); v.put("payer_name", t.payerName); v.put("payer_number", t.payerNumber);
        v.put("recipient_number", t.recipientNumber); v.put("amount", t.amount); v.put("airtime_used", t.airtimeUsed);
        v.put("commission", t.commission); v.put("status", t.status.name()); v.put("mpesa_message", t.mpesaMessage);
        v.put("confirmation_message", t.confirmationMessage); v.put("reason", t.reason);
        v.put("created_at", t.createdAt); v.put("updated_at", t.updatedAt);
        v.put("history_sort_at", t.historySortAt);
        v.put("ussd_started_at", t.ussdStartedAt);
        v.put("submitted_at", t.submittedAt);
        v.put("confirmation_at", t.confirmationAt);
        v.put("process_after", t.processAfter); v.put("route_attempt", t.routeAttempt);
        v.put("route_attempt_mask", t.routeAttemptMask);
        v.put("original_offer_id", t.originalOfferId); v.put("borrowed", t.borrowed ? 1 : 0);
        v.put("auto_retry_count", t.autoRetryCount);
        v.put("failure_retry_count", t.failureRetryCount);
        v.put("pending_retry_count", t.pendingRetryCount);
        v.put("pending_policy", t.pendingPolicy);
        return v;
    }

    /**
     * Writes dbVersion and, for each listed table, an array of row objects keyed by column name;
     * integer, float and null values keep their type, blobs become Base64 text without line
     * breaks, and every other value is read as a string.
     */
    public synchronized JSONObject exportAccountSnapshot() throws Exception {
        SQLiteDatabase database = getReadableDatabase();
        JSONObject snapshot = new JSONObject();
        snapshot.put("dbVersion", DB_VERSION);
        JSONObject tables = new JSONObject();
        for (String table : ACCOUNT_BACKUP_TABLES) {
            JSONArray rows = new JSONArray();
            // Hidden transactions are left out of the backup.
            try (Cursor rowCursor = database.query(
                    table, null, "transactions".equals(table) ? "hidden=0" : null, null, null, null, null)) {
                while (rowCursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int column = 0; column < rowCursor.getColumnCount(); column++) {
                        String name = rowCursor.getColumnName(column);
                        switch (rowCursor.getType(column)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row.put(name, JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(name, rowCursor.getLong(column));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(name, rowCursor.getDouble(column));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                row.put(name, Base64.encodeToString(
                                        rowCursor.getBlob(column), Base64.NO_WRAP));
                                break;
                            default:
                                row.put(name, rowCursor.getString(column));
                                break;
                        }
                    }
                    rows.put(row);
                }
            }
            tables.put(table, rows);
        }
        snapshot.put("tables", tables);
        return snapshot;
    }

    public synchronized void restoreAccountSnapshot(JSONObject snapshot) throws Exception {
        // A null snapshot or one without tables does nothing. A listed table absent from the
        // snapshot keeps its rows, while one present is emptied and refilled. Everything runs in
        // one database transaction, so an insert that throws, for example on an unknown column,
        // leaves every table as it was. dbVersion is not read.
        if (snapshot == null) return;
        JSONObject tables = snapshot.optJSONObject("tables");
        if (tables == null) return;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (String table : ACCOUNT_BACKUP_TABLES) {
                JSONArray rows = tables.optJSONArray(table);
                if (rows == null) continue;
                database.delete(table, null, null);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    ContentValues values = new ContentValues();
                    JSONArray names = row.names();
                    if (names == null) continue;
                    for (int column = 0; column < names.length(); column++) {
                        String name = names.optString(column, "");
                        // Values keep the Java type the JSON parser gave them: true and false
                        // become 1 and 0, Integer, Long and Double are stored as numbers, and any
                        // other value as its string form.
                        Object value = row.opt(name);
                        if (name.isEmpty() || value == JSONObject.NULL) {
                            values.putNull(name);
                        } else if (value instanceof Boolean) {
                            values.put(name, ((Boolean) value) ? 1 : 0);
                        } else if (value instanceof Integer) {
                            values.put(name, (Integer) value);
                        } else if (value instanceof Long) {
                            values.put(name, (Long) value);
                        } else if (value instanceof Double) {
                            values.put(name, (Double) value);
                        } else {
                            values.put(name, String.valueOf(value));
                        }
                    }
                    database.insertOrThrow(table, null, values);
                }
            }
            // Drop hidden rows with their customer requests, and never resume an
            // in-flight purchase from a restored backup.
            database.execSQL("DELETE FROM customer_be_requests WHERE transaction_id IN (SELECT id FROM transactions WHERE hidden<>0)");
            database.delete("transactions", "hidden<>0", null);
            ContentValues recoveredInterruption = new ContentValues();
            recoveredInterruption.put("status", TransactionStatus.FAILED.name());
            recoveredInterruption.put("pending_policy", PENDING_NONE);
            recoveredInterruption.put("process_after", 0L);
            recoveredInterruption.put("reason", "Restored unfinished in-flight purchase \u2014 waiting for exact Safaricom outcome; automatic replay is blocked to prevent duplicate purchase");
            recoveredInterruption.put("updated_at", System.currentTimeMillis());
            // Processing and Submitted rows become Failed with automatic replay blocked; the next
            // statement treats Unconfirmed rows the same way but keeps their reason.
            database.update("transactions", recoveredInterruption,
                    "status IN (?,?)", new String[]{TransactionStatus.PROCESSING.name(), TransactionStatus.SUBMITTED.name()});
            database.execSQL("UPDATE transactions SET status='FAILED', process_after=0 "
                    + "WHERE status='UNCONFIRMED'");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Per-route SIM slots fall back to the offer-wide slot when the stored value is not 1 or 2.
     * USSD enable flags read as on when the column is missing or NULL, while borrow and timer
     * flags read as off. Timer and schedule minutes are clamped to 0 through 1439.
     */
    private Offer readOffer(Cursor c) {
        Offer o = new Offer();
        o.id = longValue(c, "id"); o.tier = str(c, "tier"); o.category = str(c, "category"); o.name = str(c, "name");
        o.price = dbl(c, "price"); o.commission = dbl(c, "commission"); o.simSlot = validSim(integer(c, "sim_slot"));
        o.mainSimSlot = validSimOr(integer(c, "main_sim_slot"), o.simSlot);
        o.backup1SimSlot = validSimOr(integer(c, "backup1_sim_slot"), o.simSlot);
        o.backup2SimSlot = validSimOr(integer(c, "backup2_sim_slot"), o.simSlot);
        o.mainUssdEnabled = integerOr(c, "main_ussd_enabled", 1) == 1;
        o.backup1UssdEnabled = integerOr(c, "backup1_ussd_enabled", 1) == 1;
        o.backup2UssdEnabled = integerOr(c, "backup2_ussd_enabled", 1) == 1;
        o.mainBorrow = integer(c, "main_borrow") == 1; o.backup1Borrow = integer(c, "backup1_borrow") == 1; o.backup2Borrow = integer(c, "backup2_borrow") == 1;
        o.mainBorrowOfferId = longValue(c, "main_borrow_offer_id");
        o.backup1BorrowOfferId = longValue(c, "backup1_borrow_offer_id");
        o.backup2BorrowOfferId = longValue(c, "backup2_borrow_offer_id");
        o.mainTimerEnabled = integer(c, "main_timer_enabled") == 1;
        o.backup1TimerEnabled = integer(c, "backup1_timer_enabled") == 1;
        o.backup2TimerEnabled = integer(c, "backup2_timer_enabled") == 1;
        o.mainTimerMinutes = validTimerMinutes(integer(c, "main_timer_minutes"));
        o.backup1TimerMinutes = validTimerMinutes(integer(c, "backup1_timer_minutes"));
        o.backup2TimerMinutes = validTimerMinutes(integer(c, "backup2_timer_minutes"));
        o.active = integer(c, "active") == 1;
        o.specialOnMinutes = validTimerMinutes(integer(c, "special_on_minutes"));
        o.specialOffMinutes = validTimerMinutes(integer(c, "special_off_minutes"));
        o.specialFirstCycleUntil = longValue(c, "special_first_cycle_until");
        o.mainUssd = str(c, "main_ussd"); o.backup1Ussd = str(c, "backup1_ussd"); o.backup2Ussd = str(c, "backup2_ussd");
        o.mainTraining = str(c, "main_training"); o.backup1Training = str(c, "backup1_training"); o.backup2Training = str(c, "backup2_training");
        o.mainPostTraining = str(c, "main_post_training"); o.backup1PostTraining = str(c, "backup1_post_training"); o.backup2PostTraining = str(c, "backup2_post_training");
        o.mainSnapshots = str(c, "main_snapshots"); o.backup1Snapshots = str(c, "backup1_snapshots"); o.backup2Snapshots = str(c, "backup2_snapshots");
        return o;
    }

    /**
     * A history sort time of 0 or less reads as the creation time, the same value unset rows sort
     * by. Missing or NULL columns read as 0 or empty text through the helpers below.
     */
    private Transaction readTransaction(Cursor c) {
        Transaction t = new Transaction();
        t.id = longValue(c, "id"); t.offerId = longValue(c, "offer_id"); t.payerName = str(c, "payer_name");
        t.payerNumber = str(c, "payer_number"); t.recipientNumber = str(c, "recipient_number"); t.amount = dbl(c, "amount");
        t.airtimeUsed = dbl(c, "airtime_used"); t.commission = dbl(c, "commission");
        t.status = TransactionStatus.from(str(c, "status")); t.mpesaMessage = str(c, "mpesa_message");
        t.confirmationMessage = str(c, "confirmation_message"); t.reason = str(c, "reason");
        t.createdAt = longValue(c, "created_at"); t.updatedAt = longValue(c, "updated_at");
        t.historySortAt = longValue(c, "history_sort_at");
        if (t.historySortAt <= 0L) t.historySortAt = t.createdAt;
        t.ussdStartedAt = longValue(c, "ussd_started_at");
        t.submittedAt = longValue(c, "submitted_at");
        t.confirmationAt = longValue(c, "confirmation_at");
        t.processAfter = longValue(c, "process_after"); t.routeAttempt = integer(c, "route_attempt");
        t.routeAttemptMask = integer(c, "route_attempt_mask");
        t.originalOfferId = longValue(c, "original_offer_id"); t.borrowed = integer(c, "borrowed") == 1;
        t.autoRetryCount = integer(c, "auto_retry_count");
        t.failureRetryCount = integer(c, "failure_retry_count");
        t.pendingRetryCount = integer(c, "pending_retry_count");
        t.pendingPolicy = integer(c, "pending_policy");
        return t;
    }

    private AirtimeCard readAirtimeCard(Cursor c) {
        AirtimeCard card = new AirtimeCard();
        card.id = longValue(c, "id"); card.pin = str(c, "pin"); card.simSlot = validSim(integer(c, "sim_slot"));
        card.destinationNumber = str(c, "destination_number"); card.sourceLabel = str(c, "source_label");
        card.status = str(c, "status"); card.response = str(c, "response");
        card.createdAt = longValue(c, "created_at"); card.updatedAt = longValue(c, "updated_at");
        card.submittedAt = longValue(c, "submitted_at"); card.confirmationAt = longValue(c, "confirmation_at");
        return card;
    }

    /**
     * Clamps to the minutes of one day counted from 0: -5 gives 0 and 2000 gives 1439.
     */
    private static int validTimerMinutes(int value) {
        return Math.max(0, Math.min(1439, value));
    }

    /**
     * Keeps 1 or 2 and otherwise uses the fallback reduced to 1 or 2: validSimOr(0, 2) gives 2 and
     * validSimOr(3, 5) gives 1.
     */
    private static int validSimOr(int value, int fallback) {
        return value == 1 || value == 2 ? value : validSim(fallback);
    }

    private CustomerProfile readCustomerProfile(Cursor c) {
        CustomerProfile profile = new CustomerProfile();
        profile.number = str(c, "number"); profile.name = str(c, "name");
        profile.firstSuccessDay = str(c, "first_success_day");
        profile.firstSuccessAt = longValue(c, "first_success_at");
        profile.lastSuccessAt = longValue(c, "last_success_at");
        profile.purchaseCount = integer(c, "purchase_count");
        return profile;
    }

    private SambazaFavorite readSambazaFavorite(Cursor c) {
        SambazaFavorite favorite = new SambazaFavorite();
        favorite.id = longValue(c, "id"); favorite.name = str(c, "name");
        favorite.number = str(c, "number"); favorite.createdAt = longValue(c, "created_at");
        return favorite;
    }

    private SambazaTransfer readSambazaTransfer(Cursor c) {
        SambazaTransfer transfer = new SambazaTransfer();
        transfer.id = longValue(c, "id"); transfer.number = str(c, "number");
        transfer.amount = integer(c, "amount"); transfer.simSlot = validSim(integer(c, "sim_slot"));
        transfer.status = str(c, "status"); transfer.response = str(c, "response");
        transfer.createdAt = longValue(c, "created_at"); transfer.updatedAt = longValue(c, "updated_at");
        return transfer;
    }

    private Mpesa334Request readMpesa334Request(Cursor c) {
        Mpesa334Request request = new Mpesa334Request();
        request.id = longValue(c, "id"); request.transactionId = longValue(c, "transaction_id");
        request.mpesaCode = str(c, "mpesa_code"); request.maskedNumber = str(c, "masked_number");
        request.payerName = str(c, "payer_name"); request.amount = dbl(c, "amount");
        request.sourceSlot = integer(c, "source_slot"); request.originalMessage = str(c, "original_message");
        request.status = str(c, "status"); request.fullNumber = str(c, "full_number");
        request.failureReason = str(c, "failure_reason"); request.createdAt = longValue(c, "created_at");
        request.sentAt = longValue(c, "sent_at"); request.expiresAt = longValue(c, "expires_at");
        request.updatedAt = longValue(c, "updated_at");
        return request;
    }

    private CustomerBeRequest readCustomerBeRequest(Cursor c) {
        CustomerBeRequest r = new CustomerBeRequest();
        r.id = longValue(c, "id"); r.customerNumber = str(c, "customer_number");
        r.recipientNumber = str(c, "recipient_number"); r.simSlot = validSim(integer(c, "sim_slot"));
        r.status = str(c, "status"); r.transactionId = longValue(c, "transaction_id");
        r.createdAt = longValue(c, "created_at"); r.expiresAt = longValue(c, "expires_at");
        r.updatedAt = longValue(c, "updated_at");
        return r;
    }

    /**
     * Reads by name, so a projection without the column, or a NULL value, yields an empty string
     * instead of throwing.
     */
    private static String str(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? "" : c.getString(index);
    }

    /**
     * Like integer, but a missing or NULL column gives the caller's fallback, letting a flag
     * default to on.
     */
    private static int integerOr(Cursor c, String column, int fallback) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? fallback : c.getInt(index);
    }

    private static int integer(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getInt(index);
    }

    private static long longValue(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }

    private static double dbl(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getDouble(index);
    }

    /**
     * Any value other than 2 counts as slot 1.
     */
    private static int validSim(int value) {
        return value == 2 ? 2 : 1;
    }


    public Transaction recoverableConfirmation(String recipient, long receivedAt) {
        // A null recipient becomes an empty string, which still adds the recipient condition; the
        // row nearest the SMS time is returned, or null when none matches.
        List<Transaction> rows = recoverableConfirmations(recipient == null ? "" : recipient, receivedAt);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
