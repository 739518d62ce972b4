/*
 * Records monotonic stage timestamps for one USSD input step at a time into an in-memory batch,
 * and keeps all shared static state behind BATCH_LOCK. Each menuSend copies the current batch into
 * a bounded queue and clears it, so the next stage call starts a new batch. The first stage call
 * with a new transaction id makes that id the owner and discards everything buffered for the
 * previous one. flushAfterFinalSend, called with the owning id, drains the batch queue and the
 * direct-send stats and hands them to one background daemon thread. That thread writes them to the
 * diagnostics, performance and reliability stores.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Collects hot-path timing in memory and saves it in the background after the final send. */
public final class UssdHotPathTelemetry {
    /**
     * Both caps work the same way: once a queue holds 24 entries, the oldest entry is removed
     * before the new one is appended.
     */
    private static final int MAX_ACTION_BATCHES = 24;
    private static final int MAX_DIRECT_STATS = 24;

    /**
     * Uses a single worker and a queue of 32 tasks; when the queue is full, DiscardOldestPolicy
     * drops the oldest waiting task, so a flush request never blocks the caller.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(32),
            runnable -> {
                // The priority is set inside the thread's own body because
                // Process.setThreadPriority(int) applies to the calling thread, not to the thread
                // being created.
                Thread thread = new Thread(() -> {
                    try {
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable ignored) {
                        // Persistence must never affect automation.
                    }
                    runnable.run();
                }, "BExpress-USSD-Metrics");
                // As a daemon thread it does not keep the process alive, so queued writes can be
                // lost when the process exits.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Every read and write of the four fields below happens while holding this monitor.
     */
    private static final Object BATCH_LOCK = new Object();
    /**
     * A value of 0 means no transaction owns the buffers. The first stage call with a positive id
     * sets it, and flushAfterFinalSend resets it.
     */
    private static long ownerTransactionId;
    /**
     * Holds the batch being filled; it is null after menuSend, after a flush, or after ownership
     * changes.
     */
    private static HotBatch currentBatch;
    private static final ArrayDeque<HotBatch> pendingBatches = new ArrayDeque<>();
    private static final ArrayDeque<DirectStat> pendingDirectStats = new ArrayDeque<>();

    private UssdHotPathTelemetry() {}

