/*
 * Builds, entirely in code, a form for creating or editing one offer: name, price, commission, an
 * optional daily Special window, and up to three USSD routes (main plus two backups), each with a
 * SIM slot, an ON/OFF switch, a timer, a borrow target and a code source. The original* fields
 * hold the values last loaded or saved, and hasUnsavedChanges compares the live widgets against
 * them, so save, calibration and verification go through a confirmation only when something
 * differs. saveOffer writes the offer through AppDatabase, drops stale calibration, updates the
 * admin BE code bindings and stops runtime work for the offer. renderRouteStates rebuilds the
 * per-route status rows from a fresh database read. Each row leads either to a local check of an
 * admin calibration package or to a live USSD calibration, which hands off to the session store,
 * the watchdog and the processor service.
 */
package com.brilanor.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanor.app.core.AdminBeCodeBindingStore;
import com.brilanor.app.core.BeCodeCatalog;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.core.MenuMatcher;
import com.brilanor.app.core.SessionWatchdog;
import com.brilanor.app.core.SilentToast;
import com.brilanor.app.core.SimTools;
import com.brilanor.app.core.SpecialOfferSchedulePolicy;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.core.UssdTemplate;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.service.TransactionProcessorService;
import com.brilanor.app.service.UssdAccessibilityService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Route index 0 is Main, 1 is Backup 1 and 2 is Backup 2 everywhere in this class, and every
 * per-route array has length 3 and is indexed that way.
 */
public class OfferEditorActivity extends Activity {
    private AppDatabase db; private Offer offer;
    private EditText name, price, commission, main, backup1, backup2;
    private LinearLayout backup1Box, backup2Box, routeStates;
    private Button addBackup;
    private Spinner sim, backup1Sim, backup2Sim;
    private Switch mainBorrow, backup1Borrow, backup2Borrow;
    /**
     * Per-route runtime ON/OFF switches. The status rows read these live instead of the stored
     * flag, so toggling one shows up before the offer is saved.
     */
    private final Switch[] routeEnabled = new Switch[3];
    /**
     * The original* arrays and fields are snapshots taken in onCreate and refreshed after each
     * save or backup removal. hasUnsavedChanges compares widgets to them, and
     * refreshRemoteVerificationState uses the three code snapshots to tell untouched fields from
     * edited ones.
     */
    private final boolean[] originalRouteEnabled = new boolean[3];
    private final Switch[] timerEnabled = new Switch[3];
    private final EditText[] timerTime = new EditText[3];
    private final Spinner[] timerPeriod = new Spinner[3];
    private final boolean[] originalTimerEnabled = new boolean[3];
    private final int[] originalTimerMinutes = new int[3];
    /**
     * Working borrow target per route, where 0 means none. The picker writes here, and save copies
     * these ids into the offer even when the borrow switch is off. originalBorrowOfferIds is the
     * copy taken at load or save.
     */
    private final long[] selectedBorrowOfferIds = new long[3];
    private final long[] originalBorrowOfferIds = new long[3];
    private final LinearLayout[] borrowChoiceBoxes = new LinearLayout[3];
    private final TextView[] borrowSelectedLabels = new TextView[3];
    private String originalName = "", originalMain = "", originalBackup1 = "", originalBackup2 = "";
    private double originalPrice = 0.0, originalCommission = 0.0;
    private int originalMainSim = 1, originalBackup1Sim = 1, originalBackup2Sim = 1;
    private boolean originalMainBorrow = false, originalBackup1Borrow = false, originalBackup2Borrow = false;
    /**
     * Set just before a calibration dial. onResume clears it once the session store reports no
     * pending USSD mode.
     */
    private boolean startingCalibration = false;
    private int originalSpecialOnMinutes;
    private int originalSpecialOffMinutes;
    private Spinner specialOnPeriod, specialOffPeriod;
    private EditText specialOnTime, specialOffTime;
    private boolean editAbortRequested = false;
    /**
     * False while build() runs and while refreshRemoteVerificationState rewrites route fields. The
     * route-code watcher ignores changes in that time, so setting the text from code does not mark
     * a route as manual.
     */
    private boolean uiReady = false;
    // Per-route BE code chosen in this editor, or a manual source choice.
    private final JSONObject[] selectedAdminBeCodes = new JSONObject[3];
    /**
     * True after the user taps Manual, or types a code that matches neither the chosen BE code nor
     * the saved code. On save it clears that route's admin binding and is then reset.
     */
    private final boolean[] manualSourceSelected = new boolean[3];

    /**
     * Keeps onStart from registering twice and lets onStop unregister only what was registered.
     */
    private boolean dataReceiverRegistered = false;
    /** Picks up stored offer changes while this editor is open. */
    private final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refreshRemoteVerificationState(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); db = AppDatabase.get(this);
        // A missing or non-positive "offer_id" means a new offer. An id whose row no longer exists
        // also falls through to a blank new offer.
        long id = getIntent().getLongExtra("offer_id", 0); offer = id > 0 ? db.getOffer(id) : null;
        // New offers take their tier from the intent, defaulting to NORMAL. NORMAL and SPECIAL are
        // forced to DATA, and other tiers use the intent category, with DATA again when it is
        // missing. Example: ADVANCED with SMS keeps SMS, but SPECIAL with SMS becomes DATA.
        if (offer == null) { offer = new Offer(); offer.tier = getIntent().getStringExtra("tier") == null ? "NORMAL" : getIntent().getStringExtra("tier"); offer.category = "NORMAL".equals(offer.tier) || "SPECIAL".equals(offer.tier) ? "DATA" : getIntent().getStringExtra("category"); if (offer.category == null) offer.category = "DATA"; }
        originalName = offer.name == null ? "" : offer.name;
        originalPrice = offer.price;
        originalCommission = offer.commission;
        originalSpecialOnMinutes = offer.specialOnMinutes;
        originalSpecialOffMinutes = offer.specialOffMinutes;
        originalMain = offer.mainUssd; originalBackup1 = offer.backup1Ussd; originalBackup2 = offer.backup2Ussd;
        // Snapshots are taken before build() so the form starts out with no unsaved changes.
        originalMainSim = offer.routeSimSlot(0); originalBackup1Sim = offer.routeSimSlot(1); originalBackup2Sim = offer.routeSimSlot(2);
        originalMainBorrow = offer.mainBorrow; originalBackup1Borrow = offer.backup1Borrow; originalBackup2Borrow = offer.backup2Borrow;
        for (int i = 0; i <= 2; i++) {
            originalRouteEnabled[i] = offer.routeEnabled(i); originalTimerEnabled[i] = offer.routeTimerEnabled(i); originalTimerMinutes[i] = offer.routeTimerMinutes(i);
        }
        selectedBorrowOfferIds[0] = offer.mainBorrowOfferId; selectedBorrowOfferIds[1] = offer.backup1BorrowOfferId; selectedBorrowOfferIds[2] = offer.backup2BorrowOfferId;
        // Copied so that later picks in the borrow dialog differ from the snapshot and count as
        // unsaved.
        System.arraycopy(selectedBorrowOfferIds, 0, originalBorrowOfferIds, 0, selectedBorrowOfferIds.length);
        build();
        // Starts a background catalog sync so the BE Codes dialogs have data by the time they are
        // opened.
        BeCodeCatalog.refreshAsync(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // A session-store mode of "NONE" means no USSD session is pending, and only then is the
        // calibration-start flag dropped.
        boolean notStillStartingCall = "NONE".equals(new UssdSessionStore(this).mode());
        if (startingCalibration && notStillStartingCall) startingCalibration = false;
        // Also picks up training written by the calibration flow while the user was in the dialer
        // or in Settings.
        refreshRemoteVerificationState();
    }

