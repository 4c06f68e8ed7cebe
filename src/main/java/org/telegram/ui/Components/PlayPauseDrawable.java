/*
 * A play triangle that turns into pause bars (and back) over a set duration.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

public class PlayPauseDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private final AnimatedFloat pause;
    private View parent;

    public PlayPauseDrawable(int size) {
        this.size = AndroidUtilities.dp(size);
        pause = new AnimatedFloat(null, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);
        paint.setColor(0xffffffff);
    }

    public void setParent(View parent) {
        this.parent = parent;
    }

    public void setDuration(int duration) {
        pause.setDuration(duration);
    }

    public void setPause(boolean paused) {
        pause.set(paused);
        if (pause.isInProgress() && parent != null) {
            parent.invalidate();
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        float p = pause.get(), cx = getBounds().centerX(), cy = getBounds().centerY(), h = size / 2f, bar = size / 3f;
        path.rewind();
        // Left half: the triangle's left part widens into the left bar; right half likewise.
        path.moveTo(cx - h * 0.8f, cy - h);
        path.lineTo(cx - h * 0.8f + bar * p + h * 0.8f * (1 - p), cy - h + h / 2 * (1 - p));
        path.lineTo(cx - h * 0.8f + bar * p + h * 0.8f * (1 - p), cy + h - h / 2 * (1 - p));
        path.lineTo(cx - h * 0.8f, cy + h);
        path.close();
        path.moveTo(cx + (h * 0.8f - bar) * p, cy - h / 2 * (1 - p) - h * p);
        path.lineTo(cx + h * 0.8f * p + h * (1 - p), cy - h * p);
        path.lineTo(cx + h * 0.8f * p + h * (1 - p), cy + h * p);
        path.lineTo(cx + (h * 0.8f - bar) * p, cy + h / 2 * (1 - p) + h * p);
        path.close();
        canvas.drawPath(path, paint);
        if (pause.isInProgress() && parent != null) {
            parent.invalidate();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
