/*
 * Runs maintenance asynchronously when it is due and reschedules the alarm on every delivery,
 * whether or not maintenance actually ran.
 */
package com.brilanor.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilanor.app.core.MidnightMaintenance;
import com.brilanor.app.core.MidnightScheduler;

/** Runs the scheduled maintenance task and reschedules the alarm. */
public class MidnightCleanupReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { MidnightMaintenance.runIfDueAsync(context); MidnightScheduler.schedule(context); }
}
