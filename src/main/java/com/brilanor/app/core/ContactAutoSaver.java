package com.brilanor.app.core;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Saves M-Pesa payers as phone contacts when Client management turns auto-save on. The name is
 * saved as "<payer> BExpress", the form MpesaContactResolver strips back to the payer's name when
 * it resolves a masked number. A number that already belongs to a contact is left alone.
 */
public final class ContactAutoSaver {
    /**
     * One low-priority thread saves in arrival order, so a payer enqueued twice finds the first
     * save's contact and is saved once. When the queue is full the oldest waiting save is dropped.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(LongTermPerformancePolicy.CONTACT_SAVE_QUEUE_CAPACITY),
            runnable -> {
                Thread thread = new Thread(runnable, "BExpress-Contact-Save");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());

    private ContactAutoSaver() { }

    /**
     * Returns at once and never throws. Nothing is queued while auto-save is off, without both
     * contacts permissions, or without a full payer number. A payer without a name is saved under
     * the number.
     */
    public static void enqueue(Context context, MpesaParser.ParsedPayment payment) {
        try {
            if (context == null || payment == null) return;
            Context app = context.getApplicationContext();
            String number = PhoneNumbers.normalize(payment.number);
            if (number.isEmpty() || !new AppSettings(app).autoSaveMpesaContacts()
                    || app.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || app.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) return;
            String name = payment.name.trim();
            if (name.isEmpty() || "customer".equalsIgnoreCase(name)) name = number;
            String displayName = name + " BExpress";
            WORKER.execute(() -> save(app, number, displayName));
        } catch (Throwable ignored) {
            // Saving a contact is never allowed to interrupt payment intake.
        }
    }

    private static void save(Context app, String number, String displayName) {
        try {
            if (hasContact(app, number)) return;
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            batch.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build());
            batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, displayName)
                    .build());
            batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
            app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, batch);
        } catch (Throwable ignored) {
            // A failed save is dropped; the payment never depends on it.
        }
    }

    /**
     * Reads the same phone rows MpesaContactResolver reads and compares normalized numbers, so
     * "+254712345678" and "0712 345 678" count as one number.
     */
    private static boolean hasContact(Context app, String number) {
        try (Cursor cursor = app.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (number.equals(PhoneNumbers.normalize(cursor.getString(0)))) return true;
            }
        }
        return false;
    }
}
