package com.brilanor.app.core;

/** One testable EWMA used by every learned timing phase. */
public final class UssdAdaptiveTimingPolicy {
    public static final int MIN_SAMPLES = 6;

    private UssdAdaptiveTimingPolicy() {}

    /** Exponentially weighted average; the first sample is taken as is. */
    public static long nextEwma(long previous, int samples, long observed) {
        // Negative samples count as 0.
        long sample = Math.max(0L, observed);
        if (samples <= 0) return sample;
        // Weights are 0.75 old and 0.25 new. Example: previous 100, observed 200 gives 125.
        return Math.round(Math.max(0L, previous) * 0.75d + sample * 0.25d);
    }

    /** Fallback settle budget derived from learned carrier latency, capped at the default. */
    public static long recommendedFallbackSettleMs(long defaultMs,
                                                   long carrierLatencyMs,
                                                   int samples) {
        long fallback = Math.max(4L, defaultMs);
        // With fewer than 6 samples the default is used, raised to at least 4 ms.
        if (samples < MIN_SAMPLES) return fallback;
        // Uses half the learned latency, clamped to 4 ms..default. Example: default 300 with
        // latency 400 gives 200; latency 1_000 gives 300.
        long adaptive = Math.max(4L, Math.max(0L, carrierLatencyMs) / 2L);
        return clamp(adaptive, 4L, fallback);
    }

    public static int reliabilityPercent(int successes, int attempts) {
        // -1 means no attempts. Successes are clamped into 0..attempts, and the result is rounded.
        // Example: 9 of 10 gives 90.
        if (attempts <= 0) return -1;
        int bounded = Math.max(0, Math.min(successes, attempts));
        return Math.max(0, Math.min(100, Math.round(bounded * 100f / attempts)));
    }

    /** At least 8 attempts with 90% or more success. */
    public static boolean provenScreenOffDirect(int successes, int attempts) {
        // Example: 8 of 9 rounds to 89 and is not proven; 9 of 10 is proven.
        return attempts >= 8 && reliabilityPercent(successes, attempts) >= 90;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
