/*
 * A message as the app shows it: the server's Message with its dialog, direction and display text.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {

    public final int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = accountNum;
        messageOwner = message;
        if (message.dialog_id == 0) {
            message.dialog_id = getDialogId(message);
        }
        if (message.message != null && message.message.length() > 0) {
            messageText = message.message;
        } else if (isPhoto()) {
            messageText = LocaleController.getString(R.string.AttachPhoto);
        } else if (isVideo()) {
            messageText = LocaleController.getString(R.string.AttachVideo);
        } else {
            messageText = "";
        }
    }

    public static long getPeerId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    /** The dialog of a message: for a private message, the other user (or oneself for saved messages). */
    public static long getDialogId(TLRPC.Message message) {
        return getPeerId(message.peer_id);
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return messageOwner.dialog_id;
    }

    public long getSenderId() {
        if (messageOwner.from_id != null) {
            return getPeerId(messageOwner.from_id);
        }
        return getPeerId(messageOwner.peer_id);
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    public boolean isOutOwner() {
        return messageOwner.out && !messageOwner.post;
    }

    public boolean isPhoto() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaPhoto;
    }

    public boolean isVideo() {
        if (!(messageOwner.media instanceof TLRPC.TL_messageMediaDocument) || messageOwner.media.document == null) {
            return false;
        }
        for (TLRPC.DocumentAttribute attribute : messageOwner.media.document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                return true;
            }
        }
        return false;
    }
}
