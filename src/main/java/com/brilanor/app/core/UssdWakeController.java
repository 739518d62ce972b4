/*
 * Holds Android wake locks for USSD automation in static state guarded by the class lock.
 * beginRuntimeSession scopes the locks to a session id, and a new positive id first releases the
 * previous session's locks. Both locks are created once, are not reference counted, and are
 * acquired with a timeout, so they lapse on their own. Recorded deadlines prevent re-acquiring
 * unless the lock has lapsed, is within 5 s of its deadline, or the new request would extend it by
 * more than 10 s. UssdChargingStabilityPolicy.displayWakeMs sizes display holds, and a zero result
 * leaves the display untouched.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Runtime wake locks for USSD automation.
 *
 * A partial CPU wake lock is held for the runtime. A separate display wake
 * lock is held when the keep_screen_awake setting and
 * UssdChargingStabilityPolicy allow it.
 */
public final class UssdWakeController {

    /**
     * Created lazily with bright-screen and causes-wakeup flags in holdDisplay.
     */
    private static PowerManager.WakeLock displayLock;
    private static PowerManager.WakeLock cpuLock;
    /**
     * Wall-clock deadline of the last actual acquire; reset to 0 on release.
     */
    private static long displayDeadlineAt;
    private static long cpuDeadlineAt;
    /**
     * 0 means no runtime session is active.
     */
    private static long runtimeSessionId;
    /**
     * Set only when a display hold was requested while the screen was non-interactive.
     */
    private static long lastWakeRequestAt;

    private UssdWakeController() {}

    public static synchronized void beginRuntimeSession(Context context,
                                                        long sessionId,
                                                        long holdMillis) {
        if (context == null) return;

        // A non-positive or unchanged sessionId keeps the current session and only extends the
        // hold.
        if (sessionId > 0L && runtimeSessionId != sessionId) {
            if (runtimeSessionId > 0L) {
                releaseLocksOnly();
            }
            runtimeSessionId = sessionId;
        }
        acquireSession(context, holdMillis);
    }

    /** Holds the session for at least 15 s and wakes the display when the screen is off. */
    public static synchronized void preWake(Context context, long holdMillis) {
        if (context == null) return;
        // The 15 s floor applies to the display wake below; acquireSession itself raises the CPU
        // hold to at least 30 s.
        acquireSession(context, Math.max(15_000L, holdMillis));
        if (!isInteractive(context)) {
            wakeDisplay(context, Math.max(15_000L, holdMillis));
        }
    }

