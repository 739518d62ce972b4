package com.brilanor.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;

public class TransactionProcessorService extends Service {
    public static void kick(Context context) { }
    public static void kickAfterUssdCloses(Context context) { }
    public static void signalUssdController(Context context) { }
    public static void resumePreparedDial(Context context) { }
    public static void postAttentionNotification(Context context, String message) { }
    public static void preArmIncomingPayment(Context context, Transaction tx, Offer offer) { }
    public static void setMonitorRunning(boolean running) { }
    public static int repairQueueOwnership(Context context) { return 0; }
    public static boolean retryStalledCurrentRoute(Context context, long transactionId, String reason) { return false; }
    public static boolean prepareStalledRouteAfterCarrierClose(Context context, long transactionId, String reason) { return false; }
    public static void prepareFallbackAfterCarrierClose(Context context, long transactionId, String reason) { }
    public static boolean prepareHalfwayHangFallbackAfterCarrierClose(Context context, long transactionId, long offerId, int route, String reason) { return false; }
    public static void fallback(Context context, long transactionId, String reason) { }
    public static void fallbackAlreadyRecommended(Context context, long transactionId, long offerId, int route, String reason) { }

    @Override public IBinder onBind(Intent intent) { return null; }
}
