/*
 * Sends airtime to a number from SIM 1 or SIM 2, stores favourite numbers, and lists recent
 * transfers with the carrier's reply and their status. A send is checked, confirmed in a dialog
 * and queued in the database, and then SambazaService is started. If phone permissions are
 * missing, the confirmed transfer is kept in the pending fields and sent after the permission
 * result. Favourites and recent transfers are read together on a single worker thread, and a
 * generation counter keeps only the newest result. Data-changed broadcasts and every resume after
 * the first trigger a reload.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.PhoneNumbers;
import com.brilanor.app.core.SambazaPolicy;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.SambazaFavorite;
import com.brilanor.app.model.SambazaTransfer;
import com.brilanor.app.service.SambazaService;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends airtime to a number from the chosen SIM through SambazaService, keeps favourite numbers,
 * and lists recent transfers with the carrier's reply.
 */
public class SambazaActivity extends Activity {
    /**
     * Request code that onRequestPermissionsResult checks to recognise its own permission prompt.
     */
    private static final int PHONE_PERMISSION = 204;

    private AppDatabase db;
    private EditText number, amount, name;
    private Button sim1Button, sim2Button;
    /**
     * The currently selected SIM slot, 1 or 2; it starts as 1, matching the button marked in
     * build.
     */
    private int sim = 1;
    private LinearLayout favorites, transfers;
    /** The transfer confirmed while phone permissions were being asked for. */
    private String pendingNumber;
    /**
     * pendingNumber being non-null means a transfer is waiting for permissions; pendingAmount and
     * pendingSim only have meaning while it is set.
     */
    private int pendingAmount, pendingSim;
    /** A result from an older reload is dropped when it arrives. */
    private int generation;
    private boolean firstResume = true, dataReceiverRegistered;
    /**
     * One thread loads favourites and transfers in order, at slightly below normal priority.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaSambaza");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Redraws both lists whenever the app reports a data change, including changes made by the
     * service while a transfer is processed.
     */
    private final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { reload(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = AppDatabase.get(this);
        build();
        // The receiver is registered before the first reload so that no change is missed.
        IntentFilter filter = new IntentFilter(AppEvents.ACTION_DATA_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(dataChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(dataChangedReceiver, filter);
        dataReceiverRegistered = true;
        reload();
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate already loaded the lists, so the first resume skips a second load.
        if (firstResume) { firstResume = false; return; }
        reload();
    }

    @Override protected void onDestroy() {
        // Bumping the generation stops a load still in flight from drawing into a destroyed
        // screen.
        generation++;
        if (dataReceiverRegistered) {
            try { unregisterReceiver(dataChangedReceiver); } catch (Exception ignored) {}
            dataReceiverRegistered = false;
        }
        // After this, reload() returns at its isShutdown check instead of submitting to a stopped
        // executor.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6);
        Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "Sambaza credit"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        ScrollView scroll = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 18));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        LinearLayout form = Ui.card(this);
        number = Ui.edit(this, "Recipient number"); number.setInputType(InputType.TYPE_CLASS_PHONE);
        form.addView(number, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        // The hint shows the policy limits, with MAX_AMOUNT formatted with thousands separators in
        // US style.
        amount = Ui.edit(this, "Amount (KSh " + SambazaPolicy.MIN_AMOUNT + " to " + String.format(Locale.US, "%,d", SambazaPolicy.MAX_AMOUNT) + ")");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        Ui.addMargin(amount, 0, 6, 0, 0);
        form.addView(amount, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        LinearLayout sims = Ui.row(this);
        sim1Button = Ui.secondaryButton(this, "SIM 1"); sim1Button.setOnClickListener(v -> setSim(1));
        sim2Button = Ui.secondaryButton(this, "SIM 2"); sim2Button.setOnClickListener(v -> setSim(2));
        addWeighted(sims, sim1Button, 40);
        addWeighted(sims, sim2Button, 40);
        Ui.addMargin(sims, 0, 6, 0, 0);
        form.addView(sims);
        // SIM 1 is marked here to match the starting value of sim.
        Ui.markSelected(sim1Button);
        // The send button only opens the check-and-confirm step, not the transfer itself.
        Button send = Ui.button(this, "Send airtime"); send.setOnClickListener(v -> confirmSend());
        Ui.addMargin(send, 0, 8, 0, 0);
        form.addView(send, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
        body.addView(form);

        body.addView(section("Favourites", "Tap a favourite to fill in its number."));
        LinearLayout save = Ui.row(this);
        name = Ui.edit(this, "Favourite name (optional)");
        save.addView(name, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        Button saveButton = Ui.secondaryButton(this, "Save favourite"); saveButton.setOnClickListener(v -> saveFavorite());
        addWeighted(save, saveButton, 44);
        body.addView(save);
        favorites = new LinearLayout(this); favorites.setOrientation(LinearLayout.VERTICAL);
        body.addView(favorites);

        body.addView(section("Recent transfers", "The newest transfers with Safaricom's reply."));
        // A single confirmation dialog covers clearing the history.
        Button clear = Ui.dangerButton(this, "Clear history"); clear.setOnClickListener(v -> confirmClear());
        body.addView(clear, new LinearLayout.LayoutParams(-1, Ui.dp(this, 38)));
        transfers = new LinearLayout(this); transfers.setOrientation(LinearLayout.VERTICAL);
        body.addView(transfers);
    }

    private LinearLayout section(String title, String help) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        TextView heading = Ui.text(this, title, 15, true); heading.setTextColor(0xFF0B6B3A);
        box.addView(heading);
        box.addView(Ui.text(this, help, 10, false));
        Ui.addMargin(box, 0, 14, 0, 4);
        return box;
    }

    private void addWeighted(LinearLayout row, View view, int heightDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, heightDp), 1);
        // Every view after the first in a row gets a 5 dp left gap.
        if (row.getChildCount() > 0) p.setMargins(Ui.dp(this, 5), 0, 0, 0);
        row.addView(view, p);
    }

    private void setSim(int slot) {
        sim = slot;
        Ui.markSelected(slot == 1 ? sim1Button : sim2Button);
    }

    private void confirmSend() {
        // The typed number is normalised first; an empty result means it was not accepted as a
        // valid number.
        String recipient = PhoneNumbers.normalize(number.getText().toString());
        int value;
        // Text that is not a number becomes 0, and SambazaPolicy.validAmount then judges it like
        // any other amount.
        try { value = Integer.parseInt(amount.getText().toString().trim()); } catch (NumberFormatException e) { value = 0; }
        if (recipient.isEmpty() || !SambazaPolicy.validAmount(value)) {
            report("Check the transfer", "Enter a valid Safaricom number and an amount from KSh " + SambazaPolicy.MIN_AMOUNT
                    + " to KSh " + String.format(Locale.US, "%,d", SambazaPolicy.MAX_AMOUNT) + ".");
            return;
        }
        // Slot and amount are copied when the dialog opens, so changing the SIM or amount before
        // tapping Send does not change what is sent.
        int slot = sim, shown = value;
        new AlertDialog.Builder(this).setTitle("Send airtime?")
                .setMessage("Send KSh " + shown + " to " + recipient + " from SIM " + slot + "?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (d, w) -> send(recipient, shown, slot)).show();
    }

    private void send(String recipient, int value, int slot) {
        // Both CALL_PHONE and READ_PHONE_STATE are required; if either is missing, both are
        // requested together.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The confirmed transfer is saved so it can be sent once the permission result arrives
            // without asking the user to confirm again.
            pendingNumber = recipient; pendingAmount = value; pendingSim = slot;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, PHONE_PERMISSION);
            return;
        }
        // A negative id from enqueueSambazaTransfer means the database refused the number or
        // amount.
        if (db.enqueueSambazaTransfer(recipient, value, slot) < 0) {
            report("Not sent", "The number or amount was not accepted.");
            return;
        }
        // Only the amount is cleared, so the same number can receive another transfer. The service
        // is started after the row is queued so it can find it.
        amount.setText("");
        SambazaService.start(this);
        AppEvents.notifyChanged(this);
        reload();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Results for other requests, or a result with no pending transfer, are ignored.
        if (request != PHONE_PERMISSION || pendingNumber == null) return;
        // The pending transfer is cleared before sending, so a repeated callback cannot send it
        // twice.
        String recipient = pendingNumber; pendingNumber = null;
        // An empty results array, as when the request is interrupted, counts as a refusal; every
        // entry must be granted.
        boolean granted = results.length > 0;
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        // send checks the permissions again, so on success it goes straight to queueing.
        if (granted) send(recipient, pendingAmount, pendingSim);
        else report("Not sent", "Phone permissions are required to send airtime.");
    }

    private void saveFavorite() {
        // The raw name and number go to the database, which checks them; a negative result means
        // the number was invalid or already saved.
        if (db.addSambazaFavorite(name.getText().toString(), number.getText().toString()) < 0) {
            report("Favourite not saved", "Enter a valid Safaricom number that is not saved yet.");
            return;
        }
        // Only the name is cleared; the number stays for a send.
        name.setText("");
        AppEvents.notifyChanged(this);
        reload();
    }

    private void confirmClear() {
        new AlertDialog.Builder(this).setTitle("Clear Sambaza history?")
                .setMessage("Finished transfers are removed. Queued and sending transfers stay.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (d, w) -> { db.clearSambazaTransferHistory(); AppEvents.notifyChanged(this); reload(); }).show();
    }

    private void reload() {
        int gen = ++generation;
        // After onDestroy the worker is shut down, so no load is submitted.
        if (worker.isShutdown()) return;
        worker.execute(() -> {
            List<SambazaFavorite> favoriteList = db.listSambazaFavorites();
            // The newest 20 transfers are requested, to match the "Recent transfers" section.
            List<SambazaTransfer> transferList = db.listRecentSambazaTransfers(20);
            // The result is drawn only if it is from the latest reload and the screen is still
            // open.
            runOnUiThread(() -> { if (!isFinishing() && gen == generation) render(favoriteList, transferList); });
        });
    }

    private void render(List<SambazaFavorite> favoriteList, List<SambazaTransfer> transferList) {
        favorites.removeAllViews();
        if (favoriteList.isEmpty()) favorites.addView(Ui.text(this, "No favourites yet.", 11, false));
        for (SambazaFavorite favorite : favoriteList) {
            LinearLayout row = Ui.card(this); row.setOrientation(LinearLayout.HORIZONTAL);
            // The number is added after the name only when they differ, so a favourite whose name
            // equals its number shows it once.
            TextView label = Ui.text(this, favorite.name + (favorite.name.equals(favorite.number) ? "" : "  " + favorite.number), 12, true);
            // Tapping a favourite fills in the recipient field and does not send anything.
            label.setOnClickListener(v -> number.setText(favorite.number));
            row.addView(label, new LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1));
            Button delete = Ui.dangerButton(this, "Delete");
            // Deleting a favourite takes effect at once, without a confirmation.
            delete.setOnClickListener(v -> { db.deleteSambazaFavorite(favorite.id); AppEvents.notifyChanged(this); reload(); });
            row.addView(delete, new LinearLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 34)));
            Ui.addMargin(row, 0, 0, 0, 5);
            favorites.addView(row);
        }
        transfers.removeAllViews();
        if (transferList.isEmpty()) transfers.addView(Ui.text(this, "No transfers yet.", 11, false));
        for (SambazaTransfer transfer : transferList) {
            LinearLayout row = Ui.card(this); LinearLayout top = Ui.row(this);
            top.addView(Ui.text(this, "KSh " + transfer.amount + " \u2192 " + transfer.number + " \u2022 SIM " + transfer.simSlot, 12, true),
                    new LinearLayout.LayoutParams(0, Ui.dp(this, 30), 1));
            TextView status = Ui.text(this, statusLabel(transfer.status), 10, true);
            status.setTextColor(statusColor(transfer.status));
            top.addView(status);
            row.addView(top);
            // The carrier's reply is shown above the creation time, which includes a relative
            // time.
            TextView details = Ui.text(this, transfer.response + "\n" + TimeUtils.displayWithRelative(transfer.createdAt), 10, false);
            details.setTextColor(0xFF607067);
            row.addView(details);
            Ui.addMargin(row, 0, 0, 0, 5);
            transfers.addView(row);
        }
    }

    private static String statusLabel(String status) {
        if (SambazaTransfer.SUCCESS.equals(status)) return "Sent";
        if (SambazaTransfer.FAILED.equals(status)) return "Failed";
        if (SambazaTransfer.REVIEW.equals(status)) return "Check";
        if (SambazaTransfer.SENDING.equals(status)) return "Sending";
        // Any status not matched above, including an unknown one, is shown as "Queued".
        return "Queued";
    }

    private static int statusColor(String status) {
        if (SambazaTransfer.SUCCESS.equals(status)) return 0xFF0B6B3A;
        if (SambazaTransfer.FAILED.equals(status)) return 0xFFB3261E;
        // Sent and failed transfers have their own colours; every other status shares the third
        // colour.
        return 0xFF8A5A00;
    }

    private void report(String title, String message) {
        // Builds the dialog directly, so it must be called on the UI thread; every caller here
        // runs there.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }
}
