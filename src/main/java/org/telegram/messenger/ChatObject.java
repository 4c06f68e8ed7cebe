/*
 * What kind of chat a Chat is: basic group, supergroup or broadcast channel.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Classifies chats by runtime type and flags. A TL_channel is a channel, and its megagroup flag
 * splits supergroups from broadcast channels. Any other Chat type counts as neither.
 */
public class ChatObject {

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    public static boolean isMegagroup(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel && chat.megagroup;
    }

    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !chat.megagroup;
    }

    public static boolean canBlockUsers(TLRPC.Chat chat) {
        // Null gives false. A creator gets true; otherwise admin_rights must exist and include
        // ban_users.
        return chat != null && (chat.creator || chat.admin_rights != null && chat.admin_rights.ban_users);
    }

    public static boolean isChannelAndNotMegaGroup(long chatId, int currentAccount) {
        return isChannelAndNotMegaGroup(MessagesController.getInstance(currentAccount).getChat(chatId));
    }
}
