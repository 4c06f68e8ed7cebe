/*
 * The seek bar of a music bubble: a track, its played part and a round thumb at the progress.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SeekBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int backgroundColor, progressColor, circleColor;
    private int width, height;
    private float progress;

    /** Track, cached part (files here load whole, so none shows), played part, thumb and dragged thumb (no dragging). */
    public void setColors(int background, int cache, int progress, int circle, int selected) {
        backgroundColor = background;
        progressColor = progress;
        circleColor = circle;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getWidth() {
        return width;
    }

    public void draw(Canvas canvas) {
        float cy = height / 2f, thumb = dp(6), x = thumb + (width - 2 * thumb) * progress;
        paint.setColor(backgroundColor);
        canvas.drawRect(thumb, cy - dp(1), width - thumb, cy + dp(1), paint);
        paint.setColor(progressColor);
        canvas.drawRect(thumb, cy - dp(1), x, cy + dp(1), paint);
        paint.setColor(circleColor);
        canvas.drawCircle(x, cy, thumb, paint);
    }
}
