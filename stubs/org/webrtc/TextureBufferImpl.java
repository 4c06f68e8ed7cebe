/*
 * Stand-in for WebRTC's TextureBufferImpl: a texture of a size, with counted references; the
 * release callback runs when the last one goes.
 */
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Texture buffer that keeps only its size and a reference count; it ignores the type, id, matrix,
 * handler and converter that WebRTC's class keeps.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {

    private final int width;
    private final int height;
    private final Runnable releaseCallback;
    private final AtomicInteger refs = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
                             YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void retain() {
        refs.incrementAndGet();
    }

    @Override
    public void release() {
        if (refs.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
