/*
 * The waveform of a voice bubble: a row of bars, the played ones in the outer colour. No waveform
 * is sent with the app's voice messages, so the bars are even.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SeekBarWaveform {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int innerColor, outerColor;
    private int width, height;
    private float progress;

    /** Colours of the bars not played yet and of the played ones. */
    public void setColors(int inner, int outer) {
        innerColor = inner;
        outerColor = outer;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void draw(Canvas canvas) {
        for (int x = 0; x + dp(2) <= width; x += dp(3)) {
            paint.setColor(x < width * progress ? outerColor : innerColor);
            canvas.drawRect(x, height / 2f - dp(2), x + dp(2), height / 2f + dp(2), paint);
        }
    }
}
