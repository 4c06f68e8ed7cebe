/*
 * The call's camera: what its capturer takes reaches the call through the beauty filter
 * (LuxGramCallBeautyFX). It also holds the EGL context the call's video views share.
 */
package org.telegram.messenger.voip;

import org.telegram.messenger.LuxGramCallBeautyFX;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;

public class VideoCapturerDevice {

    public static EglBase eglBase;

    public static EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
        }
        return eglBase;
    }

    private final LuxGramCallBeautyFX beauty;

    /** callObserver: where the call takes its camera frames. */
    public VideoCapturerDevice(CapturerObserver callObserver) {
        beauty = new LuxGramCallBeautyFX(callObserver);
    }

    /** The observer the camera capturer reports to. */
    public CapturerObserver getCapturerObserver() {
        return beauty;
    }

    public void onDestroy() {
        beauty.release();
    }
}
