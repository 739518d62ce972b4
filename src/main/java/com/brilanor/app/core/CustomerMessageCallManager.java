/*
 * Sends text messages through TransactionEngine and retries entries held in a JSON array stored in
 * private SharedPreferences. enqueue sends straight away and returns whether the send succeeded.
 * kick loads the stored array, resends each entry, and writes back only the entries whose send
 * still failed. The call-related methods report no call activity.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends Client Management text messages and retries any that are still queued.
 */
public final class CustomerMessageCallManager {
    private static final String KEY = "queue";
    private static final String PREF = "customer_message_call_queue";

    private CustomerMessageCallManager() {}

    /**
     * Null or blank text returns false without a send attempt; otherwise the text is trimmed
     * before sending.
     */
    public static synchronized boolean enqueue(Context context, String phone, int sim, String text) {
        if (context == null || text == null || text.trim().isEmpty()) return false;
        return TransactionEngine.sendRenderedMessageChecked(
                context.getApplicationContext(), phone, sim, text.trim());
    }

    public static synchronized void kick(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // Without SEND_SMS permission the stored queue is left untouched.
        if (app.checkSelfPermission(android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) return;
        JSONArray queue = load(app);
        if (queue.length() == 0) return;
        JSONArray still = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            // Non-object entries are skipped and not written back, so they are dropped on save. A
            // missing "sim" value defaults to slot 1.
            JSONObject item = queue.optJSONObject(i);
            if (item == null) continue;
            if (!TransactionEngine.sendRenderedMessageChecked(app, item.optString("number"),
                    item.optInt("sim", 1), item.optString("message"))) still.put(item);
        }
        // Overwrites the stored array with only the entries still unsent.
        save(app, still);
        if (still.length() > 0) {
            new AppSettings(app).noteSms("A Client Management text message is waiting for SMS transport");
        }
    }

    // Call handling is disabled; these always report no call activity.
    public static synchronized boolean occupiesPhone(Context context) { return false; }

    public static synchronized boolean awaitingAnsweredCall(Context context) { return false; }

    public static synchronized boolean handleAccessibilityWindow(Context context, String packageName,
                                                                 AccessibilityNodeInfo root) { return false; }

    /**
     * A missing value reads as "[]", and a parse error yields an empty array. kick then returns
     * early, so the stored value is not overwritten.
     */
    private static JSONArray load(Context context) {
        try { return new JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY, "[]")); } catch (Throwable t) { return new JSONArray(); }
    }

    /**
     * apply writes asynchronously.
     */
    private static void save(Context context, JSONArray queue) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY, queue.toString()).apply();
    }
}
