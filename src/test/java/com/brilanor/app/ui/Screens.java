/*
 * Helpers shared by the UI tests: locating views in a window's view tree by text or hint, typing
 * and tapping, reading every text shown, waiting with the main looper advanced, and preparing a
 * connected, signed-in app. Views are walked depth first, each parent before its children, so
 * first and last refer to that order. Waits pair a real sleep with looper time, so worker threads
 * and delayed main-thread work both move on.
 */
package com.brilanor.app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilanor.app.core.AccountApi;
import com.brilanor.app.core.AccountSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Finds views on a screen by their text or hint, types and taps, and waits for the screens' worker threads. */
public final class Screens {
    /**
     * The account number signedIn registers and the tests read back from the server and screen.
     */
    static final String PHONE = "0712345678";

    private Screens() {}

    public static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    /**
     * Depth first, parent before children; a match is any view of the type whose text or hint
     * contains the string, so an empty string matches the first such view. Returns null when none
     * matches.
     */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view)) {
            TextView t = (TextView) view;
            if (t.getText().toString().contains(text) || (t.getHint() != null && t.getHint().toString().contains(text))) return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper, its clock moving on for work that the phone and carrier delay, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of one minute; the condition is checked first, so one already true
        // returns without idling.
        long end = System.currentTimeMillis() + 60_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            // The real sleep lets background threads run; the looper then advances 100 ms of its
            // clock so delayed posts fire, for example ten rounds move it a full second.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The active network gets validated internet, as a connected phone has. */
    static void online(Context app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Applied to whatever network is active, so code checking for validated internet sees a
        // connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /** An account with one security question ("First school?" / "Kilimani"), signed in here. */
    static void signedIn(Context app, String pin) throws Exception {
        AccountApi api = new AccountApi(app);
        // The answer is registered with its question so the PIN change flow can ask for it.
        api.signup(PHONE, pin, new JSONArray().put(new JSONObject().put("question", "First school?").put("answer", "Kilimani")));
        JSONObject login = api.login(PHONE, pin);
        // optLong and optString give 0 and an empty string when the login reply omits a
        // subscription field, so the session is saved with no subscription.
        new AccountSession(app).saveLoginFromServer(PHONE, login.getString("token"),
                login.optLong("subscriptionExpiresAt"), login.optString("subscriptionPlan"), login.optLong("serverTime"));
    }

    /** Waits for a dialog with this title and returns its message. */
    static String dialog(String title) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // String.valueOf turns a missing message into the text null instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * A dialog must already exist; its positive button is pressed and the main looper idled so the
     * result is handled.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the last button with exactly this text: tabs come before the form's own button. */
    static void tap(View root, String text) {
        Button last = null;
        // Whole-text match; each later match replaces the earlier one, so the last in tree order
        // wins.
        for (View view : views(root)) if (view instanceof Button && text.contentEquals(((Button) view).getText())) last = (Button) view;
        assertNotNull("Button " + text + " in " + texts(root), last);
        last.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the fields with exactly this hint, in order. */
    static void type(View root, String hint, String... values) {
        int next = 0;
        for (View view : views(root)) {
            // Each matching field takes the next value and fields past the last value stay
            // untouched; with one value only the first field carrying the hint is set.
            if (next < values.length && view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(values[next++]);
            }
        }
        // Fails when fewer fields carry the hint than values were given.
        if (next < values.length) fail("Only " + next + " fields " + hint);
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Buttons and text fields are TextViews, so their texts are included too, in tree order.
        for (View view : views(root)) if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        return out;
    }

    private static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        // The root comes first, then each child's subtree in turn.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
