/*
 * Shows the signed-in dashboard and reloads it whenever app data changes. onCreate checks the
 * session, builds every view, registers one receiver and starts the first load. Each load goes
 * through refresh, which reads on the single worker thread and posts the results back to the UI
 * thread. Results are applied only when their generation number is still the newest. Data-changed
 * broadcasts are debounced into one delayed reload, and a session-invalid broadcast sends the user
 * to sign-in. build must run before refresh, because refresh does nothing while the automation
 * switch is still null.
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
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brilanor.app.core.AccountAccessPolicy;
import com.brilanor.app.core.AccountAccessStore;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AccountSessionMonitor;
import com.brilanor.app.core.AppController;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.PerformanceBackpressurePolicy;
import com.brilanor.app.core.SubscriptionGuard;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.AccessibilityHealthGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: the automation switch, access and accessibility state, today's figures, recent
 * transactions and the way into the other screens. A signed-out user is sent to AuthActivity.
 */
public class MainActivity extends Activity {
    private static final int PERMISSIONS_REQUEST = 301;
    /**
     * Passed to db.recent, so the list shows no more than ten rows.
     */
    private static final int RECENT_LIMIT = 10;
    private AppDatabase db;
    private AppSettings settings;
    private Switch automation;
    private TextView accessState, accessibilityState;
    private TextView successValue, failedValue, airtimeValue, pendingValue, weeklyCommissionValue, totalCommissionValue;
    private LinearLayout recentList;
    /**
     * Main-looper handler that carries the debounced reload; onDestroy cancels that reload through
     * this same handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the dashboard reads in order, below the UI thread's priority.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // The same thread also runs openTransaction and queueAllPending, so a slow queueing call
        // holds back any dashboard load queued after it.
        Thread t = new Thread(r, "BingwaDashboard");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Goes up on every load and in onDestroy, so an older result arriving late is dropped.
     */
    private int refreshGeneration;
    /**
     * onResume runs right after onCreate, which has already loaded the screen; this flag lets that
     * first onResume be skipped.
     */
    private boolean firstResume = true;
    /**
     * True while a debounced reload is posted; further data-changed broadcasts are ignored until
     * it runs.
     */
    private boolean refreshScheduled;
    /**
     * Guards unregisterReceiver, since registration can fail or be skipped when onCreate leaves
     * early for sign-in.
     */
    private boolean receiverRegistered;
    private final Runnable dataRefresh = () -> {
        // Cleared before loading, so a broadcast arriving during this reload schedules another one
        // instead of being lost.
        refreshScheduled = false;
        refresh();
    };
    private final CompoundButton.OnCheckedChangeListener switchListener = (button, on) -> {
        // Turning the switch on or off goes through AppController. The broadcast that follows also
        // reaches this screen's receiver and schedules a debounced reload, while the refresh call
        // shows the new state at once.
        if (on) AppController.switchOn(this);
        else AppController.switchOff(this);
        AppEvents.notifyChanged(this);
        refresh();
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A null intent carries no action to match, so it is ignored.
            if (intent == null) return;
            if (AccountSessionMonitor.ACTION_SESSION_INVALID.equals(intent.getAction())) {
                openSignIn();
            } else if (AppEvents.ACTION_DATA_CHANGED.equals(intent.getAction()) && !refreshScheduled) {
                // A burst of changes collapses into one reload.
                refreshScheduled = true;
                ui.postDelayed(dataRefresh, PerformanceBackpressurePolicy.DASHBOARD_REFRESH_DEBOUNCE_MS);
            }
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A signed-out user leaves before any field is set. refresh then returns early on the null
        // switch, and onDestroy skips unregistering.
        if (!new AccountSession(this).loggedIn()) {
            openSignIn();
            return;
        }
        db = AppDatabase.get(this);
        settings = new AppSettings(this);
        build();
        registerReceiver();
        refresh();
        // A null state means a fresh start rather than a recreation, so permissions are not
        // requested again after, for example, a rotation.
        if (state == null) requestMissingPermissions();
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate has already loaded the screen.
        if (firstResume) {
            firstResume = false;
            return;
        }
        // Later resumes, such as coming back from another screen, reload the figures.
        refresh();
    }

