/*
 * Fans out one data-change signal in three steps: a broadcast, an account upload request, then a
 * remote state publish. Each step has its own guard, so a failure in one never stops the later
 * ones.
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.Intent;

public final class AppEvents {
    public static final String ACTION_DATA_CHANGED = "com.brilanor.app.DATA_CHANGED";

    private AppEvents() {}

    public static void notifyChanged(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        try {
            // setPackage limits delivery to receivers inside this app's own package.
            app.sendBroadcast(new Intent(ACTION_DATA_CHANGED).setPackage(app.getPackageName()));
        } catch (Throwable ignored) {
        }
        try {
            AccountSyncManager.scheduleUpload(app);
        } catch (Throwable ignored) {
        }
        try {
            RemoteControlManager.requestStatePublish(app);
        } catch (Throwable ignored) {
        }
    }
}
