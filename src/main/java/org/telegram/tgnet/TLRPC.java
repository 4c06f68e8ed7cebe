/*
 * The protocol's types: each nested class is one constructor, with the fields the app reads.
 * Requests extend TLMethod; the server answers them with the type each names.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * Plain data holders: each base class holds the fields its kinds share, and the empty subclasses
 * exist so code can tell a kind by its class. Only Message and TL_transcriptionModel add methods.
 * Only classes listed in TLCodec's constructor table can be written inside a Message; any other
 * class keeps TLObject's serializeToStream, which throws UnsupportedOperationException.
 */
public class TLRPC {

    /**
     * The error of a failed request; RequestDelegate and RequestDelegateTimestamp pass it as the
     * argument after the response.
     */
    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    /**
     * Carries no fields: the answer is told by which of the two classes arrives.
     */
    public static class TL_boolTrue extends TLObject {
    }

    public static class TL_boolFalse extends TLObject {
    }

    // Users

    public static class User extends TLObject {
        /**
         * Fields keep Java defaults (0, null, false) until filled; nothing in this class checks or
         * derives them.
         */
        public long id;
        public long access_hash;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public boolean self;
        public boolean contact;
        public boolean mutual_contact;
        public boolean deleted;
        public boolean bot;
        public boolean bot_can_edit;
        /** Stars the user charges for each message sent to them (0: free). */
        public long send_paid_messages_stars;
        /**
         * Null unless set; the subclass tells the status kind, and only TL_userStatusOffline adds
         * was_online on top of the shared expires.
         */
        public UserStatus status;
        public UserProfilePhoto photo;
        /**
         * Starts as an empty list, so it can be iterated without a null check; the single username
         * field is separate from it.
         */
        public ArrayList<TL_username> usernames = new ArrayList<>();
    }

    public static class UserProfilePhoto extends TLObject {
        public long photo_id;
    }

    public static class TL_userProfilePhoto extends UserProfilePhoto {
    }

    public static class TL_user extends User {
    }

    public static class TL_username extends TLObject {
        public String username;
        public boolean active;
    }

    public static class UserStatus extends TLObject {
        public int expires;
    }

    public static class TL_userStatusOnline extends UserStatus {
    }

    public static class TL_userStatusOffline extends UserStatus {
        public int was_online;
    }

    public static class TL_contact extends TLObject {
        public long user_id;
        public boolean mutual;
    }

    // Chats

    public static class Chat extends TLObject {
        /**
         * Basic groups, channels and forbidden channels share these fields; the subclass tells
         * which kind a chat is.
         */
        public long id;
        public long access_hash;
        public String title;
        public String username;
        public int date;
        public int participants_count;
        public boolean creator;
        public boolean left;
        public boolean kicked;
        public boolean deactivated;
        public boolean broadcast;
        public boolean megagroup;
        public boolean verified;
        public boolean noforwards;
        /**
         * Null unless set; each boolean in TL_chatAdminRights grants one action on its own.
         */
        public TL_chatAdminRights admin_rights;
    }

    /** A basic group. */
    public static class TL_chat extends Chat {
    }

    /** A channel or a supergroup (megagroup). */
    public static class TL_channel extends Chat {
    }

    /** A channel the user can no longer see (e.g. deleted). */
    public static class TL_channelForbidden extends Chat {
    }

    public static class TL_chatAdminRights extends TLObject {
        public boolean change_info;
        public boolean post_messages;
        public boolean edit_messages;
        public boolean delete_messages;
        public boolean ban_users;
        public boolean invite_users;
        public boolean pin_messages;
        public boolean add_admins;
    }

    public static class ChatFull extends TLObject {
        /**
         * participants stays null unless set, and participants_count is a separate number that is
         * not derived from that list.
         */
        public long id;
        public String about;
        public int pinned_msg_id;
        public int participants_count;
        public ChatParticipants participants;
    }

    public static class TL_chatFull extends ChatFull {
    }

    public static class TL_channelFull extends ChatFull {
    }

    public static class ChatParticipants extends TLObject {
        public long chat_id;
        /**
         * Starts as an empty list, so a chat without participant data still iterates cleanly.
         */
        public ArrayList<ChatParticipant> participants = new ArrayList<>();
    }

    public static class TL_chatParticipants extends ChatParticipants {
    }

