/*
 * Draws a single line of hint text that shrinks to fit a width and fades in and out. setText picks
 * the text and target visibility, shown() advances the fade toward that target, and draw paints at
 * the current fade value, scaling the line down, never up, to the given span and aligning it to
 * the right edge under RTL.
 */
package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;

/**
 * One line of hint text, scaled down to fit the available width. Text changes are
 * animated, except under RTL.
 */
public class FitHintText {

    private final AnimatedTextView.AnimatedTextDrawable text;
    private final AnimatedFloat shown;
    private boolean visible;

    public FitHintText(View view) {
        // Invalidations from the drawable are forwarded to the host view so its animations redraw
        // it.
        text = new AnimatedTextView.AnimatedTextDrawable(false, false, false, false, true) {
            @Override
            public void invalidateSelf() {
                view.invalidate();
            }
        };
        text.setAllowCancel(false);
        // The same 4000 dp width is used for the bounds in draw, so the line isn't narrowed to the
        // available space; fitting is done by scaling.
        text.setOverrideFullWidth(AndroidUtilities.dp(4000));
        text.ignoreRTL = true;
        shown = new AnimatedFloat(view, 0, 220, CubicBezierInterpolator.EASE_OUT_QUINT);
        shown.set(0f, true);
    }

    /** @param animate false: visibility switches instantly, no text animation. */
    public void setText(CharSequence value, boolean animate) {
        boolean show = !TextUtils.isEmpty(value);
        // Empty text leaves the old text in place so it can still be seen while fading out.
        if (show) {
            text.setText(value, animate && visible && !LocaleController.isRTL);
        }
        if (visible != show) {
            visible = show;
            // With animate off the fade jumps to its end; otherwise shown() moves it over 220 ms.
            if (!animate) {
                shown.set(visible, true);
            }
        }
        text.invalidateSelf();
    }

    public boolean isVisible() {
        return visible;
    }

    /** Current presence (0..1) of the hint. */
    public float shown() {
        // This set call is what advances the fade; draw only reads it with get(), so shown() must
        // be called each frame while animating.
        return shown.set(visible);
    }

    public void draw(Canvas canvas, float left, float right, float centerY, float height, int color, Shader shader, int maxAlpha) {
        float alpha = shown.get();
        if (alpha <= 0 || right <= left) {
            return;
        }
        if (Math.abs(text.getTextSize() - height) > 0.1f) {
            text.setTextSize(height);
        }
        text.setTextColor(color);
        float width = text.getCurrentWidth();
        if (width <= 0) {
            return;
        }
        // Example: 300 px of text in 200 px of space gives scale 0.667; in 400 px it stays 1.
        float scale = Math.min(1f, (right - left) / width);
        int measuredTop = (int) Math.ceil(height);
        float x = LocaleController.isRTL ? right - width * scale : left;
        canvas.save();
        canvas.translate(x, centerY);
        canvas.scale(scale, scale);
        text.setBounds(0, -measuredTop, AndroidUtilities.dp(4000), measuredTop);
        text.setAlpha((int) (alpha * maxAlpha));
        Shader textShader = null;
        // The caller's shader replaces the paint's only for this draw, and the previous one is put
        // back after.
        if (shader != null) {
            textShader = text.getPaint().getShader();
            text.getPaint().setShader(shader);
        }
        text.draw(canvas);
        if (shader != null) {
            text.getPaint().setShader(textShader);
        }
        canvas.restore();
    }
}
