package com.brilanor.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.brilanor.app.service.TransactionProcessorService;

public final class UssdWakeActivity extends Activity {
    public static final String EXTRA_SESSION_ID = "wake_session_id";

    public static void request(Context context) {
        request(context, 0L);
    }

    public static void request(Context context, long sessionId) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, UssdWakeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // A session id of zero or below means no session; the extra is then left out.
            if (sessionId > 0L) {
                intent.putExtra(EXTRA_SESSION_ID, sessionId);
            }
            // Launching from the application context needs FLAG_ACTIVITY_NEW_TASK, which is always
            // set above.
            context.getApplicationContext().startActivity(intent);
        } catch (Throwable ignored) {
            // Launch failures are ignored.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Not touchable and not focusable, so the blank window never takes input from whatever is
        // underneath.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // An empty view: this Activity only wakes the device briefly.
        setContentView(new View(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent launchIntent = getIntent();
        final long expectedSessionId = launchIntent == null ? 0L
                : launchIntent.getLongExtra(EXTRA_SESSION_ID, 0L);
        // Only launches with a session resume a prepared dial; plain wake requests skip it.
        if (expectedSessionId > 0L) {
            TransactionProcessorService.resumePreparedDial(this);
        }
        // Ask the processing component to run now, then finish without animation.
        final Intent processNow = new Intent(
                "com.brilanor.app.PROCESS_USSD_NOW")
                .setPackage(getPackageName());
        if (expectedSessionId > 0L) {
            processNow.putExtra(
                    "process_session_id",
                    expectedSessionId);
        }
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(processNow);
        // Finishing waits for the next animation frame, so the window gets at least one frame on
        // screen before it closes.
        getWindow().getDecorView().postOnAnimation(() -> {
            finish();
            overridePendingTransition(0, 0);
        });
    }
}
