package com.brilanor.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.brilanor.stubs.carrier.Carrier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone app's USSD dialog window, as the accessibility framework shows it to
 * the bound accessibility services. One USSD call is one dialog; Phone opens it when the app
 * places a USSD call and the carrier's session gives each screen.
 *
 * <p>Contract for an accessibility service:
 * <ul>
 * <li>Package "com.android.phone" on every node and event. The window is an
 * AccessibilityWindowInfo of TYPE_APPLICATION, active and focused, with a new window id for each
 * dialog that appears. getRootInActiveWindow() returns its root, getWindows() lists it; once the
 * dialog has closed getRootInActiveWindow() is null and getWindows() is empty.</li>
 * <li>After a call is placed and after each Send, a "USSD code running…" progress window shows
 * first (class android.app.ProgressDialog; only the message node, no buttons), then the
 * carrier's answer replaces it after the carrier's response delay.</li>
 * <li>A screen that waits for a reply (menu or prompt), event class android.app.AlertDialog:
 * <pre>
 * android.widget.FrameLayout                        root
 *   android.widget.LinearLayout  android:id/contentPanel
 *     android.widget.TextView    android:id/message                  the carrier's text
 *     android.widget.EditText    com.android.phone:id/input_field    editable, focusable, "" at first
 *   android.widget.LinearLayout  android:id/buttonPanel
 *     android.widget.Button      android:id/button2   "Cancel"
 *     android.widget.Button      android:id/button1   "Send"
 * </pre></li>
 * <li>The final popup (the session has ended, the carrier's result or error, e.g. "Connection
 * problem or invalid MMI code." for a code it does not know) has the same tree without the
 * EditText, and one button android:id/button1 "OK".</li>
 * <li>As on a device, getChild() returns copies (snapshots) of the nodes; refresh() on one
 * reads the live window again (the EditText's text after ACTION_SET_TEXT) and returns false once
 * its window is gone.</li>
 * <li>Actions: ACTION_SET_TEXT with ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE on the EditText sets
 * the reply; a TYPE_VIEW_TEXT_CHANGED event follows. ACTION_FOCUS, ACTION_ACCESSIBILITY_FOCUS
 * and ACTION_CLICK on the EditText return true. ACTION_CLICK on a Button taps it: Send sends
 * the EditText's text to the carrier, Cancel ends the session and closes the dialog, OK closes
 * it; a TYPE_VIEW_CLICKED event with the button's text follows. performGlobalAction
 * (GLOBAL_ACTION_BACK) cancels the dialog. Actions on the nodes of a window that is gone
 * return false.</li>
 * <li>Events go to onAccessibilityEvent on the main looper, never inside performAction: for each
 * new window TYPE_WINDOW_STATE_CHANGED (class android.app.AlertDialog or
 * android.app.ProgressDialog, text = the message then the button labels, source = the root,
 * window id set); when the dialog closes, TYPE_WINDOWS_CHANGED.</li>
 * </ul>
 */
public final class UssdDialog {
    public static final String PACKAGE = "com.android.phone";
    public static final String MESSAGE_ID = "android:id/message";
    public static final String INPUT_ID = "com.android.phone:id/input_field";
    public static final String POSITIVE_ID = "android:id/button1";
    public static final String NEGATIVE_ID = "android:id/button2";
    static final String RUNNING = "USSD code running…";

    private static int nextWindowId = 1000;

    private final Phone phone;
    private final Carrier.Session session;
    private final List<AccessibilityNodeInfo> nodes = new ArrayList<>();
    private AccessibilityWindowInfo window;
    private AccessibilityNodeInfo root;
    private AccessibilityNodeInfo input;
    private String typed = "";
    private boolean running;
    private boolean closed;

    UssdDialog(Phone phone, Carrier.Session session) {
        this.phone = phone;
        this.session = session;
    }

    /** The text of the window showing now: the carrier's screen, or "USSD code running…". */
    public synchronized String text() { return running ? RUNNING : session.text(); }

    public synchronized boolean isOpen() { return !closed; }

    /** True while a menu or prompt with Send and Cancel shows. */
    public synchronized boolean awaitsReply() { return !closed && !running && session.awaitsReply(); }

    /** The root node of the window showing now, or null once closed. */
    public synchronized AccessibilityNodeInfo root() { return closed ? null : root; }

    public synchronized AccessibilityWindowInfo window() { return closed ? null : window; }

    /** Taps the button with this label ("Send", "Cancel", "OK") through ACTION_CLICK on its node. */
    public boolean tap(String label) {
        AccessibilityNodeInfo button = null;
        synchronized (this) {
            for (AccessibilityNodeInfo node : nodes) {
                if (node.isClickable() && label.equalsIgnoreCase(String.valueOf(node.getText()))) button = node;
            }
        }
        return button != null && button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /** Shows the running window, then the carrier's screen after its response delay. */
    void dialed() {
        showRunning();
        phone.main.postDelayed(this::showScreen, phone.carrier.responseDelayMs());
    }

    synchronized void cancel() {
        if (closed) return;
        session.cancel();
        close();
    }

    private synchronized void showRunning() {
        if (closed) return;
        running = true;
        build(false);
    }

    private synchronized void showScreen() {
        if (closed) return;
        running = false;
        typed = "";
        build(session.awaitsReply());
    }

    private void build(boolean reply) {
        retireNodes();
        window = window("Phone", new Rect(54, 820, 1026, 1480));
        root = node("android.widget.FrameLayout", null, null, new Rect(54, 820, 1026, 1480));
        shadowOf(window).setRoot(root);
        AccessibilityNodeInfo content = child(root, node("android.widget.LinearLayout", "android:id/contentPanel", null, new Rect(54, 820, 1026, 1320)));
        child(content, node("android.widget.TextView", MESSAGE_ID, text(), new Rect(102, 880, 978, 1180)));
        input = null;
        List<CharSequence> labels = new ArrayList<>();
        if (reply) {
            input = child(content, node("android.widget.EditText", INPUT_ID, "", new Rect(102, 1190, 978, 1310)));
            input.setEditable(true);
            input.setFocusable(true);
            input.setFocused(true);
            input.setClickable(true);
            AccessibilityNodeInfo field = input;
            shadowOf(field).setOnPerformActionListener((action, arguments) -> onInput(field, action, arguments));
        }
        if (!running) {
            AccessibilityNodeInfo buttons = child(root, node("android.widget.LinearLayout", "android:id/buttonPanel", null, new Rect(54, 1340, 1026, 1480)));
            if (reply) labels.add(button(buttons, NEGATIVE_ID, "Cancel", new Rect(560, 1360, 760, 1460)));
            labels.add(button(buttons, POSITIVE_ID, reply ? "Send" : "OK", new Rect(780, 1360, 978, 1460)));
        }
        AccessibilityEvent event = event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                running ? "android.app.ProgressDialog" : "android.app.AlertDialog", root);
        event.getText().add(text());
        event.getText().addAll(labels);
        phone.publish(root, window, event);
    }

    /** A new application window of the phone app, active and focused, with a window id of its own. */
    static synchronized AccessibilityWindowInfo window(String title, Rect bounds) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(nextWindowId++);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setActive(true);
        shadowOf(window).setFocused(true);
        shadowOf(window).setLayer(1);
        shadowOf(window).setTitle(title);
        shadowOf(window).setBoundsInScreen(bounds);
        return window;
    }

    private CharSequence button(AccessibilityNodeInfo parent, String id, String label, Rect bounds) {
        AccessibilityNodeInfo button = child(parent, node("android.widget.Button", id, label, bounds));
        button.setClickable(true);
        button.setFocusable(true);
        shadowOf(button).setOnPerformActionListener((action, arguments) -> onButton(button, label, action));
        return label;
    }

    private boolean onInput(AccessibilityNodeInfo field, int action, Bundle arguments) {
        AccessibilityEvent changed;
        synchronized (this) {
            if (closed || field != input) return false;
            if (action != AccessibilityNodeInfo.ACTION_SET_TEXT) {
                return action == AccessibilityNodeInfo.ACTION_FOCUS || action == AccessibilityNodeInfo.ACTION_CLICK
                        || action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS;
            }
            CharSequence value = arguments == null ? null
                    : arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
            String before = typed;
            typed = value == null ? "" : value.toString();
            field.setText(typed);
            changed = event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "android.widget.EditText", field);
            changed.getText().add(typed);
            changed.setBeforeText(before);
            changed.setFromIndex(0);
            changed.setRemovedCount(before.length());
            changed.setAddedCount(typed.length());
        }
        phone.dispatch(changed);
        return true;
    }

    private boolean onButton(AccessibilityNodeInfo button, String label, int action) {
        AccessibilityEvent clicked;
        synchronized (this) {
            if (closed || !nodes.contains(button) || action != AccessibilityNodeInfo.ACTION_CLICK) return false;
            clicked = event(AccessibilityEvent.TYPE_VIEW_CLICKED, "android.widget.Button", button);
            clicked.getText().add(label);
        }
        phone.dispatch(clicked);
        phone.main.post(() -> press(label));
        return true;
    }

    private synchronized void press(String label) {
        if (closed) return;
        if ("Send".equals(label)) {
            session.reply(typed);
            dialed();
        } else if ("Cancel".equals(label)) {
            cancel();
        } else {
            close();
        }
    }

    private void close() {
        closed = true;
        retireNodes();
        phone.closed(this, event(AccessibilityEvent.TYPE_WINDOWS_CHANGED, null, null));
    }

    private void retireNodes() { nodes.clear(); }

    /** The node of the window showing now that this node (or a copy of it) stands for, or null. */
    synchronized AccessibilityNodeInfo live(AccessibilityNodeInfo copy) {
        int index = closed ? -1 : nodes.indexOf(copy);
        return index < 0 ? null : nodes.get(index);
    }

    private AccessibilityNodeInfo node(String className, String viewId, CharSequence text, Rect bounds) {
        AccessibilityNodeInfo node = node(PACKAGE, window, className, viewId, text, bounds);
        nodes.add(node);
        return node;
    }

    /** An enabled node that the user sees, of this app's window. */
    static AccessibilityNodeInfo node(String packageName, AccessibilityWindowInfo window, String className,
            String viewId, CharSequence text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setClassName(className);
        node.setViewIdResourceName(viewId);
        node.setText(text);
        node.setEnabled(true);
        node.setVisibleToUser(true);
        node.setImportantForAccessibility(true);
        node.setBoundsInScreen(bounds);
        shadowOf(node).setAccessibilityWindowInfo(window);
        return node;
    }

    static AccessibilityNodeInfo child(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        shadowOf(parent).addChild(child);
        return child;
    }

    private AccessibilityEvent event(int type, String className, AccessibilityNodeInfo source) {
        return event(PACKAGE, window, type, className, source);
    }

    /** An event of this app's window, from this source node if any. */
    static AccessibilityEvent event(String packageName, AccessibilityWindowInfo window, int type, String className,
            AccessibilityNodeInfo source) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(packageName);
        event.setClassName(className);
        event.setEventTime(android.os.SystemClock.uptimeMillis());
        ShadowAccessibilityRecord record = Shadow.extract(event);
        if (source != null) record.setSourceNode(source);
        if (window != null) record.setWindowId(window.getId());
        return event;
    }
}
