/*
 * Covers the airtime transfer screen: sending from it, favourites and history, and a transfer cut
 * off mid-dial. Transfers are queued in AppDatabase and carried out by SambazaService against the
 * stubbed phone and carrier, whose SIM balances and reply texts the tests assert. Screens helpers
 * find views by text or hint and wait while advancing the main looper.
 */
package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.SambazaTransfer;
import com.brilanor.app.service.SambazaService;
import com.brilanor.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SambazaActivityTest {
    @Test
    public void transfersSentFromTheScreenEndWithTheCarriersReplyClassified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        Activity airtime = Robolectric.buildActivity(AirtimeManagerActivity.class).setup().get();
        Screens.find(airtime, Button.class, "Sambaza credit").performClick();
        // The screen is reached from the airtime manager, so the intent that screen actually
        // started is the one used to build it.
        Intent opened = shadowOf(airtime).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SambazaActivity.class, opened).setup().get();

        // SIM 1 holds Ksh 1,000 (stubs/carrier/carrier.json): the first transfer goes through, the
        // second is more than is left.
        send(screen, "0722000222", "50");
        // Ksh 5,000 is more than the Ksh 950 left after the first transfer, so the carrier refuses
        // it.
        send(screen, "0711222333", "5000");
        // Starts the SambazaService the screen requested, which works through both queued
        // transfers.
        AndroidEntries.startRequestedService(app, SambazaService.class);
        Screens.waitFor(() -> Screens.find(screen, TextView.class, "Failed") != null && Screens.find(screen, TextView.class, "Sent") != null);

        List<SambazaTransfer> recent = AppDatabase.get(app).listRecentSambazaTransfers(5);
        // The list is newest first, so index 0 is the refused Ksh 5,000 transfer.
        assertEquals(SambazaTransfer.FAILED, recent.get(0).status);
        assertEquals("Sambaza failed. You have insufficient airtime to send Ksh 5,000.00.", recent.get(0).response);
        assertEquals(SambazaTransfer.SUCCESS, recent.get(1).status);
        // Ksh 1,000 less the Ksh 50 sent; the refused transfer took nothing.
        assertEquals(950.0, phone.carrier().airtime(1), 0.001);
        assertEquals(1284.5, phone.carrier().airtime(2), 0.001);
        // The carrier's reply text itself is shown on the screen.
        assertNotNull(Screens.find(screen, TextView.class, "You have sent Ksh 50.00 airtime to 0722000222."));
    }

    @Test
    public void favouritesAreSavedFilledInAndDeletedAndHistoryClears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.get(app);
        // A finished transfer in history, so clearing it later has something to remove.
        db.finishSambazaTransfer(db.enqueueSambazaTransfer("0722000222", 20, 1), SambazaTransfer.SUCCESS, "You have sent Ksh 20.00");
        Activity screen = Robolectric.buildActivity(SambazaActivity.class).setup().get();
        EditText number = Screens.find(screen, EditText.class, "Recipient number");
        number.setText("0712 345 678");
        Screens.find(screen, EditText.class, "Favourite name").setText("Mama Njeri");
        Screens.find(screen, Button.class, "Save favourite").performClick();
        // The label shows the number with its spaces stripped, after the name and two spaces.
        Screens.waitFor(() -> Screens.find(screen, TextView.class, "Mama Njeri  0712345678") != null);

        number.setText("");
        // Tapping the favourite fills in its stored, stripped number.
        Screens.find(screen, TextView.class, "Mama Njeri  0712345678").performClick();
        assertEquals("0712345678", number.getText().toString());
        Screens.find(screen, Button.class, "Delete").performClick();
        Screens.waitFor(() -> Screens.find(screen, TextView.class, "No favourites yet.") != null);
        assertEquals(0, db.listSambazaFavorites().size());

        Screens.find(screen, Button.class, "Clear history").performClick();
        Screens.confirm();
        Screens.waitFor(() -> Screens.find(screen, TextView.class, "No transfers yet.") != null);
        assertEquals(0, db.listRecentSambazaTransfers(5).size());
    }

    @Test
    public void aTransferInterruptedAfterItsUssdStartedIsParkedAndNotDialledAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        AppDatabase db = AppDatabase.get(app);
        long id = db.enqueueSambazaTransfer("0722000222", 100, 1);
        // Claiming marks the transfer as already taken up, the state a transfer is in when its
        // USSD had started before the interruption.
        db.claimSambazaTransfer(id);

        Robolectric.buildService(SambazaService.class).create().startCommand(0, 1);
        // The service must move the claimed transfer to REVIEW instead of dialling it.
        Screens.waitFor(() -> SambazaTransfer.REVIEW.equals(db.listRecentSambazaTransfers(1).get(0).status));
        // Five more seconds of looper time give any later attempt the chance to run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(db.nextQueuedSambazaTransfer());
        // The untouched Ksh 1,000 shows nothing was dialled.
        assertEquals(1000.0, phone.carrier().airtime(1), 0.001);
    }

    /**
     * Fills both fields, taps send and accepts the confirmation dialog.
     */
    private static void send(Activity screen, String number, String amount) {
        Screens.find(screen, EditText.class, "Recipient number").setText(number);
        Screens.find(screen, EditText.class, "Amount").setText(amount);
        Screens.find(screen, Button.class, "Send airtime").performClick();
        Screens.confirm();
    }
}
