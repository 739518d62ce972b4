/*
 * Holds the current session id, its start time and its first-menu time in static atomics shared
 * across the process. enter starts tracking and resets the first-menu time, and isLaunchCritical
 * stays true until firstMenuReady sets that time. release zeroes all three.
 */
package com.brilanor.app.core;

import java.util.concurrent.atomic.AtomicLong;

/** Tracks the launch-critical phase of a session until its first menu appears. */
public final class UssdExpressLane {
    private static final AtomicLong SESSION = new AtomicLong();
    private static final AtomicLong STARTED_AT = new AtomicLong();
    private static final AtomicLong FIRST_MENU_AT = new AtomicLong();

    private UssdExpressLane() {}

    public static void enter(long sessionId, long startedAt) {
        if (sessionId <= 0L) return;
        SESSION.set(sessionId);
        STARTED_AT.set(startedAt > 0L ? startedAt : System.currentTimeMillis());
        FIRST_MENU_AT.set(0L);
    }

    public static void firstMenuReady(long sessionId, long at) {
        if (SESSION.get() != sessionId) return;
        // Only the first call for the tracked session sets the time; calls for any other session
        // are ignored.
        FIRST_MENU_AT.compareAndSet(0L, at > 0L ? at : System.currentTimeMillis());
    }

    /** True only before this generation has proven at least one carrier menu. */
    public static boolean isLaunchCritical() {
        return SESSION.get() > 0L && FIRST_MENU_AT.get() == 0L;
    }

    public static boolean isActive() {
        return SESSION.get() > 0L;
    }

    public static long sessionId() {
        return SESSION.get();
    }

    public static void release(long expectedSessionId) {
        long current = SESSION.get();
        // A non-positive expected id releases whatever session is tracked; a positive one releases
        // only a matching session.
        if (current <= 0L || expectedSessionId > 0L && current != expectedSessionId) return;
        // If another thread entered or released in the meantime, the compare fails and the newer
        // state is left intact.
        if (!SESSION.compareAndSet(current, 0L)) return;
        STARTED_AT.set(0L);
        FIRST_MENU_AT.set(0L);
    }

}
