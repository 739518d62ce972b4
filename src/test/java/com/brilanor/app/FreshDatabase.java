package com.brilanor.app;

import android.content.Context;

import com.brilanor.app.data.AppDatabase;

import java.lang.reflect.Field;

/**
 * AppDatabase keeps one instance per process, and Robolectric gives each test a new data
 * directory: drops the instance left by an earlier test and the file the application opened.
 */
public final class FreshDatabase {
    private FreshDatabase() { }

    public static void reset(Context context) throws Exception {
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppDatabase previous = (AppDatabase) field.get(null);
        if (previous != null) previous.close();
        field.set(null, null);
        context.deleteDatabase("bingwa_express.db");
    }
}