    /** Holds the CPU lock for at least 30 s and, when enabled, a display lock. */
    public static synchronized void acquireSession(Context context, long holdMillis) {
        if (context == null) return;
        try {
            PowerManager pm = context.getSystemService(PowerManager.class);
            if (pm == null) return;

            // For example, a 5_000 ms request becomes 30_000 ms.
            long safeHoldMillis = Math.max(30_000L, holdMillis);
            long requestedDeadline = System.currentTimeMillis() + safeHoldMillis;

            if (cpuLock == null) {
                cpuLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "BrilaNor:UssdSession");
                cpuLock.setReferenceCounted(false);
            }

            long now = System.currentTimeMillis();
            long cpuRemaining = Math.max(0L, cpuDeadlineAt - now);
            // Suppose 20 s remain and a 30 s request arrives: now+30 s is not more than the old
            // deadline plus 10 s, so the lock is kept as is. A 45 s request re-acquires it.
            if (!cpuLock.isHeld()
                    || cpuRemaining < 5_000L
                    || requestedDeadline > cpuDeadlineAt + 10_000L) {
                if (cpuLock.isHeld()) cpuLock.release();
                cpuLock.acquire(safeHoldMillis);
                cpuDeadlineAt = requestedDeadline;
            }

            // Read on every call; the value defaults to true when the setting is absent.
            boolean keepScreenAwake = context.getApplicationContext()
                    .getSharedPreferences("bingwa_settings", Context.MODE_PRIVATE)
                    .getBoolean("keep_screen_awake", true);
            if (keepScreenAwake) {
                boolean interactive = pm.isInteractive();
                // The policy receives the already-floored hold of at least 30 s, not the raw
                // request.
                long displayHoldMillis = UssdChargingStabilityPolicy.displayWakeMs(
                        isCharging(context), interactive, safeHoldMillis);
                if (displayHoldMillis > 0L) {
                    // A wake is flagged only when the screen was off at the time of the check.
                    holdDisplay(context, displayHoldMillis, !interactive);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Holds the display for as long as UssdChargingStabilityPolicy allows. */
    public static synchronized void wakeDisplay(Context context, long holdMillis) {
        if (context == null) return;
        try {
            PowerManager pm = context.getSystemService(PowerManager.class);
            if (pm == null) return;
            boolean charging = isCharging(context);
            boolean interactive = pm.isInteractive();
            long displayHoldMillis = UssdChargingStabilityPolicy.displayWakeMs(
                    charging, interactive, holdMillis);
            if (displayHoldMillis > 0L) {
                holdDisplay(context, displayHoldMillis, !interactive);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods, which keep the display
     * lock and its deadline consistent.
     */
    private static void holdDisplay(Context context, long holdMillis, boolean wakeRequested) {
        try {
            PowerManager pm = context.getSystemService(PowerManager.class);
            if (pm == null) return;
            long requestedDeadline = System.currentTimeMillis() + holdMillis;
            if (displayLock == null) {
                int displayFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                displayLock = pm.newWakeLock(displayFlags, "BrilaNor:UssdDisplay");
                displayLock.setReferenceCounted(false);
            }
            long now = System.currentTimeMillis();
            long displayRemaining = Math.max(0L, displayDeadlineAt - now);
            if (!displayLock.isHeld()
                    || displayRemaining < 5_000L
                    || requestedDeadline > displayDeadlineAt + 10_000L) {
                if (displayLock.isHeld()) displayLock.release();
                displayLock.acquire(holdMillis);
                displayDeadlineAt = requestedDeadline;
            }
            if (wakeRequested) {
                // Stamped even when the lock was kept rather than re-acquired.
                lastWakeRequestAt = System.currentTimeMillis();
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isCharging(Context context) {
        try {
            BatteryManager manager = context.getSystemService(BatteryManager.class);
            if (manager != null && manager.isCharging()) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void releaseDisplayLockOnly() {
        try {
            if (displayLock != null && displayLock.isHeld()) {
                displayLock.release();
            }
        } catch (Throwable ignored) {
        }
        displayDeadlineAt = 0L;
    }

    public static synchronized void onExternalPowerConnected() {
        // External power does not change the wake state.
    }

    /**
     * Returns false when the context is null (the exception is caught) or when no PowerManager is
     * available. Not synchronized.
     */
    public static boolean isInteractive(Context context) {
        try {
            PowerManager pm = context.getSystemService(PowerManager.class);
            return pm != null && pm.isInteractive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True when a display wake was requested within maxAgeMillis. The value
     * lives in memory only, so a process restart clears it.
     */
    public static synchronized boolean wasWakeRequestedRecently(long maxAgeMillis) {
        long now = System.currentTimeMillis();
        // A clock earlier than the stamp counts as not recent, and a negative maxAgeMillis is
        // treated as 0.
        return lastWakeRequestAt > 0L
                && now >= lastWakeRequestAt
                && now - lastWakeRequestAt <= Math.max(0L, maxAgeMillis);
    }

    /**
     * Clears the deadlines and the wake stamp but keeps the session id, so beginRuntimeSession can
     * switch to the new id afterwards.
     */
    private static void releaseLocksOnly() {
        try {
            if (displayLock != null && displayLock.isHeld()) displayLock.release();
        } catch (Throwable ignored) {
        }
        try {
            if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        } catch (Throwable ignored) {
        }
        displayDeadlineAt = 0L;
        cpuDeadlineAt = 0L;
        lastWakeRequestAt = 0L;
    }

    public static synchronized void releaseAll() {
        releaseLocksOnly();
        // Resetting the id to 0 means the next beginRuntimeSession with any positive id acquires
        // locks without releasing first.
        runtimeSessionId = 0L;
    }
}
