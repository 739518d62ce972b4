/*
 * Holds only millisecond constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.brilanor.app.core;

/** Screen-off USSD timing constants. */
public final class UssdAdminParitySpeedPolicy {
    public static final long TEXT_TO_SEND_MS = 12L;
    public static final long ACCESSIBILITY_NOTIFICATION_TIMEOUT_MS = 10L;
    public static final long CARRIER_STALL_WATCHDOG_MS = 15_000L;

    private UssdAdminParitySpeedPolicy() {}
}
