/*
 * An inline icon in text, tinted with a theme colour, drawn at a set size and width and shifted
 * sideways.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.Theme;

public class ColoredImageSpan extends ReplacementSpan {

    private final Drawable drawable;
    /**
     * colorKey -1 means no theme key, so draw tints with the text paint's colour; size is the
     * icon's square side and width the advance it takes in the line.
     */
    private int colorKey = -1, size, width;
    private float translateX;

    public ColoredImageSpan(int drawableRes) {
        // mutate() gives this span its own drawable state so its tint doesn't change other
        // drawables from the same resource.
        drawable = ApplicationLoader.applicationContext.getResources().getDrawable(drawableRes, null).mutate();
        size = drawable.getIntrinsicHeight();
        width = drawable.getIntrinsicWidth();
    }

    public void setColorKey(int key) {
        colorKey = key;
    }

    public void setSize(int size) {
        this.size = size;
        // A new size makes the span square; call setWidth afterwards for a wider or narrower
        // advance.
        width = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Shifts only where the icon is drawn; the advance reported by getSize stays width.
     */
    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The font metrics are left as they are, so the icon doesn't change the line's height.
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        drawable.setColorFilter(new PorterDuffColorFilter(colorKey >= 0 ? Theme.getColor(colorKey) : paint.getColor(), PorterDuff.Mode.SRC_IN));
        // Centres the icon between the line's top and bottom; top 0 and bottom 40 with size 24
        // place it from 8 to 32.
        int cy = (top + bottom) / 2;
        canvas.save();
        canvas.translate(x + translateX, cy - size / 2f);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        canvas.restore();
    }
}
