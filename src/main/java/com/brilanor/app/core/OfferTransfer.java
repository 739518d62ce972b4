/*
 * Converts the offer table to and from a versioned JSON document. Export numbers offers "offer-1",
 * "offer-2" and so on in list order, and writes each borrow link as one of those keys instead of a
 * database id. Import first runs parse over the whole document, so an invalid item throws before
 * the database is touched. It then saves inside one transaction in two passes: every offer with
 * borrowing cleared, to learn its id, and then the borrow links resolved from file keys to those
 * ids. countOffers runs the same parse without writing, and a committed import stops runtime for
 * each affected offer and notifies listeners.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-contained offer JSON. References use stable keys, not local database ids.
 * Import verifies the complete document before writing anything, then saves in one transaction.
 */
public final class OfferTransfer {
    /**
     * Must equal the file's "format" value exactly; together with SCHEMA it forms the header check
     * in parse.
     */
    private static final String FORMAT = "BINGWA_EXPRESS_OFFERS";
    private static final int SCHEMA = 1;
    /**
     * Upper bound on the offers array length, checked before any item is parsed, so an oversized
     * file fails before any per-item work.
     */
    private static final int MAX_OFFERS = 2000;

    private OfferTransfer() {}

    public static String exportJson(Context context) throws JSONException {
        List<Offer> offers = AppDatabase.get(context).listAllOffersForManagement();
        Map<Long,String> keys = new LinkedHashMap<>();
        // Keys come from list position, not from ids, so the file carries no local ids; offers
        // with ids 7 and 12 listed in that order become "offer-1" and "offer-2".
        for (int i = 0; i < offers.size(); i++) keys.put(offers.get(i).id, "offer-" + (i + 1));
        JSONArray array = new JSONArray();
        for (Offer offer : offers) {
            JSONObject item = new JSONObject();
            item.put("key", keys.get(offer.id));
            item.put("tier", offer.tier);
            item.put("category", offer.category);
            item.put("name", offer.name);
            item.put("price", offer.price);
            item.put("commission", offer.commission);
            item.put("active", offer.active);
            item.put("special_on_minutes", offer.specialOnMinutes);
            item.put("special_off_minutes", offer.specialOffMinutes);
            item.put("sim_slot", offer.simSlot);
            item.put("main_sim_slot", offer.mainSimSlot);
            item.put("backup1_sim_slot", offer.backup1SimSlot);
            item.put("backup2_sim_slot", offer.backup2SimSlot);
            item.put("main_ussd_enabled", offer.mainUssdEnabled);
            item.put("backup1_ussd_enabled", offer.backup1UssdEnabled);
            item.put("backup2_ussd_enabled", offer.backup2UssdEnabled);
            item.put("main_timer_enabled", offer.mainTimerEnabled);
            item.put("backup1_timer_enabled", offer.backup1TimerEnabled);
            item.put("backup2_timer_enabled", offer.backup2TimerEnabled);
            item.put("main_timer_minutes", offer.mainTimerMinutes);
            item.put("backup1_timer_minutes", offer.backup1TimerMinutes);
            item.put("backup2_timer_minutes", offer.backup2TimerMinutes);
            item.put("main_ussd", offer.mainUssd);
            item.put("backup1_ussd", offer.backup1Ussd);
            item.put("backup2_ussd", offer.backup2Ussd);
            item.put("main_training", offer.mainTraining);
            item.put("backup1_training", offer.backup1Training);
            item.put("backup2_training", offer.backup2Training);
            item.put("main_post_training", offer.mainPostTraining);
            item.put("backup1_post_training", offer.backup1PostTraining);
            item.put("backup2_post_training", offer.backup2PostTraining);
            item.put("main_snapshots", offer.mainSnapshots);
            item.put("backup1_snapshots", offer.backup1Snapshots);
            item.put("backup2_snapshots", offer.backup2Snapshots);
            item.put("main_borrow", offer.mainBorrow);
            item.put("backup1_borrow", offer.backup1Borrow);
            item.put("backup2_borrow", offer.backup2Borrow);
            // keyFor yields "" when the borrow id is 0 or points to an offer not in this list; on
            // import "" matches no record, because empty keys are rejected, so that link is
            // dropped.
            item.put("main_borrow_key", keyFor(keys, offer.mainBorrowOfferId));
            item.put("backup1_borrow_key", keyFor(keys, offer.backup1BorrowOfferId));
            item.put("backup2_borrow_key", keyFor(keys, offer.backup2BorrowOfferId));
            array.put(item);
        }
        JSONObject root = new JSONObject();
        root.put("format", FORMAT);
        root.put("schema", SCHEMA);
        // Written for information only; parse does not read it.
        root.put("exported_at", System.currentTimeMillis());
        root.put("offers", array);
        return root.toString(2);
    }