    public static void firstMenu(
            Context context,
            long transactionId,
            String openingRoute,
            boolean screenWasOff,
            long openingDurationMs) {
        // A null context or a non-positive id skips recording, because 0 is the "no owner" value.
        if (app(context) == null || transactionId <= 0L) return;
        // The clock is read before taking the lock. The value is milliseconds since boot, which is
        // always positive here, so 0 can mark a stage as not reached.
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            // The first call per batch wins: a second firstMenu for the same batch keeps the
            // earlier time, route and duration.
            if (batch.firstMenuAt <= 0L) {
                batch.firstMenuAt = now;
                batch.openingRoute = safe(openingRoute);
                batch.openingScreenWasOff = screenWasOff;
                batch.openingDurationMs = openingDurationMs;
            }
        }
    }

    public static void calibrationConfirmed(Context context, long transactionId) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            // Unlike the other stages, this one is overwritten on every call, so the last
            // confirmation time is kept.
            batchForLocked(transactionId).calibrationAt = now;
        }
    }

    public static void actionPrepared(Context context, long transactionId) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            if (batch.actionPreparedAt <= 0L) batch.actionPreparedAt = now;
        }
    }

    public static void inputVisible(Context context, long transactionId) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            if (batch.inputVisibleAt <= 0L) batch.inputVisibleAt = now;
        }
    }

    public static void directSetRequested(Context context, long transactionId) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            if (batch.directSetAt <= 0L) batch.directSetAt = now;
        }
    }

    public static void directProof(
            Context context,
            long transactionId,
            boolean textAcknowledged,
            String treeSource) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            // One proof call can fill three stamps. The text-ack time is set only when
            // acknowledged. The readback time is set only if readback1 has not already set it.
            if (textAcknowledged && batch.textAckAt <= 0L) batch.textAckAt = now;
            if (batch.freshTreeAt <= 0L) {
                batch.freshTreeAt = now;
                batch.freshTreeSource = safe(treeSource);
            }
            if (batch.readbackAt <= 0L) batch.readbackAt = now;
        }
    }

    public static void readback1(Context context, long transactionId) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            if (batch.readbackAt <= 0L) batch.readbackAt = now;
        }
    }

    public static void replyVerified(Context context, long transactionId) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            if (batch.replyVerifiedAt <= 0L) batch.replyVerifiedAt = now;
        }
    }

    public static void menuSend(Context context, long transactionId) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            if (batch.menuSendAt <= 0L) batch.menuSendAt = now;
            // A copy is queued and currentBatch is cleared. For example, firstMenu, actionPrepared
            // and then menuSend queue one batch holding those two stamps plus menuSendAt, and a
            // later actionPrepared starts a new batch.
            addBatchLocked(batch.copy());
            currentBatch = null;
        }
    }

    public static void nextMenu(
            Context context,
            long transactionId,
            String route,
            long transitionDurationMs) {
        if (app(context) == null || transactionId <= 0L) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (BATCH_LOCK) {
            HotBatch batch = batchForLocked(transactionId);
            // After menuSend has cleared the batch, this call opens a new one. The next-menu
            // timing therefore travels with the following step's batch and is queued only when
            // that step's menuSend runs.
            if (batch.nextMenuAt <= 0L) {
                batch.nextMenuAt = now;
                batch.transitionRoute = safe(route);
                batch.transitionDurationMs = transitionDurationMs;
            }
        }
    }

    public static void successfulDirectSend(
            Context context,
            String route,
            boolean screenWasOff,
            long menuReactionMs) {
        if (app(context) == null) return;
        synchronized (BATCH_LOCK) {
            // Stats are kept only while some transaction owns the buffers; before any stage call,
            // or after a flush, they are dropped.
            if (ownerTransactionId <= 0L) return;
            if (pendingDirectStats.size() >= MAX_DIRECT_STATS) {
                pendingDirectStats.removeFirst();
            }
            pendingDirectStats.addLast(new DirectStat(
                    safe(route), screenWasOff, menuReactionMs));
        }
    }

    public static void flushAfterFinalSend(Context context, long transactionId) {
        Context appContext = app(context);
        if (appContext == null || transactionId <= 0L) return;
        final List<HotBatch> batches;
        final List<DirectStat> directStats;
        synchronized (BATCH_LOCK) {
            // A flush with an id that does not own the buffers returns without touching them.
            if (ownerTransactionId != transactionId) return;
            // The queues are copied and cleared under the lock, so the background task works on
            // private lists while new stage calls fill fresh buffers. A batch still in
            // currentBatch at this point is discarded, not persisted.
            batches = new ArrayList<>(pendingBatches);
            directStats = new ArrayList<>(pendingDirectStats);
            pendingBatches.clear();
            pendingDirectStats.clear();
            currentBatch = null;
            // With the owner reset to 0, successfulDirectSend ignores stats until the next stage
            // call sets an owner.
            ownerTransactionId = 0L;
        }
        // Persistence runs outside the lock on the IO thread, and a rejected task is swallowed by
        // execute.
        execute(() -> persistTransaction(appContext, batches, directStats));
    }

    private static void persistTransaction(
            Context context,
            List<HotBatch> batches,
            List<DirectStat> directStats) {
        if (context == null) return;
        // The three stores are created on the worker thread for each flush.
        UssdSpeedDiagnostics diagnostics = new UssdSpeedDiagnostics(context);
        UssdCodePerformanceStore performance = new UssdCodePerformanceStore(context);
        UssdInputReliabilityStore reliability = new UssdInputReliabilityStore(context);

        if (batches != null) {
            for (HotBatch batch : batches) {
                if (batch == null || batch.transactionId <= 0L) continue;
                diagnostics.recordHotPathBatch(
                        batch.transactionId,
                        batch.firstMenuAt,
                        batch.calibrationAt,
                        batch.actionPreparedAt,
                        batch.inputVisibleAt,
                        batch.directSetAt,
                        batch.textAckAt,
                        batch.freshTreeAt,
                        batch.freshTreeSource,
                        batch.readbackAt,
                        batch.replyVerifiedAt,
                        batch.menuSendAt,
                        batch.nextMenuAt);
                // openingDurationMs defaults to -1, so the first-menu figure is recorded only when
                // firstMenu ran on this batch with a non-negative duration.
                if (batch.openingDurationMs >= 0L && batch.firstMenuAt > 0L) {
                    performance.recordFirstMenu(
                            batch.openingRoute,
                            batch.openingScreenWasOff,
                            batch.openingDurationMs,
                            true);
                }
                // Same rule as above: a transition is recorded only when nextMenu ran on this
                // batch with a non-negative duration.
                if (batch.transitionDurationMs >= 0L && batch.nextMenuAt > 0L) {
                    performance.recordCarrierTransition(
                            batch.transitionRoute,
                            batch.transitionDurationMs);
                }
            }
        }

        if (directStats != null) {
            for (DirectStat item : directStats) {
                // safe() turns a null or blank route into "", and such entries are skipped.
                if (item == null || item.route.isEmpty()) continue;
                reliability.recordDirectCommitSuccess(item.route);
                performance.recordDirectInput(item.route, item.screenWasOff, true);
                // Only non-negative reaction times are recorded; the commit success and the input
                // result are recorded either way.
                if (item.menuReactionMs >= 0L) {
                    performance.recordMenuReaction(item.route, item.menuReactionMs);
                }
            }
        }
    }

    /**
     * Must be called holding BATCH_LOCK. The ownership check runs first, so a new id clears the
     * old buffers before a batch is created for it.
     */
    private static HotBatch batchForLocked(long transactionId) {
        ensureOwnerLocked(transactionId);
        if (currentBatch == null || currentBatch.transactionId != transactionId) {
            currentBatch = new HotBatch(transactionId);
        }
        return currentBatch;
    }

    private static void ensureOwnerLocked(long transactionId) {
        // Example: if the owner is 7 and a call arrives for 8, the owner becomes 8, and 7's
        // current batch and both queues are discarded without being persisted.
        if (ownerTransactionId == transactionId) return;
        ownerTransactionId = transactionId;
        currentBatch = null;
        pendingBatches.clear();
        pendingDirectStats.clear();
    }

    private static void addBatchLocked(HotBatch batch) {
        if (pendingBatches.size() >= MAX_ACTION_BATCHES) {
            pendingBatches.removeFirst();
        }
        pendingBatches.addLast(batch);
    }

    /**
     * Falls back to the given context if getApplicationContext throws. A null result makes every
     * public method skip its work.
     */
    private static Context app(Context context) {
        if (context == null) return null;
        try {
            return context.getApplicationContext();
        } catch (Throwable ignored) {
            return context;
        }
    }

    /**
     * Maps null to "" so that routes and sources can be tested with isEmpty.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Any exception from execute is swallowed, so metrics can never interrupt the caller's
     * automation path.
     */
    private static void execute(Runnable runnable) {
        try {
            IO.execute(runnable);
        } catch (Throwable ignored) {
            // A rejected task only skips metrics.
        }
    }

    /**
     * The timestamps are elapsedRealtime milliseconds, where 0 means the stage was not reached.
     * The two durations use -1 to mean no value was supplied.
     */
    private static final class HotBatch {
        final long transactionId;
        long firstMenuAt;
        String openingRoute = "";
        boolean openingScreenWasOff;
        long openingDurationMs = -1L;
        long calibrationAt;
        long actionPreparedAt;
        long inputVisibleAt;
        long directSetAt;
        long textAckAt;
        long freshTreeAt;
        String freshTreeSource = "";
        long readbackAt;
        long replyVerifiedAt;
        long menuSendAt;
        long nextMenuAt;
        String transitionRoute = "";
        long transitionDurationMs = -1L;

        HotBatch(long transactionId) {
            this.transactionId = transactionId;
        }

        /**
         * Copies each field one by one, and the String references are shared between the two
         * objects.
         */
        HotBatch copy() {
            HotBatch copy = new HotBatch(transactionId);
            copy.firstMenuAt = firstMenuAt;
            copy.openingRoute = openingRoute;
            copy.openingScreenWasOff = openingScreenWasOff;
            copy.openingDurationMs = openingDurationMs;
            copy.calibrationAt = calibrationAt;
            copy.actionPreparedAt = actionPreparedAt;
            copy.inputVisibleAt = inputVisibleAt;
            copy.directSetAt = directSetAt;
            copy.textAckAt = textAckAt;
            copy.freshTreeAt = freshTreeAt;
            copy.freshTreeSource = freshTreeSource;
            copy.readbackAt = readbackAt;
            copy.replyVerifiedAt = replyVerifiedAt;
            copy.menuSendAt = menuSendAt;
            copy.nextMenuAt = nextMenuAt;
            copy.transitionRoute = transitionRoute;
            copy.transitionDurationMs = transitionDurationMs;
            return copy;
        }
    }

    /**
     * Holds one successful direct send: the route, whether the screen was off, and the menu
     * reaction time, all fixed at construction.
     */
    private static final class DirectStat {
        final String route;
        final boolean screenWasOff;
        final long menuReactionMs;

        DirectStat(String route, boolean screenWasOff, long menuReactionMs) {
            this.route = route;
            this.screenWasOff = screenWasOff;
            this.menuReactionMs = menuReactionMs;
        }
    }
}
