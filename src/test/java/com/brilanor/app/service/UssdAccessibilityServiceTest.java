package com.brilanor.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilanor.app.PaidAccount;
import com.brilanor.app.core.UssdSessionStore;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.ui.OfferEditorActivity;
import com.brilanor.stubs.phone.Phone;
import com.brilanor.stubs.phone.UssdDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UssdAccessibilityServiceTest {
    /** *180# → 1. Data Bundles → 2. 250MB 24hrs @ Ksh 20 → customer number → 1. Confirm (stubs/carrier). */
    private static final String ROUTE = "*180*1*2*n*1#";

    private Application app;
    private Phone phone;
    private AppDatabase db;
    private int trainingDone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.install(app).grantRequestedPermissions();
        PaidAccount.open(app);
        phone.enableAccessibilityService(UssdAccessibilityService.class);
        db = AppDatabase.get(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { trainingDone++; }
        }, new IntentFilter("com.brilanor.app.TRAINING_DONE"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void calibrateInTheOfferEditorWalksTheRouteAndStopsBeforeTheFinalChoice() {
        long offerId = db.saveOffer(offer(ROUTE));
        Activity editor = Robolectric.buildActivity(OfferEditorActivity.class,
                new Intent().putExtra("offer_id", offerId)).setup().get();
        assertTrue(UssdAccessibilityService.isControllerConnected());

        find(editor.getWindow().getDecorView(), "Calibrate manual").performClick();
        UssdDialog dialog = openedDialog();
        idle(10);

        Offer trained = db.getOffer(offerId);
        assertTrue(trained.trained(0));
        assertEquals(1, trainingDone);
        assertEquals(UssdSessionStore.MODE_NONE, new UssdSessionStore(app).mode());
        // Cancelled on the confirmation: the carrier never took the final choice.
        assertFalse(dialog.isOpen());
        assertTrue(dialog.text().endsWith("1. Confirm\n2. Cancel"));
        assertEquals(1000.00, phone.carrier().airtime(1), 0.001);
    }

    private static Offer offer(String mainUssd) {
        Offer offer = new Offer();
        offer.tier = "NORMAL";
        offer.category = "DATA";
        offer.name = "250MB 24hrs";
        offer.price = 20;
        offer.mainUssd = mainUssd;
        return offer;
    }

    /** The USSD dialog the app's dial opened, once the phone shows it. */
    private UssdDialog openedDialog() {
        for (int i = 0; i < 20 && phone.dialog() == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNotNull(phone.dialog());
        return phone.dialog();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().contains(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
