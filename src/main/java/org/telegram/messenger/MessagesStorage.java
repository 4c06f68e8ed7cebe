/*
 * The account's local store of what the server sent (users and chats), kept apart from the
 * in-memory state of MessagesController. Here it lives in memory only.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesStorage extends BaseController {

    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, MessagesController.DialogFilter> dialogFilters = new ConcurrentHashMap<>();
    /** The last frame height (px) of each bot's widget, so a widget opens at its size before its first frame. */
    public final ConcurrentHashMap<Long, Integer> widgetHeights = new ConcurrentHashMap<>();

    /** A chat, or one topic of a forum chat (topicId 0: the chat itself). */
    public static class TopicKey {
        public long dialogId;
        public long topicId;

        public static TopicKey of(long dialogId, long topicId) {
            TopicKey key = new TopicKey();
            key.dialogId = dialogId;
            key.topicId = topicId;
            return key;
        }
    }

    public static synchronized MessagesStorage getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new MessagesStorage(num);
        }
        return Instance[num];
    }

    private MessagesStorage(int num) {
        super(num);
    }

    public void putUsersAndChats(ArrayList<TLRPC.User> userList, ArrayList<TLRPC.Chat> chatList, boolean withTransaction, boolean useQueue) {
        if (userList != null) {
            for (TLRPC.User user : userList) {
                users.put(user.id, user);
            }
        }
        if (chatList != null) {
            for (TLRPC.Chat chat : chatList) {
                chats.put(chat.id, chat);
            }
        }
    }

    public void saveDialogFilter(MessagesController.DialogFilter filter, boolean atBegin, boolean peers) {
        dialogFilters.put(filter.id, filter);
    }

    public void clearWidgetHeights() {
        widgetHeights.clear();
    }
}
