package com.brilanor.app.core;

/** Central, intentionally small constants for battery/RAM behavior in long-running deployments. */
public final class LongTermPerformancePolicy {
    /**
     * 90 days in milliseconds is 7,776,000,000. The long literals keep this product from
     * overflowing int.
     */
    public static final long PROCESSED_SMS_RETENTION_MS = 90L * 24L * 60L * 60L * 1000L;
    /**
     * 6 hours is 21,600,000 ms.
     */
    public static final long PROCESSED_SMS_PRUNE_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    public static final int USSD_TRACE_QUEUE_CAPACITY = 96;
    public static final int CONTACT_SAVE_QUEUE_CAPACITY = 64;

    private LongTermPerformancePolicy() {
    }
}
