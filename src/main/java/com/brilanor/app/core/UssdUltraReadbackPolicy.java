/*
 * Supplies the Ultra Turbo read-back schedule. The schedule has one 0 ms entry, so every
 * probeCount returns 1 and every probe index maps to 0 ms. Of the overloads that take a value,
 * only fallbackAfterMs(String) looks at it. The no-argument fallbackAfterMs always returns the 36
 * ms short failsafe.
 */
package com.brilanor.app.core;

/**
 * Ultra Turbo read-back cadence.
 *
 * A single immediate read-back, with a 180 ms failsafe for long numeric
 * values and 36 ms otherwise.
 */
public final class UssdUltraReadbackPolicy {

    private static final long[] IMMEDIATE_ONLY_MS = {0L};
    private static final long SHORT_FAILSAFE_AFTER_MS = 36L;
    private static final long LONG_NUMERIC_FAILSAFE_AFTER_MS = 180L;

    private UssdUltraReadbackPolicy() {}

    public static boolean isLongNumeric(String value) {
        String clean = value == null ? "" : value.trim();
        // Requires seven or more digits after trimming. "123456" is too short, any non-digit
        // inside fails, and null is treated as "".
        return clean.matches("\\d{7,}");
    }

    public static int probeCount(String value) {
        return IMMEDIATE_ONLY_MS.length;
    }

    public static long probeDelayMs(String value, int probeIndex) {
        return boundedDelay(IMMEDIATE_ONLY_MS, probeIndex);
    }

    public static long fallbackAfterMs(String value) {
        return isLongNumeric(value)
                ? LONG_NUMERIC_FAILSAFE_AFTER_MS
                : SHORT_FAILSAFE_AFTER_MS;
    }

    /** Ultra issues one immediate read-back probe. */
    public static int probeCount() {
        return IMMEDIATE_ONLY_MS.length;
    }

    public static long probeDelayMs(int probeIndex) {
        return boundedDelay(IMMEDIATE_ONLY_MS, probeIndex);
    }

    public static long fallbackAfterMs() {
        return SHORT_FAILSAFE_AFTER_MS;
    }

    private static long boundedDelay(long[] schedule, int probeIndex) {
        // Clamps the index: negative values use the first entry and values past the end use the
        // last, so no index is out of bounds as long as the schedule is non-empty.
        if (probeIndex < 0) return schedule[0];
        if (probeIndex >= schedule.length) {
            return schedule[schedule.length - 1];
        }
        return schedule[probeIndex];
    }
}
