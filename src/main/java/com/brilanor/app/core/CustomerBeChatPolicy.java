package com.brilanor.app.core;

/** Pure business rules for Customer-BE Chat, kept free of Android dependencies. */
public final class CustomerBeChatPolicy {
    public static final long PAYMENT_WINDOW_MS = CustomerBeChatManager.PAYMENT_WINDOW_MS;
    public static final long DELIVERY_GRACE_MS = 30_000L;
    public static final String SUBMITTED_REPLY = CustomerBeChatManager.SUBMITTED_REPLY;
    public static final String SUCCESS_REPLY = CustomerBeChatManager.SUCCESS_REPLY;
    public static final String FAILED_REPLY = CustomerBeChatManager.FAILED_REPLY;
    public static final String EXPIRED_REPLY = CustomerBeChatManager.EXPIRED_REPLY;

    private CustomerBeChatPolicy() {}

    public static String paymentPrompt(String bundleRecipient) {
        // The "5MIN" text matches PAYMENT_WINDOW_MS; change both together.
        return "Yes, I will buy an offer for " + bundleRecipient + ". You have 5MIN to pay.";
    }

    /** Time to dispatch the expiry: the deadline plus a delivery grace period. */
    public static long expiryDispatchAt(long expiresAt) {
        // A non-positive deadline gives 0. A deadline of 600_000 dispatches at 630_000.
        return expiresAt <= 0L ? 0L : expiresAt + DELIVERY_GRACE_MS;
    }

    public static boolean paymentArrivedInWindow(long requestCreatedAt, long expiresAt,
                                                 long paymentReceivedAt, long now) {
        // With createdAt 1_000_000 and expiresAt 1_300_000, payments at 998_000 and 1_300_000
        // pass, and 997_999 fails.
        long observedAt = paymentReceivedAt > 0L ? paymentReceivedAt : now;
        // Allows two seconds before the request was created; the deadline itself is inclusive.
        return observedAt >= requestCreatedAt - 2_000L && observedAt <= expiresAt;
    }
}
