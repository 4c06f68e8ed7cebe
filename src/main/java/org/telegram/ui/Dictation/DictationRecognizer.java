/*
 * Runs one dictation from capture to final text. It records the microphone, or audio the caller
 * supplies, into a DictationAudio buffer and feeds it to a DictationAsr.Session on a route, which
 * is a model plus its languages. While the user speaks, DictationLid probes the audio and may
 * switch the route. A switch replays the whole buffer on the new model. Every timer and callback
 * checks `finished` and, on the engine path, the `asrEpoch` it was started under, so work from a
 * replaced session or a finished dictation is dropped. The caller must call useExternalAudio
 * before prepareCapture and start, and start before stop. A simulated mode instead plays a fixed
 * script through DictationTranscript on the same main-looper handler.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Coordinates the dictation engine: microphone, planned sessions and transcript
 */
public class DictationRecognizer {

    private static final String TAG = "Dictation";

    /**
     * The engine path reports text through the two-argument onText with a stable length. The
     * simulated path calls only the one-argument form.
     */
    public interface Listener {
        /** Live transcript: stable part + moving tail. */
        void onText(String text);
        /** Live transcript with the stable/volatile boundary, in characters:
         *  the first stableLength characters never change again */
        default void onText(String text, int stableLength) {
            // By default the stable length is dropped, so a listener that needs only the text can
            // implement just the one-argument method.
            onText(text);
        }
        /** A new detection probed: candidate languages and probabilities (0..1), and ms of detected speech */
        default void onDetected(String[] languages, float[] probabilities, int speechMs) {}
        /** The language on screen changed */
        default void onLanguage(String lang) {}
        /** Microphone amplitude 0..1 */
        void onLevel(float rms);
        /** Finished: transcript + error message (null = ok) */
        void onStopped(String transcript, String error);
    }

    private final Context context;
    private final int currentAccount;
    private final long dialogId;
    private final boolean simulated;
    private final Listener listener;

    /**
     * Every timer runs on this main-looper handler: the probe tick, the simulated level, the
     * scripted events and the level forwarding. So removeCallbacksAndMessages(null) in finish,
     * cancel and simStop clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the simulated sessions use this. The engine path keeps its text in asrText, and finish
     * picks one of the two through asrRoute.
     */
    private final DictationTranscript transcript = new DictationTranscript();
    /**
     * Set once by finish or cancel and never reset. After that every posted callback and listener
     * call becomes a no-op.
     */
    private boolean finished;

