/*
 * Stand-in for WebRTC's RendererCommon: only the drawer type is used.
 */
package org.webrtc;

public class RendererCommon {

    public interface GlDrawer {
    }
}
