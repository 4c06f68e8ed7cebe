/*
 * Stand-in for the native spoken-language detector behind DictationLid (a device engine that
 * can't be had here). A model is its file's class names, one a line (languages, "other",
 * "nospeech"). A prediction scores the classes from the PCM it gets: quiet audio leans to
 * "nospeech", and the pitch (zero crossings per frame) of the voiced audio picks which language
 * class is favoured.
 */
package org.telegram.ui.Dictation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

final class TinyLid {

    private static final HashMap<Long, String[]> models = new HashMap<>();
    private static long nextHandle = 1;

    private TinyLid() {
    }

    static synchronized long load(byte[] data) {
        String[] classes = new String(data, StandardCharsets.UTF_8).trim().split("\\s*\\n\\s*");
        if (classes[0].isEmpty()) {
            return 0;
        }
        models.put(nextHandle, classes);
        return nextHandle++;
    }

    static synchronized void free(long ptr) {
        models.remove(ptr);
    }

    static synchronized String[] languages(long ptr) {
        return models.get(ptr);
    }

    static boolean predict(long ptr, byte[] pcm, int offset, int length, boolean meanPool, float[] scores) {
        String[] classes = languages(ptr);
        if (classes == null || length < 64) {
            return false;
        }
        long energy = 0;
        int crossings = 0, prev = 0, samples = length / 2;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            energy += (long) s * s;
            if ((s >= 0) != (prev >= 0)) {
                crossings++;
            }
            prev = s;
        }
        double rms = Math.sqrt(energy / (double) samples);
        double pitch = Math.min(1, crossings / (double) samples * 4);
        int languages = 0;
        for (String c : classes) {
            if (!c.equals("nospeech") && !c.equals("other")) {
                languages++;
            }
        }
        double favoured = pitch * Math.max(0, languages - 1), sum = 0;
        int index = 0;
        for (int i = 0; i < classes.length; i++) {
            double logit;
            if (classes[i].equals("nospeech")) {
                logit = rms < 500 ? 4 : -2;
            } else if (classes[i].equals("other")) {
                logit = 0;
            } else {
                logit = 3 - 2 * Math.abs(index++ - favoured);
            }
            scores[i] = (float) Math.exp(logit);
            sum += scores[i];
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] /= sum;
        }
        return true;
    }

    /** Keeps the scores of the languages in the comma list lang (and renormalises). */
    static boolean restrict(long ptr, float[] scores, String lang) {
        String[] classes = languages(ptr);
        if (classes == null) {
            return false;
        }
        float sum = 0;
        for (int i = 0; i < scores.length; i++) {
            if (!Arrays.asList(lang.split(",")).contains(classes[i])) {
                scores[i] = 0;
            }
            sum += scores[i];
        }
        for (int i = 0; sum > 0 && i < scores.length; i++) {
            scores[i] /= sum;
        }
        return sum > 0;
    }
}
