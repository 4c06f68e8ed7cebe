/*
 * Stand-in for WebRTC's VideoFrame: a buffer, its rotation and time, counted references; the
 * buffer is released when the last reference goes.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frame with its own reference count; WebRTC's VideoFrame passes retain and release straight to
 * its buffer, but here the buffer is released once, when the frame's last reference goes.
 */
public class VideoFrame {

    public interface Buffer {
        int getWidth();

        int getHeight();

        void retain();

        void release();
    }

    public interface TextureBuffer extends Buffer {
        enum Type { RGB }
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    private final AtomicInteger refs = new AtomicInteger(1);

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void retain() {
        refs.incrementAndGet();
    }

    public void release() {
        if (refs.decrementAndGet() == 0) {
            buffer.release();
        }
    }
}
