/*
 * Builds a settings screen in code and shows one of five pages, chosen by the "section" intent
 * extra: a hub of links, general payment-intake options, advanced USSD timing and retry options,
 * phone readiness tools, or daily sales statistics. The general and advanced pages copy stored
 * AppSettings values into switches and pending fields and let the user edit them. They write the
 * values back only when a save button is pressed, then notify the scheduler, the transaction
 * engine and an in-app broadcast so the change takes effect. Statistics load on a single
 * low-priority worker thread and are stamped with a generation number; the UI thread applies them
 * only if no newer load or teardown has happened since, and a delayed task redraws them just after
 * local midnight. The readiness page checks the accessibility service and SIM slots, and it can
 * import today's missed payment SMS once READ_SMS is granted.
 */
package com.brilanor.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.DailyStatisticsPolicy;
import com.brilanor.app.core.MidnightMaintenance;
import com.brilanor.app.core.MidnightScheduler;
import com.brilanor.app.core.MpesaInboxRecovery;
import com.brilanor.app.core.SilentToast;
import com.brilanor.app.core.SimTools;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdLaunchPriorityWindow;
import com.brilanor.app.core.UssdSpeedDiagnostics;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.DailyUsageStat;
import com.brilanor.app.service.UssdAccessibilityService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One activity class serves every page, and each page is a separate instance started with its own
 * section extra, so a page never switches section in place.
 */
