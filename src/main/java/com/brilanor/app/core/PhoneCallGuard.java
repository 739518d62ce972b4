/*
 * Keeps one time-limited voice launch lease per process under a single lock, so a caller can claim
 * the right to start a voice call only when no other owner holds it, no call is active and no USSD
 * session is busy. tryReserveVoiceLaunch takes or renews the lease and releaseVoiceLaunch gives it
 * up. isVoiceCallActive reports true while the lease lasts or while the telecom service says a
 * call is in progress. Deadlines use elapsedRealtime, so wall-clock changes do not move them, and
 * an expired lease is cleared lazily on the next access.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telecom.TelecomManager;

/** Process-local lease that keeps voice call launches and USSD work apart. */
public final class PhoneCallGuard {
    /**
     * Guards launchOwner and launchLeaseUntilElapsed, which are read and written only while it is
     * held.
     */
    private static final Object GATE = new Object();
    private static String launchOwner = "";
    /**
     * Deadline in elapsed-realtime milliseconds; 0 means no lease.
     */
    private static long launchLeaseUntilElapsed;

    private PhoneCallGuard() { }

    public static boolean isVoiceCallActive(Context context) {
        synchronized (GATE) {
            clearExpiredLeaseLocked();
            // An unexpired lease counts as a call even before the system reports one.
            if (launchLeaseUntilElapsed > SystemClock.elapsedRealtime()) return true;
        }
        // The system check runs after the lock is released.
        return systemVoiceCallActive(context);
    }

    /**
     * Reserves the voice launch for the owner for at least one second, unless
     * another owner holds it or a call or USSD session is already active.
     */
    public static boolean tryReserveVoiceLaunch(
            Context context, String owner, long leaseMillis) {
        if (context == null || owner == null || owner.trim().isEmpty()) return false;
        synchronized (GATE) {
            clearExpiredLeaseLocked();
            long now = SystemClock.elapsedRealtime();
            // The current owner may renew its own lease; any other owner is refused until the
            // lease expires or is released.
            if (launchLeaseUntilElapsed > now && !owner.equals(launchOwner)) return false;
            if (systemVoiceCallActive(context) || UssdOperationCoordinator.isAnyUssdBusy(context)) return false;
            launchOwner = owner;
            // The lease has a one-second floor, so a request for 200 ms gives 1,000 ms.
            launchLeaseUntilElapsed = now + Math.max(1_000L, leaseMillis);
            return true;
        }
    }

    public static void releaseVoiceLaunch(String owner) {
        if (owner == null) return;
        synchronized (GATE) {
            clearExpiredLeaseLocked();
            // Only the current owner can release the lease; a release by anyone else does nothing.
            if (owner.equals(launchOwner)) {
                launchOwner = "";
                launchLeaseUntilElapsed = 0L;
            }
        }
    }

    private static void clearExpiredLeaseLocked() {
        if (launchLeaseUntilElapsed > 0L && launchLeaseUntilElapsed <= SystemClock.elapsedRealtime()) {
            launchOwner = "";
            launchLeaseUntilElapsed = 0L;
        }
    }

    private static boolean systemVoiceCallActive(Context context) {
        if (context == null) return false;
        // Without READ_PHONE_STATE the check reports no call instead of failing, so only the lease
        // is seen.
        if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom != null && telecom.isInCall()) return true;
        } catch (Throwable ignored) { }
        return false;
    }

}
