package com.brilanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;


import com.brilanor.app.core.CalibrationDiagnostics;
import com.brilanor.app.ui.MainActivity;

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
        assertEquals("", CalibrationDiagnostics.lastMessage(app));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertTrue(activity instanceof MainActivity);
    }
}
