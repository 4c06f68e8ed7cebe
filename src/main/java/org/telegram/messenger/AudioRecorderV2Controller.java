/*
 * Wraps an AudioRecordingSession and turns its callbacks into a smaller Listener API for recording
 * audio. Some user actions arrive while the session cannot act on them. A pause asked for while
 * resuming, or a finish asked for before the session is recording or previewing, is stored as a
 * flag and applied at the next suitable callback. File mappings from output callbacks are kept
 * under outputLock. Output notifications are posted to the main looper, and that is where released
 * and deliveredOutputIds are checked.
 */
package org.telegram.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.telegram.utils.recorder.audio.AudioRecordingSession;
import org.telegram.utils.settings.SharedSettings;

final class AudioRecorderV2Controller {
    private final AudioRecordingSession session;
    private final Listener listener;
    /**
     * Output callbacks are re-posted through this handler, so the listener's output file events
     * and every access to deliveredOutputIds happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object outputLock = new Object();
    /**
     * Maps session output ids to their current files; always read and written under outputLock.
     */
    private final HashMap<Long, File> outputFiles = new HashMap<>();
    /**
     * Holds the ids whose start reached the listener. An invalidation is forwarded only for ids in
     * this set, so the listener never sees an invalidation without a matching start.
     */
    private final HashSet<Long> deliveredOutputIds = new HashSet<>();

    /**
     * Holds the last state seen by onStateChanged, which tells a first start apart from a resume
     * when RECORDING arrives.
     */
    private AudioRecordingSession.State previousState = AudioRecordingSession.State.IDLE;
    /**
     * Set by togglePause during RESUMING; applied and cleared once RECORDING is reached.
     */
    private boolean pendingPause;
    /**
     * Set by finishWhenReady, and cleared when finish() is actually called or by cancel().
     */
    private boolean finishRequested;
    /**
     * Once true, output-start posts still waiting on the main looper are dropped.
     */
    private boolean released;

