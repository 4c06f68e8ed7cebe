/*
 * Runs an Explore screen that shows channel media as a grid, fed entirely by
 * LuxGramExploreController. It has two segments, Followed and For You. Every controller change
 * arrives as a luxgramExploreUpdated notification, which calls updateUIState: that re-reads the
 * media list, breaking item and digest from the controller and then refreshes the adapter. The
 * chips row is rebuilt from the controller's channel or search state on every selection change.
 * Pagination goes through checkLoadMore. Menus, join, save and leave actions send TL requests and
 * then refresh the controller.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramExploreController;
import org.telegram.messenger.LuxGramExploreSeen;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.FeedCategoriesCell;
import org.telegram.ui.Cells.LuxGramExploreMediaCell;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramGlassKit;
import org.telegram.ui.Components.RadialProgressView;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UniversalRecyclerView;

/**
 * Receives the dialogsNeedReload and luxgramExploreUpdated notifications, which are registered in
 * onFragmentCreate and removed in onFragmentDestroy.
 */
public class LuxGramExploreActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The initializer uses currentAccount as it is during construction. onFragmentCreate fetches
     * the instance again, so every later call uses the account in effect when the fragment is
     * created.
     */
    private LuxGramExploreController exploreController = LuxGramExploreController.getInstance(currentAccount);

    private RecyclerListView listView;
    private ExploreAdapter adapter;
    private GridLayoutManager layoutManager;
    private TextView emptyTextView;
    private LinearLayout chipsContainer;
    private View searchRow;
    private View filterRow;
    private HorizontalScrollView chipsScroll;
    /** The feed's interest categories (one FeedCategoriesCell), shown in For You when the server has some. */
    private UniversalRecyclerView interestsView;
    private EditText searchField;
    private LinearLayout filterPills;
    /**
     * Snapshot of the breaking post shown as the first row of the Followed feed. It is null when
     * breaking is disabled, dismissed, or has nothing to show; it is recomputed on every
     * updateUIState.
     */
    private MessageObject breakingItem;
    /**
     * Digest posts shown as one full-width card after the breaking row. An empty list means there
     * is no digest row, and headerCount and getItemViewType both rely on that.
     */
    private ArrayList<MessageObject> digestItems = new ArrayList<>();
    /**
     * Media list the adapter binds. updateMedia replaces the reference rather than editing it, and
     * adapter positions map into it after subtracting headerCount().
     */
    private ArrayList<MessageObject> currentMedia = new ArrayList<>();

    /**
     * Fixed topic strings appended after the channel chips in normal mode; tapping one passes the
     * string unchanged to searchHashtag.
     */
    private static final String[] TOPICS = new String[]{
            "\u0648\u0631\u0632\u0634", "\u062a\u06a9\u0646\u0648\u0644\u0648\u0698\u06cc",
            "\u0627\u0642\u062a\u0635\u0627\u062f", "\u0633\u0631\u06af\u0631\u0645\u06cc",
            "\u0622\u0645\u0648\u0632\u0634", "\u0633\u0644\u0627\u0645\u062a", "\u062e\u0628\u0631"
    };
    /**
     * Dialog id of the selected channel chip, compared with ChannelInfo.dialogId. 0 means all
     * channels. It is reset to 0 by rebuildChips when the channel leaves the list, and by
     * searches, hide and delete.
     */
    private long selectedChannelId = 0;
    /**
     * Grid span count, overwritten in createView. The span lookup also returns it so that header
     * and footer rows take the full width.
     */
    private int columnsCount = 3;
    /**
     * Item count at which loadMore was last requested; -1 means no request is pending for any
     * count. It stops checkLoadMore from asking again while the count is unchanged. A downward
     * scroll resets it.
     */
    private int lastChainTotal = -1;
    /**
     * Either SEGMENT_FOLLOWED or SEGMENT_FOR_YOU. It decides which list updateMedia reads, whether
     * header rows exist, and whether pagination runs.
     */
    private int currentSegment = 0;
    private TextView segFollowedView;
    private TextView segForYouView;
    private static final int SEGMENT_FOLLOWED = 0;
    private static final int SEGMENT_FOR_YOU = 1;

    public LuxGramExploreActivity() {
        super();
    }

    public LuxGramExploreActivity(Bundle args) {
        super(args);
    }

    /**
     * Registers observers before asking the controller to refresh, so an update posted by that
     * refresh is not missed. updateMedia takes an early snapshot, because updateUIState returns
     * immediately until createView has built the adapter.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.luxgramExploreUpdated);
        exploreController = LuxGramExploreController.getInstance(currentAccount);
        exploreController.refreshIfNeeded(false);
        updateMedia(true);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.luxgramExploreUpdated);
    }

    /**
     * Builds a FrameLayout whose rows are stacked by top margins measured from headerOffset(). The
     * back arrow is shown only when the "hasMainTabs" argument is absent or false.
     */
    @Override
    public View createView(Context context) {
        if (arguments == null || !arguments.getBoolean("hasMainTabs", false)) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.Explore));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        // Use the configured column count when it is within 3..5, otherwise
        // derive it from the screen width.
        int gridColumns = exploreController.getGridColumns();
        if (gridColumns >= 3 && gridColumns <= 5) {
            columnsCount = gridColumns;
        } else {
            // Worked example: a 1080 px wide screen at density 2.625 gives dp(118) = 310 px, and
            // 1080 / 310 = 3, so 3 columns. A 1600 px screen at density 2 gives 1600 / 236 = 6,
            // which is clamped to 5.
            columnsCount = Math.max(3, Math.min(5, AndroidUtilities.displaySize.x / AndroidUtilities.dp(118)));
        }

        // Row layout relative to headerOffset(): the segment row sits at 0 and is 44dp tall, chips
        // at 44 (88dp), search at 132 (48dp), filter at 180 (42dp) and the list at 222. Each row
        // starts where the previous one ends, for example 44 + 88 = 132 and 180 + 42 = 222.
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackground(LuxGramGlassKit.pageGradient());
        fragmentView = frameLayout;

        // For You / Followed segmented control
        frameLayout.addView(createSegmentRow(context));

        // Horizontal channel chips
        chipsScroll = new HorizontalScrollView(context);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsScroll.setVerticalScrollBarEnabled(false);
        chipsScroll.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        chipsContainer = new LinearLayout(context);
        chipsContainer.setOrientation(LinearLayout.HORIZONTAL);
        chipsScroll.addView(chipsContainer, LayoutHelper.createFrame(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        FrameLayout.LayoutParams chipsLp = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(88), Gravity.TOP);
        // The chips row starts directly under the 44dp segment row; applySegmentLayout hides it in
        // For You.
        chipsLp.topMargin = headerOffset() + AndroidUtilities.dp(44);
        chipsScroll.setLayoutParams(chipsLp);
        frameLayout.addView(chipsScroll);
        // Must run after chipsContainer is assigned, because rebuildChips returns without doing
        // anything while the container is null.
        rebuildChips();

        // Search row (hidden while "for you" is active; toggled by applySegmentLayout)
        searchRow = createSearchRow(context);
        frameLayout.addView(searchRow);

        // Media-type filter row (shared across both segments)
        filterRow = createFilterRow(context);
        frameLayout.addView(filterRow);

        listView = new RecyclerListView(context);
        layoutManager = new GridLayoutManager(context, columnsCount);
        // Breaking, digest and footer rows span every column, while media cells take one column
        // each. safeViewType falls back to TYPE_MEDIA if getItemViewType throws, so layout always
        // gets a span of 1 in that case.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {
                    int type = adapter.safeViewType(position);
                    if (type == ExploreAdapter.TYPE_DIGEST || type == ExploreAdapter.TYPE_BREAKING || type == ExploreAdapter.TYPE_FOOTER) {
                        return columnsCount;
                    }
                }
                return 1;
            }
        });
        listView.setLayoutManager(layoutManager);
        listView.setClipToPadding(false);
        listView.setPadding(AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2), AndroidUtilities.dp(4));
        // Media cells open the viewer. Any other row goes to openHeader, which ignores positions
        // that are not the breaking or digest header, so taps on the footer do nothing.
        listView.setOnItemClickListener((view, position) -> {
            if (view instanceof LuxGramExploreMediaCell) {
                openMedia((LuxGramExploreMediaCell) view, position);
            } else {
                openHeader(position);
            }
        });
        // Long press is consumed only on media cells; header and footer rows return false and get
        // no menu.
        listView.setOnItemLongClickListener((view, position) -> {
            if (view instanceof LuxGramExploreMediaCell) {
                showItemMenu(position);
                return true;
            }
            return false;
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    lastChainTotal = -1; // allow another loadMore for the same item count
                }
                checkLoadMore();
            }

            // Also checks when a fling settles or stops, so a scroll that ends near the bottom
            // without further onScrolled calls can still trigger loadMore.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    checkLoadMore();
                }
            }
        });
        // A 2dp inset on every side gives 4dp between neighbouring cells. Together with the list's
        // 2dp horizontal padding, the outer edges also get 4dp.
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                int spacing = AndroidUtilities.dp(2);
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        adapter = new ExploreAdapter(context);
        listView.setAdapter(adapter);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT);
        // 222dp is the combined height of the segment, chips, search and filter rows.
        // applySegmentLayout changes this to 86dp in For You (174dp with the interest categories).
        lp.topMargin = headerOffset() + AndroidUtilities.dp(222);
        frameLayout.addView(listView, lp);
        // Posted so the check runs after the first layout. If the initial feed already fits on
        // screen, no scroll event would ever request more.
        listView.post(this::checkLoadMore);

        emptyTextView = new TextView(context);
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        emptyTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setPadding(AndroidUtilities.dp(40), 0, AndroidUtilities.dp(40), 0);
        emptyTextView.setVisibility(View.GONE);
        // The empty text is centered 96dp below the frame's center line so that it clears the
        // stacked header rows.
        frameLayout.addView(emptyTextView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 96, 0, 0));

        interestsView = new UniversalRecyclerView(context, currentAccount, (items, a) -> {
            if (!exploreController.getInterests().isEmpty()) {
                items.add(FeedCategoriesCell.Factory.of(exploreController.getInterests(), exploreController.getSelectedInterests(), exploreController::toggleInterest));
            }
        }, getResourceProvider());
        interestsView.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        FrameLayout.LayoutParams interestsLp = new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(88), Gravity.TOP);
        interestsLp.topMargin = headerOffset() + AndroidUtilities.dp(44);
        frameLayout.addView(interestsView, interestsLp);

        // The adapter exists at this point, so this call runs the full refresh that was skipped in
        // onFragmentCreate.
        updateUIState();

        return fragmentView;
    }

    /**
     * For You copies the controller's list into a new ArrayList. Followed asks for the feed
     * filtered by selectedChannelId, where 0 means every channel.
     */
    private void updateMedia(boolean autoLoad) {
        if (currentSegment == SEGMENT_FOR_YOU) {
            currentMedia = new ArrayList<>(exploreController.getForYouMedia());
        } else {
            currentMedia = exploreController.getFilteredMedia(selectedChannelId);
        }
        if (autoLoad && selectedChannelId != 0 && currentMedia.isEmpty()) {
            exploreController.loadMore();
        }
    }

    /**
     * Header rows exist only in Followed: breaking first, then digest. Example: breaking is set
     * and the digest is empty, so headerCount is 1 and media starts at adapter position 1.
     */
    private int headerCount() {
        if (currentSegment != SEGMENT_FOLLOWED) return 0;
        return (breakingItem != null ? 1 : 0) + (digestItems.isEmpty() ? 0 : 1);
    }

    /**
     * Maps an adapter position to its media item. It returns null for header and footer positions.
     * Example: with 2 headers, position 5 gives currentMedia[3].
     */
    private MessageObject itemAt(int position) {
        int headers = headerCount();
        if (position < headers) return null;
        int idx = position - headers;
        if (idx >= 0 && idx < currentMedia.size()) return currentMedia.get(idx);
        return null;
    }

    /**
     * Requests the next page when the last visible position is within 12 of the item count.
     * Example: with 60 items it triggers once position 48 or later is visible, hasMore is true,
     * nothing is loading and lastChainTotal is not 60. It then stores 60, so repeated calls do
     * nothing until the count changes or the user scrolls down.
     */
    private void checkLoadMore() {
        if (currentSegment == SEGMENT_FOR_YOU) return; // no pagination there
        if (listView == null || adapter == null || exploreController == null || layoutManager == null) return;
        int totalItemCount = adapter.getItemCount();
        if (totalItemCount <= 0) return;

        // Takes the larger of the last fully visible and the last partly visible position, so a
        // partly shown last row still counts. If nothing is fully visible, it falls back to the
        // partly visible one.
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastVisible == RecyclerView.NO_POSITION) {
            lastVisible = layoutManager.findLastVisibleItemPosition();
        } else {
            int lastVisibleAny = layoutManager.findLastVisibleItemPosition();
            if (lastVisibleAny != RecyclerView.NO_POSITION) {
                lastVisible = Math.max(lastVisible, lastVisibleAny);
            }
        }
        if (lastVisible == RecyclerView.NO_POSITION) return;
        if (lastVisible >= totalItemCount - 12 && exploreController.hasMore()
                && !exploreController.isLoading() && lastChainTotal != totalItemCount) {
            lastChainTotal = totalItemCount;
            exploreController.loadMore();
        }
    }

    /**
     * Defers the check until the list has laid out the rows added by the latest
     * notifyDataSetChanged; otherwise the visible positions would still reflect the old data.
     */
    private void postCheckLoadMore() {
        if (listView != null) {
            listView.post(this::checkLoadMore);
        }
    }

    /**
     * Every controller change, segment switch or filter change ends here. The media list and both
     * header snapshots are assigned before notifyDataSetChanged, because the adapter reads all
     * three. The empty text depends only on currentMedia, so header rows can still show above it.
     */
    private void updateUIState() {
        if (adapter == null) return;
        interestsView.adapter.update();
        applySegmentLayout();
        updateMedia(true);
        long now = System.currentTimeMillis();
        // Breaking is shown only when it is enabled and its dismissed-until time is already past.
        // Example: after a dismiss at time T, dismissBreaking stores T + 6 h, and until then
        // breakingItem stays null.
        breakingItem = (exploreController.isBreakingEnabled()
                && exploreController.getBreakingDismissedUntil() < now)
                ? exploreController.getBreakingItem() : null;
        digestItems = (exploreController.isDigestEnabled()
                && exploreController.getDigestDismissedUntil() < now)
                ? exploreController.getDigestItems() : new ArrayList<>();

        adapter.notifyDataSetChanged();
        boolean empty = currentMedia.isEmpty();
        // Message choice, in order: For You shows loading or its own empty text; search mode shows
        // loading while the hashtag or global peer search runs; otherwise it shows the general
        // loading text, and finally ExploreEmpty.
        if (empty) {
            emptyTextView.setVisibility(View.VISIBLE);
            if (currentSegment == SEGMENT_FOR_YOU) {
                boolean loadingFY = exploreController.isForYouLoading();
                emptyTextView.setText(LocaleController.getString(loadingFY
                        ? R.string.ExploreLoading : R.string.LuxGramExploreForYouEmpty));
            } else if (exploreController.isSearchMode()) {
                // While resolving the query the feed stays empty, so surface a
                // loading message instead of a misleading "no results" one.
                boolean searching = exploreController.isSearchLoading()
                        || exploreController.isGlobalPeersLoading();
                emptyTextView.setText(LocaleController.getString(
                        searching ? R.string.ExploreLoading : R.string.LuxGramExploreSearchEmpty));
            } else if (exploreController.isLoading()) {
                emptyTextView.setText(LocaleController.getString(R.string.ExploreLoading));
            } else {
                emptyTextView.setText(LocaleController.getString(R.string.ExploreEmpty));
            }
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the whole chips row. Each chip bakes the selection into its ring color when it is
     * created, so any change of selection or search state needs a rebuild. In search mode it shows
     * clear, query and global peers. Otherwise it shows All, channels, the hidden chip and topics.
     */
    private void rebuildChips() {
        if (chipsContainer == null) return;
        Context context = getContext();
        if (context == null) return;
        chipsContainer.removeAllViews();

        if (exploreController.isSearchMode()) {
            // Search results view: clear + query + global peer chips
            chipsContainer.addView(makeClearResultsChip(context));
            chipsContainer.addView(makeQueryChip(context, exploreController.getSearchQuery()));
            ArrayList<TLRPC.Chat> globals = exploreController.getGlobalPeers();
            if (!globals.isEmpty()) {
                chipsContainer.addView(makeGlobalLabelChip(context));
                for (int i = 0; i < globals.size(); i++) {
                    chipsContainer.addView(makeGlobalPeerChip(context, globals.get(i)));
                }
            }
            chipsContainer.requestLayout();
            // Remembers how many global peer chips were drawn, so that didReceivedNotification
            // rebuilds only when the controller's count differs.
            lastGlobalChipCount = globals.size();
            return;
        }

        ArrayList<LuxGramExploreController.ChannelInfo> channels = exploreController.getChannels();
        // Drops a selection whose channel is no longer listed, so the feed does not stay filtered
        // on a channel that has no chip.
        if (selectedChannelId != 0) {
            boolean found = false;
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).dialogId == selectedChannelId) {
                    found = true;
                    break;
                }
            }
            if (!found) selectedChannelId = 0;
        }
        chipsContainer.addView(makeAllChip(context));
        for (int i = 0; i < channels.size(); i++) {
            chipsContainer.addView(makeChannelChip(context, channels.get(i)));
        }
        // The hidden chip appears only when at least one channel is hidden; it opens
        // luxgramManageHidden.
        int hiddenCount = exploreController.getHiddenCount();
        if (hiddenCount > 0) {
            chipsContainer.addView(makeHiddenChip(context));
        }
        for (int i = 0; i < TOPICS.length; i++) {
            chipsContainer.addView(makeTopicChip(context, TOPICS[i]));
        }
        chipsContainer.requestLayout();
        // Outside search mode no global chips are drawn. An update that brings a non-empty global
        // peer list therefore differs from 0 and causes a rebuild.
        lastGlobalChipCount = 0;
    }

    /**
     * Tapping it clears the channel filter only when one is set. The ring stroke always has the
     * same width, but its color 0 is fully transparent when another chip is selected, so chip size
     * never changes with selection.
     */
    private LinearLayout makeAllChip(Context context) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));
        chip.setOnClickListener(v -> {
            if (selectedChannelId != 0) {
                selectedChannelId = 0;
                rebuildChips();
                updateUIState();
            }
        });

        FrameLayout avatarFrame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(AndroidUtilities.dp(2), selectedChannelId == 0 ? GOLD : 0);
        avatarFrame.setBackgroundDrawable(ring);
        avatarFrame.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.luxgram_explore);
        imageView.setColorFilter(GOLD);
        avatarFrame.addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        chip.addView(avatarFrame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setTypeface(AndroidUtilities.bold());
        title.setMaxLines(1);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        title.setText(LocaleController.getString(R.string.ExploreFilterAll));
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    /**
     * A tap selects this channel and rebuilds, so the gold ring moves to this chip. A long press
     * opens the delete or hide dialog. Titles are single-line and capped at 62dp, so long names
     * end with an ellipsis.
     */
    private LinearLayout makeChannelChip(Context context, final LuxGramExploreController.ChannelInfo channel) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));
        chip.setOnClickListener(v -> {
            selectedChannelId = channel.dialogId;
            rebuildChips();
            updateUIState();
        });
        chip.setOnLongClickListener(v -> {
            luxgramShowChannelOptions(channel);
            return true;
        });

        FrameLayout avatarFrame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(AndroidUtilities.dp(2), selectedChannelId == channel.dialogId ? GOLD : 0);
        avatarFrame.setBackgroundDrawable(ring);
        avatarFrame.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(24));
        AvatarDrawable drawable = new AvatarDrawable(channel.chat);
        avatar.setForUserOrChat(channel.chat, drawable);
        avatarFrame.addView(avatar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        chip.addView(avatarFrame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setMaxLines(1);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxWidth(AndroidUtilities.dp(62));
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        title.setText(channel.chat.title);
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    /**
     * The media index is the adapter position minus headerCount. The post is marked seen before
     * opening, and a failure there is only logged, so opening still goes ahead. The viewer
     * receives the whole currentMedia list, so swiping moves through the feed, and provider
     * supplies the cell positions.
     */
    private void openMedia(LuxGramExploreMediaCell cell, int position) {
        int mediaIndex = position - headerCount();
        if (currentMedia == null || mediaIndex < 0 || mediaIndex >= currentMedia.size()) return;
        // Mark this post as seen before opening it.
        try {
            MessageObject open = currentMedia.get(mediaIndex);
            if (open != null) {
                LuxGramExploreSeen.markSeen(currentAccount, open.getDialogId(), open.getId());
            }
        } catch (Throwable t) {
            FileLog.e(t);
        }
        PhotoViewer.getInstance().setParentActivity(null, this, null);
        PhotoViewer.getInstance().setLuxGramVerticalNav(true);
        PhotoViewer.getInstance().openPhoto(currentMedia, mediaIndex, 0, 0, 0, provider);
    }

    /**
     * Channel dialog ids are negative, so the chat id passed to ChatActivity is the negated dialog
     * id.
     */
    private void openChannel(LuxGramExploreMediaCell cell) {
        MessageObject message = cell.getMessageObject();
        if (message == null) return;
        long did = message.getDialogId();
        Bundle args = new Bundle();
        args.putLong("chat_id", -did);
        presentFragment(new ChatActivity(args));
    }

    /**
     * Connects PhotoViewer to the grid: it finds the on-screen cell for a photo, marks posts seen
     * while swiping, and refreshes the feed on close.
     */
    private final PhotoViewer.EmptyPhotoViewerProvider provider = new PhotoViewer.EmptyPhotoViewerProvider() {
        @Override
        public PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean provide) {
            // Only attached children are scanned. If the item has scrolled off screen, the result
            // is null and the viewer gets no cell to animate from.
            if (listView == null || messageObject == null) return null;
            int count = listView.getChildCount();
            for (int a = 0; a < count; a++) {
                View view = listView.getChildAt(a);
                if (view instanceof LuxGramExploreMediaCell) {
                    LuxGramExploreMediaCell cell = (LuxGramExploreMediaCell) view;
                    MessageObject cellMessage = cell.getMessageObject();
                    // Both id and dialog id must match, because a message id alone can repeat
                    // across different channels in the same feed.
                    if (cellMessage != null && messageObject.getId() == cellMessage.getId()
                            && messageObject.getDialogId() == cellMessage.getDialogId()) {
                        int[] loc = new int[2];
                        cell.getLocationInWindow(loc);
                        PhotoViewer.PlaceProviderObject obj = new PhotoViewer.PlaceProviderObject();
                        obj.viewX = loc[0];
                        obj.viewY = loc[1];
                        obj.parentView = listView;
                        obj.imageReceiver = cell.getImageReceiver();
                        obj.thumb = obj.imageReceiver.getBitmapSafe();
                        obj.radius = obj.imageReceiver.getRoundRadius(true);
                        obj.clipTopAddition = 0;
                        obj.clipBottomAddition = 0;
                        return obj;
                    }
                }
            }
            return null;
        }

        @Override
        public void willSwitchFromPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index) {
            // Mark channel posts as seen while swiping through the viewer.
            try {
                // Only negative dialog ids, meaning channels and chats, are marked; other dialogs
                // are skipped.
                if (messageObject != null && messageObject.getDialogId() < 0) {
                    LuxGramExploreSeen.markSeen(currentAccount, messageObject.getDialogId(), messageObject.getId());
                }
            } catch (Throwable t) {
                FileLog.e(t);
            }
        }

        @Override
        public void onClose() {
            // Re-read the feed shortly after the viewer closes.
            try {
                if (listView != null) {
                    // The feed is re-read 420 ms after the viewer closes, rather than during the
                    // close.
                    listView.postDelayed(LuxGramExploreActivity.this::updateUIState, 420);
                }
            } catch (Throwable t) {
                FileLog.e(t);
            }
        }
    };

    /**
     * Status bar plus action bar height; every row margin in createView and applySegmentLayout is
     * measured from this value.
     */
    private int headerOffset() {
        return AndroidUtilities.statusBarHeight + ActionBar.getCurrentActionBarHeight();
    }

    /**
     * ARGB accent color. The 0x22, 0x33 and 0x66 variants used elsewhere keep its RGB and only
     * lower the alpha.
     */
    private static final int GOLD = 0xFFF5B90D;

    private View createSegmentRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        LinearLayout pills = new LinearLayout(context);
        pills.setOrientation(LinearLayout.HORIZONTAL);
        pills.setGravity(Gravity.CENTER_VERTICAL);
        pills.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));

        // Followed is created in the active style because currentSegment starts at
        // SEGMENT_FOLLOWED.
        segFollowedView = makeSegmentPill(context, LocaleController.getString(R.string.LuxGramExploreSegFollowed), true);
        segForYouView = makeSegmentPill(context, LocaleController.getString(R.string.LuxGramExploreSegForYou), false);
        pills.addView(segFollowedView);
        pills.addView(segForYouView);
        row.addView(pills, new FrameLayout.LayoutParams(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(44), Gravity.TOP);
        lp.topMargin = headerOffset();
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * The "first" flag sets both the initial style and which segment a tap selects, so the pill
     * order and the segment mapping are tied together.
     */
    private TextView makeSegmentPill(Context context, String text, boolean first) {
        TextView v = new TextView(context);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setSingleLine(true);
        v.setTypeface(AndroidUtilities.bold());
        v.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(7),
                AndroidUtilities.dp(16), AndroidUtilities.dp(7));
        v.setText(text);
        styleSegmentPill(v, first);
        v.setOnClickListener(view -> setSegment(first ? SEGMENT_FOLLOWED : SEGMENT_FOR_YOU));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT);
        lp.rightMargin = AndroidUtilities.dp(8);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * The active pill has a gold fill with dark text. The inactive pill has a transparent fill,
     * gold text and a faint gold outline.
     */
    private void styleSegmentPill(TextView v, boolean active) {
        v.setTextColor(active ? 0xFF141005 : GOLD);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(AndroidUtilities.dp(20));
        gd.setColor(active ? GOLD : 0x00000000);
        gd.setStroke(AndroidUtilities.dp(1), active ? GOLD : 0x33F5B90D);
        v.setBackgroundDrawable(gd);
    }

    /**
     * Does nothing when the segment is unchanged or there is no context, which avoids touching
     * views that createView may not have built yet. It restyles both pills, then the layout is
     * moved before updateUIState re-reads the matching list.
     */
    private void setSegment(int segment) {
        if (currentSegment == segment) return;
        Context context = getContext();
        if (context == null) return;
        currentSegment = segment;
        styleSegmentPill(segFollowedView, segment == SEGMENT_FOLLOWED);
        styleSegmentPill(segForYouView, segment == SEGMENT_FOR_YOU);
        if (segment == SEGMENT_FOR_YOU) {
            // Reload the For You feed and its interest categories each time it is opened.
            exploreController.loadForYou();
            exploreController.loadInterests();
        }
        applySegmentLayout();
        updateUIState();
    }

    /**
     * For You hides chips and search and shows the interest categories, if any, in the chips' 88dp.
     * The filter row then moves up to 44dp, just under the segment row, and the list to 86dp
     * (44 + 42), each 88dp lower with the categories. In Followed they go back to 180 and 222.
     */
    private void applySegmentLayout() {
        boolean forYou = currentSegment == SEGMENT_FOR_YOU;
        boolean interests = forYou && !exploreController.getInterests().isEmpty();
        chipsScroll.setVisibility(forYou ? View.GONE : View.VISIBLE);
        searchRow.setVisibility(forYou ? View.GONE : View.VISIBLE);
        interestsView.setVisibility(interests ? View.VISIBLE : View.GONE);

        FrameLayout.LayoutParams filterLp = (FrameLayout.LayoutParams) filterRow.getLayoutParams();
        filterLp.topMargin = headerOffset() + AndroidUtilities.dp(forYou ? (interests ? 132 : 44) : 180);
        filterRow.setLayoutParams(filterLp);

        FrameLayout.LayoutParams listLp = (FrameLayout.LayoutParams) listView.getLayoutParams();
        listLp.topMargin = headerOffset() + AndroidUtilities.dp(forYou ? (interests ? 174 : 86) : 222);
        listView.setLayoutParams(listLp);
    }

    /**
     * Breaking is always at position 0. The digest is at 1 when breaking exists and at 0
     * otherwise. Any other position does nothing here.
     */
    private void openHeader(int position) {
        if (currentSegment != SEGMENT_FOLLOWED) return;
        if (position == 0 && breakingItem != null) {
            openPostInChat(breakingItem);
            return;
        }
        if (!digestItems.isEmpty() && position == (breakingItem != null ? 1 : 0)) {
            // Open the digest's first post
            openPostInChat(digestItems.get(0));
        }
    }

    /**
     * Labels and action codes are kept in two parallel lists, so the dialog's index w maps to the
     * right action code whichever segment's items were added. The title falls back to the Explore
     * string when the chat is unknown or has no title.
     */
    private void showItemMenu(int position) {
        final MessageObject msg = itemAt(position);
        if (msg == null || getParentActivity() == null) return;
        boolean isForYou = currentSegment == SEGMENT_FOR_YOU;
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<Integer> acts = new ArrayList<>();
        // 0 = quick save, 1 = open post, 2 = less of this, 3 = hide channel,
        // 4 = join channel, 5 = not interested, 6 = hide channel (forYou)
        labels.add(LocaleController.getString(R.string.LuxGramExploreQuickSave)); acts.add(0);
        labels.add(LocaleController.getString(R.string.LuxGramExploreOpenPost)); acts.add(1);
        if (isForYou) {
            labels.add(LocaleController.getString(R.string.LuxGramExploreJoinChannel)); acts.add(4);
            labels.add(LocaleController.getString(R.string.LuxGramExploreNotInterested)); acts.add(5);
            labels.add(LocaleController.getString(R.string.LuxGramExploreHideChannel)); acts.add(6);
        } else {
            labels.add(LocaleController.getString(R.string.LuxGramExploreLessOfThis)); acts.add(2);
            labels.add(LocaleController.getString(R.string.LuxGramExploreHideChannel)); acts.add(3);
        }
        TLRPC.Chat chat = getMessagesController().getChat(-msg.getDialogId());
        // The chat is looked up by the negated dialog id, which gives the positive channel id
        // stored in MessagesController.
        String title = (chat != null && !TextUtils.isEmpty(chat.title)) ? chat.title
                : LocaleController.getString(R.string.Explore);
        new AlertDialog.Builder(getParentActivity())
                .setTitle(title)
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    // An index outside the list becomes -1 and matches no branch.
                    int act = (w >= 0 && w < acts.size()) ? acts.get(w) : -1;
                    if (act == 0) saveToSavedMessages(msg);
                    else if (act == 1) openPostInChat(msg);
                    else if (act == 2) {
                        // The channel's dialog id and the value 7 are passed to the controller as
                        // they stand. Chips and feed are then rebuilt to reflect the new ranking.
                        exploreController.demoteChannel(msg.getDialogId(), 7);
                        rebuildChips();
                        updateUIState();
                        if (getParentActivity() != null) {
                            Toast.makeText(getParentActivity(),
                                    LocaleController.getString(R.string.LuxGramExploreLessDone), Toast.LENGTH_SHORT).show();
                        }
                    } else if (act == 3) {
                        exploreController.setHidden(msg.getDialogId(), true);
                        // Hiding the selected channel also clears the selection, so the feed does
                        // not stay filtered on a channel without a chip.
                        if (selectedChannelId == msg.getDialogId()) selectedChannelId = 0;
                        rebuildChips();
                        updateUIState();
                        if (getParentActivity() != null) {
                            Toast.makeText(getParentActivity(),
                                    LocaleController.getString(R.string.LuxGramExploreHideDone), Toast.LENGTH_SHORT).show();
                        }
                    } else if (act == 4) {
                        joinChannel(getMessagesController().getChat(-msg.getDialogId()));
                    } else if (act == 5) {
                        // For You actions change only For You state, so chips are not rebuilt;
                        // updateUIState re-reads the list.
                        exploreController.skipForYouMessage(msg.getDialogId(), msg.getId());
                        updateUIState();
                        if (getParentActivity() != null) {
                            Toast.makeText(getParentActivity(),
                                    LocaleController.getString(R.string.LuxGramExploreNotIntDone), Toast.LENGTH_SHORT).show();
                        }
                    } else if (act == 6) {
                        exploreController.setForYouChannelHidden(msg.getDialogId(), true);
                        updateUIState();
                        if (getParentActivity() != null) {
                            Toast.makeText(getParentActivity(),
                                    LocaleController.getString(R.string.LuxGramExploreHideDone), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Forwards one message silently to the current user's own peer. random_id is a fresh random
     * long for the single forwarded id. When the source peer cannot be resolved, an empty input
     * peer is sent. The result toast runs on the UI thread and is skipped if the activity is gone.
     */
    private void saveToSavedMessages(MessageObject msg) {
        try {
            org.telegram.tgnet.TLRPC.TL_messages_forwardMessages req = new org.telegram.tgnet.TLRPC.TL_messages_forwardMessages();
            req.to_peer = getMessagesController().getInputPeer(getUserConfig().getClientUserId());
            org.telegram.tgnet.TLRPC.InputPeer fromPeer = getMessagesController().getInputPeer(msg.getDialogId());
            if (fromPeer == null) fromPeer = new org.telegram.tgnet.TLRPC.TL_inputPeerEmpty();
            req.from_peer = fromPeer;
            req.id.add(Integer.valueOf(msg.getId()));
            req.random_id.add(Long.valueOf(Utilities.random.nextLong()));
            req.silent = true;
            getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (getParentActivity() == null) return;
                Toast.makeText(getParentActivity(), error == null
                                ? LocaleController.getString(R.string.LuxGramExploreSavedDone)
                                : LocaleController.getString(R.string.LuxGramExploreSaveFailed),
                        Toast.LENGTH_SHORT).show();
            }), org.telegram.tgnet.ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    /**
     * Joins the chat and applies the returned Updates. It then switches to Followed, because
     * joined channels appear there. The chips are rebuilt and the controller is refreshed with
     * force = true.
     */
    private void joinChannel(TLRPC.Chat chat) {
        if (chat == null || getParentActivity() == null) return;
        try {
            org.telegram.tgnet.TLRPC.TL_channels_joinChannel req = new org.telegram.tgnet.TLRPC.TL_channels_joinChannel();
            req.channel = getMessagesController().getInputChannel(chat);
            getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                try {
                    if (error != null) {
                        if (getParentActivity() != null) Toast.makeText(getParentActivity(), error.text, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (response instanceof org.telegram.tgnet.TLRPC.Updates) {
                        getMessagesController().processUpdates((org.telegram.tgnet.TLRPC.Updates) response, false);
                    }
                    if (getParentActivity() != null) {
                        Toast.makeText(getParentActivity(),
                                LocaleController.getString(R.string.LuxGramExploreJoinedDone), Toast.LENGTH_SHORT).show();
                    }
                    // Joined channels belong to the followed feed.
                    setSegment(SEGMENT_FOLLOWED);
                    rebuildChips();
                    exploreController.refreshIfNeeded(true);
                } catch (Throwable t) {
                    FileLog.e(t);
                }
            }), org.telegram.tgnet.ConnectionsManager.RequestFlagInvokeAfter);
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    /**
     * Dialog id 0 is ignored. Negative ids open as chat_id with the sign removed and positive ids
     * as user_id. message_id is set only for positive ids, so ChatActivity jumps to the post only
     * when one is known.
     */
    private void openPostInChat(MessageObject msg) {
        if (msg == null || getParentActivity() == null) return;
        long did = msg.getDialogId();
        if (did == 0) return;
        Bundle args = new Bundle();
        if (did < 0) args.putLong("chat_id", -did);
        else args.putLong("user_id", did);
        if (msg.getId() > 0) args.putInt("message_id", msg.getId());
        presentFragment(new ChatActivity(args));
    }

    /**
     * A 48dp row at offset 132 holding a rounded 40dp pill. The icon starts 14dp in and is 20dp
     * wide, so the field starts at 42dp to clear it.
     */
    private View createSearchRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        FrameLayout pill = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AndroidUtilities.dp(23));
        bg.setColor(getThemedColor(Theme.key_graySection));
        bg.setStroke(AndroidUtilities.dp(1), 0x33F5B90D);
        pill.setBackgroundDrawable(bg);
        row.addView(pill, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, 40, Gravity.CENTER,
                8, 4, 8, 4));

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.outline_search_1_24);
        icon.setColorFilter(GOLD);
        pill.addView(icon, LayoutHelper.createFrame(20, 20, Gravity.CENTER_VERTICAL,
                14, 0, 0, 0));

        searchField = new EditText(context);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        searchField.setHint(LocaleController.getString(R.string.LuxGramExploreSearchHint));
        searchField.setSingleLine(true);
        searchField.setBackgroundDrawable(null);
        searchField.setPadding(0, 0, 0, 0);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        pill.addView(searchField, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL,
                42, 0, 10, 0));

        // The IME search action and a hardware Enter key-down both submit. The keyboard is hidden
        // and the event consumed, so Enter does not also reach the single-line field.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                submitSearch(searchField.getText().toString());
                AndroidUtilities.hideKeyboard(searchField);
                return true;
            }
            return false;
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(48), Gravity.TOP);
        lp.topMargin = headerOffset() + AndroidUtilities.dp(132);
        row.setLayoutParams(lp);
        return row;
    }

    private void submitSearch(String raw) {
        String q = raw == null ? "" : raw.trim();
        if (q.isEmpty()) {
            clearSearchResults();
            return;
        }
        // Only a @username or an explicit t.me link can be resolved to a chat.
        // Anything else is a search query: never map free text onto a channel.
        String username = extractUsername(q);
        if (username != null) {
            luxgramResolveAndSearch(username);
            return;
        }
        selectedChannelId = 0;
        exploreController.searchHashtag(q);
        exploreController.searchGlobalPeers(q);
        rebuildChips();
        updateUIState();
    }

    // Returns the username from "@user" or a t.me / telegram.me link.
    private static String extractUsername(String q) {
        String u = null;
        if (q.startsWith("@")) {
            u = q.substring(1).trim();
        } else {
            // The pattern must match the whole input, case-insensitively, with an optional
            // http/https scheme and trailing slash. Example: "T.ME/Abcd_1/" gives "Abcd_1", while
            // a link with a post number after the name does not match and is treated as plain
            // text.
            Matcher m = Pattern
                    .compile("(?i)(?:https?://)?(?:t\\.me|telegram\\.me)/([A-Za-z0-9_]{4,64})/?").matcher(q);
            if (m.matches()) {
                u = m.group(1);
            }
        }
        // The same 4 to 64 character rule also applies to the "@" form. Example: "@ab" returns
        // null and falls through to a plain text search.
        return (u != null && u.matches("[A-Za-z0-9_]{4,64}")) ? u : null;
    }

    private void luxgramResolveAndSearch(String username) {
        if (getParentActivity() == null) return;
        selectedChannelId = 0;
        rebuildChips();
        updateUIState();
        exploreController.beginSearch("@" + username);
        TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
        req.username = username;
        // Fails on server errors, so an unknown username arrives as an error with no
        // TL_contacts_resolvedPeer and takes the "no peer" branch.
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (fragmentView == null || !exploreController.isSearchMode()) return; // user moved on
            if (response instanceof TLRPC.TL_contacts_resolvedPeer) {
                org.telegram.tgnet.TLRPC.TL_contacts_resolvedPeer resolved = (org.telegram.tgnet.TLRPC.TL_contacts_resolvedPeer) response;
                // Returned users and chats are stored first, so the following
                // getChat(peer.channel_id) can find the resolved channel.
                getMessagesController().putUsers(resolved.users, false);
                getMessagesController().putChats(resolved.chats, false);
                TLRPC.Chat ch = null;
                TLRPC.Peer peer = resolved.peer;
                if (peer != null && peer.channel_id != 0) {
                    ch = getMessagesController().getChat(peer.channel_id);
                }
                if (ch != null && ChatObject.isChannel(ch)) {
                    // The channel's dialog id is the negated chat id, matching the sign convention
                    // used for dialog ids throughout the feed.
                    exploreController.searchChannel(-ch.id, "@" + username);
                    rebuildChips();
                    updateUIState();
                    return;
                }
                Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramExploreSearchUserOnly), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramExploreSearchNoPeer), Toast.LENGTH_SHORT).show();
            }
            // No channel resolved: leave search mode.
            exploreController.clearSearch();
            rebuildChips();
            updateUIState();
        }), org.telegram.tgnet.ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Leaves controller search mode and empties the field, then rebuilds chips back to the channel
     * list.
     */
    private void clearSearchResults() {
        exploreController.clearSearch();
        if (searchField != null) searchField.setText("");
        rebuildChips();
        updateUIState();
    }

    /**
     * A 42dp row at offset 180 holding the media-type pills on the start side and a 34dp round
     * settings button inset 10dp from the end.
     */
    private View createFilterRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        filterPills = new LinearLayout(context);
        filterPills.setOrientation(LinearLayout.HORIZONTAL);
        filterPills.setGravity(Gravity.CENTER_VERTICAL);
        filterPills.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4),
                AndroidUtilities.dp(8), AndroidUtilities.dp(6));
        fillFilterPills(context);
        row.addView(filterPills, new FrameLayout.LayoutParams(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        // Explore settings in a circular button on the right.
        ImageView settings = new ImageView(context);
        settings.setImageResource(R.drawable.msg_settings);
        settings.setColorFilter(GOLD);
        GradientDrawable sb = new GradientDrawable();
        sb.setShape(GradientDrawable.OVAL);
        sb.setColor(0x22F5B90D);
        settings.setBackgroundDrawable(sb);
        int pad = AndroidUtilities.dp(7);
        settings.setPadding(pad, pad, pad, pad);
        settings.setOnClickListener(v -> {
            try {
                presentFragment(new LuxGramExploreSettingsActivity());
            } catch (Throwable t) {
                FileLog.e(t);
            }
        });
        FrameLayout.LayoutParams sLp = new FrameLayout.LayoutParams(
                AndroidUtilities.dp(34), AndroidUtilities.dp(34), Gravity.CENTER_VERTICAL | Gravity.END);
        sLp.rightMargin = AndroidUtilities.dp(10);
        row.addView(settings, sLp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(42), Gravity.TOP);
        lp.topMargin = headerOffset() + AndroidUtilities.dp(180);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * Filter codes are 0, 1 and 2 for the All, Videos and Photos labels. The pills are recreated
     * on each change because each one sets its active style once, at creation.
     */
    private void fillFilterPills(Context context) {
        filterPills.removeAllViews();
        filterPills.addView(makeFilterPill(context, LocaleController.getString(R.string.ExploreFilterAll), 0));
        filterPills.addView(makeFilterPill(context, LocaleController.getString(R.string.LuxGramExploreFilterVideos), 1));
        filterPills.addView(makeFilterPill(context, LocaleController.getString(R.string.LuxGramExploreFilterPhotos), 2));
    }

    /**
     * A tap on the active filter does nothing. Otherwise it stores the new filter in the
     * controller, rebuilds the pills so the highlight moves, and re-reads the feed.
     */
    private TextView makeFilterPill(Context context, String text, final int filter) {
        TextView v = new TextView(context);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setSingleLine(true);
        v.setTypeface(AndroidUtilities.bold());
        v.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6),
                AndroidUtilities.dp(14), AndroidUtilities.dp(6));
        boolean active = exploreController.getMediaFilter() == filter;
        v.setText(text);
        v.setTextColor(active ? 0xFF141005 : GOLD);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(AndroidUtilities.dp(20));
        gd.setColor(active ? GOLD : 0x00000000);
        gd.setStroke(AndroidUtilities.dp(1), active ? GOLD : 0x33F5B90D);
        v.setBackgroundDrawable(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT);
        lp.rightMargin = AndroidUtilities.dp(8);
        v.setLayoutParams(lp);
        v.setOnClickListener(view -> {
            if (exploreController.getMediaFilter() == filter) return;
            exploreController.setMediaFilter(filter);
            if (getContext() != null) fillFilterPills(getContext());
            updateUIState();
        });
        return v;
    }

    /**
     * -1 means the chips have never been built. 0 is set in normal mode and the drawn count in
     * search mode; didReceivedNotification compares against it.
     */
    private int lastGlobalChipCount = -1;

    /**
     * A label chip marking where global results begin; it has no click handler.
     */
    private LinearLayout makeGlobalLabelChip(Context context) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));

        FrameLayout avatarFrame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0x22F5B90D);
        ring.setStroke(AndroidUtilities.dp(2), GOLD);
        avatarFrame.setBackgroundDrawable(ring);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.outline_search_1_24);
        imageView.setColorFilter(GOLD);
        avatarFrame.addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        chip.addView(avatarFrame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        title.setText(LocaleController.getString(R.string.LuxGramExploreGlobalResults));
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    private LinearLayout makeGlobalPeerChip(Context context, final TLRPC.Chat chat) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));
        // Global results are chats, so their positive id is passed directly as chat_id, with no
        // sign change.
        chip.setOnClickListener(v -> {
            try {
                Bundle args = new Bundle();
                args.putLong("chat_id", chat.id);
                presentFragment(new ChatActivity(args));
            } catch (Throwable t) {
                FileLog.e(t);
            }
        });

        FrameLayout avatarFrame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(AndroidUtilities.dp(2), GOLD);
        avatarFrame.setBackgroundDrawable(ring);
        avatarFrame.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(24));
        avatar.setForUserOrChat(chat, new AvatarDrawable(chat));
        avatarFrame.addView(avatar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        chip.addView(avatarFrame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setMaxLines(1);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxWidth(AndroidUtilities.dp(62));
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        title.setText(chat.title);
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    /**
     * The first chip in search mode; it does the same as submitting an empty query.
     */
    private LinearLayout makeClearResultsChip(Context context) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));
        chip.setOnClickListener(v -> clearSearchResults());

        FrameLayout frame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0x22F5B90D);
        ring.setStroke(AndroidUtilities.dp(2), GOLD);
        frame.setBackgroundDrawable(ring);
        TextView x = new TextView(context);
        x.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        x.setTextColor(GOLD);
        x.setGravity(Gravity.CENTER);
        x.setText("\u2715");
        frame.addView(x, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        chip.addView(frame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setTypeface(AndroidUtilities.bold());
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        title.setText(LocaleController.getString(R.string.LuxGramExploreClearResults));
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    private LinearLayout makeQueryChip(Context context, String query) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));
        // Tapping the query chip only focuses the search field so the query can be edited.
        chip.setOnClickListener(v -> {
            if (searchField != null) searchField.requestFocus();
        });

        FrameLayout frame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(AndroidUtilities.dp(2), GOLD);
        frame.setBackgroundDrawable(ring);
        TextView icon = new TextView(context);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        icon.setTextColor(GOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setText("\u2726");
        frame.addView(icon, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        chip.addView(frame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setMaxLines(1);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxWidth(AndroidUtilities.dp(150));
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        String q = query == null ? "" : query;
        // The label is prefixed to the query. The title is capped at 150dp, wider than channel
        // chips, because queries are usually longer.
        title.setText(LocaleController.getString(R.string.LuxGramExploreResultsFor) + " " + q);
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    private LinearLayout makeTopicChip(Context context, final String topic) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));
        // Starts a hashtag search with the topic text. Rebuilding afterwards switches the chips
        // row into search mode.
        chip.setOnClickListener(v -> {
            exploreController.searchHashtag(topic);
            rebuildChips();
            updateUIState();
        });

        FrameLayout frame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0x22F5B90D);
        ring.setStroke(AndroidUtilities.dp(2), 0x33F5B90D);
        frame.setBackgroundDrawable(ring);
        TextView hash = new TextView(context);
        hash.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        hash.setTextColor(GOLD);
        hash.setGravity(Gravity.CENTER);
        hash.setText("#");
        frame.addView(hash, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        chip.addView(frame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        title.setText(topic);
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    private LinearLayout makeHiddenChip(Context context) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(6), AndroidUtilities.dp(7), AndroidUtilities.dp(4));
        chip.setOnClickListener(v -> luxgramManageHidden());

        FrameLayout frame = new FrameLayout(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0x1F888888);
        ring.setStroke(AndroidUtilities.dp(2), 0x66888888);
        frame.setBackgroundDrawable(ring);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.mini_ephemeral_hidden_16);
        icon.setColorFilter(0xFF888888);
        frame.addView(icon, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        chip.addView(frame, LayoutHelper.createLinear(56, 56));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        title.setText(LocaleController.getString(R.string.LuxGramExploreHiddenChip));
        chip.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        return chip;
    }

    /**
     * Names come from cached chat titles, or "#" plus the id when a chat is unknown. The list is
     * captured when the dialog opens, so index w maps into it. Each choice rebuilds chips and
     * forces a controller refresh so the channel's posts return.
     */
    private void luxgramManageHidden() {
        if (getParentActivity() == null) return;
        ArrayList<Long> hidden = exploreController.getHiddenList();
        if (hidden.isEmpty()) return;
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < hidden.size(); i++) {
            TLRPC.Chat c = getMessagesController().getChat(-hidden.get(i));
            names.add(c != null && !TextUtils.isEmpty(c.title) ? c.title : "#" + hidden.get(i));
        }
        new AlertDialog.Builder(getParentActivity())
                .setTitle(LocaleController.getString(R.string.LuxGramExploreHiddenChip))
                .setItems(names.toArray(new String[0]), (d, w) -> {
                    if (w >= 0 && w < hidden.size()) {
                        exploreController.setHidden(hidden.get(w), false);
                        rebuildChips();
                        exploreController.refreshIfNeeded(true);
                    }
                })
                .setNeutralButton(LocaleController.getString(R.string.LuxGramExploreUnhideAll), (d, w) -> {
                    // Unhide All re-reads the hidden list at click time rather than using the
                    // captured one.
                    ArrayList<Long> all = exploreController.getHiddenList();
                    for (int i = 0; i < all.size(); i++) {
                        exploreController.setHidden(all.get(i), false);
                    }
                    rebuildChips();
                    exploreController.refreshIfNeeded(true);
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Index 0 asks for confirmation before deleting or leaving; index 1 hides the channel from
     * Explore only.
     */
    private void luxgramShowChannelOptions(final LuxGramExploreController.ChannelInfo channel) {
        if (getParentActivity() == null || channel == null || channel.chat == null) return;
        String[] options = new String[2];
        options[0] = LocaleController.getString(R.string.LuxGramExploreDeleteChannel);
        options[1] = LocaleController.getString(R.string.LuxGramExploreHideChannel);

        new AlertDialog.Builder(getParentActivity())
                .setTitle(channel.chat.title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        luxgramConfirmDeleteChannel(channel);
                    } else if (which == 1) {
                        luxgramHideChannel(channel);
                    }
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .show();
    }

    private void luxgramConfirmDeleteChannel(final LuxGramExploreController.ChannelInfo channel) {
        if (getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity())
                .setTitle(LocaleController.getString(R.string.LuxGramExploreDeleteChannel))
                .setMessage(LocaleController.formatString("LuxGramExploreDeleteChannelDesc", R.string.LuxGramExploreDeleteChannelDesc, channel.chat.title))
                .setPositiveButton(LocaleController.getString(R.string.Delete), (dialog, which) -> luxgramDeleteChannel(channel))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Prefers the cached chat over the copy in ChannelInfo when deciding the request. The creator
     * deletes the channel and others leave it. When the response arrives it applies Updates,
     * removes the local dialog, clears the selection and runs a full controller refresh.
     */
    private void luxgramDeleteChannel(final LuxGramExploreController.ChannelInfo channel) {
        if (channel == null || channel.chat == null) return;
        try {
            final TLRPC.Chat chat = getMessagesController().getChat(channel.chat.id);
            final TLRPC.Chat resolved = chat != null ? chat : channel.chat;
            TLObject req;
            if (resolved.creator) {
                org.telegram.tgnet.TLRPC.TL_channels_deleteChannel del = new org.telegram.tgnet.TLRPC.TL_channels_deleteChannel();
                del.channel = getMessagesController().getInputChannel(resolved);
                req = del;
            } else {
                org.telegram.tgnet.TLRPC.TL_channels_leaveChannel leave = new org.telegram.tgnet.TLRPC.TL_channels_leaveChannel();
                leave.channel = getMessagesController().getInputChannel(resolved);
                req = leave;
            }
            final long did = channel.dialogId;
            getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                try {
                    if (error != null) {
                        if (getParentActivity() != null) Toast.makeText(getParentActivity(), error.text, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (response instanceof org.telegram.tgnet.TLRPC.Updates) {
                        getMessagesController().processUpdates((org.telegram.tgnet.TLRPC.Updates) response, false);
                    }
                    getMessagesController().deleteDialog(did, 0, false);
                    if (getParentActivity() != null) {
                        Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramExploreLeftDone), Toast.LENGTH_SHORT).show();
                    }
                    selectedChannelId = 0;
                    rebuildChips();
                    exploreController.refresh();
                } catch (Throwable t) {
                    FileLog.e(t);
                }
            }), org.telegram.tgnet.ConnectionsManager.RequestFlagInvokeAfter);
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    /**
     * Hides locally with no server request. Like the menu path, it clears a matching selection
     * before rebuilding.
     */
    private void luxgramHideChannel(final LuxGramExploreController.ChannelInfo channel) {
        if (channel == null) return;
        exploreController.setHidden(channel.dialogId, true);
        if (selectedChannelId == channel.dialogId) selectedChannelId = 0;
        rebuildChips();
        updateUIState();
        if (getParentActivity() != null) {
            Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramExploreHideDone), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Each controller update refreshes the feed and queues a load-more check. Chips are
        // rebuilt only when the global peer count has changed, not on every update.
        if (id == NotificationCenter.luxgramExploreUpdated) {
            updateUIState();
            postCheckLoadMore();
            // Rebuild the chips when the number of global peer results changed.
            if (exploreController.getGlobalPeers().size() != lastGlobalChipCount) {
                rebuildChips();
            }
        } else if (id == NotificationCenter.dialogsNeedReload) {
            // Dialog changes can add or remove followed channels, so chips are rebuilt and the
            // controller may refresh if it considers that needed.
            rebuildChips();
            exploreController.refreshIfNeeded(false);
        }
    }

    /** Back from the settings screen: its hidden-channel and filter changes show in the chips and pills. */
    @Override
    public void onResume() {
        super.onResume();
        rebuildChips();
        if (filterPills != null) fillFilterPills(getContext());
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);
        if (!(fragmentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) fragmentView;
        if (viewGroup instanceof ScrollView && viewGroup.getChildCount() > 0 && viewGroup.getChildAt(0) instanceof ViewGroup) {
            viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        }
        // Bottom padding only grows: it becomes the larger of the current padding and the inset
        // plus 16dp. Example: a 48 px inset at density 2.625 adds 42 px, giving 90 px unless the
        // padding is already larger.
        int target = Math.max(viewGroup.getPaddingBottom(), bottom + AndroidUtilities.dp(16));
        viewGroup.setPadding(viewGroup.getPaddingLeft(), viewGroup.getPaddingTop(),
                viewGroup.getPaddingRight(), target);
        // Lets content draw into the padded area, so only the final scroll position is kept clear
        // of the inset.
        viewGroup.setClipToPadding(false);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        // Returning true makes the fragment draw edge to edge; onInsets then applies the bottom
        // inset.
        return true;
    }

    /**
     * A 48dp full-width row with a centered spinner, used for every footer position.
     */
    private static class FooterLoadingView extends FrameLayout {
        public FooterLoadingView(Context context) {
            super(context);
            RadialProgressView progressView = new RadialProgressView(context);
            progressView.setSize(AndroidUtilities.dp(22));
            addView(progressView, LayoutHelper.createFrame(28, 28, Gravity.CENTER));
        }
    }

    /**
     * Positions are laid out as headers (Followed only), then currentMedia, then at most one
     * footer. Example: breaking plus digest, 30 media and hasMore gives 2 + 30 + 1 = 33 rows, with
     * the footer at position 32.
     */
    private class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_MEDIA = 0;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_BREAKING = 2;
        private static final int TYPE_DIGEST = 3;
        private final Context context;

        public ExploreAdapter(Context context) {
            this.context = context;
        }

        /**
         * Used by the span lookup, which must not throw during layout. Any failure is treated as a
         * one-column media row.
         */
        int safeViewType(int position) {
            try { return getItemViewType(position); } catch (Throwable ignored) { return TYPE_MEDIA; }
        }

        @Override
        public int getItemViewType(int position) {
            // Breaking is checked before digest, so the digest slot moves to 0 when there is no
            // breaking item. Any position past the media range is the footer.
            if (currentSegment == SEGMENT_FOLLOWED) {
                if (position == 0 && breakingItem != null) return TYPE_BREAKING;
                int off = (breakingItem != null ? 1 : 0);
                if (!digestItems.isEmpty() && position == off) return TYPE_DIGEST;
                int h = headerCount();
                if (position >= h && position < h + currentMedia.size()) return TYPE_MEDIA;
                return TYPE_FOOTER;
            }
            // For You has no headers, so position maps straight into currentMedia.
            return position < currentMedia.size() ? TYPE_MEDIA : TYPE_FOOTER;
        }

        @Override
        public int getItemCount() {
            int count = currentMedia.size() + headerCount();
            // A footer row is added while For You is loading in that segment; in Followed, while a
            // load is running or when more pages exist and some media is already shown.
            if (currentSegment == SEGMENT_FOR_YOU ? exploreController.isForYouLoading()
                    : (exploreController.isLoading() || (exploreController.hasMore() && !currentMedia.isEmpty()))) {
                count += 1;
            }
            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_MEDIA) {
                view = new LuxGramExploreMediaCell(context);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            } else if (viewType == TYPE_BREAKING) {
                view = new BreakingBarView(context);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            } else if (viewType == TYPE_DIGEST) {
                view = new DigestCardView(context);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            } else {
                view = new FooterLoadingView(context);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = holder.getItemViewType();
            if (type == TYPE_MEDIA) {
                // The same header offset as itemAt. Footer rows have nothing to bind and fall
                // through.
                int mi = position - headerCount();
                if (mi >= 0 && mi < currentMedia.size()) {
                    ((LuxGramExploreMediaCell) holder.itemView).setMessageObject(currentMedia.get(mi));
                }
            } else if (type == TYPE_BREAKING) {
                if (holder.itemView instanceof BreakingBarView) {
                    ((BreakingBarView) holder.itemView).bind(breakingItem);
                }
            } else if (type == TYPE_DIGEST) {
                if (holder.itemView instanceof DigestCardView) {
                    ((DigestCardView) holder.itemView).bind(digestItems);
                }
            }
        }
    }

    /**
     * A full-width pill with a badge, a one-line "title · text" and a dismiss mark. Tapping the
     * bar opens the bound post.
     */
    private class BreakingBarView extends FrameLayout {
        private final TextView titleView;
        private MessageObject bound;
        BreakingBarView(Context context) {
            super(context);
            LinearLayout bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(AndroidUtilities.dp(20));
            bg.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
            bg.setStroke(AndroidUtilities.dp(1), 0x66F5B90D);
            bar.setBackgroundDrawable(bg);
            bar.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(4), AndroidUtilities.dp(10), AndroidUtilities.dp(4));

            TextView badge = new TextView(context);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            badge.setTextColor(0xFF141005);
            badge.setTypeface(AndroidUtilities.bold());
            badge.setText(LocaleController.getString(R.string.LuxGramExploreBreakingBadge));
            GradientDrawable bb = new GradientDrawable();
            bb.setCornerRadius(AndroidUtilities.dp(12));
            bb.setColor(GOLD);
            badge.setBackgroundDrawable(bb);
            badge.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(3), AndroidUtilities.dp(8), AndroidUtilities.dp(3));
            bar.addView(badge);

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            titleView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(4), 0);
            bar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutHelper.WRAP_CONTENT, 1));

            TextView dismiss = new TextView(context);
            dismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            dismiss.setTextColor(0xFF888888);
            dismiss.setText("\u2715");
            dismiss.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2));
            // 21,600,000 ms is 6 hours. updateUIState hides the bar until that time is reached.
            dismiss.setOnClickListener(v -> exploreController.dismissBreaking(System.currentTimeMillis() + 21600000L));
            bar.addView(dismiss);

            addView(bar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40,
                    Gravity.CENTER, 4, 2, 4, 2));
            bar.setOnClickListener(v -> {
                if (bound != null) openPostInChat(bound);
            });
        }
        /**
         * Called only for TYPE_BREAKING, which exists only when breakingItem is non-null, so msg
         * is set here. A missing chat title leaves just the message text.
         */
        void bind(MessageObject msg) {
            this.bound = msg;
            TLRPC.Chat chat = getMessagesController().getChat(-msg.getDialogId());
            String name = chat != null && !TextUtils.isEmpty(chat.title) ? chat.title + " \u00b7 " : "";
            String body = msg.messageOwner.message != null ? msg.messageOwner.message : "";
            titleView.setText(name + body);
        }
    }

    /**
     * Shows up to three digest posts as channel title plus text, with a dismiss mark and a
     * More/Less toggle. The views are reused across binds.
     */
    private class DigestCardView extends FrameLayout {
        private final TextView[] headlineTexts = new TextView[3];
        private final TextView[] headlineTitles = new TextView[3];
        private final TextView moreView;
        private boolean expanded;

        DigestCardView(Context context) {
            super(context);
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(AndroidUtilities.dp(12));
            bg.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
            bg.setStroke(AndroidUtilities.dp(1), 0x33F5B90D);
            card.setBackgroundDrawable(bg);
            card.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(10));

            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView dt = new TextView(context);
            dt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            dt.setTextColor(GOLD);
            dt.setTypeface(AndroidUtilities.bold());
            dt.setText(LocaleController.getString(R.string.LuxGramExploreDigestTitle));
            header.addView(dt, new LinearLayout.LayoutParams(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            View spacer = new TextView(context);
            header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            TextView dismiss = new TextView(context);
            dismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            dismiss.setTextColor(0xFF888888);
            dismiss.setText("\u2715");
            dismiss.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2));
            // 86,400,000 ms is 24 hours. The card stays hidden until then, because updateUIState
            // empties digestItems.
            dismiss.setOnClickListener(v -> exploreController.dismissDigest(System.currentTimeMillis() + 86400000L));
            header.addView(dismiss);
            card.addView(header);

            for (int i = 0; i < 3; i++) {
                headlineTitles[i] = new TextView(context);
                headlineTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                headlineTitles[i].setTextColor(GOLD);
                headlineTitles[i].setTypeface(AndroidUtilities.bold());
                headlineTitles[i].setPadding(0, AndroidUtilities.dp(6), 0, 0);
                card.addView(headlineTitles[i]);
                headlineTexts[i] = new TextView(context);
                headlineTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                headlineTexts[i].setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
                headlineTexts[i].setMaxLines(3);
                headlineTexts[i].setEllipsize(TextUtils.TruncateAt.END);
                headlineTexts[i].setPadding(0, AndroidUtilities.dp(1), 0, 0);
                card.addView(headlineTexts[i]);
            }

            moreView = new TextView(context);
            moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            moreView.setTextColor(GOLD);
            moreView.setTypeface(AndroidUtilities.bold());
            moreView.setPadding(0, AndroidUtilities.dp(6), 0, 0);
            moreView.setText(LocaleController.getString(R.string.LuxGramExploreDigestMore));
            // Expanding raises each headline's limit from 3 lines to 12 and swaps the toggle
            // label; collapsing reverses both.
            moreView.setOnClickListener(v -> {
                expanded = !expanded;
                for (int i = 0; i < 3; i++) {
                    headlineTexts[i].setMaxLines(expanded ? 12 : 3);
                }
                moreView.setText(LocaleController.getString(expanded
                        ? R.string.LuxGramExploreDigestLess : R.string.LuxGramExploreDigestMore));
            });
            card.addView(moreView);

            addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER, 4, 2, 4, 2));
        }

        /**
         * Only the first three digest items are shown. Slots beyond the list size are hidden, so
         * shorter digests do not leave empty rows.
         */
        void bind(ArrayList<MessageObject> digest) {
            for (int i = 0; i < 3; i++) {
                boolean has = digest != null && i < digest.size();
                headlineTitles[i].setVisibility(has ? View.VISIBLE : View.GONE);
                headlineTexts[i].setVisibility(has ? View.VISIBLE : View.GONE);
                if (has) {
                    final MessageObject msg = digest.get(i);
                    TLRPC.Chat chat = getMessagesController().getChat(-msg.getDialogId());
                    String name = chat != null && !TextUtils.isEmpty(chat.title)
                            ? chat.title : "\u2026";
                    headlineTitles[i].setText(name);
                    headlineTexts[i].setText(msg.messageOwner.message != null
                            ? msg.messageOwner.message : "");
                    // Each tap handler captures its own message, so recycled rows open the post
                    // from the latest bind.
                    headlineTexts[i].setOnClickListener(v -> openPostInChat(msg));
                }
            }
            // A reused card could still be expanded from an earlier bind. Collapsing it here makes
            // every bind start at 3 lines with the More label.
            expanded = false;
            for (int i = 0; i < 3; i++) headlineTexts[i].setMaxLines(3);
            moreView.setText(LocaleController.getString(R.string.LuxGramExploreDigestMore));
        }
    }
}
