package com.brilanor.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.brilanor.stubs.carrier.Carrier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the phone the app runs on: its SIM cards on the carrier (stubs/carrier through
 * Carrier), the telephony stack that places USSD calls and answers silent USSD, the phone app's
 * USSD dialog (UssdDialog, whose node contract for accessibility services is written at its
 * top), the accessibility framework that binds the enabled accessibility services, and the SMS
 * stack that delivers incoming SMS (SmsPdu, SmsInboxProvider), and voice calls with the phone
 * app's in-call window (VoiceCall). Outgoing SMS stay with Robolectric's SmsManager shadow.
 * PhoneShadows (listed in robolectric.properties) route the app's Android calls here; without
 * an installed phone they behave as Robolectric's own shadows.
 *
 * <p>Test API: {@code Phone phone = Phone.install(app)} in each test (state is per test), then
 * {@code grantRequestedPermissions()} or the test's own grants;
 * {@code enableAccessibilityService(cls)} binds the service (writing Settings.Secure
 * ENABLED_ACCESSIBILITY_SERVICES directly binds and unbinds); {@code dialog()} is the open USSD dialog (text(), isOpen(),
 * tap(label)); {@code deliverSms(slot, sender, body)} delivers an SMS;
 * {@code sentSms(slot)} is the SmsManager shadow of that SIM, which records the SMS sent through
 * any SmsManager of that SIM; {@code calls()} are the voice calls placed
 * ({@code setCallsAnswered(false)} leaves them ringing); {@code carrier()} holds the lines'
 * airtime. The phone works on the main looper: idle it (for the carrier's response and SMS
 * delays, idleFor) to let screens, events and SMS arrive.
 */
public final class Phone {
    private static final ComponentName DIALER = new ComponentName("com.android.server.telecom",
            "com.android.server.telecom.components.UserCallActivity");
    private static final ComponentName TELEPHONY = new ComponentName(UssdDialog.PACKAGE,
            "com.android.services.telephony.TelephonyConnectionService");
    private static Phone current;

    final Application app;
    final Carrier carrier;
    final Handler main = new Handler(Looper.getMainLooper());
    private final Map<ComponentName, ServiceController<? extends AccessibilityService>> bound = new LinkedHashMap<>();
    private volatile UssdDialog dialog;
    private final List<VoiceCall> calls = new ArrayList<>();
    volatile boolean callsAnswered = true;
    private SmsInboxProvider inbox;
    private int smsReference;

    private Phone(Application app) {
        this.app = app;
        carrier = Carrier.load();
        carrier.setSmsOut((slot, sender, body) -> main.postDelayed(() -> deliverSms(slot, sender, body), carrier.smsDelayMs()));
    }

