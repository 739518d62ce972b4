/*
 * Turns instants into local calendar-day keys of the form yyyy-MM-dd and finds the oldest day key
 * still inside a retention window. Overloads without a zone use the device default zone, and a
 * null zone falls back to it as well.
 */
package com.brilanor.app.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The local-day coordinate used by customer statistics. Device clock and time zone define when "today"
 * starts and ends, exactly like the midnight maintenance worker.
 */
public final class DailyStatisticsPolicy {
    public static final int RETAINED_DAYS = 30;

    private DailyStatisticsPolicy() {}

    public static String dayKey(long epochMillis) {
        return dayKey(epochMillis, TimeZone.getDefault());
    }

    public static String dayKey(long epochMillis, TimeZone zone) {
        // A new formatter is built on every call because SimpleDateFormat instances are not safe
        // to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        // Negative instants are clamped to the epoch, so they yield the epoch's day rather than a
        // pre-1970 date.
        return format.format(new Date(Math.max(0L, epochMillis)));
    }

    public static String cutoffDayKey(long nowMillis, int retainedDays) {
        return cutoffDayKey(nowMillis, retainedDays, TimeZone.getDefault());
    }

    public static String cutoffDayKey(long nowMillis, int retainedDays, TimeZone zone) {
        TimeZone effectiveZone = zone == null ? TimeZone.getDefault() : zone;
        Calendar calendar = Calendar.getInstance(effectiveZone, Locale.US);
        calendar.setTimeInMillis(Math.max(0L, nowMillis));
        // Today counts as one retained day, so 30 days puts the cutoff 29 days back; any value
        // below 1 acts as 1 and gives today's key.
        int days = Math.max(1, retainedDays) - 1;
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return dayKey(calendar.getTimeInMillis(), effectiveZone);
    }
}
