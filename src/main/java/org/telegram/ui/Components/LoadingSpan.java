/*
 * A grey rounded bar of a fixed width standing in text for a value still loading.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.view.View;

public class LoadingSpan extends ReplacementSpan {

    private final View view;
    private final int width;
    private final RectF rect = new RectF();

    public LoadingSpan(View view, int width) {
        this.view = view;
        this.width = width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        paint.setColor(0x20000000);
        rect.set(x, top + (bottom - top) / 4f, x + width, bottom - (bottom - top) / 4f);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
        paint.setColor(color);
    }
}
