package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilanor.app.FreshDatabase;
import com.brilanor.app.PaidAccount;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.IncomingSmsProcessor;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.stubs.phone.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        FreshDatabase.reset(app);
    }

    @Test
    public void aNumberBlacklistedOnThePageIsNotBought() throws Exception {
        PaidAccount.open(app);
        offer("Data 1GB", 19);
        Activity page = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        Screens.find(page, EditText.class, "Customer number").setText("+254 712 345 678");
        Screens.find(page, EditText.class, "Note (optional)").setText("chargeback");
        Screens.find(page, TextView.class, "Add to blacklist").performClick();
        Screens.waitFor(() -> Screens.find(page, TextView.class, "0712345678 \u2014 chargeback") != null);

        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        pay("MARY ATIENO 0722333444", "TST1ABC23E");
        assertEquals(TransactionStatus.BLOCKED, latestFor("0712345678").status);
        assertEquals(TransactionStatus.QUEUED, latestFor("0722333444").status);
    }

    @Test
    public void theSuccessMessageSetOnThePageIsTheSmsTheCustomerGets() throws Exception {
        twoSims(Manifest.permission.SEND_SMS);
        Activity page = Robolectric.buildActivity(ClientManagementActivity.class).setup().get();
        Screens.find(page, EditText.class, "Success message").setText("Asante {name}: {offer} for {number} is active.");
        Screens.find(page, TextView.class, "Save client management").performClick();
        PaidAccount.open(app);
        offer("Data 1GB", 19);
        pay("JOHN KAMAU 0712345678", "TST1ABC23D");

        // The purchase as the processor leaves it: dialled, final Send accepted, waiting for the
        // carrier's SMS.
        Transaction tx = latestFor("0712345678");
        assertEquals(TransactionStatus.QUEUED, tx.status);
        tx.status = TransactionStatus.PROCESSING;
        tx.ussdStartedAt = System.currentTimeMillis();
        AppDatabase.get(app).updateTransaction(tx);
        TransactionEngine.markSubmitted(app, tx);
        IncomingSmsProcessor.process(app, new String[]{"Safaricom"}, new long[]{System.currentTimeMillis()},
                new String[]{"You have successfully recommended an offer of 1GB valid for 1 hour to 0712345678."}, 1, -1);

        assertEquals(TransactionStatus.SUCCESS, latestFor("0712345678").status);
        ShadowSmsManager.TextSmsParams sent = shadowOf(sim(1)).getLastSentTextMessageParams();
        assertEquals("0712345678", sent.getDestinationAddress());
        assertEquals("Asante John Kamau: Data 1GB for 0712345678 is active.", sent.getText());
    }

    @Test
    public void aPaymentWithAutoSaveOnSavesThePayerAsAContactThatResolvesMaskedPayments() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Activity page = Robolectric.buildActivity(ClientManagementActivity.class).setup().get();
        Screens.find(page, TextView.class, "Auto-save M-Pesa contacts").performClick();
        Screens.find(page, TextView.class, "Save client management").performClick();

        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        Screens.waitFor(() -> contactRows() == 1);
        // A later payment showing only some digits is matched to the saved contact by name.
        pay("JOHN KAMAU 0712***678", "TST1ABC23F");
        assertEquals("0712345678", AppDatabase.get(app).recent(1).get(0).recipientNumber);
        // Saves run in order, so once the next payer is saved the first payer's repeated saves
        // have run too, and found the contact already there.
        pay("MARY ATIENO 0722333444", "TST1ABC23E");
        Screens.waitFor(() -> contactRows() > 1);
        assertEquals(2, contactRows());
    }

    @Test
    public void failedTransactionsOverTheLimitSetOnThePageCallTheNumberOnTheChosenSim() throws Exception {
        twoSims(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        for (int i = 0; i < 2; i++) {
            Transaction failed = new Transaction();
            failed.payerNumber = failed.recipientNumber = "0722000111";
            failed.amount = 19;
            failed.createdAt = System.currentTimeMillis();
            failed.status = TransactionStatus.FAILED;
            AppDatabase.get(app).insertTransaction(failed);
        }
        Activity page = emergencyAlertSetOnPage("Failed transactions today", "2");

        ShadowTelecomManager.OutgoingCallRecord call = placedCall();
        assertEquals("tel:0722000111", call.address.toString());
        assertEquals(1, call.extras.getInt("com.android.phone.extra.slot"));
        assertEquals(12, call.extras.getInt("subscription"));
        // The SMS follows only once the call is answered.
        assertNull(shadowOf(sim(2)).getLastSentTextMessageParams());
        Screens.waitFor(() -> Screens.find(page, TextView.class, "BINGWA EXPRESS EMERGENCY\nFailed/Error transaction #2 today triggered the emergency rule (configured start count 2)") != null);
    }

    @Test
    public void theSubscriptionDaysRuleReadsTheAccountsExpiry() throws Exception {
        twoSims(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        long now = System.currentTimeMillis();
        new AccountSession(app).saveLoginFromServer("0700111222", "token", now + 2 * DAY - 60_000L, "weekly", now);
        Activity page = emergencyAlertSetOnPage("Minimum subscription days left", "3");

        assertEquals("tel:0722000111", placedCall().address.toString());
        Screens.waitFor(() -> Screens.find(page, TextView.class, "BINGWA EXPRESS EMERGENCY\nSubscription limit reached: 2 day(s) left (configured minimum 3)") != null);
    }

    private Activity emergencyAlertSetOnPage(String rule, String value) {
        Activity page = Robolectric.buildActivity(EmergencySettingsActivity.class).setup().get();
        Screens.find(page, TextView.class, "Enable emergency alert").performClick();
        Screens.find(page, EditText.class, "Emergency number").setText("0722 000 111");
        find(page.getWindow().getDecorView(), Spinner.class).setSelection(1);
        Screens.find(page, EditText.class, rule).setText(value);
        Screens.find(page, TextView.class, "Save emergency settings").performClick();
        Screens.find(page, TextView.class, "Check now").performClick();
        return page;
    }

    private ShadowTelecomManager.OutgoingCallRecord placedCall() throws Exception {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        Screens.waitFor(() -> !telecom.getAllOutgoingCalls().isEmpty());
        return telecom.getLastOutgoingCall();
    }

    /** A phone with SIM 1 (subscription 11) and SIM 2 (subscription 12). */
    private void twoSims(String... permissions) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
    }

    private SmsManager sim(int slot) {
        return app.getSystemService(SmsManager.class).createForSubscriptionId(10 + slot);
    }

    private void offer(String name, double price) {
        Offer offer = new Offer();
        offer.name = name;
        offer.price = price;
        AppDatabase.get(app).saveOffer(offer);
    }

    /** Hands an M-Pesa payment SMS on as IncomingSmsReceiver's monitor does. */
    private void pay(String payer, String code) {
        IncomingSmsProcessor.process(app, new String[]{"MPESA"}, new long[]{System.currentTimeMillis()},
                new String[]{code + " Confirmed. You have received Ksh19.00 from " + payer
                        + " on 5/3/25 at 10:15 AM. New M-PESA balance is Ksh1,250.00."}, 1, -1);
    }

    private Transaction latestFor(String recipient) {
        for (Transaction t : AppDatabase.get(app).recent(20)) if (recipient.equals(t.recipientNumber)) return t;
        return null;
    }

    private int contactRows() {
        try (Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