public class SettingsActivity extends Activity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the SMS permission reply; replies with any other code are passed to the superclass
     * only.
     */
    private static final int READ_SMS_REQUEST = 94;
    /**
     * Vertical container that every render method clears and refills; it stays null until build
     * runs, which is why renderStatistics returns early without it.
     */
    private LinearLayout body;
    /**
     * Each switch is created only by the page that shows it, so on other pages these stay null;
     * saveGeneral reads the general switches and saveAdvanced the advanced ones, and each save
     * button exists only on its own page.
     */
    private Switch receivedMoney, maskedSendMoney334, tillPayments, paybillPayments, midnightRetry, turboMode, ultraTurboMode, failureRetry, networkRetry, midnightCleanup, keepScreenAwake;
    private EditText excludedAmounts;
    /**
     * Source SIM choice held until saved: 0 means all SIM cards and 1 or 2 a single slot, matching
     * both the dialog item index and sourceSimLabel.
     */
    private int pendingSourceSim;
    /**
     * Slider-backed values (milliseconds, seconds or counts) are written by slider listeners and
     * persisted only by saveAdvanced; loadAdvancedValues overwrites them from storage, so unsaved
     * slider moves are lost when the advanced page is rebuilt.
     */
    private int pendingInitialDial, pendingUiSettle;
    private int pendingSessionTimeout, pendingFailureRetrySeconds, pendingFailureRetryAttempts;
    private int pendingRetryAttempts, pendingInlineRetries, pendingInlineDelay;
    private boolean pendingNetworkRetry, pendingFailureRetry, pendingTurboMode, pendingUltraTurboMode;
    /**
     * Section name taken from the intent, or empty; asynchronous callbacks compare it with
     * "statistics" before drawing, so late results never land on another page.
     */
    private String activeSection = "";
    /**
     * Lets onResume skip its first call, which follows onCreate's own render, so statistics are
     * not loaded twice on opening.
     */
    private boolean hasResumedOnce;
    /**
     * Main-looper handler that carries the midnight refresh and the deferred statistics retries;
     * onDestroy clears everything queued on it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One background thread runs statistics loads one at a time in submission order, at minimum
     * priority so it yields to other work; onDestroy shuts it down.
     */
    private final ExecutorService statisticsWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "BingwaDailyStatistics");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Incremented by each statistics load and by onDestroy; a finished load applies its result
     * only if its captured value still equals this one. For example, with loads 3 and 4 both in
     * flight, only load 4's snapshot is shown.
     */
    private int statisticsGeneration;
    /**
     * Posted by applyStatistics to fire just after midnight; it redraws only if statistics is
     * still the active section and the activity is not finishing.
     */
    private final Runnable midnightStatisticsRefresh = () -> {
        if ("statistics".equals(activeSection) && !isFinishing()) renderStatistics();
    };
    /**
     * Callback through which a slider reports its mapped value, min plus progress times step, to
     * the field it edits.
     */
    private interface IntValueListener { void onValue(int value); }

    /**
     * Turns a slider value into the text shown beside it; for example, the session timeout
     * formatter shows 30000 as "30 sec".
     */
    private interface ValueFormatter { String format(int value); }
    private AppSettings settings;
    private Button generalTab;
    private Button advancedTab;

    /**
     * The order matters: settings must exist before the screen-awake flag and the advanced values
     * are read, and build comes last because the page renderers read those fields.
     */
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        settings = new AppSettings(this);
        applyScreenAwakeSetting();
        loadAdvancedValues();
        build();
    }
    /**
     * Statistics are queried again on each return to the page, so a visit after new sales or after
     * midnight shows current numbers; the first resume is skipped because onCreate has already
     * started a load.
     */
    @Override protected void onResume() {
        super.onResume();
        if (hasResumedOnce && "statistics".equals(activeSection)) renderStatistics();
        hasResumedOnce = true;
    }

    /**
     * Removing the midnight refresh here means a stopped page does no drawing; onResume starts a
     * fresh load, and that load posts the refresh again when applied.
     */
    @Override protected void onStop() {
        uiHandler.removeCallbacks(midnightStatisticsRefresh);
        super.onStop();
    }

    /**
     * Bumping the generation first makes any load still running discard its result; shutdownNow
     * then interrupts the worker and drops queued loads.
     */
    @Override protected void onDestroy() {
        statisticsGeneration++;
        uiHandler.removeCallbacksAndMessages(null);
        statisticsWorker.shutdownNow();
        super.onDestroy();
    }
    private void build(){
        // A missing or unknown section falls through to "Settings" as the title and to the hub as
        // the renderer.
        String section = getIntent().getStringExtra("section");
        activeSection = section == null ? "" : section;
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6); Ui.keepAboveNavigationBar(root);
        String title = "general".equals(section) ? "General settings" : "advanced".equals(section) ? "Advanced settings" : "readiness".equals(section) ? "Phone readiness" : "statistics".equals(section) ? "Daily statistics" : "Settings";
        root.addView(Ui.topBar(this, title), new LinearLayout.LayoutParams(-1,Ui.dp(this,48)));
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true);
        body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this,10),0,Ui.dp(this,10),Ui.dp(this,18));
        // The scroll view has zero height and weight 1, so it fills the space under the 48 dp top
        // bar and scrolls when a page is longer than the screen.
        sv.addView(body); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        if ("general".equals(section)) renderGeneral();
        else if ("advanced".equals(section)) renderAdvanced();
        else if ("readiness".equals(section)) renderReadiness();
        else if ("statistics".equals(section)) renderStatistics();
        else renderHub();
    }

    /**
     * The hub only lists links: the first four reopen this activity with a section extra, the rest
     * open separate activities, and no setting is read or written here.
     */
    private void renderHub() {
        body.removeAllViews();
        addSection("Settings", "Open one settings page at a time. Changes saved inside each page take effect immediately.");
        addSettingsPageButton("General settings", "general");
        addSettingsPageButton("Advanced settings", "advanced");
        addSettingsPageButton("Daily statistics", "statistics");
        addSettingsPageButton("Phone readiness", "readiness");
        addPageButton("My account", MyAccountActivity.class);
        addPageButton("Client management", ClientManagementActivity.class);
        addPageButton("Emergency", EmergencySettingsActivity.class);
        addPageButton("Blacklist", BlacklistActivity.class);
        addPageButton("Airtime manager", AirtimeManagerActivity.class);
    }

    private void renderGeneral() {
        body.removeAllViews();
        if (generalTab != null) Ui.markSelected(generalTab);
        // Loaded from storage each time the page is built; the dialog below changes only this
        // field and the button text, and nothing is stored until saveGeneral runs.
        pendingSourceSim = settings.mpesaSourceSim();
        addSection("M-Pesa message source", "Choose which SIM may create customer-payment transactions. If SIM 1 or SIM 2 is selected, an M-Pesa payment from any other or unidentified SIM is ignored.");
        TextView sourceLabel = Ui.text(this, "Source SIM cards", 12, true); body.addView(sourceLabel);
        Button sourceSim = Ui.secondaryButton(this, sourceSimLabel());
        // The dialog item index is stored directly as the SIM code, so the items must stay in the
        // order all, SIM 1, SIM 2 to match sourceSimLabel.
        sourceSim.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Monitor M-Pesa messages from")
            .setItems(new String[]{"All SIM cards", "SIM 1 only", "SIM 2 only"}, (d, which) -> {
                pendingSourceSim = which; sourceSim.setText(sourceSimLabel());
            }).show());
        body.addView(sourceSim, new LinearLayout.LayoutParams(-1,Ui.dp(this,42)));
        addSubheading("Message types to process", "Choose which M-Pesa payment formats may enter Bingwa Express.");
        receivedMoney = toggle("Received Money (Send Money)", settings.processReceivedMoney());
        maskedSendMoney334 = toggle("Auto Recover Masked Send Money via 334", settings.autoRecoverMaskedSendMoney334());
        tillPayments = toggle("Till Payments (Buy Goods)", settings.processTillPayments());
        paybillPayments = toggle("Paybill Payments", settings.processPaybillPayments());
        addSection("Midnight tasks", "Automated retry and maintenance performed after midnight.");
        midnightRetry = toggle("Enable Midnight Retry", settings.midnightRetryEnabled());
        body.addView(Ui.text(this, "Do not retry these payment amounts", 11, true));
        // Free-text, comma-separated list saved exactly as typed; saveGeneral then reloads the
        // field from storage so it shows the stored value.
        excludedAmounts = Ui.edit(this, "Example: 10, 29, 50"); excludedAmounts.setText(settings.midnightRetryExcludedAmounts());
        body.addView(excludedAmounts, new LinearLayout.LayoutParams(-1,Ui.dp(this,44)));
        body.addView(Ui.text(this, "Comma-separated amounts remain Already Recommended until manually retried.", 10, false));
        addSection("Keep screen awake", "Keeps the phone awake for the full USSD automation window.");
        keepScreenAwake = toggle("Enable Screen Awake During Automation", settings.keepScreenAwake());
        // The switches above change only on-screen state until this button is pressed.
        Button save = Ui.button(this, "Save general settings"); save.setOnClickListener(v -> saveGeneral());
        Ui.addMargin(save, 0, 10, 0, 12);
        body.addView(save, new LinearLayout.LayoutParams(-1,Ui.dp(this,44)));
    }

    private void renderReadiness() {
        body.removeAllViews();
        // Read here so the readiness test reports the stored source SIM through sourceSimLabel.
        pendingSourceSim = settings.mpesaSourceSim();
        addSection("Phone readiness", "Permissions and recovery tools for this Samsung phone.");
        // The label reflects the accessibility state at the time the page is built; the button
        // opens the system accessibility settings either way.
        Button acc = Ui.secondaryButton(this, isAccessibilityEnabled() ? "USSD Assistant enabled" : "Enable USSD Assistant");
        acc.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        body.addView(acc, new LinearLayout.LayoutParams(-1,Ui.dp(this,42)));
        Button test = Ui.secondaryButton(this, "Run Samsung Galaxy A06 readiness test");
        test.setOnClickListener(v -> readinessTest());
        Ui.addMargin(test, 0, 6, 0, 0);
        body.addView(test, new LinearLayout.LayoutParams(-1,Ui.dp(this,42)));
        Button recover = Ui.secondaryButton(this, "Recover today's missed M-Pesa SMS");
        recover.setOnClickListener(v -> requestRecovery());
        Ui.addMargin(recover, 0, 6, 0, 10);
        body.addView(recover, new LinearLayout.LayoutParams(-1,Ui.dp(this,42)));
    }

    private void renderStatistics() {
        if (body == null) return;
        // Captures this load's generation on the UI thread; the worker's callback compares it with
        // the current value before applying anything.
        int generation = ++statisticsGeneration;
        // Cancels any pending midnight redraw, since this load schedules its own once it is
        // applied.
        uiHandler.removeCallbacks(midnightStatisticsRefresh);
        body.removeAllViews();
        addSection("Daily statistics", "Today starts at 00:00 on this phone. Only offers actually purchased today are shown; successful-sales daily totals are retained for up to 30 calendar days.");
        TextView loading = Ui.text(this, "Loading daily statistics…", 12, false);
        loading.setTextColor(0xFF607067); Ui.addMargin(loading, 0, 12, 0, 0); body.addView(loading);
        statisticsWorker.execute(() -> {
            // Defer database work while a live USSD run is in progress.
            if (UssdLaunchPriorityWindow.isAnyLiveRuntime(this)) {
                // While a live run is active, the worker gives up and posts a fresh
                // renderStatistics 500 ms later. That call bumps the generation and shows the
                // loading text again, and this repeats until the run ends or the page is left.
                uiHandler.postDelayed(() -> { if (!isFinishing() && "statistics".equals(activeSection)) renderStatistics(); }, 500L);
                return;
            }
            AppDatabase database = AppDatabase.get(this);
            // Pruning runs before the reads, so the queries below see the already trimmed table.
            database.pruneDailyStatistics(System.currentTimeMillis());
            // All four reads happen on the worker and are bundled into one snapshot, so the UI
            // thread never queries the database.
            StatisticsSnapshot snapshot = new StatisticsSnapshot(
                database.todayOfferStatistics(),
                database.dailyUsageHistory(30),
                database.todayNewCustomerCount(),
                database.totalUniqueCustomers());
            // The result is dropped if a newer load has started, the activity is finishing, or
            // another section has become active.
            runOnUiThread(() -> {
                if (generation == statisticsGeneration && !isFinishing()
                    && "statistics".equals(activeSection)) applyStatistics(snapshot);
            });
        });
    }

    /**
     * Runs on the UI thread with a complete snapshot and redraws the whole page, replacing the
     * loading text.
     */
    private void applyStatistics(StatisticsSnapshot snapshot) {
        body.removeAllViews();
        addSection("Daily statistics", "Only Safaricom-confirmed successful purchases are counted. A new client is the first confirmed purchase ever made by that normalized M-Pesa payer number.");
        Button refresh = Ui.secondaryButton(this, "↻ Refresh statistics"); refresh.setOnClickListener(v -> renderStatistics());
        Ui.addMargin(refresh, 0, 8, 0, 0); body.addView(refresh, new LinearLayout.LayoutParams(-1, Ui.dp(this, 40)));
        // Today's totals come from the history row whose day key matches the current key, not from
        // the offer list; if no row matches, both totals show 0.
        String currentDay = DailyStatisticsPolicy.dayKey(System.currentTimeMillis());
        DailyUsageStat today = null;
        for (DailyUsageStat day : snapshot.dailyHistory) if (currentDay.equals(day.dayKey)) { today = day; break; }
        int todayPurchases = today == null ? 0 : today.purchaseCount;
        double todayCredit = today == null ? 0 : today.creditUsed;
        LinearLayout totals = Ui.row(this); totals.addView(statisticMetric("Today's purchases", String.valueOf(todayPurchases)), new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1)); LinearLayout creditMetric = statisticMetric("Today's credit used", "KSh " + money(todayCredit)); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1); cp.setMargins(Ui.dp(this, 7), 0, 0, 0); totals.addView(creditMetric, cp); Ui.addMargin(totals, 0, 8, 0, 0); body.addView(totals);
        LinearLayout customers = Ui.row(this); customers.addView(statisticMetric("New clients today", String.valueOf(snapshot.newCustomerCount)), new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1)); LinearLayout totalMetric = statisticMetric("All unique clients", String.valueOf(snapshot.totalCustomers)); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1); tp.setMargins(Ui.dp(this, 7), 0, 0, 0); customers.addView(totalMetric, tp); Ui.addMargin(customers, 0, 7, 0, 0); body.addView(customers);
        addSection("Today's purchases by offer", "An offer appears here only after its first Safaricom-confirmed successful purchase today.");
        if (snapshot.offerStats.isEmpty()) body.addView(Ui.text(this, "No successful offer purchases today yet.", 12, false));
        else for (DailyUsageStat offer : snapshot.offerStats) body.addView(offerStatisticCard(offer));
        addSection("Daily totals — last 30 days", "Only days with Safaricom-confirmed successful sales appear. Empty/inactive days are not generated.");
        // History day keys are parsed as yyyy-MM-dd and shown in the phone's locale; a key that
        // fails to parse is shown as stored.
        SimpleDateFormat storage = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
        if (snapshot.dailyHistory.isEmpty()) body.addView(Ui.text(this, "No successful-sales days in the retained period yet.", 12, false));
        else for (DailyUsageStat day : snapshot.dailyHistory) {
            String label = day.dayKey;
            try { label = shown.format(storage.parse(day.dayKey)); } catch (Exception ignored) {}
            body.addView(dailyHistoryCard(label, day.purchaseCount, day.newClientCount, day.creditUsed));
        }
        // If 10 minutes remain until midnight, the refresh fires after 600250 ms; the 250 ms
        // margin lands after the day key has changed, and the 1000 ms floor covers a midnight that
        // has already passed.
        long msUntilMidnight = TimeUtils.nextMidnight() - System.currentTimeMillis();
        uiHandler.postDelayed(midnightStatisticsRefresh, Math.max(1000L, msUntilMidnight + 250L));
    }

    /**
     * Builds a card with a small label over a large green value; it is used for the four headline
     * totals.
     */
    private LinearLayout statisticMetric(String label, String value) {
        LinearLayout c = Ui.card(this); c.addView(Ui.text(this, label, 10, false));
        TextView val = Ui.text(this, value, 16, true); val.setTextColor(0xFF0B6B3A); c.addView(val); return c;
    }

    private LinearLayout offerStatisticCard(DailyUsageStat offer) {
        LinearLayout c = Ui.card(this); LinearLayout row = Ui.row(this);
        // Falls back to "Offer #" plus the id when the name is null or blank.
        String name = offer.offerName == null || offer.offerName.trim().isEmpty() ? "Offer #" + offer.offerId : offer.offerName;
        TextView n = Ui.text(this, name, 12, true); n.setMaxLines(2); row.addView(n, new LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1));
        // Uses the singular only for exactly 1, and a count of 0 is shown in grey instead of
        // green.
        TextView count = Ui.text(this, offer.purchaseCount + (offer.purchaseCount == 1 ? " purchase" : " purchases"), 11, true); count.setTextColor(offer.purchaseCount > 0 ? 0xFF0B6B3A : 0xFF607067);
        row.addView(count, new LinearLayout.LayoutParams(-2, Ui.dp(this, 38))); c.addView(row);
        c.addView(Ui.text(this, cleanGroup(offer.offerTier, offer.offerCategory) + " • Credit used: KSh " + money(offer.creditUsed), 10, false));
        Ui.addMargin(c, 0, 5, 0, 0); return c;
    }

    /**
     * The label is either the formatted date or the raw day key passed in by applyStatistics.
     */
    private LinearLayout dailyHistoryCard(String label, int purchases, int newClients, double creditUsed) {
        LinearLayout c = Ui.card(this); LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, label, 11, true), new LinearLayout.LayoutParams(0, Ui.dp(this, 34), 1));
        TextView credit = Ui.text(this, "KSh " + money(creditUsed), 12, true); credit.setTextColor(0xFF0B6B3A);
        top.addView(credit, new LinearLayout.LayoutParams(-2, Ui.dp(this, 34))); c.addView(top);
        c.addView(Ui.text(this, purchases + (purchases == 1 ? " confirmed purchase" : " confirmed purchases") + " • " + newClients + (newClients == 1 ? " new client" : " new clients"), 10, false));
        Ui.addMargin(c, 0, 5, 0, 0); return c;
    }

    /**
     * Joins the trimmed tier and category with " / " and drops whichever is blank; ("Daily", "")
     * gives "Daily", and two blanks give "Offer".
     */
    private static String cleanGroup(String tier, String category) {
        String t = tier == null ? "" : tier.trim(), g = category == null ? "" : category.trim();
        if (t.isEmpty() && g.isEmpty()) return "Offer";
        if (t.isEmpty()) return g;
        if (g.isEmpty()) return t;
        return t + " / " + g;
    }

    /**
     * Whole amounts print without decimals and others with two: 150.0004 gives "150" and 49.5
     * gives "49.50"; Locale.US keeps the decimal separator a dot.
     */
    private static String money(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001) return String.valueOf((long) Math.rint(value));
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Carries one statistics load from the worker to the UI; null lists become empty and negative
     * counts become 0, so applyStatistics needs no null or sign checks.
     */
    private static final class StatisticsSnapshot {
        final List<DailyUsageStat> offerStats, dailyHistory;
        final int newCustomerCount, totalCustomers;
        StatisticsSnapshot(List<DailyUsageStat> offerStats, List<DailyUsageStat> dailyHistory, int newClients, int totalClients) {
            this.offerStats = offerStats == null ? new ArrayList<>() : offerStats;
            this.dailyHistory = dailyHistory == null ? new ArrayList<>() : dailyHistory;
            this.newCustomerCount = Math.max(0, newClients);
            this.totalCustomers = Math.max(0, totalClients);
        }
    }

    /**
     * Rebuilding reloads the stored values and discards unsaved slider changes; Reset defaults
     * relies on this to show the restored values.
     */
    private void renderAdvanced() {
        body.removeAllViews();
        if (advancedTab != null) Ui.markSelected(advancedTab);
        loadAdvancedValues();
        addSection("Speed & timeout settings (milliseconds)", "");
    turboMode=toggle("Turbo after first menu", pendingTurboMode);
    // Ultra turbo starts checked only when both flags are stored as on, and it stays disabled
    // while turbo is off.
    ultraTurboMode=toggle("Ultra Turbo (event-driven)", pendingTurboMode && pendingUltraTurboMode);
    ultraTurboMode.setEnabled(pendingTurboMode);
    // Turning turbo off also unchecks ultra turbo, so the page can never submit ultra turbo on
    // with turbo off.
    turboMode.setOnCheckedChangeListener((b,checked)->{ultraTurboMode.setEnabled(checked);if(!checked)ultraTurboMode.setChecked(false);});
    // The range 10 to 1000 in steps of 10 gives 99 seek positions, and a stored 250 maps to
    // progress 24. The progress is set before the listener is attached, so the pending value keeps
    // its stored number until the bar is dragged.
    addSlider("First controller check", 10,1000,10,pendingInitialDial,v->pendingInitialDial=v,v->v+" ms");
    addSlider("Step / UI settle",20,1000,5,pendingUiSettle,v->pendingUiSettle=v,v->v+" ms");
    // Stored and edited in milliseconds but shown in whole seconds: 5000 to 60000 in 1000 ms steps
    // gives 55 positions, and 30000 sits at progress 25.
    addSlider("Session timeout",5000,60000,1000,pendingSessionTimeout,v->pendingSessionTimeout=v,v->(v/1000)+" sec");
    // Speed diagnostics are shown read-only here, trimmed by importantSpeedSummary to the key
    // timing lines.
    addSection("Last purchase speed diagnostics", importantSpeedSummary(new UssdSpeedDiagnostics(this).summary()));
    addSection("Network error retry", "For an uncertain pre-submission failure, the same route may be restarted up to 4 times (5 total route attempts) before any backup is considered.");
    networkRetry=toggle("Enable Network Error Retry", pendingNetworkRetry);
    // Ranges from 0 to 4 restarts, which matches the help text's limit of five route attempts in
    // total.
    addSlider("Route restarts",0,4,1,pendingRetryAttempts,v->pendingRetryAttempts=v,String::valueOf);
    addSection("Carrier error retry", "Retries an explicitly rejected reply once inside the same live USSD session. It never multiplies into a same-route replay.");
    // Allows only 0 or 1 inline retries, so a rejected reply is retried at most once per session.
    addSlider("Maximum inline retries",0,1,1,pendingInlineRetries,v->pendingInlineRetries=v,String::valueOf);
    addSlider("Inline retry delay",100,3000,50,pendingInlineDelay,v->pendingInlineDelay=v,v->v+" ms");
    addSection("Final failed transaction retry", "");
    failureRetry=toggle("Enable Failed Transaction Retry", pendingFailureRetry);
    // Uses "second" only at exactly 1; the range starts at 1, so a delay of zero cannot be chosen
    // here.
    addSlider("Retry after",1,600,1,pendingFailureRetrySeconds,v->pendingFailureRetrySeconds=v,v->v+(v==1?" second":" seconds"));
    addSlider("Maximum retry attempts",1,10,1,pendingFailureRetryAttempts,v->pendingFailureRetryAttempts=v,String::valueOf);
    // Reset writes the defaults straight to storage without the save button, then rebuilds the
    // page so loadAdvancedValues picks them up.
    LinearLayout row=Ui.row(this); Button def=Ui.secondaryButton(this,"Reset defaults"); def.setOnClickListener(v->{settings.resetAdvancedUssdDefaults();SilentToast.makeText(this,"Reference-speed defaults restored",Toast.LENGTH_SHORT).show();renderAdvanced();});
    // The save button sits beside reset with equal weight and a 7 dp gap; only this button
    // persists the pending slider values.
    Button save=Ui.button(this,"Save settings"); save.setOnClickListener(v->saveAdvanced()); row.addView(def,new LinearLayout.LayoutParams(0,Ui.dp(this,44),1)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,44),1); lp.setMargins(Ui.dp(this,7),0,0,0); row.addView(save,lp); Ui.addMargin(row,0,12,0,0); body.addView(row);
    }

    /**
     * Keeps only lines whose trimmed text starts with one of the listed prefixes, in their
     * original order and spacing. If no line matches, the full text is returned rather than an
     * empty section, and null or blank input gives a fixed message.
     */
    private static String importantSpeedSummary(String full) {
        if (full == null || full.trim().isEmpty()) return "No measured purchase yet.";
        StringBuilder out = new StringBuilder();
        for (String line : full.split("\n")) {
            String value = line == null ? "" : line.trim();
            if (value.isEmpty()) continue;
            boolean important = value.startsWith("Transaction #")
                || value.startsWith("Payment intake")
                || value.startsWith("Pre-arm → queue claimed")
                || value.startsWith("Display ready for this attempt → dial")
                || value.startsWith("Dial → first menu")
                || value.startsWith("First menu → final submit")
                || value.startsWith("Final submit → Safaricom SMS")
                || value.startsWith("Verified app-controlled action total")
                || value.startsWith("Per-code learned profile");
            if (important) {
                if (out.length() > 0) out.append('\n');
                out.append(line);
            }
        }
        return out.length() == 0 ? full : out.toString();
    }

    /**
     * Writes every general option from the on-screen switches and field, which exist only after
     * renderGeneral has run.
     */
    private void saveGeneral() {
        settings.setMpesaSourceSim(pendingSourceSim);
        settings.setProcessReceivedMoney(receivedMoney.isChecked());
        settings.setAutoRecoverMaskedSendMoney334(maskedSendMoney334.isChecked());
        settings.setProcessTillPayments(tillPayments.isChecked());
        settings.setProcessPaybillPayments(paybillPayments.isChecked());
        settings.setMidnightRetryEnabled(midnightRetry.isChecked());
        settings.setMidnightRetryExcludedAmounts(excludedAmounts.getText().toString());
        // Cleanup has no switch on this page, so it is always turned on when general settings are
        // saved.
        settings.setMidnightCleanupEnabled(true);
        // Rescheduling after the flags are stored lets the midnight job see the new retry choice,
        // and runIfDueAsync catches up on any maintenance already due.
        MidnightScheduler.schedule(this);
        MidnightMaintenance.runIfDueAsync(this);
        // Stored before it is applied, because applyScreenAwakeSetting reads the stored value and
        // not the switch.
        settings.setKeepScreenAwake(keepScreenAwake.isChecked());
        applyScreenAwakeSetting();
        excludedAmounts.setText(settings.midnightRetryExcludedAmounts());
        SilentToast.makeText(this, "General settings saved and active", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the switches into the pending fields, persists every advanced value, then informs the
     * code that uses them.
     */
    private void saveAdvanced() {
    pendingTurboMode = turboMode != null && turboMode.isChecked();
    // Ultra turbo is saved as true only together with turbo, matching the coupling of the two
    // toggles on the page.
    pendingUltraTurboMode = pendingTurboMode && ultraTurboMode != null && ultraTurboMode.isChecked();
    pendingNetworkRetry = networkRetry.isChecked();
    settings.setUssdTurboMode(pendingTurboMode); settings.setUssdUltraTurboMode(pendingUltraTurboMode);
    settings.setUssdInitialDialDelayMs(pendingInitialDial); settings.setUssdUiSettleMs(pendingUiSettle);
    settings.setUssdSessionTimeoutMs(pendingSessionTimeout);
    settings.setNetworkErrorRetryEnabled(pendingNetworkRetry); settings.setNetworkErrorRetryAttempts(pendingRetryAttempts);
    settings.setCarrierInlineRetries(pendingInlineRetries);
    settings.setCarrierInlineRetryDelayMs(pendingInlineDelay);
    pendingFailureRetry = failureRetry.isChecked();
    settings.setFailureRetryEnabled(pendingFailureRetry);
    settings.setFailureRetrySeconds(pendingFailureRetrySeconds);
    settings.setFailureRetryAttempts(pendingFailureRetryAttempts);
    // Once storage is updated, the transaction engine reapplies the failure-retry settings, and a
    // broadcast limited by setPackage to this app tells its receivers to reload USSD timing.
    TransactionEngine.applyFailureRetrySettings(this);
    sendBroadcast(new Intent("com.brilanor.app.REFRESH_USSD_TIMING").setPackage(getPackageName()));
    SilentToast.makeText(this,"Advanced USSD settings saved",Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the stored advanced values into the pending fields; it is called from onCreate and on
     * every rebuild of the advanced page.
     */
    private void loadAdvancedValues() {
        pendingTurboMode = settings.ussdTurboMode(); pendingUltraTurboMode = settings.ussdUltraTurboMode();
        pendingInitialDial = settings.ussdInitialDialDelayMs();
        pendingUiSettle = settings.ussdUiSettleMs(); pendingSessionTimeout = settings.ussdSessionTimeoutMs();
        pendingNetworkRetry = settings.networkErrorRetryEnabled(); pendingRetryAttempts = settings.networkErrorRetryAttempts();
        pendingInlineRetries = settings.carrierInlineRetries(); pendingInlineDelay = settings.carrierInlineRetryDelayMs();
        pendingFailureRetry = settings.failureRetryEnabled(); pendingFailureRetrySeconds = settings.failureRetrySeconds();
        pendingFailureRetryAttempts = settings.failureRetryAttempts();
    }

    /**
     * Affects only this activity's window and reads storage, so it must run after any change has
     * been saved.
     */
    private void applyScreenAwakeSetting() {
        if (settings.keepScreenAwake())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Any code other than 1 or 2, including 0, reads as all SIM cards.
     */
    private String sourceSimLabel() {
        if (pendingSourceSim == 1) return "SIM 1 only";
        if (pendingSourceSim == 2) return "SIM 2 only";
        return "All SIM cards";
    }
    /**
     * Creates a switch with the given label and state, appends it to the body in page order, and
     * returns it so the caller can read it on save.
     */
    private Switch toggle(String t,boolean b){ Switch s=new Switch(this); s.setText(t); s.setTextSize(12); s.setTextColor(0xFF17211B); s.setChecked(b); s.setPadding(Ui.dp(this,3),Ui.dp(this,5),Ui.dp(this,3),Ui.dp(this,5)); body.addView(s,new LinearLayout.LayoutParams(-1,Ui.dp(this,46))); return s; }
    /**
     * A heading gets a smaller top margin when it is the body's first child, and the help text is
     * added only if it is non-blank.
     */
    private void addSection(String t,String help){ TextView tv=Ui.text(this,t,15,true); tv.setTextColor(0xFF0B6B3A); Ui.addMargin(tv,0,body.getChildCount()==0?2:12,0,0); body.addView(tv); if(help!=null&&!help.trim().isEmpty())body.addView(Ui.text(this,help,10,false)); }
    /**
     * Unlike addSection, this always adds the help line, even when it is empty.
     */
    private void addSubheading(String t,String help){ TextView tv=Ui.text(this,t,12,true); Ui.addMargin(tv,0,10,0,0); body.addView(tv); body.addView(Ui.text(this,help,10,false)); }
    // Seek bar progress counts steps from min; the listener receives the mapped value.
    private void addSlider(String label,int min,int max,int step,int value,IntValueListener l,ValueFormatter f){ LinearLayout c=Ui.card(this); LinearLayout head=Ui.row(this); head.addView(Ui.text(this,label,12,true),new LinearLayout.LayoutParams(0,Ui.dp(this,34),1)); TextView v=Ui.text(this,f.format(value),11,true); head.addView(v,new LinearLayout.LayoutParams(Ui.dp(this,86),Ui.dp(this,34))); c.addView(head); SeekBar s=new SeekBar(this); s.setMax((max-min)/step); s.setProgress((Math.max(min,Math.min(max,value))-min)/step); s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){int val=min+p*step;v.setText(f.format(val));l.onValue(val);}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}}); c.addView(s,new LinearLayout.LayoutParams(-1,Ui.dp(this,38))); Ui.addMargin(c,0,6,0,0); body.addView(c); }
    /**
     * Opens the given activity class as a separate page.
     */
    private void addPageButton(String t, Class<?> c) { Button b = Ui.secondaryButton(this, t); b.setOnClickListener(v -> startActivity(new Intent(this, c))); Ui.addMargin(b, 0, 6, 0, 0); body.addView(b, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46))); }
    /**
     * Starts another instance of this activity on the chosen section instead of re-rendering the
     * current one.
     */
    private void addSettingsPageButton(String t, String section) { Button b = Ui.secondaryButton(this, t); b.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class).putExtra("section", section))); Ui.addMargin(b, 0, 6, 0, 0); body.addView(b, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46))); }
    /**
     * Without READ_SMS it requests the permission and stops; the confirmation then comes from
     * onRequestPermissionsResult if the permission is granted.
     */
    private void requestRecovery() { if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.READ_SMS}, READ_SMS_REQUEST); return; } confirmRecovery(); }
    /**
     * The import starts only from the Recover button; Cancel closes the dialog and does nothing
     * else.
     */
    private void confirmRecovery() { new AlertDialog.Builder(this).setTitle("Recover today's missed payments?").setMessage("Only today's M-Pesa messages allowed by the selected SIM and payment-type filters will be imported. Continue only after checking that missed customers were not served manually.").setNegativeButton("Cancel", null).setPositiveButton("Recover", (d, w) -> runRecovery()).show(); }
    /**
     * The recovery callback may arrive off the UI thread, so the result dialog is posted back to
     * it, and left out when the page has been left meanwhile.
     */
    private void runRecovery() { SilentToast.makeText(this, "Checking today's allowed M-Pesa messages…", Toast.LENGTH_SHORT).show(); MpesaInboxRecovery.recoverToday(this, (imported, duplicates, ignored, error) -> runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; StringBuilder m = new StringBuilder(); m.append("Recovered: ").append(imported).append("\nAlready in Bingwa Express: ").append(duplicates).append("\nM-Pesa formats not matched: ").append(ignored); if (error != null && !error.isEmpty()) m.append("\n\nError: ").append(error); new AlertDialog.Builder(this).setTitle("M-Pesa recovery result").setMessage(m.toString()).setPositiveButton("OK", null).show(); })); }
    /**
     * Only the first grant result is checked, since a single permission is requested; a denial
     * shows a long toast and no dialog.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == READ_SMS_REQUEST) { if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) confirmRecovery(); else SilentToast.makeText(this, "SMS inbox permission is needed for recovery", Toast.LENGTH_LONG).show(); } }
    /**
     * Builds a report from live checks: the accessibility state, the active SIM count (2 or more
     * counts as ready), the stored source SIM, the subscription id for each slot and the stored UI
     * settle time.
     */
    private void readinessTest() { StringBuilder m=new StringBuilder(); m.append("Accessibility: ").append(isAccessibilityEnabled()?"READY":"NOT ENABLED"); int n=SimTools.subscriptions(this).size(); m.append("\nActive SIM cards: ").append(n).append(n>=2?" — READY":" — CHECK PHONE"); m.append("\nM-Pesa source: ").append(sourceSimLabel()); m.append("\nSIM 1 subscription: ").append(SimTools.subscriptionIdForSlot(this,1)); m.append("\nSIM 2 subscription: ").append(SimTools.subscriptionIdForSlot(this,2)); m.append("\nBalanced UI settle: ").append(settings.ussdUiSettleMs()).append(" ms"); m.append("\nFinal checks require one live low-value Safaricom purchase."); new AlertDialog.Builder(this).setTitle("Readiness test").setMessage(m.toString()).setPositiveButton("OK",null).show(); }
    /**
     * The secure setting lists the enabled services' component names; the check is a
     * case-insensitive substring match on this app's flattened service name, and a null setting
     * means no service is enabled.
     */
    private boolean isAccessibilityEnabled() { String enabled=Settings.Secure.getString(getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES); if(enabled==null)return false; ComponentName n=new ComponentName(this,UssdAccessibilityService.class); return enabled.toLowerCase(Locale.ROOT).contains(n.flattenToString().toLowerCase(Locale.ROOT)); }}
