/*
 * Produces a transcript for an audio file range and delivers it once on the UI thread through
 * Callback.onDone. start reuses the memoised result when this instance's key matches; otherwise it
 * transcribes the file with the app's recogniser (DictationAsr) in the given languages, and
 * finishes with DEMO_TEXT flagged as not real where no model can be had. The memo is a single
 * static slot of key, text and flag, shared by all instances and overwritten by every finish, so
 * only the latest result survives. The finished and cancelled flags make delivery happen at most once.
 */
package org.telegram.ui.Components.voice;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Dictation.DictationAsr;

/**
 * Produces a transcript for an audio file and memoises the last result by key.
 * Without a speech model the transcript is {@link #DEMO_TEXT}, flagged as not real.
 */
public class VoiceTranscriber {

    public interface Callback {
        /** Partial transcript. */
        void onPartial(String text);
        /** Called once with the final transcript. */
        void onDone(String text, boolean ready);
    }

    // Last result, memoised by key.
    private static String cacheKey;
    /**
     * Written only on the UI thread inside finish, and holds text that is already normalised.
     */
    private static String cacheText;
    private static boolean cacheReal;

    private final Context context;
    private final String path;
    private final long startMs;
    private final long endMs;
    private final String key;
    private Callback callback;
    private ArrayList<String> languages = new ArrayList<>();
    /**
     * Volatile, so a cancel issued from any thread is seen by the posted delivery.
     */
    private volatile boolean cancelled;
    private boolean finished;

    /**
     * Returns text only for an exact key match; a null or different key gives null.
     */
    public static String cached(String key) {
        if (key != null && key.equals(cacheKey)) return cacheText;
        return null;
    }

    public static String key(String path, long startMs, long endMs) {
        // Adds the file length, so a rewritten file with the same path and range gets a new key. A
        // missing file contributes 0, for example "a.ogg|0|5000|0".
        return path + "|" + startMs + "|" + endMs + "|" + (path != null ? new File(path).length() : 0);
    }

    public VoiceTranscriber(Context context, String path, long startMs, long endMs, Callback cb) {
        // Keeps the application context so the transcriber holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.path = path;
        this.startMs = startMs;
        this.endMs = endMs;
        this.callback = cb;
        this.key = key(path, startMs, endMs);
    }

    public String getKey() { return key; }

    public boolean isFinished() { return finished; }

    /**
     * Lets a new listener take over before delivery; after delivery it has no effect.
     */
    public void setCallback(Callback cb) { this.callback = cb; }

    /** The chat's speech languages; the first one that has a model is heard. */
    public void setLanguages(ArrayList<String> langs) { this.languages = langs; }

    public void start() {
        // Fast path: memoised result for this exact file + trim range.
        if (key.equals(cacheKey) && cacheText != null) {
            finish(cacheText, cacheReal);
            return;
        }
        DictationAsr.transcribe(new File(path), startMs, endMs, languages, text -> finish(text != null ? text : DEMO_TEXT, text != null));
    }

    /** The demo/default transcript used when no real transcriber output is available. */
    public static final String DEMO_TEXT = "Running 5 min late — grab us two seats by the window, please!";

    private void finish(String text, boolean real) {
        // Posting means onDone never runs synchronously inside start, even on the cached path.
        AndroidUtilities.runOnUIThread(() -> {
            // Drops the delivery after a cancel or an earlier finish.
            if (finished || cancelled) return;
            finished = true;
            String t = text == null ? "" : text.trim();
            if (t.length() > 0) {
                // Capitalises only the first character after trimming: " hi there" becomes "Hi
                // there".
                t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            }
            // The memo is filled before the callback runs, so a fresh transcriber for the same key
            // hits the fast path.
            cacheKey = key; cacheText = t; cacheReal = real;
            if (callback != null) {
                callback.onDone(t, real);
            }
        });
    }

    public void cancel() {
        // Set before the posted delivery runs, this suppresses onDone; clearing the callback also
        // releases the listener.
        cancelled = true;
        callback = null;
    }
}
