/*
 * One content's picture-in-picture: a floating window over the activity (at its bottom end, a circle
 * for round content) with the video view, the first frame under it until the video draws, and a
 * close button. A tap on the window asks the content to expand; the close button dismisses it.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;

public class PipSession {

    private final PipContent content;
    private FrameLayout window;
    private PipTextureView view;
    private Bitmap initialFrame;
    private boolean dismissedByUser;

    PipSession(PipContent content) {
        this.content = content;
    }

    /** Opens the window (fading in when animated) and returns its video view. */
    public PipTextureView startFloating(Activity activity, Bitmap initialFrame, boolean animated) {
        dismiss();
        this.initialFrame = initialFrame;
        dismissedByUser = false;
        window = new FrameLayout(activity);
        window.setBackgroundColor(0xff000000);
        if (content.getFloatingShape() == 1) {
            window.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
            window.setClipToOutline(true);
        }
        ImageView frame = new ImageView(activity);
        frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.setImageBitmap(initialFrame);
        window.addView(frame, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        view = new PipTextureView(activity);
        window.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.msg_close);
        close.setContentDescription(LocaleController.getString(R.string.Close));
        close.setOnClickListener(v -> {
            dismissedByUser = true;
            dismiss();
        });
        window.addView(close, LayoutHelper.createFrame(36, 36, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));
        window.setOnClickListener(v -> content.onExpandRequested());
        int width = 160, height = 160 * content.getContentHeight() / Math.max(1, content.getContentWidth());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(window,
                LayoutHelper.createFrame(width, height, Gravity.BOTTOM | Gravity.END, 0, 0, 16, 96));
        if (animated) {
            window.setAlpha(0f);
            window.animate().alpha(1f).setDuration(200).start();
        }
        content.releasePrimary(view);
        return view;
    }

    /** The frame the window shows now: the video's, or the first frame before it draws. */
    public Bitmap getFloatingFrame() {
        return view != null && view.isAvailable() ? view.getBitmap() : initialFrame;
    }

    /** Closes the window; its texture goes back to the content, which then hears of it. */
    public void dismiss() {
        if (window == null) {
            return;
        }
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture != null) {
            content.restorePrimary(texture);
        }
        AndroidUtilities.removeFromParent(window);
        window = null;
        view = null;
        content.onDismissed();
    }

    public void setFloatingHidden(boolean hidden) {
        if (window != null) {
            window.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** Whether the last window was closed by the user (its close button). */
    public boolean isDismissedByUser() {
        return dismissedByUser;
    }
}
