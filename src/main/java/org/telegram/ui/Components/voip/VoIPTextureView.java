/*
 * A call video view: the renderer with a background view behind it, and how the video is scaled.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.ui.Components.LayoutHelper;
import org.webrtc.TextureViewRenderer;

public class VoIPTextureView extends FrameLayout {

    public static final int SCALE_TYPE_FILL = 0;
    public static final int SCALE_TYPE_FIT = 1;

    public final TextureViewRenderer renderer;
    public final View backgroundView;
    public int scaleType;

    public VoIPTextureView(Context context, boolean isCamera, boolean applyRotation, boolean applyRoundCorners, boolean blurBackground) {
        super(context);
        // Added first, so the renderer draws above it; its opaque black shows through wherever the
        // video frame does not cover the view.
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(0xff000000);
        addView(backgroundView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Both children fill the frame, so the background and the video share one set of bounds;
        // renderer and backgroundView are public fields that callers reach directly.
        renderer = new TextureViewRenderer(context);
        addView(renderer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }
}
