/*
 * Wraps each account server endpoint in one method that builds a JSON body or query string and
 * passes it to the private request helper. That helper opens an HttpURLConnection to API_BASE plus
 * the path, adds bearer and device headers for authenticated calls, sends the body as UTF-8 and
 * parses the reply into a JSONObject. The device id and bearer token come from an AccountSession
 * on the same preferences, so whatever sign-in is stored there is what authenticated calls use. A
 * 401 reply clears that session and then throws SecurityException; any other non-2xx reply throws
 * IllegalStateException with the server's error text. Every call blocks on network I/O.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON client for the account, subscription, and sync API. */
public final class AccountApi {
    public static final String API_BASE = "https://bingwa-express-account.example";
    /**
     * Used for both the connect timeout and the read timeout, so a slow server can stall one call
     * for longer than this value in total.
     */
    private static final int TIMEOUT_MS = 15_000;
    private final Context context;
    private final AccountSession session;

    public AccountApi(Context context) {
        // The application context is kept so this client does not hold on to an Activity that was
        // passed in.
        this.context = context.getApplicationContext();
        this.session = new AccountSession(this.context);
    }

    /**
     * Returns false when API_BASE contains the marker substring; in that case request throws
     * IllegalStateException and AccountSessionMonitor skips its checks.
     */
    public static boolean configured() {
        return !API_BASE.contains("REPLACE-WITH-YOUR-WORKER");
    }

