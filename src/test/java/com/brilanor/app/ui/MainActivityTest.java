package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsTheDashboardSwitchesAutomationOnAndSendsSignedOutUsersToSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        new AccountSession(app).saveLogin("0712345678", "token", 0L, "");
        AppDatabase db = AppDatabase.get(app);
        long sold = db.insertTransaction(transaction("Jane Wanjiku", 50));
        db.markSuccess(sold, "Confirmed", 50, 2.5);
        db.insertTransaction(transaction("Otieno", 20));
        new AppSettings(app).recordWeeklyCommission(120, System.currentTimeMillis(), "statement");
        shadowOf(app).clearStartedServices();

        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 500 && !texts(root).contains("Jane Wanjiku"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> shown = texts(root);
        for (String text : new String[]{"Successful today", "1", "Pending", "KSh 50", "KSh 2.50", "KSh 120",
                "Otieno", "Subscription required: purchases are paused",
                "Offers", "History", "Airtime manager", "Settings", "Queue all pending"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }

        Switch automation = find(root, Switch.class);
        assertNotNull(automation);
        assertFalse(automation.isChecked());
        automation.performClick();
        assertTrue(new AppSettings(app).enabled());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BingwaMonitorService.class.getName(), service.getComponent().getClassName());

        new AccountSession(app).logout();
        Activity signedOut = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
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

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
