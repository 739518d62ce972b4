/*
 * Manages the blacklist from one screen. build() lays out the add form, a status line and an empty
 * list. add() normalizes the number and reload() reads the entries, both doing their database work
 * on the single worker. Results come back on the UI thread, guarded by isFinishing, and reload
 * also checks loadGeneration so only the newest read is drawn. Each list row asks for confirmation
 * before removing its number; both add and remove fire AppEvents.notifyChanged and then reload.
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.PhoneNumbers;
import com.brilanor.app.data.AppDatabase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists, adds and removes blacklisted numbers. A payment from or for a listed number is stored as
 * Blocked and never bought.
 */
public class BlacklistActivity extends Activity {
    private AppDatabase db;
    private EditText number, note;
    private TextView status;
    private LinearLayout list;
    /**
     * One thread keeps add, remove and reload in order, so a reload queued after an add sees the
     * new entry.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaBlacklist");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Goes up on every load and in onDestroy, so an older result arriving late is dropped.
     */
    private int loadGeneration;
    /**
     * Skips the first onResume only, because onCreate has already started a load; later resumes
     * pick up changes made elsewhere.
     */
    private boolean firstResume = true;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        db = AppDatabase.get(this);
        build();
        reload();
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate has already loaded the list.
        if (firstResume) {
            firstResume = false;
            return;
        }
        reload();
    }

    @Override protected void onDestroy() {
        // Bumping the counter makes any reload still in flight mismatch, so its rows are never
        // drawn onto a destroyed screen.
        loadGeneration++;
        worker.shutdownNow();
        super.onDestroy();
    }

    private void build() {
        LinearLayout body = Ui.scrollingPage(this, "Blacklist");

        TextView title = Ui.text(this, "Blacklisted numbers", 15, true); title.setTextColor(0xFF0B6B3A); Ui.addMargin(title, 0, 2, 0, 0); body.addView(title);
        body.addView(Ui.text(this, "A payment from or for a listed number is recorded as Blocked and never bought.", 10, false));
        number = Ui.edit(this, "Customer number"); number.setInputType(InputType.TYPE_CLASS_PHONE);
        body.addView(number, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        note = Ui.edit(this, "Note (optional)");
        Ui.addMargin(note, 0, 6, 0, 0);
        body.addView(note, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        Button add = Ui.button(this, "Add to blacklist");
        add.setOnClickListener(v -> add());
        Ui.addMargin(add, 0, 8, 0, 0);
        body.addView(add, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        status = Ui.text(this, "", 11, false);
        body.addView(status);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
    }

    /**
     * Numbers are stored normalized, the spelling payments and the remote commands use, so
     * "+254 712 345 678" and "0712345678" are one entry.
     */
    private void add() {
        String value = PhoneNumbers.normalize(number.getText().toString());
        if (value.isEmpty()) {
            // Nothing is written for an invalid number, and the typed text stays for correction.
            status.setText("Enter a valid Kenyan mobile number");
            return;
        }
        String text = note.getText().toString();
        worker.execute(() -> {
            // A false result means the normalized number was already listed.
            boolean added = db.addBlacklistedNumber(value, text);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                status.setText(added ? value + " blacklisted" : value + " is already blacklisted");
                // For a duplicate, the inputs are kept and the list is not reloaded, since nothing
                // changed.
                if (!added) return;
                number.setText("");
                note.setText("");
                AppEvents.notifyChanged(this);
                reload();
            });
        });
    }

    private void reload() {
        // Example: reloads A and B take numbers 1 and 2; if A's rows arrive after B started, 1 !=
        // 2 and A's result is dropped.
        final int generation = ++loadGeneration;
        worker.execute(() -> {
            List<String> entries = db.listBlacklistedNumbers();
            runOnUiThread(() -> {
                if (generation != loadGeneration || isFinishing()) return;
                list.removeAllViews();
                if (entries.isEmpty()) list.addView(Ui.text(this, "No blacklisted numbers.", 12, false));
                for (String entry : entries) list.addView(row(entry));
            });
        });
    }

    /**
     * An entry reads "number — note", or the number alone, so the number is the text before the
     * first " — ".
     */
    private LinearLayout row(String entry) {
        // The limit of 2 keeps any later dashes in the note: "0712345678 — late — twice" gives
        // "0712345678". An entry without the separator is used whole.
        String listed = entry.split(" \u2014 ", 2)[0];
        LinearLayout r = Ui.card(this);
        LinearLayout line = Ui.row(this);
        line.addView(Ui.text(this, entry, 12, false), new LinearLayout.LayoutParams(0, -2, 1));
        Button remove = Ui.dangerButton(this, "Remove");
        remove.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Remove " + listed + "?")
                .setMessage("Payments from this number will be bought again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (d, w) -> worker.execute(() -> {
                    // Removal uses only the number part, not the displayed entry with its note.
                    db.removeBlacklistedNumber(listed);
                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        status.setText(listed + " removed from the blacklist");
                        AppEvents.notifyChanged(this);
                        reload();
                    });
                })).show());
        line.addView(remove, new LinearLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 34)));
        r.addView(line);
        Ui.addMargin(r, 0, 6, 0, 0);
        return r;
    }
}
