package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilanor.app.PaidAccount;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    @Test
    public void historyListsFiltersOpensDetailsAndRetries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaidAccount.open(app);
        AppDatabase db = AppDatabase.get(app);
        Offer offer = new Offer();
        offer.name = "1GB 1 hour";
        offer.price = 19;
        db.saveOffer(offer);
        long failed = row(db, "Jane Wanjiru", "0712345678", TransactionStatus.FAILED,
                "Safaricom: the transaction could not be completed.");
        row(db, "John Otieno", "0722334455", TransactionStatus.SUCCESS, "");

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View root = history.findViewById(android.R.id.content);
        awaitOnMain(() -> has(root, "Jane Wanjiru") && has(root, "John Otieno") && has(root, "Failed  1"));
        assertTrue(has(root, "Success  1"));

        button(root, "Failed  1").performClick();
        awaitOnMain(() -> !has(root, "John Otieno") && has(root, "Jane Wanjiru"));

        ((View) view(root, "Jane Wanjiru").getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        View detail = details.findViewById(android.R.id.custom);
        assertTrue(has(detail, "Safaricom: the transaction could not be completed."));
        assertTrue(has(detail, "0712345678"));

        button(detail, "↻ Retry").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TransactionStatus.QUEUED, db.getTransaction(failed).status);
        assertFalse(details.isShowing());
        // The list is reloaded: the retried row has left the Failed filter.
        awaitOnMain(() -> !has(root, "Jane Wanjiru"));
    }

    private static long row(AppDatabase db, String name, String number, TransactionStatus status, String reason) {
        Transaction tx = new Transaction();
        tx.offerId = 1;
        tx.payerName = name;
        tx.payerNumber = number;
        tx.recipientNumber = number;
        tx.amount = 19;
        tx.status = status;
        tx.reason = reason;
        tx.mpesaMessage = "TLK3XYZ12 Confirmed. Ksh19.00 received from " + name.toUpperCase() + " " + number + ".";
        return db.insertTransaction(tx);
    }

    /** The screen loads on its own worker and posts the results to the main thread. */
    private static void awaitOnMain(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean has(View root, String text) {
        return view(root, text) != null;
    }

    private static Button button(View root, String text) {
        TextView found = view(root, text);
        assertNotNull(text, found);
        return (Button) found;
    }

    private static TextView view(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
