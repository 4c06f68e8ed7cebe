/*
 * A text field that draws its text shifted vertically (an animated offset), which the effects
 * drawn over the text follow.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EditText;

public class EditTextEffects extends EditText {

    private float offsetY;

    public EditTextEffects(Context context) {
        super(context);
    }

    public void setOffsetY(float offset) {
        offsetY = offset;
        invalidate();
    }

    public float getOffsetY() {
        return offsetY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0, offsetY);
        super.onDraw(canvas);
        canvas.restore();
    }
}