    /** Puts the SIM cards, the dialer, the USSD dialog and the SMS inbox in place for this app. */
    public static Phone install(Application app) {
        Phone old = current;
        if (old != null) old.inbox.shutdown();
        if (old != null && old == current()) old.unbindAll();
        Phone phone = new Phone(app);
        List<SubscriptionInfo> sims = new ArrayList<>();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        for (Carrier.Line line : phone.carrier.lines()) {
            sims.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(line.subscriptionId)
                    .setSimSlotIndex(line.slot - 1).setNumber(line.number)
                    .setCarrierName("Safaricom").setDisplayName("Safaricom").setMcc("639").setMnc("02")
                    .setCountryIso("ke").buildSubscriptionInfo());
            ShadowSubscriptionManager.putPhoneId(line.subscriptionId, line.slot - 1);
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(line.subscriptionId,
                    new TelephonyManager(app, line.subscriptionId));
            PhoneAccountHandle handle = new PhoneAccountHandle(TELEPHONY, String.valueOf(line.subscriptionId));
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + line.slot)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL).build());
            shadowOf(telecom).enablePhoneAccount(handle, true);
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme(PhoneAccount.SCHEME_TEL);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(DIALER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(DIALER, calls);
        phone.inbox = Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        current = phone;
        phone.syncAccessibility();
        return phone;
    }

    /** The phone installed for the running test's application, or null. */
    public static Phone current() {
        Phone phone = current;
        return phone != null && phone.app == RuntimeEnvironment.getApplication() ? phone : null;
    }

    public Carrier carrier() { return carrier; }

    public int subscriptionId(int slot) { return carrier.line(slot).subscriptionId; }

    /** Grants every permission the app's manifest requests, as its user would on first start. */
    public Phone grantRequestedPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Turns the service on in Settings > Accessibility, which binds it. */
    public void enableAccessibilityService(Class<? extends AccessibilityService> service) {
        Set<String> enabled = enabledServices();
        enabled.add(new ComponentName(app, service).flattenToString());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                TextUtils.join(":", enabled));
    }

    /** The USSD dialog on screen, or null when none is open. */
    public UssdDialog dialog() { return dialog; }

    /**
     * Delivers an SMS to the SIM in this slot as Android does: a row in the SMS inbox provider,
     * then the SMS_RECEIVED broadcast with its 3GPP PDUs, format and SIM extras.
     */
    public void deliverSms(int slot, String sender, String body) {
        Carrier.Line line = carrier.line(slot);
        long now = System.currentTimeMillis();
        long sentAt = now / 1000L * 1000L;
        ContentValues row = new ContentValues();
        row.put(Telephony.Sms.ADDRESS, sender);
        row.put(Telephony.Sms.BODY, body);
        row.put(Telephony.Sms.DATE, now);
        row.put(Telephony.Sms.DATE_SENT, sentAt);
        row.put(Telephony.Sms.SUBSCRIPTION_ID, line.subscriptionId);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, row);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", SmsPdu.deliver(sender, body, sentAt, smsReference++ & 0xFF));
        intent.putExtra("format", SmsMessage.FORMAT_3GPP);
        intent.putExtra("subscription", line.subscriptionId);
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, line.subscriptionId);
        intent.putExtra("phone", line.slot - 1);
        intent.putExtra("slot", line.slot - 1);
        intent.putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, line.slot - 1);
        // SMS_RECEIVED reaches only apps that hold RECEIVE_SMS.
        if (app.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            app.sendBroadcast(intent, Manifest.permission.RECEIVE_SMS);
        }
    }

    /** Robolectric's record of the SMS the app sent from the SIM in this slot, through any SmsManager. */
    public ShadowSmsManager sentSms(int slot) {
        return shadowOf(smsRecord(subscriptionId(slot)));
    }

    /** The SmsManager whose shadow keeps the record of what was sent on this subscription. */
    SmsManager smsRecord(int subscriptionId) {
        return app.getSystemService(SmsManager.class).createForSubscriptionId(subscriptionId);
    }

    /** The voice calls placed so far, the first first. */
    public synchronized List<VoiceCall> calls() { return new ArrayList<>(calls); }

    /** Whether the people the app calls answer (they do unless a test says otherwise). */
    public void setCallsAnswered(boolean answered) { callsAnswered = answered; }

    /**
     * A call placed through Telecom or ACTION_CALL: a USSD code opens the dialog, another number
     * rings as a voice call with the in-call window.
     */
    void placeCall(Uri uri, Bundle extras) {
        String code = uri == null || !PhoneAccount.SCHEME_TEL.equals(uri.getScheme()) ? "" : uri.getSchemeSpecificPart();
        if (code == null || code.isEmpty()) return;
        int slot = slotFor(extras);
        if (!code.endsWith("#") || !(code.startsWith("*") || code.startsWith("#"))) {
            VoiceCall call = new VoiceCall(this, code, slot);
            synchronized (this) {
                calls.add(call);
            }
            shadowOf(app.getSystemService(TelecomManager.class)).setIsInCall(true);
            main.post(call::dialed);
            return;
        }
        main.post(() -> {
            UssdDialog previous = dialog;
            if (previous != null) previous.cancel();
            UssdDialog opened = new UssdDialog(this, carrier.open(slot, code));
            dialog = opened;
            opened.dialed();
        });
    }

    /** TelecomManager.endCall: hangs up the live voice call, true only when there is one. */
    boolean endCall() {
        for (VoiceCall call : calls()) if (call.end()) return true;
        return false;
    }

    /** A voice call has ended: its window closes, and the phone is out of calls once none is live. */
    void callEnded(AccessibilityEvent event) {
        boolean live = false;
        for (VoiceCall other : calls()) live |= !other.ended();
        if (!live) shadowOf(app.getSystemService(TelecomManager.class)).setIsInCall(false);
        publish(null, null, event);
    }

    /** TelephonyManager.sendUssdRequest on the manager's SIM: answered without a dialog. */
    void sendUssd(TelephonyManager manager, String request, TelephonyManager.UssdResponseCallback callback, Handler handler) {
        if (app.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("sendUssdRequest needs CALL_PHONE");
        }
        Carrier.Line line = null;
        for (Carrier.Line candidate : carrier.lines()) {
            if (candidate.subscriptionId == manager.getSubscriptionId()) line = candidate;
        }
        if (line == null) line = carrier.lines().get(0);
        String reply = carrier.answer(line.slot, request);
        Runnable answer = () -> {
            if (reply == null) callback.onReceiveUssdResponseFailed(manager, request, TelephonyManager.USSD_RETURN_FAILURE);
            else callback.onReceiveUssdResponse(manager, request, reply);
        };
        (handler == null ? main : handler).postDelayed(answer, carrier.responseDelayMs());
    }

    private int slotFor(Bundle extras) {
        if (extras != null) {
            PhoneAccountHandle handle = extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class);
            int subscriptionId = extras.getInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
            for (Carrier.Line line : carrier.lines()) {
                if (handle != null && handle.getId().equals(String.valueOf(line.subscriptionId))) return line.slot;
                if (handle == null && subscriptionId == line.subscriptionId) return line.slot;
            }
            int index = extras.getInt("com.android.phone.extra.slot", -1);
            if (carrier.line(index + 1) != null) return index + 1;
        }
        return carrier.lines().get(0).slot;
    }

    /** Binds each accessibility service the setting names and unbinds those it no longer names. */
    void syncAccessibility() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::syncAccessibility);
            return;
        }
        Set<ComponentName> wanted = new LinkedHashSet<>();
        for (String entry : enabledServices()) {
            ComponentName name = ComponentName.unflattenFromString(entry);
            if (name != null && isAccessibilityService(name)) wanted.add(name);
        }
        for (ComponentName name : new ArrayList<>(bound.keySet())) {
            if (!wanted.contains(name)) bound.remove(name).unbind().destroy();
        }
        for (ComponentName name : wanted) {
            if (!bound.containsKey(name)) bind(name);
        }
    }

    private void bind(ComponentName name) {
        try {
            Class<? extends AccessibilityService> type = Class.forName(name.getClassName()).asSubclass(AccessibilityService.class);
            Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE).setComponent(name);
            ServiceController<? extends AccessibilityService> controller = Robolectric.buildService(type, intent).create().bind();
            bound.put(name, controller);
            Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(controller.get());
            UssdDialog open = dialog;
            show(controller.get(), open == null ? null : open.root(), open == null ? null : open.window());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not bind " + name, e);
        }
    }

    private void unbindAll() {
        for (ServiceController<? extends AccessibilityService> controller : bound.values()) controller.unbind().destroy();
        bound.clear();
    }

    private boolean isAccessibilityService(ComponentName name) {
        Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(name.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            if (info.serviceInfo != null && name.getClassName().equals(info.serviceInfo.name)
                    && Manifest.permission.BIND_ACCESSIBILITY_SERVICE.equals(info.serviceInfo.permission)) return true;
        }
        return false;
    }

    private Set<String> enabledServices() {
        String value = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        Set<String> entries = new LinkedHashSet<>();
        if (value != null) for (String entry : value.split(":")) if (!entry.trim().isEmpty()) entries.add(entry.trim());
        return entries;
    }

    /** Shows a dialog window to every bound service, then posts its event. */
    void publish(AccessibilityNodeInfo root, AccessibilityWindowInfo window, AccessibilityEvent event) {
        main.post(() -> {
            for (AccessibilityService service : services()) show(service, root, window);
        });
        dispatch(event);
    }

    void closed(UssdDialog closed, AccessibilityEvent event) {
        if (dialog == closed) dialog = null;
        publish(null, null, event);
    }

    /** Posts the event to every bound service's onAccessibilityEvent on the main looper. */
    void dispatch(AccessibilityEvent event) {
        main.post(() -> {
            for (AccessibilityService service : services()) service.onAccessibilityEvent(AccessibilityEvent.obtain(event));
        });
    }

    /** A service's GLOBAL_ACTION_BACK: the dialog on screen is cancelled. */
    void back() {
        UssdDialog open = dialog;
        if (open != null) main.post(open::cancel);
    }

    private List<AccessibilityService> services() {
        List<AccessibilityService> services = new ArrayList<>();
        for (ServiceController<? extends AccessibilityService> controller : bound.values()) services.add(controller.get());
        return services;
    }

    private static void show(AccessibilityService service, AccessibilityNodeInfo root, AccessibilityWindowInfo window) {
        shadowOf(service).setRootInActiveWindow(root);
        shadowOf(service).setWindows(window == null ? Collections.emptyList() : Collections.singletonList(window));
    }
}
