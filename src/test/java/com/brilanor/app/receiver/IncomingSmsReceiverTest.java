/*
 * Delivers a long M-PESA payment SMS through the Phone stub while the monitor service runs. It
 * checks that exactly one transaction row is stored for the only saved offer, priced at the paid
 * Ksh 50. That row must carry the payer's number and the whole message text. The row may appear
 * only after the main looper is idle, so the test polls the database before asserting.
 */
package com.brilanor.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsReceiverTest {
    @Test
    public void mpesaPaymentSmsBecomesATransactionWithThePayersAmountAndNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        AppDatabase db = AppDatabase.get(app);
        Offer offer = new Offer();
        offer.name = "1.5GB 3hrs";
        offer.price = 50;
        offer.mainUssd = "*180*1*3*n*1#";
        db.saveOffer(offer);
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1, so the monitor
        // is running before the SMS arrives.
        ServiceController<BingwaMonitorService> monitor =
                Robolectric.buildService(BingwaMonitorService.class).create().startCommand(0, 1);

        // Longer than one SMS, so it arrives in two parts.
        String sms = "SLH4QX7ZP1 Confirmed. You have received Ksh50.00 from JOHN KAMAU"
                + " 0712345678 on 17/12/26 at 10:15 AM New M-PESA balance is Ksh1,250.00. Separate"
                + " personal and business funds through Pochi la Biashara on *334#.";
        phone.deliverSms(1, "MPESA", sms);
        shadowOf(Looper.getMainLooper()).idle();

        List<Transaction> rows = db.recent(5);
        // Polls up to 200 times at 50 ms each, 10 s in all, and stops as soon as any row exists.
        for (int wait = 0; rows.isEmpty() && wait < 200; wait++) {
            Thread.sleep(50);
            rows = db.recent(5);
        }
        // The service is destroyed before the assertions, so a failing assertion still leaves it
        // stopped.
        monitor.destroy();
        assertEquals(1, rows.size());
        Transaction payment = rows.get(0);
        assertEquals(offer.id, payment.offerId);
        assertEquals(50.0, payment.amount, 0.001);
        assertEquals("0712345678", payment.payerNumber);
        // mpesaMessage must equal the full text, so both SMS parts have to be joined back in
        // order.
        assertEquals(sms, payment.mpesaMessage);
    }
}
