/*
 * Stand-in for WebRTC's TextureView video renderer (GL rendering can't run here): a TextureView
 * that takes the renderer settings and reports a first frame only once one is rendered, which the
 * stand-in call never sends.
 */
package org.webrtc;

import android.content.Context;
import android.view.TextureView;

public class TextureViewRenderer extends TextureView {

    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean initialized, firstFrameRendered;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, Object rendererEvents) {
        initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType type) {
        scalingType = type;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setRotateTextureWithScreen(boolean rotate) {
    }

    public boolean isFirstFrameRendered() {
        return initialized && firstFrameRendered;
    }

    public void release() {
        initialized = false;
        firstFrameRendered = false;
    }
}