    @Override protected void onStart() {
        super.onStart();
        if (!dataReceiverRegistered) {
            IntentFilter f = new IntentFilter("com.brilanor.app.DATA_CHANGED");
            // From API 33 a runtime receiver must declare whether it is exported.
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(dataChangedReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(dataChangedReceiver, f);
            dataReceiverRegistered = true;
        }
    }

    @Override protected void onStop() {
        if (dataReceiverRegistered) {
            // Any error from unregistering is ignored, and the flag is still reset so the next
            // onStart registers again.
            try { unregisterReceiver(dataChangedReceiver); } catch (Throwable ignored) {}
            dataReceiverRegistered = false;
        }
        super.onStop();
    }

    /**
     * Reloads the stored offer and takes over stored route codes for fields the user
     * has not edited since they were loaded.
     */
    private void refreshRemoteVerificationState() {
        // Only offers already stored can be reloaded. For new offers this only redraws the status
        // rows.
        if (db != null && offer != null && offer.id > 0) {
            Offer stored = db.getOffer(offer.id);
            if (stored != null) {
                boolean oldUiReady = uiReady;
                // Blocks the route-code watcher during the setText calls below. The old value is
                // restored in finally even if a comparison throws.
                uiReady = false;
                try {
                    // A field is replaced only if its text still equals the value loaded last (the
                    // user has not edited it) and the stored code differs. The snapshot then
                    // advances so the field does not read as unsaved. Example: loaded "*1#",
                    // stored now "*2#", field untouched, so the field becomes "*2#". If the user
                    // had typed "*3#", it is left alone.
                    if (main != null && value(main).equals(originalMain) && !stored.mainUssd.equals(originalMain)) {
                        main.setText(stored.mainUssd); main.setSelection(main.length());
                        originalMain = stored.mainUssd; manualSourceSelected[0] = false; selectedAdminBeCodes[0] = null;
                    }
                    if (backup1 != null && value(backup1).equals(originalBackup1) && !stored.backup1Ussd.equals(originalBackup1)) {
                        backup1.setText(stored.backup1Ussd); backup1.setSelection(backup1.length());
                        originalBackup1 = stored.backup1Ussd; manualSourceSelected[1] = false; selectedAdminBeCodes[1] = null;
                    }
                    if (backup2 != null && value(backup2).equals(originalBackup2) && !stored.backup2Ussd.equals(originalBackup2)) {
                        backup2.setText(stored.backup2Ussd); backup2.setSelection(backup2.length());
                        originalBackup2 = stored.backup2Ussd; manualSourceSelected[2] = false; selectedAdminBeCodes[2] = null;
                    }
                    // Name, price and the other widgets are not touched. Only the backing offer is
                    // replaced, so later reads see stored training and flags.
                    offer = stored;
                } finally { uiReady = oldUiReady; }
            }
        }
        // Runs for new offers too, drawing rows from the form alone.
        renderRouteStates();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus after a dialer or Settings screen redraws the rows, because training or
        // bindings may have been stored meanwhile.
        if (hasFocus) renderRouteStates();
    }

    /**
     * Plain tier string checks. A null tier counts as neither.
     */
    private boolean isAdvanced(){ return "ADVANCED".equals(offer.tier); }
    private boolean isSpecial() { return "SPECIAL".equals(offer.tier); }

    /**
     * Order matters here. routeStates must exist before renderRouteStates runs, installEditGuards
     * needs every widget to exist, and uiReady turns true only at the end, so the initial setText
     * calls are never taken as user edits.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6);
        Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, offer.id > 0 ? "Edit offer" : "Add offer"), new LinearLayout.LayoutParams(-1, Ui.dp(this,46)));
        ScrollView sv = new ScrollView(this); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,9),0,Ui.dp(this,9),Ui.dp(this,13));
        box.addView(Ui.text(this, offer.tier + " • " + offer.category, 11, true));
        name = addField(box, "Internal offer name (display only)", offer.name, false);
        // money() returns an empty string for a zero price, so a new offer starts with empty price
        // and commission fields.
        price = addField(box, "Customer payment amount", money(offer.price), true);
        commission = addField(box, "Commission earned", money(offer.commission), true);

        // Only Special offers show the daily Time ON/OFF controls.
        if (isSpecial()) {
            addSpecialScheduleSection(box);
        }
        TextView label = Ui.text(this,"Main USSD SIM card", 11, true); Ui.addMargin(label,0,7,0,2); box.addView(label);
        // SIM slots are 1-based and spinner positions 0-based, so slot 2 selects position 1. The
        // max() keeps a slot of 0 from giving position -1.
        sim = new Spinner(this); sim.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"SIM 1","SIM 2"})); sim.setSelection(Math.max(0, offer.routeSimSlot(0)-1)); box.addView(sim, new LinearLayout.LayoutParams(-1,Ui.dp(this,45)));
        main = routeField(box, "Main USSD", offer.mainUssd); addRouteRuntimeSwitch(box, 0, "Main USSD"); addTimerSection(box, 0, "Main"); addBorrowSection(box,0,"Main",offer.mainBorrow);
        // routeBox returns the block with its EditText as the view tag, which is how the field is
        // fetched here. The block starts hidden when no backup code is stored.
        backup1 = (EditText) (backup1Box = routeBox("Backup USSD 1", offer.backup1Ussd, 1)).getTag(); backup1Box.setVisibility(offer.backup1Ussd.isEmpty()?View.GONE:View.VISIBLE); box.addView(backup1Box);
        backup2 = (EditText) (backup2Box = routeBox("Backup USSD 2", offer.backup2Ussd, 2)).getTag(); backup2Box.setVisibility(offer.backup2Ussd.isEmpty()?View.GONE:View.VISIBLE); box.addView(backup2Box);
        addBackup = Ui.secondaryButton(this,"+ Add backup USSD"); addBackup.setVisibility(View.VISIBLE);
        // Each tap reveals Backup 1 first and then Backup 2. A third tap only shows the limit
        // toast.
        addBackup.setOnClickListener(v -> {
            if (backup1Box.getVisibility()==View.GONE) backup1Box.setVisibility(View.VISIBLE);
            else if (backup2Box.getVisibility()==View.GONE) backup2Box.setVisibility(View.VISIBLE);
            else SilentToast.makeText(this,"Maximum is Main + Backup 1 + Backup 2",Toast.LENGTH_SHORT).show();
            onUserEditedOffer();
            renderRouteStates();
        });
        box.addView(addBackup,new LinearLayout.LayoutParams(-1,Ui.dp(this,39))); routeStates = new LinearLayout(this); routeStates.setOrientation(LinearLayout.VERTICAL); Ui.addMargin(routeStates,0,8,0,3); box.addView(routeStates);
        // The confirmation dialog is skipped only for a stored offer with no changes.
        // saveAndPromptTraining then saves and asks for calibration or verification.
        Button save = Ui.button(this,"Save offer"); save.setOnClickListener(v -> confirmOfferChanges(this::saveAndPromptTraining)); Ui.addMargin(save,0,8,0,0); box.addView(save,new LinearLayout.LayoutParams(-1,Ui.dp(this,43)));
        // Delete is offered only for offers that already exist in the database.
        if (offer.id > 0) { Button del = Ui.dangerButton(this,"Delete offer"); del.setOnClickListener(v -> confirmDeleteOffer()); Ui.addMargin(del,0,7,0,0); box.addView(del,new LinearLayout.LayoutParams(-1,Ui.dp(this,41))); }
        // Height 0 with weight 1 lets the scroll view fill all the space below the top bar.
        sv.addView(box); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
        renderRouteStates();
        installEditGuards();
        uiReady = true;
    }

    /**
     * Adds a bold label and an EditText prefilled with v that reuses the label as its hint.
     * decimal fields get a number keyboard that allows a decimal point.
     */
    private EditText addField(LinearLayout box,String t,String v,boolean decimal){TextView label=Ui.text(this,t,11,true);Ui.addMargin(label,0,7,0,2);box.addView(label);EditText e=Ui.edit(this,t);e.setText(v);if(decimal)e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);box.addView(e,new LinearLayout.LayoutParams(-1,Ui.dp(this,43)));return e;}

    /**
     * Main route field plus its Manual/BE Codes row. title is used again in the toast shown after
     * a BE code is picked.
     */
    private EditText routeField(LinearLayout box,String title,String v){TextView label=Ui.text(this,title,11,true);Ui.addMargin(label,0,8,0,2);box.addView(label);EditText e=Ui.edit(this,"Example: *456*1*98*12*1*n*1*1#");e.setText(v);box.addView(e,new LinearLayout.LayoutParams(-1,Ui.dp(this,43)));addCodeSourceRow(box,e,title);return e;}

    /**
     * Adds the two code-source buttons under a route field. Manual drops any chosen BE code and
     * flags the route manual, and BE Codes syncs the catalog and then opens the category list for
     * the same field.
     */
    private void addCodeSourceRow(LinearLayout box,EditText target,String label){
        LinearLayout row=Ui.row(this);
        Button manual=Ui.secondaryButton(this,"Manual");
        manual.setOnClickListener(v->{
            // The route comes from which EditText this row belongs to, compared by identity.
            int r=routeForTarget(target);selectedAdminBeCodes[r]=null;manualSourceSelected[r]=true;
            target.requestFocus();target.setSelection(target.getText().length());renderRouteStates();
        });
        row.addView(manual,new LinearLayout.LayoutParams(0,Ui.dp(this,36),1));
        Button codes=Ui.secondaryButton(this,"BE Codes");
        codes.setOnClickListener(v->{
            // The button is disabled during the sync so repeated taps do not start parallel
            // refreshes. The callback turns it back on.
            codes.setEnabled(false);codes.setText("Syncing…");
            BeCodeCatalog.refreshLatestAsync(this,() -> {
                // If the activity is finishing or destroyed when the sync returns, nothing is
                // shown.
                if (isFinishing() || isDestroyed()) return;
                codes.setEnabled(true);codes.setText("BE Codes");showBeCodeCategories(target,label);
            });
        });
        LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(0,Ui.dp(this,36),1);blp.setMargins(Ui.dp(this,5),0,0,0);row.addView(codes,blp);
        Ui.addMargin(row,0,4,0,0);box.addView(row);
    }
    private void showBeCodeCategories(EditText target,String label){
        org.json.JSONArray items=BeCodeCatalog.categories(this);
        // With no categories stored, a background refresh is started and the user is told to
        // retry, and no list opens.
        if(items.length()==0){BeCodeCatalog.refreshAsync(this);new android.app.AlertDialog.Builder(this).setTitle("BE Codes").setMessage("No BE Codes have synced to this account yet. Connect to the Internet, then open BE Codes again.").setPositiveButton("OK",null).show();return;}
        // Each entry reads "root — name". When the name is missing it defaults to the root, and
        // then only the root is shown. Example: root "X", name "Data" gives "X — Data", and root
        // "X" alone gives "X". A null entry shows an empty line.
        String[] names=new String[items.length()];for(int i=0;i<items.length();i++){org.json.JSONObject o=items.optJSONObject(i);String root=o==null?"":o.optString("rootCode","");String cat=o==null?"":o.optString("name",root);names[i]=cat.equals(root)?root:(root+" — "+cat);}
        new android.app.AlertDialog.Builder(this).setTitle("BE Codes category").setItems(names,(d,w)->{org.json.JSONObject o=items.optJSONObject(w);if(o!=null)showBeCodes(target,label,o);}).setNegativeButton("CANCEL",null).show();
    }
    private void showBeCodes(EditText target,String label,org.json.JSONObject category){
        // Codes are looked up by the category's id, which is 0 when the id is absent.
        org.json.JSONArray items=BeCodeCatalog.codesFor(this,category.optLong("id",0));
        if(items.length()==0){new android.app.AlertDialog.Builder(this).setTitle(category.optString("rootCode","BE Codes")).setMessage("No active codes are available in this category.").setPositiveButton("OK",null).show();return;}
        String[] names=new String[items.length()];
        // Each entry shows name and template on two lines. Whether the code is really calibrated
        // is checked only when an entry is tapped.
        for(int i=0;i<items.length();i++){org.json.JSONObject o=items.optJSONObject(i);names[i]=o==null?"":("✓ "+o.optString("name","BE code")+"\n"+o.optString("ussdTemplate","")+"  • Admin calibrated");}
        new android.app.AlertDialog.Builder(this).setTitle(category.optString("rootCode","BE Codes")).setItems(names,(d,w)->{
            org.json.JSONObject o=items.optJSONObject(w);
            if(o==null)return;
            String template=o.optString("ussdTemplate","");
            if(template.isEmpty())return;
            int r=routeForTarget(target);
            // A code is accepted only if it is flagged calibrated and its snapshots are not blank.
            // Otherwise the field is left unchanged.
            if(!o.optBoolean("calibrated",false)||o.optString("calibrationSnapshots","").trim().isEmpty()){
                SilentToast.makeText(this,"This BE code has no complete admin calibration yet.",Toast.LENGTH_LONG).show();
                return;
            }
            // Clears the manual flag and keeps the JSON for binding at save time before filling
            // the field. Since the new text equals the chosen template, the route watcher leaves
            // the route non-manual.
            manualSourceSelected[r]=false;selectedAdminBeCodes[r]=o;target.setText(template);target.setSelection(template.length());
            // Drops the in-memory training so the row does not show the old code's calibration as
            // current.
            clearTrainingInMemory(r);
            onUserEditedOffer();renderRouteStates();
            SilentToast.makeText(this,"Admin-calibrated BE code selected for "+label+". Verify is ready now and checks the admin-sent menu locally — it will not dial USSD.",Toast.LENGTH_LONG).show();
        }).setNegativeButton("BACK",(d,w)->showBeCodeCategories(target,label)).show();
    }
    /**
     * Any field other than the two backup fields maps to Main.
     */
    private int routeForTarget(EditText target){return target==backup1?1:(target==backup2?2:0);}

