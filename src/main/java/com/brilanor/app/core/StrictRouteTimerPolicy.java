/*
 * Computes when routes 1 and 2 may start within a daily cycle. The cycle begins at the last
 * special boundary (route 0's minutes) at or before now, or at midnight when that boundary is
 * disabled. From there the start moves forward through each enabled step's time of day, up to the
 * requested route. Route 0, out-of-range routes and disabled routes are never delayed, and a
 * result of 0 means the route is already open.
 */
package com.brilanor.app.core;

import java.util.Calendar;

/** Optional SIM-minute delays after the daily Special-SIM boundary. */
public final class StrictRouteTimerPolicy {
    private StrictRouteTimerPolicy() {}

    public static boolean mayStartRoute(int route, long now,
                                        boolean routeEnabled, int routeMinutes,
                                        boolean specialEnabled, int specialMinutes) {
        if (route <= 0 || !routeEnabled) return true;
        return now >= routeAvailableAt(route, now, routeEnabled, routeMinutes,
                specialEnabled, specialMinutes);
    }

    /**
     * Builds arrays that hold only the special boundary and the requested route, so for route 2
     * the route-1 step is skipped.
     */
    public static long routeAvailableAt(int route, long now,
                                      boolean routeEnabled, int routeMinutes,
                                      boolean specialEnabled, int specialMinutes) {
        boolean[] enabled = new boolean[3];
        int[] minutes = new int[3];
        enabled[0] = specialEnabled;
        minutes[0] = specialMinutes;
        if (route >= 1 && route <= 2) {
            enabled[route] = routeEnabled;
            minutes[route] = routeMinutes;
        }
        return routeAvailableAt(route, now, enabled, minutes);
    }

    public static long routeAvailableAt(int route, long now, boolean[] routeEnabled,
                                        int[] cumulativeMinutes) {
        if (route <= 0 || route > 2 || !enabled(routeEnabled, route)) return 0L;
        long instant = now > 0 ? now : System.currentTimeMillis();
        long availableAt = cycleStart(instant,
                enabled(routeEnabled, 0), minutes(cumulativeMinutes, 0));
        // Steps add up in order and only move forward. With boundary 06:00, route 1 at 600 and
        // route 2 at 540, route 2 moves from 06:00 to 10:00 and then to 09:00 the next day.
        for (int step = 1; step <= route; step++) {
            if (!enabled(routeEnabled, step)) continue;
            availableAt = boundaryAtOrAfter(availableAt, minutes(cumulativeMinutes, step));
        }
        // 0 marks a route that is open now; otherwise the future instant is returned.
        return instant >= availableAt ? 0L : availableAt;
    }

    /** Start of the current daily cycle: the special boundary if enabled, otherwise midnight. */
    public static long cycleStart(long now, boolean specialEnabled,
                                  int specialBoundaryMinutes) {
        long instant = now > 0 ? now : System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(instant);
        if (specialEnabled) {
            int minutes = clamp(specialBoundaryMinutes);
            calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
            calendar.set(Calendar.MINUTE, minutes % 60);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A boundary later today has not begun yet, so the cycle started at yesterday's boundary.
        // For example, boundary 06:00 checked at 04:00 gives 06:00 on the previous day.
        if (calendar.getTimeInMillis() > instant) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        return calendar.getTimeInMillis();
    }

    public static long boundaryAtOrAfter(long epochMillis, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMillis);
        int safe = clamp(minutes);
        calendar.set(Calendar.HOUR_OF_DAY, safe / 60);
        calendar.set(Calendar.MINUTE, safe % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // An equal instant is kept, so a cycle starting exactly at a step's minute makes that step
        // available at once.
        if (calendar.getTimeInMillis() < epochMillis) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    public static long boundaryInCycle(long cycleStart, int minutes) {
        return boundaryAtOrAfter(cycleStart, minutes);
    }

    private static boolean enabled(boolean[] values, int route) {
        return values != null && route >= 0 && route < values.length && values[route];
    }

    private static int minutes(int[] values, int route) {
        return values != null && route >= 0 && route < values.length
                ? clamp(values[route]) : 0;
    }

    private static int clamp(int minutes) {
        return Math.max(0, Math.min(1439, minutes));
    }
}
