/*
 * A user's or chat's profile: avatar and name, then the username and phone of a user, or the
 * username, description and member count of a chat. Opened with "user_id" or "chat_id".
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramOnlineGuard;
import org.telegram.messenger.LuxGramPrivateContacts;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Shows one user or one chat, chosen by the ids in its arguments. updateInfo rebuilds every row
 * from scratch, both when the view is created and whenever the chat's full info arrives.
 */
public class ProfileActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * When both ids are set, updateInfo takes the user branch, and the chat id only drives the
     * full-info load.
     */
    private long userId;
    private long chatId;
    private LinearLayout infoLayout;

    public ProfileActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        userId = arguments.getLong("user_id");
        chatId = arguments.getLong("chat_id");
        // Only chats need the full info. The observer is registered before the request, so an
        // answer that comes back quickly is not missed.
        if (chatId != 0) {
            getNotificationCenter().addObserver(this, NotificationCenter.chatInfoDidLoad);
            getMessagesController().loadFullChat(chatId, 0, true);
        }
        // Returning false when neither id was given stops the fragment from opening.
        return userId != 0 || chatId != 0;
    }

    @Override
    public void onFragmentDestroy() {
        // Removed unconditionally, including for users, where no observer was ever added.
        getNotificationCenter().removeObserver(this, NotificationCenter.chatInfoDidLoad);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        setUpBackBar(LocaleController.getString(R.string.Info));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // Kept so that updateInfo can rebuild the rows later, when the full info loads.
        infoLayout = layout;
        fragmentView = layout;
        updateInfo();
        return fragmentView;
    }

    private void updateInfo() {
        // The chat's info can arrive before createView has built the layout, so there is nothing
        // to fill yet.
        if (infoLayout == null) {
            return;
        }
        // Clearing first keeps repeated updates from stacking duplicate rows.
        infoLayout.removeAllViews();
        Context context = infoLayout.getContext();
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(40));
        infoLayout.addView(avatar, LayoutHelper.createLinear(80, 80, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 12));
        if (userId != 0) {
            TLRPC.User user = getMessagesController().getUser(userId);
            avatar.setForUserOrChat(user, new AvatarDrawable(user));
            addRow(UserObject.getUserName(user), true);
            if (user != null && user.username != null) {
                addRow("@" + user.username, false);
            }
            if (user != null && user.phone != null && user.phone.length() > 0) {
                addRow("+" + user.phone, false);
            }
            // User actions
            if (org.telegram.ui.bots.BotInvite.canInvite(user)) {
                addRow(LocaleController.getString(R.string.BotInviteToBot), false);
                // addRow has just appended the invite row, so the last child is that row.
                infoLayout.getChildAt(infoLayout.getChildCount() - 1).setOnClickListener(v -> org.telegram.ui.bots.BotInvite.open(this, currentAccount, user));
            }
            // Offered only for other people, never for the account itself or for bots. The
            // switch's state comes from, and writes back to, the per-account watch list.
            if (user != null && !user.self && !user.bot) {
                Switch watchRow = new Switch(context);
                watchRow.setText(LocaleController.getString(R.string.LuxGramGuardWatch));
                watchRow.setChecked(LuxGramOnlineGuard.isWatched(currentAccount, userId));
                watchRow.setOnCheckedChangeListener((view, checked) -> {
                    if (checked) {
                        LuxGramOnlineGuard.watch(currentAccount, userId);
                    } else {
                        LuxGramOnlineGuard.unwatch(currentAccount, userId);
                    }
                });
                infoLayout.addView(watchRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 8, 20, 0));
            }
            // Only contacts can be marked private. Each toggle is stored at once for this account.
            if (ContactsController.getInstance(currentAccount).isContact(userId)) {
                Switch privateRow = new Switch(context);
                privateRow.setText(LocaleController.getString(R.string.LuxGramPrivateContact));
                privateRow.setChecked(LuxGramPrivateContacts.isPrivate(currentAccount, userId));
                privateRow.setOnCheckedChangeListener((view, checked) -> LuxGramPrivateContacts.setPrivate(currentAccount, userId, checked));
                infoLayout.addView(privateRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 8, 20, 0));
            }
        } else {
            TLRPC.Chat chat = getMessagesController().getChat(chatId);
            // This stays null until chatInfoDidLoad delivers it, so the description and
            // member-count rows appear only after that reload.
            TLRPC.ChatFull full = getMessagesController().getChatFull(chatId);
            avatar.setForUserOrChat(chat, new AvatarDrawable(chat));
            addRow(chat != null ? chat.title : "", true);
            if (chat != null && chat.username != null) {
                addRow("@" + chat.username, false);
            }
            if (full != null && full.about != null && full.about.length() > 0) {
                addRow(full.about, false);
            }
            if (full != null) {
                addRow(LocaleController.formatString(R.string.MembersCount, full.participants_count), false);
            }
        }
    }

    /**
     * Title rows are 20 dp, bold and dark. Other rows are 16 dp and grey. All rows are centred,
     * with 16 dp side margins.
     */
    private void addRow(CharSequence text, boolean title) {
        TextView textView = new TextView(infoLayout.getContext());
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, title ? 20 : 16);
        textView.setTextColor(Theme.getColor(title ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_windowBackgroundWhiteGrayText));
        if (title) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        infoLayout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 4, 16, 4));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Ignores info for other chats. args[0] is taken to be the loaded ChatFull.
        if (id == NotificationCenter.chatInfoDidLoad && ((TLRPC.ChatFull) args[0]).id == chatId) {
            updateInfo();
        }
    }
}
