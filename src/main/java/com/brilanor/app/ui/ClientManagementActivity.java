/*
 * Edits the customer-facing settings and lists today's new clients. build() copies each
 * AppSettings value into a switch, text box or spinner, in the order they appear on screen. save()
 * writes every control back, fires AppEvents.notifyChanged, and asks for contacts permissions when
 * auto-save is on. loadClients() reads today's new customers and the unique total on the worker,
 * drawing the cards only if no newer load has started.
 */
package com.brilanor.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.CustomerProfile;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The customer-facing settings: the SMS texts customers get, calling before each SMS, saving
 * M-Pesa payers as contacts and the customer BE chat, with today's new clients below.
 */
public class ClientManagementActivity extends Activity {
    /**
     * Identifies the contacts request passed to requestPermissions.
     */
    private static final int CONTACTS_REQUEST = 311;
    private AppDatabase db;
    private AppSettings settings;
    private LinearLayout body, clientList;
    private EditText successMessage, failedMessage, unmatchedMessage, alreadyMessage;
    private Switch callSuccess, callFailed, callError, callUnmatched, callAlready, autoSave, chat;
    private Switch sendSuccess, sendFailed, sendError, sendUnmatched, sendAlready;
    private EditText errorAssistance;
    private Spinner chatSim;
    private TextView status, clientSummary;
    /**
     * One background thread runs the customer queries, keeping database reads off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaClients");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Goes up on every load and in onDestroy, so an older result arriving late is dropped.
     */
    private int loadGeneration;
    /**
     * onCreate already loads the clients, so only later resumes reload them.
     */
    private boolean firstResume = true;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        db = AppDatabase.get(this);
        settings = new AppSettings(this);
        build();
        loadClients();
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate has already loaded the clients.
        if (firstResume) {
            firstResume = false;
            return;
        }
        loadClients();
    }

    @Override protected void onDestroy() {
        // Invalidates any load still running, so its result is not drawn after destroy.
        loadGeneration++;
        worker.shutdownNow();
        super.onDestroy();
    }

    private void build() {
        body = Ui.scrollingPage(this, "Client management");

        addSection("Customer SMS messages", "{name} is the payer, {number} the number served, {amount} the KSh paid and {offer} the offer.");
        sendSuccess = toggle("Send success SMS", settings.autoSuccessSms());
        successMessage = message("Success message", settings.successMessage());
        sendFailed = toggle("Send failed SMS", settings.autoFailedSms());
        failedMessage = message("Failed message", settings.failedMessage());
        sendError = toggle("Send error SMS", settings.autoErrorSms());
        // The error SMS takes an assistance text rather than a full message template.
        errorAssistance = message("Error SMS assistance text", settings.errorAssistanceMessage());
        sendUnmatched = toggle("Send unmatched payment SMS", settings.autoUnmatchedSms());
        unmatchedMessage = message("Unmatched payment message", settings.unmatchedMessage());
        sendAlready = toggle("Send already recommended SMS", settings.autoAlreadySms());
        alreadyMessage = message("Already recommended message", settings.alreadyMessage());
        addSection("Call before SMS", "");
        callSuccess = toggle("Call before success SMS", settings.callBeforeSuccessSms());
        callFailed = toggle("Call before failed SMS", settings.callBeforeFailedSms());
        callError = toggle("Call before error SMS", settings.callBeforeErrorSms());
        callUnmatched = toggle("Call before unmatched SMS", settings.callBeforeUnmatchedSms());
        callAlready = toggle("Call before already recommended SMS", settings.callBeforeAlreadySms());
        addSection("Contacts", "Saves each paying customer as a contact named \"<name> BExpress\", so a later masked M-Pesa number can be matched to them.");
        autoSave = toggle("Auto-save M-Pesa contacts", settings.autoSaveMpesaContacts());
        addSection("Customer BE chat", "Customers on the chosen SIM can ask for an offer by SMS.");
        chat = toggle("Enable customer BE chat", settings.customerBeChatEnabled());
        chatSim = new Spinner(this); chatSim.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"SIM 1", "SIM 2"}));
        // Spinner position 0 is SIM 1 and position 1 is SIM 2, so the stored slot is shifted down
        // by one; for example, slot 2 selects position 1.
        chatSim.setSelection(settings.customerBeChatSimSlot() - 1);
        body.addView(chatSim, new LinearLayout.LayoutParams(-1, Ui.dp(this, 45)));
        Button save = Ui.button(this, "Save client management");
        save.setOnClickListener(v -> save());
        Ui.addMargin(save, 0, 10, 0, 0);
        body.addView(save, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        status = Ui.text(this, "", 11, false);
        body.addView(status);
        addSection("Today's new clients", "");
        clientSummary = Ui.text(this, "Loading…", 12, true);
        body.addView(clientSummary);
        clientList = new LinearLayout(this); clientList.setOrientation(LinearLayout.VERTICAL);
        body.addView(clientList);
    }

    private void save() {
        // Texts are saved exactly as typed, with no check for empty or unknown placeholders.
        settings.setSuccessMessage(successMessage.getText().toString());
        settings.setFailedMessage(failedMessage.getText().toString());
        settings.setUnmatchedMessage(unmatchedMessage.getText().toString());
        settings.setAlreadyMessage(alreadyMessage.getText().toString());
        settings.setAutoSuccessSms(sendSuccess.isChecked());
        settings.setAutoFailedSms(sendFailed.isChecked());
        settings.setAutoErrorSms(sendError.isChecked());
        settings.setErrorAssistanceMessage(errorAssistance.getText().toString());
        settings.setAutoUnmatchedSms(sendUnmatched.isChecked());
        settings.setAutoAlreadySms(sendAlready.isChecked());
        settings.setCallBeforeSuccessSms(callSuccess.isChecked());
        settings.setCallBeforeFailedSms(callFailed.isChecked());
        settings.setCallBeforeErrorSms(callError.isChecked());
        settings.setCallBeforeUnmatchedSms(callUnmatched.isChecked());
        settings.setCallBeforeAlreadySms(callAlready.isChecked());
        settings.setAutoSaveMpesaContacts(autoSave.isChecked());
        settings.setCustomerBeChatEnabled(chat.isChecked());
        // Reverses the shift in build: position 1 is saved as slot 2.
        settings.setCustomerBeChatSimSlot(chatSim.getSelectedItemPosition() + 1);
        // The event fires after all writes, so anything reacting to it reads the full new set.
        AppEvents.notifyChanged(this);
        status.setText("Client management saved");
        // Contacts are saved only with both contacts permissions.
        if (autoSave.isChecked() && (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
            // Both permissions are requested even if one is already granted, and the request
            // repeats on every save while auto-save is on and either is missing.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, CONTACTS_REQUEST);
        }
    }

    private void loadClients() {
        final int generation = ++loadGeneration;
        worker.execute(() -> {
            // Both queries finish on the worker before anything touches the views.
            List<CustomerProfile> today = db.todayNewCustomers();
            int total = db.totalUniqueCustomers();
            runOnUiThread(() -> {
                if (generation != loadGeneration || isFinishing()) return;
                // With 3 customers today and 120 overall, the summary reads "3 new today • 120 in
                // total".
                clientSummary.setText(today.size() + " new today • " + total + " in total");
                clientList.removeAllViews();
                for (CustomerProfile p : today) {
                    LinearLayout card = Ui.card(this);
                    // A blank name falls back to the number, so every card has a title.
                    card.addView(Ui.text(this, p.name.isEmpty() ? p.number : p.name, 12, true));
                    // Only a count of exactly 1 gets the singular "purchase".
                    card.addView(Ui.text(this, p.number + " • " + p.purchaseCount + (p.purchaseCount == 1 ? " purchase" : " purchases")
                            + " • first " + TimeUtils.displayWithRelative(p.firstSuccessAt), 10, false));
                    Ui.addMargin(card, 0, 6, 0, 0);
                    clientList.addView(card);
                }
            });
        });
    }

    /**
     * Adds a bold label and then a multi-line editor of at least two lines whose height wraps its
     * text; the label doubles as the hint.
     */
    private EditText message(String label, String value) {
        TextView t = Ui.text(this, label, 11, true); Ui.addMargin(t, 0, 6, 0, 2); body.addView(t);
        EditText e = Ui.edit(this, label); e.setSingleLine(false); e.setMinLines(2); e.setText(value);
        body.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }

    /**
     * Each switch is added to body at once, so the order of calls in build sets the order on
     * screen.
     */
    private Switch toggle(String t, boolean b) { Switch s = new Switch(this); s.setText(t); s.setTextSize(12); s.setTextColor(0xFF17211B); s.setChecked(b); s.setPadding(Ui.dp(this, 3), Ui.dp(this, 5), Ui.dp(this, 3), Ui.dp(this, 5)); body.addView(s, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46))); return s; }

    /**
     * The first child of body gets a top margin of 2 and later headers 12; an empty help string
     * adds no line.
     */
    private void addSection(String t, String help) { TextView tv = Ui.text(this, t, 15, true); tv.setTextColor(0xFF0B6B3A); Ui.addMargin(tv, 0, body.getChildCount() == 0 ? 2 : 12, 0, 0); body.addView(tv); if (!help.isEmpty()) body.addView(Ui.text(this, help, 10, false)); }
}
