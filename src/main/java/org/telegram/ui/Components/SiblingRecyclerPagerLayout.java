/*
 * A list of common rows and, under them, a pager of lists, scrolled as one: the common list scrolls
 * until its boundary spacer reaches the tabs' pinned top, and from there the current page's list
 * takes the scroll; scrolling back, the page's list goes to its top before the common list moves.
 * The tabs sit on the boundary spacer (never above the pinned top) and the pages right under them.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;

import java.util.function.IntSupplier;

public class SiblingRecyclerPagerLayout extends FrameLayout {

    public interface Geometry {
        /** Where the tabs stop and stay, from this layout's top. */
        float tabsPinnedTop(SiblingRecyclerPagerLayout layout);

        /** The room kept under each page's last row. */
        int pageBottomInset(SiblingRecyclerPagerLayout layout);

        void onTabsPinnedChanged(boolean pinned);
    }

    private Geometry geometry;
    private int bleedTop, bleedBottom;
    private RecyclerView common;
    private IntSupplier commonRows;
    private ViewPagerFixed pager;
    private Utilities.CallbackReturn<View, RecyclerView> pageList;
    private View tabs;
    private int tabsHeight;
    private boolean pinned;
    /** What the list scrolled by scroll() really moved. */
    private int scrolled;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrolled += dy;
            place();
        }
    };

    public SiblingRecyclerPagerLayout(Context context) {
        super(context);
    }

    /** How far the pages reach above and below their visible part; their lists are padded by as much. */
    public void setVerticalBleed(int top, int bottom) {
        bleedTop = top;
        bleedBottom = bottom;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /** The common list's layout manager: it does not scroll the boundary spacer above the tabs' pinned top. */
    public LinearLayoutManager createCommonLayoutManager(Context context) {
        return new LinearLayoutManager(context) {
            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                View boundary = commonRows == null ? null : findViewByPosition(commonRows.getAsInt());
                if (dy > 0 && boundary != null) {
                    dy = Math.min(dy, Math.max(0, boundary.getTop() + common.getTop() - (int) geometry.tabsPinnedTop(SiblingRecyclerPagerLayout.this)));
                }
                return dy == 0 ? 0 : super.scrollVerticallyBy(dy, recycler, state);
            }
        };
    }

    /** The common list; commonRows is the number of its rows above the boundary spacer (its position). */
    public void setCommonRecyclerView(RecyclerView list, IntSupplier commonRows) {
        common = list;
        this.commonRows = commonRows;
        list.addOnScrollListener(scrollListener);
        addView(list, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The common list's row that the tabs and pages stand on. */
    public View createBoundarySpacer(Context context) {
        View spacer = new View(context);
        spacer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        return spacer;
    }

    /** The pager, and how to find the list of one of its pages. */
    public void setPager(ViewPagerFixed pager, Utilities.CallbackReturn<View, RecyclerView> pageList) {
        this.pager = pager;
        this.pageList = pageList;
        addView(pager);
    }

    public void setTabs(View tabs, int height) {
        this.tabs = tabs;
        tabsHeight = height;
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP));
    }

    /** A page shown under tabs that are not pinned starts at its top, as the common list is above it. */
    void onPageBound(View page) {
        RecyclerView list = pageList.run(page);
        list.setPadding(list.getPaddingLeft(), bleedTop, list.getPaddingRight(), bleedBottom + geometry.pageBottomInset(this));
        list.removeOnScrollListener(scrollListener);
        list.addOnScrollListener(scrollListener);
        if (!pinned) {
            list.scrollToPosition(0);
        }
    }

    private RecyclerView currentList() {
        View page = pager == null ? null : pager.getCurrentView();
        return page == null ? null : pageList.run(page);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pager != null) {
            int height = getMeasuredHeight() - (int) geometry.tabsPinnedTop(this) - tabsHeight + bleedTop + bleedBottom;
            pager.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    /** Puts the tabs on the boundary spacer, or at the pinned top once it got there, and the pages under them. */
    private void place() {
        if (common == null || pager == null || tabs == null || geometry == null) {
            return;
        }
        View boundary = common.getLayoutManager().findViewByPosition(commonRows.getAsInt());
        float pinnedTop = geometry.tabsPinnedTop(this);
        float top = Math.max(pinnedTop, boundary != null ? common.getTop() + boundary.getTop() : getHeight());
        tabs.setTranslationY(top);
        pager.setTranslationY(top + tabsHeight - bleedTop);
        if (pinned != (top <= pinnedTop)) {
            pinned = top <= pinnedTop;
            geometry.onTabsPinnedChanged(pinned);
        }
    }

    /** Scrolls a list and returns how far it really moved. */
    private int scroll(RecyclerView list, int dy) {
        scrolled = 0;
        list.scrollBy(0, dy);
        return scrolled;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & SCROLL_AXIS_VERTICAL) != 0;
    }

    /** Up, the common list moves first (to the pinned top); down, the page's list does (to its top). */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        RecyclerView first = dy > 0 ? common : currentList();
        if (dy != 0 && first != null && first != target) {
            consumed[1] = scroll(first, dy);
        }
    }

    /** What the list being dragged could not scroll goes to the other one. */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        RecyclerView second = dyUnconsumed > 0 ? currentList() : common;
        if (dyUnconsumed != 0 && second != null && second != target) {
            scroll(second, dyUnconsumed);
        }
    }
}
