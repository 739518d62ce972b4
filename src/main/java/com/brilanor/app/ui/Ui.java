/*
 * Static view factories and layout helpers for screens built in code, covering dp conversion,
 * text, buttons, edit fields, cards, rows, pages with a top bar, status badges and rounded
 * drawables. Every factory button records its style in BUTTON_STYLES, and lifting a finger on it
 * paints it as selected. At the same moment the activity's previously selected button is restored
 * from its recorded style. Both maps are weakly keyed so they do not keep views or activities
 * alive. keepAboveNavigationBar and edit work together to keep a focused field visible: window
 * insets become extra root padding, and the focused field is scrolled into view several times as
 * the keyboard and layout settle.
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.brilanor.app.model.TransactionStatus;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class Ui {
    /**
     * Style codes stored per button; STYLE_PRIMARY also serves as the default when a button has no
     * entry.
     */
    private static final int STYLE_PRIMARY = 1;
    private static final int STYLE_SECONDARY = 2;
    private static final int STYLE_DANGER = 3;

    private static final int SELECTED_BLUE = Color.rgb(25, 103, 210);
    /**
     * Weak keys let entries disappear once their buttons are garbage-collected.
     */
    private static final WeakHashMap<Button, Integer> BUTTON_STYLES = new WeakHashMap<>();
    /**
     * Holds at most one selected button per activity. The value is itself a WeakReference because
     * a strongly held button would keep its activity key reachable through its context and stop
     * the entry from being removed.
     */
    private static final WeakHashMap<Activity, WeakReference<Button>> ACTIVE_BUTTONS =
            new WeakHashMap<>();

    private Ui() { }

    public static int dp(Context c, int value) {
        // Rounds dp to pixels, so with density 2.75 a value of 16 gives 44 px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context c, String value, int sp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(Color.rgb(23, 33, 27));
        t.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(c, 2), dp(c, 2), dp(c, 2), dp(c, 2));
        return t;
    }

    public static Button button(Context c, String value) {
        Button b = new Button(c);
        b.setText(value);
        b.setTextSize(11);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setMaxLines(2);
        // Both minimum-size pairs are cleared so the exact sizes callers pass in layout params,
        // such as 36dp, are not overridden by theme minimums.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 7), dp(c, 5), dp(c, 7), dp(c, 5));
        b.setTextColor(Color.WHITE);
        b.setBackground(round(Color.rgb(11, 107, 58), dp(c, 8)));
        b.setStateListAnimator(null);
        // Every factory button is registered as primary here, and secondaryButton and dangerButton
        // overwrite that entry afterwards.
        registerSelectableButton(c, b, STYLE_PRIMARY);
        return b;
    }

    public static Button secondaryButton(Context c, String value) {
        Button b = button(c, value);
        b.setTextColor(Color.rgb(5, 91, 47));
        b.setBackground(round(Color.rgb(218, 240, 227), dp(c, 8),
                Color.rgb(190, 222, 203), dp(c, 1)));
        // Overwrites the primary style recorded in button() so that a later deselection restores
        // these colors.
        BUTTON_STYLES.put(b, STYLE_SECONDARY);
        return b;
    }

    public static Button dangerButton(Context c, String value) {
        Button b = button(c, value);
        b.setTextColor(Color.rgb(160, 25, 25));
        b.setBackground(round(Color.rgb(255, 235, 235), dp(c, 8),
                Color.rgb(236, 185, 185), dp(c, 1)));
        BUTTON_STYLES.put(b, STYLE_DANGER);
        return b;
    }

    private static void registerSelectableButton(Context c, Button button, int style) {
        BUTTON_STYLES.put(button, style);
        // Returning false leaves normal press and click handling intact. The check is made on any
        // ACTION_UP of an enabled button, even if the finger slid off it first.
        button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && view.isEnabled()) {
                markSelected(button);
            }
            return false;
        });
    }

    /**
     * When the context does not resolve to an Activity, the button still turns blue but is not
     * tracked, and no earlier button is restored.
     */
    public static void markSelected(Button button) {
        if (button == null) return;
        Activity activity = findActivity(button.getContext());
        if (activity != null) {
            WeakReference<Button> oldRef = ACTIVE_BUTTONS.get(activity);
            Button old = oldRef == null ? null : oldRef.get();
            // The old != button check stops a repeat tap from restoring the same button just
            // before it is repainted as selected.
            if (old != null && old != button) {
                restoreButtonStyle(old);
            }
            ACTIVE_BUTTONS.put(activity, new WeakReference<>(button));
        }
        button.setTextColor(Color.WHITE);
        button.setBackground(round(SELECTED_BLUE, dp(button.getContext(), 8),
                Color.rgb(15, 79, 170), dp(button.getContext(), 1)));
    }

    /**
     * These colors repeat the ones in the button factories and have to be kept in step with them;
     * buttons with no recorded style fall back to primary.
     */
    private static void restoreButtonStyle(Button button) {
        Integer style = BUTTON_STYLES.get(button);
        if (style == null) style = STYLE_PRIMARY;
        if (style == STYLE_SECONDARY) {
            button.setTextColor(Color.rgb(5, 91, 47));
            button.setBackground(round(Color.rgb(218, 240, 227), dp(button.getContext(), 8),
                    Color.rgb(190, 222, 203), dp(button.getContext(), 1)));
        } else if (style == STYLE_DANGER) {
            button.setTextColor(Color.rgb(160, 25, 25));
            button.setBackground(round(Color.rgb(255, 235, 235), dp(button.getContext(), 8),
                    Color.rgb(236, 185, 185), dp(button.getContext(), 1)));
        } else {
            button.setTextColor(Color.WHITE);
            button.setBackground(round(Color.rgb(11, 107, 58), dp(button.getContext(), 8)));
        }
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        // Unwraps ContextWrapper layers, so a theme wrapper around an Activity still resolves to
        // that Activity, while an application context yields null.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    public static EditText edit(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(14);
        e.setSingleLine(true);
        e.setPadding(dp(c, 10), dp(c, 7), dp(c, 10), dp(c, 7));
        e.setBackground(round(Color.WHITE, dp(c, 8), Color.rgb(205, 216, 209),
                dp(c, 1)));
        // On gaining focus, the field is revealed three times at 90, 280 and 520 ms so it is
        // checked again while the keyboard animates in and the layout resizes.
        e.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) return;
            view.postDelayed(() -> revealFocusedField(view), 90L);
            view.postDelayed(() -> revealFocusedField(view), 280L);
            view.postDelayed(() -> revealFocusedField(view), 520L);
        });
        return e;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 9), dp(c, 7), dp(c, 9), dp(c, 7));
        l.setBackground(round(Color.WHITE, dp(c, 10), Color.rgb(224, 230, 226), dp(c, 1)));
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static View space(Context c, int weight) {
        Space s = new Space(c);
        // Zero width plus weight makes the space absorb leftover room in a horizontal row, pushing
        // its neighbors apart; its height is 1 px.
        s.setLayoutParams(new LinearLayout.LayoutParams(0, 1, weight));
        return s;
    }

    /**
     * Sets the activity's content to a settings-style page: the top bar with this title above a
     * scrolling column, which is returned for the page's own views.
     */
    public static LinearLayout scrollingPage(Activity a, String title) {
        // keepAboveNavigationBar records the root's padding at this point, so padding has to be
        // set before this call for it to be kept under the insets.
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6); keepAboveNavigationBar(root);
        root.addView(topBar(a, title), new LinearLayout.LayoutParams(-1, dp(a, 48)));
        ScrollView sv = new ScrollView(a); sv.setFillViewport(true);
        LinearLayout body = new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(a, 10), 0, dp(a, 10), dp(a, 18));
        // Height 0 with weight 1 gives the scroll view all space below the 48dp bar, and
        // fillViewport stretches a short body to that height.
        sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1)); a.setContentView(root);
        return body;
    }

    public static LinearLayout topBar(Activity a, String title) {
        LinearLayout bar = row(a);
        bar.setPadding(dp(a, 7), dp(a, 3), dp(a, 7), dp(a, 3));
        Button back = secondaryButton(a, "‹");
        back.setTextSize(21);
        // The back arrow behaves exactly like the system back action.
        back.setOnClickListener(v -> a.onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(dp(a, 40), dp(a, 38)));
        TextView t = text(a, title, 17, true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(a, 38), 1);
        p.setMargins(dp(a, 7), 0, 0, 0);
        bar.addView(t, p);
        return bar;
    }

    public static TextView status(Context c, TransactionStatus s) {
        TextView t = text(c, s.label, 10, true);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 7), dp(c, 3), dp(c, 7), dp(c, 3));
        // A 50dp corner radius on a badge this short rounds it into a pill shape.
        t.setBackground(round(statusColor(s), dp(c, 50)));
        return t;
    }

    /**
     * Any status not listed here gets the default color.
     */
    public static int statusColor(TransactionStatus s) {
        switch (s) {
            case SUCCESS: return Color.rgb(22, 132, 71);
            case PROCESSING: return Color.rgb(21, 101, 192);
            case SUBMITTED: return Color.rgb(0, 121, 107);
            case QUEUED: return Color.rgb(106, 27, 154);
            case RETRY_WAIT: return Color.rgb(214, 139, 0);
            case FAILED: return Color.rgb(198, 40, 40);
            case INVALID: return Color.rgb(173, 20, 87);
            case ERROR: return Color.rgb(183, 28, 28);
            case UNMATCHED: return Color.rgb(239, 108, 0);
            case ALREADY_RECOMMENDED: return Color.rgb(0, 131, 143);
            case NO_OFFER: return Color.rgb(93, 64, 55);
            case BLOCKED: return Color.rgb(120, 20, 20);
            default: return Color.rgb(84, 110, 122);
        }
    }

    public static GradientDrawable round(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    public static GradientDrawable round(int color, int radius, int stroke, int strokeWidth) {
        GradientDrawable d = round(color, radius);
        // GradientDrawable.setStroke takes width before color, the reverse of this method's
        // (stroke, strokeWidth) parameter order.
        d.setStroke(strokeWidth, stroke);
        return d;
    }

    /**
     * Margins are given in dp. If the view lacks LinearLayout params, new full-width, wrap-height
     * params replace whatever it had, so sizes must be set afterwards.
     */
    public static void addMargin(View v, int l, int t, int r, int b) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        LinearLayout.LayoutParams p = params instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) params
                : new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(dp(v.getContext(), l), dp(v.getContext(), t),
                dp(v.getContext(), r), dp(v.getContext(), b));
        v.setLayoutParams(p);
    }

    public static void keepAboveNavigationBar(View root) {
        Activity activity = findActivity(root.getContext());
        if (activity != null) {
            // Resize the window when the keyboard opens.
            activity.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The original padding is captured once so each inset callback adds insets to it instead
        // of piling them up.
        final int left = root.getPaddingLeft();
        final int top = root.getPaddingTop();
        final int right = root.getPaddingRight();
        final int bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int topInset = 0;
            int bottomInset = 0;
            // From API 30, the top comes from the status bar. The bottom is the larger of the
            // navigation bar and the part of the keyboard that actually overlaps this view. Older
            // releases use the combined system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                topInset = insets.getInsets(
                        WindowInsets.Type.statusBars()).top;
                int systemBottom = insets.getInsets(
                        WindowInsets.Type.navigationBars()).bottom;
                int measuredIme = insets.isVisible(WindowInsets.Type.ime())
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                bottomInset = Math.max(systemBottom,
                        overlappingImeHeight(activity, v, measuredIme));
            } else {
                topInset = insets.getSystemWindowInsetTop();
                bottomInset = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(left, top + topInset, right, bottom + bottomInset);

            // Reveal the focused field once the new insets are applied.
            View focused = v.findFocus();
            if (focused != null) {
                focused.post(() -> revealFocusedField(focused));
                focused.postDelayed(() -> revealFocusedField(focused), 180L);
            }
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        root.requestApplyInsets();
        // The posted request runs again after the next layout pass, for the case where the view
        // was not yet attached when the first request was made.
        root.post(root::requestApplyInsets);
    }

    /**
     * Returns how much of the keyboard covers the view. For example, screen bottom 2400 and
     * keyboard 900 put the keyboard top at 1500, and a view ending at 2300 gives 800, clamped to 0
     * to 900. Any failure returns the full keyboard height.
     */
    private static int overlappingImeHeight(Activity activity, View view,
                                            int measuredImeHeight) {
        if (activity == null || measuredImeHeight <= 0) return 0;
        try {
            int screenBottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                screenBottom = activity.getWindowManager().getCurrentWindowMetrics()
                        .getBounds()
                        .bottom;
            } else {
                screenBottom = view.getResources().getDisplayMetrics().heightPixels;
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int viewBottom = location[1] + view.getHeight();
            int imeTop = screenBottom - measuredImeHeight;
            return Math.max(0, Math.min(measuredImeHeight, viewBottom - imeTop));
        } catch (Throwable ignored) {
            return measuredImeHeight;
        }
    }

    private static void revealFocusedField(View view) {
        // Delayed calls can arrive after focus has moved on, so they stop unless this view is
        // still focused.
        if (view == null || !view.isFocused()) return;
        ScrollView scroll = null;
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) {
                scroll = (ScrollView) parent;
                break;
            }
            parent = parent.getParent();
        }
        Rect visible = new Rect();
        view.getDrawingRect(visible);
        // Also bring into view some of the content below the field.
        visible.bottom += dp(view.getContext(), 72);
        view.requestRectangleOnScreen(visible, true);
        if (scroll == null) return;
        // Keep content scrollable behind the padding created by the IME.
        scroll.setClipToPadding(false);
        Rect target = new Rect();
        view.getDrawingRect(target);
        scroll.offsetDescendantRectToMyCoords(view, target);
        int top = scroll.getScrollY();
        int bottom = top + scroll.getHeight() - scroll.getPaddingBottom();
        int guard = dp(view.getContext(), 28);
        // The visible area ends at the bottom padding. At 1 dp per px, with scrollY 0, height 1000
        // and padding 400, a field ending at 700 needs 728 > 600, so it scrolls to 128.
        if (target.bottom + guard > bottom) {
            scroll.smoothScrollTo(0, target.bottom + guard
                    - (scroll.getHeight() - scroll.getPaddingBottom()));
        } else if (target.top - guard < top) {
            // A field above the visible top is scrolled to sit 28dp below the top, and the target
            // is never negative.
            scroll.smoothScrollTo(0, Math.max(0, target.top - guard));
        }
    }
}
