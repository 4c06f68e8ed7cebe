/*
 * A table of rows: a title on the left, its value on the right.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A vertical stack of rows, one per addRow call, kept in the order they were added. Nothing here
 * removes or updates a row once it is in.
 */
public class TableView extends LinearLayout {

    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * The resources provider is kept only to look up the row colours each time a row is added.
     */
    public TableView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setOrientation(VERTICAL);
    }

    /**
     * Both cells get width 0 and weight 1, so the title and the value each take half the row
     * whatever their text length. Colours are read once here, so rows already added keep the theme
     * colours that applied when they were built.
     */
    public void addRow(CharSequence title, CharSequence value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        row.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView valueView = new TextView(getContext());
        valueView.setText(value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // End gravity puts the value against the row's right edge in left-to-right layouts and
        // against the left edge in right-to-left ones.
        valueView.setGravity(Gravity.END);
        valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        row.addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(row);
    }
}
