/*
 * Reads a little-endian header from the front of a video part and succeeds only when the signature
 * matches and every read stays within bounds. Reader keeps a position and a sticky failure flag,
 * so parse can issue several reads and check for failure once per group.
 */
package org.telegram.messenger.broadcast;

import java.nio.charset.StandardCharsets;

/**
 * Parser for the header embedded in video broadcast parts. It yields the container name,
 * the endpoint id, the rotation and the location of the media slice inside the buffer.
 */
public final class BroadcastPartHeader {
    /**
     * This is compared with the first little-endian int32 of the buffer.
     */
    public static final int SIGNATURE = 0xa12e810d;

    public final String container;
    public final String endpointId;
    public final int rotation;
    // Location of the media inside the buffer; sliceOffset + sliceLength == length passed to parse.
    public final int sliceOffset;
    public final int sliceLength;

    private BroadcastPartHeader(String container, String endpointId, int rotation, int sliceOffset, int sliceLength) {
        this.container = container;
        this.endpointId = endpointId;
        this.rotation = rotation;
        this.sliceOffset = sliceOffset;
        this.sliceLength = sliceLength;
    }

    /** Returns null if the buffer carries no parsable embedded header. */
    public static BroadcastPartHeader parse(byte[] bytes, int length) {
        Reader reader = new Reader(bytes, length);
        if (reader.readInt32() != SIGNATURE) {
            return null;
        }
        String container = reader.readTLString();
        // This int32, and the one after rotation, are read only to advance the position; their
        // values are discarded.
        reader.readInt32();
        int count = reader.readInt32();
        if (reader.failed || count <= 0) {
            return null;
        }
        // Only the first entry is read.
        int mediaOffset = reader.readInt32();
        String endpointId = reader.readTLString();
        int rotation = reader.readInt32();
        reader.readInt32();
        if (reader.failed || mediaOffset < 0) {
            return null;
        }
        // The sum is widened to long so a large mediaOffset cannot overflow. For example, an entry
        // ending at 40 with mediaOffset 8 gives a slice that starts at 48 and runs to length.
        long sliceOffset = (long) reader.position + mediaOffset;
        if (sliceOffset > length) {
            return null;
        }
        return new BroadcastPartHeader(container, endpointId, rotation, (int) sliceOffset, length - (int) sliceOffset);
    }

    private static final class Reader {
        private final byte[] data;
        private final int length;
        int position;
        /**
         * Once this is set, every later read returns 0 or null without moving the position.
         */
        boolean failed;

        Reader(byte[] data, int length) {
            this.data = data;
            // The length is capped at the array size, so a larger length passed in cannot read
            // past the array.
            this.length = Math.min(length, data.length);
        }

        int readInt32() {
            if (failed || position + 4 > length) {
                failed = true;
                return 0;
            }
            // Bytes are assembled least significant first.
            int value = (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8)
                    | ((data[position + 2] & 0xff) << 16) | ((data[position + 3] & 0xff) << 24);
            position += 4;
            return value;
        }

        String readTLString() {
            if (failed || position >= length) {
                failed = true;
                return null;
            }
            int length;
            int header;
            int first = data[position] & 0xff;
            // A first byte of 254 marks the long form, where the next three bytes give the length;
            // otherwise the first byte is the length.
            if (first == 254) {
                if (position + 4 > this.length) {
                    failed = true;
                    return null;
                }
                length = (data[position + 1] & 0xff) | ((data[position + 2] & 0xff) << 8) | ((data[position + 3] & 0xff) << 16);
                header = 4;
            } else {
                length = first;
                header = 1;
            }
            // Strings are stored padded to a 4 byte boundary totalling 4n bytes.
            int paddedLength = (header + length + 3) & ~3;
            if (position + paddedLength > this.length) {
                failed = true;
                return null;
            }
            // The text is decoded as UTF-8; the padding is skipped by advancing the full padded
            // length.
            String value = new String(data, position + header, length, StandardCharsets.UTF_8);
            position += paddedLength;
            return value;
        }
    }
}
