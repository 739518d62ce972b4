/*
 * Edits and tests the emergency alert settings. build() fills the switch, number, SIM spinner and
 * rule fields from AppSettings. save() rejects an unusable number, turns blank or bad rule values
 * into 0, writes everything, notifies listeners, and asks for call and SMS permissions while the
 * alert is on. checkNow() runs EmergencyAlertManager.check on the worker, then shows the stored
 * active message or a not-due note.
 */
package com.brilanor.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.EmergencyAlertManager;
import com.brilanor.app.core.PhoneNumbers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The emergency alert: the number and SIM it calls, the rules that raise it, and a check now.
 */
public class EmergencySettingsActivity extends Activity {
    /**
     * Identifies the call and SMS permission request.
     */
    private static final int PHONE_REQUEST = 312;
    private AppSettings settings;
    private LinearLayout body;
    private Switch enabled;
    private EditText number, airtime, battery, failures, subscriptionDays;
    private Spinner sim;
    private TextView status;
    /**
     * Keeps the check off the UI thread; shutdownNow in onDestroy drops a check still queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaEmergencyCheck");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new AppSettings(this);
        build();
    }

    @Override protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void build() {
        body = Ui.scrollingPage(this, "Emergency");

        addSection("Emergency alert", "When a rule is reached the phone calls the emergency number from the chosen SIM; once the call is answered it hangs up and sends the alert by SMS.");
        enabled = new Switch(this); enabled.setText("Enable emergency alert"); enabled.setTextSize(12); enabled.setTextColor(0xFF17211B); enabled.setChecked(settings.emergencyEnabled()); enabled.setPadding(Ui.dp(this, 3), Ui.dp(this, 5), Ui.dp(this, 3), Ui.dp(this, 5));
        body.addView(enabled, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
        number = field("Emergency number", settings.emergencyNumber(), InputType.TYPE_CLASS_PHONE);
        sim = new Spinner(this); sim.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"SIM 1", "SIM 2"}));
        // The stored slot is 1 or 2 while spinner positions are 0 or 1, hence the minus one.
        sim.setSelection(settings.emergencySimSlot() - 1);
        body.addView(sim, new LinearLayout.LayoutParams(-1, Ui.dp(this, 45)));
        addSection("Rules", "0 turns a rule off.");
        float minimumAirtime = settings.emergencyMinimumAirtime();
        // Whole amounts are shown without a decimal part: 50.0 becomes "50", while 12.5 stays
        // "12.5".
        airtime = field("Minimum airtime on either SIM (KSh)", minimumAirtime == Math.rint(minimumAirtime) ? String.valueOf((long) minimumAirtime) : String.valueOf(minimumAirtime),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        battery = field("Minimum battery (%)", String.valueOf(settings.emergencyMinimumBattery()), InputType.TYPE_CLASS_NUMBER);
        failures = field("Failed transactions today", String.valueOf(settings.emergencyMaximumFailures()), InputType.TYPE_CLASS_NUMBER);
        subscriptionDays = field("Minimum subscription days left", String.valueOf(settings.emergencyMinimumSubscriptionDays()), InputType.TYPE_CLASS_NUMBER);
        LinearLayout buttons = Ui.row(this);
        Button check = Ui.secondaryButton(this, "Check now");
        check.setOnClickListener(v -> checkNow());
        buttons.addView(check, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        Button save = Ui.button(this, "Save emergency settings");
        save.setOnClickListener(v -> save());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1); lp.setMargins(Ui.dp(this, 7), 0, 0, 0);
        buttons.addView(save, lp);
        Ui.addMargin(buttons, 0, 12, 0, 0);
        body.addView(buttons);
        status = Ui.text(this, "", 11, false);
        body.addView(status);
    }

    private void save() {
        String raw = number.getText().toString().trim();
        String normalized = PhoneNumbers.normalize(raw);
        // Cases: blank and disabled saves an empty number; blank and enabled is refused;
        // unparseable text is refused even when disabled, so nothing is saved.
        if (normalized.isEmpty() && (enabled.isChecked() || !raw.isEmpty())) {
            status.setText("Enter a valid Kenyan mobile number for the emergency call");
            return;
        }
        // The number is stored normalized, not as typed.
        settings.setEmergencyNumber(normalized);
        settings.setEmergencySimSlot(sim.getSelectedItemPosition() + 1);
        try {
            settings.setEmergencyMinimumAirtime(Float.parseFloat(airtime.getText().toString().trim()));
        } catch (NumberFormatException blank) {
            // Blank or non-numeric airtime is saved as 0, which turns that rule off.
            settings.setEmergencyMinimumAirtime(0f);
        }
        settings.setEmergencyMinimumBattery(whole(battery));
        settings.setEmergencyMaximumFailures(whole(failures));
        settings.setEmergencyMinimumSubscriptionDays(whole(subscriptionDays));
        // The enabled flag is written after the number and rules it depends on.
        settings.setEmergencyEnabled(enabled.isChecked());
        AppEvents.notifyChanged(this);
        status.setText("Emergency settings saved");
        // The alert is only called and sent with both permissions.
        if (enabled.isChecked() && (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)) {
            // Both permissions are requested together whenever either is missing and the alert is
            // enabled.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS}, PHONE_REQUEST);
        }
    }

    /**
     * Runs the saved rules now, without the five-minute wait between checks. Balance queries for
     * the airtime rule finish later, so their alert may show only on the next check.
     */
    private void checkNow() {
        status.setText("Checking…");
        worker.execute(() -> {
            EmergencyAlertManager.check(this, true);
            // Reads the message only after check returns, so it reflects this run's synchronous
            // results.
            String active = settings.emergencyActiveMessage();
            runOnUiThread(() -> {
                // An empty message means no alert is due; the check runs whether or not the screen
                // is still open, and only the display is skipped.
                if (!isFinishing()) status.setText(active.isEmpty() ? "No emergency alert is due" : active);
            });
        });
    }

    /**
     * Blank or non-integer text gives 0: " 20 " becomes 20, while "15%" or "2.5" become 0.
     */
    private static int whole(EditText e) {
        try {
            return Integer.parseInt(e.getText().toString().trim());
        } catch (NumberFormatException blank) {
            return 0;
        }
    }

    /**
     * Adds a bold label above a single-height editor; the label also serves as the hint.
     */
    private EditText field(String label, String value, int inputType) {
        TextView t = Ui.text(this, label, 11, true); Ui.addMargin(t, 0, 6, 0, 2); body.addView(t);
        EditText e = Ui.edit(this, label); e.setInputType(inputType); e.setText(value);
        body.addView(e, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        return e;
    }

    /**
     * Unlike client management, the help line is added even when it is empty.
     */
    private void addSection(String t, String help) { TextView tv = Ui.text(this, t, 15, true); tv.setTextColor(0xFF0B6B3A); Ui.addMargin(tv, 0, body.getChildCount() == 0 ? 2 : 12, 0, 0); body.addView(tv); body.addView(Ui.text(this, help, 10, false)); }
}
