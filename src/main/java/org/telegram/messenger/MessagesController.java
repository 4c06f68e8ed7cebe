/*
 * The account's users, chats, dialogs and their last messages, fed by server answers and the
 * updates the server pushes; screens hear of changes through NotificationCenter.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one account's users, chats and full chat info in concurrent maps, and its dialog list,
 * last messages and folders in plain lists and maps that server callbacks change only after
 * posting to the UI thread. loadCurrentUser starts the chain: once the self user is known it loads
 * app config, contacts, dialogs and folders, in that order. Requests go through the connections
 * manager; each answer is merged into the maps and announced through NotificationCenter so screens
 * redraw. processUpdates merges pushed new messages into the dialog list and passes new and
 * deleted messages to the feature hooks. Deletions and channel changes then reload the whole
 * dialog list.
 */
public class MessagesController extends BaseController {

    /**
     * One controller per account slot, created lazily by getInstance; the index must be below
     * UserConfig.MAX_ACCOUNT_COUNT or the array access throws.
     */
    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * Built once from this account's own preferences file and refreshed by loadAppConfig when the
     * server's app config arrives.
     */
    public final AppGlobalConfig config;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.ChatFull> fullChats = new ConcurrentHashMap<>();
    /**
     * Dialogs newest first; allDialogs and dialogs_dict hold the same Dialog objects, so every add
     * or remove must touch both or the list and lookup drift apart.
     */
    public final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    public final HashMap<Long, TLRPC.Dialog> dialogs_dict = new HashMap<>();
    /**
     * The last message shown for each dialog id, replaced whenever updateDialog moves a dialog to
     * the top.
     */
    public final HashMap<Long, MessageObject> dialogMessage = new HashMap<>();
    public boolean dialogsLoaded;
    public final ArrayList<DialogFilter> dialogFilters = new ArrayList<>();
    /**
     * Folders by id, kept in step with dialogFilters by addFilter; the default folder sits under
     * id 0.
     */
    public final android.util.SparseArray<DialogFilter> dialogFiltersById = new android.util.SparseArray<>();
    public boolean dialogFiltersLoaded;

    /**
     * Bit flags OR-ed into DialogFilter.flags; for example a folder taking contacts and groups but
     * hiding muted chats has 1 | 4 | 32 = 37.
     */
    public static final int DIALOG_FILTER_FLAG_CONTACTS = 1;
    public static final int DIALOG_FILTER_FLAG_NON_CONTACTS = 2;
    public static final int DIALOG_FILTER_FLAG_GROUPS = 4;
    public static final int DIALOG_FILTER_FLAG_CHANNELS = 8;
    public static final int DIALOG_FILTER_FLAG_BOTS = 16;
    public static final int DIALOG_FILTER_FLAG_EXCLUDE_MUTED = 32;
    public static final int DIALOG_FILTER_FLAG_EXCLUDE_READ = 64;

    /** A chat folder: the chat kinds its flags take in and the chats always shown in it. Id 0 is "All chats". */
    public static class DialogFilter {
        public int id;
        public String name;
        public int flags;
        public int color;
        /**
         * Never set by the code shown here; it stays 0 unless other code fills it.
         */
        public int pendingUnreadCount;
        /**
         * Dialog ids, positive for users and negative for groups and channels, as built in
         * loadDialogFilters.
         */
        public ArrayList<Long> alwaysShow = new ArrayList<>();

        public boolean isDefault() {
            return id == 0;
        }
    }

    private TonesController tonesController;

    /**
     * Created on the first call and reused after that.
     */
    public TonesController getTonesController() {
        if (tonesController == null) {
            tonesController = new TonesController();
        }
        return tonesController;
    }

