/*
 * A wobbling round blob around a centre: N points whose radii drift between minRadius and
 * maxRadius toward new random targets, faster and wider with the amplitude it is given.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

public class BlobDrawable {

    public static float FORM_BIG_MAX = 0.6f;
    public static float FORM_SMALL_MAX = 0.6f;
    public static float SCALE_BIG_MIN = 0.878f;
    public static float SCALE_SMALL_MIN = 0.926f;

    public float minRadius, maxRadius, amplitude;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int points;
    private final float[] radius, target, progress, speed;
    private final Path path = new Path();
    private final Random random = new Random();
    private float animateTo, animateSpeed;

    public BlobDrawable(int points, int color) {
        this.points = points;
        radius = new float[points];
        target = new float[points];
        progress = new float[points];
        speed = new float[points];
        paint.setColor(color);
    }

    /** New random shapes to move toward. */
    public void generateBlob() {
        for (int i = 0; i < points; i++) {
            radius[i] = minRadius + random.nextFloat() * (maxRadius - minRadius);
            next(i);
        }
    }

    private void next(int i) {
        target[i] = minRadius + random.nextFloat() * (maxRadius - minRadius);
        progress[i] = 0;
        speed[i] = 0.017f + 0.003f * random.nextFloat();
    }

    /** The amplitude (0..1) to move to; big blobs follow more slowly. */
    public void setValue(float value, boolean big) {
        animateTo = value;
        animateSpeed = (value - amplitude) / (big ? 300f : 200f);
    }

    public void updateAmplitude(long dt) {
        if (animateTo != amplitude) {
            amplitude += animateSpeed * dt;
            if (animateSpeed > 0 ? amplitude >= animateTo : amplitude <= animateTo) {
                amplitude = animateTo;
            }
        }
    }

    /** Moves each point toward its target by a step that grows with the amplitude. */
    public void update(float amplitude, float speedScale) {
        for (int i = 0; i < points; i++) {
            progress[i] += speed[i] * (0.4f + amplitude) * speedScale;
            if (progress[i] >= 1) {
                radius[i] = target[i];
                next(i);
            }
        }
    }

    public void draw(float cx, float cy, Canvas canvas, Paint paint) {
        path.rewind();
        for (int i = 0; i <= points; i++) {
            int j = i % points;
            float r = radius[j] + (target[j] - radius[j]) * progress[j];
            double a = 2 * Math.PI * j / points;
            float x = cx + (float) Math.cos(a) * r, y = cy + (float) Math.sin(a) * r;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
