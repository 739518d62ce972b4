/*
 * Shows the offers of one tier (and, for Advanced, one category) as cards, turns each offer on or
 * off, opens the editor, and exports or imports offers as JSON files the user picks. Every
 * database read, export and import runs on one background worker thread, and results come back to
 * the UI thread through runOnUiThread. The tier and category fields choose what reload() asks the
 * database for. A rising generation counter means only the newest reload is drawn. Each
 * data-changed broadcast and each resume after the first triggers a reload.
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.OfferTransfer;
import com.brilanor.app.core.SpecialOfferSchedulePolicy;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the offers of one tier (and, for Advanced, one category), turns each on or off, opens
 * the editor, and exports or imports offers through files the user picks.
 */
public class OffersActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell a finished save-file picker from a finished
     * open-file picker.
     */
    private static final int EXPORT_FILE = 301;
    private static final int IMPORT_FILE = 302;
    /**
     * The button order follows these arrays; CATEGORIES only affects the query while the ADVANCED
     * tier is selected.
     */
    private static final String[] TIERS = {"SPECIAL", "NORMAL", "ADVANCED"};
    private static final String[] CATEGORIES = {"DATA", "MINUTES", "SMS"};
    private AppDatabase db;
    /**
     * The starting tier is NORMAL, so the category row starts hidden and the first query has no
     * category.
     */
    private String tier = "NORMAL", category = "DATA";
    private LinearLayout list, categoryRow;
    /** A result from an older reload is dropped when it arrives. */
    private int generation;
    /**
     * dataReceiverRegistered lets onDestroy unregister the receiver only when onCreate actually
     * registered it.
     */
    private boolean firstResume = true, dataReceiverRegistered;
    /**
     * A single thread runs loads, exports and imports one at a time in the order they were
     * submitted, at slightly below normal priority.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaOffers");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Any change reported through AppEvents, from this screen or elsewhere in the app, redraws the
     * list.
     */
    private final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { reload(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = AppDatabase.get(this);
        build();
        // The receiver is registered before the first reload, so a change made while that load
        // runs still causes a second reload.
        IntentFilter filter = new IntentFilter(AppEvents.ACTION_DATA_CHANGED);
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // deliver this broadcast to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(dataChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(dataChangedReceiver, filter);
        dataReceiverRegistered = true;
        reload();
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate has already loaded the list; later resumes pick up editor changes.
        if (firstResume) { firstResume = false; return; }
        reload();
    }

    @Override protected void onDestroy() {
        // Bumping the generation makes any load still in flight skip its render after the views
        // are gone.
        generation++;
        if (dataReceiverRegistered) {
            try { unregisterReceiver(dataChangedReceiver); } catch (Exception ignored) {}
            dataReceiverRegistered = false;
        }
        // Interrupts a running task and drops queued ones, so no export, import or load starts
        // after the screen is destroyed.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6);
        Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "Offers"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        LinearLayout tiers = Ui.row(this); tiers.setPadding(Ui.dp(this, 9), Ui.dp(this, 2), Ui.dp(this, 9), Ui.dp(this, 4));
        categoryRow = Ui.row(this); categoryRow.setPadding(Ui.dp(this, 9), 0, Ui.dp(this, 9), Ui.dp(this, 4));
        for (String t : TIERS) {
            Button b = choiceButton(tiers, label(t));
            // Picking a tier shows the category row only for ADVANCED and reloads with the new
            // tier.
            b.setOnClickListener(v -> { tier = t; categoryRow.setVisibility("ADVANCED".equals(t) ? View.VISIBLE : View.GONE); reload(); });
            if (t.equals(tier)) Ui.markSelected(b);
        }
        for (String c : CATEGORIES) {
            Button b = choiceButton(categoryRow, "SMS".equals(c) ? c : label(c));
            b.setOnClickListener(v -> { category = c; reload(); });
        }
        categoryRow.setVisibility(View.GONE);
        root.addView(tiers, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        root.addView(categoryRow, new LinearLayout.LayoutParams(-1, Ui.dp(this, 42)));
        LinearLayout actions = Ui.row(this); actions.setPadding(Ui.dp(this, 9), 0, Ui.dp(this, 9), Ui.dp(this, 6));
        Button add = Ui.button(this, "+ Add offer");
        // The editor gets the current tier and category as defaults for the new offer; the list
        // refreshes on the next resume after the editor closes.
        add.setOnClickListener(v -> startActivity(new Intent(this, OfferEditorActivity.class).putExtra("tier", tier).putExtra("category", category)));
        actions.addView(add, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1.3f));
        Button export = Ui.secondaryButton(this, "Export");
        export.setOnClickListener(v -> pickFile(Intent.ACTION_CREATE_DOCUMENT, EXPORT_FILE));
        addWeighted(actions, export, 40);
        Button importButton = Ui.secondaryButton(this, "Import");
        importButton.setOnClickListener(v -> pickFile(Intent.ACTION_OPEN_DOCUMENT, IMPORT_FILE));
        addWeighted(actions, importButton, 40);
        root.addView(actions);
        ScrollView sv = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 18)); sv.addView(list);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private Button choiceButton(LinearLayout row, String text) {
        Button b = Ui.secondaryButton(this, text);
        addWeighted(row, b, 36);
        return b;
    }

    private void addWeighted(LinearLayout row, View view, int heightDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, heightDp), 1);
        // Only buttons after the first get a 5 dp left margin, so a row of three buttons has two
        // gaps.
        if (row.getChildCount() > 0) p.setMargins(Ui.dp(this, 5), 0, 0, 0);
        row.addView(view, p);
    }

    /** NORMAL and SPECIAL offers are always DATA, so only Advanced filters by category. */
    private void reload() {
        // Tier and category are copied now, so a tier tap during the query does not change what
        // this load asked for. For NORMAL the category is null; for ADVANCED with MINUTES it is
        // "MINUTES".
        int gen = ++generation;
        String t = tier, c = "ADVANCED".equals(tier) ? category : null;
        worker.execute(() -> {
            List<Offer> offers = db.listOffersForManagement(t, c);
            // A result is drawn only if no newer reload started and the screen is not finishing.
            // For example, if reloads 4 and 5 are both in flight, only 5 renders.
            runOnUiThread(() -> { if (!isFinishing() && gen == generation) render(offers); });
        });
    }

    private void render(List<Offer> offers) {
        list.removeAllViews();
        // With tier NORMAL this reads "No normal offers yet. Tap + Add offer."
        if (offers.isEmpty()) list.addView(Ui.text(this, "No " + label(tier).toLowerCase(Locale.ROOT) + " offers yet. Tap + Add offer.", 12, false));
        for (Offer offer : offers) list.addView(row(offer));
    }

    private LinearLayout row(Offer offer) {
        LinearLayout card = Ui.card(this);
        LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, offer.name, 13, true), new LinearLayout.LayoutParams(0, -2, 1));
        Switch active = new Switch(this);
        // The checked state is set before the listener is attached, so building a card never calls
        // setActive.
        active.setChecked(offer.active);
        active.setOnCheckedChangeListener((b, on) -> setActive(offer, on));
        top.addView(active);
        card.addView(top);
        // The commission part is added only for a positive commission.
        String commission = offer.commission > 0 ? " • Commission KSh " + OfferEditorActivity.money(offer.commission) : "";
        TextView state = Ui.text(this, "KSh " + OfferEditorActivity.money(offer.price) + commission + " • " + (offer.active ? "ON" : "OFF"), 11, true);
        state.setTextColor(offer.active ? 0xFF0B6B3A : 0xFF9A2D22);
        card.addView(state);
        TextView calibration = Ui.text(this, calibration(offer), 10, false);
        calibration.setTextColor(0xFF60706A);
        card.addView(calibration);
        // Only SPECIAL offers show their time window, as text from SpecialOfferSchedulePolicy.
        if ("SPECIAL".equals(offer.tier)) card.addView(Ui.text(this, "Window: " + SpecialOfferSchedulePolicy.windowText(offer), 10, false));
        card.setOnClickListener(v -> startActivity(new Intent(this, OfferEditorActivity.class).putExtra("offer_id", offer.id)));
        Ui.addMargin(card, 0, 4, 0, 2);
        return card;
    }

    private static String calibration(Offer offer) {
        StringBuilder out = new StringBuilder();
        // Routes 0 to 2 are the main route and two backups; a route with an empty code is left
        // out. A calibrated main route plus an uncalibrated backup 2 with USSD off reads "Main
        // calibrated • Backup 2 not calibrated (USSD OFF)".
        for (int route = 0; route <= 2; route++) {
            if (offer.routeCode(route).isEmpty()) continue;
            if (out.length() > 0) out.append(" • ");
            out.append(route == 0 ? "Main" : "Backup " + route).append(offer.trained(route) ? " calibrated" : " not calibrated");
            if (!offer.routeEnabled(route)) out.append(" (USSD OFF)");
        }
        // If no route has a code, the card shows "No USSD code".
        return out.length() == 0 ? "No USSD code" : out.toString();
    }

    /** Turning an offer on fails while another enabled offer of its tier has the same price. */
    private void setActive(Offer offer, boolean on) {
        // On success, the runtime for this offer is stopped and the rest of the app is told that
        // data changed.
        if (db.setOfferActive(offer.id, on)) {
            TransactionEngine.stopRuntimeForOfferChange(this, offer.id);
            AppEvents.notifyChanged(this);
        } else {
            // A failed switch-on is reported as a same-price clash; a failed switch-off is
            // reported as a deleted offer.
            report("Offer not changed", on ? "Another enabled " + label(offer.tier).toLowerCase(Locale.ROOT) + " offer already uses KSh "
                    + OfferEditorActivity.money(offer.price) + ". Turn that offer off or change this price first." : "This offer no longer exists.");
        }
        // The reload happens in both cases, so after a refused change the switch goes back to the
        // stored state.
        reload();
    }

    private void pickFile(String action, int request) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
        // Only the save picker gets a suggested file name; both pickers limit the type to JSON.
        if (request == EXPORT_FILE) intent.putExtra(Intent.EXTRA_TITLE, "bingwa-express-offers.json");
        startActivityForResult(intent, request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or one that returns no URI does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == EXPORT_FILE) worker.execute(() -> {
            // Mode "wt" truncates an existing file before writing, so older, longer content does
            // not remain after the new JSON.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                out.write(OfferTransfer.exportJson(this).getBytes(StandardCharsets.UTF_8));
                report("Offers exported", "The offers were saved to the chosen file.");
            } catch (Exception e) { report("Export failed", safeError(e)); }
        });
        else if (request == IMPORT_FILE) worker.execute(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is copied into memory 8 KiB at a time and then decoded as UTF-8.
                for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
                String raw = bytes.toString("UTF-8");
                // The whole file is checked before anything is asked or written.
                int count = OfferTransfer.countOffers(raw);
                // The import dialog is shown on the UI thread, and only while the screen is still
                // open.
                runOnUiThread(() -> { if (!isFinishing()) confirmImport(raw, count); });
            } catch (Exception e) { report("Import failed", safeError(e)); }
        });
    }

    private void confirmImport(String raw, int count) {
        new AlertDialog.Builder(this).setTitle("Import offers")
                .setMessage("This file holds " + count + " offers. Each one replaces the offer with the same tier and price, or is added as a new offer.")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("IMPORT", (d, w) -> worker.execute(() -> {
                    try {
                        report("Offers imported", "Imported " + OfferTransfer.importJson(this, raw) + " offers.");
                    } catch (Exception e) { report("Import failed", safeError(e)); }
                })).show();
    }

    private void report(String title, String message) {
        // Callable from any thread: the dialog is posted to the UI thread and skipped if the
        // screen is finishing.
        runOnUiThread(() -> { if (!isFinishing()) new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show(); });
    }

    /**
     * Capitalises the first letter and lower-cases the rest: "ADVANCED" becomes "Advanced".
     */
    private static String label(String value) { return value.charAt(0) + value.substring(1).toLowerCase(Locale.ROOT); }

    private static String safeError(Throwable e) {
        String m = e.getMessage();
        // Returns the trimmed message, or the class name when the message is null or blank, so an
        // exception with no message shows as "NullPointerException".
        return m == null || m.trim().isEmpty() ? e.getClass().getSimpleName() : m.trim();
    }
}
