/*
 * Shows the fallback page for the update notification, built only when
 * AppUpdateManager.installPending reports that nothing was handed on. In that case the page
 * explains the problem and offers one button. The button opens the account screen with a request
 * to check for updates and then closes this page.
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brilanor.app.core.AppUpdateManager;

/**
 * Opened by the "update verified" notification: hands the verified download to the system
 * installer, or says why it cannot and offers a new check.
 */
public class AppUpdateInstallActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A true result finishes the activity before any view is built, so nothing is shown. Only
        // a false result falls through to the explanation page.
        if (AppUpdateManager.installPending(this)) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6); Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "App update"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        LinearLayout body = Ui.card(this); Ui.addMargin(body, 10, 8, 10, 0);
        body.addView(Ui.text(this, "No verified update is ready to install. The download is missing, unfinished, or failed its security check. Check for updates to download it again.", 13, false));
        Button check = Ui.button(this, "Check for updates");
        check.setOnClickListener(v -> {
            // The true "check_update" extra is what asks the account screen for a fresh check.
            // Finishing afterward takes this stale message off the back stack.
            startActivity(new Intent(this, MyAccountActivity.class).putExtra("check_update", true));
            finish();
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)); p.setMargins(0, Ui.dp(this, 10), 0, 0);
        body.addView(check, p);
        root.addView(body);
        setContentView(root);
    }
}
