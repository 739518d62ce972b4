package com.brilanor.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

/**
 * Stand-in for a voice call that the app places (a tel: number that is not a USSD code) and the
 * phone app's in-call window, as the accessibility framework shows it to the bound services.
 * Phone opens it; the callee answers after RING_MS on the main looper's clock unless the test
 * keeps calls unanswered (Phone.setCallsAnswered).
 *
 * <p>Contract for an accessibility service:
 * <ul>
 * <li>Package "com.android.dialer" on every node and event; one AccessibilityWindowInfo of
 * TYPE_APPLICATION, active and focused, for the whole call.</li>
 * <li>The tree:
 * <pre>
 * android.widget.FrameLayout                            root
 *   android.widget.TextView    com.android.dialer:id/number     the number called
 *   android.widget.Chronometer com.android.dialer:id/timer      "0:00", "0:01", ... once answered
 *   android.widget.ImageButton com.android.dialer:id/end_call   content description "End call"
 * </pre></li>
 * <li>Events go to onAccessibilityEvent on the main looper: TYPE_WINDOW_STATE_CHANGED when the
 * window shows, TYPE_WINDOW_CONTENT_CHANGED when the call is answered and at each second of its
 * timer, TYPE_WINDOWS_CHANGED when it closes.</li>
 * <li>ACTION_CLICK on End call, or TelecomManager.endCall, ends the call and closes the window.
 * TelecomManager.isInCall is true from the dial until the call ends.</li>
 * </ul>
 */
public final class VoiceCall {
    public static final String PACKAGE = "com.android.dialer";
    static final long RING_MS = 4000L;

    private final Phone phone;
    private final String number;
    private final int slot;
    private final AccessibilityWindowInfo window = UssdDialog.window("Call", new Rect(0, 0, 1080, 2340));
    private int seconds = -1;
    private boolean ended;

    VoiceCall(Phone phone, String number, int slot) {
        this.phone = phone;
        this.number = number;
        this.slot = slot;
    }

    public String number() { return number; }

    public int slot() { return slot; }

    public synchronized boolean answered() { return seconds >= 0; }

    public synchronized boolean ended() { return ended; }

    /** Shows the ringing window; the callee answers after the ring unless calls go unanswered. */
    void dialed() {
        show(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        phone.main.postDelayed(this::tick, RING_MS);
    }

    /** Answers the call (the first tick) or moves its timer on by a second. */
    private void tick() {
        synchronized (this) {
            if (ended || seconds < 0 && !phone.callsAnswered) return;
            seconds++;
        }
        show(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        phone.main.postDelayed(this::tick, 1000L);
    }

    /** Hangs up: true when the call was still live. */
    boolean end() {
        synchronized (this) {
            if (ended) return false;
            ended = true;
        }
        phone.callEnded(UssdDialog.event(PACKAGE, window, AccessibilityEvent.TYPE_WINDOWS_CHANGED, null, null));
        return true;
    }

    private void show(int type) {
        AccessibilityNodeInfo root;
        synchronized (this) {
            if (ended) return;
            root = node("android.widget.FrameLayout", null, null, new Rect(0, 0, 1080, 2340));
            UssdDialog.child(root, node("android.widget.TextView", PACKAGE + ":id/number", number,
                    new Rect(90, 300, 990, 420)));
            if (seconds >= 0) {
                UssdDialog.child(root, node("android.widget.Chronometer", PACKAGE + ":id/timer",
                        seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, new Rect(90, 440, 990, 520)));
            }
            AccessibilityNodeInfo button = UssdDialog.child(root, node("android.widget.ImageButton",
                    PACKAGE + ":id/end_call", null, new Rect(440, 1900, 640, 2100)));
            button.setContentDescription("End call");
            button.setClickable(true);
            button.setFocusable(true);
            shadowOf(button).setOnPerformActionListener((action, arguments) ->
                    action == AccessibilityNodeInfo.ACTION_CLICK && end());
            shadowOf(window).setRoot(root);
        }
        AccessibilityEvent event = UssdDialog.event(PACKAGE, window, type, "android.app.Activity", root);
        event.getText().add(number);
        phone.publish(root, window, event);
    }

    private AccessibilityNodeInfo node(String className, String viewId, CharSequence text, Rect bounds) {
        return UssdDialog.node(PACKAGE, window, className, viewId, text, bounds);
    }
}
