/*
 * Builds a screen with a shared scrolling list above a three-tab pager of lists, and wires both
 * into a SiblingRecyclerPagerLayout. createView configures the coordinator and hands it several
 * pieces: the outer list with its row count, the boundary spacer, the pager with a way to reach
 * each page's inner list, and the tabs strip. CommonAdapter fills the outer list with COMMON_ROWS
 * text rows followed by the boundary spacer. PageAdapter builds one Page per tab, and each Page
 * holds a PageRows list of a different length plus a bottom action button.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.RecyclerPagerView;
import org.telegram.ui.Components.SiblingRecyclerPagerLayout;
import org.telegram.ui.Components.ViewPagerFixed;

public class NestedRecyclerCoordinatorTestActivity extends BaseFragment {

    private static final int COMMON_ROWS = 14;
    private static final int PAGE_BOTTOM_INSET_DP = 24;
    private static final int PAGE_BUTTON_GAP_DP = 8;
    private static final int PAGE_BUTTON_HEIGHT_DP = 48;

    private SiblingRecyclerPagerLayout coordinator;
    private View boundary;
    private RecyclerPagerView pager;
    private boolean tabsPinned;

    @Override
    public View createView(Context context) {
        // The action bar is not added to the fragment container, so the coordinator assigned to
        // fragmentView below is the root content.
        actionBar.setAddToContainer(false);

        coordinator = new SiblingRecyclerPagerLayout(context);
        coordinator.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, getResourceProvider()));
        fragmentView = coordinator;

        coordinator.setVerticalBleed(dp(48), dp(48));
        // The geometry returns fixed values: 200dp for tabsPinnedTop and 88dp for pageBottomInset.
        // Its pinned callback only records the flag in tabsPinned.
        coordinator.setGeometry(new SiblingRecyclerPagerLayout.Geometry() {
            @Override
            public float tabsPinnedTop(SiblingRecyclerPagerLayout layout) {
                return dp(200);
            }

            @Override
            public int pageBottomInset(SiblingRecyclerPagerLayout layout) {
                return dp(88);
            }

            @Override
            public void onTabsPinnedChanged(boolean pinned) {
                tabsPinned = pinned;
            }
        });

        RecyclerListView outer = new RecyclerListView(context);
        outer.setClipToPadding(false);
        // The outer list takes its layout manager from the coordinator instead of a plain
        // LinearLayoutManager. clipToPadding is off so its rows can draw into the padding area.
        outer.setLayoutManager(coordinator.createCommonLayoutManager(context));
        outer.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);
        // The supplier reports COMMON_ROWS (14), the number of outer rows that come before the
        // boundary spacer at adapter position 14.
        coordinator.setCommonRecyclerView(outer, () -> COMMON_ROWS);
        // The boundary must exist before setAdapter, because CommonAdapter.onCreateViewHolder
        // returns this same view for view type 1.
        boundary = coordinator.createBoundarySpacer(context);
        boundary.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        outer.setAdapter(new CommonAdapter(context));

        pager = new RecyclerPagerView(context, getResourceProvider(), coordinator);
        // The resolver casts each page view to Page and returns its list, so every view
        // PageAdapter creates must be a Page.
        coordinator.setPager(pager, view -> ((Page) view).list);

        ViewPagerFixed.TabsView tabs = pager.createTabsView(true, 3);
        tabs.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        // The tabs strip is created by the pager and passed to the coordinator with a height of
        // 48dp.
        coordinator.setTabs(tabs, dp(48));

        pager.setAdapter(new PageAdapter(context));
        return fragmentView;
    }

    /**
     * Row factory shared by both lists: a full-width TextView, 64dp high, with 20dp side padding.
     * It uses RecyclerView.LayoutParams so it can serve directly as a holder's itemView.
     */
    private static TextView row(Context context) {
        TextView view = new TextView(context);
        view.setTextSize(16);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(20), 0, dp(20), 0);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        return view;
    }

    /**
     * Supplies the rows of one page, and the page index picks the length: 0 gives 50 rows, 1 gives
     * 24 and any other index gives 4, matching the Long, Medium and Short tab titles.
     */
    private static final class PageRows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;
        private final int page;

        PageRows(Context context, int page) {
            this.context = context;
            this.page = page;
        }

        @Override
        public int getItemCount() {
            return page == 0 ? 50 : page == 1 ? 24 : 4;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(row(context)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView view = (TextView) holder.itemView;
            view.setText("Page " + page + ", item " + position);
            // Backgrounds alternate between two colours by parity, so items 0 and 2 share one
            // colour and item 3 gets the other.
            view.setBackgroundColor(position % 2 == 0 ? 0xffffffff : 0xffeef5ff);
        }
    }

    private final class PageAdapter extends ViewPagerFixed.Adapter {
        private final Context context;

        PageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View createView(int viewType) {
            return new Page(context, viewType);
        }

        @Override
        public void bindView(View view, int position, int viewType) {
            // Binding only forwards the view to pager.onPageBound. The page content was fixed when
            // Page was built from viewType, which equals the position.
            pager.onPageBound(view);
        }

        @Override
        public CharSequence getItemTitle(int position) {
            return position == 0 ? "Long" : position == 1 ? "Medium" : "Short";
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        // Each page gets its own view type, so pages are never recycled into each other
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Content of one tab: the list sits inside two nested FrameLayouts, and the action button is
     * added to the page itself at the bottom, so it overlays the list. Clipping is disabled at
     * every level, so children may draw outside their parents' bounds.
     */
    private static final class Page extends FrameLayout {
        /**
         * Read by the resolver given to coordinator.setPager.
         */
        final RecyclerListView list;
        /**
         * Counted per Page instance; because each position has its own view type, each tab keeps
         * its own count for as long as its view lives.
         */
        private int buttonClicks;

        Page(Context context, int page) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);

            FrameLayout scroller = new FrameLayout(context);
            scroller.setClipChildren(false);
            scroller.setClipToPadding(false);
            addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            FrameLayout listContainer = new FrameLayout(context);
            listContainer.setClipChildren(false);
            listContainer.setClipToPadding(false);
            scroller.addView(listContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            list = new RecyclerListView(context);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);
            list.setClipToPadding(false);
            list.setAdapter(new PageRows(context, page));
            listContainer.addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView button = new TextView(context);
            button.setTextSize(16);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(0xff2678b6);
            button.setGravity(Gravity.CENTER);
            button.setText("Page " + page + " action");
            button.setOnClickListener(v -> button.setText("Page " + page + " clicks: " + (++buttonClicks)));
            // The button is 48dp tall and pinned to the bottom over the list, with 16dp side
            // margins and a 32dp bottom margin.
            LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(PAGE_BUTTON_HEIGHT_DP), Gravity.BOTTOM);
            buttonParams.leftMargin = buttonParams.rightMargin = dp(16);
            buttonParams.bottomMargin = dp(32);
            addView(button, buttonParams);
        }
    }

    /**
     * Adapter for the outer list: positions 0 to 13 are text rows, position 14 (COMMON_ROWS) is
     * the boundary spacer, and positions 15 to 17 are extra rows labelled unreachable.
     */
    private final class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        CommonAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position COMMON_ROWS maps to type 1, the boundary type.
            return position == COMMON_ROWS ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return 18;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 wraps the single boundary view made in createView rather than a new row.
            return new RecyclerView.ViewHolder(viewType == 1 ? boundary : row(context)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The boundary is not a row, so binding skips it before the TextView cast below.
            if (position == COMMON_ROWS) return;
            TextView view = (TextView) holder.itemView;
            // Rows past the boundary are numbered from it, so position 16 reads "Unreachable row
            // 2".
            view.setText(position < COMMON_ROWS ? "Outer item " + position : "Unreachable row " + (position - COMMON_ROWS));
            view.setBackgroundColor(position % 2 == 0 ? 0xfff4f4f6 : 0xffffffff);
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }
}
