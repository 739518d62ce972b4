/*
 * Checks three things at startup. Creating the application must leave the calibration diagnostic
 * message empty, and the launcher intent must resolve to MainActivity. With a saved sign-in and no
 * subscription, MainActivity must stay open and show the dashboard's "Successful today" text.
 */
package com.brilanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.ui.MainActivity;
import com.brilanor.app.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsEveryStageAndTheLauncherOpensMainActivity() {
        BingwaApplication app = (BingwaApplication) RuntimeEnvironment.getApplication();
        // Read straight after Robolectric creates the application, before any activity exists.
        assertEquals("", CalibrationDiagnostics.lastMessage(app));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        // Signed in, with no subscription: the dashboard stays open.
        new AccountSession(app).saveLogin("0712345678", "token", 0L, "");
        // The session is saved first because the activity reads it during setup(). The expiry of 0
        // and the empty plan are what leave the account without a subscription.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // A redirect during setup() would have finished this activity.
        assertFalse(activity.isFinishing());
        assertNotNull(Screens.find(activity, TextView.class, "Successful today"));
    }
}
