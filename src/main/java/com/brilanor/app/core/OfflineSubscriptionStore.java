/*
 * Keeps one JSON document per signed-in phone: an offline subscription kit (per-plan payment
 * instructions with an issue and validity window) and a queue of locally paid activations. The
 * document is encrypted with AES-GCM under an Android Keystore key and kept in private
 * SharedPreferences. Reads go through load and writes replace the whole document through save, and
 * the public methods are synchronized on the class so these read-modify-write steps do not
 * interleave within the process. saveKit checks each incoming kit, instruction decides whether a
 * plan can be used for ready, ussd and activateLocally, and activateLocally appends to the queue
 * that syncPending uploads and drains.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keystore-encrypted store for offline subscription instructions and pending activations. */
public final class OfflineSubscriptionStore {
    private static final String PREF = "bingwa_offline_subscription_secure";
    private static final String KEY_ALIAS = "bingwa_offline_subscription_v1";
    private static final String KEY_DATA = "data";
    private static final String KEY_IV = "iv";
    /**
     * Seven days in milliseconds (604,800,000), passed as the window to the cache policy's
     * refreshNeeded check.
     */
    private static final long REFRESH_BEFORE_MS = 7L * 24L * 60L * 60L * 1000L;

    private OfflineSubscriptionStore() { }

