package com.brilanor.app.core;

/** Mode-aware dispatch sequencing for Balanced, Turbo and Ultra Turbo. */
public final class UssdUltraExecutionPolicy {

    private UssdUltraExecutionPolicy() {}

    /** Physical recovery starts after the first failed attempt in every mode. */
    public static int physicalRecoveryAfterAttempts(boolean ultraRuntime) {
        return 1;
    }

    /** Ultra returns to direct dispatch after a direct failure in the session; otherwise the adaptive preference holds. */
    public static boolean preferPhysical(boolean ultraRuntime,
                                         boolean directFailedDuringSession,
                                         boolean adaptivePrefersPhysical) {
        // Parses as (ultraRuntime && directFailedDuringSession) ? false : adaptive. Outside Ultra,
        // a direct failure leaves the preference unchanged.
        return ultraRuntime && directFailedDuringSession ? false : adaptivePrefersPhysical;
    }

    /** Only an Ultra session with a ready menu, no ready field yet and the fast lane enabled wakes the field. */
    public static boolean shouldWakeFieldFastLane(boolean ultraRuntime,
                                                  boolean session,
                                                  boolean menuReady,
                                                  boolean fieldReady,
                                                  boolean fastLaneEnabled) {
        // All five conditions must hold, so once the field is ready no wake is requested.
        return ultraRuntime && session && menuReady && !fieldReady && fastLaneEnabled;
    }
}
