package com.brilanor.app.core;

/**
 * Decides which transaction may act on a post-result carrier window. In busy
 * mode only the exact live owner may act.
 */
public final class PostResultOwnershipPolicy {
    private PostResultOwnershipPolicy() {
    }

    /** Whether the transaction is the live owner, or the mode is not busy. */
    public static boolean sameLiveOwnerOrIdle(String batteryState, long transactionId,
            long liveTransactionId) {
        // Outside busy mode any transaction may act; in busy mode only a live owner may.
        if (!UssdConcurrencyPolicy.isBusyMode(batteryState)) return true;
        return transactionId > 0L && transactionId == liveTransactionId;
    }

    /** Whether transaction-scoped cleanup may be claimed. */
    public static boolean mayClaimCleanup(boolean durablePending, long durableTransactionId,
            String batteryState, long liveTransactionId, long transactionId) {
        // In busy mode the durable record is ignored and only the live owner may claim. Otherwise
        // a claim succeeds when nothing is pending or this transaction already owns it.
        if (transactionId <= 0L) return false;
        if (UssdConcurrencyPolicy.isBusyMode(batteryState)) {
            return liveTransactionId > 0L && liveTransactionId == transactionId;
        }
        return !durablePending || durableTransactionId == transactionId;
    }

    /** Whether a carrier-window observation may be interpreted for this owner. */
    public static boolean mayControlCarrierWindow(long observedTransactionId,
            String batteryState, long liveTransactionId) {
        // Outside busy mode the live id is not consulted, but an observation without an id is
        // never interpreted.
        if (observedTransactionId <= 0L) return false;
        if (!UssdConcurrencyPolicy.isBusyMode(batteryState)) return true;
        return liveTransactionId > 0L && liveTransactionId == observedTransactionId;
    }
}
