package com.brilanor.app.core;

import android.content.Context;

/**
 * Reports whether a USSD launch is still waiting for its first carrier menu,
 * or whether any USSD run is live.
 */
public final class UssdLaunchPriorityWindow {
    private UssdLaunchPriorityWindow() {}

    public static boolean isActive(Context context) {
        // The in-memory lane is checked before any preference read, so it answers even with a null
        // context.
        if (UssdExpressLane.isLaunchCritical()) return true;
        if (context == null) return false;
        UssdSessionStore session = new UssdSessionStore(context);
        // A launch counts as critical while a RUN session with a positive id has not yet seen its
        // first menu.
        return "RUN".equals(session.mode())
                && session.sessionId() > 0L
                && !session.firstMenuReady();
    }

    public static boolean isAnyLiveRuntime(Context context) {
        if (UssdExpressLane.isActive()) return true;
        if (context == null) return false;
        UssdSessionStore session = new UssdSessionStore(context);
        // Any RUN session with a positive id counts, whether or not its first menu has arrived.
        return "RUN".equals(session.mode())
                && session.sessionId() > 0L;
    }
}
