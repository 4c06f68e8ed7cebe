/*
 * Stand-in for WebRTC's YuvConverter (GL can't run here: nothing to convert or free).
 */
package org.webrtc;

public class YuvConverter {

    public void release() {
    }
}
