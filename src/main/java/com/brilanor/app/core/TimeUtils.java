/*
 * Computes epoch-millisecond boundaries by zeroing the time fields of a Calendar in the default
 * zone, and formats a timestamp with a coarse signed offset from now. startOfToday, startOfMonth
 * and nextMidnight all end in startOfDay, while the week start comes from AppSettings.
 */
package com.brilanor.app.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Local-day boundaries in the device's time zone, and a date-time display with a relative part. */
public final class TimeUtils {
    private TimeUtils() { }

    public static long startOfToday() {
        return startOfDay(Calendar.getInstance());
    }

    /** Sunday 00:00 local, the same week start as AppSettings.commissionWeekStart. */
    public static long startOfWeek() {
        return AppSettings.commissionWeekStart(System.currentTimeMillis());
    }

    public static long startOfMonth() {
        Calendar calendar = Calendar.getInstance();
        // Moving to day 1 before startOfDay zeroes the time gives midnight at the start of the
        // current month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return startOfDay(calendar);
    }

    public static long nextMidnight() {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls a day added past month or year end into the next month or year, so the
        // last day of a month still yields the following midnight.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return startOfDay(calendar);
    }

    /** For example "16 Dec 2026, 14:05 (3 min ago)" or "... (in 2 h)". */
    public static String displayWithRelative(long timestamp) {
        // A zero or negative timestamp is treated as unset and shown as "-".
        if (timestamp <= 0L) return "-";
        String shown = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(timestamp));
        return shown + " (" + relative(timestamp - System.currentTimeMillis()) + ")";
    }

    private static String relative(long delta) {
        // Division truncates: a delta of -90000 ms is 90 s and reads "1 min ago", while 59999 ms
        // is 59 s and reads "just now", with no direction.
        long seconds = Math.abs(delta) / 1000L;
        if (seconds < 60L) return "just now";
        String amount;
        if (seconds < 3600L) amount = (seconds / 60L) + " min";
        else if (seconds < 86400L) amount = (seconds / 3600L) + " h";
        else amount = (seconds / 86400L) + " d";
        // A positive delta means the timestamp lies ahead of now.
        return delta > 0L ? "in " + amount : amount + " ago";
    }

    private static long startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
