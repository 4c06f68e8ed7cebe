/*
 * The app's dialog: a plain white vertical panel with a title, a message, a custom view or a list
 * of items, and a row of text buttons (neutral on the left; negative, then positive on the right).
 *
 * Buttons: the button's listener runs first (a null listener is allowed), then the dialog closes.
 * One exception: a dialog made non-cancellable with setCancelable(false) is a gate, and its
 * positive button closes it only if its listener calls dismiss() itself, so a wrong answer (for
 * example a wrong PIN) leaves the gate open. Its other buttons still close it after their listener.
 *
 * progressStyle 3 is a small spinner with no text (see showDelayed); any other value is the
 * normal panel.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;

/**
 * In spinner style the title, message, items, custom view and button views stay null. Each setter
 * then returns early, and the dialog shows only the spinner.
 */
public class AlertDialog extends Dialog {

    private static final int STYLE_NORMAL = 0;
    /**
     * Only this value switches the layout; any other value, 0 included, builds the normal panel.
     */
    private static final int STYLE_SPINNER = 3;

    private final int progressStyle;
    private final Theme.ResourcesProvider resourcesProvider;

    private final LinearLayout panel;
    private TextView titleView;
    private ScrollView contentScroll;
    private TextView messageView;
    private LinearLayout itemsContainer;
    private FrameLayout customViewContainer;
    private LinearLayout buttonsRow;
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView neutralButton;

