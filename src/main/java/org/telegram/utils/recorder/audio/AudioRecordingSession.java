/*
 * One voice recording: the microphone (16 kHz mono 16-bit) is written to a WAV file in the output
 * directory. Recording may be paused into a preview (the file so far, with its waveform) and
 * resumed; finish completes the file (cut to the trim range) unless it is shorter than the
 * minimum, cancel drops it. Listener callbacks arrive on the main thread.
 */
package org.telegram.utils.recorder.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioRecordingSession {

    /**
     * 16000 samples a second of 2-byte mono samples make 32000 bytes a second, so 32 bytes are one
     * millisecond; every ms/byte conversion below uses it, e.g. 3200 bytes are 100 ms.
     */
    private static final int RATE = 16000;
    private static final int BYTES_PER_MS = 32;

    /**
     * The states run IDLE, STARTING, RECORDING, then PREVIEWING after a pause, RESUMING back to
     * RECORDING, FINISHING and back to IDLE; once RELEASED, every state check below fails and
     * nothing moves the state again.
     */
    public enum State { IDLE, STARTING, RECORDING, PAUSING, RESUMING, PREVIEWING, FINISHING, RELEASED }

    /**
     * CANCELLED comes from cancel or release, TOO_SHORT from finish under the minimum, FAILED from
     * fail.
     */
    public enum OutputInvalidationReason { CANCELLED, TOO_SHORT, FAILED }

    public static final class StateInfo {
        private final State state;

        StateInfo(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }

    /** A finished recording: its file, length and waveform (one 0..255 value per 100 ms). */
    public static final class Result {
        public final File file;
        public final long durationMs;
        /**
         * Values above 127 are held as negative Java bytes, so read each with & 0xff.
         */
        public final byte[] waveform;

        Result(File file, long durationMs, byte[] waveform) {
            this.file = file;
            this.durationMs = durationMs;
            this.waveform = waveform;
        }
    }

    public interface Listener {
        void onStateChanged(StateInfo stateInfo);

        void onRecordingProgress(long durationMs, double amplitude);

        void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform);

        void onRecordingTooShort(long durationMs);

        void onCompleted(Result result);

        void onError(Exception exception);
    }

    public interface OutputListener {
        void onOutputStarted(long outputId, File outputFile);

        void onOutputInvalidated(long outputId, OutputInvalidationReason reason);

        void onOutputCompleted(long outputId, File outputFile, long durationMs, long fileSize);
    }

    public interface Logger {
        void log(String message);

        void error(String message, Throwable throwable);
    }

    public static final class Builder {
        /**
         * build hands back this same instance, so a second build returns the same session and
         * setters called after build still change it.
         */
        private final AudioRecordingSession session = new AudioRecordingSession();

        public Builder(Context context) {
        }

        public Builder setOutputDirectory(File dir) {
            session.directory = dir;
            return this;
        }

        public Builder setMinimumDurationMs(long ms) {
            session.minimumMs = ms;
            return this;
        }

        /** 0 means no limit. */
        public Builder setMaximumDurationMs(long ms) {
            // The capture thread compares the buffered length with this after each chunk of up to
            // 100 ms, so a finished recording can run up to one chunk past the limit.
            session.maximumMs = ms;
            return this;
        }

        public Builder setNoiseSuppression(boolean on) {
            session.noiseSuppression = on;
            return this;
        }

        public Builder setPreviewPlaybackEnabled(boolean on) {
            return this;
        }

        public Builder setListener(Listener listener) {
            session.listener = listener;
            return this;
        }

        public Builder setOutputListener(OutputListener listener) {
            session.outputListener = listener;
            return this;
        }

        public Builder setLogger(Logger logger) {
            session.logger = logger;
            return this;
        }

        public AudioRecordingSession build() {
            return session;
        }
    }

    /**
     * Every Listener call is posted here, so listeners hear them on the main thread in posting
     * order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the whole raw recording since the last reset, across pause and resume; every access
     * locks on it because the capture thread appends while callers read.
     */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private File directory;
    private long minimumMs, maximumMs;
    private boolean noiseSuppression;
    private Listener listener;
    private OutputListener outputListener;
    private Logger logger;
    private volatile State state = State.IDLE;
    /**
     * Polled by the capture thread before each read, so clearing it stops the loop once the read
     * in progress returns.
     */
    private volatile boolean capturing;
    /**
     * Grows by one on each start and tags every OutputListener call about that file.
     */
    private long outputId;
    private File output;
    /**
     * trimEnd -1 means up to the current end of the buffer; both return to 0 and -1 on reset.
     */
    private long trimStart, trimEnd = -1;

    private AudioRecordingSession() {
    }

    public StateInfo getStateInfo() {
        return new StateInfo(state);
    }

    private void setState(State next) {
        // The field changes at once but onStateChanged is posted, so getStateInfo can already show
        // a state the listener has not heard of yet.
        state = next;
        main.post(() -> listener.onStateChanged(new StateInfo(next)));
    }

    public boolean start() {
        if (state != State.IDLE) {
            return false;
        }
        outputId++;
        output = new File(directory, "voice_" + System.currentTimeMillis() + ".wav");
        directory.mkdirs();
        long id = outputId;
        File file = output;
        // OutputListener calls run on the caller's thread, here before STARTING is even posted.
        outputListener.onOutputStarted(id, file);
        setState(State.STARTING);
        // On failure capture goes through fail, which reports FAILED for this output id and
        // returns to IDLE.
        return capture(State.RECORDING);
    }

    public boolean resumeRecording() {
        if (state != State.PREVIEWING) {
            return false;
        }
        // trimStart is kept, while the end again follows the live length; new audio is appended to
        // the same buffer after the paused part.
        trimEnd = -1;
        setState(State.RESUMING);
        return capture(State.RECORDING);
    }

    @SuppressLint("MissingPermission")
    private boolean capture(State then) {
        AudioRecord record;
        NoiseSuppressor suppressor;
        try {
            // The buffer is at least 3200 bytes, one 100 ms chunk of the read loop below.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200));
            // A record that could not open the microphone stays uninitialized instead of throwing,
            // so this check turns that into an exception for the catch.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone unavailable");
            }
            // The suppressor is attached only when enabled in the builder and present on the
            // device, and shares the record's audio session.
            suppressor = noiseSuppression && NoiseSuppressor.isAvailable() ? NoiseSuppressor.create(record.getAudioSessionId()) : null;
            record.startRecording();
        } catch (Exception e) {
            logger.error("start failed", e);
            fail(e);
            return false;
        }
        capturing = true;
        setState(then);
        new Thread(() -> {
            byte[] chunk = new byte[3200];
            while (capturing) {
                int read = record.read(chunk, 0, chunk.length);
                // A negative read reports an error only if the state is still RECORDING when the
                // post runs, so a failing read after pause, finish or cancel is dropped; a zero
                // read ends capture quietly.
                if (read <= 0) {
                    if (read < 0) {
                        main.post(() -> {
                            if (state == State.RECORDING) {
                                fail(new IOException("read failed: " + read));
                            }
                        });
                    }
                    break;
                }
                double peak = 0;
                for (int i = 0; i + 1 < read; i += 2) {
                    // Rebuilds each little-endian 16-bit sample: the low byte is masked and the
                    // high byte keeps its sign, so 0x00, 0x80 gives -32768, whose absolute value
                    // 32768 is the largest peak.
                    peak = Math.max(peak, Math.abs((short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8))));
                }
                long duration;
                // Appending and measuring under one lock keeps the duration matched to the bytes
                // written, e.g. ten 3200-byte chunks give 1000 ms.
                synchronized (pcm) {
                    pcm.write(chunk, 0, read);
                    duration = pcm.size() / BYTES_PER_MS;
                }
                double amplitude = peak;
                // The amplitude is the chunk's raw peak in 0..32768, not scaled like the waveform.
                main.post(() -> listener.onRecordingProgress(duration, amplitude));
                if (maximumMs > 0 && duration >= maximumMs) {
                    // finish is posted so it runs on the main thread; this thread only leaves the
                    // loop and releases the record.
                    main.post(this::finish);
                    break;
                }
            }
            // Record and suppressor are stopped and released on this thread however the loop
            // ended.
            record.stop();
            record.release();
            if (suppressor != null) {
                suppressor.release();
            }
        }, "AudioRecordingSession").start();
        return true;
    }

    public boolean pauseRecording() {
        if (state != State.RECORDING) {
            return false;
        }
        // The capture thread stops after its current read; the whole buffer, untrimmed, becomes
        // the preview file.
        capturing = false;
        long duration = duration();
        try {
            write(output, 0, duration);
        } catch (IOException e) {
            fail(e);
            return false;
        }
        setState(State.PREVIEWING);
        byte[] waveform = waveform(0, duration);
        // The trim end falls back to the full length when none is set, e.g. a 4200 ms take with no
        // trim reports 0..4200.
        main.post(() -> listener.onPreviewReady(duration, trimStart, trimEnd < 0 ? duration : trimEnd, waveform));
        return true;
    }

    public File getPreviewFile() {
        return state == State.PREVIEWING ? output : null;
    }

    public boolean setTrimRange(long startMs, long endMs) {
        // Takes only 0 <= start < end <= current length while previewing; for 5000 ms, (1000,
        // 4000) is kept and (4000, 4000) refused; the range is applied only when finish writes the
        // file.
        if (state != State.PREVIEWING || startMs < 0 || endMs <= startMs || endMs > duration()) {
            return false;
        }
        trimStart = startMs;
        trimEnd = endMs;
        return true;
    }

    public void finish() {
        if (state != State.RECORDING && state != State.PREVIEWING) {
            return;
        }
        capturing = false;
        setState(State.FINISHING);
        // A trim of 1000..4000 gives a 3000 ms result; with no trim the range is 0 up to the
        // current length.
        long from = trimStart, to = trimEnd < 0 ? duration() : trimEnd;
        long id = outputId;
        // With minimumMs 1000 and a range of 200..900, 700 ms is too short: the file is deleted,
        // TOO_SHORT is reported and the listener receives 700.
        if (to - from < minimumMs) {
            output.delete();
            outputListener.onOutputInvalidated(id, OutputInvalidationReason.TOO_SHORT);
            reset();
            main.post(() -> listener.onRecordingTooShort(to - from));
            return;
        }
        try {
            // Rewrites the output file, replacing any preview, with only the chosen range.
            write(output, from, to);
        } catch (IOException e) {
            fail(e);
            return;
        }
        // The Result and its waveform are built before reset clears the buffer they read from.
        Result result = new Result(output, to - from, waveform(from, to));
        // The size counts the 44-byte header plus 32 bytes per millisecond.
        outputListener.onOutputCompleted(id, output, to - from, output.length());
        logger.log("completed " + output.getName() + ", " + (to - from) + " ms");
        reset();
        main.post(() -> listener.onCompleted(result));
    }

    public void cancel() {
        capturing = false;
        // Only a session between start and its end deletes its file and reports CANCELLED;
        // otherwise this just resets, which still posts IDLE unless released.
        if (output != null && state != State.IDLE && state != State.RELEASED) {
            output.delete();
            outputListener.onOutputInvalidated(outputId, OutputInvalidationReason.CANCELLED);
        }
        reset();
    }

    /** Ends the session; a preview file not detached is deleted. */
    public void release() {
        if (state != State.IDLE) {
            cancel();
        }
        // Set directly, so no onStateChanged is posted for RELEASED.
        state = State.RELEASED;
    }

    /** Hands the preview file over to the caller (release then keeps it); null when not previewing. */
    public File detachPreviewOutput() {
        if (state != State.PREVIEWING) {
            return null;
        }
        File file = output;
        // reset goes to IDLE without deleting or reporting this output, so a later release or
        // cancel leaves the file alone.
        reset();
        return file;
    }

    private void reset() {
        synchronized (pcm) {
            pcm.reset();
        }
        // output itself is not cleared here, which is why cancel also checks the state before
        // deleting.
        trimStart = 0;
        trimEnd = -1;
        if (state != State.RELEASED) {
            setState(State.IDLE);
        }
    }

    private void fail(Exception e) {
        capturing = false;
        // FAILED is reported for the latest output id, then the session returns to IDLE before
        // onError is posted.
        if (output != null) {
            outputListener.onOutputInvalidated(outputId, OutputInvalidationReason.FAILED);
        }
        reset();
        main.post(() -> listener.onError(e));
    }

    private long duration() {
        synchronized (pcm) {
            // Integer division drops a partial millisecond: 3231 bytes count as 100 ms.
            return pcm.size() / BYTES_PER_MS;
        }
    }

    private byte[] slice(long fromMs, long toMs) {
        synchronized (pcm) {
            byte[] all = pcm.toByteArray();
            // Both ends are clamped to the buffer, and multiples of 32 keep them on sample
            // boundaries; 1000..4000 ms copies bytes 32000..128000, that is 96000 bytes.
            int from = (int) Math.min(all.length, fromMs * BYTES_PER_MS), to = (int) Math.min(all.length, toMs * BYTES_PER_MS);
            byte[] out = new byte[to - from];
            System.arraycopy(all, from, out, 0, out.length);
            return out;
        }
    }

    private void write(File file, long fromMs, long toMs) throws IOException {
        byte[] data = slice(fromMs, toMs);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte PCM WAV header: RIFF size 36 plus data, a 16-byte fmt chunk with format 1, one
        // channel, 16000 Hz, 32000 bytes a second, 2-byte frames, 16 bits, then the data size; a
        // 3000 ms range gives 96000 data bytes and a RIFF size of 96036.
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        // The stream truncates the file, so a rewrite fully replaces an earlier preview.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data);
        }
    }

    private byte[] waveform(long fromMs, long toMs) {
        byte[] data = slice(fromMs, toMs);
        int step = 100 * BYTES_PER_MS;
        // One value per 3200 bytes (100 ms), rounded up, so 2550 ms (81600 bytes) gives 26 values
        // and the last covers 50 ms.
        byte[] out = new byte[(data.length + step - 1) / step];
        for (int i = 0; i < out.length; i++) {
            int peak = 0;
            for (int j = i * step; j + 1 < Math.min(data.length, (i + 1) * step); j += 2) {
                peak = Math.max(peak, Math.abs((short) ((data[j] & 0xff) | (data[j + 1] << 8))));
            }
            // Scales the peak from 0..32768 to 0..255, e.g. 16384 gives 127 and 32768 gives 255.
            out[i] = (byte) (peak * 255 / 32768);
        }
        return out;
    }
}
