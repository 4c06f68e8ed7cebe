/*
 * The AI compose part of the protocol: tones (the user's own, or a default one by name), the tone
 * a request names, and a chat's compose style.
 */
package org.telegram.tgnet.tl;

import android.text.TextUtils;

import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLObject;

/**
 * Holds the wire types of the AI compose protocol part, along with plain holders for compose
 * styles and tones and the two chat-style requests.
 */
public class TL_aicompose {

    public static abstract class InputAiComposeTone extends TLObject {

        /**
         * Picks the concrete tone class by the constructor id, which the caller has already read
         * from the stream, then lets that object read its own body. An unknown id throws when
         * exception is true and otherwise yields null without consuming anything more.
         */
        public static InputAiComposeTone TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            InputAiComposeTone result = null;
            switch (constructor) {
                case inputAiComposeToneSingleUse.constructor:
                    result = new inputAiComposeToneSingleUse();
                    break;
                case inputAiComposeToneDefault.constructor:
                    result = new inputAiComposeToneDefault();
                    break;
                case inputAiComposeToneID.constructor:
                    result = new inputAiComposeToneID();
                    break;
                case inputAiComposeToneSlug.constructor:
                    result = new inputAiComposeToneSlug();
                    break;
            }
            if (result == null && exception) {
                throw new RuntimeException(String.format("can't parse magic %x in InputAiComposeTone", constructor));
            }
            if (result != null) {
                result.readParams(stream, exception);
            }
            return result;
        }

        /**
         * Null-safe equality on content rather than identity: two nulls are equal, one null is
         * not, and objects of different kinds never match. Within one kind only that kind's single
         * field is compared, so two inputAiComposeToneID objects with id 5 are equal even when
         * they are separate instances.
         */
        public static boolean equals(InputAiComposeTone a, InputAiComposeTone b) {
            if (a == null || b == null) return a == b;
            if (a.getClass() != b.getClass()) return false;
            if (a instanceof inputAiComposeToneDefault) return TextUtils.equals(((inputAiComposeToneDefault) a).tone, ((inputAiComposeToneDefault) b).tone);
            if (a instanceof inputAiComposeToneID) return ((inputAiComposeToneID) a).id == ((inputAiComposeToneID) b).id;
            if (a instanceof inputAiComposeToneSlug) return TextUtils.equals(((inputAiComposeToneSlug) a).slug, ((inputAiComposeToneSlug) b).slug);
            if (a instanceof inputAiComposeToneSingleUse) return TextUtils.equals(((inputAiComposeToneSingleUse) a).prompt, ((inputAiComposeToneSingleUse) b).prompt);
            // Reached only for a subclass not handled above; two such objects of the same class
            // count as equal with no field compared.
            return true;
        }
    }

    /** A tone used for this one request (it is never stored). */
    public static class inputAiComposeToneSingleUse extends InputAiComposeTone {
        /**
         * TLdeserialize matches this value to choose this class, and serializeToStream writes it
         * ahead of the body.
         */
        public static final int constructor = 0x1a2b3c01;
        public String prompt;

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            prompt = stream.readString(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            // The id goes first so the reading side can switch on it; the field order after it
            // must match readParams.
            stream.writeInt32(constructor);
            stream.writeString(prompt);
        }
    }

    public static class inputAiComposeToneDefault extends InputAiComposeTone {
        public static final int constructor = 0x1a2b3c02;
        public String tone;

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            // The tone is read as a string name, in the same position serializeToStream writes it.
            tone = stream.readString(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeString(tone);
        }
    }

    public static class inputAiComposeToneID extends InputAiComposeTone {
        public static final int constructor = 0x1a2b3c03;
        public long id;

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            // The id is read as 64 bits, mirroring the writeInt64 in serializeToStream, so the
            // stream stays aligned.
            id = stream.readInt64(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
        }
    }

    public static class inputAiComposeToneSlug extends InputAiComposeTone {
        public static final int constructor = 0x1a2b3c04;
        public String slug;

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            // The slug is a single string, read back exactly as serializeToStream writes it.
            slug = stream.readString(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
        }
    }

    /** How a chat's messages are composed: tone, target language, emoji. */
    public static class inputAiComposeStyle extends TLObject {
        /**
         * Holds any one of the four input tone kinds, and InputAiComposeTone.equals can compare
         * two styles' tones.
         */
        public InputAiComposeTone tone;
        public String to_lang;
        public boolean emojify;
    }

    public static abstract class AiComposeTone extends TLObject {
        public String title;
    }

    public static class TL_aiComposeTone extends AiComposeTone {
        public long id;
        public String slug;
    }

    public static class TL_aiComposeToneDefault extends AiComposeTone {
        public String tone;
    }

    /** The chat's compose style on the server; null clears it. */
    public static class TL_messages_setAiChatStyle extends org.telegram.tgnet.TLMethod<TLObject> {
        /**
         * Says which chat the style applies to; per the comment above, a null style clears that
         * chat's style.
         */
        public long dialog_id;
        public inputAiComposeStyle style;
    }

    public static class TL_messages_getAiChatStyles extends org.telegram.tgnet.TLMethod<TL_messages_aiChatStyles> {
    }

    public static class TL_messages_aiChatStyles extends TLObject {
        /**
         * The map starts empty rather than null, so code reading it can iterate at once even when
         * no styles were stored.
         */
        public java.util.HashMap<Long, inputAiComposeStyle> styles = new java.util.HashMap<>();
    }
}