    private DictationAudio audio;
    /**
     * Adopted by prepareCapture in place of starting a capture of its own.
     */
    private DictationAudio externalAudio;
    private DictationAsr.Session asr;
    private DictationAsr.Route route;
    /**
     * True once start takes the engine path. stop then runs stopAsr, and finish reports asrText.
     */
    private boolean asrRoute;
    /**
     * Incremented by every runAsr. A callback that captured an older value returns early, so a
     * replaced model's readiness or text can no longer reach the listener.
     */
    private int asrEpoch;
    private boolean asrLid;
    /**
     * Guards the stop-time language check so it runs at most once.
     */
    private boolean asrLidFinal;
    /**
     * A sure verdict was accepted. This skips the stop-time check and raises the bar for another
     * switch to p >= 0.8.
     */
    private boolean asrLidConfirmed;
    /**
     * Speech amount at the previous measurement. The pause test compares against it.
     */
    private int asrLidPrevSpeechMs;
    /**
     * Index of the next step in ASR_LID_STEPS to probe at. ASR_LID_STEPS.length means no step
     * probes are left.
     */
    private int asrLidStep;
    /** Amounts of detected speech, in ms, at which an auto-detect probe runs */
    private static final int[] ASR_LID_STEPS = { 1000, 2000, 5000, 10000 };
    /** Speech growth below this between two measurements, in ms, counts as a pause */
    private static final int ASR_LID_PAUSE_GROWTH_MS = 100;
    /**
     * Speech amount of the last answered probe. A pause probe needs 100 ms more speech than this,
     * so a long silence does not re-probe the same audio on every tick.
     */
    private int asrLidAnsweredMs;
    /**
     * Lets only one measure-and-predict chain run at a time.
     */
    private boolean asrLidBusy;
    /**
     * Collected in start and reused when setLanguage builds a route by hand.
     */
    private ArrayList<String> candidates = new ArrayList<>();
    private String shownLanguage;
    private String asrText = "";
    /**
     * Numbers the simulated sessions. handleNoMatch also treats the current number as live.
     */
    private int sessionSeq;
    /**
     * Once set, live onText and new probes stop. A session that becomes ready late finishes at
     * once (see runAsr).
     */
    private boolean stopRequested;
    /** Auto-detect probe tick: fresh audio is probed and may switch the route */
    private static final long LID_PERIOD = 700;
    /** Minimum new audio between two automatic probes */
    private static final int LID_MIN_NEW_BYTES = 16_000;
    /**
     * Buffer size at the last probe. With the 32 bytes per ms that the start log assumes,
     * LID_MIN_NEW_BYTES is 500 ms of new audio.
     */
    private int asrLidLastSize;
    private final Runnable asrLidTick = new Runnable() {
        @Override
        public void run() {
            if (finished || stopRequested) {
                return;
            }
            // The tick reschedules itself before the early returns. This keeps the loop alive
            // while a probe is busy or DictationLid is still loading.
            handler.postDelayed(this, LID_PERIOD);
            if (asrLidBusy || !DictationLid.isReady()) {
                return;
            }
            int size = audio.size();
            // For example, with size 40000 and last 30000 only 10000 new bytes exist, so this tick
            // is skipped.
            if (size - asrLidLastSize < LID_MIN_NEW_BYTES) {
                return;
            }
            asrLidLastSize = size;
            asrLidBusy = true;
            // One snapshot from byte 0 is used for both the speech measurement and the prediction.
            byte[] snapshot = audio.copy(0, size);
            DictationLid.measureSpeech(snapshot, speechMs -> {
                if (finished || stopRequested) {
                    asrLidBusy = false;
                    return;
                }
                // Example: with asrLidStep 1 (2000 ms), a measurement of 2300 ms is at a step.
                boolean atStep = asrLidStep >= 0 && asrLidStep < ASR_LID_STEPS.length &&
                        speechMs >= ASR_LID_STEPS[asrLidStep];
                // Example: prev 1450, now 1480, answered 1200. That is at least 1000, grew 30 <
                // 100 and is 280 past the answer, so it counts as a pause. If the answer comes at
                // 1480, a next measurement of 1490 fails the last test.
                boolean pause = speechMs >= ASR_LID_STEPS[0] &&
                        speechMs - asrLidPrevSpeechMs < ASR_LID_PAUSE_GROWTH_MS &&
                        speechMs - asrLidAnsweredMs >= ASR_LID_PAUSE_GROWTH_MS;
                // Stored whether or not a probe follows, so the next pause test measures growth
                // since this tick.
                asrLidPrevSpeechMs = speechMs;
                if (!atStep && !pause) {
                    asrLidBusy = false;
                    return;
                }
                // On a null result the busy flag still clears, but step and answer stay, so the
                // next qualifying tick retries.
                DictationLid.predict(snapshot, 0, asrLidLanguages(), (probs, effMs, lidMs) -> {
                    asrLidBusy = false;
                    if (probs == null) {
                        return;
                    }
                    asrLidAnsweredMs = lidMs;
                    // Steps already passed are skipped. A probe answering at 5200 ms jumps to step
                    // 3, which is 10000.
                    asrLidStep = nextAsrLidStep(lidMs);
                    Log.d(TAG, "tinyasr: tinylid " + (pause && !atStep ? "after a pause" : "at a step"));
                    onAsrLid(probs, effMs, lidMs);
                });
            });
        }
    };
    /**
     * Running offset of the scripted events. Each at() call adds to it, so delays are relative to
     * the previous event.
     */
    private long simClock;
    private long simStart;
    /**
     * The level animation shows talking until this time. Every scripted word pushes it 400 ms
     * ahead.
     */
    private long simTalkUntil;