    /**
     * Builds Time ON and Time OFF rows, each with an hh:mm field and an AM/PM spinner filled from
     * the offer's minutes since midnight. saveOffer and hasUnsavedChanges read them back through
     * clockMinutesFromUi. The last line shows the stored window as text from
     * SpecialOfferSchedulePolicy.
     */
    private void addSpecialScheduleSection(LinearLayout parent) {
        TextView title = Ui.text(this, "Special daily priority time", 12, true);
        title.setTextColor(0xFF0B6B3A);
        Ui.addMargin(title, 0, 8, 0, 2);
        parent.addView(title);

        // 12-hour clock: hours 1..12 plus an AM/PM choice.
        parent.addView(Ui.text(this, "Time ON", 10, true));
        LinearLayout onRow = Ui.row(this);
        specialOnTime = Ui.edit(this, "hh:mm");
        specialOnTime.setSingleLine(true);
        specialOnTime.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        // Only the 12-hour clock goes in the text field. AM/PM is carried by the spinner created
        // next.
        specialOnTime.setText(formatTimerClock(offer.specialOnMinutes));
        specialOnTime.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        onRow.addView(specialOnTime, new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1));
        specialOnPeriod = amPmSpinner(offer.specialOnMinutes);
        LinearLayout.LayoutParams onP = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), .55f);
        onP.setMargins(Ui.dp(this, 5), 0, 0, 0); onRow.addView(specialOnPeriod, onP);
        parent.addView(onRow);

        TextView offTitle = Ui.text(this, "Time OFF", 10, true);
        Ui.addMargin(offTitle, 0, 5, 0, 0); parent.addView(offTitle);
        LinearLayout offRow = Ui.row(this);
        specialOffTime = Ui.edit(this, "hh:mm");
        specialOffTime.setSingleLine(true);
        specialOffTime.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        specialOffTime.setText(formatTimerClock(offer.specialOffMinutes));
        specialOffTime.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        offRow.addView(specialOffTime, new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1));
        specialOffPeriod = amPmSpinner(offer.specialOffMinutes);
        LinearLayout.LayoutParams offP = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), .55f);
        offP.setMargins(Ui.dp(this, 5), 0, 0, 0); offRow.addView(specialOffPeriod, offP);
        parent.addView(offRow);

        TextView info = Ui.text(this, "Saved window: " + SpecialOfferSchedulePolicy.windowText(offer), 10, true);
        info.setTextColor(0xFF60706A);
        Ui.addMargin(info, 0, 3, 0, 4); parent.addView(info);
    }

    /**
     * PM (position 1) is chosen at 720 minutes (noon) or later. Example: 780 minutes shows "01:00"
     * with PM.
     */
    private Spinner amPmSpinner(int selectedMinutes) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"AM","PM"}));
        spinner.setSelection(selectedMinutes >= 12 * 60 ? 1 : 0);
        return spinner;
    }

    /**
     * Returns minutes since midnight, or -1 on bad input, with a toast only when showError is set.
     * hour % 12 turns 12 into 0 and PM adds 12. Examples: "12:30" AM gives 30, "12:30" PM gives
     * 750, and "04:00" PM gives 960.
     */
    private int clockMinutesFromUi(EditText field, Spinner period, String label, boolean showError) {
        // Limit -1 keeps trailing empty parts, so "4:00:" splits into three parts and is rejected
        // instead of being read as 4:00.
        String[] parts = value(field).split(":", -1);
        int hour;
        int minute;
        try {
            if (parts.length != 2) throw new NumberFormatException();
            hour = Integer.parseInt(parts[0].trim());
            minute = Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            if (showError) SilentToast.makeText(this, label + " must be like 04:00", Toast.LENGTH_LONG).show();
            return -1;
        }
        if (hour < 1 || hour > 12 || minute < 0 || minute > 59) {
            if (showError) SilentToast.makeText(this, label + " must use hour 1-12 and minute 00-59", Toast.LENGTH_LONG).show();
            return -1;
        }
        // A null spinner counts as AM.
        boolean pm = period != null && period.getSelectedItemPosition() == 1;
        int hour24 = pm ? (hour % 12) + 12 : (hour % 12);
        return hour24 * 60 + minute;
    }

    /**
     * Adds a route's ON/OFF switch. Toggling it redraws the rows at once, because routeActionRow
     * reads the switch and not the stored flag.
     */
    private void addRouteRuntimeSwitch(LinearLayout box, int route, String label) {
        Switch enabled = new Switch(this);
        enabled.setText(label + " ON/OFF");
        enabled.setTextSize(10);
        enabled.setChecked(offer.routeEnabled(route));
        enabled.setPadding(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        routeEnabled[route] = enabled;
        enabled.setOnCheckedChangeListener((b, on) -> {
            onUserEditedOffer();
            renderRouteStates();
        });
        Ui.addMargin(enabled, 0, 4, 0, 1);
        box.addView(enabled, new LinearLayout.LayoutParams(-1, Ui.dp(this, 40)));
    }

    /**
     * Adds a route's timer switch, hh:mm field and AM/PM spinner. The time and period are disabled
     * and dimmed while the switch is off. timerMinutesFromUi reads them back.
     */
    private void addTimerSection(LinearLayout box, int route, String label) {
        TextView title = Ui.text(this, label + " timed switching", 10, true);
        Ui.addMargin(title, 0, 5, 0, 1);
        box.addView(title);

        LinearLayout row = Ui.row(this);
        Switch enabled = new Switch(this);
        enabled.setText("ON/OFF");
        enabled.setTextSize(10);
        enabled.setChecked(offer.routeTimerEnabled(route));
        enabled.setPadding(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        timerEnabled[route] = enabled;
        row.addView(enabled, new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1.05f));

        EditText time = Ui.edit(this, "hh:mm");
        time.setSingleLine(true);
        time.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        time.setText(formatTimerClock(offer.routeTimerMinutes(route)));
        time.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        timerTime[route] = time;
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), .9f);
        tp.setMargins(Ui.dp(this, 5), 0, 0, 0);
        row.addView(time, tp);

        Spinner period = new Spinner(this);
        period.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"AM","PM"}));
        period.setSelection(offer.routeTimerMinutes(route) >= 12*60 ? 1 : 0);
        timerPeriod[route] = period;
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), .7f);
        pp.setMargins(Ui.dp(this, 5), 0, 0, 0);
        row.addView(period, pp);
        box.addView(row);
        // Applies the initial enabled look before the listener is attached.
        setTimerControlsEnabled(route, enabled.isChecked());
        enabled.setOnCheckedChangeListener((b, on) -> {
            setTimerControlsEnabled(route, on);
            onUserEditedOffer();
        });
    }

    /**
     * Null checks let this run for a route whose timer widgets were never built.
     */
    private void setTimerControlsEnabled(int route, boolean on) {
        if (timerTime[route] != null) { timerTime[route].setEnabled(on); timerTime[route].setAlpha(on ? 1f : .45f); }
        if (timerPeriod[route] != null) { timerPeriod[route].setEnabled(on); timerPeriod[route].setAlpha(on ? 1f : .45f); }
    }

    /**
     * Clamps to 0..1439 and converts to 12-hour text, so hours 0 and 12 both show as 12. Examples:
     * 0 gives "12:00", 750 gives "12:30", 1439 gives "11:59", and 2000 is clamped to "11:59".
     */
    private static String formatTimerClock(int minutes) {
        int safe = Math.max(0, Math.min(23*60+59, minutes));
        int h24 = safe / 60, m = safe % 60;
        int h12 = h24 % 12; if (h12 == 0) h12 = 12;
        return String.format(java.util.Locale.US, "%02d:%02d", h12, m);
    }

    /**
     * Same parsing and range rules as clockMinutesFromUi, applied to one route's timer widgets,
     * with -1 for invalid text. Example: "07:15" with PM gives 19*60+15 = 1155.
     */
    private int timerMinutesFromUi(int route, boolean showInvalid) {
        String value = value(timerTime[route]);
        String[] parts = value.split(":", -1);
        int h;
        int m;
        try {
            if (parts.length != 2) throw new NumberFormatException();
            h = Integer.parseInt(parts[0].trim());
            m = Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            if (showInvalid) SilentToast.makeText(this, routeLabel(route) + " time must be like 04:00", Toast.LENGTH_LONG).show();
            return -1;
        }
        if (h < 1 || h > 12 || m < 0 || m > 59) {
            if (showInvalid) SilentToast.makeText(this, routeLabel(route) + " time must use hour 1-12 and minute 00-59", Toast.LENGTH_LONG).show();
            return -1;
        }
        int adjusted = h % 12;
        boolean pm = timerPeriod[route] != null && timerPeriod[route].getSelectedItemPosition() == 1;
        if (pm) adjusted += 12;
        return adjusted * 60 + m;
    }

    /**
     * Built from the stored offer, not the widgets, so the row keeps showing the saved timer until
     * the next save.
     */
    private String timerStateText(int route) {
        if (!offer.routeTimerEnabled(route)) return "Timer OFF";
        int minutes = offer.routeTimerMinutes(route);
        return "Timer ON " + formatTimerClock(minutes) + (minutes >= 12*60 ? " PM" : " AM");
    }

    /**
     * The slot is clamped to 1..2 before becoming a position, so slot 0 selects SIM 1 and slot 3
     * selects SIM 2.
     */
    private Spinner simSpinner(int selected){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"SIM 1","SIM 2"}));s.setSelection(Math.max(0,Math.min(1,selected-1)));return s;}
    private Switch borrowSwitch(String t,boolean checked){Switch s=new Switch(this);s.setText(t);s.setTextSize(11);s.setChecked(checked);s.setPadding(Ui.dp(this,5),0,Ui.dp(this,5),0);return s;}
    /**
     * Special offers get no borrow controls: the route's switch field is left null and its
     * selected id set to 0, so save and comparisons see borrow as off. Other tiers get a switch
     * plus a box with Normal/Advanced pickers and a label, and the box shows only while the switch
     * is on.
     */
    private void addBorrowSection(LinearLayout box,int route,String title,boolean checked){
        if(isSpecial()){if(route==0)mainBorrow=null;else if(route==1)backup1Borrow=null;else backup2Borrow=null;selectedBorrowOfferIds[route]=0;return;}
        Switch s=borrowSwitch("Borrow selected offer if "+title+" fails",checked);if(route==0)mainBorrow=s;else if(route==1)backup1Borrow=s;else backup2Borrow=s;box.addView(s,new LinearLayout.LayoutParams(-1,Ui.dp(this,42)));
        LinearLayout choices=new LinearLayout(this);choices.setOrientation(LinearLayout.VERTICAL);choices.setPadding(Ui.dp(this,4),0,Ui.dp(this,4),Ui.dp(this,5));
        LinearLayout row=Ui.row(this);Button normal=Ui.secondaryButton(this,"Normal offers");Button advanced=Ui.secondaryButton(this,"Advanced offers");
        normal.setOnClickListener(v->showBorrowOffers(route,"NORMAL",null));advanced.setOnClickListener(v->showBorrowAdvancedCategories(route));
        row.addView(normal,new LinearLayout.LayoutParams(0,Ui.dp(this,38),1));LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(0,Ui.dp(this,38),1);ap.setMargins(Ui.dp(this,6),0,0,0);row.addView(advanced,ap);
        choices.addView(row);TextView selected=Ui.text(this,"",10,true);selected.setTextColor(0xFF0B6B3A);selected.setPadding(Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,2));choices.addView(selected,new LinearLayout.LayoutParams(-1,-2));
        borrowChoiceBoxes[route]=choices;borrowSelectedLabels[route]=selected;box.addView(choices,new LinearLayout.LayoutParams(-1,-2));
        updateBorrowSelectionLabel(route);choices.setVisibility(checked?View.VISIBLE:View.GONE);
        // Turning the switch off hides the choices but keeps the selected id.
        s.setOnCheckedChangeListener((b,on)->{choices.setVisibility(on?View.VISIBLE:View.GONE);updateBorrowSelectionLabel(route);onUserEditedOffer();});
    }
    /**
     * Shows three category buttons inside a dialog. The one-element holder lets each button's
     * lambda dismiss that dialog before opening the offer list.
     */
    private void showBorrowAdvancedCategories(int route){
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(Ui.dp(this,10),Ui.dp(this,4),Ui.dp(this,10),Ui.dp(this,4));
        box.addView(Ui.text(this,"Choose Advanced category",12,true));LinearLayout row=Ui.row(this);String[] categories={"DATA","MINUTES","SMS"};final android.app.AlertDialog[] holder=new android.app.AlertDialog[1];
        holder[0]=new android.app.AlertDialog.Builder(this).setTitle("Advanced offers").setView(box).setNegativeButton("CANCEL",null).create();
        // Labels keep the first letter and lowercase the rest, so "MINUTES" shows as "Minutes".
        for(int i=0;i<3;i++){String c=categories[i];Button b=Ui.secondaryButton(this,c.substring(0,1)+c.substring(1).toLowerCase(Locale.ROOT));b.setOnClickListener(v->{holder[0].dismiss();showBorrowOffers(route,"ADVANCED",c);});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,40),1);if(i>0)lp.setMargins(Ui.dp(this,5),0,0,0);row.addView(b,lp);}
        Ui.addMargin(row,0,7,0,0);box.addView(row);holder[0].show();
    }
    private void showBorrowOffers(int route,String tier,String category){
        // Normal offers are listed without a category filter, and Advanced offers by the chosen
        // category.
        List<Offer> all=db.listOffersForManagement(tier,"NORMAL".equals(tier)?null:category);ArrayList<Offer> candidates=new ArrayList<>();
        // Skips null rows and the offer being edited, so a stored offer cannot pick itself. A new
        // offer (id 0) excludes nothing.
        for(Offer o:all){if(o==null||(offer!=null&&offer.id>0&&o.id==offer.id))continue;candidates.add(o);}
        if(candidates.isEmpty()){SilentToast.makeText(this,"No "+("NORMAL".equals(tier)?"Normal":category.toLowerCase(Locale.ROOT))+" offers are available to select",Toast.LENGTH_LONG).show();return;}
        // Advanced entries add their category and inactive ones add " • OFF". Inactive offers can
        // still be chosen.
        String[] labels=new String[candidates.size()];for(int i=0;i<candidates.size();i++){Offer o=candidates.get(i);labels[i]=o.name+"  •  KSh "+money(o.price)+("ADVANCED".equals(o.tier)?"  •  "+o.category:"")+(!o.active?"  •  OFF":"");}
        String title="NORMAL".equals(tier)?"Select Normal offer to borrow":"Select "+category.substring(0,1)+category.substring(1).toLowerCase(Locale.ROOT)+" offer to borrow";
        // Only the id for this route changes. The borrow switch and the stored offer are untouched
        // until save.
        new android.app.AlertDialog.Builder(this).setTitle(title).setItems(labels,(d,w)->{Offer o=candidates.get(w);selectedBorrowOfferIds[route]=o.id;updateBorrowSelectionLabel(route);onUserEditedOffer();}).setNegativeButton("CANCEL",null).show();
    }
    /**
     * Three states: no selection (id 0 or less), a missing row, or the target's details. The text
     * turns red when the target is missing or inactive.
     */
    private void updateBorrowSelectionLabel(int route){
        TextView label=borrowSelectedLabels[route];if(label==null)return;long id=selectedBorrowOfferIds[route];
        if(id<=0){label.setText("Selected borrowed offer: NONE — choose Normal or Advanced");label.setTextColor(0xFF9A2D22);return;}
        Offer o=db.getOffer(id);if(o==null){label.setText("Selected borrowed offer: unavailable/deleted — choose another");label.setTextColor(0xFF9A2D22);return;}
        label.setText("Selected borrowed offer: "+o.tier+("ADVANCED".equals(o.tier)?" • "+o.category:"")+" • "+o.name+" • KSh "+money(o.price)+(!o.active?" • OFF":""));label.setTextColor(o.active?0xFF0B6B3A:0xFF9A2D22);
    }
    /**
     * validateBorrowSelection passes whenever borrow is off. Otherwise it needs a positive id, not
     * the offer's own id, and a row that still exists, and it shows a toast naming the failing
     * rule.
     */
    private void refreshAllBorrowLabels(){for(int i=0;i<=2;i++)updateBorrowSelectionLabel(i);}    private boolean validateBorrowSelection(int route,boolean on){if(!on)return true;long id=selectedBorrowOfferIds[route];if(id<=0){SilentToast.makeText(this,"Choose the exact offer to borrow for "+routeLabel(route),Toast.LENGTH_LONG).show();return false;}if(offer!=null&&offer.id>0&&id==offer.id){SilentToast.makeText(this,"An offer cannot borrow itself. Choose another offer for "+routeLabel(route),Toast.LENGTH_LONG).show();return false;}if(db.getOffer(id)==null){SilentToast.makeText(this,"The selected borrowed offer no longer exists. Choose another.",Toast.LENGTH_LONG).show();return false;}return true;}
    /**
     * Short text for the status row: "NONE" when unset and "unavailable" when the row is gone.
     */
    private String borrowTargetShort(long id){if(id<=0)return "NONE";Offer o=db.getOffer(id);return o==null?"unavailable":o.name+" (KSh "+money(o.price)+")";}
    /**
     * Any route number other than 1 or 2 is labelled Main.
     */
    private static String routeLabel(int route){return route==1?"Backup 1":(route==2?"Backup 2":"Main");}

    /**
     * Builds a backup block: a header with Remove, the code field, the code-source row, the ON/OFF
     * switch, the timer, a SIM spinner (stored into backup1Sim or backup2Sim) and the borrow
     * section. The EditText is returned as the block's tag.
     */
    private LinearLayout routeBox(String title,String value,int route){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);LinearLayout row=Ui.row(this);row.addView(Ui.text(this,title,11,true),new LinearLayout.LayoutParams(0,Ui.dp(this,34),1));Button remove=Ui.dangerButton(this,"Remove");remove.setOnClickListener(v->confirmRemoveBackup(route));row.addView(remove,new LinearLayout.LayoutParams(Ui.dp(this,76),Ui.dp(this,31)));Ui.addMargin(row,0,8,0,2);box.addView(row);EditText e=Ui.edit(this,"Backup code "+route+" using n (or be) for customer number");e.setText(value);box.addView(e,new LinearLayout.LayoutParams(-1,Ui.dp(this,43)));addCodeSourceRow(box,e,"Backup "+route+" USSD");addRouteRuntimeSwitch(box,route,"Backup "+route+" USSD");addTimerSection(box,route,"Backup "+route);TextView l=Ui.text(this,"Backup "+route+" SIM card",10,true);Ui.addMargin(l,0,4,0,1);box.addView(l);Spinner s=simSpinner(offer.routeSimSlot(route));box.addView(s,new LinearLayout.LayoutParams(-1,Ui.dp(this,42)));if(route==1)backup1Sim=s;else backup2Sim=s;addBorrowSection(box,route,"Backup "+route,offer.routeBorrowEnabled(route));box.setTag(e);return box;}
    private void confirmRemoveBackup(int route){new android.app.AlertDialog.Builder(this).setTitle("Confirm changes").setMessage("Remove Backup "+route+"? The saved code/calibration for this backup will be removed. Transaction history will be preserved.").setNegativeButton("CANCEL",null).setPositiveButton("REMOVE",(d,w)->removeBackup(route)).show();}
    /**
     * Empties and hides the field. For a new offer nothing more happens, and save later stores an
     * empty code because the block is hidden. For a stored offer every backup setting is reset and
     * written at once.
     */
    private void removeBackup(int route){EditText target=route==1?backup1:backup2;LinearLayout box=route==1?backup1Box:backup2Box;target.setText("");box.setVisibility(View.GONE);if(offer.id>0){
        // The SIM resets to the main route's slot, and the timer to off with "12:00" AM, which is
        // what formatTimerClock shows for 0 minutes. The borrow snapshots and code snapshot are
        // reset too, so the removal does not read as unsaved.
        if(route==1){if(routeEnabled[1]!=null)routeEnabled[1].setChecked(true);offer.backup1Ussd="";offer.backup1SimSlot=offer.routeSimSlot(0);if(backup1Sim!=null)backup1Sim.setSelection(offer.backup1SimSlot-1);offer.backup1Training="";offer.backup1PostTraining="";offer.backup1Snapshots="";offer.backup1UssdEnabled=true;offer.backup1Borrow=false;offer.backup1BorrowOfferId=0;offer.backup1TimerEnabled=false;offer.backup1TimerMinutes=0;if(timerEnabled[1]!=null)timerEnabled[1].setChecked(false);if(timerTime[1]!=null)timerTime[1].setText("12:00");if(timerPeriod[1]!=null)timerPeriod[1].setSelection(0);selectedBorrowOfferIds[1]=0;originalBorrowOfferIds[1]=0;if(backup1Borrow!=null)backup1Borrow.setChecked(false);originalBackup1Borrow=false;originalBackup1="";}
        else{if(routeEnabled[2]!=null)routeEnabled[2].setChecked(true);offer.backup2Ussd="";offer.backup2SimSlot=offer.routeSimSlot(0);if(backup2Sim!=null)backup2Sim.setSelection(offer.backup2SimSlot-1);offer.backup2Training="";offer.backup2PostTraining="";offer.backup2Snapshots="";offer.backup2UssdEnabled=true;offer.backup2Borrow=false;offer.backup2BorrowOfferId=0;offer.backup2TimerEnabled=false;offer.backup2TimerMinutes=0;if(timerEnabled[2]!=null)timerEnabled[2].setChecked(false);if(timerTime[2]!=null)timerTime[2].setText("12:00");if(timerPeriod[2]!=null)timerPeriod[2].setSelection(0);selectedBorrowOfferIds[2]=0;originalBorrowOfferIds[2]=0;if(backup2Borrow!=null)backup2Borrow.setChecked(false);originalBackup2Borrow=false;originalBackup2="";}
        // Writes the offer, clears the route's stored training, stops runtime work for the offer,
        // re-reads it, and then refreshes the route snapshots from the stored row.
        db.saveOffer(offer);db.clearRouteTraining(offer.id,route);TransactionEngine.stopRuntimeForOfferChange(this,offer.id);offer=db.getOffer(offer.id);originalMain=offer.mainUssd;originalBackup1=offer.backup1Ussd;originalBackup2=offer.backup2Ussd;originalMainSim=offer.routeSimSlot(0);originalBackup1Sim=offer.routeSimSlot(1);originalBackup2Sim=offer.routeSimSlot(2);originalMainBorrow=offer.mainBorrow;originalBackup1Borrow=offer.backup1Borrow;originalBackup2Borrow=offer.backup2Borrow;for(int i=0;i<=2;i++){originalRouteEnabled[i]=offer.routeEnabled(i);originalTimerEnabled[i]=offer.routeTimerEnabled(i);originalTimerMinutes[i]=offer.routeTimerMinutes(i);}}
        renderRouteStates();SilentToast.makeText(this,"Backup "+route+" removed",Toast.LENGTH_SHORT).show();}

    /**
     * Rebuilds the status rows. Main always gets one, and a backup gets one when its block is
     * visible or it still has a stored code.
     */
    private void renderRouteStates() {
        if (routeStates == null) return;
        // Re-read the stored offer so the rows show its current state.
        if (offer.id > 0) offer = db.getOffer(offer.id);
        routeStates.removeAllViews();
        routeStates.addView(routeActionRow(0, "Main USSD", value(main)));
        if (backup1Box.getVisibility()==View.VISIBLE || !offer.backup1Ussd.isEmpty()) routeStates.addView(routeActionRow(1, "Backup 1", value(backup1)));
        if (backup2Box.getVisibility()==View.VISIBLE || !offer.backup2Ussd.isEmpty()) routeStates.addView(routeActionRow(2, "Backup 2", value(backup2)));
        // Show the last calibration issue only while it is under 30 minutes old.
        String lastMessage = CalibrationDiagnostics.lastMessage(this);
        long lastTime = CalibrationDiagnostics.lastTime(this);
        // 30*60*1000 = 1,800,000 ms, so a message recorded 31 minutes ago is hidden.
        if (!lastMessage.isEmpty() && System.currentTimeMillis()-lastTime < 30*60*1000L) {
            TextView support = Ui.text(this, "Last calibration issue: " + lastMessage, 10, false);
            support.setTextColor(0xFF9A2D22);
            support.setPadding(Ui.dp(this,8), Ui.dp(this,6), Ui.dp(this,8), Ui.dp(this,6));
            Ui.addMargin(support, 0, 5, 0, 0);
            routeStates.addView(support);
        }
    }

    /**
     * A manual source rules out every admin state. localTrained needs stored training whose code
     * equals the field, calibrated needs a BE code chosen here whose template equals the field and
     * that has snapshots, and bound needs a stored binding for this code. A fresh choice forces
     * trained off. verified needs a binding, matching local training and a verified binding. A
     * verified binding without local training is invalidated here as a side effect. Example: bound
     * and verified with training shows "VERIFIED ✓", but the same route after its training is
     * cleared shows "VERIFY REQUIRED".
     */
    private LinearLayout routeActionRow(int route,String name,String code){LinearLayout wrap=Ui.card(this);LinearLayout row=Ui.row(this);boolean manual=manualSourceSelected[route];boolean localTrained=!manual&&offer!=null&&offer.trained(route)&&code.equals(offer.routeCode(route));AdminBeCodeBindingStore bindings=new AdminBeCodeBindingStore(this);org.json.JSONObject admin=selectedAdminBeCodes[route];boolean calibrated=!manual&&admin!=null&&code.equals(admin.optString("ussdTemplate","").trim())&&admin.optBoolean("calibrated",false)&&!admin.optString("calibrationSnapshots","").trim().isEmpty();boolean bound=!manual&&offer!=null&&offer.id>0&&bindings.bound(offer.id,route,code);boolean verifyRequired=calibrated||bound;boolean verified=false;boolean trained=localTrained;if(calibrated)trained=false;else if(bound&&localTrained&&bindings.verified(offer.id,route,code))verified=true;if(bound&&!localTrained&&bindings.verified(offer.id,route,code)){bindings.invalidate(offer.id,route);verified=false;}String borrow=offer.routeBorrowEnabled(route)?("Borrow → "+borrowTargetShort(offer.routeBorrowOfferId(route))):"Borrow OFF";boolean runtimeOn=routeEnabled[route]!=null?routeEnabled[route].isChecked():offer.routeEnabled(route);String state=runtimeOn?"USSD ON":"USSD OFF";boolean ok=verified||(!verifyRequired&&trained);String status=verifyRequired?"ADMIN CALIBRATED • VERIFY REQUIRED":"UNTRAINED";TextView l=Ui.text(this,ok?"VERIFIED ✓":(name+" • "+state+" • SIM "+offer.routeSimSlot(route)+" • "+timerStateText(route)+" • "+borrow+" — "+status),11,true);l.setTextColor(ok?0xFF168447:0xFFF39A16);
        row.addView(l,new LinearLayout.LayoutParams(0,Ui.dp(this,35),1));
        // Admin-bound routes get Verify or Re-verify, and other routes get Calibrate or
        // Recalibrate manual depending on stored training.
        Button b=Ui.button(this,verifyRequired?(verified?"Re-verify":"Verify"):(trained?"Recalibrate manual":"Calibrate manual"));
        b.setOnClickListener(v->{if(verifyRequired)requestAdminVerification(route);else requestCalibration(route);});row.addView(b,new LinearLayout.LayoutParams(Ui.dp(this,118),Ui.dp(this,33)));
        wrap.addView(row);
        // Both branches open TrainingViewerActivity with the offer id and route. Only manually
        // trained routes also get Delete calibration.
        if(verifyRequired&&verified){LinearLayout actions=Ui.row(this);Button viewMenu=Ui.secondaryButton(this,"View menu");viewMenu.setOnClickListener(v->{Intent intent=new Intent(this,TrainingViewerActivity.class);intent.putExtra("offer_id",offer.id);intent.putExtra("route",route);startActivity(intent);});actions.addView(viewMenu,new LinearLayout.LayoutParams(-1,Ui.dp(this,34)));Ui.addMargin(actions,0,4,0,0);wrap.addView(actions);}
        else if(!verifyRequired&&trained){LinearLayout actions=Ui.row(this);Button view=Ui.secondaryButton(this,"View menu");view.setOnClickListener(v->{Intent intent=new Intent(this,TrainingViewerActivity.class);intent.putExtra("offer_id",offer.id);intent.putExtra("route",route);startActivity(intent);});actions.addView(view,new LinearLayout.LayoutParams(0,Ui.dp(this,34),1));Button delete=Ui.dangerButton(this,"Delete calibration");delete.setOnClickListener(v->confirmDeleteCalibration(route));LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(0,Ui.dp(this,34),1);dp.setMargins(Ui.dp(this,5),0,0,0);actions.addView(delete,dp);Ui.addMargin(actions,0,4,0,0);wrap.addView(actions);}
        Ui.addMargin(wrap,0,4,0,2);return wrap;
    }
    /**
     * Unsaved edits go through the confirmation first, because verification saves the offer before
     * checking.
     */
    private void requestAdminVerification(int route){if(hasUnsavedChanges()){confirmOfferChanges(()->startAdminVerification(route));return;}startAdminVerification(route);}
    /**
     * Saves first so that a BE code picked in this session becomes a stored binding. It then
     * requires a binding for the saved code and reads its pre, post and snapshot data. The
     * snapshots are filtered through MenuMatcher before the completeness and per-step checks.
     */
    private void startAdminVerification(int route){try{if(!saveOffer())return;String code=offer.routeCode(route);AdminBeCodeBindingStore bindings=new AdminBeCodeBindingStore(this);if(!bindings.bound(offer.id,route,code)){SilentToast.makeText(this,"Choose an admin-calibrated BE code first.",Toast.LENGTH_LONG).show();return;}String pre=bindings.pre(offer.id,route);String post=bindings.post(offer.id,route);String snap=bindings.snapshots(offer.id,route);String cleanedSnaps=MenuMatcher.safaricomSnapshotsOnly(snap);
        // Verify only checks the downloaded calibration locally; it never dials USSD.
        if(Offer.calibrationComplete(code,pre,post,cleanedSnaps)&&adminCalibrationPackageMatchesMenus(code,pre,post,cleanedSnaps)){
            // On success the admin package becomes the route's training in the database, and the
            // binding is marked verified for this exact code.
            db.saveRouteTraining(offer.id,route,pre,post,cleanedSnaps);
            bindings.markVerified(offer.id,route,code);
            offer=db.getOffer(offer.id);CalibrationDiagnostics.clear(this);renderRouteStates();
            SilentToast.makeText(this,"Admin menu verified locally ✓ — no USSD was opened. Tap View menu to see the highlighted path.",Toast.LENGTH_LONG).show();return;
        }
        // On failure both the binding and the stored training are dropped, so no partial package
        // stays attached to the route.
        bindings.invalidate(offer.id,route);db.clearRouteTraining(offer.id,route);offer=db.getOffer(offer.id);
        SilentToast.makeText(this,"The admin calibration package does not contain a complete highlighted menu path. Recalibrate this code in BEAdmin.",Toast.LENGTH_LONG).show();renderRouteStates();
    }catch(Throwable e){CalibrationDiagnostics.record(this,"Verifying admin BE code package failed",e);SilentToast.makeText(this,"Could not verify the admin menu: "+safeError(e),Toast.LENGTH_LONG).show();return;}}
    /**
     * Walks every hint digit from the template, those before the number and then those after, in
     * order. For each step index the stored evidence must pass the safety check and choose exactly
     * that digit. A snapshot must be found for it, and that snapshot's option under the digit must
     * have the same calibration signature as the evidence label. Example: two hints before and one
     * after means steps 0, 1 and 2, with step 2 checked against the first hint after the number.
     */
    private boolean adminCalibrationPackageMatchesMenus(String code,String pre,String post,String snapshots){
        List<String> hintsBefore=UssdTemplate.hintsBeforeNumber(code);
        List<String> hintsAfter=UssdTemplate.hintsAfterNumber(code);
        List<String> all=new ArrayList<>();all.addAll(hintsBefore);all.addAll(hintsAfter);
        for(int idx=0;idx<all.size();idx++){
            String ev=MenuMatcher.evidenceForStep(pre,post,idx);
            if(!MenuMatcher.exactChoiceSafetyV3(ev))return false;
            String digit=all.get(idx);
            if(!digit.equals(MenuMatcher.exactChoiceNumber(ev)))return false;
            String menu=MenuMatcher.calibratedSnapshotForEvidence(ev,snapshots);
            if(menu.isEmpty())return false;
            String label=MenuMatcher.exactChoiceSignature(ev);
            String live=MenuMatcher.runtimeOptions(menu).get(digit);
            if(live==null||live.trim().isEmpty())return false;
            if(!MenuMatcher.calibrationSignature(live).equals(MenuMatcher.calibrationSignature(label)))return false;
        }
        // A template with no hints fails, so a package with nothing to check never verifies.
        return !all.isEmpty();
    }
    /**
     * Uses the trimmed message, and "Unknown error" for a null throwable or a blank message.
     */
    private static String safeError(Throwable e){String m=e==null?"Unknown error":e.getMessage();return m==null||m.trim().isEmpty()?"Unknown error":m.trim();}
    /**
     * Does nothing for unsaved offers or routes without stored training.
     */
    private void confirmDeleteCalibration(int route){if(offer==null||offer.id<=0||!offer.trained(route))return;new android.app.AlertDialog.Builder(this).setTitle("Delete calibration").setMessage("Delete the saved "+routeLabel(route)+" calibration? The USSD code will remain, transaction history will be preserved, and this route must be calibrated again before use.").setNegativeButton("CANCEL",null).setPositiveButton("DELETE",(d,w)->deleteCalibration(route)).show();}
    /**
     * The route code stays in place. Only its training is cleared, and runtime work for the offer
     * is stopped so nothing keeps running on the old calibration.
     */
    private void deleteCalibration(int route){if(offer==null||offer.id<=0)return;long oid=offer.id;db.clearRouteTraining(oid,route);TransactionEngine.stopRuntimeForOfferChange(this,oid);offer=db.getOffer(oid);renderRouteStates();SilentToast.makeText(this,routeLabel(route)+" calibration deleted",Toast.LENGTH_SHORT).show();}

    /**
     * After a successful save, looks for the first route in order Main, Backup 1, Backup 2 that
     * has a code but no training. That route alone is offered verification (bound admin code) or
     * calibration. "Offer saved" appears only when no route is missing training.
     */
    private void saveAndPromptTraining(){
        if(!saveOffer())return;
        int missing=-1;
        for(int i=0;i<=2;i++){if(!offer.routeCode(i).isEmpty()&&!offer.trained(i)){missing=i;break;}}
        if(missing>=0){
            AdminBeCodeBindingStore bindings=new AdminBeCodeBindingStore(this);
            boolean adminRoute=bindings.bound(offer.id,missing,offer.routeCode(missing));
            if(adminRoute){
                final int target=missing;
                new android.app.AlertDialog.Builder(this).setTitle("Verify admin calibration").setMessage("BEAdmin already sent the calibrated highlighted menu for this route. Verify checks that downloaded package locally and copies it into this offer. It does not open USSD.").setNegativeButton("LATER",null).setPositiveButton("VERIFY",(d,w)->startAdminVerification(target)).show();
            }else{
                final int target=missing;
                new android.app.AlertDialog.Builder(this).setTitle("Calibration required").setMessage("Calibration physically opens this route on SIM "+offer.routeSimSlot(missing)+", follows every saved choice exactly before and after n/be, enters the safe test number "+UssdTemplate.CALIBRATION_NUMBER+", then records the final Airtime/Confirm/Buy choice and cancels before pressing that final choice. Calibration does not complete a purchase.").setNegativeButton("LATER",null).setPositiveButton("CALIBRATE",(d,w)->startCalibration(target)).show();
            }
        }
        else SilentToast.makeText(this,"Offer saved",Toast.LENGTH_SHORT).show();
        renderRouteStates();
    }
    /**
     * existing and unsaved are read before the offer is changed, since the later steps compare
     * against the snapshots. number() gives 0 for unparsable text, so a blank or bad price fails
     * this first check.
     */
    private boolean saveOffer(){boolean existing=offer!=null&&offer.id>0,unsaved=hasUnsavedChanges();long previousId=offer==null?0:offer.id;String n=value(name);double p=number(price);if(n.isEmpty()||p<=0){SilentToast.makeText(this,"Enter offer name and a valid price",Toast.LENGTH_LONG).show();return false;}
        // Price uniqueness within the tier is checked only while the offer is active, and its own
        // id is excluded.
        if(offer.active&&db.priceUsedInTier(p,offer.tier,offer.id)){SilentToast.makeText(this,"This payment amount is already used by another enabled "+offer.tier.toLowerCase(Locale.ROOT)+" offer. The same amount may be used once in Special, once in Normal and once in Advanced.",Toast.LENGTH_LONG).show();return false;}
        // Non-Special offers keep their stored window values unchanged.
        int newSpecialOnMinutes=offer.specialOnMinutes, newSpecialOffMinutes=offer.specialOffMinutes;
        if(isSpecial()){
            newSpecialOnMinutes=clockMinutesFromUi(specialOnTime,specialOnPeriod,"Special Time ON",true);
            newSpecialOffMinutes=clockMinutesFromUi(specialOffTime,specialOffPeriod,"Special Time OFF",true);
            // clockMinutesFromUi has already shown the reason when either time is invalid.
            if(newSpecialOnMinutes<0||newSpecialOffMinutes<0) return false;
            if(newSpecialOnMinutes==newSpecialOffMinutes){SilentToast.makeText(this,"Special Time ON and Time OFF must be different",Toast.LENGTH_LONG).show();return false;}
        }
        // Hidden backup blocks save as empty codes whatever their field still holds.
        String m=value(main),b1=backup1Box.getVisibility()==View.VISIBLE?value(backup1):"",b2=backup2Box.getVisibility()==View.VISIBLE?value(backup2):"";
        // A hidden backup counts as enabled, so it is stored as enabled rather than disabled.
        boolean mainEnabled=routeEnabled[0]==null||routeEnabled[0].isChecked();
        boolean backup1Enabled=backup1Box.getVisibility()!=View.VISIBLE||routeEnabled[1]==null||routeEnabled[1].isChecked();
        boolean backup2Enabled=backup2Box.getVisibility()!=View.VISIBLE||routeEnabled[2]==null||routeEnabled[2].isChecked();
        // Main is required and empty backups are allowed. A non-empty message from
        // UssdTemplate.exactRouteProblem rejects the code with that message.
        if(!validRoute(m,"Main USSD",true)||!validRoute(b1,"Backup USSD 1",false)||!validRoute(b2,"Backup USSD 2",false))return false;
        // Spinner positions become 1-based slots, and a backup without its spinner uses the main
        // slot.
        int mainSimSlot=sim.getSelectedItemPosition()+1,backup1SimSlot=backup1Sim==null?mainSimSlot:backup1Sim.getSelectedItemPosition()+1,backup2SimSlot=backup2Sim==null?mainSimSlot:backup2Sim.getSelectedItemPosition()+1;
        boolean[] timerOn=new boolean[3]; int[] timerMinutes=new int[3];
        // A timer is on only for a shown route with its switch checked. Bad time text fails the
        // save only when that timer is on. Otherwise the stored minutes are kept. Example: a
        // hidden Backup 2 with "ab" in its field saves timer off with its old minutes.
        for(int i=0;i<=2;i++){boolean shown=i==0||(i==1?backup1Box.getVisibility()==View.VISIBLE:backup2Box.getVisibility()==View.VISIBLE);timerOn[i]=shown&&timerEnabled[i]!=null&&timerEnabled[i].isChecked();int minutes=timerMinutesFromUi(i,timerOn[i]);if(timerOn[i]&&minutes<0)return false;if(minutes<0)minutes=offer.routeTimerMinutes(i);timerMinutes[i]=minutes;}
        // A route counts as changed when its code text or SIM slot differs from the snapshot.
        // These flags decide below which training and bindings are dropped.
        boolean mainChanged=!m.equals(originalMain)||mainSimSlot!=originalMainSim,backup1Changed=!b1.equals(originalBackup1)||backup1SimSlot!=originalBackup1Sim,backup2Changed=!b2.equals(originalBackup2)||backup2SimSlot!=originalBackup2Sim;offer.name=n;offer.price=p;offer.commission=number(commission);offer.simSlot=mainSimSlot;offer.mainSimSlot=mainSimSlot;offer.backup1SimSlot=backup1SimSlot;offer.backup2SimSlot=backup2SimSlot;

// A new Special offer always counts as changed, and an existing one when ON or OFF differs from
// the snapshot. Only then is the first-cycle end recomputed from the OFF time and the current
// clock.
boolean specialScheduleChanged=isSpecial()&&(!existing||newSpecialOnMinutes!=originalSpecialOnMinutes||newSpecialOffMinutes!=originalSpecialOffMinutes);
        offer.specialOnMinutes=newSpecialOnMinutes; offer.specialOffMinutes=newSpecialOffMinutes;
        if(specialScheduleChanged) offer.specialFirstCycleUntil=SpecialOfferSchedulePolicy.firstCycleUntil(newSpecialOffMinutes,System.currentTimeMillis());
        offer.setRouteTimer(0,timerOn[0],timerMinutes[0]); offer.setRouteTimer(1,timerOn[1],timerMinutes[1]); offer.setRouteTimer(2,timerOn[2],timerMinutes[2]);
        if(isSpecial()){
            // Special offers never borrow.
            offer.mainBorrow=false;offer.backup1Borrow=false;offer.backup2Borrow=false;
            offer.mainBorrowOfferId=0;offer.backup1BorrowOfferId=0;offer.backup2BorrowOfferId=0;
        }else{
            // A backup's borrow flag can be on only while its block is visible.
            offer.mainBorrow=mainBorrow!=null&&mainBorrow.isChecked();offer.backup1Borrow=backup1Box.getVisibility()==View.VISIBLE&&backup1Borrow!=null&&backup1Borrow.isChecked();offer.backup2Borrow=backup2Box.getVisibility()==View.VISIBLE&&backup2Borrow!=null&&backup2Borrow.isChecked();
            // All three checks run before anything is written to the database.
            if(!validateBorrowSelection(0,offer.mainBorrow))return false;if(!validateBorrowSelection(1,offer.backup1Borrow))return false;if(!validateBorrowSelection(2,offer.backup2Borrow))return false;
            offer.mainBorrowOfferId=selectedBorrowOfferIds[0];offer.backup1BorrowOfferId=selectedBorrowOfferIds[1];offer.backup2BorrowOfferId=selectedBorrowOfferIds[2];
        }
        offer.mainUssdEnabled=mainEnabled;offer.backup1UssdEnabled=backup1Enabled;offer.backup2UssdEnabled=backup2Enabled;offer.mainUssd=m;offer.backup1Ussd=b1;offer.backup2Ussd=b2;

        // A changed code or SIM, or a newly chosen code source, drops the old calibration.
        if(mainChanged)clearTrainingInMemory(0);
        if(backup1Changed)clearTrainingInMemory(1);
        if(backup2Changed)clearTrainingInMemory(2);
        // A route with a BE code or manual source chosen in this session loses its training even
        // when the code text is unchanged.
        for(int i=0;i<=2;i++){
            if(selectedAdminBeCodes[i]!=null||manualSourceSelected[i])clearTrainingInMemory(i);
        }
        try{db.saveOffer(offer);}catch(Exception e){SilentToast.makeText(this,"Could not save offer: "+e.getMessage(),Toast.LENGTH_LONG).show();return false;}
        // Re-reads the row by offer.id so the editor holds exactly what was stored.
        offer=db.getOffer(offer.id);
        AdminBeCodeBindingStore bindings=new AdminBeCodeBindingStore(this);
        boolean[] changed=new boolean[]{mainChanged,backup1Changed,backup2Changed};
        // Binding rules per route: a manual choice clears the binding and resets both flags. A
        // chosen BE code whose template equals the saved code is bound with its calibration data.
        // Otherwise a changed code or SIM clears the binding, and an unchanged route keeps its
        // binding.
        for(int i=0;i<=2;i++){
            org.json.JSONObject admin=selectedAdminBeCodes[i];
            if(manualSourceSelected[i]){bindings.clear(offer.id,i);selectedAdminBeCodes[i]=null;manualSourceSelected[i]=false;}
            else if(admin!=null&&admin.optString("ussdTemplate","").equals(offer.routeCode(i))){
                bindings.bind(offer.id,i,admin.optLong("id",0),admin.optString("name","BE code"),admin.optString("ussdTemplate",""),admin.optString("calibrationPre",""),admin.optString("calibrationPost",""),admin.optString("calibrationSnapshots",""));
                selectedAdminBeCodes[i]=null;
            }else if(changed[i])bindings.clear(offer.id,i);
        }
        // Runtime work is stopped only for a stored offer that actually had unsaved changes, so a
        // save with no edits leaves running work alone.
        if(existing&&unsaved&&previousId>0)TransactionEngine.stopRuntimeForOfferChange(this,previousId);
        // Every snapshot is reloaded from the stored row and the borrow ids are synced, so the
        // form now reads as unchanged.
        originalName=offer.name==null?"":offer.name;originalPrice=offer.price;originalCommission=offer.commission;originalSpecialOnMinutes=offer.specialOnMinutes;originalSpecialOffMinutes=offer.specialOffMinutes;originalMain=offer.mainUssd;originalBackup1=offer.backup1Ussd;originalBackup2=offer.backup2Ussd;originalMainSim=offer.routeSimSlot(0);originalBackup1Sim=offer.routeSimSlot(1);originalBackup2Sim=offer.routeSimSlot(2);originalMainBorrow=offer.mainBorrow;originalBackup1Borrow=offer.backup1Borrow;originalBackup2Borrow=offer.backup2Borrow;for(int i=0;i<=2;i++){originalRouteEnabled[i]=offer.routeEnabled(i);originalTimerEnabled[i]=offer.routeTimerEnabled(i);originalTimerMinutes[i]=offer.routeTimerMinutes(i);}selectedBorrowOfferIds[0]=offer.mainBorrowOfferId;selectedBorrowOfferIds[1]=offer.backup1BorrowOfferId;selectedBorrowOfferIds[2]=offer.backup2BorrowOfferId;System.arraycopy(selectedBorrowOfferIds,0,originalBorrowOfferIds,0,selectedBorrowOfferIds.length);refreshAllBorrowLabels();return true;}

    /**
     * Empties the route's pre-training, post-training and snapshots on the in-memory offer only.
     * The database changes on the next save. Any route other than 1 or 2 is treated as Main.
     */
    private void clearTrainingInMemory(int route) {
        if (route == 1) { offer.backup1Training = ""; offer.backup1PostTraining = ""; offer.backup1Snapshots = ""; }
        else if (route == 2) { offer.backup2Training = ""; offer.backup2PostTraining = ""; offer.backup2Snapshots = ""; }
        else { offer.mainTraining = ""; offer.mainPostTraining = ""; offer.mainSnapshots = ""; }
    }

    /**
     * An empty code is valid unless required, and only a required one shows a toast.
     */
    private boolean validRoute(String r,String title,boolean required){if(r.isEmpty()){if(required)SilentToast.makeText(this,"Enter a valid "+title,Toast.LENGTH_LONG).show();return !required;}String error=UssdTemplate.exactRouteProblem(r);if(!error.isEmpty()){SilentToast.makeText(this,title+" "+error,Toast.LENGTH_LONG).show();return false;}return true;}

    /**
     * Runtime work is stopped and the screen closes only when the database reports that the delete
     * succeeded.
     */
    private void confirmDeleteOffer(){if(offer==null||offer.id<=0)return;new android.app.AlertDialog.Builder(this).setTitle("Confirm changes").setMessage("Delete this offer? Its USSD codes and calibrations will be removed completely. Existing transaction/history records will be preserved.").setNegativeButton("CANCEL",null).setPositiveButton("DELETE",(d,w)->{if(db.deleteOffer(offer.id)){TransactionEngine.stopRuntimeForOfferChange(this,offer.id);SilentToast.makeText(this,"Offer deleted. Transaction history preserved.",Toast.LENGTH_SHORT).show();finish();}else SilentToast.makeText(this,"Could not delete offer",Toast.LENGTH_LONG).show();}).show();}
    /**
     * Like requestAdminVerification, unsaved edits are confirmed first because calibration saves
     * before dialing.
     */
    private void requestCalibration(int route){ if(hasUnsavedChanges()){confirmOfferChanges(()->startCalibration(route));return;} startCalibration(route); }

    /**
     * Checks run in this order: save, non-empty code, phone permissions, the accessibility
     * service, and an opening code that starts with * and ends with #. Only then is the USSD
     * session claimed, stored training cleared and the opening code dialed on the route's SIM.
     */
    private void startCalibration(int route) {
        try {
            if (!saveOffer()) return;
            String code = offer.routeCode(route);
            if (code.isEmpty()) { SilentToast.makeText(this,"Set this USSD code first",Toast.LENGTH_SHORT).show(); return; }
            // The permission request is asynchronous, and request code 94 is not handled in this
            // class, so the user taps Calibrate again after granting.
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) { SilentToast.makeText(this,"Allow Phone permission before calibration",Toast.LENGTH_LONG).show(); requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},94); return; }
            if (!isAccessibilityEnabled()) { new AlertDialog.Builder(this).setTitle("Enable USSD Assistant").setMessage("Enable Bingwa Express USSD Assistant in Accessibility, return here, then tap Calibrate again.").setNegativeButton("CANCEL",null).setPositiveButton("OPEN SETTINGS",(d,w)->startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))).show(); return; }
            String opening=UssdTemplate.openingCode(code);
            if(opening.isEmpty()||!opening.startsWith("*")||!opening.endsWith("#")){
                SilentToast.makeText(this,"Could not extract the opening USSD from this route",Toast.LENGTH_LONG).show(); return;
            }
            CalibrationDiagnostics.clear(this);
            startingCalibration = true;
            UssdSessionStore store = new UssdSessionStore(this);
            // tryStartTraining refuses while another USSD operation holds the store. The flag is
            // dropped so onResume does not wait for a session that never started.
            if (!store.tryStartTraining(offer.id, route)) {
                startingCalibration = false;
                SilentToast.makeText(this,"Another purchase, airtime or Sambaza operation is using USSD. Try again when it finishes.",Toast.LENGTH_LONG).show();
                return;
            }
            // Stored training is cleared only after the session is claimed, so a refused start
            // keeps the previous calibration.
            db.clearRouteTraining(offer.id, route);
            offer = db.getOffer(offer.id);
            // If the dial is rejected the session is released right away, and the recorded
            // diagnostic (if any) becomes the reason shown.
            if (!SimTools.placeUssdCall(this, opening, offer.routeSimSlot(route))) {
                store.clear();
                startingCalibration = false;
                String details=CalibrationDiagnostics.lastMessage(this);
                showCalibrationLaunchError(opening, details.isEmpty()?"The phone app rejected the USSD request.":details);
                return;
            }
            store.markDialRequested();
            // 300000 ms is 5 minutes for the watchdog to end the session if it stalls.
            SessionWatchdog.schedule(this,300000L);
            TransactionProcessorService.signalUssdController(this);
        } catch (Throwable e) {
            new UssdSessionStore(this).clear();
            startingCalibration=false;
            CalibrationDiagnostics.record(this,"Starting calibration failed",e);
            showCalibrationLaunchError("the saved USSD",CalibrationDiagnostics.lastMessage(this));
        }
    }

    /**
     * Reports every change to the fields, route codes and spinners as a user edit.
     */
    private void installEditGuards() {
        // One shared watcher serves all the plain text fields. Route codes get their own watcher
        // because they also track the code source.
        android.text.TextWatcher watcher=new android.text.TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            @Override public void onTextChanged(CharSequence s,int start,int before,int count){}
            @Override public void afterTextChanged(Editable s){onUserEditedOffer();}};
        if(name!=null)name.addTextChangedListener(watcher);
        if(price!=null)price.addTextChangedListener(watcher);
        if(commission!=null)commission.addTextChangedListener(watcher);
        watchRouteCodeForUserChange(main,0);
        watchRouteCodeForUserChange(backup1,1);
        watchRouteCodeForUserChange(backup2,2);
        if(specialOnTime!=null)specialOnTime.addTextChangedListener(watcher);
        if(specialOffTime!=null)specialOffTime.addTextChangedListener(watcher);
        watchSpinnerForUserChange(specialOnPeriod);
        watchSpinnerForUserChange(specialOffPeriod);
        for(int i=0;i<=2;i++){if(timerTime[i]!=null)timerTime[i].addTextChangedListener(watcher);watchSpinnerForUserChange(timerPeriod[i]);}
        watchSpinnerForUserChange(sim);
        watchSpinnerForUserChange(backup1Sim);
        watchSpinnerForUserChange(backup2Sim);
    }
    /**
     * After uiReady, each edit that makes the text differ from the chosen BE code drops that code
     * and marks the route manual. Example: with template "T" chosen, typing "T1" flags manual, and
     * the next save clears the binding.
     */
    private void watchRouteCodeForUserChange(EditText field,int route){
        if(field==null)return;
        field.addTextChangedListener(new android.text.TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            @Override public void onTextChanged(CharSequence s,int start,int before,int count){}
            @Override public void afterTextChanged(Editable s){
                if(!uiReady)return;
                String now=s==null?"":s.toString().trim();
                org.json.JSONObject selected=selectedAdminBeCodes[route];
                boolean sameSelected=selected!=null&&now.equals(selected.optString("ussdTemplate","").trim());
                if(selected!=null&&!sameSelected){
                    selectedAdminBeCodes[route]=null;manualSourceSelected[route]=true;
                }
                // A code matching neither the chosen BE code nor the saved code counts as manual.
                if(!sameSelected&&(offer==null||!now.equals(offer.routeCode(route)))){manualSourceSelected[route]=true;}
                onUserEditedOffer();
                renderRouteStates();
            }
        });
    }
    private void watchSpinnerForUserChange(Spinner spinner){
        if(spinner==null)return;
        // The last position is kept in a one-element array so the listener can update it. The
        // callback that fires on layout with the same position is ignored.
        final int[] previous=new int[]{spinner.getSelectedItemPosition()};
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){
            @Override public void onItemSelected(android.widget.AdapterView<?> parent,View view,int position,long id){
                if(position!=previous[0]){previous[0]=position;onUserEditedOffer();}
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent){}
        });
    }
    private void watchBorrowSwitch(Switch sw){if(sw==null)return;sw.setOnCheckedChangeListener((b,on)->onUserEditedOffer());}
    private void onUserEditedOffer(){
        // Intentionally empty: edits stay in the form until the offer is saved.
    }
    /**
     * A null offer counts as unsaved. Amounts are compared with a 0.0001 tolerance, and unparsable
     * Special times or timer text fall back to no change. Hidden backups compare as empty codes,
     * enabled routes and borrow off, which matches what saveOffer would store.
     */
    private boolean hasUnsavedChanges(){
        if(offer==null)return true;
        if(!value(name).equals(originalName))return true;
        if(Math.abs(number(price)-originalPrice)>0.0001)return true;
        if(Math.abs(number(commission)-originalCommission)>0.0001)return true;
        if(isSpecial()){
            int liveOnMinutes=clockMinutesFromUi(specialOnTime,specialOnPeriod,"Special Time ON",false);
            int liveOffMinutes=clockMinutesFromUi(specialOffTime,specialOffPeriod,"Special Time OFF",false);
            if(liveOnMinutes>=0&&liveOnMinutes!=originalSpecialOnMinutes) return true;
            if(liveOffMinutes>=0&&liveOffMinutes!=originalSpecialOffMinutes) return true;
        }
        String b1=backup1Box!=null&&backup1Box.getVisibility()==View.VISIBLE?value(backup1):"";
        String b2=backup2Box!=null&&backup2Box.getVisibility()==View.VISIBLE?value(backup2):"";
        if(!value(main).equals(originalMain)||!b1.equals(originalBackup1)||!b2.equals(originalBackup2))return true;
        int liveMainSim=sim==null?originalMainSim:sim.getSelectedItemPosition()+1;
        int liveBackup1Sim=backup1Sim==null?liveMainSim:backup1Sim.getSelectedItemPosition()+1;
        int liveBackup2Sim=backup2Sim==null?liveMainSim:backup2Sim.getSelectedItemPosition()+1;
        boolean liveMainBorrow=mainBorrow!=null&&mainBorrow.isChecked();
        boolean liveBackup1Borrow=backup1Box!=null&&backup1Box.getVisibility()==View.VISIBLE&&backup1Borrow!=null&&backup1Borrow.isChecked();
        boolean liveBackup2Borrow=backup2Box!=null&&backup2Box.getVisibility()==View.VISIBLE&&backup2Borrow!=null&&backup2Borrow.isChecked();
        // A hidden route counts as enabled with its timer off, and invalid timer text counts as
        // the snapshot minutes.
        for(int i=0;i<=2;i++){boolean shown=i==0||(i==1?backup1Box.getVisibility()==View.VISIBLE:backup2Box.getVisibility()==View.VISIBLE);boolean liveEnabled=!shown||routeEnabled[i]==null||routeEnabled[i].isChecked();if(liveEnabled!=originalRouteEnabled[i])return true;boolean liveTimer=shown&&timerEnabled[i]!=null&&timerEnabled[i].isChecked();int liveMinutes=timerMinutesFromUi(i,false);if(liveMinutes<0)liveMinutes=originalTimerMinutes[i];if(liveTimer!=originalTimerEnabled[i]||liveMinutes!=originalTimerMinutes[i])return true;}
        if(liveMainSim!=originalMainSim||liveBackup1Sim!=originalBackup1Sim||liveBackup2Sim!=originalBackup2Sim||liveMainBorrow!=originalMainBorrow||liveBackup1Borrow!=originalBackup1Borrow||liveBackup2Borrow!=originalBackup2Borrow)return true;
        if(selectedBorrowOfferIds[0]!=originalBorrowOfferIds[0]||selectedBorrowOfferIds[1]!=originalBorrowOfferIds[1]||selectedBorrowOfferIds[2]!=originalBorrowOfferIds[2])return true;
        return false;
    }

    /**
     * The action runs at once only for a stored offer with no changes. New offers always get the
     * create prompt.
     */
    private void confirmOfferChanges(Runnable action){
        if(!hasUnsavedChanges()&&offer!=null&&offer.id>0){if(action!=null)action.run();return;}
        String message=offer!=null&&offer.id>0?"Apply these changes? Any unsafe in-progress USSD work for this offer will be stopped, but transaction history will be preserved.":"Create this offer with the entered settings?";
        new android.app.AlertDialog.Builder(this).setTitle("Confirm changes").setMessage(message).setNegativeButton("CANCEL",null).setPositiveButton("CONFIRM",(d,w)->{if(action!=null)action.run();}).show();
    }

    private void showCalibrationLaunchError(String code,String reason){
        new android.app.AlertDialog.Builder(this).setTitle("Calibration could not start").setMessage("Bingwa Express did not close. It could not open "+code+".\n\nReason: "+reason+"\n\nConfirm that Phone permission is allowed, SIM is active, and Samsung Phone is the default calling app, then retry.").setPositiveButton("OK",null).show();
    }

    /**
     * The secure setting is a colon-separated list of component names. A match on the full or
     * short flattened form, ignoring case, counts as enabled, and a null setting means none.
     */
    private boolean isAccessibilityEnabled(){String enabled=Settings.Secure.getString(getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);if(enabled==null)return false;ComponentName component=new ComponentName(this,UssdAccessibilityService.class);String full=component.flattenToString();String shortName=component.flattenToShortString();for(String item:enabled.split(":"))if(full.equalsIgnoreCase(item)||shortName.equalsIgnoreCase(item))return true;return false;}
    /**
     * Trimmed field text, and "" for a null field.
     */
    private static String value(EditText e){return e==null?"":e.getText().toString().trim();}
    /**
     * Any parse failure gives 0, which saveOffer rejects as a price.
     */
    private static double number(EditText e){try{return Double.parseDouble(value(e));}catch(Exception x){return 0;}}
    /**
     * Zero or less gives "". Values within 0.001 of a whole number print without decimals, and
     * others with two. Examples: 50.0 gives "50", 49.9995 gives "50", and 12.5 gives "12.50".
     */
    static String money(double v){if(v<=0)return "";if(Math.abs(v-Math.rint(v))<0.001)return String.valueOf((long)Math.rint(v));return String.format(Locale.US,"%.2f",v);}
}
