package com.brilanor.app.core;

import android.content.Context;

public final class ContactAutoSaver {
    private ContactAutoSaver() { }

    public static void enqueue(Context context, MpesaParser.ParsedPayment payment) { }
}
