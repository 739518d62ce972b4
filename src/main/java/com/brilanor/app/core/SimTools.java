/*
 * Maps between the app's 1-based SIM slot numbers and Android subscription ids, and starts
 * SIM-specific telephony actions: a balance USSD request, dialed USSD codes and voice calls. Slot
 * numbers 1 and 2 become subscription ids through the active subscription list. From there they
 * become a Telecom phone account and a bundle of call extras that carries both forms. Call
 * launches try TelecomManager.placeCall and an ACTION_CALL intent in an order set by the kind of
 * Context. Launch failures are written to CalibrationDiagnostics, which placeUssdCall clears at
 * its start and on success. The balance check holds a UssdOperationCoordinator owner token from
 * before the request until its result arrives.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.brilanor.app.service.TransactionProcessorService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SimTools {
    private SimTools() {}

    /**
     * Callers get an empty list, never null, when READ_PHONE_STATE is missing, the manager or list
     * is null, or anything throws, so loops over the result simply find nothing.
     */
    public static List<SubscriptionInfo> subscriptions(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) return Collections.emptyList();
        try {
            SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> values = manager == null ? null : manager.getActiveSubscriptionInfoList();
            return values == null ? Collections.emptyList() : values;
        } catch (Throwable throwable) {
            CalibrationDiagnostics.record(context, "Reading active SIM cards failed", throwable);
            return Collections.emptyList();
        }
    }

    /**
     * The slot is 1-based and is compared to the 0-based getSimSlotIndex, so slot 1 finds index 0.
     * When nothing matches, including for slot 0, the result is INVALID_SUBSCRIPTION_ID.
     */
    public static int subscriptionIdForSlot(Context context, int slot) {
        for (SubscriptionInfo info : subscriptions(context)) {
            if (info != null && info.getSimSlotIndex() == slot - 1) return info.getSubscriptionId();
        }
        return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Reverses subscriptionIdForSlot, limited to two slots: index 0 or 1 becomes 1 or 2. An
     * invalid or unknown id, a missing permission or any other index gives 0, meaning unknown.
     */
    public static int slotForSubscriptionId(Context context, int subscriptionId) {
        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) return 0;
        for (SubscriptionInfo info : subscriptions(context)) {
            if (info != null && info.getSubscriptionId() == subscriptionId) {
                int index = info.getSimSlotIndex();
                if (index >= 0 && index <= 1) return index + 1;
                // The first entry with a matching id decides; if its index is out of range, the
                // search ends with 0.
                break;
            }
        }
        return 0;
    }

    /**
     * Works out which SIM received an SMS and returns 1, 2, or 0 for unknown. Sources are tried in
     * order: subscription-id extras, then the first message's subscription id, then raw slot
     * extras. A source only wins if it maps to a real slot.
     */
    public static int incomingSmsSlot(Context context, Intent intent, SmsMessage[] messages) {
        if (intent == null) return 0;
        // firstIntExtra yields -1 when none of these extras exists, which equals
        // INVALID_SUBSCRIPTION_ID, so slotForSubscriptionId returns 0 and the next source is
        // tried.
        int subscriptionId = firstIntExtra(intent,
                "android.telephony.extra.SUBSCRIPTION_INDEX",
                "subscription", "subscription_id", "sub_id");
        int mapped = slotForSubscriptionId(context, subscriptionId);
        if (mapped > 0) return mapped;
        if (messages != null && messages.length > 0 && messages[0] != null) {
            try {
                // The method is called by reflection, so a missing or inaccessible method just
                // counts as one more failed source. Any exception is swallowed and the slot extras
                // are tried next.
                Object value = messages[0].getClass().getMethod("getSubscriptionId").invoke(messages[0]);
                if (value instanceof Integer) {
                    mapped = slotForSubscriptionId(context, (Integer) value);
                    if (mapped > 0) return mapped;
                }
            } catch (Throwable ignored) {}
        }
        // These extras are read as 0-based, so 0 maps to slot 1 and 1 to slot 2. A value of 2 is
        // also taken as slot 2. Any other value, including the -1 default for a missing or non-int
        // extra, moves on to the next name.
        String[] names = {"slot", "simSlot", "sim_slot", "phone", "slot_id"};
        for (String name : names) {
            if (!intent.hasExtra(name)) continue;
            int value = intent.getIntExtra(name, -1);
            if (value == 0 || value == 1) return value + 1;
            if (value == 2) return 2;
        }
        // Do not infer SIM 1 by default.
        return 0;
    }

    /**
     * Returns the value of the first listed extra that is present, even when that value is the -1
     * default because the extra is not an int. Later names are checked only when earlier ones are
     * absent or throw.
     */
    private static int firstIntExtra(Intent intent, String... names) {
        if (intent == null || names == null) return -1;
        for (String name : names) {
            if (name == null || !intent.hasExtra(name)) continue;
            try {
                return intent.getIntExtra(name, -1);
            } catch (Throwable ignored) {
                // A malformed extra must not abort the lookup; keep checking
                // the remaining known fields.
            }
        }
        return -1;
    }

    /**
     * Early failures call this synchronously on the caller's thread. USSD outcomes arrive through
     * a Handler on the main looper.
     */
    public interface BalanceCallback { void onResult(boolean success, String message); }

    /**
     * Same as the four-argument form with kickProcessorAfter true, so TransactionProcessorService
     * is kicked once a sent check ends.
     */
    public static void checkBalance(Context context, int slot, BalanceCallback callback) {
        checkBalance(context, slot, callback, true);
    }

    /**
     * Checks run in order: CALL_PHONE permission, a subscription for the slot, then the owner
     * token. Each failure reports through the callback and returns. Once the token is held, every
     * exit releases it before the callback runs. That covers a reply, a failure callback, a thrown
     * error and a missing TelephonyManager; all but the last also kick the processor when asked.
     */
    public static void checkBalance(Context context, int slot, BalanceCallback callback,
                                    boolean kickProcessorAfter) {
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            callback.onResult(false, "Permission needed");
            return;
        }
        int subId = subscriptionIdForSlot(context, slot);
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            callback.onResult(false, "SIM not found");
            return;
        }
        // nanoTime makes the owner string different for each call, and this same string is passed
        // to every release below.
        String owner = "BALANCE:" + slot + ":" + System.nanoTime();
        // Nothing is sent unless tryAcquire accepts this owner.
        if (!UssdOperationCoordinator.tryAcquire(context, owner, 25_000L)) {
            callback.onResult(false, "Another USSD operation is active");
            return;
        }
        try {
            TelephonyManager manager = context.getSystemService(TelephonyManager.class);
            if (manager == null) {
                UssdOperationCoordinator.release(context, owner);
                callback.onResult(false, "Phone service unavailable");
                return;
            }
            // createForSubscriptionId aims the request at the slot's SIM. The main-looper Handler
            // means the callbacks below run on the main thread.
            manager.createForSubscriptionId(subId).sendUssdRequest("*144#", new TelephonyManager.UssdResponseCallback() {
                @Override public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                    String raw = response == null ? "" : response.toString();
                    // parseBalance falls back to the trimmed reply, so the label is empty only for
                    // a blank reply, and then the raw text is reported instead.
                    String label = parseBalance(raw);
                    UssdOperationCoordinator.release(context, owner);
                    if (kickProcessorAfter) {
                        TransactionProcessorService.kick(context);
                    }
                    callback.onResult(true, label.isEmpty() ? raw : label);
                }
                @Override public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                    UssdOperationCoordinator.release(context, owner);
                    if (kickProcessorAfter) {
                        TransactionProcessorService.kick(context);
                    }
                    callback.onResult(false, "Check failed");
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Throwable t) {
            // Covers throws from the manager lookup or the request itself; the token is released
            // here too, so no path after tryAcquire keeps it.
            UssdOperationCoordinator.release(context, owner);
            if (kickProcessorAfter) {
                TransactionProcessorService.kick(context);
            }
            CalibrationDiagnostics.record(context, "Balance USSD failed", t);
            callback.onResult(false, "Check failed");
        }
    }

    /**
     * Dials a USSD code on the given slot and returns true once a launcher accepts it. Diagnostics
     * are cleared first and again on success, so after a false return they hold only reasons from
     * this attempt.
     */
    public static boolean placeUssdCall(Context context, String code, int slot) {
        CalibrationDiagnostics.clear(context);
        String normalizedUssd = code == null ? "" : code.trim();
        // Only codes shaped like *...# pass. For example, " *1*2# " is trimmed and accepted, while
        // "1*2#" or "*1*2" is rejected.
        if (normalizedUssd.isEmpty() || !normalizedUssd.startsWith("*") || !normalizedUssd.endsWith("#")) {
            CalibrationDiagnostics.record(context, "Invalid opening USSD code: " + normalizedUssd);
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            CalibrationDiagnostics.record(context, "Phone call permission is not granted");
            return false;
        }
        // Uri.fromParts encodes the scheme-specific part, so the # stays in the number instead of
        // starting a URI fragment.
        Uri uri = Uri.fromParts("tel", normalizedUssd, null);
        int subscriptionId = subscriptionIdForSlot(context, slot);
        // The account may be null and the subscription id may be INVALID_SUBSCRIPTION_ID.
        // callExtras then leaves out those keys but still sends the slot extras.
        PhoneAccountHandle account = safePhoneAccountForSlot(context, slot);
        boolean launchedFromActivity = context instanceof Activity;
        // Non-Activity contexts try Telecom first and fall back to ACTION_CALL;
        // Activity contexts try ACTION_CALL first and fall back to Telecom.
        if (!launchedFromActivity) {
            if (launchTelecomCall(context, uri, slot, subscriptionId, account)) {
                CalibrationDiagnostics.clear(context);
                return true;
            }
            if (launchActionCall(context, uri, slot, subscriptionId, account)) {
                CalibrationDiagnostics.clear(context);
                return true;
            }
        } else {
            if (launchActionCall(context, uri, slot, subscriptionId, account)) {
                CalibrationDiagnostics.clear(context);
                return true;
            }
            if (launchTelecomCall(context, uri, slot, subscriptionId, account)) {
                CalibrationDiagnostics.clear(context);
                return true;
            }
        }
        // Each launcher that fails has already recorded its own reason; the generic message is
        // added only when nothing more specific was recorded.
        if (CalibrationDiagnostics.lastMessage(context).isEmpty()) {
            CalibrationDiagnostics.record(context, "No phone app accepted the USSD call request");
        }
        return false;
    }

    /**
     * Returns true when placeCall returns without throwing. placeCall gives no result back, so
     * acceptance by a phone app is not confirmed here.
     */
    private static boolean launchTelecomCall(Context context, Uri uri, int slot,
                                             int subscriptionId,
                                             PhoneAccountHandle account) {
        try {
            TelecomManager manager = context.getSystemService(TelecomManager.class);
            if (manager == null) {
                CalibrationDiagnostics.record(context, "Android telecom service is unavailable");
                return false;
            }
            manager.placeCall(uri, callExtras(slot, subscriptionId, account));
            return true;
        } catch (Throwable throwable) {
            CalibrationDiagnostics.record(context, "TelecomManager could not launch the USSD", throwable);
            return false;
        }
    }

    /**
     * Starts a voice call to the normalized number on the slot. Unlike placeUssdCall, it does not
     * clear diagnostics first. A missing TelecomManager falls straight through to ACTION_CALL
     * without recording anything.
     */
    public static boolean placeVoiceCall(Context context, String phoneNumber, int slot) {
        String normalizedPhone = PhoneNumbers.normalize(phoneNumber);
        // An empty normalized number or a missing CALL_PHONE permission returns false without a
        // diagnostic.
        if (normalizedPhone.isEmpty()
                || context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Uri uri = Uri.fromParts("tel", normalizedPhone, null);
        int subscriptionId = subscriptionIdForSlot(context, slot);
        PhoneAccountHandle account = safePhoneAccountForSlot(context, slot);
        // Telecom first, the dialer as the fallback.
        try {
            TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
            if (telecomManager != null) {
                telecomManager.placeCall(uri, callExtras(slot, subscriptionId, account));
                return true;
            }
        } catch (Throwable throwable) {
            CalibrationDiagnostics.record(context,
                    "TelecomManager rejected the emergency voice call; trying dialer fallback",
                    throwable);
        }
        if (launchActionCall(context, uri, slot, subscriptionId, account)) {
            return true;
        }
        CalibrationDiagnostics.record(context,
                "Emergency voice call could not start on this dialer");
        return false;
    }

    /**
     * The intent is started only after resolveActivity finds a default handler. A device without
     * one gets a recorded false instead of an ActivityNotFoundException reaching the catch.
     */
    private static boolean launchActionCall(Context context, Uri uri, int slot,
                                            int subscriptionId,
                                            PhoneAccountHandle account) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtras(callExtras(slot, subscriptionId, account));
            ResolveInfo target = context.getPackageManager().resolveActivity(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (target == null) {
                CalibrationDiagnostics.record(context,
                        "No dialer is available for ACTION_CALL");
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable throwable) {
            CalibrationDiagnostics.record(context, "ACTION_CALL could not launch the USSD", throwable);
            return false;
        }
    }

    /**
     * Slot extras are 0-based: slot 1 gives 0, slot 2 gives 1, and slot 0 or below is clamped to
     * 0. Subscription keys are added only for a valid id, and the account handle only when one was
     * found. Several of these names are ones incomingSmsSlot reads back.
     */
    private static Bundle callExtras(int slot, int subscriptionId,
                                     PhoneAccountHandle account) {
        int zeroBasedSlot = Math.max(0, slot - 1);
        Bundle extras = new Bundle();
        if (account != null) {
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        }
        if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            extras.putInt("android.telephony.extra.SUBSCRIPTION_INDEX", subscriptionId);
            extras.putInt("subscription", subscriptionId);
            extras.putInt("subscription_id", subscriptionId);
        }
        extras.putInt("com.android.phone.extra.slot", zeroBasedSlot);
        extras.putInt("com.android.phone.extra.slot_id", zeroBasedSlot);
        extras.putInt("simSlot", zeroBasedSlot);
        extras.putInt("sim_slot", zeroBasedSlot);
        extras.putInt("slot", zeroBasedSlot);
        return extras;
    }

    /**
     * Picks the Telecom call account for a 1-based slot. Returns null without READ_PHONE_STATE,
     * when there are no accounts, or on any error.
     */
    private static PhoneAccountHandle safePhoneAccountForSlot(Context context, int slot) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) return null;
        try {
            TelecomManager manager = context.getSystemService(TelecomManager.class);
            if (manager == null) return null;
            int subId = subscriptionIdForSlot(context, slot);
            List<PhoneAccountHandle> accounts = manager.getCallCapablePhoneAccounts();
            if (accounts == null || accounts.isEmpty()) return null;
            // Match the account by subscription id or a SIM/slot label, else fall back to list position.
            for (PhoneAccountHandle account : accounts) {
                if (account == null) continue;
                PhoneAccount info = null;
                try { info = manager.getPhoneAccount(account); } catch (Throwable ignored) {}
                // An id matches when it equals the decimal subscription id. If the slot has no
                // subscription, the id compared is "-1".
                String id = account.getId() == null ? "" : account.getId();
                String label = info == null || info.getLabel() == null ? "" : String.valueOf(info.getLabel());
                String joined = (id + " " + label).toLowerCase(java.util.Locale.ROOT);
                // The account id must equal the subscription id exactly. SIM and slot labels are
                // matched by substring in lower case, and the first account in list order wins.
                if (id.equals(String.valueOf(subId)) || joined.contains("sim " + slot) || joined.contains("sim" + slot) || joined.contains("slot " + slot)) return account;
            }
            // When no account matched, list position is used. Slot 2 with two accounts returns
            // accounts.get(1), while slot 0 or a slot beyond the list size returns null.
            int index = slot - 1;
            return index >= 0 && index < accounts.size() ? accounts.get(index) : null;
        } catch (Throwable throwable) {
            // Account preselection is optional; a failed lookup just yields no account.
            CalibrationDiagnostics.record(context, "Phone-account lookup was unavailable", throwable);
            return null;
        }
    }

    /**
     * Takes the amount that follows "balance" or "airtime" (any case) within 20 non-digit
     * characters. For example, "Your balance is Ksh 1,234.50" gives "KSh 1,234.50". At most two
     * decimals are kept, so "12.345" yields "12.34". With no match, the trimmed text is returned.
     */
    private static String parseBalance(String text) {
        Matcher matcher = Pattern.compile("(?i)(?:balance|airtime)[^0-9]{0,20}(?:Ksh|KES)?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)").matcher(text == null ? "" : text);
        if (matcher.find()) return "KSh " + matcher.group(1);
        return text == null ? "" : text.trim();
    }
}
