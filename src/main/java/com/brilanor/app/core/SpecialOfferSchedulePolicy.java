/*
 * Decides when an offer may be bought and formats its daily window. Active offers that are not
 * SPECIAL are always eligible. A SPECIAL offer is eligible until specialFirstCycleUntil and after
 * that only inside its on/off window. Times of day are minutes from midnight, clamped to 0..1439
 * and read in the device's default time zone; a non-positive now means the current time.
 */
package com.brilanor.app.core;

import com.brilanor.app.model.Offer;

import java.util.Calendar;
import java.util.Locale;

public final class SpecialOfferSchedulePolicy {
    private SpecialOfferSchedulePolicy() {}

    public static boolean isSpecial(Offer offer) {
        return offer != null && "SPECIAL".equals(offer.tier);
    }

    public static boolean eligibleForNewPurchase(Offer offer, long now) {
        if (offer == null || !offer.active) return false;
        if (!isSpecial(offer)) return true;
        long evaluatedAt = now > 0 ? now : System.currentTimeMillis();
        if (offer.specialFirstCycleUntil > evaluatedAt) return true;
        return inWindow(offer.specialOnMinutes, offer.specialOffMinutes, evaluatedAt);
    }

    /**
     * Returns the next occurrence of the start time strictly after now. With start 600, now at
     * 09:00 gives 10:00 today, while now at exactly 10:00 gives 10:00 tomorrow.
     */
    public static long firstCycleUntil(int startMinutes, long now) {
        long anchor = now > 0 ? now : System.currentTimeMillis();
        int start = clamp(startMinutes);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(anchor);
        calendar.set(Calendar.HOUR_OF_DAY, start / 60);
        calendar.set(Calendar.MINUTE, start % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= anchor) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    public static boolean firstCycleActive(Offer offer, long now) {
        if (offer == null || !offer.active || !isSpecial(offer)) return false;
        long evaluatedAt = now > 0 ? now : System.currentTimeMillis();
        return offer.specialFirstCycleUntil > evaluatedAt;
    }

    /**
     * Windows may wrap past midnight. With on 1320 and off 360, the window is open at 23:00 (1380
     * >= on) and at 05:00 (300 < off) but closed at 12:00.
     */
    public static boolean inWindow(int onMinutes, int offMinutes, long now) {
        int on = clamp(onMinutes);
        int off = clamp(offMinutes);
        if (on == off) return false; // An empty window is never open.
        Calendar calendar = Calendar.getInstance();
        if (now > 0) calendar.setTimeInMillis(now);
        int current = calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);
        if (on < off) return current >= on && current < off;
        return current >= on || current < off;
    }

    public static String windowText(Offer offer) {
        if (!isSpecial(offer)) return "";
        return clockText(offer.specialOnMinutes) + " - " + clockText(offer.specialOffMinutes);
    }

    /**
     * Formats as 12-hour time: 0 gives "12:00 AM" and 780 gives "1:00 PM". A value of 2000 is
     * clamped to 1439, giving "11:59 PM".
     */
    public static String clockText(int minutes) {
        int value = clamp(minutes);
        int hour24 = value / 60;
        int hour12 = hour24 % 12;
        if (hour12 == 0) hour12 = 12;
        String suffix = hour24 < 12 ? "AM" : "PM";
        return String.format(Locale.US, "%d:%02d %s", hour12, value % 60, suffix);
    }

    private static int clamp(int minutes) {
        return Math.max(0, Math.min(1439, minutes));
    }
}