    /**
     * Returns the number of records in the file, which can differ from the number of distinct rows
     * written; any parse or save error propagates to the caller.
     */
    public static int importJson(Context context, String raw) throws Exception {
        List<Record> records = parse(raw);
        AppDatabase db = AppDatabase.get(context);
        SQLiteDatabase sqlite = db.getWritableDatabase();
        // Maps each file key to the id returned by saveOffer; its values also tell
        // findOfferForImport which local offers earlier records already claimed.
        Map<String,Long> saved = new HashMap<>();
        sqlite.beginTransaction();
        try {
            for (Record record : records) {
                // Each record updates an existing offer with the same tier and price that no earlier
                // record took, or inserts a new one when id is 0.
                Offer local = db.findOfferForImport(record.offer.tier, record.offer.price, saved.values());
                record.offer.id = local == null ? 0L : local.id;
                // Borrow links are cleared in the first pass because the referenced offer may come
                // later in the file and have no id yet.
                record.offer.mainBorrow = false;
                record.offer.backup1Borrow = false;
                record.offer.backup2Borrow = false;
                record.offer.mainBorrowOfferId = 0L;
                record.offer.backup1BorrowOfferId = 0L;
                record.offer.backup2BorrowOfferId = 0L;
                long id = db.saveOffer(record.offer);
                saved.put(record.key, id);
            }
            // By now every key has an id, so links to earlier and later records both resolve; each
            // offer is then saved a second time with its links.
            for (Record record : records) {
                applyBorrow(record.offer, 0, record.mainBorrow, record.mainBorrowKey, saved);
                applyBorrow(record.offer, 1, record.backup1Borrow, record.backup1BorrowKey, saved);
                applyBorrow(record.offer, 2, record.backup2Borrow, record.backup2BorrowKey, saved);
                db.saveOffer(record.offer);
            }
            // If any save throws, this line is skipped and endTransaction rolls the transaction
            // back, so a failed import leaves the table as it was.
            sqlite.setTransactionSuccessful();
        } finally {
            sqlite.endTransaction();
        }
        // Runs only after a successful commit, once for each saved offer.
        java.util.Set<Long> touched = new java.util.HashSet<>(saved.values());
        for (Long id : touched) if (id != null && id > 0L) {
            com.brilanor.app.core.TransactionEngine
                    .stopRuntimeForOfferChange(context, id);
        }
        AppEvents.notifyChanged(context);
        return records.size();
    }

    /**
     * Runs the full validation, so a preview count throws on the same errors an import would,
     * without opening the database.
     */
    public static int countOffers(String raw) throws Exception { return parse(raw).size(); }

