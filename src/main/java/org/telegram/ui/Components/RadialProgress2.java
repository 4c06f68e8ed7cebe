/*
 * The round play button of a voice or music bubble: a filled circle with the play icon drawn in
 * the progress colour.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public class RadialProgress2 {

    private final RectF rect = new RectF();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PlayPauseDrawable icon = new PlayPauseDrawable(14);
    /** The icon's scale, 0..1. */
    public float iconScale = 1f;

    public RadialProgress2(View parent) {
        icon.setParent(parent);
    }

    public void setProgressRect(int left, int top, int right, int bottom) {
        rect.set(left, top, right, bottom);
    }

    /** The icon's colour. */
    public void setProgressColor(int color) {
        icon.setColor(color);
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
    }

    /** The bubble behind the button: the circle is opaque, so nothing of the bubble is cut out. */
    public void setBackgroundDrawable(Drawable drawable) {
    }

    public void draw(Canvas canvas) {
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, circlePaint);
        canvas.save();
        canvas.scale(iconScale, iconScale, rect.centerX(), rect.centerY());
        icon.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        icon.draw(canvas);
        canvas.restore();
    }
}
