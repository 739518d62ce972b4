/*
 * Checks that a route reconstructed from a Backup 1 USSD code and its recorded screens is shown
 * step by step by TrainingViewerActivity. The test stores an offer, rebuilds the route from the
 * dialed code and the screen texts, and saves the result as route 1 of that offer. It then opens
 * the viewer for that offer and route, and looks for the title, each screen and the option chosen
 * on it.
 */
package com.brilanor.app.ui;

import static com.brilanor.app.ui.Screens.find;
import static com.brilanor.app.ui.Screens.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brilanor.app.core.CalibrationRouteReconstructor;
import com.brilanor.app.core.MenuMatcher;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrainingViewerActivityTest {
    @Test
    public void theViewerShowsATrainedRoutesStepsAndChosenOptions() throws Exception {
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        Offer offer = new Offer();
        offer.name = "Weekly 1GB";
        offer.price = 50;
        offer.backup1Ussd = "*180*5*2*n*1#";
        offer.mainUssd = "*544*1*n*1#";
        long id = db.saveOffer(offer);
        // The four screens are separated by blank lines. The code's steps 5, 2, n and 1 line up
        // with them in order: 5 picks Data Bundles, 2 picks Weekly 1GB @ 50, n answers the number
        // prompt and 1 confirms.
        String screens = "Welcome to Safaricom\n1. Airtime\n5. Data Bundles\n\n"
                + "Data Bundles\n1. Daily 250MB @ 20\n2. Weekly 1GB @ 50\n\n"
                + "Enter phone number\n0. Back\n\n"
                + "Buy Weekly 1GB @ 50?\n1. Confirm\n2. Cancel";
        CalibrationRouteReconstructor.Result training = CalibrationRouteReconstructor.reconstruct(offer.backup1Ussd, screens);
        // Fails with the reconstructor's own reason as the message, so the viewer is never checked
        // against an incomplete route.
        assertTrue(training.reason, training.complete);
        // Route 1 here must match the "route" extra below, or the viewer would look up a route
        // that has no training saved.
        db.saveRouteTraining(id, 1, training.pre, training.post, MenuMatcher.safaricomSnapshotsOnly(screens));

        Activity viewer = Robolectric.buildActivity(TrainingViewerActivity.class,
                new Intent().putExtra("offer_id", id).putExtra("route", 1)).setup().get();
        // The first chosen line is awaited before any other check. The remaining asserts run only
        // once the viewer's content has appeared.
        waitFor(() -> find(viewer, TextView.class, "Chosen: 5 — Data Bundles") != null);
        assertNotNull(find(viewer, TextView.class, "Weekly 1GB • Backup 1"));
        assertNotNull(find(viewer, TextView.class, "Chosen: 2 — Weekly 1GB @ 50"));
        assertNotNull(find(viewer, TextView.class, "Enter phone number"));
        assertNotNull(find(viewer, TextView.class, "Chosen: 1 — Confirm"));
    }
}