    AudioRecorderV2Controller(Context context, File outputDirectory, Listener listener) {
        this.listener = listener;
        // The minimum duration is 700 ms. Noise suppression is read from SharedSettings once at
        // construction, so later changes to that setting do not reach this controller.
        this.session = new AudioRecordingSession.Builder(context)
            .setOutputDirectory(outputDirectory)
            .setMinimumDurationMs(700L)
            .setMaximumDurationMs(0)
            .setNoiseSuppression(SharedSettings.audioRecorderNoiseSuppression.get())
            .setPreviewPlaybackEnabled(false)
            .setListener(new AudioRecordingSession.Listener() {
                @Override
                public void onStateChanged(AudioRecordingSession.StateInfo stateInfo) {
                    AudioRecordingSession.State state = stateInfo.getState();
                    // The old value is captured before the field is overwritten, so the transition
                    // into the new state can be classified.
                    AudioRecordingSession.State previousState = AudioRecorderV2Controller.this.previousState;
                    AudioRecorderV2Controller.this.previousState = state;
                    if (state == AudioRecordingSession.State.RECORDING) {
                        // Start and resume events are suppressed while a finish is queued.
                        if (!finishRequested && previousState == AudioRecordingSession.State.STARTING) {
                            listener.onRecordingStarted();
                        } else if (!finishRequested && previousState == AudioRecordingSession.State.RESUMING) {
                            listener.onRecordingResumed();
                        }
                        // A finish queued by finishWhenReady is carried out as soon as recording
                        // is reached.
                        completePendingFinish(state);
                        // For example, togglePause during RESUMING sets pendingPause; when
                        // RECORDING then arrives, the flag is cleared and pauseRecording is called
                        // at once.
                        if (pendingPause && !finishRequested) {
                            pendingPause = false;
                            session.pauseRecording();
                        }
                    }
                }

                @Override
                public void onRecordingProgress(long durationMs, double amplitude) {
                    listener.onRecordingProgress(durationMs, amplitude);
                }

                @Override
                public void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform) {
                    // A finish requested while the preview was being prepared calls
                    // session.finish() instead of delivering the preview.
                    if (finishRequested) {
                        finishRequested = false;
                        session.finish();
                    } else {
                        File previewFile = session.getPreviewFile();
                        if (previewFile == null) {
                            listener.onError(new IllegalStateException("Preview file is unavailable"));
                        } else {
                            listener.onPreviewReady(durationMs, previewFile, waveform);
                        }
                    }
                }

                @Override
                public void onRecordingTooShort(long durationMs) {
                    listener.onRecordingTooShort(durationMs);
                }

                @Override
                public void onCompleted(AudioRecordingSession.Result result) {
                    listener.onCompleted(result);
                }

                @Override
                public void onError(Exception exception) {
                    listener.onError(exception);
                }
            })
            .setOutputListener(new AudioRecordingSession.OutputListener() {
                @Override
                public void onOutputStarted(long outputId, File outputFile) {
                    synchronized (outputLock) {
                        // The file is stored under the lock before posting, so an invalidation
                        // arriving on another thread can find it even before the main-thread post
                        // has run.
                        outputFiles.put(outputId, outputFile);
                    }
                    mainHandler.post(() -> {
                        // Skips delivery if the controller was released after this was posted but
                        // before it ran.
                        if (released) {
                            return;
                        }
                        deliveredOutputIds.add(outputId);
                        listener.onOutputStarted(outputFile);
                    });
                }

                @Override
                public void onOutputInvalidated(long outputId, AudioRecordingSession.OutputInvalidationReason reason) {
                    File outputFile;
                    synchronized (outputLock) {
                        // Removing the entry makes repeated invalidations for the same id do
                        // nothing.
                        outputFile = outputFiles.remove(outputId);
                    }
                    if (outputFile != null) {
                        mainHandler.post(() -> {
                            // remove returns false when the start was never delivered, for
                            // instance because it was dropped after release, so no unmatched
                            // invalidation is sent.
                            if (deliveredOutputIds.remove(outputId)) {
                                listener.onOutputInvalidated(outputFile);
                            }
                        });
                    }
                }

                @Override
                public void onOutputCompleted(long outputId, File outputFile, long durationMs, long fileSize) {
                    synchronized (outputLock) {
                        // Records the final file for the id, replacing any earlier mapping, so a
                        // later invalidation looks up this file.
                        outputFiles.put(outputId, outputFile);
                    }
                }
            })
            .setLogger(new AudioRecordingSession.Logger() {
                @Override
                public void log(String message) {
                    // Debug messages are written only when BuildVars.LOGS_ENABLED is set; errors
                    // are always logged.
                    if (BuildVars.LOGS_ENABLED) {
                        FileLog.d("AudioRecorderV2 " + message);
                    }
                }

                @Override
                public void error(String message, Throwable throwable) {
                    FileLog.e("AudioRecorderV2 " + message, throwable);
                }
            })
            .build();
    }

    boolean start() {
        return session.start();
    }

    boolean togglePause() {
        AudioRecordingSession.StateInfo stateInfo = session.getStateInfo();
        AudioRecordingSession.State state = stateInfo.getState();
        // While resuming, the request is only stored: toggling twice cancels it, and true is
        // returned either way.
        if (state == AudioRecordingSession.State.RESUMING) {
            pendingPause = !pendingPause;
            return true;
        }
        // Any other state throws away a stale queued pause.
        pendingPause = false;
        // RECORDING pauses and PREVIEWING resumes; every other state returns false and changes
        // nothing.
        if (state == AudioRecordingSession.State.RECORDING) {
            return session.pauseRecording();
        }
        if (state == AudioRecordingSession.State.PREVIEWING) {
            return session.resumeRecording();
        }
        return false;
    }

    boolean setTrimRange(long trimStartMs, long trimEndMs) {
        return session.setTrimRange(trimStartMs, trimEndMs);
    }

    void finishWhenReady() {
        // The flag is set before the state is checked, so a finish that cannot run now is picked
        // up later by onStateChanged or onPreviewReady.
        finishRequested = true;
        AudioRecordingSession.StateInfo stateInfo = session.getStateInfo();
        completePendingFinish(stateInfo.getState());
    }

    void cancel() {
        // Clearing the flag stops a later preview or state callback from calling finish() after
        // the cancel.
        finishRequested = false;
        session.cancel();
    }

    void release() {
        session.release();
        // From here on, output starts still queued on the main looper are not delivered.
        released = true;
    }

    boolean detachPreviewOutput() {
        // A null result means there is nothing to detach; the session is left as it is and false
        // is returned.
        File outputFile = session.detachPreviewOutput();
        if (outputFile == null) {
            return false;
        }
        // After a successful detach the session is released in the same way as in release().
        session.release();
        released = true;
        return true;
    }

    boolean isPreviewing() {
        return session.getStateInfo().getState() == AudioRecordingSession.State.PREVIEWING;
    }

    private void completePendingFinish(AudioRecordingSession.State state) {
        // Returns unless a finish is queued and the state is RECORDING or PREVIEWING; && binds
        // more tightly than ||.
        if (!finishRequested || state != AudioRecordingSession.State.RECORDING && state != AudioRecordingSession.State.PREVIEWING) {
            return;
        }
        // The flag is cleared before finish() so that a callback re-entering this method during
        // finish() does not call it a second time.
        finishRequested = false;
        pendingPause = false;
        session.finish();
    }

    /**
     * Receives the controller's events. Output file events arrive through the main-thread handler;
     * the others are passed straight through from the session's callbacks without re-posting.
     */
    interface Listener {
        void onOutputStarted(File outputFile);

        void onOutputInvalidated(File outputFile);

        void onRecordingStarted();

        void onRecordingResumed();

        void onRecordingProgress(long durationMs, double amplitude);

        void onPreviewReady(long durationMs, File outputFile, byte[] waveform);

        void onRecordingTooShort(long durationMs);

        void onCompleted(AudioRecordingSession.Result result);

        void onError(Exception exception);
    }
}
