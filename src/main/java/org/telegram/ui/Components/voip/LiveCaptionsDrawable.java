/*
 * Draws a 24-unit icon scaled to the smaller side of its bounds: a rounded frame with four caption
 * strokes and, while off, a diagonal slash with a gap cut beside it. One progress value, 0 when
 * off and 1 when on, is driven by setOn(). It sets the slash length and the bounce scale, and when
 * turning on it also makes the strokes grow one after another. Everything is drawn into an
 * offscreen layer, so the CLEAR-mode stroke erases only the icon's own pixels.
 */
package org.telegram.ui.Components.voip;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.ui.Components.CubicBezierInterpolator;

/** Live-captions toggle icon: a rounded frame with caption lines, crossed out by a diagonal slash while off. */
public class LiveCaptionsDrawable extends Drawable {

    /**
     * Each row holds the start x, end x and y of one caption stroke in the 24-unit grid.
     */
    private static final float[][] ROWS = {
        {7f, 9.5f, 10.25f},
        {12f, 17f, 10.25f},
        {7f, 13f, 13.75f},
        {15.5f, 17f, 13.75f},
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Applied only to the main paint. The CLEAR stroke erases no matter what its alpha is.
     */
    private int alpha = 255;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private boolean on;
    private ValueAnimator animator;
    /**
     * Animated position between off (0) and on (1). It can lag behind on while an animator runs.
     */
    private float progress;

    public LiveCaptionsDrawable(boolean on) {
        this.on = on;
        this.progress = on ? 1f : 0f;
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setOn(boolean on, boolean animated) {
        // Returns early when the state is unchanged and either an animation is already heading to
        // it or progress has settled there. A non-animated call during a running animation to the
        // same state therefore does not snap it.
        if (this.on == on && (animator != null || progress == (on ? 1f : 0f))) {
            return;
        }
        this.on = on;
        // Any running animation is cancelled, and the new one starts from the current progress, so
        // reversing midway stays continuous.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animated) {
            progress = on ? 1f : 0f;
            invalidateSelf();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, on ? 1f : 0f);
        animator.setDuration(on ? 420 : 340);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(anim -> {
            progress = (float) anim.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    public boolean isOn() {
        return on;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Scale of one grid unit. For example, 48×60 px bounds give s = 2, so the icon fills 48×48
        // px.
        float s = Math.min(b.width(), b.height()) / 24f;
        float strokeWidth = dp(1.33f);
        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(alpha);
        clearPaint.setStrokeWidth(strokeWidth * 1.5f);

        // The layer gives the CLEAR stroke something local to erase, so pixels behind the icon are
        // kept. It is opaque because alpha is applied through the paint.
        int layerAlpha = canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, 0xFF);
        // Centers the 24s-square grid inside the bounds.
        canvas.translate(b.centerX() - 12f * s, b.centerY() - 12f * s);

        // a subtle bounce while toggling
        float wobble = on ? progress : (1f - progress);
        // wobble runs from 0 to 1 in either direction of the toggle. The scale dips to 0.9 at
        // wobble 0.5 and is exactly 1 at both ends, so no bounce shows at rest.
        float bounce = 1f - 0.1f * (float) Math.sin(wobble * Math.PI) * (wobble < 1f && wobble > 0f ? 1f : 0f);
        canvas.save();
        canvas.scale(bounce, bounce, 12f * s, 12f * s);

        frame.set(3.5f * s, 5.5f * s, 20.5f * s, 18.5f * s);
        canvas.drawRoundRect(frame, 3.5f * s, 3.5f * s, paint);

        for (int i = 0; i < ROWS.length; i++) {
            float[] r = ROWS[i];
            float sx = r[0], ex = r[1], y = r[2];
            // Row i starts growing at progress 0.12·i and reaches full length 0.5 later. For
            // example, at progress 0.5 row 2 gets (0.5 − 0.24)/0.5 = 0.52 of its length. When off
            // or settled, every row is full.
            float t = on && progress < 1f ? Math.max(0f, Math.min(1f, (progress - i * 0.12f) / 0.5f)) : 1f;
            if (t <= 0f) {
                continue;
            }
            canvas.drawLine(sx * s, y * s, (sx + (ex - sx) * t) * s, y * s, paint);
        }
        canvas.restore();

        // Slash length falls with progress and is gone entirely when fully on.
        float sp = 1f - progress;
        if (sp > 0f) {
            float from = 3.75f * s, len = 16.5f * s * sp;
            float off = strokeWidth * 0.8f;
            // The clear stroke is shifted up and right by 0.8 stroke width and is 1.5× wider,
            // cutting a gap beside the slash. It is drawn first so it does not erase the slash
            // itself.
            canvas.drawLine(from + off, from - off, from + len + off, from + len - off, clearPaint);
            canvas.drawLine(from, from, from + len, from + len, paint);
        }
        // Pops both the translate and the offscreen layer.
        canvas.restoreToCount(layerAlpha);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the main paint takes the filter. The clear paint only erases.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return dp(24);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
