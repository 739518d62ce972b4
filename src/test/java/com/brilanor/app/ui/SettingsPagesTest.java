package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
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

import com.brilanor.app.core.AccountAccessStore;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AppController;
import com.brilanor.app.core.IncomingSmsProcessor;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;
import com.brilanor.stubs.phone.ContactsProviderStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** AppDatabase keeps one instance per process, while each test gets a new data directory. */
    @Before
    public void freshDatabase() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    @Test
    public void aNumberBlacklistedOnThePageIsNotBought() throws Exception {
        openLicence();
        offer("Data 1GB", 19);
        Activity page = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        edit(page, "Customer number").setText("+254 712 345 678");
        edit(page, "Note (optional)").setText("chargeback");
        view(page, "Add to blacklist").performClick();
        waitFor(() -> view(page, "0712345678 \u2014 chargeback") != null);

        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        pay("MARY ATIENO 0722333444", "TST1ABC23E");
        assertEquals(TransactionStatus.BLOCKED, latestFor("0712345678").status);
        assertEquals(TransactionStatus.QUEUED, latestFor("0722333444").status);
    }

    @Test
    public void theSuccessMessageSetOnThePageIsTheSmsTheCustomerGets() throws Exception {
        twoSims(Manifest.permission.SEND_SMS);
        Activity page = Robolectric.buildActivity(ClientManagementActivity.class).setup().get();
        edit(page, "Success message").setText("Asante {name}: {offer} for {number} is active.");
        view(page, "Save client management").performClick();
        openLicence();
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
        view(page, "Auto-save M-Pesa contacts").performClick();
        view(page, "Save client management").performClick();

        pay("JOHN KAMAU 0712345678", "TST1ABC23D");
        waitFor(() -> contactRows() == 1);
        // A later payment showing only some digits is matched to the saved contact by name.
        pay("JOHN KAMAU 0712***678", "TST1ABC23F");
        assertEquals("0712345678", AppDatabase.get(app).recent(1).get(0).recipientNumber);
        // Saves run in order, so once the next payer is saved the first payer's repeated saves
        // have run too, and found the contact already there.
        pay("MARY ATIENO 0722333444", "TST1ABC23E");
        waitFor(() -> contactRows() > 1);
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
        waitFor(() -> view(page, "BINGWA EXPRESS EMERGENCY\nFailed/Error transaction #2 today triggered the emergency rule (configured start count 2)") != null);
    }

    @Test
    public void theSubscriptionDaysRuleReadsTheAccountsExpiry() throws Exception {
        twoSims(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        long now = System.currentTimeMillis();
        new AccountSession(app).saveLoginFromServer("0700111222", "token", now + 2 * DAY - 60_000L, "weekly", now);
        Activity page = emergencyAlertSetOnPage("Minimum subscription days left", "3");

        assertEquals("tel:0722000111", placedCall().address.toString());
        waitFor(() -> view(page, "BINGWA EXPRESS EMERGENCY\nSubscription limit reached: 2 day(s) left (configured minimum 3)") != null);
    }

    private Activity emergencyAlertSetOnPage(String rule, String value) {
        Activity page = Robolectric.buildActivity(EmergencySettingsActivity.class).setup().get();
        view(page, "Enable emergency alert").performClick();
        edit(page, "Emergency number").setText("0722 000 111");
        find(page.getWindow().getDecorView(), Spinner.class).setSelection(1);
        edit(page, rule).setText(value);
        view(page, "Save emergency settings").performClick();
        view(page, "Check now").performClick();
        return page;
    }

    private ShadowTelecomManager.OutgoingCallRecord placedCall() throws Exception {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        waitFor(() -> !telecom.getAllOutgoingCalls().isEmpty());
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

    /** Writes the account session and access state as a server sync does, then switches ON. */
    private void openLicence() throws Exception {
        long now = System.currentTimeMillis();
        new AccountSession(app).saveLoginFromServer("0700111222", "token", now + 30 * DAY, "monthly", now);
        AccountAccessStore.capture(app, new JSONObject().put("serverTime", now)
                .put("access", new JSONObject().put("accountEnabled", true).put("deviceEnabled", true)));
        AppController.switchOn(app);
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

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The field with this hint. */
    private static EditText edit(Activity page, String hint) {
        return (EditText) view(page.getWindow().getDecorView(), hint, true);
    }

    /** The view showing this text. */
    private static View view(Activity page, String text) {
        return view(page.getWindow().getDecorView(), text, false);
    }

    private static View view(View v, String label, boolean hint) {
        if (v instanceof TextView && label.equals(String.valueOf(hint
                ? (v instanceof EditText ? ((EditText) v).getHint() : null) : ((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = view(((ViewGroup) v).getChildAt(i), label, hint);
                if (found != null) return found;
            }
        }
        return null;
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
