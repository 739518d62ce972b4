/*
 * Both record overloads end in the message overload, which normalizes the text, overwrites the
 * single stored message and time, logs it and appends a timestamped line; clear wipes only the
 * preferences, never the file.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a short trace of calibration failures: the last message and its time in preferences,
 * the log, and an appended line in a private file.
 */
public final class CalibrationDiagnostics {
    private static final String TAG = "BingwaCalibration";
    private static final String PREFS = "calibration_diagnostics";
    private static final String KEY_MESSAGE = "last_message";
    private static final String KEY_TIME = "last_time";

    private CalibrationDiagnostics() {}

    public static void clear(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    public static void record(Context context, String stage, Throwable error) {
        // Example: stage "load" with an IOException whose message is " disk " gives "load —
        // IOException: disk"; a null error gives "load — Unknown error".
        String message = stage + " — " + (error == null ? "Unknown error"
                : error.getClass().getSimpleName() + (error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? "" : ": " + error.getMessage().trim()));
        record(context, message);
        // A second log entry, this one with the stack trace.
        Log.e(TAG, stage, error);
    }

    public static void record(Context context, String message) {
        // Whitespace runs, newlines included, collapse to single spaces, so each record stays one
        // line in the file; text longer than 900 characters is cut to the first 900.
        String safeMessage = message == null ? "Unknown calibration error" : message.replaceAll("\\s+", " ").trim();
        if (safeMessage.length() > 900) safeMessage = safeMessage.substring(0, 900);
        long now = System.currentTimeMillis();
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MESSAGE, safeMessage)
                .putLong(KEY_TIME, now)
                .apply();
        Log.e(TAG, safeMessage);
        appendFile(context, now, safeMessage);
    }

    public static String lastMessage(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MESSAGE, "");
    }

    public static long lastTime(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_TIME, 0L);
    }

    private static void appendFile(Context context, long now, String message) {
        try {
            // The file lives in app-private storage and is opened in append mode, so it only grows
            // here.
            File file = new File(context.getFilesDir(), "calibration-errors.txt");
            try (FileWriter writer = new FileWriter(file, true)) {
                // The timestamp uses the device's default time zone and US-locale digits.
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
                writer.write(stamp + "  " + message + "\n");
            }
        } catch (Exception ignored) {}
    }
}
