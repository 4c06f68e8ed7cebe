/*
 * The action bar's popup menu. Its menus open in SimpleActionBarMenuOverlay, so here it is only the
 * menu's layout: a scrolling column of rows on a rounded submenu background.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.PopupSwipeBackLayout;

public class ActionBarPopupWindow {

    public static class ActionBarPopupWindowLayout extends FrameLayout {

        public boolean swipeBackGravityRight;
        private Drawable backgroundDrawable;
        private int backgroundColor;
        private final ScrollView scrollView;
        final LinearLayout linearLayout;

        public ActionBarPopupWindowLayout(Context context) {
            super(context);
            scrollView = new ScrollView(context);
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(linearLayout, new ScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(scrollView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setBackgroundDrawable(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), 0xffffffff).mutate());
            setBackgroundColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground));
            setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        }

        public void addItem(View row) {
            linearLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
        }

        public Drawable getBackgroundDrawable() {
            return backgroundDrawable;
        }

        @Override
        public void setBackgroundDrawable(Drawable drawable) {
            backgroundDrawable = drawable;
            super.setBackgroundDrawable(drawable);
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        /** Tints the background drawable. */
        @Override
        public void setBackgroundColor(int color) {
            backgroundColor = color;
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }

        /** The menu's sub-pages; these menus have none. */
        public PopupSwipeBackLayout getSwipeBack() {
            return null;
        }

        /** Gives each row the ripple of a pressed list row. */
        public void updateRadialSelectors() {
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                linearLayout.getChildAt(i).setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 2));
            }
        }

        public void scrollToTop() {
            scrollView.scrollTo(0, 0);
        }

        /** The shown page's scale against the main page (always the main page here). */
        public float getBackScaleX() {
            return 1f;
        }

        public float getBackScaleY() {
            return 1f;
        }
    }
}
