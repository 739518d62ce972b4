/*
 * Shows the signed-in account and runs its server actions: subscribing, PIN change, backup,
 * restore, updates and sign-out. refresh reads the session and access stores directly on the UI
 * thread. It runs after build, on later resumes and on every data-changed broadcast. Server
 * actions go through run on one worker thread, and every outcome reaches the user through show,
 * which also refreshes the card. The selected SIM and pendingPlan carry a purchase across the
 * permission dialog into subscribe.
 */
package com.brilanor.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilanor.app.BuildConfig;
import com.brilanor.app.core.AccountAccessPolicy;
import com.brilanor.app.core.AccountAccessStore;
import com.brilanor.app.core.AccountApi;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AccountSyncManager;
import com.brilanor.app.core.AppController;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppUpdateManager;
import com.brilanor.app.core.NetworkState;
import com.brilanor.app.core.OfflineSubscriptionPolicy;
import com.brilanor.app.core.OfflineSubscriptionStore;
import com.brilanor.app.core.SubscriptionGuard;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.service.SubscriptionPaymentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in account: its subscription and access, paying for a package from a SIM, changing
 * the PIN, backing up and restoring, update checks and signing out.
 */
public class MyAccountActivity extends Activity {
    /**
     * Matched in onRequestPermissionsResult to resume a purchase that was waiting for phone
     * permissions.
     */
    private static final int PHONE_REQUEST = 311;
    /**
     * One pay button is built per plan, in this order; label capitalises each name for display.
     */
    private static final String[] PLANS = {"daily", "weekly", "monthly"};
    private LinearLayout body, pinForm;
    private TextView phoneText, subscriptionText, accessText, statusText;
    private Button simButton;
    /**
     * One-based SIM slot used for payment; the picker's zero-based index is shifted by one.
     */
    private int sim = 1;
    /**
     * Plan waiting for the phone-permission answer; null when no purchase is waiting.
     */
    private String pendingPlan;
    private boolean firstResume = true;
    private boolean receiversRegistered;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaMyAccount");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Every data-changed broadcast redraws the account card.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    /**
     * Lets a task throw checked exceptions, which run turns into a failure dialog.
     */
    private interface ServerTask { void run() throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A signed-out user leaves before build, so phoneText stays null and refresh and onResume
        // do nothing.
        if (!new AccountSession(this).loggedIn()) {
            startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        build();
        registerReceivers();
        refresh();
        // The check_update extra starts an update check as soon as the screen opens.
        if (getIntent().getBooleanExtra("check_update", false)) AppUpdateManager.checkNow(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // The first resume follows onCreate's own refresh and is skipped.
        if (!firstResume && phoneText != null) refresh();
        firstResume = false;
    }

    @Override protected void onDestroy() {
        if (receiversRegistered) {
            try { unregisterReceiver(dataReceiver); } catch (Exception ignored) {}
            receiversRegistered = false;
        }
        // Server tasks still queued are dropped, and a running one is interrupted.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void registerReceivers() {
        IntentFilter data = new IntentFilter(AppEvents.ACTION_DATA_CHANGED);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(dataReceiver, data, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(dataReceiver, data);
            }
            receiversRegistered = true;
        } catch (Throwable ignored) {}
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6); Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "My account"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        ScrollView sv = new ScrollView(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 18));
        sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);

        LinearLayout account = Ui.card(this);
        phoneText = Ui.text(this, "", 15, true); account.addView(phoneText);
        subscriptionText = Ui.text(this, "", 12, false); account.addView(subscriptionText);
        accessText = Ui.text(this, "", 12, false); account.addView(accessText);
        TextView version = Ui.text(this, "App version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", 10, false);
        version.setTextColor(0xFF607067); account.addView(version);
        body.addView(account);
        statusText = Ui.text(this, "", 12, false); statusText.setTextColor(0xFF0B6B3A); body.addView(statusText);

        addSection("Subscribe", "The package is paid with airtime from the chosen SIM, silently over USSD.");
        simButton = Ui.secondaryButton(this, "Pay from SIM 1");
        simButton.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Pay from")
                .setItems(new String[]{"SIM 1", "SIM 2"}, (d, which) -> { sim = which + 1; simButton.setText("Pay from SIM " + sim); }).show());
        body.addView(simButton, spaced(4));
        for (String plan : PLANS) {
            button(Ui.button(this, label(plan) + " — KSh " + OfflineSubscriptionPolicy.amountForPlan(plan)), () -> confirmSubscribe(plan));
        }

        addSection("Security", "Answer your security questions to set a new PIN.");
        button(Ui.secondaryButton(this, "Change PIN"), this::loadPinQuestions);
        // Stays empty until loadPinQuestions fills it.
        pinForm = new LinearLayout(this); pinForm.setOrientation(LinearLayout.VERTICAL); body.addView(pinForm);

        addSection("Backup", "Offers, history and settings are kept with the account.");
        // The upload runs on the worker; any failure shows a "Backup failed" dialog.
        button(Ui.secondaryButton(this, "Back up now"), () -> run("Backup failed", () -> {
            AccountSyncManager.uploadNow(this);
            show("Backup saved", "This phone's data is saved with the account.");
        }));
        button(Ui.secondaryButton(this, "Restore backup"), () -> new AlertDialog.Builder(this).setTitle("Restore backup?")
                .setMessage("This phone's offers, history and settings are replaced by the account's backup.")
                .setNegativeButton("Cancel", null).setPositiveButton("Restore", (d, w) -> run("Restore failed", () -> {
                    // false means the account has no backup. The change broadcast prompts screens
                    // listening for it, this one included, to reload.
                    boolean restored = AccountSyncManager.restoreFromServer(this);
                    AppEvents.notifyChanged(this);
                    show(restored ? "Backup restored" : "Nothing restored", restored
                            ? "The account's backup is back on this phone." : "The account has no backup yet.");
                })).show());

        // An empty help text adds no help line.
        addSection("App updates", "");
        button(Ui.secondaryButton(this, "Check for updates"), () -> AppUpdateManager.checkNow(this));

        addSection("Sign out", "");
        button(Ui.dangerButton(this, "Sign out"), () -> new AlertDialog.Builder(this).setTitle("Sign out?")
                .setMessage("USSD automation is switched off and this phone leaves the account.")
                .setNegativeButton("Cancel", null).setPositiveButton("Sign out", (d, w) -> signOut()).show());
    }

    private void refresh() {
        if (phoneText == null || isFinishing()) return;
        AccountSession session = new AccountSession(this);
        phoneText.setText(session.phone());
        // Zero or less shows "No active subscription". 180,000,000 ms is 50 h and shows as "2 d 2
        // h left".
        long remaining = session.subscriptionRemainingMillis();
        long hours = remaining / 3_600_000L;
        subscriptionText.setText(remaining > 0L
                ? label(session.subscriptionPlan()) + " subscription: " + (hours / 24) + " d " + (hours % 24) + " h left"
                : "No active subscription");
        // Access is checked separately, so a free-access account can be active with no
        // subscription shown.
        boolean active = SubscriptionGuard.isActive(this);
        accessText.setText(accessLine(active));
        accessText.setTextColor(active ? 0xFF0B6B3A : 0xFFB71C1C);
    }

    /**
     * Same blocked reasons and order as MainActivity's accessText; only the active line differs
     * here.
     */
    private String accessLine(boolean active) {
        if (active) {
            return AccountAccessStore.freeAccessActive(this)
                    ? "Free access until " + TimeUtils.displayWithRelative(AccountAccessStore.freeAccessUntil(this))
                    : "Access active: purchases may run";
        }
        String reason = AccountAccessStore.blockReason(this);
        if (AccountAccessPolicy.ACCOUNT_DISABLED.equals(reason)) return "Account disabled: purchases are paused";
        if (AccountAccessPolicy.DEVICE_DISABLED.equals(reason)) return "This phone is disabled for the account: purchases are paused";
        return "Subscription required: purchases are paused";
    }

    private void confirmSubscribe(String plan) {
        // The slot in the message is the one selected when the dialog opens.
        new AlertDialog.Builder(this).setTitle(label(plan) + " package")
                .setMessage("Pay KSh " + OfflineSubscriptionPolicy.amountForPlan(plan) + " from SIM " + sim + "?")
                .setNegativeButton("Cancel", null).setPositiveButton("Pay", (d, w) -> subscribe(plan)).show();
    }

    /**
     * The server's payment instructions are used when online; without internet the account's
     * stored offline instructions are, and the service then checks the carrier's reply itself.
     */
    private void subscribe(String plan) {
        // Both permissions are needed. When one is missing, the plan is kept and subscribe runs
        // again from the permission callback.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            pendingPlan = plan;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, PHONE_REQUEST);
            return;
        }
        // Copied so that changing SIM while the worker runs does not alter this payment.
        int slot = sim;
        run("Subscription not started", () -> {
            String ussd;
            String paymentId;
            if (NetworkState.hasValidatedInternet(this)) {
                JSONObject instructions = new AccountApi(this).paymentInstructions(plan);
                ussd = instructions.optString("ussd", "");
                paymentId = instructions.optString("paymentId", "");
                // Both fields are required; a missing one ends in the "Subscription not started"
                // dialog.
                if (ussd.isEmpty() || paymentId.isEmpty()) throw new IllegalStateException("Subscription payment instructions were not received");
            } else if (OfflineSubscriptionStore.ready(this, plan)) {
                ussd = OfflineSubscriptionStore.ussd(this, plan);
                paymentId = "";
            } else {
                throw new IllegalStateException("Connect to the internet to subscribe");
            }
            // Runs only after a payment code was obtained, and the status line tells the user to
            // watch for a notification.
            SubscriptionPaymentService.start(this, plan, slot, ussd, paymentId);
            runOnUiThread(() -> statusText.setText("Paying the " + plan + " package from SIM " + slot + "; the result is shown in a notification."));
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PHONE_REQUEST || pendingPlan == null) return;
        // Starts false for an empty result, as when the dialog is dismissed. Every entry must then
        // be granted: [granted, denied] gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) subscribe(pendingPlan);
        else statusText.setText("Phone permission is needed to pay from a SIM");
        // Cleared either way, so a later permission result cannot start this purchase again.
        pendingPlan = null;
    }

    private void loadPinQuestions() {
        run("Questions not available", () -> {
            // Missing or empty questions end in the "Questions not available" dialog.
            JSONArray questions = new AccountApi(this).accountQuestions().optJSONArray("questions");
            if (questions == null || questions.length() == 0) throw new IllegalStateException("This account has no security questions");
            runOnUiThread(() -> showPinForm(questions));
        });
    }

    private void showPinForm(JSONArray questions) {
        // Cleared first, so loading the questions again does not stack a second form.
        pinForm.removeAllViews();
        List<EditText> answers = new ArrayList<>();
        for (int i = 0; i < questions.length(); i++) {
            pinForm.addView(Ui.text(this, questions.optString(i), 12, true));
            // field adds each answer box right after its question, so questions and answers pair
            // in order.
            answers.add(field("Answer", InputType.TYPE_CLASS_TEXT));
        }
        EditText newPin = field("New PIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button save = Ui.button(this, "Save new PIN");
        save.setOnClickListener(v -> {
            // The text is read on the UI thread; only the copied strings go to the worker.
            JSONArray given = new JSONArray();
            for (EditText answer : answers) given.put(answer.getText().toString().trim());
            String pin = newPin.getText().toString().trim();
            run("PIN not changed", () -> {
                // A blank answer or PIN stops before any server call and is shown as "PIN not
                // changed".
                for (int i = 0; i < given.length(); i++) if (given.getString(i).isEmpty()) throw new IllegalArgumentException("Answer every security question");
                if (pin.isEmpty()) throw new IllegalArgumentException("Enter a new PIN");
                new AccountApi(this).changePin(given, pin);
                // The form is removed only after the server accepts the new PIN.
                runOnUiThread(() -> pinForm.removeAllViews());
                show("PIN changed", "Use the new PIN the next time you sign in.");
            });
        });
        pinForm.addView(save, spaced(8));
    }

    private void signOut() {
        // Automation is switched off before the session is cleared. The broadcast then lets other
        // screens catch up, and the cleared task keeps no screen of the old account.
        AppController.switchOff(this);
        new AccountSession(this).logout();
        AppEvents.notifyChanged(this);
        startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Runs a server call on the worker; an error is shown in a dialog titled with the failure.
     */
    private void run(String failure, ServerTask task) {
        // Any exception becomes a dialog titled with the given failure, with its text from
        // AuthActivity.message.
        worker.execute(() -> {
            try { task.run(); }
            catch (Exception error) { show(failure, AuthActivity.message(error)); }
        });
    }

    /**
     * The card is refreshed before the dialog appears; nothing is shown once the activity is
     * finishing.
     */
    private void show(String title, String message) {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            refresh();
            new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
        });
    }

    /**
     * Adds the input to pinForm, not to body.
     */
    private EditText field(String hint, int type) {
        EditText e = Ui.edit(this, hint); e.setInputType(type);
        pinForm.addView(e, spaced(6));
        return e;
    }

    private void button(Button b, Runnable click) {
        b.setOnClickListener(v -> click.run());
        body.addView(b, spaced(6));
    }

    private void addSection(String title, String help) {
        TextView t = Ui.text(this, title, 15, true); t.setTextColor(0xFF0B6B3A); Ui.addMargin(t, 0, 12, 0, 2); body.addView(t);
        if (!help.isEmpty()) body.addView(Ui.text(this, help, 10, false));
    }

    /**
     * Full-width, 44 dp tall, with the given top margin in dp.
     */
    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        p.setMargins(0, Ui.dp(this, top), 0, 0);
        return p;
    }

    /**
     * "weekly" becomes "Weekly"; null or empty becomes an empty string.
     */
    private static String label(String plan) {
        return plan == null || plan.isEmpty() ? "" : Character.toUpperCase(plan.charAt(0)) + plan.substring(1);
    }
}
