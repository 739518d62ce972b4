/*
 * Shows one offer route's saved calibration as a read-only list of cards: each menu screen in
 * route order with the chosen option highlighted. The customer-number prompt sits between the
 * steps before and after the number. The offer is loaded on a worker thread and drawn once on the
 * UI thread. The step digits come from UssdTemplate splitting the route code; for each step,
 * MenuMatcher finds the saved evidence, the matching screen snapshot, and the text of the chosen
 * option.
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilanor.app.core.MenuMatcher;
import com.brilanor.app.core.UssdTemplate;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Read-only view of one route's saved calibration: each menu screen in route order with the
 * option chosen on it highlighted, and the customer-number prompt between the steps before and
 * after the number.
 */
public class TrainingViewerActivity extends Activity {
    private LinearLayout body;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaTrainingViewer");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6);
        Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "Calibrated menu"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        ScrollView sv = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 18)); sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // A missing offer_id gives 0; a missing route gives 0, the main route.
        long offerId = getIntent().getLongExtra("offer_id", 0);
        int route = getIntent().getIntExtra("route", 0);
        AppDatabase db = AppDatabase.get(this);
        worker.execute(() -> {
            Offer offer = db.getOffer(offerId);
            // The offer is drawn only if the screen is not finishing; a null offer shows the "no
            // longer exists" text.
            runOnUiThread(() -> { if (!isFinishing()) render(offer, route); });
        });
    }

    @Override protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void render(Offer offer, int route) {
        if (offer == null) { body.addView(Ui.text(this, "This offer no longer exists.", 12, false)); return; }
        String code = offer.routeCode(route);
        LinearLayout header = Ui.card(this);
        header.addView(Ui.text(this, offer.name + " • " + (route == 1 ? "Backup 1" : route == 2 ? "Backup 2" : "Main"), 14, true));
        header.addView(Ui.text(this, code + " • SIM " + offer.routeSimSlot(route), 12, false));
        addCard(header);
        // An uncalibrated route shows only its header and a note, not the steps.
        if (!offer.trained(route)) {
            body.addView(Ui.text(this, "This route has no complete calibration. Calibrate it in the offer editor first.", 12, false));
            return;
        }
        String pre = offer.routeTraining(route), post = offer.routePostTraining(route), snapshots = offer.routeSnapshots(route);
        List<String> hints = new ArrayList<>(UssdTemplate.hintsBeforeNumber(code));
        // numberAt is the index of the first step after the number. With hints "1","2" before and
        // "3" after, numberAt is 2 and the cards are Step 1, Step 2, Customer number, Step 3.
        int numberAt = hints.size();
        hints.addAll(UssdTemplate.hintsAfterNumber(code));
        for (int step = 0; step < hints.size(); step++) {
            if (step == numberAt) addNumberPrompt(snapshots);
            String evidence = MenuMatcher.evidenceForStep(pre, post, step);
            String menu = MenuMatcher.calibratedSnapshotForEvidence(evidence, snapshots);
            String digit = hints.get(step);
            // The chosen label is looked up by the step's digit in the options parsed from the
            // saved screen; if it is missing or blank, the signature from the evidence is used
            // instead.
            String chosen = MenuMatcher.runtimeOptions(menu).get(digit);
            if (chosen == null || chosen.trim().isEmpty()) chosen = MenuMatcher.exactChoiceSignature(evidence);
            LinearLayout card = Ui.card(this);
            card.addView(Ui.text(this, "Step " + (step + 1) + (step < numberAt ? " • before the customer number" : " • after the customer number"), 11, true));
            TextView screen = Ui.text(this, "", 12, false);
            screen.setText(menu.isEmpty() ? "The saved screen for this step was not found." : highlight(menu, chosen.trim()));
            card.addView(screen);
            TextView choice = Ui.text(this, "Chosen: " + digit + " — " + chosen.trim(), 12, true);
            choice.setTextColor(0xFF0B6B3A);
            card.addView(choice);
            addCard(card);
        }
        // With no steps after the number, the loop never reaches numberAt, so the prompt card goes
        // last.
        if (numberAt == hints.size()) addNumberPrompt(snapshots);
    }

    private void addNumberPrompt(String snapshots) {
        String prompt = "";
        // The first saved screen that MenuMatcher sees as a number prompt is shown; if none is
        // found, the card shows only its heading and note.
        for (String block : MenuMatcher.snapshotBlocks(snapshots)) if (MenuMatcher.isNumberPrompt(block)) { prompt = block; break; }
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, "Customer number", 11, true));
        if (!prompt.isEmpty()) card.addView(Ui.text(this, prompt, 12, false));
        card.addView(Ui.text(this, "The customer's number is typed here (calibration used the safe test number).", 11, false));
        addCard(card);
    }

    private void addCard(LinearLayout card) {
        Ui.addMargin(card, 0, 4, 0, 2);
        body.addView(card);
    }

    /** Marks the menu line that holds the chosen option. */
    private static CharSequence highlight(String menu, String chosen) {
        SpannableString out = new SpannableString(menu);
        // Only the first match is used, and an empty choice marks nothing. In "1. Data\n2.
        // Minutes" with choice "Minutes", the match is at 11, the line starts at 8 after the
        // newline at 7, and it ends at 18 because there is no newline after it, so "2. Minutes" is
        // made bold on a green background.
        int at = chosen.isEmpty() ? -1 : menu.indexOf(chosen);
        if (at >= 0) {
            int start = menu.lastIndexOf('\n', at) + 1;
            int end = menu.indexOf('\n', at);
            if (end < 0) end = menu.length();
            out.setSpan(new BackgroundColorSpan(0xFFDFF3E6), start, end, 0);
            out.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        }
        return out;
    }
}
