/*
 * A message as the app shows it: the server's Message with its dialog, direction and display text.
 */
package org.telegram.messenger;

import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class MessageObject {

    public final int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    /** Date separators of a chat's list are message objects too; this app's lists have none. */
    public boolean isDateObject;
    /** 0 for a text message, 1 for a message with media. */
    public int type;
    /** Whether the text holds code (quotes are not sent here); such texts are never collapsed. */
    public boolean hasCode;
    public boolean hasQuote;
    public boolean hasSingleQuote;
    /** Set once the user tapped a collapsed long message to read all of it. */
    public boolean luxgramExpanded;
    /** The text laid out for the chat in blocks of up to 10 lines; see generateLayout. */
    public ArrayList<TextLayoutBlock> textLayoutBlocks;
    /** Whether textLayoutBlocks holds only the first blocks of the text. */
    public boolean collapsed;
    /** How far its media has played, 0..1 (MediaController sets it). */
    public float audioProgress;
    /** The text sent with its media, or null. */
    public CharSequence caption;
    /** The server stand-in restricts no message's content, and sends no media under a spoiler. */
    public boolean isRestrictedMessage;
    public boolean isMediaSpoilersRevealed;
    public static final int POSITION_FLAG_TOP = 4;
    public static final int POSITION_FLAG_BOTTOM = 8;

    /** Where a message sits in an album; the app's chats group no messages into albums. */
    public static class GroupedMessagePosition {
        public int flags;
    }

    public static class GroupedMessages {
        public ArrayList<MessageObject> messages = new ArrayList<>();
    }
    private static TextPaint textPaint;

    public static class TextLayoutBlock {
        public StaticLayout textLayout;
        public int padTop;
        public int padBottom;
        public int charactersEnd;

        public int height() {
            return textLayout.getHeight();
        }
    }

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
        } else if (isSticker()) {
            messageText = getStickerEmoji(message.media.document);
        } else if (isGif()) {
            messageText = LocaleController.getString(R.string.LuxGramSgGifTitle);
        } else {
            messageText = "";
        }
        type = message.media == null || message.media instanceof TLRPC.TL_messageMediaEmpty || message.media instanceof TLRPC.TL_messageMediaWebPage ? 0 : 1;
        if (type == 1 && message.message != null && message.message.length() > 0) {
            caption = messageText;
        }
        for (TLRPC.MessageEntity entity : message.entities) {
            hasCode |= entity instanceof TLRPC.TL_messageEntityCode;
        }
        if (generateLayout && type == 0 && messageText.length() > 0) {
            generateLayout();
        }
    }

    /**
     * Lays the text out at the chat's bubble width in blocks of up to 10 lines. LuxGramChatTools
     * may keep only the first blocks of a long text (collapsed) until luxgramExpanded is set.
     */
    public void generateLayout() {
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(AndroidUtilities.dp(16));
        }
        int width = Math.max(AndroidUtilities.dp(100), AndroidUtilities.displaySize.x - AndroidUtilities.dp(84));
        StaticLayout layout = StaticLayout.Builder.obtain(messageText, 0, messageText.length(), textPaint, width).build();
        ArrayList<TextLayoutBlock> blocks = new ArrayList<>();
        for (int line = 0; line < layout.getLineCount(); line += 10) {
            TextLayoutBlock block = new TextLayoutBlock();
            int start = layout.getLineStart(line);
            block.charactersEnd = layout.getLineEnd(Math.min(line + 10, layout.getLineCount()) - 1);
            block.textLayout = StaticLayout.Builder.obtain(messageText, start, block.charactersEnd, textPaint, width).build();
            blocks.add(block);
        }
        textLayoutBlocks = LuxGramChatTools.trimBlocks(currentAccount, this, blocks);
        collapsed = textLayoutBlocks.size() < blocks.size();
    }

    /** The text with its links as spans. */
    public static CharSequence formatTextWithEntities(TLRPC.TL_textWithEntities text) {
        android.text.SpannableString result = new android.text.SpannableString(text.text == null ? "" : text.text);
        for (TLRPC.MessageEntity entity : text.entities) {
            if (entity.url != null && entity.offset >= 0 && entity.offset + entity.length <= result.length()) {
                result.setSpan(new android.text.style.URLSpan(entity.url), entity.offset, entity.offset + entity.length, 0);
            }
        }
        return result;
    }

    /** The emoji a sticker stands for ("" if it names none). */
    public static String getStickerEmoji(TLRPC.Document document) {
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeSticker) {
                return ((TLRPC.TL_documentAttributeSticker) attribute).alt;
            }
        }
        return "";
    }

    /** What the chat shows: the text, or the kept blocks of a collapsed one and a "read more" line. */
    public CharSequence getShownText() {
        if (!collapsed) {
            return messageText;
        }
        int end = textLayoutBlocks.get(textLayoutBlocks.size() - 1).charactersEnd;
        return messageText.subSequence(0, end) + "\n" + LocaleController.getString(R.string.LuxGramReadMore);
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

    /** The message's document (file, sticker, GIF, video), or null. */
    public TLRPC.Document getDocument() {
        return messageOwner.media != null ? messageOwner.media.document : null;
    }

    public boolean isDocument() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaDocument && messageOwner.media.document != null;
    }

    private boolean isDocumentOfType(String... mimeTypes) {
        return isDocument() && java.util.Arrays.asList(mimeTypes).contains(messageOwner.media.document.mime_type);
    }

    public boolean isSticker() {
        return isDocumentOfType("image/webp", "application/x-tgsticker");
    }

    /** The audio attribute of its document (a voice message or a music file), or null. */
    public TLRPC.TL_documentAttributeAudio getAudioAttribute() {
        TLRPC.Document document = getDocument();
        for (int i = 0; document != null && i < document.attributes.size(); i++) {
            if (document.attributes.get(i) instanceof TLRPC.TL_documentAttributeAudio) {
                return (TLRPC.TL_documentAttributeAudio) document.attributes.get(i);
            }
        }
        return null;
    }

    public boolean isVoice() {
        TLRPC.TL_documentAttributeAudio audio = getAudioAttribute();
        return audio != null && audio.voice;
    }

    public boolean isGif() {
        return isDocumentOfType("image/gif");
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

    /** A round video message (a video document with the round_message attribute). */
    public boolean isRoundVideo() {
        for (int i = 0; isVideo() && i < messageOwner.media.document.attributes.size(); i++) {
            if (messageOwner.media.document.attributes.get(i) instanceof TLRPC.TL_documentAttributeVideo
                    && ((TLRPC.TL_documentAttributeVideo) messageOwner.media.document.attributes.get(i)).round_message) {
                return true;
            }
        }
        return false;
    }

    /** A round video that may be watched only once (its media has a time to live). */
    public boolean isRoundOnce() {
        return isRoundVideo() && messageOwner.media.ttl_seconds != 0;
    }

    /** The length in seconds of its media (the document's duration), 0 if none. */
    public double getDuration() {
        TLRPC.Document document = getDocument();
        for (int i = 0; document != null && i < document.attributes.size(); i++) {
            if (document.attributes.get(i).duration > 0) {
                return document.attributes.get(i).duration;
            }
        }
        return 0;
    }

    /** The server gives a message its id when it stores it; one without an id is still being sent. */
    public boolean isSending() {
        return messageOwner.id <= 0;
    }

    /** Only a message that the server stand-in refused is not stored; none stays with a send error. */
    public boolean isSendError() {
        return false;
    }

    /** Chat messages are never quick-reply shortcuts (LuxGramQuickReplies keeps plain texts). */
    public boolean isQuickReply() {
        return false;
    }

    /** The server stand-in imports no chat histories from other apps. */
    public boolean isImportedForward() {
        return false;
    }

    public boolean hasMediaSpoilers() {
        return false;
    }

    public boolean isSensitive() {
        return false;
    }

    /** A voice message not played yet. */
    public boolean isContentUnread() {
        return messageOwner.media_unread;
    }

    /** Stickers are drawn without a bubble. */
    public boolean shouldDrawWithoutBackground() {
        return isSticker();
    }

    /** A group member's message in a group or supergroup (not a channel post). */
    public boolean isFromGroup() {
        return getDialogId() < 0 && messageOwner.from_id != null && messageOwner.from_id.user_id != 0;
    }

    public boolean isSupergroup() {
        return ChatObject.isMegagroup(MessagesController.getInstance(currentAccount).getChat(-getDialogId()));
    }

    /** In Saved Messages, the chat a message was saved from: its forward's origin, else Saved Messages. */
    public long getSavedDialogId() {
        return messageOwner.fwd_from != null && messageOwner.fwd_from.from_id != null ? getPeerId(messageOwner.fwd_from.from_id) : getDialogId();
    }

    /** The server stand-in places no sponsored messages in chats. */
    public boolean isSponsored() {
        return false;
    }

    /** The server stand-in sends no self-destructing messages. */
    public boolean isEphemeral() {
        return false;
    }

    public boolean isForwarded() {
        return messageOwner.fwd_from != null;
    }
}
