package com.brilanor.app.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class UssdAccessibilityService extends AccessibilityService {
    public static boolean isControllerConnected() { return false; }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }
}
