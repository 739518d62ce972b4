/*
 * Starts a USSD calibration run for one offer route on this phone. It checks the offer, the route
 * code, phone permissions and the accessibility service, then claims the shared USSD session,
 * dials the route's opening code and arms follow-up work. Each failed check throws
 * IllegalArgumentException with a message meant for display, and success returns a status string.
 * The session claim comes before stored training is wiped and the dial is placed, so a start
 * blocked by a concurrent operation leaves the route untouched.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Offer;
import com.brilanor.app.service.TransactionProcessorService;
import com.brilanor.app.service.UssdAccessibilityService;

public final class RemoteCalibrationLauncher {
    private RemoteCalibrationLauncher() {}

    public static String start(Context context, long offerId, int route) {
        Context app = context.getApplicationContext();
        AppDatabase db = AppDatabase.get(app);
        Offer offer = db.getOffer(offerId);
        if (offer == null) throw new IllegalArgumentException("Offer not found on the main phone");
        if (route < 0 || route > 2)
            throw new IllegalArgumentException("Invalid offer route");
        // A null route code becomes empty, so the emptiness check below covers both null and
        // whitespace-only codes.
        String routeCode = offer.routeCode(route) == null ? "" : offer.routeCode(route).trim();
        if (routeCode.isEmpty()) throw new IllegalArgumentException("Set this USSD code first");
        if (app.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            throw new IllegalArgumentException("Phone permission is required on the main Bingwa phone before calibration");
        if (!accessibilityEnabled(app)) throw new IllegalArgumentException("Enable Bingwa Express USSD Assistant on the main phone before calibration");
        String ussd = UssdTemplate.openingCode(routeCode);
        // The opening code must be a complete USSD string that begins with * and ends with #; an
        // extracted value such as "*123" is rejected.
        if (ussd.isEmpty() || !ussd.startsWith("*") || !ussd.endsWith("#")) throw new IllegalArgumentException("Could not extract the opening USSD from this route");
        // Diagnostics are cleared before dialing so that lastMessage below can only report a
        // failure from this attempt.
        CalibrationDiagnostics.clear(app);
        UssdSessionStore sessions = new UssdSessionStore(app);
        if (!sessions.tryStartTraining(offer.id, route)) throw new IllegalArgumentException("Another purchase, airtime or Sambaza operation is using USSD");
        // Old training for the route is cleared only after the session claim succeeds, so a
        // rejected start keeps the prior data.
        db.clearRouteTraining(offer.id, route);
        if (!SimTools.placeUssdCall(app, ussd, offer.routeSimSlot(route))) {
            // The session is released on a failed dial so later purchases or calibrations are not
            // blocked; the recorded diagnostic is preferred over the generic message.
            sessions.clear();
            String reason = CalibrationDiagnostics.lastMessage(app);
            throw new IllegalArgumentException(reason.isEmpty() ? "The phone app rejected the calibration USSD request" : reason);
        }
        sessions.markDialRequested();
        // 300000 ms is five minutes.
        SessionWatchdog.schedule(app, 300000L);
        TransactionProcessorService.signalUssdController(app);
        AccountSyncManager.scheduleUpload(app);
        return "Calibration started on the main Bingwa phone";
    }

    /**
     * Matches the service by its full component name, its short form or its bare class name as
     * substrings of the secure setting; a null setting or any thrown error yields false.
     */
    private static boolean accessibilityEnabled(Context app) {
        try {
            String enabled = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null) return false;
            String component = new ComponentName(app, UssdAccessibilityService.class).flattenToString();
            String shortComponent = new ComponentName(app, UssdAccessibilityService.class).flattenToShortString();
            return enabled.contains(component) || enabled.contains(shortComponent) || enabled.contains(UssdAccessibilityService.class.getName());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
