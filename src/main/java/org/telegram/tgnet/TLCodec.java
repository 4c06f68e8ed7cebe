/*
 * Writes a message and its parts (peers, media, photos, documents, entities, service actions) to
 * a NativeByteBuffer and reads them back; TLRPC.Message serializes itself through it. Each object
 * is written as its constructor number (BASE plus its place in CONSTRUCTORS), then its fields;
 * a missing object is written as NULL.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * Holds no state: every member is static and the private constructor stops instances. write and
 * readFields must visit the same fields in the same order for each kind, since nothing in the
 * bytes marks where a field starts; adding a field to one and not the other shifts every later
 * read.
 */
final class TLCodec {

    /**
     * Stored numbers are BASE plus the index in CONSTRUCTORS, so BASE+0 is TL_message and BASE+27
     * is TL_photoCachedSize.
     */
    private static final int BASE = 0x4c470100;
    /**
     * Equals BASE - 1, so it never clashes with a table entry, whose index starts at 0; read
     * checks for it before calling create.
     */
    private static final int NULL = 0x4c4700ff;
    /**
     * 28 classes. A class's position is its stored number, so bytes already written stay readable
     * only if new classes are added at the end and none are moved. A subclass must be listed
     * itself, because lookup matches the exact class.
     */
    private static final Class<?>[] CONSTRUCTORS = {
            TLRPC.TL_message.class, TLRPC.TL_messageService.class,
            TLRPC.TL_peerUser.class, TLRPC.TL_peerChat.class, TLRPC.TL_peerChannel.class,
            TLRPC.TL_messageMediaEmpty.class, TLRPC.TL_messageMediaPhoto.class, TLRPC.TL_messageMediaDocument.class,
            TLRPC.TL_messageMediaWebPage.class,
            TLRPC.TL_messageActionEmpty.class, TLRPC.TL_messageActionChatCreate.class, TLRPC.TL_messageActionChatAddUser.class,
            TLRPC.TL_messageEntityBold.class,
            TLRPC.TL_photo.class, TLRPC.TL_photoSize.class, TLRPC.TL_photoStrippedSize.class,
            TLRPC.TL_fileLocationToBeDeprecated.class,
            TLRPC.TL_document.class, TLRPC.TL_documentAttributeFilename.class, TLRPC.TL_documentAttributeVideo.class,
            TLRPC.TL_messageEntityItalic.class, TLRPC.TL_messageEntityUnderline.class, TLRPC.TL_messageEntityStrike.class,
            TLRPC.TL_messageEntityCode.class, TLRPC.TL_messageEntitySpoiler.class, TLRPC.TL_documentAttributeAnimated.class,
            TLRPC.TL_documentAttributeAudio.class, TLRPC.TL_photoCachedSize.class
    };

    private TLCodec() {
    }

    /**
     * Turns a stored number back into an empty object through the class's no-argument constructor.
     * A number outside BASE to BASE+27 fails the array index, and the catch turns that into a
     * RuntimeException naming the number in hex, or into null when exception is false.
     */
    static TLObject create(int constructor, boolean exception) {
        int index = constructor - BASE;
        try {
            // Each class in the table declares no constructor, so Java supplies the public
            // no-argument one that reflection calls here.
            return (TLObject) CONSTRUCTORS[index].getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            if (exception) {
                throw new RuntimeException("can't parse constructor " + Integer.toHexString(constructor), e);
            }
            return null;
        }
    }

