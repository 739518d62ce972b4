/*
 * Holds at most one prepared session in a process-wide atomic reference, looked up by session id
 * or by transaction id. Each put replaces the earlier entry. Both clear methods use
 * compare-and-set, so they remove only the exact entry they inspected and leave a newer put in
 * place.
 */
package com.brilanor.app.core;

import java.util.concurrent.atomic.AtomicReference;

public final class UssdPreparedSessionCache {
    private static final AtomicReference<PreparedUssdSession> ACTIVE = new AtomicReference<>();

    private UssdPreparedSessionCache() {
    }

    public static void put(PreparedUssdSession prepared) {
        // Null entries and non-positive session ids are ignored, so a stored entry always has a
        // positive session id.
        if (prepared != null && prepared.sessionId > 0L) ACTIVE.set(prepared);
    }

    public static PreparedUssdSession get(long sessionId) {
        PreparedUssdSession current = ACTIVE.get();
        return current != null && current.sessionId == sessionId ? current : null;
    }

    public static boolean owns(long sessionId) {
        return get(sessionId) != null;
    }

    public static PreparedUssdSession getByTransaction(long transactionId) {
        PreparedUssdSession current = ACTIVE.get();
        return current != null && current.transactionId == transactionId ? current : null;
    }

    /**
     * Clears the cached session only when it belongs to the given transaction.
     */
    public static void clearTransaction(long transactionId) {
        PreparedUssdSession current = ACTIVE.get();
        if (current != null && transactionId > 0L && current.transactionId == transactionId) {
            // compareAndSet fails if another thread replaced the entry after the read, so the
            // newer session survives.
            ACTIVE.compareAndSet(current, null);
        }
    }

    public static void clear(long sessionId) {
        PreparedUssdSession current = ACTIVE.get();
        // A non-positive id clears whatever is stored; a positive id clears only a matching entry.
        if (current != null && (sessionId <= 0L || current.sessionId == sessionId)) {
            ACTIVE.compareAndSet(current, null);
        }
    }
}