    /** Fetches and stores a fresh kit for the signed-in account. */
    public static synchronized void refreshFromServer(Context context) throws Exception {
        // Unlike refreshIfNeeded, this fetches every time it is called; fetch or validation errors
        // propagate, and nothing is saved before saveKit has accepted the kit.
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn()) return;
        JSONObject kit = new AccountApi(context).offlineSubscriptionKit();
        saveKit(context, session.phone(), kit);
    }

    public static synchronized void refreshIfNeeded(Context context, AccountApi api) throws Exception {
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn()) return;
        JSONObject current = load(context);
        // A kit stored for a different phone counts as absent, so validUntil falls to 0 and the
        // policy decides from that.
        JSONObject kit = sameAccount(current, session.phone()) ? current.optJSONObject("kit") : null;
        long validUntil = kit == null ? 0L : kit.optLong("validUntil", 0L);
        if (!OfflineSubscriptionCachePolicy.refreshNeeded(validUntil, session.subscriptionNowMillis(), REFRESH_BEFORE_MS)) return;
        // A null api falls back to a new AccountApi.
        kit = (api == null ? new AccountApi(context) : api).offlineSubscriptionKit();
        saveKit(context, session.phone(), kit);
    }

    /** Stores the kit embedded in an account response, if present. */
    public static synchronized boolean captureFromAccountPayload(Context context, JSONObject account) {
        // Any failure, including a kit that saveKit rejects, yields false instead of an exception.
        if (context == null || account == null) return false;
        JSONObject kit = account.optJSONObject("offlineSubscriptionKit");
        if (kit == null) return false;
        try {
            AccountSession session = new AccountSession(context);
            if (!session.loggedIn()) return false;
            saveKit(context, session.phone(), kit);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized boolean ready(Context context, String plan) {
        return instruction(context, plan) != null;
    }

    public static synchronized boolean anyReady(Context context) {
        return ready(context, "daily") && ready(context, "weekly") && ready(context, "monthly");
    }

    public static synchronized String ussd(Context context, String plan) {
        JSONObject instruction = instruction(context, plan);
        return instruction == null ? "" : instruction.optString("ussd", "");
    }

    public static synchronized int pendingCount(Context context) {
        AccountSession session = new AccountSession(context);
        JSONObject root = load(context);
        // There is no login check here; sameAccount already gives 0 when the session phone is null
        // or empty or differs from the stored one.
        if (!sameAccount(root, session.phone())) return 0;
        JSONArray pending = root.optJSONArray("pending");
        return pending == null ? 0 : pending.length();
    }

    /** Records a locally paid subscription once the carrier confirmed the transfer, and extends the local expiry. */
    public static synchronized long activateLocally(Context context, String plan, String offlineUssd, String carrierResponse) throws Exception {
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn()) throw new SecurityException("Sign in before subscribing");
        JSONObject instruction = instruction(context, plan);
        // The code the caller ran must equal the stored instruction's code exactly, so a stale
        // code is refused before the carrier reply is checked.
        if (instruction == null || !offlineUssd.equals(instruction.optString("ussd", ""))) {
            throw new IllegalStateException("Offline subscription payment details are not available");
        }
        if (!OfflineSubscriptionPolicy.validCarrierSuccess(carrierResponse, plan, offlineUssd)) {
            throw new IllegalStateException("Safaricom did not confirm the expected airtime transfer. Subscription was not activated.");
        }
        long duration = OfflineSubscriptionPolicy.durationMsForPlan(plan);
        if (duration <= 0L) throw new IllegalStateException("Unknown subscription package");

        long now = session.subscriptionNowMillis();
        // Time stacks on an unexpired subscription: with now 1,000, a current expiry of 5,000 and
        // a duration of 2,000, the new expiry is 7,000; with a current expiry of 500 it is 3,000.
        long base = Math.max(now, session.subscriptionExpiresAt());
        long localExpiry = base + duration;
        JSONObject root = load(context);
        // This check runs again on the freshly loaded document before that document is modified.
        if (!sameAccount(root, session.phone())) {
            throw new IllegalStateException("Offline subscription belongs to another account");
        }
        JSONArray pending = root.optJSONArray("pending");
        if (pending == null) pending = new JSONArray();
        JSONObject record = new JSONObject();
        // Each record gets a random id; the upload in syncPending sends only the plan, the carrier
        // reply and paidAt.
        record.put("id", UUID.randomUUID().toString());
        record.put("plan", plan == null ? "" : plan.toLowerCase(Locale.ROOT));
        record.put("carrierResponse", carrierResponse == null ? "" : carrierResponse.trim());
        record.put("paidAt", now);
        record.put("localExpiresAt", localExpiry);
        pending.put(record);
        root.put("pending", pending);
        // The record is persisted before the session is extended, so if save throws, the session
        // keeps its old expiry.
        save(context, root);
        // The local expiry applies at once; syncPending later hands the server's expiry to
        // updateSubscriptionFromServer.
        session.updateSubscription(localExpiry, plan);
        return localExpiry;
    }

    /**
     * Uploads locally paid subscriptions. On failure the failed and later records
     * stay pending, while account data is only extended by the server response.
     */
    public static synchronized boolean syncPending(Context context, AccountApi api) throws Exception {
        AccountSession session = new AccountSession(context);
        if (!session.loggedIn()) return false;
        JSONObject root = load(context);
        if (!sameAccount(root, session.phone())) return false;
        JSONArray pending = root.optJSONArray("pending");
        if (pending == null || pending.length() == 0) return false;

        // remaining collects only records that still need uploading; each record the server
        // confirms is dropped, and so is each null entry.
        JSONArray remaining = new JSONArray();
        boolean changed = false;
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = pending.optJSONObject(index);
            if (item == null) continue;
            try {
                JSONObject activation = api.activateOfflineSubscription(
                        item.optString("plan", ""),
                        item.optString("carrierResponse", ""),
                        item.optLong("paidAt", 0L));
                long expiry = activation.optLong("subscriptionExpiresAt", 0L);
                String plan = activation.optString("subscriptionPlan", item.optString("plan", ""));
                // A reply without a positive expiry counts as a failure, so that record stays
                // queued.
                if (expiry <= 0L) throw new IllegalStateException("Offline subscription sync was not confirmed");
                session.updateSubscriptionFromServer(expiry, plan, activation.optLong("serverTime", System.currentTimeMillis()));
                changed = true;
            } catch (Exception exception) {
                // Keeps the failing record and every later one in their original order, saves
                // them, then rethrows; records confirmed earlier in this pass are already gone, so
                // with three records and a failure on the second, the second and third remain.
                remaining.put(item);
                for (int rest = index + 1; rest < pending.length(); rest++) {
                    JSONObject copy = pending.optJSONObject(rest);
                    if (copy != null) remaining.put(copy);
                }
                root.put("pending", remaining);
                save(context, root);
                throw exception;
            }
        }
        // Reached only when no upload failed, so the stored queue becomes empty; changed stays
        // false only if every entry was null.
        root.put("pending", remaining);
        save(context, root);
        return changed;
    }

    /**
     * Returns the stored plan entry only if the user is signed in, the document is theirs, the kit
     * is within its usable window, the lower-cased plan key exists, its amount equals the policy
     * amount and its code passes validInstruction; any exception also gives null.
     */
    private static JSONObject instruction(Context context, String plan) {
        try {
            AccountSession session = new AccountSession(context);
            if (!session.loggedIn()) return null;
            JSONObject root = load(context);
            if (!sameAccount(root, session.phone())) return null;
            JSONObject kit = root.optJSONObject("kit");
            if (kit == null || !OfflineSubscriptionCachePolicy.usableOffline(
                    kit.optLong("issuedAt", 0L), kit.optLong("validUntil", 0L))) return null;
            JSONObject plans = kit.optJSONObject("plans");
            if (plans == null) return null;
            JSONObject item = plans.optJSONObject(plan == null ? "" : plan.toLowerCase(Locale.ROOT));
            if (item == null) return null;
            int amount = OfflineSubscriptionPolicy.amountForPlan(plan);
            if (amount <= 0 || item.optInt("amount", -1) != amount) return null;
            return OfflineSubscriptionPolicy.validInstruction(plan, item.optString("ussd", "")) ? item : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A kit is refused, and nothing is stored, if its issuedAt and validUntil timeline is invalid
     * or if any of the daily, weekly or monthly entries is missing, has an amount other than the
     * policy amount, or has an empty code.
     */
    private static void saveKit(Context context, String phone, JSONObject kit) throws Exception {
        if (phone == null || phone.isEmpty() || kit == null) {
            throw new IllegalStateException("Offline subscription kit is incomplete");
        }
        long issuedAt = kit.optLong("issuedAt", 0L);
        long validUntil = kit.optLong("validUntil", 0L);
        JSONObject plans = kit.optJSONObject("plans");
        boolean validTimeline = OfflineSubscriptionCachePolicy.validTimeline(issuedAt, validUntil);
        if (!validTimeline || plans == null) {
            throw new IllegalStateException("Offline subscription kit is invalid");
        }
        for (String plan : new String[]{"daily", "weekly", "monthly"}) {
            JSONObject item = plans.optJSONObject(plan);
            if (item == null
                    || item.optInt("amount", -1) != OfflineSubscriptionPolicy.amountForPlan(plan)
                    || item.optString("ussd", "").isEmpty()) {
                throw new IllegalStateException("Offline subscription kit is incomplete");
            }
        }
        JSONObject current = load(context);
        JSONArray pending = null;
        // Pending activations survive a kit refresh only for the same phone; a kit for another
        // phone replaces the document and drops the earlier queue.
        if (sameAccount(current, phone)) pending = current.optJSONArray("pending");
        JSONObject root = new JSONObject();
        root.put("phone", phone);
        root.put("kit", kit);
        root.put("pending", pending == null ? new JSONArray() : pending);
        save(context, root);
    }

    /**
     * An empty or missing phone never matches, so an empty document matches no account.
     */
    private static boolean sameAccount(JSONObject root, String phone) {
        return root != null && phone != null && !phone.isEmpty() && phone.equals(root.optString("phone", ""));
    }

    /**
     * Any failure, such as absent data, a Keystore error, a failed GCM tag check or bad JSON,
     * yields an empty object, which sameAccount treats as no data for any account.
     */
    private static JSONObject load(Context context) {
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String encoded = prefs.getString(KEY_DATA, "");
            String iv = prefs.getString(KEY_IV, "");
            if (encoded == null || encoded.isEmpty() || iv == null || iv.isEmpty()) return new JSONObject();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match encryption; if any stored byte has changed, GCM
            // authentication fails and doFinal throws.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] clear = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
            return new JSONObject(new String(clear, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void save(Context context, JSONObject root) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher chooses one during init; it is read back with getIV and
        // stored beside the ciphertext because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
        context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(KEY_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
    }

    /**
     * Returns the AES-256 GCM key stored under KEY_ALIAS in the Android Keystore, generating it
     * there on first use.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
