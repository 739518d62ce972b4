/*
 * Chooses which of up to three daily routes is active at a given moment. Each eligible route
 * (enabled and complete) has a fire minute of the local day. The active route is the one whose
 * latest firing at or before now is most recent, and its window lasts until the next firing of any
 * eligible route. Boundaries are computed with Calendar in the device's default time zone.
 * preferredRoute just returns the active window's route, or -1.
 */
package com.brilanor.app.core;

import java.util.Calendar;

/**
 * Selects which daily route timer is active at a given time.
 * Boundaries fall on whole minutes of the local day.
 */
public final class DailyRouteTimerPolicy {
    private DailyRouteTimerPolicy() {}

    /**
     * Window of the route whose most recent boundary is latest, or null unless at least
     * two enabled, complete routes use distinct minutes.
     */
    public static Window activeWindow(long now,
                                      boolean[] enabled,
                                      boolean[] templateComplete,
                                      int[] fireMinute) {
        if (enabled == null || templateComplete == null || fireMinute == null) return null;
        // Only the first three routes count, limited further by the shortest array.
        int n = Math.min(3, Math.min(enabled.length, Math.min(templateComplete.length, fireMinute.length)));
        if (n <= 0) return null;
        // One flag for each of the 1440 minutes of a day, used to count distinct fire minutes.
        boolean[] distinct = new boolean[24 * 60];
        int source = -1;
        long sourceBoundary = Long.MIN_VALUE;
        int complete = 0;
        int distinctCount = 0;
        for (int route = 0; route < n; route++) {
            if (!enabled[route] || !templateComplete[route]) continue;
            complete++;
            // Out-of-range minutes are clamped, so -5 becomes 0 and 2000 becomes 1439.
            int minute = clamp(fireMinute[route]);
            if (!distinct[minute]) { distinct[minute] = true; distinctCount++; }
            long boundary = mostRecentBoundary(now, minute);
            // Worked example: routes at 06:00 and 18:00 with now at 20:00 give boundaries of 06:00
            // and 18:00 today. The 18:00 route wins, and the loop below sets the reset to tomorrow
            // at 06:00. On equal boundaries, the lower-index route is kept.
            if (boundary > sourceBoundary || (boundary == sourceBoundary && (source < 0 || route < source))) {
                source = route;
                sourceBoundary = boundary;
            }
        }
        // The result is null when there are fewer than two eligible routes or fewer than two
        // distinct minutes.
        if (complete < 2 || distinctCount < 2 || source < 0) return null;
        long reset = Long.MAX_VALUE;
        for (int route = 0; route < n; route++) {
            if (!enabled[route] || !templateComplete[route]) continue;
            // Boundaries are strictly after the source boundary, so the source route's own minute
            // yields the next day.
            long next = nextBoundaryAfter(sourceBoundary, fireMinute[route]);
            if (next < reset) reset = next;
        }
        if (reset == Long.MAX_VALUE || reset <= sourceBoundary) return null;
        return new Window(source, sourceBoundary, reset);
    }

    /** Enabled route whose most recent source time is latest; lower slot wins exact ties. */
    public static int preferredRoute(long now, boolean[] enabled, boolean[] templateComplete, int[] fireMinute) {
        Window window = activeWindow(now, enabled, templateComplete, fireMinute);
        return window == null ? -1 : window.sourceRoute;
    }

    /**
     * Returns today's boundary if it is at or before now, otherwise yesterday's. For example,
     * minute 1080 (18:00) at 17:00 gives yesterday at 18:00.
     */
    public static long mostRecentBoundary(long now, int minuteOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int minute = clamp(minuteOfDay);
        calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
        calendar.set(Calendar.MINUTE, minute % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() > now) calendar.add(Calendar.DAY_OF_YEAR, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns today's boundary if it is strictly after now, otherwise tomorrow's; a boundary
     * exactly at now moves to the next day.
     */
    public static long nextBoundaryAfter(long now, int minuteOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int minute = clamp(minuteOfDay);
        calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
        calendar.set(Calendar.MINUTE, minute % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now) calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTimeInMillis();
    }

    private static int clamp(int minute) { return Math.max(0, Math.min(24 * 60 - 1, minute)); }

    /**
     * sourceBoundary is the source route's latest firing, and resetAt is always later than it.
     */
    public static final class Window {
        public final int sourceRoute;
        public final long sourceBoundary;
        /** Next boundary of any enabled, complete route after the source boundary. */
        public final long resetAt;
        Window(int sourceRoute, long sourceBoundary, long resetAt) {
            this.sourceRoute = sourceRoute; this.sourceBoundary = sourceBoundary; this.resetAt = resetAt;
        }
    }
}
