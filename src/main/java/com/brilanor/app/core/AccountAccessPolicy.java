package com.brilanor.app.core;

/**
 * Pure, platform-independent access calculation. A paid/free access period has
 * effect only while the account and machine are both enabled.
 */
public final class AccountAccessPolicy {
    public static final String SIGN_IN_REQUIRED = "SIGN_IN_REQUIRED";
    public static final String ACCOUNT_DISABLED = "ACCOUNT_DISABLED";
    public static final String DEVICE_DISABLED = "DEVICE_DISABLED";
    public static final String SUBSCRIPTION_REQUIRED = "SUBSCRIPTION_REQUIRED";
    public static final String FREE_ACCESS = "FREE_ACCESS";
    public static final String SUBSCRIPTION = "SUBSCRIPTION";

    private AccountAccessPolicy() { }

    public static final class Decision {
        public final boolean allowed;
        public final String reason;
        public final long effectiveExpiresAt;
        public final boolean subscriptionActive;
        public final boolean freeAccessActive;

        Decision(boolean allowed, String reason, long effectiveExpiresAt,
                 boolean subscriptionActive, boolean freeAccessActive) {
            this.allowed = allowed;
            this.reason = reason;
            // A negative expiry is stored as 0.
            this.effectiveExpiresAt = Math.max(0L, effectiveExpiresAt);
            this.subscriptionActive = subscriptionActive;
            this.freeAccessActive = freeAccessActive;
        }

        public long remaining(long now) {
            // Never negative, and a negative now counts as 0. Example: expiry 10,000 with now
            // 4,000 gives 6,000. Now 12,000 gives 0.
            return Math.max(0L, effectiveExpiresAt - Math.max(0L, now));
        }
    }

    public static Decision evaluate(boolean loggedIn, boolean accountEnabled, boolean deviceEnabled,
                                    long subscriptionExpiresAt, boolean freeAccessEnabled,
                                    long freeAccessUntil, long now) {
        // A negative now is clamped to 0, so an expiry of 0 is never active.
        long current = Math.max(0L, now);
        boolean subscriptionActive = subscriptionExpiresAt > current;
        boolean freeAccessActive = freeAccessEnabled && freeAccessUntil > current;
        // The check order sets reason precedence: sign-in, account, device, then subscription. A
        // disabled account or device still reports which periods are active.
        if (!loggedIn) return new Decision(false, SIGN_IN_REQUIRED, 0L, false, false);
        if (!accountEnabled) return new Decision(false, ACCOUNT_DISABLED, 0L,
                subscriptionActive, freeAccessActive);
        if (!deviceEnabled) return new Decision(false, DEVICE_DISABLED, 0L,
                subscriptionActive, freeAccessActive);
        if (!subscriptionActive && !freeAccessActive) {
            return new Decision(false, SUBSCRIPTION_REQUIRED, 0L, false, false);
        }
        // The later of the active periods wins. Example: subscription 5,000, free 8,000, now 1,000
        // gives 8,000.
        long expiry = Math.max(subscriptionActive ? subscriptionExpiresAt : 0L,
                freeAccessActive ? freeAccessUntil : 0L);
        // FREE_ACCESS is reported whenever free access is active, even when a subscription is
        // active too.
        return new Decision(true, freeAccessActive ? FREE_ACCESS : SUBSCRIPTION, expiry,
                subscriptionActive, freeAccessActive);
    }
}
