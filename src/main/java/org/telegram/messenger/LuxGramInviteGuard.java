/*
 * Watches incoming service messages for this account's user being added to a group or channel by
 * someone who is not a contact. It responds by counting the invite, optionally leaving the chat,
 * and showing a toast. One instance per account slot owns that account's preferences file, which
 * holds the enabled, contacts-only and auto-leave switches and the declined counter. onNewMessages
 * filters the batch, deduplicates each event by chat and message id, and calls onSpamInvite, which
 * posts the leave and the toast to the UI thread. The whole feature is off when the app manifest
 * sets luxgram_play_mode.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.telegram.tgnet.TLRPC;

public class LuxGramInviteGuard {

    /**
     * Upper bound on remembered chat:message keys; the oldest keys are evicted first.
     */
    private static final int DEDUPE_LIMIT = 128;

    /**
     * Indexed by account slot, so getInstance requires an account in 0..9.
     */
    private static volatile LuxGramInviteGuard[] instances = new LuxGramInviteGuard[10];

    private final int currentAccount;
    private final SharedPreferences preferences;
    private final LinkedHashSet<String> handled = new LinkedHashSet<>();

    private LuxGramInviteGuard(int account) {
        currentAccount = account;
        String name = account == 0 ? "luxgram_invite_guard" : "luxgram_invite_guard_" + account;
        preferences = ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: the volatile array read avoids locking once an instance exists, and
     * the recheck inside the lock stops two threads from creating separate instances for one slot.
     */
    public static LuxGramInviteGuard getInstance(int account) {
        LuxGramInviteGuard instance = instances[account];
        if (instance == null) {
            synchronized (LuxGramInviteGuard.class) {
                instance = instances[account];
                if (instance == null) {
                    instance = new LuxGramInviteGuard(account);
                    instances[account] = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Null until the manifest has been read once. The result, including false after a failed
     * lookup, is then reused for the life of the process.
     */
    private static volatile Boolean playModeCached;

    private static boolean isPlayMode() {
        Boolean cached = playModeCached;
        if (cached != null) {
            return cached;
        }
        boolean result = false;
        try {
            Context context = ApplicationLoader.applicationContext;
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.getBoolean("luxgram_play_mode", false)) {
                result = true;
            }
        } catch (Exception ignore) {
        }
        playModeCached = result;
        return result;
    }

    public static boolean featureAvailable() {
        return !isPlayMode();
    }

    public boolean isEnabled() {
        if (isPlayMode()) {
            return false;
        }
        // Off until the user turns it on; contacts-only and auto-leave default to on.
        return preferences.getBoolean("enabled", false);
    }

    public void setEnabled(boolean value) {
        preferences.edit().putBoolean("enabled", value).apply();
    }

    public boolean isContactsOnly() {
        return preferences.getBoolean("contacts_only", true);
    }

    public void setContactsOnly(boolean value) {
        preferences.edit().putBoolean("contacts_only", value).apply();
    }

    public boolean isAutoLeave() {
        return preferences.getBoolean("auto_leave", true);
    }

    public void setAutoLeave(boolean value) {
        preferences.edit().putBoolean("auto_leave", value).apply();
    }

    public int getDeclinedCount() {
        return preferences.getInt("declined_count", 0);
    }

    public void onNewMessages(ArrayList<MessageObject> messages) {
        if (!isEnabled() || messages == null || messages.isEmpty()) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            try {
                MessageObject messageObject = messages.get(i);
                // Outgoing messages are skipped, so the user's own add actions are ignored.
                if (messageObject == null || messageObject.messageOwner == null || messageObject.isOutOwner() || messageObject.isOut()) {
                    continue;
                }
                if (!(messageObject.messageOwner.action instanceof TLRPC.TL_messageActionChatAddUser)) {
                    continue;
                }
                TLRPC.TL_messageActionChatAddUser action = (TLRPC.TL_messageActionChatAddUser) messageObject.messageOwner.action;
                long myId = UserConfig.getInstance(currentAccount).getClientUserId();
                // Matches either the single user_id field or the users list, which covers adds of
                // several people at once.
                boolean invitedMe = action.user_id == myId || (action.users != null && action.users.contains(myId));
                if (!invitedMe) {
                    continue;
                }
                // Requires a real inviter other than the user; messages without a user sender are
                // ignored.
                if (messageObject.messageOwner.from_id == null || messageObject.messageOwner.from_id.user_id == 0 || messageObject.messageOwner.from_id.user_id == myId) {
                    continue;
                }
                long fromId = messageObject.messageOwner.from_id.user_id;
                // Channel id takes priority over chat id. A message without a peer gives 0 and is
                // skipped.
                long chatId = messageObject.messageOwner.peer_id != null
                        ? messageObject.messageOwner.peer_id.channel_id != 0 ? messageObject.messageOwner.peer_id.channel_id : messageObject.messageOwner.peer_id.chat_id
                        : 0;
                if (chatId == 0) {
                    continue;
                }
                // Marked before the contact check so the same event arriving again in a later
                // batch is never counted twice.
                if (!markHandled(chatId + ":" + messageObject.getId())) {
                    continue;
                }
                // The invite counts as unwanted only when contacts-only is on and the inviter is
                // not a contact; with contacts-only off, nothing is ever declined.
                if (!isContactsOnly() || ContactsController.getInstance(currentAccount).isContact(fromId)) {
                    continue;
                }
                onSpamInvite(chatId, fromId);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Returns true only the first time a key is seen. The LinkedHashSet keeps insertion order, so
     * removing from the iterator's head drops the oldest keys until the size is back to 128.
     */
    private boolean markHandled(String key) {
        synchronized (handled) {
            if (handled.add(key)) {
                while (handled.size() > DEDUPE_LIMIT) {
                    Iterator<String> iterator = handled.iterator();
                    if (!iterator.hasNext()) {
                        break;
                    }
                    iterator.next();
                    iterator.remove();
                }
                return true;
            }
        }
        return false;
    }

    private void onSpamInvite(long chatId, long inviterId) {
        // The counter is incremented even when auto-leave is off, so it tallies detected invites
        // rather than chats left.
        preferences.edit().putInt("declined_count", getDeclinedCount() + 1).apply();
        if (isAutoLeave()) {
            AndroidUtilities.runOnUIThread(() -> {
                try {
                    MessagesController mc = MessagesController.getInstance(currentAccount);
                    TLRPC.User me = UserConfig.getInstance(currentAccount).getCurrentUser();
                    TLRPC.Chat chat = mc.getChat(chatId);
                    // A chat the user created is never left, and nothing happens if the chat is
                    // not yet cached.
                    if (me != null && chat != null && !chat.creator) {
                        mc.deleteParticipantFromChat(chatId, me, chat, false, false);
                    }
                } catch (Throwable ignore) {
                }
            });
        }
        AndroidUtilities.runOnUIThread(() -> {
            try {
                // The toast is shown for every detected invite, whether or not the chat was left.
                Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString(R.string.LuxGramInviteGuardBlocked), Toast.LENGTH_LONG).show();
            } catch (Throwable ignore) {
            }
        });
    }
}
