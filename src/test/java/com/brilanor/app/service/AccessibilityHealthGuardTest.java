/*
 * Checks the accessibility health alert raised by the monitor service. Automation is on and the
 * USSD accessibility service is never enabled here, so starting the monitor must post notification
 * 7319 with the paused-purchases text on its health channel. After automation is switched off and
 * the clock moved two seconds ahead, the alert must be removed. The monitor is destroyed in
 * finally, so it stops even when an await or assertion fails.
 */
package com.brilanor.app.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.core.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityHealthGuardTest {
    /**
     * The id under which the alert is looked up in the shadow notification manager.
     */
    private static final int ALERT_ID = 7319;

    @Test
    public void monitorAlertsWhileAccessibilityIsOffAndAutomationOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(app);
        settings.setEnabled(true);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        ServiceController<BingwaMonitorService> monitor = Robolectric.buildService(BingwaMonitorService.class).create().startCommand(0, 1);
        try {
            AndroidEntries.await("the accessibility alert", () -> notifications.getNotification(ALERT_ID) != null);
            Notification alert = notifications.getNotification(ALERT_ID);
            assertEquals("USSD Accessibility is OFF - customer purchases are paused. Tap to enable it.",
                    alert.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("bingwa_accessibility_health", alert.getChannelId());

            // Switching automation off withdraws the alert at the next check.
            settings.setEnabled(false);
            // Moving the clock 2 s ahead lets the monitor's next check run; the await then waits
            // for that check to cancel the alert.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            AndroidEntries.await("the alert to be withdrawn", () -> notifications.getNotification(ALERT_ID) == null);
        } finally {
            monitor.destroy();
        }
    }
}
