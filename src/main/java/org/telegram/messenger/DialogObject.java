/*
 * Dialog ids: a user's id for a private chat, minus the chat id for groups and channels.
 */
package org.telegram.messenger;

public class DialogObject {

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    /** A secret chat's dialog id is minus its chat id shifted into the high 32 bits. */
    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId < 0 && (-dialogId & 0xffffffffL) == 0;
    }

    public static int getEncryptedChatId(long dialogId) {
        return (int) (-dialogId >> 32);
    }
}