    /**
     * Set by setCancelable so that onButtonClick can apply the gate rule.
     */
    private boolean cancelable = true;
    /**
     * Non-null only between showDelayed and the moment the show runs or dismiss cancels it.
     */
    private Runnable showRunnable;

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    public AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        // A light Material dialog theme with no action bar. onCreate then clears the window
        // background so only the rounded panel is seen.
        super(context, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        this.progressStyle = progressStyle;
        this.resourcesProvider = resourcesProvider;

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        // A 50dp spinner inside 18dp padding, with more rounded corners than the normal panel.
        if (progressStyle == STYLE_SPINNER) {
            panel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(18), getThemedColor(Theme.key_dialogBackground)));
            int pad = AndroidUtilities.dp(18);
            panel.setPadding(pad, pad, pad, pad);
            ProgressBar progressBar = new ProgressBar(context);
            panel.addView(progressBar, new LinearLayout.LayoutParams(AndroidUtilities.dp(50), AndroidUtilities.dp(50)));
        } else {
            panel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), getThemedColor(Theme.key_dialogBackground)));
            // 20dp above the title and 8dp below the buttons.
            panel.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(8));

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            titleView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            titleView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), AndroidUtilities.dp(10));
            // Each part starts GONE and is shown by its setter, so a part that is never set takes
            // no space.
            titleView.setVisibility(View.GONE);
            panel.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            contentScroll = new ScrollView(context);
            contentScroll.setVisibility(View.GONE);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            contentScroll.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1, like the custom view below, so the two share the height
            // left between the title and the buttons.
            panel.addView(contentScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            messageView = new TextView(context);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            messageView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            messageView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), AndroidUtilities.dp(8));
            messageView.setVisibility(View.GONE);
            content.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            itemsContainer = new LinearLayout(context);
            itemsContainer.setOrientation(LinearLayout.VERTICAL);
            itemsContainer.setVisibility(View.GONE);
            content.addView(itemsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A custom view sits outside the scroll, since callers often pass a scroll view.
            customViewContainer = new FrameLayout(context);
            // A 16dp side inset, against the 24dp the text parts use.
            customViewContainer.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            customViewContainer.setVisibility(View.GONE);
            panel.addView(customViewContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            buttonsRow = new LinearLayout(context);
            buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
            // END gravity keeps a lone positive button on the right. rebuildButtonsRow also adds a
            // weighted spacer.
            buttonsRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            buttonsRow.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(4), AndroidUtilities.dp(12), 0);
            buttonsRow.setVisibility(View.GONE);
            panel.addView(buttonsRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(panel);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded corners show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            if (progressStyle == STYLE_SPINNER) {
                // The spinner box wraps its content.
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                // 340dp at most, with 16dp kept free on each side. On a 360dp-wide screen this
                // gives min(340, 328) = 328dp.
                params.width = Math.min(AndroidUtilities.dp(340), screenWidth - AndroidUtilities.dp(32));
            }
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Ignored in spinner style.
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        // Null or empty text hides the title.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        if (messageView == null) {
            return;
        }
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        // Recomputes the shared scroll, which is visible when the message or the items are.
        updateContentVisibility();
    }

    public void setView(View view) {
        if (customViewContainer == null) {
            return;
        }
        // Any previous custom view is replaced.
        customViewContainer.removeAllViews();
        if (view != null) {
            // A view that still has a parent would make addView throw IllegalStateException, so it
            // is detached first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            customViewContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        customViewContainer.setVisibility(view == null ? View.GONE : View.VISIBLE);
    }

    /** One row per item; a tap runs {@code listener} with the item's index, then closes. */
    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        if (itemsContainer == null) {
            return;
        }
        // Each call rebuilds every row, so a new array replaces the old list.
        itemsContainer.removeAllViews();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // A final copy of i for the click lambda.
                final int index = i;
                TextView row = new TextView(getContext());
                row.setText(items[i]);
                row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                row.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
                row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                row.setMinHeight(AndroidUtilities.dp(48));
                row.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
                row.setBackground(Theme.getSelectorDrawable(false));
                row.setOnClickListener(v -> {
                    // With a null listener the tap still closes. Rows close even a non-cancelable
                    // dialog, because the gate rule applies only to the positive button.
                    if (listener != null) {
                        listener.onClick(AlertDialog.this, index);
                    }
                    dismiss();
                });
                itemsContainer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // A null or empty array hides the list.
        itemsContainer.setVisibility(items == null || items.length == 0 ? View.GONE : View.VISIBLE);
        updateContentVisibility();
    }

    /**
     * Reached only in normal style, from setters that have already returned when these views are
     * null.
     */
    private void updateContentVisibility() {
        boolean any = messageView.getVisibility() == View.VISIBLE || itemsContainer.getVisibility() == View.VISIBLE;
        contentScroll.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        if (buttonsRow != null) {
            // In spinner style buttonsRow is null and the call does nothing. A second call
            // replaces the earlier positive button.
            positiveButton = createButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            rebuildButtonsRow();
        }
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        if (buttonsRow != null) {
            negativeButton = createButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            rebuildButtonsRow();
        }
    }

    public void setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        if (buttonsRow != null) {
            neutralButton = createButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
            rebuildButtonsRow();
        }
    }

    /**
     * which is the DialogInterface constant the listener receives back.
     */
    private TextView createButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        button.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlueText4));
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(AndroidUtilities.dp(64));
        button.setMinHeight(AndroidUtilities.dp(36));
        button.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        // Transparent at rest; when pressed it fills with the blue text color at 12% alpha.
        button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(6), 0, Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText4), .12f)));
        button.setOnClickListener(v -> onButtonClick(which, listener));
        return button;
    }

    /** Lays the row out as neutral | (space) | negative | positive. */
    private void rebuildButtonsRow() {
        // Re-adding all three buttons after each setter keeps the same order whatever order the
        // setters were called in.
        buttonsRow.removeAllViews();
        if (neutralButton != null) {
            buttonsRow.addView(neutralButton, buttonParams());
        }
        // The weighted spacer takes the free width, pushing negative and positive to the right
        // edge.
        buttonsRow.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1f));
        if (negativeButton != null) {
            buttonsRow.addView(negativeButton, buttonParams());
        }
        if (positiveButton != null) {
            buttonsRow.addView(positiveButton, buttonParams());
        }
        // Visible from the first button set onward; nothing hides it again.
        buttonsRow.setVisibility(View.VISIBLE);
    }

    private static LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AndroidUtilities.dp(36));
        // A 4dp gap on the left of each button.
        lp.leftMargin = AndroidUtilities.dp(4);
        return lp;
    }

    /**
     * Trace: after setCancelable(false), a positive button with a listener runs the listener and
     * gateKeepsOpen is true, so the dialog stays unless the listener dismissed it. A positive
     * button with a null listener gives false and closes. A negative button always closes.
     */
    private void onButtonClick(int which, DialogInterface.OnClickListener listener) {
        if (listener != null) {
            listener.onClick(this, which);
        }
        boolean gateKeepsOpen = !cancelable && which == DialogInterface.BUTTON_POSITIVE && listener != null;
        if (!gateKeepsOpen) {
            dismiss();
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        // super keeps the platform's back-key and outside-touch behavior in line with the flag.
        super.setCancelable(flag);
    }

    /** Shows the dialog after {@code delay} ms unless it is dismissed before that. */
    public void showDelayed(long delay) {
        // A second call cancels the first, so only the latest delay counts.
        if (showRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(showRunnable);
        }
        showRunnable = () -> {
            // Cleared first so that the runnable counts as done once show runs.
            showRunnable = null;
            show();
        };
        AndroidUtilities.runOnUIThread(showRunnable, delay);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable e) {
            // The window's activity is gone (finishing): nothing to show on.
            FileLog.e(e);
        }
    }

    @Override
    public void dismiss() {
        // Cancelling the pending show means a dismiss before the delay ends keeps the dialog from
        // ever appearing.
        if (showRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(showRunnable);
            showRunnable = null;
        }
        try {
            super.dismiss();
        } catch (Throwable ignore) {
            // Already detached from its window.
        }
    }

    /**
     * Creates the dialog at once in normal style and applies each setter straight to it. create
     * and show return that same instance every time rather than building a new one.
     */
    public static class Builder {

        private final AlertDialog alertDialog;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            alertDialog = new AlertDialog(context, STYLE_NORMAL, resourcesProvider);
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            alertDialog.setView(view);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            alertDialog.setItems(items, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.setNeutralButton(text, listener);
            return this;
        }

        public AlertDialog create() {
            return alertDialog;
        }

        /**
         * Shows the dialog and returns it so the caller can dismiss it later.
         */
        public AlertDialog show() {
            alertDialog.show();
            return alertDialog;
        }
    }
}
