/*
 * The app's media: records voice messages through AudioRecorderV2Controller into the audio
 * folder. A recording may be paused into a preview and then finished (or cancelled).
 */
package org.telegram.messenger;

import android.content.Context;

import java.io.File;

public class MediaController {

    private static volatile MediaController instance;

    /** Hears how a voice recording goes (on the UI thread). */
    public interface VoiceRecordDelegate {
        void onPreview(File file, long durationMs);

        void onRecorded(File file, long durationMs);

        void onFailed(String reason);
    }

    private AudioRecorderV2Controller recorder;

    public static MediaController getInstance() {
        if (instance == null) {
            synchronized (MediaController.class) {
                if (instance == null) {
                    instance = new MediaController();
                }
            }
        }
        return instance;
    }

    /** Starts a voice recording; false when the microphone can't be opened. */
    public boolean startVoiceRecording(Context context, VoiceRecordDelegate delegate) {
        cancelVoiceRecording();
        recorder = new AudioRecorderV2Controller(context, FileLoader.getDirectory(FileLoader.MEDIA_DIR_AUDIO), new AudioRecorderV2Controller.Listener() {
            @Override
            public void onOutputStarted(File outputFile) {
            }

            @Override
            public void onOutputInvalidated(File outputFile) {
            }

            @Override
            public void onRecordingStarted() {
            }

            @Override
            public void onRecordingResumed() {
            }

            @Override
            public void onRecordingProgress(long durationMs, double amplitude) {
            }

            @Override
            public void onPreviewReady(long durationMs, File outputFile, byte[] waveform) {
                delegate.onPreview(outputFile, durationMs);
            }

            @Override
            public void onRecordingTooShort(long durationMs) {
                release();
                delegate.onFailed("too short");
            }

            @Override
            public void onCompleted(org.telegram.utils.recorder.audio.AudioRecordingSession.Result result) {
                release();
                delegate.onRecorded(result.file, result.durationMs);
            }

            @Override
            public void onError(Exception exception) {
                release();
                delegate.onFailed(exception.getMessage());
            }
        });
        return recorder.start();
    }

    /** Pauses the recording into its preview, or resumes it from there. */
    public void toggleVoiceRecordingPause() {
        if (recorder != null) {
            recorder.togglePause();
        }
    }

    public void finishVoiceRecording() {
        if (recorder != null) {
            recorder.finishWhenReady();
        }
    }

    public void cancelVoiceRecording() {
        if (recorder != null) {
            recorder.cancel();
            release();
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
