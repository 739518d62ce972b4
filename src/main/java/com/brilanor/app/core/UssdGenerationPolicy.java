package com.brilanor.app.core;

/** Stale-generation admission for background work that started before a cancel/new run. */
public final class UssdGenerationPolicy {
    private UssdGenerationPolicy() {}

    public static boolean mayAct(long expectedSessionId,
                                 long currentSessionId,
                                 String currentMode) {
        // Both ids must be positive and equal, and the mode must be RUN or HANDOFF. Work from a
        // cancelled or replaced run is refused.
        if (expectedSessionId <= 0 || currentSessionId <= 0) return false;
        if (expectedSessionId != currentSessionId) return false;
        return "RUN".equals(currentMode) || "HANDOFF".equals(currentMode);
    }
}
