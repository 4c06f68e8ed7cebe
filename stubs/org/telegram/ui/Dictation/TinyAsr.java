/*
 * Stand-in for the native part of the on-device speech recogniser (a device engine that can't be
 * had here). A model is its file's vocabulary (words separated by white space). Recognition cuts
 * 16 kHz 16-bit PCM into voiced stretches (20 ms frames above an energy floor, ended by 100 ms of
 * quiet) and names each stretch with a vocabulary word picked from its length and pitch (zero
 * crossings), so the text follows the audio it is given.
 */
package org.telegram.ui.Dictation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

final class TinyAsr {

    private static final int FRAME = 640;
    private static final int ENERGY_FLOOR = 500;
    private static final int GAP_FRAMES = 5;
    private static final HashMap<Long, String[]> models = new HashMap<>();
    private static long nextHandle = 1;

    private TinyAsr() {
    }

    /** A handle of the model, or 0 when the file holds no words. */
    static synchronized long load(byte[] model) {
        String[] words = new String(model, StandardCharsets.UTF_8).trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return 0;
        }
        models.put(nextHandle, words);
        return nextHandle++;
    }

    static synchronized void free(long handle) {
        models.remove(handle);
    }

    /** The words heard in pcm[offset, offset + length); open[0] tells whether the last one may still go on. */
    static String[] recognize(long handle, byte[] pcm, int offset, int length, boolean[] open) {
        String[] vocabulary;
        synchronized (TinyAsr.class) {
            vocabulary = models.get(handle);
        }
        ArrayList<String> out = new ArrayList<>();
        int voiced = 0, quiet = 0, crossings = 0;
        for (int pos = offset; pos + FRAME <= offset + length; pos += FRAME) {
            long energy = 0;
            int frameCrossings = 0, prev = 0;
            for (int i = pos; i < pos + FRAME; i += 2) {
                int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                energy += (long) s * s;
                if ((s >= 0) != (prev >= 0)) {
                    frameCrossings++;
                }
                prev = s;
            }
            if (Math.sqrt(energy / (FRAME / 2.0)) > ENERGY_FLOOR) {
                voiced++;
                quiet = 0;
                crossings += frameCrossings;
            } else if (voiced > 0 && ++quiet >= GAP_FRAMES) {
                out.add(word(vocabulary, voiced, crossings));
                voiced = crossings = 0;
            }
        }
        open[0] = voiced > 0;
        if (voiced > 0) {
            out.add(word(vocabulary, voiced, crossings));
        }
        return out.toArray(new String[0]);
    }

    private static String word(String[] vocabulary, int frames, int crossings) {
        int pitch = crossings / frames / 8;
        return vocabulary[Math.floorMod(frames * 31 + pitch * 7, vocabulary.length)];
    }
}
