package com.brilanor.stubs.phone;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Stand-ins for the parts of Android's telephony, telecom and accessibility system services that
 * lead to the phone (Phone): Robolectric shadows, listed in src/test/resources/
 * robolectric.properties so that every test and the start command get them. Each keeps
 * Robolectric's own behaviour and hands the event on to the installed phone, if any.
 */
public final class PhoneShadows {
    private PhoneShadows() { }

    /** TelecomManager.placeCall: the phone places the call. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        @Implementation
        @Override
        protected void placeCall(Uri address, Bundle extras) {
            super.placeCall(address, extras);
            Phone phone = Phone.current();
            if (phone != null) phone.placeCall(address, extras);
        }

        /** TelecomManager.endCall: the phone hangs up its live voice call. */
        @Implementation
        @Override
        public boolean endCall() {
            Phone phone = Phone.current();
            return phone != null ? phone.endCall() : super.endCall();
        }
    }

    /**
     * SmsManager sends: what any manager of a SIM sends (getSmsManagerForSubscriptionId's among
     * them) is also kept in the record that Phone.sentSms shows for that SIM.
     */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        @RealObject private SmsManager manager;

        @Implementation
        @Override
        protected void sendTextMessage(String destination, String source, String text, PendingIntent sent,
                PendingIntent delivered) {
            super.sendTextMessage(destination, source, text, sent, delivered);
            Sms record = record();
            if (record != null) record.lastTextSmsParams = lastTextSmsParams;
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String destination, String source, ArrayList<String> parts,
                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            super.sendMultipartTextMessage(destination, source, parts, sent, delivered);
            Sms record = record();
            if (record != null) record.lastTextMultipartParams = lastTextMultipartParams;
        }

        /** The shadow that keeps the phone's record for this manager's SIM, or null. */
        private Sms record() {
            Phone phone = Phone.current();
            if (phone == null) return null;
            Sms record = Shadow.extract(phone.smsRecord(ReflectionHelpers.getField(manager, "mSubId")));
            return record == this ? null : record;
        }
    }

    /** TelephonyManager.sendUssdRequest: the phone's SIM asks the carrier without a dialog. */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        @RealObject private TelephonyManager manager;

        @Implementation
        protected void sendUssdRequest(String request, TelephonyManager.UssdResponseCallback callback, Handler handler) {
            Phone phone = Phone.current();
            if (phone != null) {
                phone.sendUssd(manager, request, callback, handler);
            } else {
                // No phone: the request never reaches a network.
                (handler == null ? new Handler(android.os.Looper.getMainLooper()) : handler).post(() ->
                        callback.onReceiveUssdResponseFailed(manager, request, TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL));
            }
        }
    }

    /** startActivity with ACTION_CALL: the phone's dialer places the call. */
    @Implements(Instrumentation.class)
    public static class CallIntents extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            Phone phone = Phone.current();
            if (phone != null && Intent.ACTION_CALL.equals(intent.getAction())
                    && who.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("ACTION_CALL needs CALL_PHONE");
            }
            Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
            if (phone != null && Intent.ACTION_CALL.equals(intent.getAction())) phone.placeCall(intent.getData(), intent.getExtras());
            return result;
        }
    }

    /** Settings.Secure writes: the accessibility framework follows ENABLED_ACCESSIBILITY_SERVICES. */
    @Implements(Settings.Secure.class)
    public static class SecureSettings extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static boolean putString(ContentResolver resolver, String name, String value) {
            boolean written = ShadowSettings.ShadowSecure.putString(resolver, name, value);
            changed(name);
            return written;
        }

        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int user) {
            boolean written = ShadowSettings.ShadowSecure.putStringForUser(resolver, name, value, user);
            changed(name);
            return written;
        }

        private static void changed(String name) {
            Phone phone = Phone.current();
            if (phone != null && Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES.equals(name)) phone.syncAccessibility();
        }
    }

    /** As on a device, a node is a snapshot: refresh() reads the live dialog again, false once it is gone. */
    @Implements(AccessibilityNodeInfo.class)
    public static class NodeInfo extends ShadowAccessibilityNodeInfo {
        @RealObject private AccessibilityNodeInfo node;

        @Implementation
        @Override
        protected boolean refresh() {
            Phone phone = Phone.current();
            if (phone == null || !UssdDialog.PACKAGE.contentEquals(String.valueOf(node.getPackageName()))) return super.refresh();
            UssdDialog dialog = phone.dialog();
            AccessibilityNodeInfo live = dialog == null ? null : dialog.live(node);
            if (live == null) return false;
            node.setText(live.getText());
            return true;
        }
    }

    /** performGlobalAction(GLOBAL_ACTION_BACK) closes the phone's dialog. */
    @Implements(AccessibilityService.class)
    public static class Accessibility extends ShadowAccessibilityService {
        @Implementation
        @Override
        protected boolean performGlobalAction(int action) {
            boolean done = super.performGlobalAction(action);
            Phone phone = Phone.current();
            if (phone != null && action == AccessibilityService.GLOBAL_ACTION_BACK) phone.back();
            return done;
        }
    }
}
