package com.brilanor.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class SubscriptionPaymentService extends Service {
    public static void start(Context context, String plan, int sim, String ussd, String paymentId) { }

    @Override public IBinder onBind(Intent intent) { return null; }
}
