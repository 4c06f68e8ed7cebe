/*
 * A glass surface: a rounded shape inset from its bounds by the padding, filled with the colour
 * provider's background, with its shadow, outline and top/bottom strokes. Nothing behind it is
 * blurred here; the fill stands for the frosted glass.
 */
package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/**
 * Most setters do not invalidate. Only setColorProvider and updateColors (with a provider set) and
 * setRadius with invalidate true ask for a redraw.
 */
public class BlurredBackgroundDrawable extends Drawable {

    /**
     * Optional. Without a provider the fill keeps whatever paint colour it has, and no outline or
     * strokes are drawn.
     */
    private BlurredBackgroundColorProvider colorProvider;
    /**
     * Corner radii as x,y pairs in the order Path expects: top-left, top-right, bottom-right,
     * bottom-left.
     */
    private final float[] radii = new float[8];
    private int padding;
    private float strokeTop, strokeBottom;
    /**
     * The drawable's alpha (0 to 255). It is applied on top of each paint's own alpha at draw time
     * rather than stored in the paints.
     */
    private int alpha = 255;
    private final Rect reserved = new Rect();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public BlurredBackgroundDrawable setColorProvider(BlurredBackgroundColorProvider colorProvider) {
        this.colorProvider = colorProvider;
        updateColors();
        return this;
    }

    public BlurredBackgroundDrawable setRadius(float radius) {
        setRadius(radius, radius, radius, radius, false);
        return this;
    }

    public void setRadius(float topLeft, float topRight, float bottomRight, float bottomLeft, boolean invalidate) {
        radii[0] = radii[1] = topLeft;
        radii[2] = radii[3] = topRight;
        radii[4] = radii[5] = bottomRight;
        radii[6] = radii[7] = bottomLeft;
        if (invalidate) invalidateSelf();
    }

    public BlurredBackgroundDrawable setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public void setStrokeWidth(float top, float bottom) {
        strokeTop = top;
        strokeBottom = bottom;
    }

    /** Takes the provider's current colours for the fill, shadow and outline. */
    public void updateColors() {
        if (colorProvider == null) return;
        fill.setColor(colorProvider.getBackgroundColor());
        float shadow = colorProvider.getShadowRadiusOverride();
        float dy = colorProvider.getShadowDyOverride();
        // A negative override selects the defaults of a 4 dp blur radius and a 1 dp downward
        // offset. Zero counts as a real override, so 0 removes the blur or the offset. The shadow
        // sits on the fill paint, so only the fill casts it.
        fill.setShadowLayer(shadow >= 0 ? shadow : AndroidUtilities.dp(4), 0, dy >= 0 ? dy : AndroidUtilities.dp(1), colorProvider.getShadowColor());
        invalidateSelf();
    }

    /** The area the surface may cover this frame (what a real blur would sample behind). */
    public void setReservedBounds(int left, int top, int right, int bottom) {
        reserved.set(left, top, right, bottom);
    }

    public void clearReservedBounds() {
        reserved.setEmpty();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Padding insets every side. For example, bounds of 0 to 100 by 0 to 40 with padding 4
        // give a shape of 4 to 96 by 4 to 36. A padding of half the width or height or more leaves
        // an empty rect, and nothing is drawn.
        rect.set(b.left + padding, b.top + padding, b.right - padding, b.bottom - padding);
        if (rect.isEmpty()) return;
        path.rewind();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        int fillAlpha = fill.getAlpha();
        // Scales the fill's own alpha by the drawable alpha. For example, fill alpha 200 with
        // drawable alpha 128 gives 200*128/255 = 100 with integer division. Restoring it
        // afterwards stops repeated draws from compounding the scaling.
        fill.setAlpha(fillAlpha * alpha / 255);
        canvas.drawPath(path, fill);
        fill.setAlpha(fillAlpha);
        if (colorProvider == null) return;
        stroke.setStyle(Paint.Style.STROKE);
        float outline = colorProvider.getOutlineWidth();
        // The stroke is centred on the path, so half of it lies outside the shape. A width of zero
        // or less skips the outline.
        if (outline > 0) {
            stroke.setStrokeWidth(outline);
            stroke.setColor(colorProvider.getOutlineColor());
            // setColor has just reset the alpha from the colour, so the scaling starts from the
            // colour's own alpha on every draw.
            stroke.setAlpha(stroke.getAlpha() * alpha / 255);
            canvas.drawPath(path, stroke);
        }
        // The top stroke lights the upper half of the edge, the bottom stroke the lower half.
        for (int half = 0; half < 2; half++) {
            float width = half == 0 ? strokeTop : strokeBottom;
            if (width <= 0) continue;
            stroke.setStrokeWidth(width);
            stroke.setColor(half == 0 ? colorProvider.getStrokeColorTop() : colorProvider.getStrokeColorBottom());
            stroke.setAlpha(stroke.getAlpha() * alpha / 255);
            canvas.save();
            // Each half is clipped to its side of the centre line and widened outward by the
            // stroke width, so the outer half of the stroke is not cut. For example, with a rect
            // from y 10 to 50 and width 2, the top half is clipped to y 8 to 30 and the bottom
            // half to y 30 to 52.
            canvas.clipRect(rect.left - width, half == 0 ? rect.top - width : rect.centerY(), rect.right + width, half == 0 ? rect.centerY() : rect.bottom + width);
            canvas.drawPath(path, stroke);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the fill takes the filter. The outline and strokes keep their colours.
        fill.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the colours, because pixels outside the rounded
        // shape are left uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
