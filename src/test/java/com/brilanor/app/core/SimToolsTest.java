/*
 * Checks that a balance query for SIM 2 runs through the installed phone and passes the callback a
 * success flag and the airtime formatted as shillings with a thousands separator.
 */
package com.brilanor.app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.brilanor.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SimToolsTest {
    @Test
    public void checkBalanceGivesTheAirtimeTheCarrierHoldsForThatSim() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        // Only the call and phone-state permissions are granted for the balance check.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        String[] result = new String[1];

        // The callback writes into a one-element array because a lambda may capture only
        // effectively final locals.
        SimTools.checkBalance(app, 2, (success, message) -> result[0] = success + " " + message, false);
        // Two seconds of main-looper time let delayed steps of the query run before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // stubs/carrier/carrier.json gives SIM 2 an airtime balance of 1234.50.
        assertEquals("true KSh 1,234.50", result[0]);
    }
}
