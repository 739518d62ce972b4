/*
 * Holds at most one queued plan, replaced by each put and looked up only by transaction id; clear
 * uses compare-and-set so a plan stored after the check is not removed.
 */
package com.brilanor.app.core;

import java.util.concurrent.atomic.AtomicReference;

public final class UssdQueuedPrearmCache {
    private static final AtomicReference<QueuedUssdPlan> CURRENT = new AtomicReference<>();

    private UssdQueuedPrearmCache() {
    }

    public static void put(QueuedUssdPlan plan) {
        if (plan != null) CURRENT.set(plan);
    }

    public static QueuedUssdPlan get(long transactionId) {
        QueuedUssdPlan value = CURRENT.get();
        return value != null && value.transactionId == transactionId ? value : null;
    }

    public static void clear(long transactionId) {
        QueuedUssdPlan value = CURRENT.get();
        // A non-positive transaction id clears any stored plan; a positive one clears only its
        // own.
        if (value != null && (transactionId <= 0L || value.transactionId == transactionId)) {
            CURRENT.compareAndSet(value, null);
        }
    }
}