    private static List<Record> parse(String raw) throws Exception {
        if (raw == null || raw.trim().isEmpty()) throw new JSONException("The selected file is empty");
        JSONObject root = new JSONObject(raw);
        // optString gives "" and optInt gives -1 when a field is absent, so a file missing either
        // header field is rejected.
        if (!FORMAT.equals(root.optString("format")) || root.optInt("schema", -1) != SCHEMA) {
            throw new JSONException("This is not a supported Bingwa Express offer file");
        }
        JSONArray array = root.optJSONArray("offers");
        if (array == null) throw new JSONException("Offer list is missing");
        if (array.length() > MAX_OFFERS) throw new JSONException("Offer file contains too many records");
        List<Record> records = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        Set<String> payments = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Record record = new Record();
            record.key = limited(item.optString("key"), 80, "offer key");
            // Keys are compared after trimming and case-sensitively; two items both keyed
            // "offer-1" stop the whole import.
            if (record.key.isEmpty() || !keys.add(record.key)) throw new JSONException("Duplicate or missing offer key");
            Offer offer = new Offer();
            // Upper-casing with Locale.ROOT lets "normal" pass as NORMAL; a missing tier defaults
            // to NORMAL and a missing category to DATA.
            offer.tier = item.optString("tier", "NORMAL").trim().toUpperCase(Locale.ROOT);
            if (!"NORMAL".equals(offer.tier) && !"ADVANCED".equals(offer.tier)
                    && !"SPECIAL".equals(offer.tier)) {
                throw new JSONException("Invalid offer tier at item " + (i + 1));
            }
            offer.category = item.optString("category", "DATA").trim().toUpperCase(Locale.ROOT);
            if (!"DATA".equals(offer.category) && !"MINUTES".equals(offer.category)
                    && !"SMS".equals(offer.category)) {
                throw new JSONException("Invalid offer category at item " + (i + 1));
            }
            offer.name = limited(item.optString("name"), 160, "offer name");
            // The -1 default makes a missing price fail finitePositive, while a missing commission
            // defaults to 0, which passes finiteNonNegative.
            offer.price = item.optDouble("price", -1);
            offer.commission = item.optDouble("commission", 0);
            if (offer.name.isEmpty() || !finitePositive(offer.price) || !finiteNonNegative(offer.commission)) {
                throw new JSONException("Invalid name, price or commission at item " + (i + 1));
            }
            offer.active = item.optBoolean("active", true);
            // Within a tier, an active offer's price is compared at three decimals
            // ("NORMAL|50.000"), so 50 and 50.0004 count as duplicates. Inactive offers may share
            // a price, as the database's partial unique index allows.
            if (offer.active && !payments.add(offer.tier + "|" + String.format(Locale.US, "%.3f", offer.price))) {
                throw new JSONException("Duplicate payment amount inside " + offer.tier);
            }
            // Both values are clamped into 0..1439 before they are compared; ON 1500 and OFF 1439
            // both become 1439, so a SPECIAL item with those values is rejected.
            offer.specialOnMinutes = timerMinutes(item.optInt("special_on_minutes", 0));
            offer.specialOffMinutes = timerMinutes(item.optInt("special_off_minutes", 1439));
            if ("SPECIAL".equals(offer.tier)
                && offer.specialOnMinutes == offer.specialOffMinutes) {
                throw new JSONException("Special ON and OFF time must be different at item " + (i + 1));
            }
            // The first cycle end is computed from the OFF time and the moment of import, not read
            // from the file.
            if ("SPECIAL".equals(offer.tier)) {
                offer.specialFirstCycleUntil = SpecialOfferSchedulePolicy.firstCycleUntil(
                        offer.specialOffMinutes, System.currentTimeMillis());
            }
            // sim maps every value except 2 to slot 1, and each per-route slot defaults to the
            // general slot, so a file with only sim_slot fills all three.
            offer.simSlot = sim(item.optInt("sim_slot", 1));
            offer.mainSimSlot = sim(item.optInt("main_sim_slot", offer.simSlot));
            offer.backup1SimSlot = sim(item.optInt("backup1_sim_slot", offer.simSlot));
            offer.backup2SimSlot = sim(item.optInt("backup2_sim_slot", offer.simSlot));
            offer.mainUssdEnabled = item.optBoolean("main_ussd_enabled", true);
            offer.backup1UssdEnabled = item.optBoolean("backup1_ussd_enabled", true);
            offer.backup2UssdEnabled = item.optBoolean("backup2_ussd_enabled", true);
            offer.mainTimerEnabled = item.optBoolean("main_timer_enabled", false);
            offer.backup1TimerEnabled = item.optBoolean("backup1_timer_enabled", false);
            offer.backup2TimerEnabled = item.optBoolean("backup2_timer_enabled", false);
            offer.mainTimerMinutes = timerMinutes(item.optInt("main_timer_minutes", 0));
            offer.backup1TimerMinutes = timerMinutes(item.optInt("backup1_timer_minutes", 0));
            offer.backup2TimerMinutes = timerMinutes(item.optInt("backup2_timer_minutes", 0));
            offer.mainUssd = route(item, "main_ussd");
            offer.backup1Ussd = route(item, "backup1_ussd");
            offer.backup2Ussd = route(item, "backup2_ussd");
            offer.mainTraining = longText(item, "main_training");
            offer.backup1Training = longText(item, "backup1_training");
            offer.backup2Training = longText(item, "backup2_training");
            offer.mainPostTraining = longText(item, "main_post_training");
            offer.backup1PostTraining = longText(item, "backup1_post_training");
            offer.backup2PostTraining = longText(item, "backup2_post_training");
            offer.mainSnapshots = longText(item, "main_snapshots");
            offer.backup1Snapshots = longText(item, "backup1_snapshots");
            offer.backup2Snapshots = longText(item, "backup2_snapshots");
            record.offer = offer;
            record.mainBorrow = item.optBoolean("main_borrow", false);
            record.backup1Borrow = item.optBoolean("backup1_borrow", false);
            record.backup2Borrow = item.optBoolean("backup2_borrow", false);
            // SPECIAL offers never borrow; their borrow keys are still read and length-checked
            // below, but applyBorrow ignores them because enabled is false.
            if ("SPECIAL".equals(offer.tier)) {
                record.mainBorrow = false;
                record.backup1Borrow = false;
                record.backup2Borrow = false;
            }
            record.mainBorrowKey = limited(item.optString("main_borrow_key"), 80, "borrow key");
            record.backup1BorrowKey = limited(item.optString("backup1_borrow_key"), 80, "borrow key");
            record.backup2BorrowKey = limited(item.optString("backup2_borrow_key"), 80, "borrow key");
            records.add(record);
        }
        return records;
    }

    /**
     * Looks the source key up in saved and keeps the link only when it is enabled, the key
     * resolved to a positive id and that id is not the offer's own; otherwise it writes false and
     * 0. Level 1 and 2 are the backups, and any other level writes the main route.
     */
    private static void applyBorrow(Offer offer, int level, boolean enabled,
                                    String sourceKey, Map<String,Long> saved) {
        Long sourceId = saved.get(sourceKey);
        boolean valid = enabled && sourceId != null && sourceId > 0L && sourceId != offer.id;
        long borrowId = valid ? sourceId : 0L;
        if (level == 1) { offer.backup1Borrow = valid; offer.backup1BorrowOfferId = borrowId; }
        else if (level == 2) { offer.backup2Borrow = valid; offer.backup2BorrowOfferId = borrowId; }
        else { offer.mainBorrow = valid; offer.mainBorrowOfferId = borrowId; }
    }

    /**
     * An empty value means no route and skips validation; a non-empty one of up to 300 characters
     * must get an empty problem string from UssdTemplate.exactRouteProblem, whose message is
     * appended to the field name in the error.
     */
    private static String route(JSONObject item, String name) throws JSONException {
        String value = limited(item.optString(name), 300, name);
        if (!value.isEmpty()) {
            String problem = UssdTemplate.exactRouteProblem(value);
            if (!problem.isEmpty()) throw new JSONException(name + " " + problem);
        }
        return value;
    }
    private static String longText(JSONObject item, String name) throws JSONException {
        return limited(item.optString(name), 80000, name);
    }
    /**
     * Trims before measuring, so surrounding whitespace does not count toward max, and the length
     * is in Java chars; null becomes "".
     */
    private static String limited(String value, int max, String name) throws JSONException {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() > max) throw new JSONException(name + " is too long");
        return trimmed;
    }
    /**
     * NaN already fails the comparison; the explicit checks also reject positive infinity.
     */
    private static boolean finitePositive(double value) {
        return value > 0 && !Double.isNaN(value) && !Double.isInfinite(value);
    }
    private static boolean finiteNonNegative(double value) {
        return value >= 0 && !Double.isNaN(value) && !Double.isInfinite(value);
    }
    private static int timerMinutes(int value) { return Math.max(0, Math.min(1439, value)); }
    private static String keyFor(Map<Long,String> keys, long id) {
        String key = keys.get(id);
        return key == null ? "" : key;
    }
    private static int sim(int value) { return value == 2 ? 2 : 1; }

    /**
     * Holds one parsed offer together with its borrow intentions expressed as file keys, kept
     * apart from the Offer id fields because ids exist only after the first save pass.
     */
    private static final class Record {
        String key;
        Offer offer;
        boolean mainBorrow;
        boolean backup1Borrow;
        boolean backup2Borrow;
        String mainBorrowKey;
        String backup1BorrowKey;
        String backup2BorrowKey;
    }
}
