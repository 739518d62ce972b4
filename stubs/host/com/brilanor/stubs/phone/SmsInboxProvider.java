/*
 * Keeps the SMS rows in an in-memory SQLite table that serves every query, insert, update and
 * delete, and unlike Android's SMS provider it checks no READ_SMS permission before reading.
 */
package com.brilanor.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's SMS content provider (authority "sms"), which Robolectric lacks: the
 * table of SMS with the columns apps read (_id, address, body, date, date_sent, read, seen, type,
 * sub_id), served at content://sms, content://sms/inbox (type 1) and content://sms/sent (type 2),
 * each with an optional /id. An insert notifies content://sms/inbox/id (or the box's own uri).
 */
public class SmsInboxProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " type INTEGER DEFAULT 1, sub_id INTEGER DEFAULT -1)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("sms", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A row inserted without a date keeps a null date here, whereas Android's SMS provider stamps
     * the current time when none is given.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = type(uri);
        if (type > 0) row.put(Telephony.Sms.TYPE, type);
        long id = db.insert("sms", null, row);
        Uri inserted = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("sms", values, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("sms", where(uri, selection), args(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Always null here, while Android's SMS provider names a MIME type for its sms uris.
     */
    @Override public String getType(Uri uri) { return null; }

    @Override public void shutdown() { db.close(); }

    private static int type(Uri uri) {
        List<String> path = uri.getPathSegments();
        String box = path.isEmpty() ? "" : path.get(0);
        return "inbox".equals(box) ? Telephony.Sms.MESSAGE_TYPE_INBOX : "sent".equals(box) ? Telephony.Sms.MESSAGE_TYPE_SENT : 0;
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /** The box's type and the row id (as parameters), then the caller's selection. */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("1");
        if (type(uri) > 0) where.append(" AND type=?");
        if (id(uri) != null) where.append(" AND _id=?");
        if (selection != null && !selection.trim().isEmpty()) where.append(" AND (").append(selection).append(')');
        return where.toString();
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (type(uri) > 0) args.add(String.valueOf(type(uri)));
        if (id(uri) != null) args.add(id(uri));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }
}
