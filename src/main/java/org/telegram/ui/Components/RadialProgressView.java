/*
 * An endless spinner: an arc that turns while the view is shown.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

public class RadialProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int size = AndroidUtilities.dp(40);

    public RadialProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(3));
        paint.setColor(0xff527da3);
    }

    public void setSize(int value) {
        size = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = (getWidth() - size) / 2f, y = (getHeight() - size) / 2f;
        rect.set(x, y, x + size, y + size);
        canvas.drawArc(rect, (SystemClock.uptimeMillis() / 3f) % 360, 270, false, paint);
        postInvalidateDelayed(16);
    }
}
