/*
 * Exercises the offer list and editor screens under Robolectric, checking results both on screen
 * and in AppDatabase. One test adds an offer through the editor and toggles it with its switch.
 * Another exports offers to a cache file through the document picker, deletes one and imports them
 * back. A third removes a switched-off backup route. The private helpers answer pickers with a
 * file, test the latest dialog's title and build a NORMAL data offer priced 50.
 */
package com.brilanor.app.ui;

import static com.brilanor.app.ui.Screens.find;
import static com.brilanor.app.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

    @Test
    public void aNewOfferMadeThroughTheEditorIsListedThenTurnedOffAndOn() throws Exception {
        ActivityController<OffersActivity> controller = Robolectric.buildActivity(OffersActivity.class).setup();
        OffersActivity offers = controller.get();
        find(offers, Button.class, "+ Add offer").performClick();
        // The add button starts the editor with the tier of the list being shown, so the intent is
        // captured and handed to a separately built editor.
        Intent add = shadowOf(offers).getNextStartedActivity();
        assertEquals("NORMAL", add.getStringExtra("tier"));

        Activity editor = Robolectric.buildActivity(OfferEditorActivity.class, add).setup().get();
        // Fields are located by hint, since find also matches hints.
        find(editor, EditText.class, "Internal offer name").setText("Weekly 1GB");
        find(editor, EditText.class, "Customer payment amount").setText("50");
        find(editor, EditText.class, "Example: *456").setText("*180*5*2*n*1#");
        find(editor, Button.class, "Save offer").performClick();
        // Saving asks for confirmation; the positive button is pressed and the main looper idled
        // so the save completes before the list is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The list was built before the offer existed, so it is paused and resumed to make it show
        // the new row.
        controller.pause().resume();
        waitFor(() -> find(offers, TextView.class, "KSh 50 • ON") != null);
        assertTrue(find(offers, TextView.class, "Weekly 1GB") != null);

        // An empty text matches every Switch, so this clicks the first switch in the tree, which
        // belongs to the single offer.
        find(offers, Switch.class, "").performClick();
        waitFor(() -> find(offers, TextView.class, "KSh 50 • OFF") != null);
        // get(0) is the new offer, the only one in the NORMAL tier.
        assertFalse(AppDatabase.get(offers).listOffersForManagement("NORMAL", null).get(0).active);
        find(offers, Switch.class, "").performClick();
        waitFor(() -> find(offers, TextView.class, "KSh 50 • ON") != null);
        assertTrue(AppDatabase.get(offers).listOffersForManagement("NORMAL", null).get(0).active);
    }

    @Test
    public void exportThenImportRestoresAnInactiveOfferAtAnActiveOffersPrice() throws Exception {
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class).setup().get();
        AppDatabase db = AppDatabase.get(offers);
        // Both offers share tier, price and code and differ only in name and active flag, so the
        // import must keep each offer's own flag.
        db.saveOffer(offer("Daily A", true));
        long inactive = db.saveOffer(offer("Daily B", false));
        File file = new File(offers.getCacheDir(), "offers.json");

        pick(offers, "Export", Intent.ACTION_CREATE_DOCUMENT, file);
        waitFor(() -> dialogTitled("Offers exported"));
        // Deleting the inactive offer after the export means only the import can restore it.
        db.deleteOffer(inactive);

        pick(offers, "Import", Intent.ACTION_OPEN_DOCUMENT, file);
        waitFor(() -> dialogTitled("Import offers"));
        // The import asks first; its positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogTitled("Offers imported"));
        waitFor(() -> find(offers, TextView.class, "Daily B") != null);
        List<Offer> normal = db.listOffersForManagement("NORMAL", null);
        // Two rows show the import did not duplicate Daily A, which was never deleted.
        assertEquals(2, normal.size());
        assertEquals("Daily A", normal.get(0).name);
        assertTrue(normal.get(0).active);
        assertEquals("Daily B", normal.get(1).name);
        assertFalse(normal.get(1).active);
    }

    @Test
    public void removingABackupRouteThatIsSwitchedOffDeletesItsCode() {
        Application context = RuntimeEnvironment.getApplication();
        Offer saved = offer("Daily A", true);
        // A backup route with a code but switched off; removing it must clear both.
        saved.backup1Ussd = "*180*5*3*n*1#";
        saved.backup1UssdEnabled = false;
        long id = AppDatabase.get(context).saveOffer(saved);

        Activity editor = Robolectric.buildActivity(OfferEditorActivity.class,
                new Intent(context, OfferEditorActivity.class).putExtra("offer_id", id)).setup().get();
        find(editor, Button.class, "Remove").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Offer stored = AppDatabase.get(context).getOffer(id);
        // Removal empties the code and resets the enabled flag to on, leaving no switched-off flag
        // behind an empty route.
        assertEquals("", stored.backup1Ussd);
        assertTrue(stored.backup1UssdEnabled);
    }

    private static void pick(OffersActivity offers, String button, String action, File file) {
        find(offers, Button.class, button).performClick();
        // The click must have started an activity for result; its intent is answered directly with
        // RESULT_OK and the file's URI, as a picker would answer.
        ShadowActivity.IntentForResult picker = shadowOf(offers).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(offers).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static boolean dialogTitled(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog can still be the latest, so isShowing keeps a stale one from
        // matching.
        return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle());
    }

    private static Offer offer(String name, boolean active) {
        Offer offer = new Offer();
        offer.tier = "NORMAL";
        offer.category = "DATA";
        offer.name = name;
        offer.price = 50;
        offer.mainUssd = "*180*5*2*n*1#";
        offer.active = active;
        return offer;
    }
}
