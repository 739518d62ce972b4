package com.brilanor.app.core;

import android.content.Context;
import android.content.Intent;

/** Clears request-scoped runtime state once a transaction is finished. */
public final class TransactionRuntimeFinalizer {
    private TransactionRuntimeFinalizer() {}

    public static void clearTransient(Context context, long transactionId) {
        if (context == null || transactionId <= 0L) return;
        Context app = context.getApplicationContext();
        long sessionId = 0L;
        UssdSessionStore session = new UssdSessionStore(app);
        // Only a live RUN or HANDOFF session bound to this transaction is cleared. Another
        // transaction's session is untouched.
        if (("RUN".equals(session.mode()) || "HANDOFF".equals(session.mode()))
                && session.transactionId() == transactionId) {
            sessionId = session.sessionId();
            session.clear();
        }
        // Fall back to a prepared session reserved for this transaction.
        if (sessionId <= 0L) {
            PreparedUssdSession prepared = UssdPreparedSessionCache.getByTransaction(transactionId);
            if (prepared != null) sessionId = prepared.sessionId;
        }
        // Only this transaction's cached material is cleared.
        UssdQueuedPrearmCache.clear(transactionId);
        UssdPreparedSessionCache.clearTransaction(transactionId);
        // The id is passed so the express lane is released only for this session and not for a
        // newer one.
        if (sessionId > 0L) {
            UssdExpressLane.release(sessionId);
            UssdPerformanceHintSession.close(sessionId);
        }
        if (sessionId > 0L) {
            // The broadcast stays inside this package and carries the session to close.
            app.sendBroadcast(new Intent("com.brilanor.app.FORCE_CLOSE_USSD")
                    .setPackage(app.getPackageName())
                    .putExtra("force_session_id", sessionId));
        }
        // Release wake locks only when no session or cleanup is still pending.
        PostResultCleanupStore cleanupStore = new PostResultCleanupStore(app);
        // Mode is read again after the clear above. If a session for another transaction is still
        // live, or cleanup is pending, the wake locks stay held.
        if ("NONE".equals(new UssdSessionStore(app).mode()) && !cleanupStore.pending()) {
            UssdWakeController.releaseAll();
        }
    }
}