    /**
     * Signup, login and the forgot-PIN calls run without a token and send the install's device id,
     * which AccountSession creates and stores on first use.
     */
    public JSONObject signup(String phone, String pin, JSONArray questions) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("pin", pin);
        body.put("deviceId", session.deviceId());
        body.put("deviceName", deviceName());
        body.put("appVersion", "0.5.50.59");
        body.put("questions", questions);
        return request("POST", "/signup", body, false);
    }

    public JSONObject login(String phone, String pin) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("pin", pin);
        body.put("deviceId", session.deviceId());
        body.put("deviceName", deviceName());
        body.put("appVersion", "0.5.50.59");
        return request("POST", "/login", body, false);
    }

    public JSONObject securityQuestions(String phone) throws Exception {
        return request("GET", "/forgot/questions?phone=" + enc(phone), null, false);
    }

    public JSONObject verifyForgot(String phone, JSONArray answers) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("answers", answers);
        body.put("deviceId", session.deviceId());
        return request("POST", "/forgot/verify", body, false);
    }

    public JSONObject resetForgot(String phone, String resetToken, String newPin) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("resetToken", resetToken);
        body.put("newPin", newPin);
        body.put("deviceId", session.deviceId());
        return request("POST", "/forgot/reset", body, false);
    }

    /**
     * Authenticated, so identity comes from the bearer header and only the security answers and
     * new PIN go in the body.
     */
    public JSONObject changePin(JSONArray answers, String newPin) throws Exception {
        JSONObject body = new JSONObject();
        body.put("answers", answers);
        body.put("newPin", newPin);
        return request("POST", "/account/change-pin", body, true);
    }

    public JSONObject me() throws Exception { return request("GET", "/me", null, true); }

    /** Asks the server whether a newer release exists for this build's version and channel. */
    public JSONObject updateCheck() throws Exception {
        // The version code and channel are fixed in the query, and authenticated headers repeat
        // the same channel as X-Update-Channel.
        return request("GET", "/updates/check?versionCode=261"
                + "&channel=" + enc("production"), null, true);
    }

    public JSONObject accountQuestions() throws Exception { return request("GET", "/account/questions", null, true); }

    public JSONObject paymentInstructions(String plan) throws Exception {
        return request("GET", "/subscription/instructions?plan=" + enc(plan), null, true);
    }

    public JSONObject offlineSubscriptionKit() throws Exception {
        return request("GET", "/subscription/offline-kit", null, true);
    }

    /** Sends the carrier response and payment time to the backend for activation. */
    public JSONObject activateOfflineSubscription(String plan, String carrierResponse,
                                                  long paidAt) throws Exception {
        JSONObject body = new JSONObject();
        body.put("plan", plan);
        // A null carrier response is sent as an empty string and a negative paidAt is clamped to
        // 0, so every key is always present.
        body.put("carrierResponse", carrierResponse == null ? "" : carrierResponse);
        body.put("paidAt", Math.max(0L, paidAt));
        return request("POST", "/subscription/offline-activate", body, true);
    }

    public JSONObject activateSubscription(String plan, String paymentId, String carrierResponse) throws Exception {
        JSONObject body = new JSONObject();
        body.put("plan", plan);
        body.put("paymentId", paymentId == null ? "" : paymentId);
        body.put("carrierResponse", carrierResponse == null ? "" : carrierResponse);
        return request("POST", "/subscription/activate", body, true);
    }

    public JSONObject uploadSnapshot(JSONObject snapshot) throws Exception {
        JSONObject body = new JSONObject();
        // JSONObject.NULL keeps the snapshot key present as JSON null, whereas put with a Java
        // null would remove the key.
        body.put("snapshot", snapshot == null ? JSONObject.NULL : snapshot);
        return request("PUT", "/sync", body, true);
    }

    public JSONObject downloadSnapshot() throws Exception { return request("GET", "/sync", null, true); }

    /** Downloads the remotely managed B.E. code catalog for this account. */
    public JSONObject beCodes() throws Exception { return request("GET", "/be-codes", null, true); }

    public JSONObject remoteCommands(int limit) throws Exception {
        // Clamps limit to the range 1 to 25: for example 0 becomes 1 and 100 becomes 25.
        return request("GET", "/remote/commands?limit=" + Math.max(1, Math.min(limit, 25)), null, true);
    }

    public JSONObject reportRemoteCommand(String commandId, String status, JSONObject result) throws Exception {
        JSONObject body = new JSONObject();
        body.put("commandId", commandId == null ? "" : commandId);
        // A missing status is reported as FAILED and a missing result as an empty object.
        body.put("status", status == null ? "FAILED" : status);
        body.put("result", result == null ? new JSONObject() : result);
        return request("POST", "/remote/command-result", body, true);
    }

    public JSONObject publishRemoteState(JSONObject state) throws Exception {
        JSONObject body = new JSONObject();
        body.put("state", state == null ? new JSONObject() : state);
        return request("PUT", "/remote/state", body, true);
    }

    private JSONObject request(String method, String path, JSONObject body, boolean authenticated) throws Exception {
        if (!configured()) throw new IllegalStateException("Account server is not configured yet");
        // The path is appended unencoded, so callers pass query values through enc first.
        HttpURLConnection connection = (HttpURLConnection) new URL(API_BASE + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (authenticated) {
            String token = session.token();
            // Checked before anything is sent, so a missing token fails locally with the same
            // SecurityException type that a 401 produces and callers can handle both cases alike.
            if (token == null || token.isEmpty()) throw new SecurityException("Not signed in");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Device-Id", session.deviceId());
            connection.setRequestProperty("X-Device-Name", deviceName());
            connection.setRequestProperty("X-App-Version", "0.5.50.59");
            connection.setRequestProperty("X-Update-Channel", "production");
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream; GET calls pass a null body and write
            // nothing.
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        int code = connection.getResponseCode();
        // Non-2xx replies are read from getErrorStream, which can return null when there is no
        // body; that leaves text empty.
        InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder text = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
            }
        }
        // An empty body becomes an empty object, so the error path still works. A non-JSON body
        // throws JSONException only on success statuses; on error statuses it becomes an empty object.
        JSONObject payload;
        try {
            payload = text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
        } catch (JSONException e) {
            if (code >= 200 && code < 300) throw e;
            payload = new JSONObject();
        }
        // Any 401 clears the stored token and subscription before the exception is thrown, so
        // later authenticated calls fail at once with Not signed in.
        if (code == 401) session.logout();
        if (code < 200 || code >= 300) {
            // The server's error field is preferred; for example, a 500 reply without usable JSON
            // gives Request failed (500).
            String error = payload.optString("error", "Request failed (" + code + ")");
            throw code == 401 ? new SecurityException(error) : new IllegalStateException(error);
        }
        return payload;
    }

    private static String enc(String value) throws Exception {
        // Null is encoded as an empty value, so a query such as plan= is still formed.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "Android device" : Build.MODEL.trim();
        // The manufacturer is omitted when the model already starts with it, ignoring case: maker
        // Vendor with model Vendor Z gives Vendor Z, and with model Z it gives Vendor Z.
        return manufacturer.isEmpty() || model.toLowerCase(Locale.ROOT)
                .startsWith(manufacturer.toLowerCase(Locale.ROOT))
                ? model : manufacturer + " " + model;
    }
}
