/*
 * Lists the saved favorite messages for the current account and lets the user open or remove them.
 * FavoritesAdapter copies the entries from LuxGramFavorites into its own list when it is created
 * and on reload. The fragment reads rows through entryAt: a tap opens a ChatActivity for the saved
 * message, and a long press asks whether to remove it. After a removal the adapter reloads from
 * the store, and updateEmptyState toggles the centered empty message by item count. Each row shows
 * the peer's avatar, the saved title, and either the snippet or the saved date.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramFavorites;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramGlassKit;
import org.telegram.ui.Components.RecyclerListView;

public class LuxGramFavoritesActivity extends BaseFragment {

    /**
     * Created in createView; updateEmptyState does nothing until both this and emptyTextView
     * exist.
     */
    private FavoritesAdapter adapter;
    private TextView emptyTextView;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramFavTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackground(LuxGramGlassKit.pageGradient());
        fragmentView = root;

        emptyTextView = new TextView(context);
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        emptyTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setPadding(AndroidUtilities.dp(40), 0, AndroidUtilities.dp(40), 0);
        emptyTextView.setText(LocaleController.getString(R.string.LuxGramFavEmpty));
        // Added before the list, so the list is drawn on top of it; updateEmptyState shows it only
        // while the adapter has no rows.
        root.addView(emptyTextView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        RecyclerListView listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setClipToPadding(false);
        listView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        adapter = new FavoritesAdapter(context);
        listView.setAdapter(adapter);
        // Passes the saved dialog and message ids to ChatActivity as dialog_id and message_id; a
        // position outside the list gives a null entry and the tap is ignored.
        listView.setOnItemClickListener((view, position) -> {
            LuxGramFavorites.Entry entry = adapter.entryAt(position);
            if (entry == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putLong("dialog_id", entry.dialogId);
            args.putInt("message_id", entry.msgId);
            presentFragment(new ChatActivity(args));
        });
        // Returning true consumes the long press; for an out-of-range position false is returned
        // and nothing is handled.
        listView.setOnItemLongClickListener((view, position) -> {
            LuxGramFavorites.Entry entry = adapter.entryAt(position);
            if (entry == null) {
                return false;
            }
            confirmRemove(entry);
            return true;
        });
        root.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        updateEmptyState();
        return fragmentView;
    }

    private void updateEmptyState() {
        if (adapter == null || emptyTextView == null) {
            return;
        }
        emptyTextView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void confirmRemove(LuxGramFavorites.Entry entry) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getResourceProvider());
        builder.setTitle(LocaleController.getString(R.string.LuxGramFavRemove));
        // An entry without a title falls back to the screen title string in the confirmation text.
        String title = TextUtils.isEmpty(entry.title) ? LocaleController.getString(R.string.LuxGramFavTitle) : entry.title;
        builder.setMessage(LocaleController.formatString(R.string.LuxGramFavRemoveText, title));
        builder.setPositiveButton(LocaleController.getString(R.string.LuxGramFavRemove), (dialog, which) -> {
            // Removal goes to the store first, then the adapter re-reads the whole list, because
            // the adapter holds its own copy and would otherwise keep showing the removed row.
            LuxGramFavorites.getInstance(currentAccount).remove(entry.dialogId, entry.msgId);
            adapter.reload();
            updateEmptyState();
        });
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        builder.show();
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);
        if (!(fragmentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) fragmentView;
        if (group instanceof ScrollView && group.getChildCount() > 0 && group.getChildAt(0) instanceof ViewGroup) {
            group = (ViewGroup) group.getChildAt(0);
        }
        // Here fragmentView is the FrameLayout root, not a ScrollView, so the padding goes on the
        // root itself. From a starting bottom padding of 0 with a 20dp inset it becomes 36dp, and
        // a later smaller inset leaves the larger value in place.
        int bottomPadding = Math.max(group.getPaddingBottom(), bottom + AndroidUtilities.dp(16));
        group.setPadding(group.getPaddingLeft(), group.getPaddingTop(), group.getPaddingRight(), bottomPadding);
        group.setClipToPadding(false);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    private class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.RowHolder> {

        /**
         * Snapshot of the LuxGramFavorites list; it changes only through reload, so entries
         * changed elsewhere show up only after the next reload.
         */
        private final ArrayList<LuxGramFavorites.Entry> items = new ArrayList<>();
        private final Context context;

        FavoritesAdapter(Context context) {
            this.context = context;
            reload();
        }

        /**
         * Replaces the whole snapshot and refreshes every row with notifyDataSetChanged, so no
         * per-item change animations run.
         */
        void reload() {
            items.clear();
            items.addAll(LuxGramFavorites.getInstance(currentAccount).getList());
            notifyDataSetChanged();
        }

        /**
         * Bounds-checked lookup used by the click handlers; it returns null for negative or
         * out-of-range positions instead of throwing.
         */
        LuxGramFavorites.Entry entryAt(int position) {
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
            int dp = AndroidUtilities.dp(16);
            row.setPadding(dp, dp / 2, dp, dp / 2);
            row.setBackgroundDrawable(Theme.getSelectorDrawable(false));

            BackupImageView avatarImageView = new BackupImageView(context);
            // The numeric ids 1, 2 and 3 are how RowHolder finds these views again, so they must
            // stay distinct within a row and match its findViewById calls.
            avatarImageView.setId(1);

            LinearLayout textColumn = new LinearLayout(context);
            textColumn.setOrientation(LinearLayout.VERTICAL);

            TextView nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nameView.setId(2);
            nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));

            TextView snippetView = new TextView(context);
            snippetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            snippetView.setId(3);
            snippetView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            snippetView.setMaxLines(1);
            snippetView.setEllipsize(TextUtils.TruncateAt.END);

            textColumn.addView(nameView);
            textColumn.addView(snippetView);

            // The avatar is a 42dp square, and the text column takes the remaining width after a
            // 14dp left margin.
            row.addView(avatarImageView, LayoutHelper.createLinear(42, 42, Gravity.CENTER_VERTICAL));
            row.addView(textColumn, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL, 14, 0, 0, 0));
            return new RowHolder(row);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            LuxGramFavorites.Entry entry = items.get(position);
            MessagesController controller = MessagesController.getInstance(currentAccount);
            AvatarDrawable drawable = new AvatarDrawable();
            TLObject object = null;

            // Positive dialog ids are users; any other id is treated as a chat and looked up by
            // its negation, so -1234 reads chat 1234. When the peer is not in the controller,
            // object stays null and the avatar uses an AvatarDrawable with no info set.
            if (entry.dialogId > 0) {
                TLRPC.User user = controller.getUser(entry.dialogId);
                if (user != null) {
                    drawable.setInfo(user);
                    object = user;
                }
            } else {
                TLRPC.Chat chat = controller.getChat(-entry.dialogId);
                if (chat != null) {
                    drawable.setInfo(chat);
                    object = chat;
                }
            }
            holder.avatarImageView.setForUserOrChat(object, drawable);
            // Without a saved title the row shows the raw dialog id, such as "id -1234"; Locale.US
            // keeps the digits ASCII whatever the device language.
            holder.nameView.setText(TextUtils.isEmpty(entry.title)
                    ? String.format(Locale.US, "id %d", entry.dialogId) : entry.title);
            // An empty snippet falls back to the entry's date, formatted as year/month/day, so the
            // second line is never left blank.
            if (TextUtils.isEmpty(entry.snippet)) {
                holder.snippetView.setText(DateFormat.format("yyyy/MM/dd", entry.date).toString());
            } else {
                holder.snippetView.setText(entry.snippet);
            }
        }

        class RowHolder extends RecyclerView.ViewHolder {
            BackupImageView avatarImageView;
            TextView nameView;
            TextView snippetView;

            /**
             * Finds the child views by the ids assigned in onCreateViewHolder once per holder, so
             * binding does no view lookups.
             */
            RowHolder(View itemView) {
                super(itemView);
                avatarImageView = itemView.findViewById(1);
                nameView = itemView.findViewById(2);
                snippetView = itemView.findViewById(3);
            }
        }
    }
}
