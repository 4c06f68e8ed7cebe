/*
 * Sends the account's messages to the server; the sent message comes back as an update.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class SendMessagesHelper extends BaseController {

    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * Mutable request description. sendMessage may rewrite message and entities in place before
     * building the request.
     */
    public static class SendMessageParams {
        public String message;
        public long peer;
        public MessageObject replyToMsg;
        public ArrayList<TLRPC.MessageEntity> entities;
        public boolean notify = true;
        public int scheduleDate;
        /** A photo or document to send (message is then its caption); path names an uploaded file. */
        public TLRPC.TL_photo photo;
        public TLRPC.TL_document document;
        public String path;
        public long payStars;

        /**
         * Of the many arguments, only the reply target, entities, notify and scheduleDate are
         * kept. The rest are accepted for call compatibility and dropped.
         */
        public static SendMessageParams of(String string, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object webPage, boolean searchLinks,
                                           ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, Object params, boolean notify, int scheduleDate, int mode,
                                           Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams result = of(string, dialogId);
            result.replyToMsg = replyToMsg;
            result.entities = entities;
            result.notify = notify;
            result.scheduleDate = scheduleDate;
            return result;
        }

        public static SendMessageParams of(TLRPC.TL_photo photo, String path, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, String caption,
                                           ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, Object params, boolean notify, int scheduleDate, int mode,
                                           int ttl, Object parentObject, boolean updateStickersOrder, boolean hasMediaSpoilers) {
            // Builds through the text overload, so the caption becomes message. ttl, mode and
            // hasMediaSpoilers are not stored.
            SendMessageParams result = of(caption, dialogId, replyToMsg, replyToTopMsg, null, false, entities, replyMarkup, params, notify, scheduleDate, mode, null, updateStickersOrder);
            result.photo = photo;
            result.path = path;
            return result;
        }

        public static SendMessageParams of(TLRPC.TL_document document, Object videoEditedInfo, String path, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg,
                                           String caption, ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, Object params, boolean notify, int scheduleDate,
                                           int mode, int ttl, Object parentObject, Object sendAnimationData, boolean updateStickersOrder, boolean hasMediaSpoilers) {
            SendMessageParams result = of(caption, dialogId, replyToMsg, replyToTopMsg, null, false, entities, replyMarkup, params, notify, scheduleDate, mode, null, updateStickersOrder);
            result.document = document;
            result.path = path;
            return result;
        }

        public static SendMessageParams of(TLRPC.TL_document document, Object videoEditedInfo, String path, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg,
                                           String caption, ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, Object params, boolean notify, int scheduleDate,
                                           int mode, int ttl, Object parentObject, Object sendAnimationData, boolean updateStickersOrder) {
            // The same as the overload above it, with hasMediaSpoilers set to false.
            return of(document, videoEditedInfo, path, dialogId, replyToMsg, replyToTopMsg, caption, entities, replyMarkup, params, notify, scheduleDate, mode, ttl,
                    parentObject, sendAnimationData, updateStickersOrder, false);
        }

        /**
         * Base factory. notify stays true and scheduleDate 0 unless a caller sets them.
         */
        public static SendMessageParams of(String string, long dialogId) {
            SendMessageParams params = new SendMessageParams();
            params.message = string;
            params.peer = dialogId;
            return params;
        }
    }

    /**
     * One helper per account index, created on first use under the class lock.
     */
    public static synchronized SendMessagesHelper getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new SendMessagesHelper(num);
        }
        return Instance[num];
    }

    private SendMessagesHelper(int num) {
        super(num);
    }

    public void sendMessage(SendMessageParams sendMessageParams) {
        // Media goes to sendMedia before the empty-text check, so a photo or document with no
        // caption is still sent.
        if (sendMessageParams.photo != null || sendMessageParams.document != null) {
            sendMedia(sendMessageParams);
            return;
        }
        // Text-only params with null or empty text send no request and report nothing.
        if (sendMessageParams.message == null || sendMessageParams.message.length() == 0) {
            return;
        }
        // Outgoing text hooks
        if (LuxGramSmartReply.getInstance(currentAccount).onOutgoingCommand(sendMessageParams)) {
            // When the first hook claims the params, no request is built here at all.
            return; // taken as a smart reply command: its answer is sent instead of the text
        }
        // Auto-styling runs only when the caller supplied no entities, so explicit formatting is
        // never replaced. A null result leaves text and entities unchanged.
        LuxGramZabanavis.Result styled = sendMessageParams.entities == null ? LuxGramZabanavis.autoApply(sendMessageParams.message) : null;
        if (styled != null) {
            sendMessageParams.message = styled.text;
            sendMessageParams.entities = styled.entities;
        }
        // The hashtag hook runs after styling, so it sees the text that will actually be sent.
        LuxGramHashtags.onOutgoingText(currentAccount, sendMessageParams.message);
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = getMessagesController().getInputPeer(sendMessageParams.peer);
        req.reply_to = replyTo(sendMessageParams);
        req.message = sendMessageParams.message;
        req.random_id = Utilities.random.nextLong();
        // silent is the inverse of notify. With the default notify of true, the message notifies.
        req.silent = !sendMessageParams.notify;
        req.schedule_date = sendMessageParams.scheduleDate;
        if (sendMessageParams.entities != null) {
            req.entities = sendMessageParams.entities;
        }
        // On success the returned Updates are fed to processUpdates, which is how the sent message
        // reaches local state. An error is only logged: there is no retry and nothing is posted to
        // the UI.
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                getMessagesController().processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("send failed: " + error.text);
            }
        });
    }

    /**
     * Forwards messages of one dialog to peer. forwardFromMyName sends them without the forward
     * header, hideCaption without the text of media messages. The last argument is not used here.
     */
    public void sendMessage(ArrayList<MessageObject> messages, long peer, boolean forwardFromMyName, boolean hideCaption, boolean notify, int scheduleDate, int flags) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
        // The source peer is taken from the first message only, so every message in the list must
        // belong to that one dialog.
        req.from_peer = getMessagesController().getInputPeer(messages.get(0).getDialogId());
        req.to_peer = getMessagesController().getInputPeer(peer);
        req.drop_author = forwardFromMyName;
        req.drop_media_captions = hideCaption;
        req.silent = !notify;
        req.schedule_date = scheduleDate;
        // One fresh random id is added per message, in the same order as the message ids.
        for (MessageObject messageObject : messages) {
            req.id.add(messageObject.getId());
            req.random_id.add(Utilities.random.nextLong());
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                getMessagesController().processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("forward failed: " + error.text);
            }
        });
    }

    /** The message replied to, or null when the params reply to none. */
    private static TLRPC.InputReplyTo replyTo(SendMessageParams params) {
        // Only the replied message's id is sent; any topic or top message is not included.
        if (params.replyToMsg == null) {
            return null;
        }
        TLRPC.TL_inputReplyToMessage replyTo = new TLRPC.TL_inputReplyToMessage();
        replyTo.reply_to_msg_id = params.replyToMsg.getId();
        return replyTo;
    }

    /** Sends a photo or document with its caption: the file at path is uploaded, else the server's own copy is sent again. */
    private void sendMedia(SendMessageParams params) {
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        req.peer = getMessagesController().getInputPeer(params.peer);
        req.reply_to = replyTo(params);
        // A null caption becomes an empty string.
        req.message = params.message != null ? params.message : "";
        if (params.entities != null) {
            req.entities = params.entities;
        }
        req.random_id = Utilities.random.nextLong();
        req.silent = !params.notify;
        req.schedule_date = params.scheduleDate;
        // A path means a local file to upload. A photo gives an uploaded-photo media, anything
        // else an uploaded-document media.
        if (params.path != null) {
            req.media = params.photo != null ? new TLRPC.TL_inputMediaUploadedPhoto() : new TLRPC.TL_inputMediaUploadedDocument();
            req.media.file = new TLRPC.InputFile();
            // Only the last path segment is sent as the name; for example "/sdcard/Pictures/a.jpg"
            // gives "a.jpg".
            req.media.file.name = new java.io.File(params.path).getName();
            try {
                // The whole file is loaded into memory. A read failure or OutOfMemoryError is
                // logged and the send is abandoned with no request.
                req.media.file.bytes = java.nio.file.Files.readAllBytes(new java.io.File(params.path).toPath());
            } catch (Exception e) {
                FileLog.e(e);
                return;
            } catch (OutOfMemoryError e) {
                FileLog.e("send failed: file too large to load");
                return;
            }
        } else {
            // With no path, the media refers to the server's existing photo or document by its id.
            req.media = params.photo != null ? new TLRPC.TL_inputMediaPhoto() : new TLRPC.TL_inputMediaDocument();
            req.media.id = params.photo != null ? params.photo.id : params.document.id;
        }
        // Document mime type and attributes are attached in both branches, so re-sent and uploaded
        // documents both carry them.
        if (params.document != null) {
            req.media.mime_type = params.document.mime_type;
            req.media.attributes = params.document.attributes;
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                getMessagesController().processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("send failed: " + error.text);
            }
        });
    }

    /** Sends the image file at imageFilePath as a photo to dialogId. */
    public static void prepareSendingPhoto(AccountInstance accountInstance, String imageFilePath, android.net.Uri imageUri, long dialogId, MessageObject replyToMsg,
                                           MessageObject replyToTopMsg, Object story, CharSequence caption, ArrayList<TLRPC.MessageEntity> entities, ArrayList<?> stickers,
                                           Object inputContent, int ttl, MessageObject editingMessageObject, boolean notify, int scheduleDate, int mode, Object shortcut) {
        // A new empty TL_photo only steers sendMedia to the photo path; the content comes from
        // imageFilePath. The caption becomes a plain string, with null giving "".
        SendMessageParams params = SendMessageParams.of(new TLRPC.TL_photo(), imageFilePath, dialogId, replyToMsg, replyToTopMsg, caption != null ? caption.toString() : "",
                entities, null, null, notify, scheduleDate, mode, ttl, null, false, false);
        accountInstance.getSendMessagesHelper().sendMessage(params);
    }

    /** Sends the image file at imageFilePath as a photo to dialogId (the longer form of the call; the aN arguments are not used). */
    public static void prepareSendingPhoto(AccountInstance accountInstance, String imageFilePath, Object a3, android.net.Uri imageUri, long dialogId,
                                           MessageObject replyToMsg, MessageObject replyToTopMsg, Object a8, Object a9, ArrayList<TLRPC.MessageEntity> entities,
                                           Object a11, Object a12, int ttl, Object a14, Object a15, boolean notify, int scheduleDate, int a18, int mode, boolean a20,
                                           CharSequence caption, Object a22, int a23, long a24, long a25, Object a26) {
        // Maps the long form onto the short one, passing through ttl, notify, scheduleDate, mode,
        // caption and entities.
        prepareSendingPhoto(accountInstance, imageFilePath, imageUri, dialogId, replyToMsg, replyToTopMsg, null, caption, entities, null, null, ttl,
                null, notify, scheduleDate, mode, null);
    }

    /** Forwards messages to peer (payStars: what the sender agreed to pay a chat that charges for messages). */
    public void sendMessage(ArrayList<MessageObject> messages, long peer, boolean forwardFromMyName, boolean hideCaption, boolean notify, int scheduleDate,
                            MessageObject replyToTopMsg, int videoTimestamp, long payStars) {
        // Delegates with 0 as the final argument; replyToTopMsg, videoTimestamp and payStars are
        // not sent.
        sendMessage(messages, peer, forwardFromMyName, hideCaption, notify, scheduleDate, 0);
    }
}
