/*
 * A pager of views: one page shows at a time, made by the adapter (one view kept per view type) and
 * bound each time it is shown. Its tabs show the pages' titles, mark the current one and switch
 * pages on a tap.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class ViewPagerFixed extends FrameLayout {

    /**
     * Pages are addressed by position, but views are made per view type and reused for every
     * position of that type. bindView must therefore set all of a view's state for the given
     * position.
     */
    public abstract static class Adapter {
        public abstract int getItemCount();

        public abstract View createView(int viewType);

        public abstract void bindView(View view, int position, int viewType);

        public abstract int getItemViewType(int position);

        public abstract CharSequence getItemTitle(int position);
    }

    protected final Theme.ResourcesProvider resourcesProvider;
    /**
     * Maps each view type to its single view, which is also a child of this layout. At most one
     * view per type is ever made.
     */
    private final SparseArray<View> views = new SparseArray<>();
    private Adapter adapter;
    /**
     * The index of the shown page, and also the index of the tab that is coloured and underlined.
     */
    private int currentPosition;
    private TabsView tabsView;

    public ViewPagerFixed(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    /**
     * Rebuilds any existing tabs from the new adapter and shows the first page. Views already made
     * stay cached by type, so a page whose type was seen before reuses that view instead of
     * calling createView.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        if (tabsView != null) {
            tabsView.setTabs();
        }
        setPosition(0);
    }

    /** Shows the page at the position: its view type's view, made the first time, then bound. */
    public void setPosition(int position) {
        currentPosition = position;
        int viewType = adapter.getItemViewType(position);
        View view = views.get(viewType);
        if (view == null) {
            views.put(viewType, view = adapter.createView(viewType));
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Every other child is set to GONE so it takes no layout space, leaving only the current
        // type's view visible.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getChildAt(i) == view ? VISIBLE : GONE);
        }
        // Binding runs on every call, even for the position already shown, so calling setPosition
        // with the current position refreshes the page.
        adapter.bindView(view, position, viewType);
        if (tabsView != null) {
            tabsView.update();
        }
    }

    public View getCurrentView() {
        // Returns the view cached for the current page's type, or null before any adapter is set.
        return adapter == null ? null : views.get(adapter.getItemViewType(currentPosition));
    }

    /** The tabs of this pager: equal widths when stretched, the current one underlined with a line this many dp high. */
    public TabsView createTabsView(boolean stretch, int lineHeightDp) {
        // Only the latest tabs view is kept and updated. It may be built before setAdapter, which
        // fills it later.
        tabsView = new TabsView(getContext(), stretch, lineHeightDp);
        if (adapter != null) {
            tabsView.setTabs();
            tabsView.update();
        }
        return tabsView;
    }

    /**
     * Tabs are added in position order, so a child's index equals its page position. update and
     * dispatchDraw rely on this.
     */
    public class TabsView extends LinearLayout {
        private final boolean stretch;
        private final int lineHeight;
        private final Paint linePaint = new Paint();

        TabsView(Context context, boolean stretch, int lineHeightDp) {
            super(context);
            this.stretch = stretch;
            this.lineHeight = dp(lineHeightDp);
        }

        /**
         * Builds one tab per item. The item count is read only here, so a change in the count
         * shows only after setAdapter runs again. Stretched tabs share the width equally;
         * otherwise each tab wraps its title. The text size of 15 is in sp.
         */
        void setTabs() {
            removeAllViews();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                final int position = i;
                TextView tab = new TextView(getContext());
                tab.setText(adapter.getItemTitle(i));
                tab.setTextSize(15);
                tab.setTypeface(AndroidUtilities.bold());
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(dp(12), 0, dp(12), 0);
                tab.setOnClickListener(v -> setPosition(position));
                addView(tab, stretch ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * Colours the current tab with the theme's blue text colour and every other tab gray. The
         * line takes the selected colour, and invalidate redraws the underline in its new place.
         */
        void update() {
            int selected = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider);
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(i == currentPosition ? selected : Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            }
            linePaint.setColor(selected);
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Drawn after the children so the line lies over them, spanning the current tab's left
            // and right edges at the bottom. For example, a 6 px line on a 48 px strip fills y 42
            // to 48. With no tab at that index, getChildAt gives null and no line is drawn.
            View tab = getChildAt(currentPosition);
            if (tab != null) {
                canvas.drawRect(tab.getLeft(), getHeight() - lineHeight, tab.getRight(), getHeight(), linePaint);
            }
        }
    }
}
