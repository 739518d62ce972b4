/*
 * Provides three account forms that share one body container. Each tab clears the body and builds
 * its form, and every form button goes through action(), which queues a ServerTask on the single
 * worker thread. The sign-in, sign-up and PIN-reset tasks all end in finishSignIn. That method
 * stores the session and the access data from the reply, optionally restores the backup, and then
 * opens the dashboard on the UI thread. Any exception from a task reaches the user as a dialog
 * whose text comes from message().
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilanor.app.core.AccountAccessStore;
import com.brilanor.app.core.AccountApi;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AccountSessionMonitor;
import com.brilanor.app.core.AccountSyncManager;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.OfflineSubscriptionStore;
import com.brilanor.app.core.PhoneNumbers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign in, create an account with security questions, or reset a forgotten PIN by answering them.
 * Every server call runs on the worker; a signed-in account opens the dashboard.
 */
public class AuthActivity extends Activity {
    /**
     * Sets how many question and answer pairs the sign-up form builds; each pair becomes one JSON
     * object, so 2 sends an array of two.
     */
    private static final int QUESTION_COUNT = 2;
    private LinearLayout body;
    private Button signInTab, signUpTab, forgotTab;
    /**
     * With a single thread, server tasks run one at a time in the order they were tapped, so a
     * second request waits behind the first.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaAuth");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Lets a task throw checked exceptions from the JSON and API calls; action() catches them all.
     */
    private interface ServerTask { void run() throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6); Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "Bingwa Express account"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        LinearLayout tabs = Ui.row(this); tabs.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        // A tab's render method empties body and rebuilds its form, so switching tabs discards
        // anything already typed.
        signInTab = tab(tabs, "Sign in", this::renderSignIn);
        signUpTab = tab(tabs, "Create account", this::renderSignUp);
        forgotTab = tab(tabs, "Forgot PIN", this::renderForgot);
        root.addView(tabs);
        ScrollView sv = new ScrollView(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 18));
        // A height of 0 with weight 1 makes the scroll area fill the space left below the top bar
        // and tabs.
        sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        renderSignIn();
    }

    @Override protected void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one. A task past its last
        // blocking call can still post to the UI thread, which is why those callbacks check
        // isFinishing.
        worker.shutdownNow();
        super.onDestroy();
    }

    private Button tab(LinearLayout row, String title, Runnable render) {
        Button b = Ui.secondaryButton(this, title);
        b.setOnClickListener(v -> render.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1);
        // Only tabs after the first get a left margin, so the gap appears between tabs and not
        // before the first one.
        if (row.getChildCount() > 0) p.setMargins(Ui.dp(this, 5), 0, 0, 0);
        row.addView(b, p);
        return b;
    }

    private void renderSignIn() {
        body.removeAllViews(); Ui.markSelected(signInTab);
        addHelp("Sign in with the phone number and PIN of your Bingwa Express account.");
        EditText phone = field("Phone number", InputType.TYPE_CLASS_PHONE);
        EditText pin = field("PIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        action("Sign in", "Sign in failed", () -> {
            String number = phone(phone);
            // The phone is read before the PIN, so when both are bad the phone error is the one
            // shown. The true flag asks for a backup restore.
            finishSignIn(number, new AccountApi(this).login(number, required(pin, "Enter your PIN")), true);
        });
    }

    private void renderSignUp() {
        body.removeAllViews(); Ui.markSelected(signUpTab);
        addHelp("Create an account for this phone number. The security questions let you reset a forgotten PIN or change it later.");
        EditText phone = field("Phone number", InputType.TYPE_CLASS_PHONE);
        EditText pin = field("PIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        List<EditText[]> pairs = new ArrayList<>();
        for (int i = 1; i <= QUESTION_COUNT; i++) {
            pairs.add(new EditText[]{field("Security question " + i, InputType.TYPE_CLASS_TEXT),
                    field("Answer " + i, InputType.TYPE_CLASS_TEXT)});
        }
        action("Create account", "Account not created", () -> {
            String number = phone(phone);
            // Validation runs phone, then PIN, then each pair in order; the first empty field
            // throws, and nothing is sent to the server.
            String secret = required(pin, "Enter a PIN");
            JSONArray questions = new JSONArray();
            for (EditText[] pair : pairs) {
                questions.put(new JSONObject().put("question", required(pair[0], "Enter every security question"))
                        .put("answer", required(pair[1], "Answer every security question")));
            }
            AccountApi api = new AccountApi(this);
            JSONObject reply = api.signup(number, secret, questions);
            // A sign-up that returns no session is followed by a sign-in.
            if (reply.optString("token", "").isEmpty()) reply = api.login(number, secret);
            // Sign-up passes false, so no backup restore is attempted for this account.
            finishSignIn(number, reply, false);
        });
    }

    private void renderForgot() {
        body.removeAllViews(); Ui.markSelected(forgotTab);
        addHelp("Answer your security questions to set a new PIN.");
        EditText phone = field("Phone number", InputType.TYPE_CLASS_PHONE);
        // The answers container is added below the button and starts empty; it is filled only
        // after the questions arrive.
        LinearLayout answers = new LinearLayout(this); answers.setOrientation(LinearLayout.VERTICAL);
        action("Show my questions", "Questions not available", () -> {
            String number = phone(phone);
            JSONArray questions = new AccountApi(this).securityQuestions(number).optJSONArray("questions");
            // A missing or empty "questions" array becomes an error, shown under the "Questions
            // not available" title.
            if (questions == null || questions.length() == 0) throw new IllegalStateException("This account has no security questions");
            // Views may only be built on the UI thread, and this task runs on the worker.
            runOnUiThread(() -> showResetForm(answers, number, questions));
        });
        body.addView(answers);
    }

    private void showResetForm(LinearLayout form, String number, JSONArray questions) {
        // Tapping "Show my questions" again rebuilds the whole form, including its Reset button.
        form.removeAllViews();
        List<EditText> answers = new ArrayList<>();
        // Creates one answer field per question, in server order. The answers are sent in that
        // same order, so each stays at its question's index.
        for (int i = 0; i < questions.length(); i++) {
            form.addView(Ui.text(this, questions.optString(i), 12, true));
            answers.add(field(form, "Answer", InputType.TYPE_CLASS_TEXT));
        }
        EditText newPin = field(form, "New PIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The button is placed inside form, so removeAllViews on a later show clears it along with
        // the answers.
        action(form, "Reset PIN", "PIN not reset", () -> {
            JSONArray given = new JSONArray();
            for (EditText answer : answers) given.put(required(answer, "Answer every security question"));
            String pin = required(newPin, "Enter a new PIN");
            AccountApi api = new AccountApi(this);
            String resetToken = api.verifyForgot(number, given).optString("resetToken", "");
            // An empty or missing resetToken stops the reset before the PIN is changed. After
            // resetForgot succeeds, a login with the new PIN starts the session.
            if (resetToken.isEmpty()) throw new IllegalStateException("The security answers were not accepted");
            api.resetForgot(number, resetToken, pin);
            finishSignIn(number, api.login(number, pin), true);
        });
    }

    /**
     * Runs on the worker: saves the session and the access the server reported, brings back the
     * account's backup on a sign-in, then opens the dashboard.
     */
    private void finishSignIn(String phone, JSONObject reply, boolean restoreBackup) {
        String token = reply.optString("token", "");
        // Throwing here, before any save, means a reply without a session changes nothing that
        // this method stores.
        if (token.isEmpty()) throw new IllegalStateException("The server did not start a session");
        new AccountSession(this).saveLoginFromServer(phone, token, reply.optLong("subscriptionExpiresAt", 0L),
                reply.optString("subscriptionPlan", ""), reply.optLong("serverTime", 0L));
        AccountAccessStore.capture(this, reply);
        OfflineSubscriptionStore.captureFromAccountPayload(this, reply);
        String restoreError = null;
        if (restoreBackup) {
            // A restore failure does not undo the sign-in; its message is kept and shown after the
            // session is saved.
            try { AccountSyncManager.restoreFromServer(this); }
            catch (Exception error) { restoreError = message(error); }
        }
        AccountSessionMonitor.checkNow(this);
        AppEvents.notifyChanged(this);
        // restoreError is reassigned above, so the lambda cannot capture it; this final copy is
        // needed.
        String problem = restoreError;
        runOnUiThread(() -> {
            if (isFinishing()) return;
            if (problem == null) { openMain(); return; }
            // The dialog cannot be cancelled, so its only way out is OK, which opens the
            // dashboard.
            new AlertDialog.Builder(this).setTitle("Signed in").setMessage("The account's backup was not restored: " + problem)
                    .setPositiveButton("OK", (d, w) -> openMain()).setCancelable(false).show();
        });
    }

    private void openMain() {
        // NEW_TASK with CLEAR_TASK removes this screen and any earlier ones, so Back from the
        // dashboard does not return to sign-in.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void addHelp(String text) {
        TextView help = Ui.text(this, text, 11, false); help.setTextColor(0xFF607067); body.addView(help);
    }

    private EditText field(String hint, int type) { return field(body, hint, type); }

    private EditText field(LinearLayout parent, String hint, int type) {
        EditText e = Ui.edit(this, hint); e.setInputType(type);
        parent.addView(e, spaced(6));
        return e;
    }

    private void action(String title, String failure, ServerTask task) { action(body, title, failure, task); }

    /**
     * The button stays disabled while its call runs; any error is shown in a dialog.
     */
    private void action(LinearLayout parent, String title, String failure, ServerTask task) {
        Button b = Ui.button(this, title);
        b.setOnClickListener(v -> {
            // Disabling before queuing blocks double submits. The finally block re-enables the
            // button on the UI thread after success or failure.
            b.setEnabled(false);
            worker.execute(() -> {
                try { task.run(); }
                catch (Exception error) {
                    // No dialog is shown once the activity is finishing.
                    runOnUiThread(() -> { if (!isFinishing()) new AlertDialog.Builder(this).setTitle(failure).setMessage(message(error)).setPositiveButton("OK", null).show(); });
                } finally {
                    runOnUiThread(() -> b.setEnabled(true));
                }
            });
        });
        parent.addView(b, spaced(10));
    }

    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        p.setMargins(0, Ui.dp(this, top), 0, 0);
        return p;
    }

    private static String phone(EditText field) {
        // An empty result from normalize means the input was rejected. The exception is thrown on
        // the worker and reaches the user through action's dialog.
        String number = PhoneNumbers.normalize(field.getText().toString());
        if (number.isEmpty()) throw new IllegalArgumentException("Enter a valid Safaricom phone number");
        return number;
    }

    private static String required(EditText field, String error) {
        // Trimming makes whitespace-only input count as empty; the PIN and answers are trimmed
        // too.
        String value = field.getText().toString().trim();
        if (value.isEmpty()) throw new IllegalArgumentException(error);
        return value;
    }

    static String message(Throwable error) {
        String text = error == null ? null : error.getMessage();
        // A null error, or a null or blank message, falls back to the unreachable-server text.
        return text == null || text.trim().isEmpty() ? "The account server could not be reached" : text;
    }
}