    private final Runnable simLevel = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            double phase = (now - simStart) / 90.0;
            // At rest the level swings between 0.01 and 0.07. While talking it spans about 0.17 to
            // 0.85 before the clamp to 0..1.
            float level = (float) Math.sin(phase) * 0.03f + 0.04f;
            if (now < simTalkUntil) {
                level = 0.45f + (float) Math.sin((now - simStart) / 61.0) * 0.28f * (float) Math.sin((now - simStart) / 173.0 + 1.3) + (float) Math.random() * 0.12f;
            }
            listener.onLevel(Math.max(0, Math.min(1, level)));
            handler.postDelayed(this, 50);
        }
    };

    public DictationRecognizer(Context context, int currentAccount, long dialogId, boolean simulated, Listener listener) {
        // Only the application context is kept.
        this.context = context.getApplicationContext();
        this.currentAccount = currentAccount;
        this.dialogId = dialogId;
        this.simulated = simulated;
        this.listener = listener;
        transcript.setLog(msg -> Log.d(TAG, msg));
    }

    /** Real engine only: capture the microphone while preparing */
    public void prepareCapture() {
        // Does nothing if capture already exists, so start can call this again after an earlier
        // prepare.
        if (simulated || audio != null || finished) {
            return;
        }
        if (externalAudio != null) {
            audio = externalAudio;
            // Level callbacks are posted to the handler and dropped after finish.
            externalAudio.setLevelListener(level -> handler.post(() -> {
                if (!finished) {
                    listener.onLevel(level);
                }
            }));
            // The route is computed for external audio too. In this branch a null route does not
            // stop the adoption.
            route = DictationAsr.route(DictationLanguages.collect(context, currentAccount, dialogId));
            return;
        }
        route = DictationAsr.route(DictationLanguages.collect(context, currentAccount, dialogId));
        // Without a route no capture starts, and start then ends with "speech recognition
        // unavailable".
        if (route == null) {
            return;
        }
        audio = new DictationAudio();
        if (!audio.start(level -> handler.post(() -> {
            if (!finished) {
                listener.onLevel(level);
            }
        }))) {
            // A failed start leaves audio null, which start reports as "microphone error".
            Log.d(TAG, "own audio capture unavailable");
            audio = null;
        }
    }

    /** Caller-captured audio. Must be called before {@link #prepareCapture}/{@link #start}. */
    public void useExternalAudio(DictationAudio feed) {
        // Only stored here. It takes effect in prepareCapture, and only while audio is still null.
        this.externalAudio = feed;
    }

    /** ASR sessions only: current feed position of the recognizer (-1 = n/a) */
    public int feedPosition() {
        return asr != null ? asr.position() : -1;
    }

    public boolean isSimulated() {
        return simulated;
    }

    /** Begin capture and the first session */
    public void start() {
        // The buffer size is logged as size / 32 ms.
        Log.d(TAG, "start " + (simulated ? "SIMULATED" : "real") + " sdk=" + Build.VERSION.SDK_INT +
                " locale=" + Locale.getDefault() + (audio != null ? " (captured " + (audio.size() / 32) + " ms already)" : ""));
        if (simulated) {
            startSimulation();
            return;
        }
        if (audio == null) {
            prepareCapture();
        }
        candidates = DictationLanguages.collect(context, currentAccount, dialogId);
        // An unavailable recognizer is checked before the microphone, so it wins when both fail.
        if (route == null) {
            finish("speech recognition unavailable");
            return;
        }
        if (audio == null) {
            finish("microphone error");
            return;
        }
        asrRoute = true;
        startAsr();
    }

    /** Finish what's being spoken; the listener gets the final text */
    public void stop() {
        if (finished) {
            return;
        }
        // Set before the branch so live text and probes are suppressed while the final text
        // settles.
        stopRequested = true;
        Log.d(TAG, "stop requested (session " + sessionSeq + ")");
        if (simulated) {
            simStop();
        } else if (asrRoute) {
            stopAsr();
        } else {
            // Reached when start never took the engine path. It ends at once with the transcript's
            // text.
            finish(null);
        }
    }

    /** Idempotent; no listener callbacks afterwards */
    public void cancel() {
        // Set before anything else so pending callbacks already see it. Unlike finish, onStopped
        // is never called.
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (asr != null) {
            asr.cancel();
        }
        closeAudio();
    }

    /**
     * Delivers onStopped at most once, after all timers, the session and the capture are released.
     */
    private void finish(String error) {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (asr != null) {
            asr.cancel();
        }
        closeAudio();
        String text = asrRoute ? asrText : transcript.text();
        Log.d(TAG, "finish error=" + error + " sessions=" + sessionSeq + " chars=" + text.length());
        listener.onStopped(text, error);
    }

    private void emit() {
        listener.onText(transcript.text());
    }

    /**
     * With auto-detect on, the route starts on the last language DictationLid accepted if
     * DictationAsr can route it. Otherwise it keeps the collected route, and the first probe runs
     * after LID_PERIOD.
     */
    private void startAsr() {
        asrLid = DictationAsr.isAutoDetect();
        if (asrLid) {
            DictationLid.ensureForAsr(context);
            String usual = DictationLid.lastLanguage();
            DictationAsr.Route hint = usual != null ? DictationAsr.routeFor(usual, route) : null;
            if (hint != null) {
                route = hint;
            }
            handler.postDelayed(asrLidTick, LID_PERIOD);
        } else {
            // Without auto-detect, the route's first language is shown at once.
            shownLanguage(route.first());
        }
        Log.d(TAG, "tinyasr route: " + route + " (candidates " + candidates + ", last sure " + DictationLid.lastLanguage() + ")");
        runAsr(route);
    }

    private void runAsr(DictationAsr.Route r) {
        // The route is replaced at once, even though the model may still be loading. Probes in the
        // meantime build their language list from the new route.
        final int epoch = ++asrEpoch;
        route = r;
        DictationAsr.whenReady(r.model, ok -> {
            if (finished || epoch != asrEpoch) {
                return;
            }
            if (!ok) {
                finish("speech model download failed");
                return;
            }
            // The old session is cancelled only once the new model is ready. Its text callbacks
            // were already ignored from the moment the epoch changed.
            if (asr != null) {
                asr.cancel();
            }
            // The new session reads the shared buffer from position 0 (start(0) below), so a
            // switch transcribes everything heard so far.
            asr = new DictationAsr.Session(audio, r, (text, tail, primary, tailStable) -> {
                if (finished || epoch != asrEpoch) {
                    return;
                }
                asrText = DictationAsr.concat(text, tail, primary);
                // No language is shown until text appears. The session's heardLanguage is
                // preferred over the route's first language.
                if (!asrText.trim().isEmpty()) {
                    DictationAsr.Session cur = asr;
                    String heard = cur != null ? cur.heardLanguage() : null;
                    shownLanguage(heard == null ? r.first() : heard);
                }
                // With no stable tail character, the stable part is the length of text alone.
                // Otherwise it is the length that concat gives for text plus the first tailStable
                // characters of tail.
                int stable = tailStable <= 0 ? text.length() : DictationAsr.concat(text, tail.substring(0, tailStable), primary).length();
                if (!stopRequested) {
                    listener.onText(asrText, stable);
                }
            });
            asr.start(0);
            // Covers stop arriving while the model loaded, including the route switch in stopAsr.
            // The session just started is finished straight away.
            if (stopRequested) {
                finishAsr();
            }
        });
    }

    /** Switch to the given language's model now */
    public void setLanguage(String lang) {
        if (finished || !asrRoute || audio == null) {
            return;
        }
        DictationAsr.Model model = DictationAsr.modelOf(lang);
        if (model == null) {
            return;
        }
        // A manual choice turns off auto-detect for the rest of the dictation and stops the probe
        // loop.
        asrLid = false;
        handler.removeCallbacks(asrLidTick);
        shownLanguage(lang);
        runAsr(new DictationAsr.Route(model, lang, candidates));
    }

    private void shownLanguage(String lang) {
        // Repeats of the same language, as judged by sameLanguage, are not reported again.
        if (lang == null || DictationLanguages.sameLanguage(lang, shownLanguage)) {
            return;
        }
        shownLanguage = lang;
        listener.onLanguage(lang);
    }

    private void stopAsr() {
        // The final check runs only if auto-detect is on, nothing was confirmed, the check has not
        // run yet, the detector is ready and audio exists.
        if (!asrLid || asrLidConfirmed || asrLidFinal || !DictationLid.isReady() || audio == null) {
            // No final language check pending: finish on the current route
            finishAsr();
            return;
        }
        asrLidFinal = true;
        final int epoch = asrEpoch;
        // Capture stops first, so the snapshot holds the whole recording. The epoch is captured
        // before it so a later route change voids this result.
        audio.stop();
        byte[] snapshot = audio.copy(0, audio.size());
        DictationLid.predict(snapshot, 500, asrLidLanguages(), (probs, speechMs, lidMs) -> {
            if (finished || epoch != asrEpoch) {
                return;
            }
            detected(probs, lidMs);
            // At stop the bar is never above 0.6. For example, if minConfidence returns 0.75, 0.6
            // is used.
            float threshold = Math.min(0.6f, DictationLid.minConfidence(lidMs));
            DictationLid.Verdict verdict = DictationLid.verdict(probs, threshold);
            DictationAsr.Route next = null;
            if (verdict != null) {
                if (verdict.sure) {
                    next = DictationAsr.routeFor(verdict.lang, route);
                    if (next != null) {
                        DictationLid.saveLanguage(verdict.lang);
                        shownLanguage(verdict.lang);
                    }
                } else {
                    // Without a sure winner, routeAmong picks a route from the probabilities over
                    // all detector languages.
                    next = DictationAsr.routeAmong(DictationLid.languages(), probs, route);
                    if (next != null) {
                        shownLanguage(next.first());
                    }
                }
            }
            Log.d(TAG, "tinyasr stop: tinylid " + lidMs + " ms speech in " + speechMs + " ms: " + verdict + " → " + (next != null ? next : "-"));
            // Only a different model or language list reruns the audio. Because stopRequested is
            // set, runAsr finishes that new session as soon as it starts.
            if (next != null && (next.model != route.model || !next.langs.equals(route.langs))) {
                runAsr(next);
            } else {
                finishAsr();
            }
        });
    }

    private void finishAsr() {
        DictationAsr.Session current = asr;
        // No session yet means the model is still loading. Capture stops here, and runAsr finishes
        // the session once it becomes ready.
        if (current == null) {
            if (audio != null) {
                audio.stop();
            }
            return;
        }
        // The session calls back into finish(null) once its final text is in.
        current.finish(() -> finish(null));
    }

    private String asrLidLanguages() {
        return DictationAsr.lidLanguages(DictationLid.languages(), route);
    }

    /** Index of the first step above speechMs; ASR_LID_STEPS.length = no more */
    private static int nextAsrLidStep(int speechMs) {
        for (int i = 0; i < ASR_LID_STEPS.length; i++) {
            if (ASR_LID_STEPS[i] > speechMs) {
                return i;
            }
        }
        return ASR_LID_STEPS.length;
    }

    private void detected(float[] probs, int windowMs) {
        // onDetected is called only when DictationAsr.isShowDetected allows it.
        if (probs != null && DictationAsr.isShowDetected()) {
            listener.onDetected(DictationLid.languages(), probs, windowMs);
        }
    }

    /** Auto-detect probe verdict: a confident language change retranscribes the audio in place */
    private void onAsrLid(float[] probs, long totalMs, int speechMs) {
        if (finished || stopRequested || !asrLid) {
            return;
        }
        detected(probs, speechMs);
        // Unlike at stop, the threshold is not capped at 0.6 here.
        float threshold = DictationLid.minConfidence(speechMs);
        DictationLid.Verdict verdict = DictationLid.verdict(probs, threshold);
        Log.d(TAG, "tinyasr: tinylid " + speechMs + " ms speech in " + totalMs + " ms: " + verdict + " (route " + route + ")");
        if (verdict == null || !verdict.sure) {
            return;
        }
        DictationAsr.Route next = DictationAsr.routeFor(verdict.lang, route);
        if (next == null) {
            return;
        }
        // The detector agrees with the current route. It is confirmed and saved without restarting
        // anything.
        if (next.model == route.model && next.langs.equals(route.langs)) {
            asrLidConfirmed = true;
            DictationLid.saveLanguage(verdict.lang);
            shownLanguage(verdict.lang);
            return;
        }
        // Switching to another model retranscribes the audio
        if (asrLidConfirmed && verdict.p < 0.8f) {
            // Already on the confirmed route - don't retranscribe again on a shakier verdict
            return;
        }
        asrLidConfirmed = true;
        DictationLid.saveLanguage(verdict.lang);
        shownLanguage(verdict.lang);
        Log.d(TAG, "tinyasr: switching to " + next);
        runAsr(next);
    }

    /**
     * onPartial reports whether the text changed. Nothing is emitted after stop.
     */
    private void handlePartial(int session, String text) {
        if (finished) {
            return;
        }
        if (transcript.onPartial(session, text) && !stopRequested) {
            emit();
        }
    }

    private void handleFinal(int session, String text) {
        if (finished) {
            return;
        }
        // A final for a session that is no longer open is logged and dropped. The scripted late
        // final for session 2 tests this.
        boolean live = transcript.isOpen(session);
        Log.d(TAG, "session " + session + " final " + DictationTranscript.clip(text) + (live ? "" : " (stale)"));
        if (!live) {
            return;
        }
        if (transcript.onFinal(session, text)) {
            emit();
        }
        // After stop, the final of the open session is what ends the dictation.
        if (stopRequested) {
            finish(null);
        }
    }

    private void handleNoMatch(int session) {
        if (finished) {
            return;
        }
        // The current session counts as live even when it is not open, so its no-match still ends
        // it.
        boolean live = transcript.isOpen(session) || session == sessionSeq;
        Log.d(TAG, "session " + session + " no match" + (live ? "" : " (stale, ignored)"));
        if (!live) {
            return;
        }
        transcript.endSession(session, "no match");
        emit();
        if (stopRequested) {
            finish(null);
        }
    }

    private void closeAudio() {
        if (audio != null) {
            audio.stop();
            audio = null;
        }
    }

    private void at(long afterMs, Runnable action) {
        simClock += afterMs;
        // postAtTime works on the uptime clock. Example: at(500), at(0) and then at(250) run 500,
        // 500 and 750 ms from now.
        handler.postAtTime(() -> {
            if (!finished) {
                action.run();
            }
        }, SystemClock.uptimeMillis() + simClock);
    }

    /**
     * Each script row holds the spoken words, with phrases split by " | ", and then the final
     * text. "~" means silence that ends in a no-match after 5 s. A leading "!" is stripped from
     * the final text.
     */
    private void startSimulation() {
        simStart = SystemClock.elapsedRealtime();
        simClock = 0;
        handler.post(simLevel);

        // Scripted sessions: spoken words and the final text of each
        String[][] script = {
                {"hey guys how are you", "Hey guys, how are you?"},
                {"what do you think about this new feature | I recorded it this morning on my way to the office", "!I recorded it this morning on my way to the office."},
                {"~", ""},
                {"I think dictation looks really nice now and the text keeps every word even when I pause for a while", "I think dictation looks really nice now, and the text keeps every word even when I pause for a while."},
                {"let's test it a bit more | then ship it to everyone this week if nobody finds a problem", "!Then ship it to everyone this week if nobody finds a problem."}
        };

        // An empty action that only adds a 500 ms lead-in before session 1.
        at(500, () -> {});
        for (int s = 0; s < script.length; s++) {
            int session = s + 1;
            String spoken = script[s][0];
            String shown = script[s][1];
            // The third session gets a late final for session 2 60 ms after it begins.
            boolean late = s == 2;
            at(s == 0 ? 0 : 140, () -> {
                sessionSeq = session;
                transcript.beginSession(session);
                Log.d(TAG, "session " + session + " start (simulated)");
            });
            if (late) {
                at(60, () -> handleFinal(2, "I recorded it this morning on my way to the office."));
            }
            if (spoken.equals("~")) {
                at(5000, () -> handleNoMatch(session));
                continue;
            }
            String[] phrases = spoken.split(" \\| ");
            for (String phrase : phrases) {
                String[] words = phrase.split(" ");
                StringBuilder acc = new StringBuilder();
                for (int w = 0; w < words.length; w++) {
                    if (w > 0) {
                        acc.append(' ');
                    }
                    acc.append(words[w]);
                    String prefix = acc.toString();
                    // Each word waits 170 ms plus 24 ms per letter plus up to 60 ms of randomness.
                    // For example, "hey" arrives 242 to 302 ms after the previous event. Session 4
                    // adds long gaps before "now", "text", "word" and "pause".
                    long t = 170 + (session == 4 ? (words[w].equals("now") ? 300 : words[w].equals("text") ? 800 : words[w].equals("word") ? 1100 : words[w].equals("pause") ? 1500 : 0) : 0) + words[w].length() * 24L + (long) (Math.random() * 60);
                    // These two words first appear misheard, as "feet" or "offers", and are
                    // corrected 180 ms later.
                    if (words[w].equals("feature") || words[w].equals("office")) {
                        String wrong = prefix.substring(0, prefix.length() - words[w].length()) + (words[w].equals("feature") ? "feet" : "offers");
                        at(t, () -> {
                            simTalkUntil = SystemClock.elapsedRealtime() + 400;
                            handlePartial(session, wrong);
                        });
                        at(180, () -> handlePartial(session, prefix));
                    } else {
                        at(t, () -> {
                            simTalkUntil = SystemClock.elapsedRealtime() + 400;
                            handlePartial(session, prefix);
                        });
                    }
                }
                // A 650 ms gap after each phrase.
                at(650, () -> {});
            }
            String clean = shown.startsWith("!") ? shown.substring(1) : shown;
            // The final text comes 900 ms after the last word.
            at(900, () -> handleFinal(session, clean));
        }
        // The script stops itself 1300 ms after the last final, as if stop had been called.
        at(1300, () -> {
            stopRequested = true;
            finish(null);
        });
    }

    private void simStop() {
        // This removes the level animation and all scripted events. The open session is closed as
        // stopped and its text is emitted, then the dictation finishes 350 ms later.
        handler.removeCallbacksAndMessages(null);
        transcript.endSession(sessionSeq, "stop");
        emit();
        handler.postDelayed(() -> finish(null), 350);
    }

    /** Per-committed-word timings of the current session (ASR route) */
    public int[] wordTimings() {
        // Returns null while no session exists.
        return asr != null ? asr.committedTimings() : null;
    }
}
