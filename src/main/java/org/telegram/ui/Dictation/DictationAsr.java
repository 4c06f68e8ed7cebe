/*
 * The on-device speech recogniser ("tinyasr"). Its models are the server's speech-model catalogue
 * (DictationModels) less the language detector and the voice-activity model; a model's file is
 * fetched into filesDir on first use and loaded into the engine. A Route is a model plus the
 * languages it is asked to hear. A Session transcribes a DictationAudio buffer while it grows; a
 * Stream transcribes audio pushed to it (a call's speaker); transcribe does a recorded file.
 */
package org.telegram.ui.Dictation;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DictationAsr {

    private static final String TAG = "Dictation";
    /** Engine version: the catalogue lists the models this version runs. */
    private static final int VERSION = 1;
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();
    private static volatile ArrayList<Model> models = new ArrayList<>();
    /** Files being fetched: name → {done, total}. */
    private static final ConcurrentHashMap<String, long[]> missing = new ConcurrentHashMap<>();

    private DictationAsr() {
    }

    /** A speech model of the catalogue and, once loaded, its engine handle. */
    public static final class Model {
        final TLRPC.TL_transcriptionModel entry;
        volatile long handle;

        Model(TLRPC.TL_transcriptionModel entry) {
            this.entry = entry;
        }

        File file() {
            return new File(ApplicationLoader.getFilesDirFixed(), "asr_" + TextUtils.join("_", entry.languages) + ".bin");
        }

        boolean covers(String lang) {
            for (String own : entry.languages) {
                if (DictationLanguages.sameLanguage(own, lang)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return TextUtils.join("+", entry.languages);
        }
    }

    /** A model and the languages it listens for, the first one the main one. */
    public static final class Route {
        public final Model model;
        public final ArrayList<String> langs = new ArrayList<>();

        public Route(Model model, String lang, ArrayList<String> candidates) {
            this.model = model;
            langs.add(lang);
            for (String candidate : candidates) {
                if (model.covers(candidate) && DictationLanguages.match(langs, candidate) == null) {
                    langs.add(candidate);
                }
            }
        }

        public String first() {
            return langs.get(0);
        }

        @Override
        public String toString() {
            return model + " " + langs;
        }
    }

    public static int version() {
        return VERSION;
    }

    public static void pinToFastCores() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    /** The language detector runs when there is one in the catalogue and more than one model to choose from. */
    public static boolean isAutoDetect() {
        return models.size() > 1 && DictationModels.find(DictationModels.cachedList(), DictationModels.LID) != null;
    }

    public static boolean isShowDetected() {
        return false;
    }

    /** Whether recognition can run: the catalogue has a speech model (a due catalogue is fetched meanwhile). */
    public static boolean isUsable() {
        boolean has = DictationModels.hasModels();
        if (has && models.isEmpty()) {
            rebuildModels();
        }
        return has;
    }

    public static boolean isLoaded(Model model) {
        return model != null && model.handle != 0;
    }

    /** Rebuilds the model list from the catalogue, keeping loaded models whose document is the same. */
    public static synchronized void rebuildModels() {
        ArrayList<Model> next = new ArrayList<>();
        ArrayList<TLRPC.TL_transcriptionModel> list = DictationModels.cachedList();
        for (int i = 0; list != null && i < list.size(); i++) {
            TLRPC.TL_transcriptionModel entry = list.get(i);
            if (entry.languages.isEmpty() || entry.languages.contains(DictationModels.LID) || entry.languages.contains(DictationModels.VAD)) {
                continue;
            }
            Model model = new Model(entry);
            for (Model old : models) {
                if (old.entry.document.id == entry.document.id) {
                    model = old;
                }
            }
            next.add(model);
        }
        models = next;
    }

    public static void notifyChanged() {
        Log.d(TAG, "tinyasr: models " + models + (missing.isEmpty() ? "" : ", fetching " + missing.keySet()));
    }

    public static void missingStart(String file, long total) {
        missing.put(file, new long[]{0, total});
    }

    public static void missingProgress(String file, long done, long total) {
        missing.put(file, new long[]{done, total});
    }

    public static void missingEnd(String file) {
        missing.remove(file);
    }

    public static Model modelOf(String lang) {
        if (models.isEmpty()) {
            isUsable();
        }
        for (Model model : models) {
            if (model.covers(lang)) {
                return model;
            }
        }
        return null;
    }

    /** The route of the first language that has a model; with no languages, the app's own. Null when none has. */
    public static Route route(ArrayList<String> langs) {
        ArrayList<String> wanted = langs.isEmpty() ? new ArrayList<>(Collections.singletonList(Locale.getDefault().toLanguageTag())) : langs;
        for (String lang : wanted) {
            Model model = modelOf(lang);
            if (model != null) {
                return new Route(model, lang, wanted);
            }
        }
        return null;
    }

    public static Route routeFor(String lang, Route current) {
        Model model = modelOf(lang);
        return model == null ? null : new Route(model, lang, current != null ? current.langs : new ArrayList<>());
    }

    public static Route routeForCaptions(String lang, Route current) {
        return routeFor(lang, current);
    }

    /** The route of the most likely detected language that has a model. */
    public static Route routeAmong(String[] lidLangs, float[] probs, Route current) {
        Route best = null;
        float bestP = -1;
        for (int i = 0; lidLangs != null && i < lidLangs.length && i < probs.length; i++) {
            Route route = probs[i] > bestP ? routeFor(lidLangs[i], current) : null;
            if (route != null) {
                best = route;
                bestP = probs[i];
            }
        }
        return best;
    }

    /**
     * The detector's classes that some model can hear, as the comma list the detector restricts to,
     * so a verdict may move the dictation off the route's own model.
     */
    public static String lidLanguages(String[] lidLangs, Route route) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; lidLangs != null && i < lidLangs.length; i++) {
            if (modelOf(lidLangs[i]) != null) {
                out.add(lidLangs[i]);
            }
        }
        return TextUtils.join(",", out);
    }

    /** Calls back on the UI thread once the model's file is on the device and loaded; false when it can't be had. */
    public static void whenReady(Model model, Utilities.Callback<Boolean> callback) {
        if (isLoaded(model)) {
            AndroidUtilities.runOnUIThread(() -> callback.run(true));
            return;
        }
        loader.execute(() -> {
            boolean ok = false;
            try {
                File file = model.file();
                if (model.handle == 0 && DictationModels.download(model.entry, file, null) >= 0 && file.exists()) {
                    model.handle = TinyAsr.load(Files.readAllBytes(file.toPath()));
                }
                ok = model.handle != 0;
            } catch (Exception e) {
                Log.e(TAG, "tinyasr: load failed", e);
            }
            boolean result = ok;
            AndroidUtilities.runOnUIThread(() -> callback.run(result));
        });
    }

    /**
     * Transcribes a recorded WAV file (16 kHz mono 16-bit, 44-byte header) from fromMs to toMs on
     * the first of langs that has a model. The text, or null when no model can be had or the file
     * can't be read, arrives on the UI thread.
     */
    public static void transcribe(File wav, long fromMs, long toMs, ArrayList<String> langs, Utilities.Callback<String> done) {
        Route route = route(langs);
        if (route == null) {
            AndroidUtilities.runOnUIThread(() -> done.run(null));
            return;
        }
        whenReady(route.model, ok -> loader.execute(() -> {
            String text = null;
            try {
                byte[] all = Files.readAllBytes(wav.toPath());
                int from = (int) Math.min(all.length, 44 + fromMs * 32), to = (int) Math.min(all.length, 44 + toMs * 32);
                text = ok ? String.join(" ", TinyAsr.recognize(route.model.handle, all, from, Math.max(0, to - from), new boolean[1])) : null;
            } catch (Exception e) {
                Log.e(TAG, "tinyasr: can't read " + wav, e);
            }
            String result = text;
            AndroidUtilities.runOnUIThread(() -> done.run(result));
        }));
    }

    /** The text and its moving tail as one line. */
    public static String concat(String text, String tail, boolean primary) {
        return text.isEmpty() ? tail : tail.isEmpty() ? text : text + " " + tail;
    }

    /** Transcribes a growing DictationAudio buffer from a position on, a few times a second. */
    public static final class Session {

        public interface Listener {
            void onText(String text, String tail, boolean primary, int tailStable);
        }

        private final DictationAudio audio;
        private final Route route;
        private final Listener listener;
        private volatile boolean cancelled;
        private volatile Runnable finishing;
        private volatile int position;
        private int from;
        private int[] timings = new int[0];

        public Session(DictationAudio audio, Route route, Listener listener) {
            this.audio = audio;
            this.route = route;
            this.listener = listener;
        }

        public void start(int pos) {
            from = pos;
            new Thread(() -> {
                String last = null;
                while (!cancelled) {
                    Runnable done = finishing;
                    int size = audio.size();
                    boolean[] open = new boolean[1];
                    String[] words = TinyAsr.recognize(route.model.handle, audio.copy(from, size - from), 0, size - from, open);
                    position = size;
                    int closed = words.length - (open[0] && done == null ? 1 : 0);
                    String text = String.join(" ", java.util.Arrays.copyOf(words, closed));
                    String tail = closed < words.length ? words[closed] : "";
                    if (!(text + "|" + tail).equals(last)) {
                        last = text + "|" + tail;
                        timings = new int[closed];
                        AndroidUtilities.runOnUIThread(() -> {
                            if (!cancelled) {
                                listener.onText(text, tail, true, 0);
                            }
                        });
                    }
                    if (done != null) {
                        AndroidUtilities.runOnUIThread(() -> {
                            if (!cancelled) {
                                done.run();
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "tinyasr").start();
        }

        public void cancel() {
            cancelled = true;
        }

        /** Transcribes what is left and then runs done on the UI thread. */
        public void finish(Runnable done) {
            finishing = done;
        }

        public int position() {
            return position;
        }

        public String heardLanguage() {
            return route.first();
        }

        public int[] committedTimings() {
            return timings;
        }
    }

    /** Transcribes audio pushed to it; a call speaker's line. */
    public static final class Stream {

        public interface Listener {
            void onText(String committed, String tail, boolean finished);

            void onEndOfTurn();
        }

        private final Route route;
        private final Listener listener;
        private final java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();

        private Stream(Route route, Listener listener) {
            this.route = route;
            this.listener = listener;
        }

        /** A stream on the route's model, or null while that model is not loaded. */
        public static Stream open(Route route, Listener listener) {
            return route != null && isLoaded(route.model) ? new Stream(route, listener) : null;
        }

        public void push(byte[] data, int offset, int length) {
            pcm.write(data, offset, length);
            report(false);
        }

        public void close() {
            report(true);
            listener.onEndOfTurn();
        }

        public void discard() {
            pcm.reset();
        }

        public Route route() {
            return route;
        }

        private void report(boolean finished) {
            byte[] all = pcm.toByteArray();
            boolean[] open = new boolean[1];
            String[] words = TinyAsr.recognize(route.model.handle, all, 0, all.length, open);
            int closed = words.length - (open[0] && !finished ? 1 : 0);
            listener.onText(String.join(" ", java.util.Arrays.copyOf(words, closed)), closed < words.length ? words[closed] : "", finished);
        }
    }
}
