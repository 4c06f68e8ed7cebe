/*
 * Shows the current account's contact change log from LuxGramContactHistory as a scrolling list,
 * with centered text when the log is empty. The adapter copies the log into its own list when it
 * is built and on each reload, so the screen changes only when reload runs. Tapping a row opens
 * that user's profile. The delete item asks for confirmation, clears the stored log, then reloads
 * the adapter and updates the empty text, in that order. Rows are built in code, and each holder
 * finds its child views by small integer ids given when the row is built.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramContactHistory;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramGlassKit;
import org.telegram.ui.Components.RecyclerListView;

public class LuxGramContactLogActivity extends BaseFragment {

    /**
     * Created in createView; the click listener and the clear dialog both read it, so neither
     * works before the view exists.
     */
    private LogAdapter adapter;
    private TextView emptyTextView;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramClogTitle));

        ActionBarMenu menu = actionBar.createMenu();
        // Id 1 must match the branch in onItemClick below; the back button arrives there as -1.
        menu.addItemWithWidth(1, R.drawable.msg_delete, AndroidUtilities.dp(48),
            LocaleController.getString(R.string.LuxGramClogClear));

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

        FrameLayout root = new FrameLayout(context);
        root.setBackground(LuxGramGlassKit.pageGradient());
        fragmentView = root;

        emptyTextView = new TextView(context);
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        emptyTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setPadding(AndroidUtilities.dp(40), 0, AndroidUtilities.dp(40), 0);
        emptyTextView.setText(LocaleController.getString(R.string.LuxGramClogEmpty));
        // The empty text is added before the list, so the list lies on top of it. Only its
        // visibility changes, in updateEmptyState.
        root.addView(emptyTextView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        RecyclerListView listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // With clipping off, rows scroll through the 8dp top and bottom padding instead of being
        // cut off at it.
        listView.setClipToPadding(false);
        listView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        adapter = new LogAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((view, position) -> {
            // entryAt returns null for a position outside the list. The userId > 0 check also
            // skips entries with no positive id, so no profile opens for those.
            LuxGramContactHistory.Entry entry = adapter.entryAt(position);
            if (entry != null && entry.userId > 0) {
                Bundle args = new Bundle();
                args.putLong("user_id", entry.userId);
                presentFragment(new ProfileActivity(args));
            }
        });
        root.addView(listView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The adapter already loaded the log in its constructor, so the count is accurate on the
        // first draw.
        updateEmptyState();
        return fragmentView;
    }

    private void updateEmptyState() {
        // Guards calls made before createView has set both fields.
        if (adapter != null && emptyTextView != null) {
            emptyTextView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void confirmClear() {
        // The dialog needs a host activity, so nothing happens while the fragment is detached.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getResourceProvider());
        builder.setTitle(LocaleController.getString(R.string.LuxGramClogClear));
        builder.setMessage(LocaleController.getString(R.string.LuxGramClogClearText));
        builder.setPositiveButton(LocaleController.getString(R.string.LuxGramClogClear), (dialog, which) -> {
            LuxGramContactHistory.clearLog(currentAccount);
            // The adapter holds a copy, so it must reload after clearLog or cleared rows stay on
            // screen. The empty-state update must come after the reload to see the new count of
            // zero.
            adapter.reload();
            updateEmptyState();
        });
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        builder.show();
    }

    // Kind codes: 0 name, 1 username, 2 photo, 3 phone, 4 removed, 5 added.
    private String kindLabel(int kind, LuxGramContactHistory.Entry entry) {
        // An unknown kind maps to an empty label, so its title ends with the dash and no label.
        switch (kind) {
            case 0:
                return LocaleController.getString(R.string.LuxGramClogName);
            case 1:
                return LocaleController.getString(R.string.LuxGramClogUsername);
            case 2:
                return LocaleController.getString(R.string.LuxGramClogPhoto);
            case 3:
                return LocaleController.getString(R.string.LuxGramClogPhone);
            case 4:
                return LocaleController.getString(R.string.LuxGramClogRemoved);
            case 5:
                return LocaleController.getString(R.string.LuxGramClogAdded);
            default:
                return "";
        }
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);
        // The steps below set padding on the root; if the root were a ScrollView with a ViewGroup
        // child, the padding would go on that child.
        if (!(fragmentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup target = (ViewGroup) fragmentView;
        if (target instanceof ScrollView && target.getChildCount() > 0 && target.getChildAt(0) instanceof ViewGroup) {
            target = (ViewGroup) target.getChildAt(0);
        }
        // Example: a bottom inset of 48px at density 3 gives 48 + 48 = 96px. Math.max keeps any
        // larger padding already there, so repeated inset calls do not stack.
        int system = bottom + AndroidUtilities.dp(16);
        int padding = Math.max(target.getPaddingBottom(), system);
        target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), padding);
        // Lets content scroll under the padded bottom area instead of being cut off at it.
        target.setClipToPadding(false);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.RowHolder> {

        /**
         * A snapshot of the stored log, refilled only by reload.
         */
        private final ArrayList<LuxGramContactHistory.Entry> items = new ArrayList<>();
        private final Context context;

        LogAdapter(Context context) {
            this.context = context;
            reload();
        }

        void reload() {
            items.clear();
            items.addAll(LuxGramContactHistory.getLog(currentAccount));
            notifyDataSetChanged();
        }

        LuxGramContactHistory.Entry entryAt(int position) {
            // Guards against positions from clicks that no longer match the list, returning null
            // rather than throwing.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = AndroidUtilities.dp(16);
            // 16dp on the sides and half of that, 8dp, above and below.
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setBackgroundDrawable(Theme.getSelectorDrawable(false));

            BackupImageView avatar = new BackupImageView(context);
            // Ids 1, 2 and 3 are only unique within one row; RowHolder depends on these exact
            // values to find the views.
            avatar.setId(1);
            LinearLayout textColumn = new LinearLayout(context);
            textColumn.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setId(2);
            title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));

            TextView detail = new TextView(context);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            detail.setId(3);
            detail.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            detail.setMaxLines(2);

            textColumn.addView(title);
            textColumn.addView(detail);

            row.addView(avatar, LayoutHelper.createLinear(38, 38, Gravity.CENTER_VERTICAL));
            row.addView(textColumn, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL, 14, 0, 0, 0));

            return new RowHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            LuxGramContactHistory.Entry entry = items.get(position);

            // The user may be missing from the cache. The avatar then gets a drawable with no info
            // set.
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(entry.userId);
            AvatarDrawable drawable = new AvatarDrawable();
            if (user != null) {
                drawable.setInfo(user);
            }
            holder.avatar.setForUserOrChat(user, drawable);

            // An empty or null name falls back to the id, e.g. userId 12345 gives "id 12345".
            // Locale.US keeps the digits ASCII.
            String name = TextUtils.isEmpty(entry.contactName)
                ? String.format(Locale.US, "id %d", entry.userId)
                : entry.contactName;
            String kind = kindLabel(entry.kind, entry);
            // The name comes first and the kind label second, joined by a dash, using the default
            // locale.
            holder.title.setText(String.format("%1$s — %2$s", name, kind));

            StringBuilder detail = new StringBuilder();
            // Name, username and phone changes show the old and new value.
            if (entry.kind == 0 || entry.kind == 1 || entry.kind == 3) {
                detail.append(safe(entry.oldValue)).append(" → ").append(safe(entry.newValue));
            }
            // The separator appears only after an old-to-new part. For name and username kinds
            // that part is never empty because the arrow is always appended, even if both values
            // are null.
            if (detail.length() > 0) {
                detail.append("  ·  ");
            }
            // entry.time is in seconds and is multiplied by 1000 to get milliseconds. The long
            // literal keeps the product from overflowing int. DateFormat formats it in the
            // device's time zone.
            detail.append(DateFormat.format("yyyy/MM/dd HH:mm", entry.time * 1000L).toString());
            holder.detail.setText(detail.toString());
        }

        private String safe(String value) {
            // Turns a null old or new value into an empty side of the arrow rather than the text
            // "null".
            return value == null ? "" : value;
        }

        /**
         * Holds the row's three views so binding does not search the row again for each item.
         */
        class RowHolder extends RecyclerView.ViewHolder {

            BackupImageView avatar;
            TextView title;
            TextView detail;

            RowHolder(View itemView) {
                super(itemView);
                // Ids set in onCreateViewHolder.
                avatar = itemView.findViewById(1);
                title = itemView.findViewById(2);
                detail = itemView.findViewById(3);
            }
        }
    }
}