    /**
     * Synchronized so two threads asking for the same account at once cannot build two
     * controllers.
     */
    public static synchronized MessagesController getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new MessagesController(num);
        }
        return Instance[num];
    }

    private MessagesController(int num) {
        super(num);
        // The super constructor runs first, so the account number is already set when the settings
        // file is chosen.
        config = new AppGlobalConfig(getMainSettings(num));
    }

    public static SharedPreferences getGlobalMainSettings() {
        // Shared by all accounts, unlike getMainSettings, whose name carries the account number.
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getMainSettings(int account) {
        // Each account has its own file; account 2, for example, reads "mainconfig2".
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig" + account, Context.MODE_PRIVATE);
    }

    // Users and chats

    public TLRPC.User getUser(Long id) {
        // A null id yields null instead of the NullPointerException a ConcurrentHashMap lookup
        // would throw.
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public TLRPC.ChatFull getChatFull(long chatId) {
        return fullChats.get(chatId);
    }

    /** Whether the chat of the dialog forbids forwarding and saving its messages. */
    public boolean isPeerNoForwards(long dialogId) {
        // Only negative ids name chats, so private chats never count as no-forwards.
        TLRPC.Chat chat = dialogId < 0 ? getChat(-dialogId) : null;
        return chat != null && chat.noforwards;
    }

    /** The user (positive id) or chat (negative id) kept, or null. */
    public TLObject getUserOrChat(long peerId) {
        // Zero falls into the user branch, so a peer id of 0 looks up user 0.
        return peerId >= 0 ? getUser(peerId) : getChat(-peerId);
    }

    public TLObject getUserOrChat(String username) {
        // Null or empty names match nothing rather than every user whose username is also empty.
        if (username == null || username.length() == 0) {
            return null;
        }
        // Linear scans, users before chats, compared ignoring case; if a user and a chat share a
        // name the user wins.
        for (TLRPC.User user : users.values()) {
            if (username.equalsIgnoreCase(user.username)) {
                return user;
            }
        }
        for (TLRPC.Chat chat : chats.values()) {
            if (username.equalsIgnoreCase(chat.username)) {
                return chat;
            }
        }
        return null;
    }

    public boolean putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return false;
        }
        // A later put for the same id replaces the stored object whole; nothing is merged.
        users.put(user.id, user);
        // The account's own user also becomes the config's current user, which is how
        // loadCurrentUser records who is logged in.
        if (user.self) {
            getUserConfig().setCurrentUser(user);
        }
        return true;
    }

    public void putUsers(ArrayList<TLRPC.User> list, boolean fromCache) {
        for (TLRPC.User user : list) {
            putUser(user, fromCache);
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        // Null chats are dropped quietly, so server lists with gaps are accepted.
        if (chat != null) {
            chats.put(chat.id, chat);
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> list, boolean fromCache) {
        for (TLRPC.Chat chat : list) {
            putChat(chat, fromCache);
        }
    }

    public TLRPC.InputUser getInputUser(TLRPC.User user) {
        if (user == null) {
            // An empty input user keeps callers from needing their own null check.
            return new TLRPC.TL_inputUserEmpty();
        }
        // Requests about oneself use the self form, which needs no access hash.
        if (user.id == getUserConfig().getClientUserId()) {
            return new TLRPC.TL_inputUserSelf();
        }
        TLRPC.InputUser inputUser = new TLRPC.TL_inputUser();
        inputUser.user_id = user.id;
        inputUser.access_hash = user.access_hash;
        return inputUser;
    }

    public static TLRPC.InputPeer getInputPeer(TLRPC.User user) {
        TLRPC.InputPeer inputPeer = new TLRPC.TL_inputPeerUser();
        inputPeer.user_id = user.id;
        inputPeer.access_hash = user.access_hash;
        return inputPeer;
    }

    public static TLRPC.InputChannel getInputChannel(TLRPC.Chat chat) {
        // Any chat not of the channel type, null included, gives an empty input channel.
        if (!(chat instanceof TLRPC.TL_channel)) {
            return new TLRPC.TL_inputChannelEmpty();
        }
        TLRPC.InputChannel inputChannel = new TLRPC.TL_inputChannel();
        inputChannel.channel_id = chat.id;
        inputChannel.access_hash = chat.access_hash;
        return inputChannel;
    }

    public TLRPC.InputChannel getInputChannel(long chatId) {
        return getInputChannel(getChat(chatId));
    }

    public TLRPC.InputPeer getInputPeer(long id) {
        TLRPC.InputPeer inputPeer;
        // Negative ids are chats; the sign is flipped back to the positive chat id for the
        // request.
        if (id < 0) {
            TLRPC.Chat chat = getChat(-id);
            if (ChatObject.isChannel(chat)) {
                // Channels and supergroups need the access hash, basic groups are addressed by id
                // alone.
                inputPeer = new TLRPC.TL_inputPeerChannel();
                inputPeer.channel_id = -id;
                inputPeer.access_hash = chat.access_hash;
            } else {
                inputPeer = new TLRPC.TL_inputPeerChat();
                inputPeer.chat_id = -id;
            }
        } else {
            TLRPC.User user = getUser(id);
            inputPeer = new TLRPC.TL_inputPeerUser();
            inputPeer.user_id = id;
            // A user not in the cache still gets a peer with its id, but the access hash stays at
            // its default.
            if (user != null) {
                inputPeer.access_hash = user.access_hash;
            }
        }
        return inputPeer;
    }

    // Loading

    /** Asks the server which user this account's session is logged in as, then loads the account. */
    public void loadCurrentUser() {
        TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
        req.id.add(new TLRPC.TL_inputUserSelf());
        // The answer is a Vector whose first object is the self user; an empty or failed answer
        // ends the chain here and nothing else loads.
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (!(response instanceof Vector) || ((Vector) response).objects.isEmpty()) {
                return;
            }
            TLRPC.User user = (TLRPC.User) ((Vector) response).objects.get(0);
            // Cache and config work runs on the UI thread like the other answers, so the dialog
            // and folder state is only touched there.
            AndroidUtilities.runOnUIThread(() -> {
                // putUser stores it and, as the self user, makes it the current user before the
                // config is saved.
                putUser(user, false);
                getUserConfig().saveConfig(false);
                getNotificationCenter().postNotificationName(NotificationCenter.mainUserInfoChanged);
                // App config, contacts, dialogs and folders are all requested only after the self
                // user is known; none waits for another.
                loadAppConfig();
                getContactsController().loadContacts();
                loadDialogs();
                loadDialogFilters();
            });
        });
    }

    public void loadAppConfig() {
        getConnectionsManager().sendRequest(new TLRPC.TL_help_getAppConfig(), (response, error) -> {
            // Only a JSON object config is applied; any other answer or an error leaves the old
            // config in place.
            if (response instanceof TLRPC.TL_help_appConfig && ((TLRPC.TL_help_appConfig) response).config instanceof TLRPC.TL_jsonObject) {
                TLRPC.TL_jsonObject object = (TLRPC.TL_jsonObject) ((TLRPC.TL_help_appConfig) response).config;
                AndroidUtilities.runOnUIThread(() -> {
                    config.apply(object);
                    getNotificationCenter().postNotificationName(NotificationCenter.appConfigUpdated);
                });
            }
        });
    }

    public void loadDialogs() {
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        // Only the first 100 dialogs are fetched; there is no further paging here.
        req.limit = 100;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (!(response instanceof TLRPC.messages_Dialogs)) {
                return;
            }
            TLRPC.messages_Dialogs res = (TLRPC.messages_Dialogs) response;
            AndroidUtilities.runOnUIThread(() -> {
                putUsers(res.users, false);
                putChats(res.chats, false);
                // The three dialog collections are rebuilt from scratch, so dialogs added locally
                // since the last load are replaced by the server's list.
                allDialogs.clear();
                dialogs_dict.clear();
                dialogMessage.clear();
                for (int i = 0; i < res.dialogs.size(); i++) {
                    TLRPC.Dialog dialog = res.dialogs.get(i);
                    allDialogs.add(dialog);
                    dialogs_dict.put(dialog.id, dialog);
                    // Pairs the i-th dialog with the i-th message of the answer, so the server's
                    // messages list must be aligned with its dialogs index for index and be at
                    // least as long.
                    dialogMessage.put(dialog.id, new MessageObject(currentAccount, res.messages.get(i), false, false));
                }
                dialogsLoaded = true;
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            });
        });
    }

    /** Loads the account's folders; "All chats" comes first. Then LuxGramAutoTabs adds its own. */
    public void loadDialogFilters() {
        getConnectionsManager().sendRequest(new TLRPC.TL_messages_getDialogFilters(), (response, error) -> {
            if (!(response instanceof TLRPC.TL_messages_dialogFilters)) {
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                dialogFilters.clear();
                dialogFiltersById.clear();
                // A fresh DialogFilter has id 0, the default "All chats" folder, so it is always
                // the first entry.
                addFilter(new DialogFilter(), false);
                for (TLRPC.DialogFilter source : ((TLRPC.TL_messages_dialogFilters) response).filters) {
                    DialogFilter filter = new DialogFilter();
                    filter.id = source.id;
                    filter.name = source.title != null ? source.title.text : "";
                    // Each boolean of the server's folder sets one flag bit; a folder of bots and
                    // channels, for example, becomes 8 | 16 = 24.
                    filter.flags = (source.contacts ? DIALOG_FILTER_FLAG_CONTACTS : 0) | (source.non_contacts ? DIALOG_FILTER_FLAG_NON_CONTACTS : 0)
                            | (source.groups ? DIALOG_FILTER_FLAG_GROUPS : 0) | (source.broadcasts ? DIALOG_FILTER_FLAG_CHANNELS : 0)
                            | (source.bots ? DIALOG_FILTER_FLAG_BOTS : 0) | (source.exclude_muted ? DIALOG_FILTER_FLAG_EXCLUDE_MUTED : 0)
                            | (source.exclude_read ? DIALOG_FILTER_FLAG_EXCLUDE_READ : 0);
                    for (TLRPC.InputPeer peer : source.include_peers) {
                        // Same sign rule as MessageObject.getPeerId: a user peer 5 stays 5, a chat
                        // or channel peer 5 becomes -5.
                        filter.alwaysShow.add(peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id));
                    }
                    addFilter(filter, false);
                }
                dialogFiltersLoaded = true;
                getNotificationCenter().postNotificationName(NotificationCenter.dialogFiltersUpdated);
                // The auto tabs are created or refreshed only after the server's folders are in
                // place, so they are added after them.
                LuxGramAutoTabs.maybeCreate(currentAccount);
                LuxGramAutoTabs.refreshAdminTab(currentAccount);
            });
        });
    }

    public void addFilter(DialogFilter filter, boolean atBegin) {
        // atBegin inserts right after "All chats": with three folders the new one goes to index 1;
        // with none yet it goes to index 0.
        dialogFilters.add(atBegin ? Math.min(1, dialogFilters.size()) : dialogFilters.size(), filter);
        // A second filter with an existing id replaces the map entry but both stay in the list.
        dialogFiltersById.put(filter.id, filter);
    }

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        // The live list, not a copy; callers see later reloads and must not change it.
        return allDialogs;
    }

    public void loadFullChat(long chatId, int classGuid, boolean force) {
        TLRPC.Chat chat = getChat(chatId);
        TLObject req;
        // Channels and supergroups are loaded with the channel request, basic groups by their
        // plain id.
        if (ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_getFullChannel request = new TLRPC.TL_channels_getFullChannel();
            request.channel = getInputChannel(chat);
            req = request;
        } else {
            TLRPC.TL_messages_getFullChat request = new TLRPC.TL_messages_getFullChat();
            request.chat_id = chatId;
            req = request;
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (!(response instanceof TLRPC.TL_messages_chatFull)) {
                return;
            }
            TLRPC.TL_messages_chatFull res = (TLRPC.TL_messages_chatFull) response;
            AndroidUtilities.runOnUIThread(() -> {
                putUsers(res.users, false);
                putChats(res.chats, false);
                // Stored under the id that was asked for, which is the id getChatFull reads back.
                fullChats.put(chatId, res.full_chat);
                getNotificationCenter().postNotificationName(NotificationCenter.chatInfoDidLoad, res.full_chat);
            });
        });
    }

    /** Pins (or unpins) a message of a chat, or of the private chat with the user. */
    public void pinMessage(TLRPC.Chat chat, TLRPC.User user, int id, boolean unpin, boolean oneSide, boolean notify) {
        TLRPC.TL_messages_updatePinnedMessage req = new TLRPC.TL_messages_updatePinnedMessage();
        // A chat wins over a user when both are given; the chat's id is negated to form its dialog
        // id.
        req.peer = chat != null ? getInputPeer(-chat.id) : getInputPeer(user);
        req.id = id;
        req.unpin = unpin;
        req.pm_oneside = oneSide;
        // The server's silent flag is the inverse of notify.
        req.silent = !notify;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                // The server answers with updates, which go through processUpdates so the pinned
                // state reaches the dialogs like any pushed change.
                processUpdates((TLRPC.Updates) response, false);
            }
        });
    }

    /** Sets a group's description; the cached full chat (or the one given) takes it at once. */
    public void updateChatAbout(long chatId, String about, TLRPC.ChatFull info) {
        TLRPC.TL_messages_editChatAbout req = new TLRPC.TL_messages_editChatAbout();
        req.peer = getInputPeer(-chatId);
        req.about = about;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            // Only a successful answer changes the local description; on error the old text stays
            // shown.
            if (error == null) {
                AndroidUtilities.runOnUIThread(() -> {
                    // The full chat the caller passed wins over the cached one; with neither, the
                    // new text is only on the server.
                    TLRPC.ChatFull full = info != null ? info : fullChats.get(chatId);
                    if (full != null) {
                        full.about = about;
                        getNotificationCenter().postNotificationName(NotificationCenter.chatInfoDidLoad, full);
                    }
                });
            }
        });
    }

    // Changes

    /** Applies what the server pushed or answered: new and deleted messages. */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        // The whole batch is applied on the UI thread, where the dialog collections live.
        AndroidUtilities.runOnUIThread(() -> {
            putUsers(updates.users, false);
            putChats(updates.chats, false);
            // Groups new messages by dialog in the order their dialogs first appear; updates for
            // A, B, A give A with two messages, then B.
            LinkedHashMap<Long, ArrayList<MessageObject>> received = new LinkedHashMap<>();
            for (TLRPC.Update update : updates.updates) {
                TLRPC.Message message = null;
                if (update instanceof TLRPC.TL_updateNewMessage) {
                    message = ((TLRPC.TL_updateNewMessage) update).message;
                } else if (update instanceof TLRPC.TL_updateNewChannelMessage) {
                    message = ((TLRPC.TL_updateNewChannelMessage) update).message;
                } else if (update instanceof TLRPC.TL_updateDeleteMessages) {
                    // Messages outside channels are reported with channel id 0.
                    messagesDeleted(((TLRPC.TL_updateDeleteMessages) update).messages, 0);
                } else if (update instanceof TLRPC.TL_updateDeleteChannelMessages) {
                    TLRPC.TL_updateDeleteChannelMessages deleted = (TLRPC.TL_updateDeleteChannelMessages) update;
                    messagesDeleted(deleted.messages, deleted.channel_id);
                } else if (update instanceof TLRPC.TL_updateChannel) {
                    channelChanged(((TLRPC.TL_updateChannel) update).channel_id);
                } else if (update instanceof TLRPC.TL_updateUserTyping) {
                    TLRPC.TL_updateUserTyping typing = (TLRPC.TL_updateUserTyping) update;
                    getNotificationCenter().postNotificationName(NotificationCenter.userIsTyping, typing.user_id, typing.action);
                } else if (update instanceof TLRPC.TL_updateUser) {
                    getContactsController().loadContacts();
                }
                if (message != null) {
                    // New messages get their text layout at once, so chat screens can show them
                    // without laying them out again.
                    MessageObject messageObject = new MessageObject(currentAccount, message, true, true);
                    ArrayList<MessageObject> list = received.get(messageObject.getDialogId());
                    if (list == null) {
                        received.put(messageObject.getDialogId(), list = new ArrayList<>());
                    }
                    list.add(messageObject);
                }
            }
            for (HashMap.Entry<Long, ArrayList<MessageObject>> entry : received.entrySet()) {
                // The last message of each group becomes the dialog's top message; since groups
                // run in order, the dialog seen last ends first, so for A, B, A the list starts
                // with B, then A.
                updateDialog(entry.getKey(), entry.getValue().get(entry.getValue().size() - 1));
                getNotificationCenter().postNotificationName(NotificationCenter.didReceiveNewMessages, entry.getKey(), entry.getValue(), false, 0);
                // New message hooks
                LuxGramSmartReply.getInstance(currentAccount).onNewMessages(entry.getValue());
                LuxGramAntiDelete.getInstance(currentAccount).onNewMessages(entry.getValue());
                LuxGramInviteGuard.getInstance(currentAccount).onNewMessages(entry.getValue());
                LuxGramSecretary.getInstance(currentAccount).onNewMessages(entry.getValue());
            }
            // One reload for the whole batch; batches with only deletions or typing updates skip
            // it because those paths notify on their own.
            if (!received.isEmpty()) {
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            }
        });
    }

    private void updateDialog(long dialogId, MessageObject last) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        // A dialog first seen through a new message is created from that message's peer and added
        // to the lookup here; allDialogs gets it below.
        if (dialog == null) {
            dialog = new TLRPC.TL_dialog();
            dialog.id = dialogId;
            dialog.peer = last.messageOwner.peer_id;
            dialogs_dict.put(dialogId, dialog);
        } else {
            // Removing before re-adding at index 0 moves the dialog to the top without a duplicate
            // entry.
            allDialogs.remove(dialog);
        }
        allDialogs.add(0, dialog);
        dialog.top_message = last.getId();
        dialog.last_message_date = last.messageOwner.date;
        dialogMessage.put(dialogId, last);
    }

    /** A channel was joined, left or deleted: its dialog follows the chat's state, then the list reloads. */
    private void channelChanged(long channelId) {
        TLRPC.Chat chat = getChat(channelId);
        TLRPC.Dialog dialog = dialogs_dict.get(-channelId);
        // A chat that is not cached counts as left, so its dialog is removed.
        boolean member = chat != null && !chat.left && !(chat instanceof TLRPC.TL_channelForbidden);
        if (member && dialog == null) {
            dialog = new TLRPC.TL_dialog();
            dialog.id = -channelId;
            dialog.peer = new TLRPC.TL_peerChannel();
            dialog.peer.channel_id = channelId;
            dialogs_dict.put(dialog.id, dialog);
            // The new dialog has no message yet; dialogMessage gets one only when a message
            // arrives or the reload below finishes.
            allDialogs.add(0, dialog);
        } else if (!member && dialog != null) {
            removeDialog(dialog.id);
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        // After the local change the full list is fetched again, which replaces it once the answer
        // arrives.
        loadDialogs();
    }

    private void removeDialog(long did) {
        // dialogs_dict.remove returns the removed dialog, which is then dropped from the list; an
        // unknown id removes nothing.
        allDialogs.remove(dialogs_dict.remove(did));
        dialogMessage.remove(did);
    }

    /** Removes a dialog from the list (onlyHistory 0) or only clears its history (1). */
    public void deleteDialog(long did, int onlyHistory, boolean revoke) {
        // Any other value of onlyHistory keeps the dialog in the list.
        if (onlyHistory == 0) {
            removeDialog(did);
        }
        // Only private chats and basic groups get a delete request; for a channel or an uncached
        // chat nothing is sent to the server.
        if (did > 0 || getChat(-did) instanceof TLRPC.TL_chat) {
            TLRPC.TL_messages_deleteHistory req = new TLRPC.TL_messages_deleteHistory();
            req.peer = getInputPeer(did);
            // With onlyHistory 0 the history is deleted and the dialog removed on the server too,
            // not only cleared.
            req.just_clear = onlyHistory == 1;
            req.revoke = revoke;
            getConnectionsManager().sendRequest(req, null);
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void messagesDeleted(ArrayList<Integer> ids, long channelId) {
        // Deleted message hooks
        LuxGramAntiDelete.getInstance(currentAccount).onDeletedBatch(-channelId, ids);
        getNotificationCenter().postNotificationName(NotificationCenter.messagesDeleted, ids, channelId, false);
        // The server is asked for the dialogs again, since a deleted message may have been a
        // dialog's last one.
        loadDialogs();
    }

    /** Like deleteDialog(dialogId, onlyHistory, false); a channel removed this way is also left. */
    public void deleteDialog(long dialogId, int onlyHistory) {
        TLRPC.Chat chat = getChat(-dialogId);
        // Leaving is sent only when the dialog itself is removed; clearing history keeps the
        // membership.
        if (onlyHistory == 0 && ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_leaveChannel req = new TLRPC.TL_channels_leaveChannel();
            // The leave request is sent before the local removal, and neither waits for the other.
            req.channel = getInputChannel(chat);
            getConnectionsManager().sendRequest(req, null);
        }
        deleteDialog(dialogId, onlyHistory, false);
    }

    /**
     * Removes a user from a group (from a channel or supergroup by a ban); removing oneself leaves
     * it (a channel or supergroup is left).
     */
    public void deleteParticipantFromChat(long chatId, TLRPC.User user, TLRPC.Chat chat, boolean forceDelete, boolean revoke) {
        TLObject req;
        // Removing oneself from a channel or supergroup is a leave; removing anyone else is a ban
        // that takes away viewing messages.
        if (ChatObject.isChannel(chat) && user.id == getUserConfig().getClientUserId()) {
            TLRPC.TL_channels_leaveChannel request = new TLRPC.TL_channels_leaveChannel();
            request.channel = getInputChannel(chat);
            req = request;
        } else if (ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_editBanned request = new TLRPC.TL_channels_editBanned();
            request.channel = getInputChannel(chat);
            request.participant = getInputPeer(user);
            request.banned_rights = new TLRPC.TL_chatBannedRights();
            request.banned_rights.view_messages = true;
            req = request;
        } else {
            // Basic groups use the plain chat id and the input user, which becomes the self form
            // when the user is oneself.
            TLRPC.TL_messages_deleteChatUser request = new TLRPC.TL_messages_deleteChatUser();
            request.chat_id = chatId;
            request.user_id = getInputUser(user);
            req = request;
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                // Answers are processed like pushed updates, so changed chats are cached and new
                // service messages reach the dialog list.
                processUpdates((TLRPC.Updates) response, false);
            }
        });
    }

    /** Secret chats need a key exchange between devices, which the server stand-in has no part in: none are known. */
    public TLRPC.EncryptedChat getEncryptedChat(int id) {
        return null;
    }

    /** Deletes messages of a dialog; forAll also deletes them for the other side. */
    public void deleteMessages(ArrayList<Integer> ids, long dialogId, boolean forAll) {
        TLRPC.Chat chat = dialogId < 0 ? getChat(-dialogId) : null;
        TLObject req;
        // Channel deletes carry the channel and no revoke flag; other chats send the ids with
        // forAll as revoke.
        if (ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_deleteMessages request = new TLRPC.TL_channels_deleteMessages();
            request.channel = getInputChannel(chat);
            request.id = ids;
            req = request;
        } else {
            TLRPC.TL_messages_deleteMessages request = new TLRPC.TL_messages_deleteMessages();
            request.id = ids;
            request.revoke = forAll;
            req = request;
        }
        // Worked out before sending, so the callback can report the deletion with the right
        // channel id: 0 unless the chat is a channel.
        long channelId = chat != null && ChatObject.isChannel(chat) ? chat.id : 0;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            // Local removal and the hooks run only after the server confirms the deletion.
            if (error == null) {
                AndroidUtilities.runOnUIThread(() -> messagesDeleted(ids, channelId));
            }
        });
    }
}
