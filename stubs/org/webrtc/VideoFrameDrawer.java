/*
 * Stand-in for WebRTC's VideoFrameDrawer. GL can't run here: it keeps the viewport the last frame
 * was drawn into (the frame's own rotated size unless one is given), and draws nothing.
 */
package org.webrtc;

import android.graphics.Matrix;

public class VideoFrameDrawer {

    public int viewportWidth;
    public int viewportHeight;

    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer) {
        drawFrame(frame, drawer, null, 0, 0, frame.getRotatedWidth(), frame.getRotatedHeight());
    }

    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix,
                          int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public void release() {
    }
}
