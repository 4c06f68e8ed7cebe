/*
 * Stand-in for the device's media decoder of live-stream parts, which can't be had here: it
 * "decodes" a part's media slice as the text it carries (UTF-8), the way the server stand-in
 * writes its streams, and gives back what it read.
 */
package org.telegram.messenger.voip;

import java.nio.charset.StandardCharsets;

public final class MediaDecoder {

    private MediaDecoder() {}

    public static String decode(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }
}
