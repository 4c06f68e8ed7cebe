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
}