    /**
     * Writes NULL for a null object; otherwise the number, then the fields of the family it
     * belongs to, recursing for nested objects. Each of the 28 listed classes falls into one of
     * the ten instanceof branches below.
     */
    static void write(NativeByteBuffer stream, TLObject object) {
        if (object == null) {
            stream.writeInt32(NULL);
            return;
        }
        // Class.equals is identity, so only the exact listed class matches; the scan is linear
        // over the 28 entries for each object written.
        int index = java.util.Arrays.asList(CONSTRUCTORS).indexOf(object.getClass());
        if (index < 0) {
            // A class missing from the table, such as TL_documentAttributeSticker, fails here even
            // when it is nested inside a message.
            throw new UnsupportedOperationException(object.getClass().getSimpleName() + " is not serializable");
        }
        stream.writeInt32(BASE + index);
        if (object instanceof TLRPC.Message) {
            TLRPC.Message m = (TLRPC.Message) object;
            // Message layout. Example: a TL_message with null peers, media, action and strings and
            // no entities takes 72 bytes: fourteen 4-byte values (number, id, two NULL peers,
            // date, edit_date, message, media, action, entity count, out, post, silent,
            // attachPath) plus random_id and dialog_id at 8 bytes each.
            stream.writeInt32(m.id);
            write(stream, m.from_id);
            write(stream, m.peer_id);
            stream.writeInt32(m.date);
            stream.writeInt32(m.edit_date);
            stream.writeString(m.message);
            // Nested objects are written inline with their own numbers, so a photo's bytes sit
            // between the message text and the action.
            write(stream, m.media);
            write(stream, m.action);
            // Written as a count followed by each element; the list must be non-null because
            // size() is called on it.
            writeList(stream, m.entities);
            stream.writeBool(m.out);
            stream.writeBool(m.post);
            stream.writeBool(m.silent);
            stream.writeInt64(m.random_id);
            stream.writeInt64(m.dialog_id);
            stream.writeString(m.attachPath);
        } else if (object instanceof TLRPC.Peer) {
            TLRPC.Peer p = (TLRPC.Peer) object;
            stream.writeInt64(p.user_id);
            stream.writeInt64(p.chat_id);
            stream.writeInt64(p.channel_id);
        } else if (object instanceof TLRPC.MessageMedia) {
            // Both fields are written for every media kind, so a photo message stores a 4-byte
            // NULL for its document, and a document message does the same for its photo.
            write(stream, ((TLRPC.MessageMedia) object).photo);
            write(stream, ((TLRPC.MessageMedia) object).document);
        } else if (object instanceof TLRPC.MessageAction) {
            TLRPC.MessageAction a = (TLRPC.MessageAction) object;
            stream.writeInt64(a.user_id);
            // A count followed by each id as int64: two users take 4 + 16 bytes.
            stream.writeInt32(a.users.size());
            for (long id : a.users) {
                stream.writeInt64(id);
            }
            stream.writeString(a.title);
        } else if (object instanceof TLRPC.MessageEntity) {
            TLRPC.MessageEntity e = (TLRPC.MessageEntity) object;
            stream.writeInt32(e.offset);
            stream.writeInt32(e.length);
            stream.writeString(e.url);
        } else if (object instanceof TLRPC.Photo) {
            TLRPC.Photo p = (TLRPC.Photo) object;
            stream.writeInt64(p.id);
            stream.writeInt64(p.access_hash);
            stream.writeByteArray(p.file_reference);
            stream.writeInt32(p.date);
            stream.writeInt32(p.dc_id);
            // Each size carries its own number, so mixed size kinds come back as their own
            // classes.
            writeList(stream, p.sizes);
        } else if (object instanceof TLRPC.PhotoSize) {
            TLRPC.PhotoSize s = (TLRPC.PhotoSize) object;
            stream.writeString(s.type);
            write(stream, s.location);
            stream.writeInt32(s.w);
            stream.writeInt32(s.h);
            stream.writeInt32(s.size);
            stream.writeByteArray(s.bytes);
        } else if (object instanceof TLRPC.FileLocation) {
            TLRPC.FileLocation l = (TLRPC.FileLocation) object;
            stream.writeInt32(l.dc_id);
            stream.writeInt64(l.volume_id);
            stream.writeInt32(l.local_id);
        } else if (object instanceof TLRPC.Document) {
            TLRPC.Document d = (TLRPC.Document) object;
            stream.writeInt64(d.id);
            stream.writeInt64(d.access_hash);
            stream.writeByteArray(d.file_reference);
            stream.writeInt32(d.date);
            stream.writeString(d.mime_type);
            stream.writeInt64(d.size);
            stream.writeInt32(d.dc_id);
            writeList(stream, d.thumbs);
            writeList(stream, d.attributes);
        } else if (object instanceof TLRPC.DocumentAttribute) {
            TLRPC.DocumentAttribute a = (TLRPC.DocumentAttribute) object;
            stream.writeString(a.file_name);
            stream.writeInt32(a.w);
            stream.writeInt32(a.h);
            // writeDouble stores the double's raw bits as an int64.
            stream.writeDouble(a.duration);
            // Only audio and video attributes add fields after the shared four; filename and
            // animated attributes write just those four.
            if (a instanceof TLRPC.TL_documentAttributeAudio) {
                stream.writeBool(((TLRPC.TL_documentAttributeAudio) a).voice);
                stream.writeString(((TLRPC.TL_documentAttributeAudio) a).title);
                stream.writeString(((TLRPC.TL_documentAttributeAudio) a).performer);
            } else if (a instanceof TLRPC.TL_documentAttributeVideo) {
                stream.writeBool(((TLRPC.TL_documentAttributeVideo) a).round_message);
            }
        }
    }

