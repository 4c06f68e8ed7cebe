/*
 * Stand-in for the call engine's native instance (a device/network part that can't be had here).
 * The call's incoming audio is what the host's network hands in (deliverIncomingAudio: a
 * speaker's SSRC and 16 kHz 16-bit PCM); while capture is on, readIncomingAudio returns what
 * arrived since the last read as packets [i32 ssrc][i32 samples][s16 LE pcm]..., or null.
 */
package org.telegram.messenger.voip;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeInstance {

    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private static boolean capture;

    public static synchronized void setIncomingAudioCapture(boolean on) {
        capture = on;
        pending.reset();
    }

    public static synchronized byte[] readIncomingAudio() {
        if (pending.size() == 0) {
            return null;
        }
        byte[] out = pending.toByteArray();
        pending.reset();
        return out;
    }

    /** Audio of one speaker of the call arriving from the network. */
    public static synchronized void deliverIncomingAudio(int ssrc, byte[] pcm) {
        if (capture) {
            pending.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(ssrc).putInt(pcm.length / 2).array(), 0, 8);
            pending.write(pcm, 0, pcm.length);
        }
    }
}
