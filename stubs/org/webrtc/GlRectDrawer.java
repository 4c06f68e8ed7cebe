/*
 * Stand-in for WebRTC's GlRectDrawer (GL can't run here: it draws nothing).
 */
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {

    public void release() {
    }
}
