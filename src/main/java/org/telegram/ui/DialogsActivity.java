/*
 * The chat list, the app's main screen and the bottom of LaunchActivity's stack: the dialogs of
 * the selected account with their last message, a search field that filters them by name, and a
 * menu with the account switcher. Tapping a dialog opens its chat.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;

public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private static final int menu_other = 1;

    private final ArrayList<TLRPC.Dialog> shown = new ArrayList<>();
    private RecyclerListView listView;
    private TextView emptyView;
    private EditText searchField;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.mainUserInfoChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.mainUserInfoChanged);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.AppName));
        actionBar.createMenu().addItem(menu_other, R.drawable.ic_ab_other);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == menu_other) {
                    showMenu(context);
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        searchField = new EditText(context);
        searchField.setHint(LocaleController.getString(R.string.Search));
        searchField.setSingleLine(true);
        searchField.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateList();
            }
        });
        layout.addView(searchField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 4, 12, 4));

        FrameLayout frame = new FrameLayout(context);
        layout.addView(frame, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new DialogsAdapter());
        listView.setOnItemClickListener((view, position) -> {
            long dialogId = shown.get(position).id;
            Bundle args = new Bundle();
            if (dialogId > 0) {
                args.putLong("user_id", dialogId);
            } else {
                args.putLong("chat_id", -dialogId);
            }
            presentFragment(new ChatActivity(args));
        });
        frame.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText(LocaleController.getString(R.string.NoChats));
        emptyView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        emptyView.setGravity(Gravity.CENTER);
        frame.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = layout;
        updateList();
        return fragmentView;
    }

    /** The menu: the account switcher, the settings and the screens that need no chat. */
    private void showMenu(Context context) {
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        titles.add(LocaleController.getString(R.string.Accounts));
        actions.add(() -> showAccounts(context));
        titles.add(LocaleController.getString(R.string.Settings));
        actions.add(() -> presentFragment(new LuxGramSettingsActivity()));
        // Tool screens
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run());
        showDialog(builder.create());
    }

    /** The account switcher: each logged-in account by name; the current one is marked. */
    private void showAccounts(Context context) {
        ArrayList<Integer> accounts = new ArrayList<>();
        ArrayList<CharSequence> items = new ArrayList<>();
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (UserConfig.getInstance(a).isClientActivated()) {
                accounts.add(a);
                String name = UserObject.getUserName(UserConfig.getInstance(a).getCurrentUser());
                items.add(a == currentAccount ? "\u2713 " + name : name);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(LocaleController.getString(R.string.Accounts));
        builder.setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {
            if (accounts.get(which) != currentAccount) {
                parentActivity.switchToAccount(accounts.get(which));
            }
        });
        showDialog(builder.create());
    }

    public static String getDialogName(int account, long dialogId) {
        if (dialogId > 0) {
            TLRPC.User user = MessagesController.getInstance(account).getUser(dialogId);
            if (user != null && user.self) {
                return LocaleController.getString(R.string.SavedMessages);
            }
            return UserObject.getUserName(user);
        }
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        return chat != null ? chat.title : "";
    }

    private void updateList() {
        if (listView == null) {
            return;
        }
        String query = searchField.getText().toString().trim().toLowerCase();
        shown.clear();
        for (TLRPC.Dialog dialog : getMessagesController().getAllDialogs()) {
            if (query.isEmpty() || getDialogName(currentAccount, dialog.id).toLowerCase().contains(query)) {
                shown.add(dialog);
            }
        }
        listView.getAdapter().notifyDataSetChanged();
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        updateList();
    }

    private class DialogsAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout cell = new LinearLayout(context);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(72)));
            BackupImageView avatar = new BackupImageView(context);
            avatar.setRoundRadius(AndroidUtilities.dp(27));
            cell.addView(avatar, LayoutHelper.createLinear(54, 54));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            cell.addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 12, 0, 0, 0));
            for (int i = 0; i < 2; i++) {
                TextView text = new TextView(context);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == 0 ? 16 : 15);
                text.setTextColor(Theme.getColor(i == 0 ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_windowBackgroundWhiteGrayText));
                if (i == 0) {
                    text.setTypeface(AndroidUtilities.bold());
                }
                texts.addView(text);
            }
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            long dialogId = shown.get(position).id;
            LinearLayout cell = (LinearLayout) holder.itemView;
            BackupImageView avatar = (BackupImageView) cell.getChildAt(0);
            LinearLayout texts = (LinearLayout) cell.getChildAt(1);
            if (dialogId > 0) {
                avatar.setForUserOrChat(null, new AvatarDrawable(getMessagesController().getUser(dialogId)));
            } else {
                avatar.setForUserOrChat(null, new AvatarDrawable(getMessagesController().getChat(-dialogId)));
            }
            ((TextView) texts.getChildAt(0)).setText(getDialogName(currentAccount, dialogId));
            MessageObject message = getMessagesController().dialogMessage.get(dialogId);
            ((TextView) texts.getChildAt(1)).setText(message != null ? message.messageText : "");
        }
    }
}
