/*
 * Fills its bounds with a diagonal linear gradient whose four colours and angle cycle
 * continuously. A repeating 12-second animator drives phase from 0 to 1 and invalidates on each
 * update; draw starts the animator on demand and cancels it when the bounds are empty or alpha is
 * zero, and hiding the drawable cancels it too, so animation runs only while something is visible.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class LuxGramAnimatedGradient extends Drawable {

    private final static int[] PALETTE = {
            0xFFF2B33C,
            0xFFE85D4A,
            0xFF7B4BD6,
            0xFF1FA98F,
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private float phase;
    private int paintAlpha = 255;

    public LuxGramAnimatedGradient() {
        // One full colour and angle cycle lasts 12 s, then restarts at 0.
        animator.setDuration(12000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Stopping here keeps the animator from invalidating a drawable that draws nothing; the
        // next visible draw restarts it.
        if (bounds.isEmpty() || paintAlpha == 0) {
            if (animator.isRunning()) animator.cancel();
            return;
        }
        if (!animator.isRunning()) animator.start();

        int w = bounds.width();
        int h = bounds.height();
        int[] colors = new int[PALETTE.length];
        for (int i = 0; i < PALETTE.length; i++) {
            int pi0 = PALETTE[i];
            int pi1 = PALETTE[(i + 1) % PALETTE.length];
            // Each stop blends its palette colour toward the next one, with offsets a quarter
            // cycle apart so the four stops peak at different times.
            colors[i] = mix(pi0, pi1, wave(phase + i / (float) PALETTE.length));
        }

        // Maps phase to 0..1 along a sine, so the gradient endpoints sweep back and forth within
        // each cycle.
        float t = (float) Math.sin(phase * Math.PI * 2) * 0.5f + 0.5f;
        // startY runs from -0.2h to 0.2h and endY from 0.7h to 1.2h as t goes 0 to 1.
        float startY = (0.40f * t - 0.20f) * h;
        float endY = h * (0.50f * t + 0.70f);
        // A new shader is built every frame because both colours and endpoints change.
        LinearGradient gradient = new LinearGradient(0, startY, w, endY, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        paint.setAlpha(paintAlpha);
        canvas.drawRect(bounds, paint);
    }

    private static float wave(float value) {
        // Uses only the fractional part and returns 0 at whole numbers and 1 at .5; for 0.25 it
        // gives 0.5.
        return 0.5f - (float) Math.cos((value - (float) Math.floor(value)) * Math.PI * 2) * 0.5f;
    }

    private static int mix(int a, int b, float t) {
        // Clamps t so out-of-range values cannot push channels outside 0..255; the result is
        // always opaque since alpha is dropped.
        t = Math.max(0f, Math.min(1f, t));
        int red = (int) (Color.red(a) * (1f - t) + Color.red(b) * t);
        int green = (int) (Color.green(a) * (1f - t) + Color.green(b) * t);
        int blue = (int) (Color.blue(a) * (1f - t) + Color.blue(b) * t);
        return Color.rgb(red, green, blue);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paintAlpha != alpha) {
            paintAlpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return paintAlpha;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // A hidden drawable draws nothing, so stop animating; the next visible draw restarts it.
        if (!visible && animator.isRunning()) animator.cancel();
        return changed;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
