package com.brilanor.app.core;

import java.util.Locale;

/** Charging-state adjustments for USSD execution; charging does not change the schedule. */
public final class UssdChargingStabilityPolicy {
    public static final long CHARGING_DISPLAY_WAKE_MS = 3_500L;

    private UssdChargingStabilityPolicy() {}

    /** Display wake budget, never below 3 s. */
    public static long displayWakeMs(boolean charging,
                                     boolean screenInteractive,
                                     long requestedMs) {
        // Requests below 3 s are raised to 3 s. Example: 1_000 gives 3_000.
        return Math.max(3_000L, requestedMs);
    }

    /** While charging, SystemUI events are ignored. */
    public static boolean ignoreSystemUiEvent(boolean charging, String packageName) {
        if (!charging) return false;
        // Matching ignores case and uses substrings, so any package containing one of these
        // fragments is ignored. When not charging, nothing is ignored.
        String pkg = packageName == null ? "" : packageName.toLowerCase(Locale.ROOT);
        return pkg.equals("com.android.systemui")
                || pkg.contains("systemui")
                || pkg.contains("aodservice")
                || pkg.contains("chargingui")
                || pkg.contains("powerui");
    }

    public static boolean allowPerformanceBoost(boolean charging) {
        return true;
    }
}
