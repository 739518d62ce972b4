/*
 * Records USSD runtime trace rows under an owner id: the transaction id when it is positive,
 * otherwise the negated session id. Events in the routine healthy set only overwrite an in-memory
 * status line. Every other row is handed to one low-priority worker thread. That worker formats
 * and masks the row, then writes it to Logcat, to matching per-owner 40-line lists in memory and
 * SharedPreferences, and to a file in the app files directory. last and recent prefer the
 * in-memory values and fall back to preferences, which lets them survive a process restart.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Small transaction trace for the USSD runtime.
 *
 * Routine healthy stages are kept in memory only. Other rows go to Logcat,
 * SharedPreferences and a rotating file.
 */
public final class UssdTraceLog {

    private static final String TAG = "BingwaUssdTrace";
    private static final String PREFS = "ussd_trace";
    private static final String KEY_LAST = "last";
    private static final String KEY_RECENT = "recent";
    private static final String KEY_RECENT_OWNER = "recent_owner";
    /**
     * Caps both the memory list and the preferences list per owner; older lines are dropped from
     * the front.
     */
    private static final int MAX_RECENT_LINES = 40;
    /**
     * Checked before each append. Once the file reaches 256 KiB, the next write truncates it.
     */
    private static final long MAX_FILE_BYTES = 256L * 1024L;

    // One volatile timeline for the active runtime owner. Healthy routine
    // stages only update memoryLast and are not logged or persisted.
    private static volatile long memoryOwner = Long.MIN_VALUE;
    /**
     * Read without the lock by last and recent; volatile makes the latest assignment visible to
     * those reads.
     */
    private static volatile String memoryRecent = "";
    private static volatile String memoryLast = "";

    /**
     * A single worker keeps rows in submission order. When the bounded queue is full,
     * DiscardOldestPolicy drops the oldest pending row, so record never blocks or throws, but a
     * burst can lose early rows.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(LongTermPerformancePolicy.USSD_TRACE_QUEUE_CAPACITY),
            runnable -> {
                Thread thread = new Thread(runnable, "BExpress-USSD-Trace");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());

    private UssdTraceLog() {}

    public static void record(Context context, long sessionId, long txId,
            String phase, String event, String detail) {
        if (context == null) return;
        // For example, txId 0 with sessionId 42 gives owner -42. This keeps session-only timelines
        // apart from positive transaction ids.
        final long owner = txId > 0L ? txId : -Math.abs(sessionId);
        if (isRoutineHealthyStage(event)) {
            rememberRoutineMemory(owner, event);
            return;
        }
        final Context app = context.getApplicationContext();
        // Taken on the caller's thread, so the row shows when the event happened, not when the
        // worker ran.
        final long now = System.currentTimeMillis();

        // Formatting, Logcat, the session ring and file append run on the
        // background worker, off the caller's thread.
        IO.execute(() -> {
            String line = format(now, sessionId, txId, phase, event, detail);
            Log.d(TAG, line);
            rememberRecentMemory(owner, line);
            // A preferences failure is swallowed so that the file append below still runs.
            try {
                rememberRecent(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                        owner, line);
            } catch (Throwable ignored) {
            }
            append(app, line);
        });
    }

    /** Keeps only the most recent healthy stage in memory for diagnostics. */
    private static synchronized void rememberRoutineMemory(long evidenceOwner, String event) {
        String safeEvent = event == null ? "" : event.trim();
        // A new owner clears memoryRecent, so the next logged row starts a fresh list.
        if (memoryOwner != evidenceOwner) memoryRecent = "";
        memoryOwner = evidenceOwner;
        // For example, "ACTION_PREPARED" becomes "USSD healthy · ACTION_PREPARED", which last
        // returns until the next logged row replaces it.
        memoryLast = safeEvent.isEmpty()
                ? "USSD healthy"
                : "USSD healthy · " + safeEvent;
    }

    private static boolean isRoutineHealthyStage(String event) {
        String value = event == null ? "" : event.trim();
        // Matching is exact and case-sensitive after trimming. Any other value, including null, is
        // logged in full.
        return "OPENING_WAIT".equals(value)
                || "FIRST_MENU_READY".equals(value)
                || "TURBO_MENU_CONFIRMED".equals(value)
                || "ULTRA_MENU_EVENT_CONFIRMED".equals(value)
                || "ACTION_PREPARED".equals(value)
                || "FIELD_READBACK_1".equals(value)
                || "SEND_AUTHORIZED".equals(value)
                || "SEND_CLICK_ACCEPTED".equals(value)
                || "ULTRA_FIELD_READY_EVENT".equals(value)
                || "ULTRA_FIELD_SOURCE_PROOF".equals(value)
                || "ULTRA_EVENT_TREE_PROOF".equals(value)
                || "ULTRA_FRESH_TREE_PROOF".equals(value)
                || "ULTRA_FIELD_EVENT_VERIFIED".equals(value);
    }

