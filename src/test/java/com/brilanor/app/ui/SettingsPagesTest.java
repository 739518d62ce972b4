/*
 * Drives the settings pages and checks their effect on the purchase pipeline, using a two-SIM
 * stubbed phone with its permissions granted and BingwaMonitorService started before each test and
 * destroyed after. Payments arrive as mobile-money SMS on SIM 1 through pay, become transactions
 * in AppDatabase that latestFor finds by recipient, and in some tests are moved to the submitted
 * state by hand before a carrier SMS settles them. The pages covered are the blacklist, client
 * management (success SMS and auto-saved contacts), emergency alerts (failure count and
 * subscription days) and the readiness recovery of missed payments.
 */
package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilanor.app.PaidAccount;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AppSettings;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.app.service.UssdAccessibilityService;
import com.brilanor.stubs.phone.ContactsProviderStandIn;
import com.brilanor.stubs.phone.VoiceCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced for each test in phone(); gives each SIM slot's sent SMS, delivers SMS and records
     * calls.
     */
    private com.brilanor.stubs.phone.Phone phone;
    /**
     * Kept so stopMonitor can destroy the service started for each test.
     */
    private ServiceController<BingwaMonitorService> monitor;

    /** A phone with two SIMs whose user granted what the app asks for, and the SMS monitor. */
    @Before
    public void phone() {
        phone = com.brilanor.stubs.phone.Phone.install(app).grantRequestedPermissions();
        monitor = Robolectric.buildService(BingwaMonitorService.class).create().startCommand(0, 1);
    }

    @After
    public void stopMonitor() {
        monitor.destroy();
    }

    @Test
    public void aNumberBlacklistedOnThePageIsNotBought() throws Exception {
        PaidAccount.open(app);
        // Priced 19 so the Ksh19.00 in pay's SMS matches it.
        offer("Data 1GB", 19);
        Activity page = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        // Entered in international form with spaces; the list row below shows it as 0712345678,
        // the form payers' numbers take.
        Screens.find(page, EditText.class, "Customer number").setText("+254 712 345 678");
        Screens.find(page, EditText.class, "Note (optional)").setText("chargeback");
        Screens.find(page, TextView.class, "Add to blacklist").performClick();
        Screens.waitFor(() -> Screens.find(page, TextView.class, "0712345678 \u2014 chargeback") != null);

        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        pay("MARY ATIENO 0722333444", "TST1ABC23E");
        // Both payments must produce a transaction, so the blocked one is recorded rather than
        // dropped.
        Screens.waitFor(() -> latestFor("0712345678") != null && latestFor("0722333444") != null);
        assertEquals(TransactionStatus.BLOCKED, latestFor("0712345678").status);
        // The other payer's purchase is queued as usual, so the block applies per number.
        assertEquals(TransactionStatus.QUEUED, latestFor("0722333444").status);
    }

    @Test
    public void theSuccessMessageSetOnThePageIsTheSmsTheCustomerGets() throws Exception {
        Activity page = Robolectric.buildActivity(ClientManagementActivity.class).setup().get();
        // {name} is filled from the payer name in title case, {offer} from the offer name and
        // {number} from the recipient: JOHN KAMAU becomes John Kamau.
        Screens.find(page, EditText.class, "Success message").setText("Asante {name}: {offer} for {number} is active.");
        Screens.find(page, TextView.class, "Save client management").performClick();
        purchaseSucceeds();

        ShadowSmsManager.TextSmsParams sent = phone.sentSms(1).getLastSentTextMessageParams();
        assertEquals("0712345678", sent.getDestinationAddress());
        assertEquals("Asante John Kamau: Data 1GB for 0712345678 is active.", sent.getText());
    }

    @Test
    public void theSuccessSmsSwitchedOffOnThePageIsNotSent() throws Exception {
        Activity page = Robolectric.buildActivity(ClientManagementActivity.class).setup().get();
        // Clicks the first view with this text, turning the success SMS off from its default of
        // on.
        Screens.find(page, TextView.class, "Send success SMS").performClick();
        Screens.find(page, TextView.class, "Save client management").performClick();
        purchaseSucceeds();

        // purchaseSucceeds waits until the success is noted, which comes after any success SMS, so
        // null here means none was sent.
        assertNull(phone.sentSms(1).getLastSentTextMessageParams());
    }

    /** A paid purchase for 0712345678 that the carrier's SMS settles as a success. */
    private void purchaseSucceeds() throws Exception {
        PaidAccount.open(app);
        offer("Data 1GB", 19);
        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        Screens.waitFor(() -> latestFor("0712345678") != null);

        // The purchase as the processor leaves it: dialled, final Send accepted, waiting for the
        // carrier's SMS.
        Transaction tx = latestFor("0712345678");
        // The payment alone leaves the purchase QUEUED, unprocessed, before its state is set by
        // hand below.
        assertEquals(TransactionStatus.QUEUED, tx.status);
        tx.status = TransactionStatus.PROCESSING;
        tx.ussdStartedAt = System.currentTimeMillis();
        AppDatabase.get(app).updateTransaction(tx);
        TransactionEngine.markSubmitted(app, tx);
        phone.deliverSms(1, "Safaricom", "You have successfully recommended an offer of 1GB valid for 1 hour to"
                + " 0712345678 and earned Ksh 1.90 commission. Thank you for choosing Safaricom.");
        // The success SMS, if any, goes out before the success is noted.
        Screens.waitFor(() -> new AppSettings(app).lastSmsState().equals("Safaricom confirmed success for 0712345678"));
        assertEquals(TransactionStatus.SUCCESS, latestFor("0712345678").status);
    }

    @Test
    public void aPaymentWithAutoSaveOnSavesThePayerAsAContactThatResolvesMaskedPayments() throws Exception {
        // Registers the contacts provider class under the contacts authority, so saved contacts
        // can be counted through the resolver.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Activity page = Robolectric.buildActivity(ClientManagementActivity.class).setup().get();
        // Toggled here and then saved with the page's save button.
        Screens.find(page, TextView.class, "Auto-save M-Pesa contacts").performClick();
        Screens.find(page, TextView.class, "Save client management").performClick();

        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        // The first full-number payment saves exactly one contact.
        Screens.waitFor(() -> contactRows() == 1);
        // A later payment showing only some digits is matched to the saved contact by name.
        pay("JOHN KAMAU 0712***678", "TST1ABC23F");
        // Both payments, the masked one included, produce transactions.
        Screens.waitFor(() -> AppDatabase.get(app).recent(5).size() == 2);
        // The newest transaction carries the full number, taken from the contact saved under the
        // payer's name.
        assertEquals("0712345678", AppDatabase.get(app).recent(1).get(0).recipientNumber);
        // Saves run in order, so once the next payer is saved the first payer's repeated saves
        // have run too, and found the contact already there.
        pay("MARY ATIENO 0722333444", "TST1ABC23E");
        Screens.waitFor(() -> contactRows() > 1);
        // Exactly two: the first payer was not saved again and the masked payment added no contact
        // of its own.
        assertEquals(2, contactRows());
    }

    @Test
    public void failedTransactionsOverTheLimitSetOnThePageCallTheNumberOnTheChosenSimThenSendTheAlertAndTheHeldSms() throws Exception {
        phone.enableAccessibilityService(UssdAccessibilityService.class);
        // An earlier failure today for another number, so the purchase's failure below is the
        // day's second and meets the limit of 2.
        Transaction earlier = new Transaction();
        earlier.payerNumber = earlier.recipientNumber = "0733444555";
        earlier.amount = 19;
        earlier.createdAt = System.currentTimeMillis();
        earlier.status = TransactionStatus.FAILED;
        AppDatabase.get(app).insertTransaction(earlier);
        // Sets the failure-count rule to 2, with the alert number on the second SIM.
        emergencyAlertSetOnPage("Failed transactions today", "2");
        PaidAccount.open(app);
        offer("Data 1GB", 19);
        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        Screens.waitFor(() -> latestFor("0712345678") != null);

        // The purchase's final attempt, submitted, and the carrier's SMS that it failed: the
        // day's second failure.
        Transaction tx = latestFor("0712345678");
        tx.status = TransactionStatus.PROCESSING;
        tx.failureRetryCount = 2;
        tx.ussdStartedAt = System.currentTimeMillis();
        AppDatabase.get(app).updateTransaction(tx);
        TransactionEngine.markSubmitted(app, tx);
        String failure = "Your request to recommend 1GB valid for 1 hour to 0712345678 could not be completed.";
        phone.deliverSms(1, "Safaricom", failure);

        Screens.waitFor(() -> !phone.calls().isEmpty());
        VoiceCall call = phone.calls().get(0);
        // The number typed as 0711 000 999 is dialled without spaces.
        assertEquals("0711000999", call.number());
        // Spinner position 1 on the page selects slot 2.
        assertEquals(2, call.slot());
        assertEquals(TransactionStatus.FAILED, latestFor("0712345678").status);
        // The SMS follow only once the call is answered.
        assertNull(phone.sentSms(2).getLastSentTextMessageParams());
        assertNull(phone.sentSms(1).getLastSentTextMessageParams());

        // Waits for the call to end before reading the SMS records.
        Screens.waitFor(call::ended);
        assertTrue(call.answered());
        ShadowSmsManager.TextSmsParams sent = phone.sentSms(2).getLastSentTextMessageParams();
        assertEquals("0711000999", sent.getDestinationAddress());
        // The alert gives this failure's count today, 2, and the configured start count, 2.
        assertEquals("BINGWA EXPRESS EMERGENCY\nFailed/Error transaction #2 today triggered the emergency rule (configured start count 2)",
                sent.getText());
        sent = phone.sentSms(1).getLastSentTextMessageParams();
        assertEquals("0712345678", sent.getDestinationAddress());
        // The held SMS to the customer is the carrier's failure text with the assistance message
        // appended after a space.
        assertEquals(failure + " " + new AppSettings(app).errorAssistanceMessage(), sent.getText());
    }

    @Test
    public void theSubscriptionDaysRuleReadsTheAccountsExpiry() throws Exception {
        long now = System.currentTimeMillis();
        // Expiry one minute short of two days ahead: 2 × 86,400,000 − 60,000 ms is 1 day 23 h 59
        // min, which the alert reports as 2 days, under the minimum of 3.
        new AccountSession(app).saveLoginFromServer("0700111222", "token", now + 2 * 86_400_000L - 60_000L, "weekly", now);
        Activity page = emergencyAlertSetOnPage("Minimum subscription days left", "3");

        // This rule's call goes through TelecomManager and is recorded as a tel: URI with the
        // spaces removed.
        assertEquals("tel:0711000999", placedCall().address.toString());
        // The alert text is also shown on the page.
        Screens.waitFor(() -> Screens.find(page, TextView.class, "BINGWA EXPRESS EMERGENCY\nSubscription limit reached: 2 day(s) left (configured minimum 3)") != null);
    }

    /**
     * Fills the emergency page for one rule and runs its check at once; the returned page lets
     * callers read its status text.
     */
    private Activity emergencyAlertSetOnPage(String rule, String value) {
        Activity page = Robolectric.buildActivity(EmergencySettingsActivity.class).setup().get();
        Screens.find(page, TextView.class, "Enable emergency alert").performClick();
        EditText number = Screens.find(page, EditText.class, "Emergency number");
        number.setText("0711 000 999");
        // The SIM choice follows the number.
        ViewGroup body = (ViewGroup) number.getParent();
        ((Spinner) body.getChildAt(body.indexOfChild(number) + 1)).setSelection(1);
        Screens.find(page, EditText.class, rule).setText(value);
        Screens.find(page, TextView.class, "Save emergency settings").performClick();
        Screens.find(page, TextView.class, "Check now").performClick();
        return page;
    }

    private ShadowTelecomManager.OutgoingCallRecord placedCall() throws Exception {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // Blocks until the telecom shadow has recorded an outgoing call, then returns the latest
        // one.
        Screens.waitFor(() -> !telecom.getAllOutgoingCalls().isEmpty());
        return telecom.getLastOutgoingCall();
    }

    @Test
    public void aPaymentMissedWhileSmsWasOffIsRecoveredEvenWhenThePageIsLeftBeforeTheResult() throws Exception {
        // With SMS receiving denied the payment is not picked up as it arrives, leaving a missed
        // payment for the recovery to find.
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);
        offer("Data 1GB", 19);
        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("section", "readiness")).setup();
        Screens.find(controller.get(), TextView.class, "Recover today's missed M-Pesa SMS").performClick();
        Screens.confirm();
        // Finishing and destroying the page right after confirming leaves the recovery to complete
        // with no screen to report to.
        controller.get().finish();
        controller.pause().stop().destroy();

        // Joins each thread with the recovery's name so its work has ended before the checks.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("BingwaMpesaRecovery")) thread.join();
        // Idled after the join so anything posted back to the main thread runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The recovered payment created the purchase for the Ksh 19 amount.
        assertEquals(19.0, latestFor("0712345678").amount, 0.001);
        // The latest dialog is still the confirmation, so no result dialog was raised for the
        // destroyed page.
        assertEquals("Recover today's missed payments?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Only name and price are set; price 19 matches the amount in pay's SMS.
     */
    private void offer(String name, double price) {
        Offer offer = new Offer();
        offer.name = name;
        offer.price = price;
        AppDatabase.get(app).saveOffer(offer);
    }

    /**
     * Delivers a payment SMS on SIM 1 with the given transaction code and payer; the tests give
     * each call its own code.
     */
    private void pay(String payer, String code) {
        phone.deliverSms(1, "MPESA", code + " Confirmed. You have received Ksh19.00 from " + payer
                + " on 5/3/25 at 10:15 AM. New M-PESA balance is Ksh1,250.00.");
    }

    private Transaction latestFor(String recipient) {
        // Returns the first match among the 20 rows recent gives, or null; the tests treat it as
        // the newest.
        for (Transaction t : AppDatabase.get(app).recent(20)) if (recipient.equals(t.recipientNumber)) return t;
        return null;
    }

    private int contactRows() {
        // Counts phone-number data rows; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
