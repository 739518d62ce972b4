/*
 * Robolectric test for the transaction history screen. Two rows are inserted directly, the list is
 * filtered by the Failed chip, and a row's detail dialog is opened. Its Retry requeues the failed
 * row, which then drops out of the filtered list.
 */
package com.brilanor.app.ui;

import static com.brilanor.app.ui.Screens.confirm;
import static com.brilanor.app.ui.Screens.find;
import static com.brilanor.app.ui.Screens.tap;
import static com.brilanor.app.ui.Screens.texts;
import static com.brilanor.app.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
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

import java.util.List;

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
        // Each filter chip label holds the status, two spaces and its row count, e.g. "Failed  1"
        // for the single failed row.
        waitFor(() -> texts(root).containsAll(List.of("Jane Wanjiru", "John Otieno", "Failed  1")));
        assertTrue(texts(root).contains("Success  1"));

        tap(root, "Failed  1");
        waitFor(() -> !texts(root).contains("John Otieno") && texts(root).contains("Jane Wanjiru"));

        ((View) find(history, TextView.class, "Jane Wanjiru").getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        View detail = details.findViewById(android.R.id.custom);
        assertTrue(texts(detail).containsAll(List.of("Safaricom: the transaction could not be completed.", "0712345678")));

        tap(detail, "↻ Retry");
        confirm();
        // After the confirmation the row is QUEUED and the detail dialog has closed.
        assertEquals(TransactionStatus.QUEUED, db.getTransaction(failed).status);
        assertFalse(details.isShowing());
        // The list is reloaded: the retried row has left the Failed filter.
        waitFor(() -> !texts(root).contains("Jane Wanjiru"));
    }

    /**
     * Inserts a row straight into the database with the same number as payer and recipient, and a
     * payment message built from the upper-cased name. The amount of 19 matches the saved offer's
     * price.
     */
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
}
