/*
 * The dictation's audio: records the microphone (16 kHz, mono, 16-bit, so 32 bytes per ms) into
 * one growing buffer that sessions read from any position, and reports the input level (0..1) of
 * each chunk read.
 */
package org.telegram.ui.Dictation;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;

import java.io.ByteArrayOutputStream;

public class DictationAudio {

    public static final int SAMPLE_RATE = 16000;

    /**
     * Holds every byte captured since start; the capture thread writes to it while sessions call
     * size and copy from other threads, so each access locks on this object.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private volatile Utilities.Callback<Float> levelListener;
    private volatile boolean running;
    private AudioRecord record;

    /** Starts the capture; false when the microphone can't be opened. */
    @SuppressLint("MissingPermission")
    public boolean start(Utilities.Callback<Float> levelCallback) {
        levelListener = levelCallback;
        try {
            // The record buffer is at least 3200 bytes, which is 100 ms at 32 bytes per ms, even
            // when the platform minimum is smaller.
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200));
            // When the recorder fails to initialise it is released at once and running stays
            // false, so no capture thread starts.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = null;
                return false;
            }
            record.startRecording();
        } catch (Exception e) {
            FileLog.e(e);
            record = null;
            return false;
        }
        running = true;
        // The thread keeps its own reference to this recorder, so it can still stop and release it
        // even if record is later set to another recorder.
        AudioRecord source = record;
        new Thread(() -> {
            // 640 bytes is 320 samples, or 20 ms of audio per read and per level report.
            byte[] chunk = new byte[640];
            while (running) {
                int read = source.read(chunk, 0, chunk.length);
                // Zero or a negative error code from read ends the capture, and the recorder is
                // then stopped and released.
                if (read <= 0) {
                    break;
                }
                long sum = 0;
                // Samples are little-endian 16-bit; the i + 1 < read bound skips an odd trailing
                // byte.
                for (int i = 0; i + 1 < read; i += 2) {
                    int s = (short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8));
                    sum += (long) s * s;
                }
                synchronized (buffer) {
                    buffer.write(chunk, 0, read);
                }
                Utilities.Callback<Float> listener = levelListener;
                if (listener != null) {
                    // The level is the chunk's RMS over 8000, capped at 1: an RMS of 4000 gives
                    // 0.5. The Math.max guard keeps a 1-byte read from dividing by zero.
                    listener.run(Math.min(1f, (float) Math.sqrt(sum / (double) Math.max(1, read / 2)) / 8000f));
                }
            }
            // The recorder is released here on the capture thread, after the current read returns,
            // not inside stop.
            source.stop();
            source.release();
        }, "DictationAudio").start();
        return true;
    }

    public void setLevelListener(Utilities.Callback<Float> listener) {
        levelListener = listener;
    }

    /** Bytes recorded so far. */
    public int size() {
        synchronized (buffer) {
            return buffer.size();
        }
    }

    /**
     * from plus len must lie within size(), or arraycopy throws; each call first copies the whole
     * buffer through toByteArray.
     */
    public byte[] copy(int from, int len) {
        byte[] out = new byte[len];
        synchronized (buffer) {
            System.arraycopy(buffer.toByteArray(), from, out, 0, len);
        }
        return out;
    }

    /** Ends the capture; what was recorded stays readable. */
    public void stop() {
        // Only clears the flag: the loop ends after its current read, and the buffer is kept.
        running = false;
        levelListener = null;
    }
}