    /** Reads the fields of an object whose constructor number was already read. */
    static void readFields(TLObject object, NativeByteBuffer stream, boolean exception) {
        // Mirrors write branch by branch. With exception false, once the buffer runs out, numbers
        // read as 0, booleans as false, lists as empty, nested objects as null (a number of 0
        // fails create), and strings and byte arrays as empty because their length reads as 0.
        if (object instanceof TLRPC.Message) {
            TLRPC.Message m = (TLRPC.Message) object;
            m.id = stream.readInt32(exception);
            m.from_id = read(stream, exception);
            m.peer_id = read(stream, exception);
            m.date = stream.readInt32(exception);
            m.edit_date = stream.readInt32(exception);
            m.message = stream.readString(exception);
            m.media = read(stream, exception);
            m.action = read(stream, exception);
            m.entities = readList(stream, exception);
            m.out = stream.readBool(exception);
            m.post = stream.readBool(exception);
            m.silent = stream.readBool(exception);
            m.random_id = stream.readInt64(exception);
            m.dialog_id = stream.readInt64(exception);
            m.attachPath = stream.readString(exception);
        } else if (object instanceof TLRPC.Peer) {
            TLRPC.Peer p = (TLRPC.Peer) object;
            p.user_id = stream.readInt64(exception);
            p.chat_id = stream.readInt64(exception);
            p.channel_id = stream.readInt64(exception);
        } else if (object instanceof TLRPC.MessageMedia) {
            ((TLRPC.MessageMedia) object).photo = read(stream, exception);
            ((TLRPC.MessageMedia) object).document = read(stream, exception);
        } else if (object instanceof TLRPC.MessageAction) {
            TLRPC.MessageAction a = (TLRPC.MessageAction) object;
            a.user_id = stream.readInt64(exception);
            // A count of 0 or less adds nothing; the ids are appended to the list the new object
            // already holds.
            for (int i = stream.readInt32(exception); i > 0; i--) {
                a.users.add(stream.readInt64(exception));
            }
            a.title = stream.readString(exception);
        } else if (object instanceof TLRPC.MessageEntity) {
            TLRPC.MessageEntity e = (TLRPC.MessageEntity) object;
            e.offset = stream.readInt32(exception);
            e.length = stream.readInt32(exception);
            e.url = stream.readString(exception);
        } else if (object instanceof TLRPC.Photo) {
            TLRPC.Photo p = (TLRPC.Photo) object;
            p.id = stream.readInt64(exception);
            p.access_hash = stream.readInt64(exception);
            p.file_reference = stream.readByteArray(exception);
            p.date = stream.readInt32(exception);
            p.dc_id = stream.readInt32(exception);
            p.sizes = readList(stream, exception);
        } else if (object instanceof TLRPC.PhotoSize) {
            TLRPC.PhotoSize s = (TLRPC.PhotoSize) object;
            s.type = stream.readString(exception);
            s.location = read(stream, exception);
            s.w = stream.readInt32(exception);
            s.h = stream.readInt32(exception);
            s.size = stream.readInt32(exception);
            s.bytes = stream.readByteArray(exception);
        } else if (object instanceof TLRPC.FileLocation) {
            TLRPC.FileLocation l = (TLRPC.FileLocation) object;
            l.dc_id = stream.readInt32(exception);
            l.volume_id = stream.readInt64(exception);
            l.local_id = stream.readInt32(exception);
        } else if (object instanceof TLRPC.Document) {
            TLRPC.Document d = (TLRPC.Document) object;
            d.id = stream.readInt64(exception);
            d.access_hash = stream.readInt64(exception);
            d.file_reference = stream.readByteArray(exception);
            d.date = stream.readInt32(exception);
            d.mime_type = stream.readString(exception);
            d.size = stream.readInt64(exception);
            d.dc_id = stream.readInt32(exception);
            d.thumbs = readList(stream, exception);
            d.attributes = readList(stream, exception);
        } else if (object instanceof TLRPC.DocumentAttribute) {
            TLRPC.DocumentAttribute a = (TLRPC.DocumentAttribute) object;
            a.file_name = stream.readString(exception);
            a.w = stream.readInt32(exception);
            a.h = stream.readInt32(exception);
            a.duration = stream.readDouble(exception);
            if (a instanceof TLRPC.TL_documentAttributeAudio) {
                ((TLRPC.TL_documentAttributeAudio) a).voice = stream.readBool(exception);
                ((TLRPC.TL_documentAttributeAudio) a).title = stream.readString(exception);
                ((TLRPC.TL_documentAttributeAudio) a).performer = stream.readString(exception);
            } else if (a instanceof TLRPC.TL_documentAttributeVideo) {
                ((TLRPC.TL_documentAttributeVideo) a).round_message = stream.readBool(exception);
            }
        }
    }

    /**
     * The cast is unchecked, so the assignment target decides the type: a stored object of the
     * wrong family (a Photo where a Peer is expected) fails with ClassCastException at the
     * caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T extends TLObject> T read(NativeByteBuffer stream, boolean exception) {
        int constructor = stream.readInt32(exception);
        // NULL is what write stored for a null object; nothing follows it.
        if (constructor == NULL) {
            return null;
        }
        // create returns null only when exception is false; then no fields are read and null is
        // returned.
        TLObject object = create(constructor, exception);
        if (object != null) {
            readFields(object, stream, exception);
        }
        return (T) object;
    }

    /**
     * The layout is a 4-byte count followed by each element; a null element is stored as NULL.
     */
    private static void writeList(NativeByteBuffer stream, ArrayList<? extends TLObject> list) {
        stream.writeInt32(list.size());
        for (TLObject object : list) {
            write(stream, object);
        }
    }

    private static <T extends TLObject> ArrayList<T> readList(NativeByteBuffer stream, boolean exception) {
        ArrayList<T> list = new ArrayList<>();
        // A count of 0 or less gives an empty list; elements are null wherever NULL was stored.
        for (int i = stream.readInt32(exception); i > 0; i--) {
            list.add(read(stream, exception));
        }
        return list;
    }
}