    public static String last(Context context) {
        // Memory wins whenever it is non-empty; after a process restart the persisted value is
        // returned until the first record call.
        if (!memoryLast.isEmpty()) return memoryLast;
        if (context == null) return "";
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LAST, "");
    }

    public static String recent(Context context) {
        if (!memoryRecent.isEmpty()) return memoryRecent;
        if (context == null) return "";
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(KEY_RECENT, "");
    }

    private static synchronized void rememberRecentMemory(long evidenceOwner, String line) {
        // A change of owner discards the earlier lines. A routine stage for a new owner may
        // already have emptied memoryRecent. As an example, the 41st line for the same owner
        // pushes out the first.
        String previous = memoryOwner == evidenceOwner ? memoryRecent : "";
        String merged = previous == null || previous.isEmpty() ? line : previous + "\n" + line;
        String[] lines = merged.split("\n");
        if (lines.length > MAX_RECENT_LINES) {
            StringBuilder out = new StringBuilder();
            for (int i = lines.length - MAX_RECENT_LINES; i < lines.length; i++) {
                if (out.length() > 0) out.append('\n');
                out.append(lines[i]);
            }
            merged = out.toString();
        }
        memoryOwner = evidenceOwner;
        memoryLast = line;
        memoryRecent = merged;
    }

    /**
     * Runs on the worker thread and shares the class lock with the memory methods. The apply call
     * writes to disk asynchronously.
     */
    private static synchronized void rememberRecent(SharedPreferences prefs, long evidenceOwner, String line) {
        // Lines accumulate per owner; a new owner starts a fresh list.
        String previous = prefs.getLong(KEY_RECENT_OWNER, Long.MIN_VALUE) == evidenceOwner
                ? prefs.getString(KEY_RECENT, "")
                : "";
        String merged = previous == null || previous.isEmpty() ? line : previous + "\n" + line;
        String[] lines = merged.split("\n");
        if (lines.length > MAX_RECENT_LINES) {
            StringBuilder out = new StringBuilder();
            for (int i = lines.length - MAX_RECENT_LINES; i < lines.length; i++) {
                if (out.length() > 0) out.append('\n');
                out.append(lines[i]);
            }
            merged = out.toString();
        }
        prefs.edit()
                .putLong(KEY_RECENT_OWNER, evidenceOwner)
                .putString(KEY_LAST, line)
                .putString(KEY_RECENT, merged)
                .apply();
    }

    private static String format(long now, long sessionId, long txId,
            String phase, String event, String detail) {
        // A new formatter is created per row because SimpleDateFormat instances are not
        // thread-safe. Only the time of day is kept, not the date.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(now));
        String safePhase = sanitize(phase, 16);
        String safeEvent = sanitize(event, 48);
        // Masking happens before truncation, so a digit run near the 220-character cut is still
        // masked.
        String safeDetail = sanitize(maskLongNumber(detail), 220);
        return time
                + " sid=" + sessionId
                + " tx=" + txId
                + " " + safePhase
                + " " + safeEvent
                + (safeDetail.isEmpty() ? "" : " | " + safeDetail);
    }

    private static String maskLongNumber(String value) {
        String safe = value == null ? "" : value;
        // Runs of 9–12 digits that have no digit on either side keep their first three and last
        // two digits, so 1234567890 becomes 123****90. Runs of 8 or fewer digits, and of 13 or
        // more, pass unchanged.
        return safe.replaceAll("(?<!\\d)(\\d{3})\\d{4,7}(\\d{2})(?!\\d)", "$1****$2");
    }

    private static String sanitize(String value, int maxLength) {
        String clean = value == null ? "" : value
                .replaceAll("[\\r\\n\\t]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // Line breaks and tabs collapse to single spaces before the hard cut, so a row always
        // stays on one line.
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static void append(Context context, String line) {
        try {
            File file = new File(context.getFilesDir(), "ussd-trace.txt");
            // Rotation reopens the file without append, which truncates it; a marker line is then
            // written first and no earlier content is kept.
            boolean rotate = file.exists() && file.length() >= MAX_FILE_BYTES;
            try (FileWriter writer = new FileWriter(file, !rotate)) {
                if (rotate) writer.write("--- trace rotated ---\n");
                writer.write(line);
                writer.write('\n');
            }
        } catch (Throwable ignored) {
            // Trace must never break the runtime path.
        }
    }
}
