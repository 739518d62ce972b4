package com.brilanor.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * does not have. It keeps inserted raw contacts and data rows in memory and answers the phone
 * query (Phone.CONTENT_URI): one row per phone number, named by its raw contact's structured
 * name. A test registers it with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStandIn extends ContentProvider {
    private int rawContacts;
    private final List<ContentValues> data = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(RawContacts.CONTENT_URI)) {
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI, ++rawContacts);
        }
        if (!uri.equals(Data.CONTENT_URI)) throw new IllegalArgumentException("Unsupported " + uri);
        data.add(new ContentValues(values));
        return ContentUris.withAppendedId(Data.CONTENT_URI, data.size());
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                               String[] selectionArgs, String sortOrder) {
        // Unlike the real contacts provider, this stub ignores selection, selectionArgs and
        // sortOrder: every phone row is returned in insertion order.
        if (!uri.equals(Phone.CONTENT_URI)) throw new IllegalArgumentException("Unsupported " + uri);
        String[] columns = projection != null ? projection
                : new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues phone : data) {
            if (!Phone.CONTENT_ITEM_TYPE.equals(phone.getAsString(Data.MIMETYPE))) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = Phone.DISPLAY_NAME.equals(columns[i])
                        ? nameOf(phone.getAsLong(Data.RAW_CONTACT_ID)) : phone.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private String nameOf(Long rawContactId) {
        for (ContentValues row : data) {
            if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
                    && rawContactId != null && rawContactId.equals(row.getAsLong(Data.RAW_CONTACT_ID))) {
                return row.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return null;
    }

    /**
     * The real provider returns MIME types for its URIs; this stub always returns null.
     */
    @Override public String getType(Uri uri) { return null; }

    /**
     * delete and update change nothing here and report zero rows, whereas the real provider
     * removes or edits the matching rows.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }
}
