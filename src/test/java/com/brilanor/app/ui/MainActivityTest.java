/*
 * Robolectric test for the launcher dashboard. Seeded rows, a recorded weekly commission and a
 * saved login must show up as figures placed right after their labels. Turning the automation
 * switch on must start the monitor service. Once logged out, the launcher is expected to finish
 * and send the user to sign-in.
 */
package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsTheDashboardSwitchesAutomationOnAndSendsSignedOutUsersToSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A saved login keeps the launcher on the dashboard instead of sending the user to
        // sign-in.
        new AccountSession(app).saveLogin("0712345678", "token", 0L, "");
        AppDatabase db = AppDatabase.get(app);
        long sold = db.insertTransaction(transaction("Jane Wanjiku", 50));
        // Only the first row succeeds, and its 50 and 2.5 are expected as "Airtime used today KSh
        // 50" and "Total commission KSh 2.50"; the other row stays pending.
        db.markSuccess(sold, "Confirmed", 50, 2.5);
        db.insertTransaction(transaction("Otieno", 20));
        // Recorded now, so it falls in the current week and shows as KSh 120.
        new AppSettings(app).recordWeeklyCommission(120, System.currentTimeMillis(), "statement");
        // Clears services started during setup, so the service read below is the one the switch
        // starts.
        shadowOf(app).clearStartedServices();

        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        Screens.waitFor(() -> Screens.texts(root).contains("Jane Wanjiku"));
        List<String> shown = Screens.texts(root);
        for (String text : new String[]{"Otieno", "Subscription required: purchases are paused",
                "Offers", "History", "Airtime manager", "Settings", "Queue all pending"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Each figure is the text after its label.
        String[] figures = {"Successful today", "1", "Pending", "1", "Airtime used today", "KSh 50",
                "Total commission", "KSh 2.50", "Commission this week", "KSh 120"};
        for (int i = 0; i < figures.length; i += 2) {
            // For example, "Pending" must be followed by "1", from the second row left pending.
            assertEquals(figures[i], figures[i + 1], shown.get(shown.indexOf(figures[i]) + 1));
        }

        Switch automation = Screens.find(activity, Switch.class, "USSD automation");
        assertNotNull(automation);
        assertFalse(automation.isChecked());
        // Turning the switch on must save automation as enabled and start the monitor service.
        automation.performClick();
        assertTrue(new AppSettings(app).enabled());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BingwaMonitorService.class.getName(), service.getComponent().getClassName());

        new AccountSession(app).logout();
        Activity signedOut = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // A signed-out launch finishes the dashboard and starts the sign-in screen instead.
        assertTrue(signedOut.isFinishing());
        assertEquals(AuthActivity.class.getName(),
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }

    private static Transaction transaction(String payer, double amount) {
        Transaction t = new Transaction();
        t.payerName = payer;
        t.payerNumber = "0722000111";
        t.recipientNumber = "0722000111";
        t.amount = amount;
        t.status = TransactionStatus.PENDING;
        return t;
    }
}
