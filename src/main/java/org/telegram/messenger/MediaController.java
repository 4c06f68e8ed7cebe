/*
 * The app's media: records voice messages through AudioRecorderV2Controller into the audio
 * folder. A recording may be paused into a preview and then finished (or cancelled); the finished
 * file is resampled by the voice effect's pitch (LuxGramMedia.voicePitch). Plays round
 * video messages (loading the file first); one still playing when its chat is left goes on in a
 * floating RoundVideoPip.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import org.telegram.ui.Components.RoundVideoPip;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaController {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile MediaController instance;

    /** Hears how a voice recording goes (on the UI thread). */
    public interface VoiceRecordDelegate {
        void onPreview(File file, long durationMs);

        void onRecorded(File file, long durationMs);

        void onFailed(String reason);
    }

    /**
     * Non-null from startVoiceRecording until release, which runs on completion, failure,
     * too-short or cancel.
     */
    private AudioRecorderV2Controller recorder;
    private MediaPlayer player;
    private Surface surface;
    /**
     * Set as soon as playback is requested, even while the file is still downloading and player is
     * null, so isPlayingMessage is already true during the load.
     */
    private MessageObject playingMessage;
    private boolean paused;
    private RoundVideoPip roundPip;
    /**
     * The pending download observer and the account it was registered on, kept so cleanupPlayer
     * can unregister it from the right NotificationCenter.
     */
    private NotificationCenter.NotificationCenterDelegate fileObserver;
    private int fileObserverAccount;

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
        // Only one recording exists at a time: a running one is cancelled and released first.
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
                // The recorder is released before the pitch is applied, and the delegate gets the
                // resampled length rather than the recorded one.
                release();
                delegate.onRecorded(result.file, applyVoicePitch(result.file, result.durationMs));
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
            // Does not release the recorder here; that happens when onCompleted, onError or
            // onRecordingTooShort fires.
            recorder.finishWhenReady();
        }
    }

    public void cancelVoiceRecording() {
        if (recorder != null) {
            // The delegate is not told of a cancel; the recorder is just dropped.
            recorder.cancel();
            release();
        }
    }

    public MessageObject getPlayingMessageObject() {
        return playingMessage;
    }

    /** Whether the message is the one playing (or paused). */
    public boolean isPlayingMessage(MessageObject message) {
        // Both ids are compared, so a message with the same id in another dialog does not match.
        return playingMessage != null && message != null && playingMessage.getId() == message.getId() && playingMessage.getDialogId() == message.getDialogId();
    }

    public boolean isMessagePaused() {
        return paused;
    }

    /** Plays the message's video (loaded first if its file isn't here yet); the one paused resumes. */
    public boolean playMessage(MessageObject message) {
        // Only a prepared player for the same message resumes; anything else restarts through
        // cleanupPlayer, which also drops a pending download observer and closes the floating
        // window.
        if (player != null && isPlayingMessage(message)) {
            player.start();
            paused = false;
            return true;
        }
        cleanupPlayer();
        File file = FileLoader.getInstance(message.currentAccount).getPathToMessage(message.messageOwner);
        if (file == null) {
            return false;
        }
        playingMessage = message;
        if (!file.exists()) {
            NotificationCenter center = NotificationCenter.getInstance(message.currentAccount);
            fileObserver = new NotificationCenter.NotificationCenterDelegate() {
                @Override
                public void didReceivedNotification(int id, int account, Object... args) {
                    // Matches the loaded file by name. The observer removes itself after the first
                    // match, and replays only if this message is still the pending one and nothing
                    // started a player meanwhile.
                    if (file.getName().equals(args[0])) {
                        center.removeObserver(this, id);
                        if (fileObserver == this) {
                            fileObserver = null;
                        }
                        if (playingMessage == message && player == null) {
                            playingMessage = null;
                            playMessage(message);
                        }
                    }
                }
            };
            fileObserverAccount = message.currentAccount;
            center.addObserver(fileObserver, NotificationCenter.fileLoaded);
            FileLoader.getInstance(message.currentAccount).loadFile(message.getDocument(), message, 1, 0);
            // Returns true while loading; playback begins when the fileLoaded notification
            // arrives.
            return true;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            // prepare is synchronous, so a bad file fails here and everything is cleaned up,
            // leaving playingMessage null.
            player.prepare();
        } catch (Exception e) {
            FileLog.e(e);
            cleanupPlayer();
            return false;
        }
        // Finishing playback releases the player and closes any floating window.
        player.setOnCompletionListener(mp -> cleanupPlayer());
        player.start();
        return true;
    }

    public void pauseMessage(MessageObject message) {
        if (player != null && isPlayingMessage(message)) {
            player.pause();
            paused = true;
            // Progress is a fraction of the duration, e.g. 3000 of 12000 ms gives 0.25; max(1, …)
            // avoids dividing by zero when the duration is 0.
            message.audioProgress = player.getCurrentPosition() / (float) Math.max(1, player.getDuration());
        }
    }

    public void seekToProgress(MessageObject message, float progress) {
        if (player != null && isPlayingMessage(message)) {
            // The inverse of the fraction above: progress 0.5 of a 12000 ms video seeks to 6000
            // ms.
            player.seekTo((int) (progress * player.getDuration()));
            message.audioProgress = progress;
        }
    }

    /** A round video of the chat that still plays when the chat is left goes on in a floating window. */
    public void onChatLeft(Activity activity, long dialogId) {
        // Only a round video of this dialog that is actively playing, with no window already open,
        // moves into a floating window.
        if (player == null || paused || roundPip != null || activity == null || playingMessage.getDialogId() != dialogId || !playingMessage.isRoundVideo()) {
            return;
        }
        roundPip = new RoundVideoPip();
        roundPip.show(activity, null).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                if (player != null) {
                    // The surface is kept in a field so cleanupPlayer can release it with the
                    // player.
                    player.setSurface(surface = new Surface(texture));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // The window hands it back to the pip, which releases it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    /** The user closed the floating round video: it stops; closed otherwise, it plays on. */
    public void onRoundPipDismissed(RoundVideoPip pip, boolean byUser) {
        // Ignores dismissals of a window that is no longer the current one.
        if (pip != roundPip) {
            return;
        }
        // Cleared before cleanupPlayer, so it does not close the same window a second time.
        roundPip = null;
        if (byUser) {
            cleanupPlayer();
        }
    }

    private void cleanupPlayer() {
        if (fileObserver != null) {
            NotificationCenter.getInstance(fileObserverAccount).removeObserver(fileObserver, NotificationCenter.fileLoaded);
            fileObserver = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        playingMessage = null;
        paused = false;
        if (roundPip != null) {
            // The field is cleared before close, so a dismissal reported for this window fails the
            // identity check in onRoundPipDismissed instead of cleaning up again.
            RoundVideoPip pip = roundPip;
            roundPip = null;
            pip.close();
        }
    }

    /** Resamples the recorded WAV (16-bit mono after a 44-byte header) by the voice effect's pitch; returns its new length. */
    private static long applyVoicePitch(File file, long durationMs) {
        float pitch = LuxGramMedia.voicePitch();
        // Pitch 1 leaves the file untouched.
        if (pitch == 1f) {
            return durationMs;
        }
        try {
            byte[] wav = java.nio.file.Files.readAllBytes(file.toPath());
            java.nio.ShortBuffer in = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // Stepping through the input by pitch shortens or stretches the audio; e.g. pitch 2
            // turns 1000 samples into 500, and pitch 0.5 turns them into 2000.
            int count = in.remaining(), outCount = (int) (count / pitch);
            ByteBuffer out = ByteBuffer.allocate(44 + outCount * 2).order(ByteOrder.LITTLE_ENDIAN);
            out.put(wav, 0, 44);
            for (int i = 0; i < outCount; i++) {
                float at = i * pitch;
                // Linear interpolation between neighbouring samples; e.g. pitch 0.5 and i = 3 give
                // at = 1.5, halfway between samples 1 and 2. The last sample repeats itself when
                // there is no next one.
                int j = (int) at, a = in.get(j), b = j + 1 < count ? in.get(j + 1) : a;
                out.putShort((short) (a + (b - a) * (at - j)));
            }
            // Rewrites the RIFF size at byte 4 (36 plus data bytes) and the data size at byte 40.
            // For 500 samples these are 1036 and 1000.
            out.putInt(4, 36 + outCount * 2).putInt(40, outCount * 2);
            java.nio.file.Files.write(file.toPath(), out.array());
            // The new duration scales the same way, e.g. 3000 ms at pitch 2 gives 1500 ms.
            return (long) (durationMs / pitch);
        } catch (java.io.IOException e) {
            FileLog.e(e);
            return durationMs;
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
