/*
 * Lists the current account's saved hashtags from LuxGramHashtags, opens a global search when one
 * is tapped, and removes one tag or all of them after a confirmation dialog. createView builds the
 * action bar, a centered empty-state hint and a RecyclerListView backed by TagsAdapter, which
 * keeps its own copy of the collection. After every removal or clear, the dialog callback first
 * reloads that copy and then calls updateEmptyState, so the hint's visibility always follows the
 * adapter's current item count. onInsets adds bottom padding to the root so the last rows clear
 * the navigation bar.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramHashtags;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramGlassKit;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Shows the user's hashtag collection in a list. Tapping a row opens a global
 * search for that hashtag. Long-press removes a tag.
 */
public class LuxGramHashtagsActivity extends BaseFragment {

    /**
     * Assigned in createView and read by the click listeners, the dialog callbacks and
     * updateEmptyState. It is null until the view exists.
     */
    private TagsAdapter adapter;
    private TextView emptyTextView;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramTagsTitle));
        // Menu item id 1 is routed to confirmClear by the click handler below. That handler treats
        // id -1 as the back button.
        actionBar.createMenu().addItemWithWidth(1, R.drawable.msg_delete, AndroidUtilities.dp(48), LocaleController.getString(R.string.LuxGramTagsClear));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    confirmClear();
                }
            }
        });

        FrameLayout layout = new FrameLayout(context);
        layout.setBackground(LuxGramGlassKit.pageGradient());
        fragmentView = layout;

        // Hint shown only when the collection is empty
        emptyTextView = new TextView(context);
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        emptyTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setPadding(AndroidUtilities.dp(40), 0, AndroidUtilities.dp(40), 0);
        emptyTextView.setText(LocaleController.getString(R.string.LuxGramTagsEmpty));
        // Added before the list, so the list draws above it. The hint is only visible while the
        // list has no rows.
        layout.addView(emptyTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        RecyclerListView listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setClipToPadding(false);
        listView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        listView.setAdapter(adapter = new TagsAdapter(context));
        // Tap -> global search for that hashtag
        listView.setOnItemClickListener((view, position) -> {
            // tagAt returns null for any position outside the current items, so a stale position
            // does nothing instead of throwing.
            LuxGramHashtags.Tag tag = adapter.tagAt(position);
            if (tag == null) {
                return;
            }
            DialogsActivity fragment = new DialogsActivity(new Bundle());
            // Adds "#" only when it is missing. For example, "android" becomes "#android", while
            // "#android" is passed through unchanged.
            fragment.setInitialSearchString(tag.tag.startsWith("#") ? tag.tag : "#" + tag.tag);
            presentFragment(fragment);
        });
        // Long press -> remove this tag from the collection
        listView.setOnItemLongClickListener((view, position) -> {
            LuxGramHashtags.Tag tag = adapter.tagAt(position);
            if (tag == null) {
                return false;
            }
            confirmRemove(tag);
            return true;
        });
        layout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The adapter has already loaded the collection in its constructor, so the hint reflects
        // the initial count here.
        updateEmptyState();
        return fragmentView;
    }

    /**
     * Does nothing before createView has assigned both fields. Called after every reload so the
     * hint matches the new row count.
     */
    private void updateEmptyState() {
        if (adapter != null && emptyTextView != null) {
            emptyTextView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void confirmRemove(LuxGramHashtags.Tag tag) {
        // The dialog needs a host activity. If the fragment is not attached, the request is
        // dropped silently.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getResourceProvider());
        builder.setTitle(LocaleController.getString(R.string.LuxGramTagsRemove));
        builder.setMessage(LocaleController.getString(R.string.LuxGramTagsRemoveText));
        builder.setPositiveButton(LocaleController.getString(R.string.LuxGramTagsRemove), (dialogInterface, which) -> {
            // Removes by the tag's text for the current account. The reload must come before
            // updateEmptyState, which reads getItemCount and would otherwise see the stale count.
            LuxGramHashtags.removeTag(currentAccount, tag.tag);
            adapter.reload();
            updateEmptyState();
        });
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        builder.show();
    }

    private void confirmClear() {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getResourceProvider());
        builder.setTitle(LocaleController.getString(R.string.LuxGramTagsClear));
        builder.setMessage(LocaleController.getString(R.string.LuxGramTagsClearText));
        builder.setPositiveButton(LocaleController.getString(R.string.LuxGramTagsClear), (dialogInterface, which) -> {
            // Same order as single removal: clear storage, refresh the adapter's copy, then update
            // the hint.
            LuxGramHashtags.clearAll(currentAccount);
            adapter.reload();
            updateEmptyState();
        });
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        builder.show();
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);
        // Here fragmentView is the FrameLayout from createView, so the ScrollView unwrap below
        // never applies and the padding lands on that FrameLayout.
        if (fragmentView instanceof ViewGroup) {
            // Prevent content from being hidden behind the navigation bar
            ViewGroup container = (ViewGroup) fragmentView;
            if (container instanceof ScrollView && container.getChildCount() > 0 && container.getChildAt(0) instanceof ViewGroup) {
                container = (ViewGroup) container.getChildAt(0);
            }
            // Takes the larger of the existing padding and the inset plus 16dp, so the padding
            // never shrinks on later calls. Example at density 2 with a 48px inset and no prior
            // padding: max(0, 48 + 32) = 80px.
            int padB = Math.max(container.getPaddingBottom(), bottom + AndroidUtilities.dp(16));
            container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(), padB);
            // Lets the list keep drawing into the padded strip instead of cutting it off.
            container.setClipToPadding(false);
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    private class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.RowHolder> {
        /**
         * Holds a snapshot of the collection. Changes made elsewhere appear only after reload.
         */
        private final ArrayList<LuxGramHashtags.Tag> items = new ArrayList<>();
        private final Context context;

        TagsAdapter(Context context) {
            this.context = context;
            // Loads immediately, so getItemCount is correct before the list is laid out.
            reload();
        }

        void reload() {
            items.clear();
            items.addAll(LuxGramHashtags.getCollection(currentAccount));
            // Refreshes every row, since the whole list is replaced.
            notifyDataSetChanged();
        }

        LuxGramHashtags.Tag tagAt(int position) {
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = AndroidUtilities.dp(16);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setBackgroundDrawable(Theme.getSelectorDrawable(false));

            TextView hashView = new TextView(context);
            // Ids 2, 3 and 4 are local to each row. RowHolder finds the two text views by ids 2
            // and 3, so those must stay unique within the row and match the lookups there.
            hashView.setId(4);
            hashView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            hashView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
            hashView.setText("#");

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView tagView = new TextView(context);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tagView.setId(2);
            tagView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            TextView meta = new TextView(context);
            meta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            meta.setId(3);
            meta.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            texts.addView(tagView);
            texts.addView(meta);

            // The "#" column has a fixed 28dp width. The text column fills the rest, with a 10dp
            // left margin.
            row.addView(hashView, LayoutHelper.createLinear(28, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            row.addView(texts, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 10, 0, 0, 0));
            return new RowHolder(row);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            LuxGramHashtags.Tag tag = items.get(position);
            holder.tagView.setText(tag.tag);
            StringBuilder meta = new StringBuilder();
            // The meta line joins up to two parts with a middle-dot separator. With a positive
            // useCount and lastUsed, it shows the formatted count, then the date. With only one of
            // them positive, it shows that part alone.
            if (tag.useCount > 0) {
                meta.append(LocaleController.formatString(R.string.LuxGramTagsUsedCount, tag.useCount));
            }
            if (tag.lastUsed > 0) {
                if (meta.length() > 0) {
                    meta.append("  \u00b7  ");
                }
                // lastUsed is passed to DateFormat.format, which reads the number as epoch
                // milliseconds.
                meta.append(DateFormat.format("yyyy/MM/dd", tag.lastUsed).toString());
            }
            // When neither useCount nor lastUsed is positive, the row shows the
            // LuxGramTagsFromSearch text instead of an empty line.
            holder.meta.setText(meta.length() > 0 ? meta.toString() : LocaleController.getString(R.string.LuxGramTagsFromSearch));
        }

        class RowHolder extends RecyclerView.ViewHolder {
            TextView tagView;
            TextView meta;

            RowHolder(View itemView) {
                super(itemView);
                // Looks up the views created in onCreateViewHolder by the ids 2 and 3 assigned
                // there.
                tagView = itemView.findViewById(2);
                meta = itemView.findViewById(3);
            }
        }
    }
}
