/*
 * Glittering dust: up to a fixed number of particles, each flying from where it was spawned with
 * a speed (px/s), rising by lift, or converging on a target, and fading out over its life (s)
 * after a delay. Colours come from tones; draw places every live particle at the current time.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import java.util.Random;

public class Stardust {

    public int[] tones = {0xffffffff};
    public float lift;

    private final int capacity;
    private final float[] data;
    private int count;
    private boolean dark;
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long epoch = SystemClock.uptimeMillis();
    /** Per particle: x, y, vx, vy, born, life, delay, converge (0/1), tx, ty. */
    private static final int F = 10;

    public Stardust(int capacity) {
        this.capacity = capacity;
        data = new float[capacity * F];
    }

    private void add(float x, float y, float vx, float vy, float life, float delay, boolean converge, float tx, float ty) {
        int i = (count < capacity ? count++ : random.nextInt(capacity)) * F;
        data[i] = x;
        data[i + 1] = y;
        data[i + 2] = vx;
        data[i + 3] = vy;
        data[i + 4] = (SystemClock.uptimeMillis() - epoch) / 1000f;
        data[i + 5] = life;
        data[i + 6] = delay;
        data[i + 7] = converge ? 1 : 0;
        data[i + 8] = tx;
        data[i + 9] = ty;
    }

    public void spawn(float x, float y, float vx, float vy, float life, float delay) {
        add(x, y, vx, vy, life, delay, false, 0, 0);
    }

    /** A particle that travels from (fx, fy) to (tx, ty) over its life. */
    public void spawnConverge(float fx, float fy, float tx, float ty, float life, float delay) {
        add(fx, fy, 0, 0, life, delay, true, tx, ty);
    }

    /** Draws the live particles at alpha (0..1) and drops the finished ones. */
    public void draw(Canvas canvas, float alpha) {
        float now = (SystemClock.uptimeMillis() - epoch) / 1000f;
        for (int p = 0; p < count; p++) {
            int i = p * F;
            float t = (now - data[i + 4] - data[i + 6]) / Math.max(0.001f, data[i + 5]);
            if (t >= 1) {
                System.arraycopy(data, (count - 1) * F, data, i, F);
                count--;
                p--;
                continue;
            }
            if (t < 0) {
                continue;
            }
            float age = t * data[i + 5], x, y;
            if (data[i + 7] == 1) {
                x = data[i] + (data[i + 8] - data[i]) * t;
                y = data[i + 1] + (data[i + 9] - data[i + 1]) * t;
            } else {
                x = data[i] + data[i + 2] * age;
                y = data[i + 1] + data[i + 3] * age - lift * t;
            }
            paint.setColor(tones[p % tones.length]);
            paint.setAlpha((int) (255 * alpha * (1 - t) * (dark ? 0.8f : 1f)));
            canvas.drawCircle(x, y, 1.5f * (1 - t * 0.5f) * org.telegram.messenger.AndroidUtilities.density, paint);
        }
    }

    public void clear() {
        count = 0;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    /** A random number in 0..1. */
    public float rand() {
        return random.nextFloat();
    }
}
