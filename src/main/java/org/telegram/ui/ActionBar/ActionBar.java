/*
 * The bar on top of each screen: a back button, the title and the screen's menu. A tap on the back
 * button reports item id -1 to the screen's ActionBarMenuOnItemClick.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class ActionBar extends FrameLayout {

    /**
     * A class with an empty onItemClick rather than an interface, so a screen overrides only the
     * method. Id -1 is the back button; other ids are the ones given to ActionBarMenu.addItem.
     */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    /**
     * Holds, left to right, the optional back button, the title (or the title column once a
     * subtitle is set) and the optional menu.
     */
    private final LinearLayout row;
    private ImageView backButton;
    private final TextView titleTextView;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    /**
     * Only stored and reported through shouldAddToContainer; ActionBar itself never acts on it.
     */
    private boolean addToContainer = true;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The row is fixed at getCurrentActionBarHeight (56dp), and its children are centred
        // vertically.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, getCurrentActionBarHeight()));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xffffffff);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        // 16dp left inset while there is no back button; setBackButtonImage narrows it to 8dp.
        titleTextView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(8), 0);
        row.addView(titleTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.dp(56);
    }

    public void setBackButtonImage(int resource) {
        // The button is created once; later calls only swap its image.
        if (backButton == null) {
            backButton = new ImageView(getContext());
            backButton.setScaleType(ImageView.ScaleType.CENTER);
            backButton.setOnClickListener(v -> onItemClick(-1));
            // Index 0 puts it before the title even when the menu was added first.
            row.addView(backButton, 0, new LinearLayout.LayoutParams(AndroidUtilities.dp(54), LayoutParams.MATCH_PARENT));
            // A subtitle created before this call keeps the 16dp left padding, because setSubtitle
            // copies the title's padding only when it creates the line.
            titleTextView.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
        }
        backButton.setImageResource(resource);
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    private TextView subtitleTextView;

    /** A second line under the title (a user's status); null hides it. */
    public void setSubtitle(CharSequence value) {
        // On the first call the title moves into a vertical column at the title's old index, so
        // the row order is kept. The column takes over the title's weight of 1.
        if (subtitleTextView == null) {
            LinearLayout titles = new LinearLayout(getContext());
            titles.setOrientation(LinearLayout.VERTICAL);
            int index = row.indexOfChild(titleTextView);
            row.removeView(titleTextView);
            titles.addView(titleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            subtitleTextView = new TextView(getContext());
            subtitleTextView.setTextColor(0xffd7e6f2);
            subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleTextView.setSingleLine(true);
            subtitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            subtitleTextView.setCompoundDrawablePadding(AndroidUtilities.dp(4));
            subtitleTextView.setPadding(titleTextView.getPaddingLeft(), 0, titleTextView.getPaddingRight(), 0);
            titles.addView(subtitleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            row.addView(titles, index, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        subtitleTextView.setText(value);
        // Null hides the line, but the column stays. A non-null empty text leaves the line
        // VISIBLE.
        subtitleTextView.setVisibility(value == null ? GONE : VISIBLE);
    }

    /** The subtitle line (null until a subtitle is set). */
    public TextView getSubtitleTextView() {
        return subtitleTextView;
    }

    /**
     * Accepted and ignored.
     */
    public void setAllowOverlayTitle(boolean value) {
    }

    public ActionBarMenu createMenu() {
        // Created and appended once, so it sits after the title; repeated calls return the same
        // menu.
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            row.addView(menu, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return menu;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    /**
     * Package-private so ActionBarMenu can forward taps. With no listener set, a tap is dropped.
     */
    void onItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean shouldAddToContainer() {
        return addToContainer;
    }
}