    @Override protected void onDestroy() {
        // Any result already posted by the worker now carries an older generation and is dropped.
        refreshGeneration++;
        // Cancels a debounced reload that is still waiting to run.
        ui.removeCallbacks(dataRefresh);
        if (receiverRegistered) {
            try { unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
        // Interrupts the running read and discards queued ones; refresh checks isShutdown, so it
        // queues nothing afterwards.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Clears the task, so no screen of the signed-out account stays behind the sign-in screen.
     */
    private void openSignIn() {
        startActivity(new Intent(this, AuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void registerReceiver() {
        // One receiver listens for both data changes and an invalid session.
        IntentFilter filter = new IntentFilter(AppEvents.ACTION_DATA_CHANGED);
        filter.addAction(AccountSessionMonitor.ACTION_SESSION_INVALID);
        try {
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only the app
            // itself can reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
            // Set only after registration succeeds; any throwable leaves it false.
            receiverRegistered = true;
        } catch (Throwable ignored) {}
    }

    /**
     * SMS, phone, contacts and notifications are asked for here, since no other screen asks for
     * all of them.
     */
    private void requestMissingPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.RECEIVE_SMS);
        wanted.add(Manifest.permission.READ_SMS);
        wanted.add(Manifest.permission.SEND_SMS);
        wanted.add(Manifest.permission.CALL_PHONE);
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        wanted.add(Manifest.permission.READ_CONTACTS);
        wanted.add(Manifest.permission.WRITE_CONTACTS);
        // The notification permission exists only from API 33, so it is asked for there only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Only ungranted permissions are requested, so no dialog appears when all are already
        // held.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6); Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "Bingwa Express"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        ScrollView sv = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 18));
        sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);

        LinearLayout status = Ui.card(this);
        automation = new Switch(this); automation.setText("USSD automation"); automation.setTextSize(15); automation.setTextColor(0xFF17211B);
        // The checked state is set before the listener is attached, so the initial value does not
        // call AppController.
        automation.setChecked(settings.enabled()); automation.setOnCheckedChangeListener(switchListener);
        status.addView(automation, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        // These placeholders stay until the first refresh result arrives.
        accessState = Ui.text(this, "Checking access…", 12, false); status.addView(accessState);
        accessibilityState = Ui.text(this, "Checking USSD Assistant…", 12, false); status.addView(accessibilityState);
        body.addView(status);

        addSection(body, "Figures");
        LinearLayout counts = Ui.row(this);
        successValue = metric(counts, "Successful today");
        failedValue = metric(counts, "Failed today");
        pendingValue = metric(counts, "Pending");
        body.addView(counts);
        LinearLayout money = Ui.row(this); Ui.addMargin(money, 0, 5, 0, 0);
        airtimeValue = metric(money, "Airtime used today");
        weeklyCommissionValue = metric(money, "Commission this week");
        totalCommissionValue = metric(money, "Total commission");
        body.addView(money);
        Button queue = Ui.secondaryButton(this, "Queue all pending");
        queue.setOnClickListener(v -> queueAllPending());
        Ui.addMargin(queue, 0, 8, 0, 0);
        body.addView(queue, new LinearLayout.LayoutParams(-1, Ui.dp(this, 42)));

        addSection(body, "Open");
        LinearLayout first = Ui.row(this);
        navigation(first, "Offers", OffersActivity.class);
        navigation(first, "History", HistoryActivity.class);
        body.addView(first);
        LinearLayout second = Ui.row(this); Ui.addMargin(second, 0, 5, 0, 0);
        navigation(second, "Airtime manager", AirtimeManagerActivity.class);
        navigation(second, "Settings", SettingsActivity.class);
        body.addView(second);

        addSection(body, "Recent transactions");
        recentList = new LinearLayout(this); recentList.setOrientation(LinearLayout.VERTICAL);
        // Replaced on the UI thread once the first load finishes.
        TextView loading = Ui.text(this, "Loading newest transactions…", 12, false); loading.setTextColor(0xFF607067); recentList.addView(loading);
        body.addView(recentList);
    }

    private void addSection(LinearLayout body, String title) {
        TextView t = Ui.text(this, title, 15, true); t.setTextColor(0xFF0B6B3A); Ui.addMargin(t, 0, 12, 0, 4); body.addView(t);
    }

    /**
     * Adds a titled card to the row and returns its value text, which refresh fills in later.
     */
    private TextView metric(LinearLayout row, String title) {
        LinearLayout c = Ui.card(this); c.setPadding(Ui.dp(this, 7), Ui.dp(this, 5), Ui.dp(this, 7), Ui.dp(this, 5));
        c.addView(Ui.text(this, title, 10, false));
        TextView v = Ui.text(this, "…", 14, true); v.setTextColor(0xFF0B6B3A); c.addView(v);
        // Width 0 with weight 1 makes the cards in a row share its width equally.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1);
        // Only cards after the first get a left margin. In a row of three, the first sits flush
        // and the second and third each start 5 dp after their neighbour.
        if (row.getChildCount() > 0) p.setMargins(Ui.dp(this, 5), 0, 0, 0);
        row.addView(c, p);
        return v;
    }

    /**
     * Lays out its button like metric lays out a card, and opens the given screen on tap.
     */
    private void navigation(LinearLayout row, String title, Class<?> screen) {
        Button b = Ui.button(this, title); b.setTextSize(13);
        b.setOnClickListener(v -> startActivity(new Intent(this, screen)));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        if (row.getChildCount() > 0) p.setMargins(Ui.dp(this, 5), 0, 0, 0);
        row.addView(b, p);
    }

    /**
     * Every read runs on the worker; the views change on the UI thread only for the newest load.
     */
    private void refresh() {
        // Returns early when onCreate left for sign-in (null switch), while the activity finishes,
        // or after onDestroy has shut the worker.
        if (automation == null || isFinishing() || worker.isShutdown()) return;
        // The number captured here is compared on the UI thread, so only the latest of several
        // overlapping loads is shown.
        final int generation = ++refreshGeneration;
        worker.execute(() -> {
            long today = TimeUtils.startOfToday();
            final int success = db.countStatus(TransactionStatus.SUCCESS, today);
            final int failed = db.countStatus(TransactionStatus.FAILED, today);
            final int pending = db.countPendingTransactions();
            final double airtime = db.sumAirtime(today, System.currentTimeMillis() + 1);
            final double totalCommission = db.totalCommission();
            final double weeklyCommission = settings.weeklyCommission();
            final boolean enabled = settings.enabled();
            final boolean access = SubscriptionGuard.isActive(this);
            // Built on the worker, because it reads the access store.
            final String accessText = accessText(access);
            final boolean healthy = AccessibilityHealthGuard.isHealthy(this);
            final List<Transaction> recent = db.recent(RECENT_LIMIT);
            runOnUiThread(() -> {
                // A newer load or onDestroy has moved the generation on, so this result is stale.
                if (generation != refreshGeneration || isFinishing()) return;
                // The listener is detached around setChecked. Otherwise a programmatic change
                // would call AppController and broadcast, which would trigger yet another reload.
                automation.setOnCheckedChangeListener(null);
                automation.setChecked(enabled);
                automation.setOnCheckedChangeListener(switchListener);
                accessState.setText(accessText);
                accessState.setTextColor(access ? 0xFF0B6B3A : 0xFFB71C1C);
                accessibilityState.setText(healthy ? "USSD Assistant enabled and connected"
                        : "USSD Assistant is not enabled or not connected: purchases cannot run");
                accessibilityState.setTextColor(healthy ? 0xFF0B6B3A : 0xFFB71C1C);
                successValue.setText(String.valueOf(success));
                failedValue.setText(String.valueOf(failed));
                pendingValue.setText(String.valueOf(pending));
                airtimeValue.setText("KSh " + HistoryActivity.money(airtime));
                weeklyCommissionValue.setText("KSh " + HistoryActivity.money(weeklyCommission));
                totalCommissionValue.setText("KSh " + HistoryActivity.money(totalCommission));
                // The list is rebuilt from scratch, so rows from earlier loads never pile up.
                recentList.removeAllViews();
                if (recent.isEmpty()) {
                    TextView empty = Ui.text(this, "No transactions yet.", 13, false); empty.setTextColor(0xFF607067); recentList.addView(empty);
                }
                for (Transaction t : recent) recentList.addView(row(t));
            });
        });
    }

    /**
     * Whole hours left, split into days and hours. For example, 90,000,000 ms is 25 h and shows as
     * "1 d 1 h left"; anything under one hour shows as 0 h.
     */
    private String accessText(boolean active) {
        if (active) {
            long hours = AccountAccessStore.purchaseRemainingMillis(this) / 3_600_000L;
            String kind = AccountAccessStore.freeAccessActive(this) ? "Free access" : "Subscription";
            return kind + " active: " + (hours / 24) + " d " + (hours % 24) + " h left";
        }
        String reason = AccountAccessStore.blockReason(this);
        // Reasons are checked in order; any other block reason falls through to the subscription
        // message.
        if (AccountAccessPolicy.ACCOUNT_DISABLED.equals(reason)) return "Account disabled: purchases are paused";
        if (AccountAccessPolicy.DEVICE_DISABLED.equals(reason)) return "This phone is disabled for the account: purchases are paused";
        return "Subscription required: purchases are paused";
    }

    private LinearLayout row(Transaction t) {
        LinearLayout r = Ui.card(this); r.setClickable(true); r.setOnClickListener(v -> openTransaction(t));
        LinearLayout top = Ui.row(this);
        // The amount takes a fixed 70 dp column, the payer name fills what remains on one line,
        // and the status chip wraps its content.
        top.addView(Ui.text(this, "KSh " + HistoryActivity.money(t.amount), 12, true), new LinearLayout.LayoutParams(Ui.dp(this, 70), Ui.dp(this, 32)));
        TextView name = Ui.text(this, HistoryActivity.safeName(t.payerName), 12, true); name.setMaxLines(1);
        top.addView(name, new LinearLayout.LayoutParams(0, Ui.dp(this, 32), 1));
        top.addView(Ui.status(this, t.status), new LinearLayout.LayoutParams(-2, Ui.dp(this, 27)));
        r.addView(top);
        TextView time = Ui.text(this, TimeUtils.displayWithRelative(t.createdAt), 10, false); time.setTextColor(0xFF607067);
        r.addView(time);
        Ui.addMargin(r, 0, 0, 0, 6);
        return r;
    }

    /**
     * The row is re-read by id so the dialog shows current data; a row gone since is not opened.
     */
    private void openTransaction(Transaction transaction) {
        // Runs on the same worker as loads, so it waits behind any load already queued.
        worker.execute(() -> {
            Transaction current = db.getTransaction(transaction.id);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // refresh is passed to the dialog. When the row has gone, the list is reloaded so
                // it disappears.
                if (current != null) TransactionDetailDialog.show(this, current, db, this::refresh);
                else refresh();
            });
        });
    }

    private void queueAllPending() {
        worker.execute(() -> {
            // The engine runs on the worker and returns a text that the dialog shows; a reload
            // follows so the pending count updates.
            String result = TransactionEngine.queueAllPending(this);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                new AlertDialog.Builder(this).setTitle("Queue all pending").setMessage(result).setPositiveButton("OK", null).show();
                refresh();
            });
        });
    }
}
