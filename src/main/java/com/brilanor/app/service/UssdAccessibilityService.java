package com.brilanor.app.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class UssdAccessibilityService extends AccessibilityService {
    /** True while the system has this service bound: the USSD controller is there to walk menus. */
    private static volatile boolean controllerConnected;

    public static boolean isControllerConnected() { return controllerConnected; }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        controllerConnected = true;
    }

    @Override public boolean onUnbind(Intent intent) {
        controllerConnected = false;
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        controllerConnected = false;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }
}
