/*
 * Stand-in for WebRTC's RendererCommon: the drawer type and the scaling types.
 */
package org.webrtc;

public class RendererCommon {

    public interface GlDrawer {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