    public static class ChatParticipant extends TLObject {
        /**
         * The role is told only by the subclass (TL_chatParticipantCreator,
         * TL_chatParticipantAdmin or TL_chatParticipant); all three hold the same three fields.
         */
        public long user_id;
        public long inviter_id;
        public int date;
    }

    public static class TL_chatParticipant extends ChatParticipant {
    }

    public static class TL_chatParticipantCreator extends ChatParticipant {
    }

    public static class TL_chatParticipantAdmin extends ChatParticipant {
    }

    public static class ChannelParticipant extends TLObject {
        /**
         * A Peer rather than a user id, so the participant is identified by a user, chat or
         * channel peer.
         */
        public Peer peer;
        public int date;
    }

    public static class TL_channelParticipant extends ChannelParticipant {
    }

    public static class TL_channelParticipantCreator extends ChannelParticipant {
    }

    public static class TL_channelParticipantAdmin extends ChannelParticipant {
    }

    public static class ChannelParticipantsFilter extends TLObject {
    }

    public static class TL_channelParticipantsRecent extends ChannelParticipantsFilter {
    }

    public static class TL_channelParticipantsAdmins extends ChannelParticipantsFilter {
    }

    // Peers

    public static class Peer extends TLObject {
        /**
         * TLCodec writes and reads all three ids in this order for every peer kind, so a round
         * trip keeps all of them whatever the subclass.
         */
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    public static class InputPeer extends TLObject {
        /**
         * All input peer kinds share these four fields; nothing here clears the ones a kind does
         * not use.
         */
        public long user_id;
        public long chat_id;
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    public static class InputUser extends TLObject {
        public long user_id;
        public long access_hash;
    }

    public static class TL_inputUserEmpty extends InputUser {
    }

    public static class TL_inputUserSelf extends InputUser {
    }

    public static class TL_inputUser extends InputUser {
    }

    public static class InputChannel extends TLObject {
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputChannelEmpty extends InputChannel {
    }

    public static class TL_inputChannel extends InputChannel {
    }

    // Messages

    public static class Message extends TLObject {
        /**
         * Only the fields TLCodec writes survive a round trip through a buffer: id, from_id,
         * peer_id, date, edit_date, message, media, action, entities, out, post, silent,
         * random_id, dialog_id and attachPath. views and every field from fwd_from down come back
         * at their defaults.
         */
        public int id;
        public Peer from_id;
        public Peer peer_id;
        public int date;
        public int edit_date;
        public int views;
        public String message;
        public MessageMedia media;
        public MessageAction action;
        /**
         * Starts empty; readParams replaces it with a new list from TLCodec's readList, so it is
         * still non-null after reading.
         */
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public boolean out;
        public boolean post;
        public boolean silent;
        public long random_id;
        public long dialog_id;
        public String attachPath;
        public MessageFwdHeader fwd_from;
        public MessageReplyHeader reply_to;
        public boolean noforwards;
        /** Whether its voice content was not played yet. */
        public boolean media_unread;
        /** Whether the voice transcript is shown, and whether it is complete. */
        public boolean voiceTranscriptionOpen;
        public boolean voiceTranscriptionFinal;

        /**
         * Expects the caller to have read the constructor number already. create maps it to a
         * class (BASE+0 gives TL_message, BASE+1 TL_messageService); a number that maps to a
         * non-Message class, such as BASE+2 for TL_peerUser, returns null without reading
         * anything, and an unknown number throws or returns null according to exception.
         */
        public static Message TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            TLObject message = TLCodec.create(constructor, exception);
            if (!(message instanceof Message)) {
                return null;
            }
            // Dispatched on the object's class; for a Message this reaches TLCodec.readFields
            // through the override below.
            message.readParams(stream, exception);
            return (Message) message;
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            // Writes the constructor number before the fields while readParams starts at the
            // fields, so a reader takes the first int32 itself and passes it to TLdeserialize.
            // getObjectSize runs this same path against a counting buffer.
            TLCodec.write(stream, this);
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            TLCodec.readFields(this, stream, exception);
        }
    }

    public static class TL_message extends Message {
    }

    public static class TL_messageService extends Message {
    }

    public static class MessageMedia extends TLObject {
        /**
         * Each is stored as a 4-byte NULL when absent and read back as null; ttl_seconds is not
         * stored by TLCodec.
         */
        public Photo photo;
        public Document document;
        public int ttl_seconds;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class TL_messageMediaWebPage extends MessageMedia {
    }

    public static class MessageAction extends TLObject {
        public long user_id;
        /**
         * TLCodec stores the count and then each id as an int64; reading appends to this list.
         */
        public ArrayList<Long> users = new ArrayList<>();
        public String title;
    }

    public static class TL_messageActionEmpty extends MessageAction {
    }

    public static class TL_messageActionChatCreate extends MessageAction {
    }

    public static class TL_messageActionChatAddUser extends MessageAction {
    }

    /** A secret chat with a user (end-to-end encrypted, kept on the device). */
    public static class EncryptedChat extends TLObject {
        public int id;
        public long user_id;
    }

    /** Where a forwarded message came from. */
    public static class MessageFwdHeader extends TLObject {
        public Peer from_id;
        public int date;
    }

    public static class TL_messageFwdHeader extends MessageFwdHeader {
    }

    /** The message that a message replies to, by its id in the chat as its reader sees it. */
    public static class MessageReplyHeader extends TLObject {
        public int reply_to_msg_id;
    }

    public static class TL_messageReplyHeader extends MessageReplyHeader {
    }

    /** The message that a message being sent replies to, by its id in the sender's chat. */
    public static class InputReplyTo extends TLObject {
        public int reply_to_msg_id;
    }

    public static class TL_inputReplyToMessage extends InputReplyTo {
    }

    public static class MessageEntity extends TLObject {
        /**
         * offset and length are stored as int32 and url as a string, with null kept as null
         * through the -1 length; the subclass gives the style.
         */
        public int offset;
        public int length;
        public String url;
    }

    // Media

    public static class Photo extends TLObject {
        /**
         * Stored through writeByteArray, so null is written as length -1 and read back as null,
         * while an empty array comes back empty.
         */
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int date;
        public int dc_id;
        /**
         * Starts empty; each element is written with its own number, so mixed size kinds come back
         * as their own classes.
         */
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
    }

    public static class TL_photo extends Photo {
    }

    public static class PhotoSize extends TLObject {
        public String type;
        /**
         * Null unless set; stored as a 4-byte NULL and read back as null.
         */
        public FileLocation location;
        public int w;
        public int h;
        /**
         * Stored as int32, unlike Document.size, which is int64.
         */
        public int size;
        /**
         * Stored with a length in front; null becomes length -1 and comes back null.
         */
        public byte[] bytes;
    }

    public static class TL_photoSize extends PhotoSize {
    }

    public static class TL_photoStrippedSize extends PhotoSize {
    }

    public static class TL_photoCachedSize extends PhotoSize {
    }

    public static class FileLocation extends TLObject {
        public int dc_id;
        public long volume_id;
        public int local_id;
    }

    public static class TL_fileLocationToBeDeprecated extends FileLocation {
    }

    public static class Document extends TLObject {
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int date;
        public String mime_type;
        /**
         * Stored as int64 (8 bytes).
         */
        public long size;
        public int dc_id;
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();
        /**
         * Every element must be a class in TLCodec's table for the message holding this document
         * to be written; a TL_documentAttributeSticker here makes the write throw.
         */
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_document extends Document {
    }

    /** The languages speech in a chat is likely in (a Vector.Strings answer). */
    public static class TL_messages_getTranscriptionLangs extends TLObject {
        public InputPeer peer;
    }

    /** The speech models the engine of this version can run (a Vector of TL_transcriptionModel). */
    public static class TL_messages_getTranscriptionModels extends TLObject {
        public int version;
    }

    /** A speech model: its languages and the document holding its file. Kept on the device. */
    public static class TL_transcriptionModel extends TLObject {
        /**
         * Written first by serializeToStream and checked by TLdeserialize. It lies outside
         * TLCodec's range BASE to BASE+27, so TLCodec.create can't build this class.
         */
        public static final int constructor = 0x4c4702a1;
        public ArrayList<String> languages = new ArrayList<>();
        public Document document;
        public int version;

        /**
         * The caller has already read the constructor; a wrong one throws even when exception is
         * false. Then a language count (0 or less gives none), each language string, the
         * document's id and size, and version are read in that order.
         */
        public static TL_transcriptionModel TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            if (constructor != TL_transcriptionModel.constructor) {
                throw new RuntimeException("can't parse transcription model " + Integer.toHexString(constructor));
            }
            TL_transcriptionModel model = new TL_transcriptionModel();
            for (int i = stream.readInt32(exception); i > 0; i--) {
                model.languages.add(stream.readString(exception));
            }
            // Only id and size are stored, so the rebuilt document has no access_hash,
            // file_reference, mime_type, thumbs or attributes.
            model.document = new TL_document();
            model.document.id = stream.readInt64(exception);
            model.document.size = stream.readInt64(exception);
            model.version = stream.readInt32(exception);
            return model;
        }

        /**
         * An overload taking SerializedData, not an override of
         * serializeToStream(NativeByteBuffer), so getObjectSize on a model runs TLObject's version
         * and throws. document must be non-null. Example: languages "en" and "de" take 40 bytes: 4
         * constructor + 4 count + 6 + 6 + 8 id + 8 size + 4 version.
         */
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(languages.size());
            for (String lang : languages) {
                stream.writeString(lang);
            }
            stream.writeInt64(document.id);
            stream.writeInt64(document.size);
            stream.writeInt32(version);
        }
    }

    public static class DocumentAttribute extends TLObject {
        /**
         * TLCodec stores these four for every attribute kind, in this order, with duration as the
         * raw bits of the double.
         */
        public String file_name;
        public int w;
        public int h;
        public double duration;
    }

    public static class TL_documentAttributeFilename extends DocumentAttribute {
    }

    public static class TL_documentAttributeSticker extends DocumentAttribute {
        /**
         * This class is not in TLCodec's table, so writing a message whose document carries it
         * throws, and alt, stickerset and mask have no stored form.
         */
        public String alt;
        public InputStickerSet stickerset;
        public boolean mask;
    }

    public static class InputStickerSet extends TLObject {
    }

    public static class TL_inputStickerSetEmpty extends InputStickerSet {
    }

    public static class TL_documentAttributeVideo extends DocumentAttribute {
        /**
         * Stored after the four shared fields as a bool, written as int32 1 or 0.
         */
        public boolean round_message;
    }

    /** A voice message (voice) or a music file with its title and performer. */
    public static class TL_documentAttributeAudio extends DocumentAttribute {
        /**
         * Stored after the four shared fields: voice as an int32 bool, then title and performer as
         * strings.
         */
        public boolean voice;
        public String title;
        public String performer;
    }

    // Dialogs

    public static class Dialog extends TLObject {
        public long id;
        public Peer peer;
        public int top_message;
        public int unread_count;
        public int read_inbox_max_id;
        public int read_outbox_max_id;
        public int last_message_date;
        public boolean pinned;
        public int folder_id;
    }

    public static class TL_dialog extends Dialog {
    }

    public static class TL_dialogFolder extends Dialog {
    }

    // Updates

    public static class Update extends TLObject {
    }

    public static class TL_updateNewMessage extends Update {
        public Message message;
        /**
         * The pts number travels with the message in this update; nothing here relates it to the
         * message's own fields.
         */
        public int pts;
    }

    public static class TL_updateNewChannelMessage extends Update {
        public Message message;
        public int pts;
    }

    public static class TL_updateEditMessage extends Update {
        public Message message;
    }

    public static class TL_updateEditChannelMessage extends Update {
        public Message message;
    }

    public static class TL_updateDeleteMessages extends Update {
        /**
         * Message ids as boxed Integers, starting as an empty list.
         */
        public ArrayList<Integer> messages = new ArrayList<>();
    }

    public static class TL_updateDeleteChannelMessages extends Update {
        public long channel_id;
        public ArrayList<Integer> messages = new ArrayList<>();
    }

    /** A channel's state for the user changed (joined, left, deleted): re-read it. */
    public static class TL_updateChannel extends Update {
        public long channel_id;
    }

    /** A user's profile or place in the contacts changed: re-read them. */
    /** What a user is doing in a chat (typing); sent with messages.setTyping. */
    public static class SendMessageAction extends TLObject {
    }

    public static class TL_sendMessageTypingAction extends SendMessageAction {
    }

    public static class TL_sendMessageRecordAudioAction extends SendMessageAction {
    }

    /**
     * The generic answer type is plain TLObject, so callers get no narrower type from it.
     */
    public static class TL_messages_setTyping extends TLMethod<TLObject> {
        public InputPeer peer;
        public SendMessageAction action;
    }

    public static class TL_updateUserTyping extends Update {
        public long user_id;
        public SendMessageAction action;
    }

    public static class TL_updateUser extends Update {
        public long user_id;
    }

    public static class TL_updateMessageID extends Update {
        public int id;
        public long random_id;
    }

    public static class Updates extends TLObject {
        /**
         * All three lists start empty, so a reply without users or chats still iterates without
         * null checks.
         */
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public int date;
        public int seq;
    }

    public static class TL_updates extends Updates {
    }

    // Replies

    public static class messages_Dialogs extends TLObject {
        /**
         * Four lists start empty; count is a separate number that is not derived from them.
         */
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public int count;
    }

    public static class TL_messages_dialogs extends messages_Dialogs {
    }

    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public int count;
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    public static class TL_messages_chatFull extends TLObject {
        public ChatFull full_chat;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_channels_channelParticipants extends TLObject {
        public int count;
        public ArrayList<ChannelParticipant> participants = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_contacts_contacts extends TLObject {
        public ArrayList<TL_contact> contacts = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_help_appConfig extends TLObject {
        public int hash;
        /**
         * A JSONValue tree (the JSON classes below), null unless set.
         */
        public JSONValue config;
    }

    // Requests

    public static class TL_users_getUsers extends TLMethod<Vector> {
        public ArrayList<InputUser> id = new ArrayList<>();
    }

    public static class TL_contacts_getContacts extends TLMethod<TL_contacts_contacts> {
        public long hash;
    }

    public static class TL_help_getAppConfig extends TLMethod<TL_help_appConfig> {
        public int hash;
    }

    public static class TL_messages_getDialogs extends TLMethod<messages_Dialogs> {
        public int offset_date;
        public int offset_id;
        /**
         * Defaults to TL_inputPeerEmpty rather than null; offset_date, offset_id and limit start
         * at 0.
         */
        public InputPeer offset_peer = new TL_inputPeerEmpty();
        public int limit;
    }

    public static class TL_messages_getHistory extends TLMethod<messages_Messages> {
        public InputPeer peer;
        public int offset_id;
        public int limit;
    }

    public static class TL_messages_sendMessage extends TLMethod<Updates> {
        public InputPeer peer;
        /**
         * Null unless set.
         */
        public InputReplyTo reply_to;
        public String message;
        public long random_id;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public boolean silent;
        public int schedule_date;
    }

    public static class TL_messages_deleteMessages extends TLMethod<TLObject> {
        public ArrayList<Integer> id = new ArrayList<>();
        public boolean revoke;
    }

    public static class TL_channels_deleteMessages extends TLMethod<TLObject> {
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_deleteHistory extends TLMethod<TLObject> {
        public InputPeer peer;
        public int max_id;
        public boolean just_clear;
        public boolean revoke;
    }

    public static class TL_messages_getFullChat extends TLMethod<TL_messages_chatFull> {
        public long chat_id;
    }

    public static class TL_channels_getFullChannel extends TLMethod<TL_messages_chatFull> {
        public InputChannel channel;
    }

    public static class TL_channels_getParticipants extends TLMethod<TL_channels_channelParticipants> {
        public InputChannel channel;
        /**
         * Null unless set; the subclass selects recent members or admins.
         */
        public ChannelParticipantsFilter filter;
        public int offset;
        public int limit;
    }

    // Search, usernames, joining and forwarding (Explore)

    public static class MessagesFilter extends TLObject {
    }

    public static class TL_inputMessagesFilterEmpty extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterPhotoVideo extends MessagesFilter {
    }

    public static class TL_messages_search extends TLMethod<messages_Messages> {
        public InputPeer peer;
        public String q;
        /**
         * Null unless set; the subclass selects no filter or photos and videos.
         */
        public MessagesFilter filter;
        public int min_date;
        public int max_date;
        public int offset_id;
        public int max_id;
        public int limit;
    }

    public static class TL_messages_searchGlobal extends TLMethod<messages_Messages> {
        public int flags;
        public boolean broadcasts_only;
        public int folder_id;
        public String q;
        public MessagesFilter filter;
        public int offset_rate;
        public InputPeer offset_peer;
        public int offset_id;
        public int limit;
    }

    public static class TL_contacts_search extends TLMethod<TL_contacts_found> {
        public String q;
        public int limit;
    }

    public static class TL_contacts_found extends TLObject {
        /**
         * Results are Peers; chats and users start as empty lists.
         */
        public ArrayList<Peer> results = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_contacts_resolveUsername extends TLMethod<TL_contacts_resolvedPeer> {
        public String username;
    }

    public static class TL_contacts_resolvedPeer extends TLObject {
        /**
         * Null unless set; the lists beside it start empty.
         */
        public Peer peer;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_forwardMessages extends TLMethod<Updates> {
        public boolean silent;
        public boolean drop_author;
        public boolean drop_media_captions;
        public int schedule_date;
        public InputPeer from_peer;
        public ArrayList<Integer> id = new ArrayList<>();
        /**
         * Starts empty, like id; nothing here checks that the two lists have the same length.
         */
        public ArrayList<Long> random_id = new ArrayList<>();
        public InputPeer to_peer;
    }

    public static class TL_channels_joinChannel extends TLMethod<Updates> {
        public InputChannel channel;
    }

    public static class TL_channels_leaveChannel extends TLMethod<Updates> {
        public InputChannel channel;
    }

    public static class TL_channels_deleteChannel extends TLMethod<Updates> {
        public InputChannel channel;
    }

    // Sending media and forwarding

    /** An uploaded file: its name and bytes (the stand-in server takes them in one piece). */
    public static class InputFile extends TLObject {
        public String name;
        public byte[] bytes;
    }

    public static class InputMedia extends TLObject {
        public InputFile file;
        /**
         * Uploaded kinds use file; the kinds naming existing media use id.
         */
        public long id;
        public String mime_type;
        /**
         * Starts empty; holds the same attribute classes a Document carries.
         */
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_inputMediaUploadedPhoto extends InputMedia {
    }

    public static class TL_inputMediaUploadedDocument extends InputMedia {
    }

    /** A photo the server already has, by id. */
    public static class TL_inputMediaPhoto extends InputMedia {
    }

    /** A document the server already has, by id. */
    public static class TL_inputMediaDocument extends InputMedia {
    }

    public static class TL_messages_sendMedia extends TLMethod<Updates> {
        public InputPeer peer;
        public InputReplyTo reply_to;
        /**
         * Null unless set; the subclass tells whether the media is uploaded or already on the
         * server.
         */
        public InputMedia media;
        public String message;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public long random_id;
        public boolean silent;
        public int schedule_date;
    }

    /** Asks for the bytes of a photo or document, by its id, or of a live stream's part (location). */
    public static class TL_upload_getFile extends TLMethod<TL_upload_file> {
        public long id;
        public InputFileLocation location;
        /**
         * offset is 64-bit and limit 32-bit.
         */
        public long offset;
        public int limit;
    }

    public static class TL_upload_file extends TLObject {
        /**
         * The requested bytes arrive in a NativeByteBuffer, read with its position and limit.
         */
        public NativeByteBuffer bytes;
    }

    /** The file is to be fetched from a CDN (not yet there). */
    public static class TL_upload_fileCdnRedirect extends TLObject {
    }

    public static class InputFileLocation extends TLObject {
    }

    /** A part of a group call's live stream: the one starting at time_ms. */
    public static class TL_inputGroupCallStream extends InputFileLocation {
        public int flags;
        public InputGroupCall call;
        /**
         * time_ms is 64-bit.
         */
        public long time_ms;
        public int scale;
        public int video_channel;
        public int video_quality;
    }

    public static class InputGroupCall extends TLObject {
        /**
         * The call is named by id together with access_hash.
         */
        public long id;
        public long access_hash;
    }

    public static class TL_inputGroupCall extends InputGroupCall {
    }

    public static class TL_messageEntityBold extends MessageEntity {
    }

    public static class TL_messageEntityItalic extends MessageEntity {
    }

    public static class TL_messageEntityUnderline extends MessageEntity {
    }

    public static class TL_messageEntityStrike extends MessageEntity {
    }

    public static class TL_messageEntityCode extends MessageEntity {
    }

    public static class TL_messageEntitySpoiler extends MessageEntity {
    }

    // Phone contacts

    public static class TL_inputPhoneContact extends TLObject {
        public long client_id;
        public String phone;
        public String first_name;
        public String last_name;
    }

    /** Adds phone numbers to the contacts; the answer has the users who have them. */
    public static class TL_contacts_importContacts extends TLMethod<TL_contacts_importedContacts> {
        /**
         * Starts empty; each entry carries a phone and names.
         */
        public ArrayList<TL_inputPhoneContact> contacts = new ArrayList<>();
    }

    public static class TL_contacts_importedContacts extends TLObject {
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_contacts_deleteContacts extends TLMethod<Updates> {
        public ArrayList<InputUser> id = new ArrayList<>();
    }

    // Stickers and GIFs

    public static class TL_documentAttributeAnimated extends DocumentAttribute {
    }

    public static class TL_messages_getRecentStickers extends TLMethod<TL_messages_recentStickers> {
    }

    public static class TL_messages_recentStickers extends TLObject {
        /**
         * Starts empty; each sticker is a plain Document with its attributes.
         */
        public ArrayList<Document> stickers = new ArrayList<>();
    }

    public static class TL_messages_getSavedGifs extends TLMethod<TL_messages_savedGifs> {
    }

    public static class TL_messages_savedGifs extends TLObject {
        /**
         * Starts empty; each GIF is a plain Document.
         */
        public ArrayList<Document> gifs = new ArrayList<>();
    }

    // Dialog filters (chat folders)

    public static class DialogFilter extends TLObject {
        public int id;
        /**
         * The title is text with entities, not a plain string.
         */
        public TL_textWithEntities title;
        public boolean contacts;
        public boolean non_contacts;
        public boolean groups;
        public boolean broadcasts;
        public boolean bots;
        public boolean exclude_muted;
        public boolean exclude_read;
        /**
         * Both peer lists start empty, so a filter built in code can be filled with add.
         */
        public ArrayList<InputPeer> include_peers = new ArrayList<>();
        public ArrayList<InputPeer> exclude_peers = new ArrayList<>();
    }

    public static class TL_dialogFilter extends DialogFilter {
    }

    public static class TL_textWithEntities extends TLObject {
        public String text;
        /**
         * Starts empty; each entity's offset and length refer to text.
         */
        public ArrayList<MessageEntity> entities = new ArrayList<>();
    }

    /** Proof of the cloud password for a request: the password's hash with the salt of the id it was made for. */
    public static class InputCheckPasswordSRP extends TLObject {
    }

    public static class TL_inputCheckPasswordEmpty extends InputCheckPasswordSRP {
    }

    public static class TL_inputCheckPasswordSRP extends InputCheckPasswordSRP {
        /**
         * Null and 0 until set.
         */
        public long srp_id;
        public byte[] M1;
    }

    /** Rewrites the text: proofread, emojify, translate, in a tone. */
    public static class TL_messages_composeMessageWithAI extends TLMethod<TL_messages_composedMessageWithAI> {
        public TL_textWithEntities text;
        public boolean proofread;
        public boolean emojify;
        public String translate_to_lang;
        /**
         * Null unless set.
         */
        public org.telegram.tgnet.tl.TL_aicompose.InputAiComposeTone tone;
    }

    public static class TL_messages_composedMessageWithAI extends TLObject {
        public TL_textWithEntities result_text;
    }

    /** Translates the texts into the language to_lang. */
    public static class TL_messages_translateText extends TLMethod<TL_messages_translateResult> {
        public ArrayList<TL_textWithEntities> text = new ArrayList<>();
        public String to_lang;
    }

    /** The translations, in the order of the texts sent. */
    public static class TL_messages_translateResult extends TLObject {
        public ArrayList<TL_textWithEntities> result = new ArrayList<>();
    }

    public static class TL_messages_dialogFilters extends TLObject {
        /**
         * Starts empty.
         */
        public ArrayList<DialogFilter> filters = new ArrayList<>();
    }

    public static class TL_messages_getDialogFilters extends TLMethod<TL_messages_dialogFilters> {
    }

    /** Saves the filter under the id, or deletes the folder when filter is null. */
    public static class TL_messages_updateDialogFilter extends TLMethod<TLObject> {
        public int flags;
        public int id;
        public DialogFilter filter;
    }

    public static class TL_messages_updateDialogFiltersOrder extends TLMethod<TLObject> {
        /**
         * Starts empty; holds plain Integers.
         */
        public ArrayList<Integer> order = new ArrayList<>();
    }

    // Wallpapers

    /** A chat background: its pattern is the document, found by the slug. */
    public static class WallPaper extends TLObject {
        public long id;
        public String slug;
        public Document document;
    }

    public static class TL_wallPaper extends WallPaper {
    }

    public static class InputWallPaper extends TLObject {
    }

    public static class TL_inputWallPaperSlug extends InputWallPaper {
        /**
         * Null unless set.
         */
        public String slug;
    }

    /** The bot's owner lets users start the bot (bot_can_edit bots only). */
    public static class TL_messages_inviteUsersToBot extends TLMethod<TLObject> {
        public InputUser bot;
        public ArrayList<InputUser> users = new ArrayList<>();
    }

    public static class TL_messages_addChatUser extends TLMethod<Updates> {
        public long chat_id;
        public InputUser user_id;
        /**
         * An int; 0 unless set.
         */
        public int fwd_limit;
    }

    // JSON (the app config)

    public static abstract class JSONValue extends TLObject {
    }

    public static class TL_jsonBool extends JSONValue {
        /**
         * A JSONValue tree: TL_jsonObject holds key/value pairs whose values are JSONValues again,
         * and TL_jsonArray holds JSONValues, so nesting can go to any depth.
         */
        public boolean value;
    }

    public static class TL_jsonNumber extends JSONValue {
        /**
         * Every JSON number is held as a double, so integers in the config come back as doubles.
         */
        public double value;
    }

    public static class TL_jsonString extends JSONValue {
        public String value;
    }

    public static class TL_jsonArray extends JSONValue {
        public ArrayList<JSONValue> value = new ArrayList<>();
    }

    public static class TL_jsonObject extends JSONValue {
        public ArrayList<TL_jsonObjectValue> value = new ArrayList<>();
    }

    public static class TL_jsonObjectValue extends TLObject {
        public String key;
        /**
         * Null unless set; a key and value form one member of a TL_jsonObject.
         */
        public JSONValue value;
    }

    // Group admin requests (smart reply commands)

    public static class TL_chatBannedRights extends TLObject {
        public boolean view_messages;
        public boolean send_messages;
        public boolean send_media;
        public boolean send_stickers;
        public boolean send_gifs;
        public boolean send_games;
        public boolean send_inline;
        public boolean send_polls;
        public boolean send_photos;
        public boolean send_videos;
        public boolean send_roundvideos;
        public boolean send_audios;
        public boolean send_voices;
        public boolean send_docs;
        public boolean send_plain;
        public boolean embed_links;
        public boolean invite_users;
        public boolean pin_messages;
        /**
         * until_date is an int; each boolean above stands for one right on its own.
         */
        public int until_date;
    }

    public static class TL_channels_editBanned extends TLMethod<Updates> {
        public InputChannel channel;
        public InputPeer participant;
        /**
         * Null unless set.
         */
        public TL_chatBannedRights banned_rights;
    }

    public static class TL_channels_editAdmin extends TLMethod<Updates> {
        public InputChannel channel;
        public InputUser user_id;
        /**
         * Null unless set; it is the same rights class that Chat.admin_rights uses.
         */
        public TL_chatAdminRights admin_rights;
    }

    public static class TL_messages_deleteChatUser extends TLMethod<Updates> {
        public long chat_id;
        public InputUser user_id;
    }

    public static class TL_channels_editTitle extends TLMethod<Updates> {
        public InputChannel channel;
        public String title;
    }

    public static class TL_messages_editChatTitle extends TLMethod<Updates> {
        public long chat_id;
        public String title;
    }

    public static class TL_messages_editChatAbout extends TLMethod<TLObject> {
        public InputPeer peer;
        public String about;
    }

    public static class TL_messages_updatePinnedMessage extends TLMethod<Updates> {
        public InputPeer peer;
        public int id;
        /**
         * unpin, pm_oneside and silent are false unless set.
         */
        public boolean unpin;
        public boolean pm_oneside;
        public boolean silent;
    }

    public static class TL_channels_deleteParticipantHistory extends TLMethod<TLObject> {
        public InputChannel channel;
        public InputPeer participant;
    }

    public static class TL_messages_exportChatInvite extends TLMethod<TL_chatInviteExported> {
        public InputPeer peer;
    }

    public static class TL_chatInviteExported extends TLObject {
        /**
         * Null unless set.
         */
        public String link;
    }
}
