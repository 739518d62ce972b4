/*
 * Keeps one process-wide performance boost tied to a positive session id and the thread that
 * called begin. begin raises that thread to display priority when it sits below it and opens a
 * hint session aiming at 8 ms per cycle. beginCycle and endCycle then time each unit of work and
 * report its length, and close restores the priority and drops the owner. Every public method
 * synchronizes on the class, so the static fields act as a single shared owner record. No boost is
 * taken unless the charging policy allows it, based on a charging flag cached on first read and
 * overwritten by the power callbacks.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.Process;
import android.os.SystemClock;

public final class UssdPerformanceHintSession {
    /**
     * Target duration per cycle handed to the hint session: 8,000,000 ns is 8 ms.
     */
    private static final long TARGET_NS = 8_000_000L;
    private static PerformanceHintManager.Session session;
    private static long ownerSessionId;
    private static int ownerTid;
    /**
     * Integer.MIN_VALUE means no saved priority, so close only restores a value that begin
     * actually read.
     */
    private static int ownerOriginalPriority = Integer.MIN_VALUE;
    private static boolean ownerPriorityBoosted;
    private static long cycleStartedNs;
    /**
     * -1 means not yet read, 0 not charging, 1 charging.
     */
    private static int chargingState = -1;

    private UssdPerformanceHintSession() {
    }

    public static synchronized void begin(Context context, long sessionId) {
        if (context == null || sessionId <= 0L || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        int tid = Process.myTid();
        // A repeat call from the same thread for the same session keeps the current hint session
        // and boost as they are.
        if (ownerSessionId == sessionId && ownerTid == tid) {
            return;
        }
        if (!UssdChargingStabilityPolicy.allowPerformanceBoost(isChargingCached(context))) {
            // Even when the policy refuses a boost, the previous owner is released so an earlier
            // boost does not linger; close(0L) releases whichever owner is active.
            close(0L);
            return;
        }
        // Releases any previous owner, restoring its thread priority, before this caller takes
        // over.
        close(0L);
        try {
            // Android priorities are nice values where lower means higher, so only a thread above
            // DISPLAY (for example the default 0 against -4) is raised; ownerPriorityBoosted tells
            // close whether to undo it.
            ownerOriginalPriority = Process.getThreadPriority(tid);
            if (ownerOriginalPriority > Process.THREAD_PRIORITY_DISPLAY) { // Normal Android native DISPLAY grade; never realtime nice -19.
                Process.setThreadPriority(tid, Process.THREAD_PRIORITY_DISPLAY);
                ownerPriorityBoosted = true;
            } else {
                ownerPriorityBoosted = false;
            }
            PerformanceHintManager manager = context.getSystemService(PerformanceHintManager.class);
            // Without a manager the owner is still recorded with a null session, so the cycle
            // calls do nothing but close still restores the priority.
            if (manager != null) {
                session = manager.createHintSession(new int[]{tid}, TARGET_NS);
            }
            ownerSessionId = sessionId;
            ownerTid = tid;
            cycleStartedNs = SystemClock.uptimeNanos();
        } catch (Throwable ignored) {
            session = null;
            ownerSessionId = sessionId;
            ownerTid = tid;
            cycleStartedNs = SystemClock.uptimeNanos();
        }
    }

    public static synchronized void beginCycle(long sessionId) {
        // Calls for any other id, or with no live hint session, are ignored.
        if (sessionId > 0L && sessionId == ownerSessionId && session != null) {
            cycleStartedNs = SystemClock.uptimeNanos();
        }
    }

    public static synchronized void endCycle(long sessionId) {
        if (sessionId > 0L && sessionId == ownerSessionId && session != null) {
            try {
                // Clamped to at least 1 ns so the reported duration stays positive; if no time has
                // passed since the cycle began, 1 is reported.
                long frameWorkDuration = Math.max(1L, SystemClock.uptimeNanos() - cycleStartedNs);
                session.reportActualWorkDuration(frameWorkDuration);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean isChargingCached(Context context) {
        // Only the first call queries BatteryManager; afterwards the cached flag is used until a
        // power callback overwrites it.
        if (chargingState >= 0) {
            return chargingState == 1;
        }
        // A missing manager or a failed query is cached as not charging.
        boolean charging = false;
        try {
            BatteryManager batteryManager = context.getSystemService(BatteryManager.class);
            charging = batteryManager != null && batteryManager.isCharging();
        } catch (Throwable ignored) {
        }
        chargingState = charging ? 1 : 0;
        return charging;
    }

    public static synchronized void onExternalPowerConnected() {
        chargingState = 1;
    }

    public static synchronized void onExternalPowerDisconnected() {
        chargingState = 0;
    }

    public static synchronized void close(long sessionId) {
        // A positive id closes only its own owner, while zero or a negative id closes whatever
        // owner is active; with owner 7, close(8) returns and close(0) releases 7.
        if (ownerSessionId <= 0L || sessionId > 0L && ownerSessionId != sessionId) {
            return;
        }
        PerformanceHintManager.Session current = session;
        if (current != null) {
            try {
                current.close();
            } catch (Throwable ignored) {
            }
        }
        // Priority is restored only when begin raised it and saved the original value.
        if (ownerPriorityBoosted && ownerTid > 0 && ownerOriginalPriority != Integer.MIN_VALUE) {
            try {
                Process.setThreadPriority(ownerTid, ownerOriginalPriority);
            } catch (Throwable ignored) {
            }
        }
        // Resets to the empty-owner state so the next begin starts fresh.
        session = null;
        ownerSessionId = 0L;
        ownerTid = 0;
        ownerOriginalPriority = Integer.MIN_VALUE;
        ownerPriorityBoosted = false;
        cycleStartedNs = 0L;
    }
}
