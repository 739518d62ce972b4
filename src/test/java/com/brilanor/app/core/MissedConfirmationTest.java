/*
 * Checks how a carrier SMS that is read long after a USSD submission settles a transaction. Rows
 * are written straight into the database as SUBMITTED through a helper, then handleNonPaymentSms
 * receives the SMS with its receive time. A success reply naming the full or the masked recipient
 * number marks the matching row SUCCESS, and the first case also checks that the message is
 * stored. A reply that only says the request was forwarded leaves the row SUBMITTED.
 */
package com.brilanor.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MissedConfirmationTest {
    /**
     * Submitted four hours ago, beyond the live 3-hour candidate lists; the carrier SMS, received
     * 40 s after the submit, is read from the inbox only now.
     */
    @Test
    public void lateCarrierSmsSettlesTheSubmittedRowByFullOrMaskedNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.get(app);
        Offer offer = new Offer();
        offer.name = "1GB 1 hour";
        offer.price = 19;
        offer.commission = 1;
        long offerId = db.saveOffer(offer);
        // Four hours is 14,400,000 ms before now. The second row is submitted five minutes later,
        // so each SMS arrives 40 s after its own row's submit time.
        long submittedAt = System.currentTimeMillis() - 4L * 60L * 60L * 1000L;
        long full = submitted(db, offerId, "0712345678", submittedAt);
        long masked = submitted(db, offerId, "0722334455", submittedAt + 5 * 60_000L);

        String byNumber = "You have successfully recommended 1GB 1 hour offer to 0712345678. Thank you for choosing Safaricom.";
        assertTrue(TransactionEngine.handleNonPaymentSms(app, "Safaricom", byNumber, submittedAt + 40_000L));
        assertEquals(TransactionStatus.SUCCESS, db.getTransaction(full).status);
        assertEquals(byNumber, db.getTransaction(full).confirmationMessage);

        String byMask = "You have successfully recommended 1GB 1 hour offer to 07223***55. Thank you for choosing Safaricom.";
        // The masked number keeps its leading and trailing digits, which are enough to tell this
        // row apart from the first one.
        assertTrue(TransactionEngine.handleNonPaymentSms(app, "Safaricom", byMask, submittedAt + 5 * 60_000L + 40_000L));
        assertEquals(TransactionStatus.SUCCESS, db.getTransaction(masked).status);
    }

    @Test
    public void carrierSmsThatOnlyForwardsTheRequestToTheNumberLeavesTheRowSubmitted() {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.get(app);
        Offer offer = new Offer();
        offer.name = "1GB 1 hour";
        offer.price = 19;
        // The row is only a minute old, inside the 3-hour lists, so an unchanged status shows the
        // wording alone was rejected. The call's return value is not checked.
        long submittedAt = System.currentTimeMillis() - 60_000L;
        long row = submitted(db, db.saveOffer(offer), "0712345678", submittedAt);

        TransactionEngine.handleNonPaymentSms(app, "Safaricom",
                "Your 1GB 1 hour offer request has been sent to 0712345678.", submittedAt + 20_000L);
        assertEquals(TransactionStatus.SUBMITTED, db.getTransaction(row).status);
    }

    /**
     * Builds a row as a completed dial leaves it: created 30 s and USSD started 20 s before the
     * submit time, amount 19, status SUBMITTED. Payer and recipient are the same number, so a
     * match on either field finds it. Returns the inserted id.
     */
    private static long submitted(AppDatabase db, long offerId, String recipient, long submittedAt) {
        Transaction tx = new Transaction();
        tx.offerId = offerId;
        tx.payerNumber = recipient;
        tx.recipientNumber = recipient;
        tx.amount = 19;
        tx.status = TransactionStatus.SUBMITTED;
        tx.createdAt = submittedAt - 30_000L;
        tx.ussdStartedAt = submittedAt - 20_000L;
        tx.submittedAt = submittedAt;
        return db.insertTransaction(tx);
    }
}
