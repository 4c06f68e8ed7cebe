/*
 * A popup menu of text rows: a tap on a row closes the menu and runs the row's action.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;

public class ItemOptions {

    /** The tag of the gaps between groups of rows. */
    public static final String GAP = "gap";

    /**
     * All rows are added to this popup layout; getLayout returns it for the caller to place.
     */
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
    /**
     * Run by dismiss; ItemOptions itself only calls it and closes no window.
     */
    private Runnable onDismiss;

    public ItemOptions(Context context) {
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context);
    }

    public ItemOptions add(CharSequence text, Runnable onClick) {
        TextView row = new TextView(layout.getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setSingleLine(true);
        row.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        // The text colour follows the submenu item theme key.
        ThemeBind.textColor(row, Theme.key_actionBarDefaultSubmenuItem, null);
        row.setOnClickListener(v -> {
            // dismiss runs first, so onDismiss has finished when the row's action starts.
            dismiss();
            onClick.run();
        });
        layout.addItem(row);
        // Returns this so calls can be chained.
        return this;
    }

    public ViewGroup getLayout() {
        return layout;
    }

    public void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public void dismiss() {
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    /** Colours the gaps (views tagged GAP) among the layout's rows. */
    public static void setGapBackgroundColor(ViewGroup layout, int color) {
        // Walks the whole view tree depth first: a tagged view is coloured and not searched
        // further, while any other ViewGroup is searched inside.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (GAP.equals(child.getTag())) {
                child.setBackgroundColor(color);
            } else if (child instanceof ViewGroup) {
                setGapBackgroundColor((ViewGroup) child, color);
            }
        }
    }
}
