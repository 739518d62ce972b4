package com.brilanor.app.core;

import java.util.Locale;

/**
 * Pure safety predicates for detecting a user cancel of the USSD dialog.
 *
 * Events are accepted when they belong to the current active window, and an
 * event that appeared around the app's own close command is ignored for a
 * short interval.
 */
public final class UssdCancelPolicy {
    private static final long PROGRAMMATIC_SUPPRESSION_MS = 1_800L;

    private UssdCancelPolicy() {}

    public static boolean explicitCancelLabel(String text) {
        // Lower-cases the text, turns non-alphanumerics into spaces and collapses whitespace.
        // Example: "Cancel!" becomes "cancel". Null or symbol-only text is never a cancel.
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (t.isEmpty()) return false;
        // "end" must match exactly. The others also match as the last word, e.g. "tap to close".
        return t.equals("cancel") || t.equals("close") || t.equals("end")
                || t.equals("dismiss") || t.equals("exit") || t.endsWith(" cancel")
                || t.endsWith(" close") || t.endsWith(" dismiss") || t.endsWith(" exit");
    }

    /** Missing window identifiers are tolerated. */
    public static boolean belongsToActiveWindow(int eventWindow, int activeWindow) {
        // A non-positive id on either side counts as a match.
        return eventWindow <= 0 || activeWindow <= 0 || eventWindow == activeWindow;
    }

    public static boolean recentlyProgrammatic(long now,
                                               long lastCloseAt,
                                               int eventWindow,
                                               int activeWindow,
                                               long visibleVisualSessionId,
                                               long ownedCarrierSessionId) {
        // Suppression lasts 1.8 s after the close. A missing close time, or one later than now,
        // disables it.
        if (lastCloseAt <= 0L || now < lastCloseAt
                || now - lastCloseAt > PROGRAMMATIC_SUPPRESSION_MS) return false;
        // Same rule as belongsToActiveWindow.
        boolean windowCompatible = eventWindow <= 0 || activeWindow <= 0
                || eventWindow == activeWindow;
        boolean sameVisibleSession = visibleVisualSessionId <= 0L
                || ownedCarrierSessionId <= 0L
                || visibleVisualSessionId == ownedCarrierSessionId;
        // A known event window is enough even if the sessions differ. With an unknown event window
        // the sessions must match, or one of them must be unknown.
        return windowCompatible && (sameVisibleSession || eventWindow > 0);
    }
}
