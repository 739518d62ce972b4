/*
 * Builds and shows a modal dialog describing one transaction, laid out entirely in code with the
 * Ui helpers. The dialog shows the amount and status badge, the customer, the received time, phone
 * numbers with copy buttons, the stored incoming and outgoing carrier texts, a result reason and
 * any scheduled automatic retry. show assembles a scrolling vertical body first, then wraps it in
 * an AlertDialog, and only afterwards wires the Retry and Delete handlers, because those handlers
 * dismiss that dialog. Each action asks for confirmation in a second dialog, calls
 * TransactionEngine, shows a toast and runs the optional refresh callback so the caller can
 * reload. Small helpers turn blank strings into placeholders.
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanor.app.core.SilentToast;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;
import com.brilanor.app.model.TransactionStatus;

import java.util.Locale;

public final class TransactionDetailDialog {
    /**
     * Only static members are used, so instances are never created.
     */
    private TransactionDetailDialog() {
    }

    /**
     * Expects tx.payerNumber and tx.recipientNumber to be non-null, because the sender-row check
     * calls isEmpty on them directly; refresh may be null and is then skipped.
     */
    public static void show(Activity activity, Transaction tx, AppDatabase db, Runnable refresh) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), Ui.dp(activity, 10));
        scroll.addView(body);

        LinearLayout top = Ui.row(activity);
        // Width 0 with weight 1 lets the amount take whatever space the status badge, sized to its
        // content by -2 (WRAP_CONTENT), leaves over.
        top.addView(Ui.text(activity, "KSh " + money(tx.amount), 17, true),
                new LinearLayout.LayoutParams(0, Ui.dp(activity, 40), 1));
        top.addView(Ui.status(activity, tx.status), new LinearLayout.LayoutParams(-2, Ui.dp(activity, 30)));
        body.addView(top);

        addLabel(body, "Customer");
        body.addView(value(activity, safeName(tx.payerName)));

        addLabel(body, "Transaction received");
        body.addView(value(activity, TimeUtils.displayWithRelative(tx.createdAt)));

        addLabel(body, "Customer phone number");
        LinearLayout numberRow = Ui.row(activity);
        // The recipient number wins when it has non-blank text; otherwise the trimmed payer number
        // is used, and both null gives "", which shows "Not available" and disables Copy.
        String number = firstNonEmpty(tx.recipientNumber, tx.payerNumber);
        TextView numberText = value(activity, number.isEmpty() ? "Not available" : number);
        numberText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        numberRow.addView(numberText, new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 1));
        Button copy = Ui.secondaryButton(activity, "Copy");
        copy.setEnabled(!number.isEmpty());
        // The lambda captures the trimmed number computed above, not the raw field.
        copy.setOnClickListener(view -> copy(activity, number));
        numberRow.addView(copy, new LinearLayout.LayoutParams(Ui.dp(activity, 76), Ui.dp(activity, 36)));
        body.addView(numberRow);

        // The sender gets its own row only when both numbers are present and differ. The
        // comparison uses the untrimmed fields, so values that differ only by surrounding spaces
        // still count as different.
        if (!tx.payerNumber.isEmpty() && !tx.recipientNumber.isEmpty()
                && !tx.payerNumber.equals(tx.recipientNumber)) {
            addLabel(body, "M-Pesa sender number");
            LinearLayout payerRow = Ui.row(activity);
            TextView payerText = value(activity, tx.payerNumber);
            payerText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            payerRow.addView(payerText, new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 1));
            Button copyPayer = Ui.secondaryButton(activity, "Copy");
            copyPayer.setOnClickListener(view -> copy(activity, tx.payerNumber));
            payerRow.addView(copyPayer, new LinearLayout.LayoutParams(Ui.dp(activity, 76), Ui.dp(activity, 36)));
            body.addView(payerRow);
        }

        addLabel(body, "M-Pesa message received");
        body.addView(messageBox(activity, orFallback(tx.mpesaMessage, "M-Pesa message not stored.")));

        addLabel(body, tx.status == TransactionStatus.ERROR
                ? "Safaricom / USSD error message"
                : "Safaricom purchase confirmation");
        // The fallback text follows the status: SUBMITTED means still waiting, ERROR means no
        // carrier text was kept, and every other status gets the generic not-yet-received text.
        String confirmFallback = tx.status == TransactionStatus.SUBMITTED
                ? "Waiting for Safaricom popup result."
                : tx.status == TransactionStatus.ERROR
                ? "Safaricom returned an error, but the carrier text was not available."
                : "Confirmation has not been received yet.";
        body.addView(messageBox(activity, orFallback(tx.confirmationMessage, confirmFallback)));

        addLabel(body, "Transaction result / reason");
        String reason = tx.reason;
        // A blank reason is replaced by a status-dependent default; a non-blank reason is shown
        // untrimmed.
        if (reason == null || reason.trim().isEmpty()) {
            if (tx.status == TransactionStatus.SUCCESS) {
                reason = "Purchase confirmed successfully.";
            } else {
                reason = "No additional reason recorded.";
            }
        }
        body.addView(messageBox(activity, reason));

        // Shown only for RETRY_WAIT with a positive processAfter, which is formatted as a
        // timestamp in the same way as createdAt.
        if (tx.status == TransactionStatus.RETRY_WAIT && tx.processAfter > 0L) {
            addLabel(body, "Automatic retry");
            body.addView(value(activity, "Attempt " + tx.failureRetryCount
                    + " is scheduled " + TimeUtils.displayWithRelative(tx.processAfter)));
        }

        LinearLayout actionRow = Ui.row(activity);
        // actionRow has no layout params yet, so addMargin creates full-width, wrap-height params
        // with a 12dp top margin, and body.addView below keeps them.
        Ui.addMargin(actionRow, 0, 12, 0, 0);
        Button retry;
        // Without a retry button, retry stays null, and that null is checked before any click
        // handler is attached.
        if (TransactionEngine.canRetry(tx)) {
            retry = Ui.secondaryButton(activity, "↻ Retry");
            retry.setContentDescription("Retry this transaction");
            actionRow.addView(retry, new LinearLayout.LayoutParams(0, Ui.dp(activity, 40), 1));
        } else {
            retry = null;
        }

        Button delete = Ui.dangerButton(activity, "✕ Delete");
        delete.setContentDescription("Delete this transaction");
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                0, Ui.dp(activity, 40), 1);
        // The 6dp gap is added only when the retry button sits to the left; otherwise Delete fills
        // the row alone.
        if (actionRow.getChildCount() > 0) {
            deleteParams.setMargins(Ui.dp(activity, 6), 0, 0, 0);
        }
        actionRow.addView(delete, deleteParams);
        body.addView(actionRow);

        // The dialog is created before the action handlers because both handlers dismiss it. A
        // null listener on Close just dismisses.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(safeName(tx.payerName) + " — KSh " + money(tx.amount))
                .setView(scroll)
                .setPositiveButton("Close", null)
                .create();

        if (retry != null) {
            retry.setOnClickListener(view -> new AlertDialog.Builder(activity)
                    .setTitle("Retry transaction?")
                    .setMessage("Retry only after confirming Safaricom did not already complete "
                            + "the purchase. If the app is OFF, switch it ON first. Safe "
                            + "pre-submission Pending items auto-return immediately while ON; "
                            + "safety-review Pending items still need an individual Retry.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Retry", (innerDialog, which) -> {
                        // retryTransaction returns the text for the toast, and the detail dialog
                        // closes whatever that result is.
                        String result = TransactionEngine.retryTransaction(activity, tx);
                        dialog.dismiss();
                        SilentToast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        if (refresh != null) refresh.run();
                    })
                    .show());
        }

        delete.setOnClickListener(view -> new AlertDialog.Builder(activity)
                .setTitle("Delete transaction?")
                .setMessage("This permanently deletes this transaction from the app history. "
                        + "It will not reappear. This action cannot be undone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (innerDialog, which) -> {
                    // A false result leaves the detail dialog open and skips refresh, because
                    // nothing was deleted.
                    if (TransactionEngine.deleteTransaction(activity, tx.id)) {
                        dialog.dismiss();
                        SilentToast.makeText(activity,
                                "Transaction permanently deleted", Toast.LENGTH_SHORT).show();
                        if (refresh != null) refresh.run();
                    } else {
                        SilentToast.makeText(activity,
                                "Transaction was already removed", Toast.LENGTH_LONG).show();
                    }
                })
                .show());

        // Shown only after both handlers are wired, so the buttons are live from the first frame.
        dialog.show();
    }

    /**
     * Adds a small bold caption across the full width, with 9dp above and 2dp below, to separate
     * the sections.
     */
    private static void addLabel(LinearLayout body, String label) {
        TextView text = Ui.text(body.getContext(), label, 11, true);
        text.setTextColor(0xFF52635A);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, Ui.dp(body.getContext(), 9), 0, Ui.dp(body.getContext(), 2));
        body.addView(text, params);
    }

    /**
     * Single-line values are centered vertically so they line up inside the fixed 42dp rows next
     * to the Copy buttons.
     */
    private static TextView value(Context context, String text) {
        TextView view = Ui.text(context, text, 13, true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Long carrier texts are selectable so parts of them can be copied, and they start at the
     * top-left inside a rounded, bordered box.
     */
    private static TextView messageBox(Context context, String text) {
        TextView view = Ui.text(context, text, 12, false);
        view.setTextIsSelectable(true);
        view.setGravity(Gravity.TOP | Gravity.START);
        view.setPadding(Ui.dp(context, 9), Ui.dp(context, 8),
                Ui.dp(context, 9), Ui.dp(context, 8));
        view.setBackground(Ui.round(0xFFF4F7F5, Ui.dp(context, 8),
                0xFFD7E0DA, Ui.dp(context, 1)));
        return view;
    }

    private static void copy(Context context, String text) {
        // Null or empty text is ignored without a toast.
        if (text == null || text.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Customer phone number", text));
        }
        SilentToast.makeText(context, "Phone number copied", Toast.LENGTH_SHORT).show();
    }

    private static String safeName(String value) {
        // Trims the name; null or whitespace-only falls back to "Customer".
        return value == null || value.trim().isEmpty() ? "Customer" : value.trim();
    }

    private static String firstNonEmpty(String first, String second) {
        if (first != null && !first.trim().isEmpty()) return first.trim();
        // The second value is returned trimmed even when blank, so the result can be "" but never
        // null.
        return second == null ? "" : second.trim();
    }

    private static String orFallback(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Values within 0.001 of a whole number print without decimals, so 150.0 and 150.0004 both
     * give "150", while 99.5 gives "99.50". Locale.US keeps the dot separator whatever the device
     * locale.
     */
    private static String money(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.US, "%.2f", value);
    }
}
