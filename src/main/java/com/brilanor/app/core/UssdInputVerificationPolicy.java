/*
 * Names the transport state strings and decides when a reply may be sent. All seven readiness
 * flags must be true and manual override must be off. Then the transport must qualify, which is
 * stricter when only the physical fallback is allowed.
 */
package com.brilanor.app.core;

/** Decides which input transport states may authorize sending a USSD reply. */
public final class UssdInputVerificationPolicy {
    public static final String PHYSICAL_STARTED = "PHYSICAL_STARTED";
    public static final String PHYSICAL_GESTURE_COMPLETED = "PHYSICAL_GESTURE_COMPLETED";
    public static final String PHYSICAL_KEY_ACKNOWLEDGED = "PHYSICAL_KEY_ACKNOWLEDGED";
    public static final String PHYSICAL_FIELD_VERIFIED = "PHYSICAL_FIELD_VERIFIED";
    public static final String TRANSPORT_DIRECT = "DIRECT";

    private UssdInputVerificationPolicy() {
    }

    public static boolean physicalGestureCompleted(String state) {
        // Gesture completed, key acknowledged and field verified all count; PHYSICAL_STARTED,
        // other strings and null do not, because equals is called on the constant.
        return PHYSICAL_GESTURE_COMPLETED.equals(state)
                || PHYSICAL_KEY_ACKNOWLEDGED.equals(state)
                || PHYSICAL_FIELD_VERIFIED.equals(state);
    }

    public static boolean mayAuthorizeSend(
            boolean dialogStable,
            boolean valueStable,
            boolean safePoint,
            boolean executorIdle,
            boolean quietPeriod,
            boolean quiesced,
            boolean transportCommitted,
            boolean manualOverride,
            boolean physicalFallbackOnly,
            String transport) {
        if (!dialogStable || !valueStable || !safePoint || !executorIdle
                || !quietPeriod || !quiesced || !transportCommitted) {
            return false;
        }
        // A manual override refuses the send even when every readiness check has passed.
        if (manualOverride) return false;
        if (physicalFallbackOnly) {
            // In fallback-only mode, only a field-verified physical state qualifies; DIRECT and
            // gesture-completed are refused.
            return PHYSICAL_FIELD_VERIFIED.equals(transport);
        }
        // A key-acknowledged state is not accepted here, even though physicalGestureCompleted
        // counts it.
        return TRANSPORT_DIRECT.equals(transport)
                || PHYSICAL_FIELD_VERIFIED.equals(transport)
                || PHYSICAL_GESTURE_COMPLETED.equals(transport);
    }
}
