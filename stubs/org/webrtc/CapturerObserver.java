/*
 * Stand-in for WebRTC's CapturerObserver: what a camera capturer hands its frames and events to.
 */
package org.webrtc;

public interface CapturerObserver {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
