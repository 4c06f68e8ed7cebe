/*
 * Stand-in for WebRTC's GlTextureFrameBuffer: a framebuffer and its texture, named by numbers as
 * GL names them, with the size last set; GL can't run here, so it holds no pixels.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public class GlTextureFrameBuffer {

    private static final AtomicInteger names = new AtomicInteger();

    private final int frameBufferId = names.incrementAndGet();
    private final int textureId = names.incrementAndGet();
    public int width;
    public int height;

    public GlTextureFrameBuffer(int pixelFormat) {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
    }
}
