/*
 * Paints two light effects on rounded glass rectangles from static, shared paint objects: a tinted
 * vertical reflection and a thin gradient rim. Both methods reset the shared matrix and rect
 * before drawing, so each call overwrites what the previous one set. The reflection's tint follows
 * a sine of uptime rounded to one of 49 steps, and each step's color filter is built once per day
 * or night and cached until setLightColors changes the day colors.
 */
package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;

/**
 * Shared light painter for the glass surfaces: a reflection gradient tinted by a slowly
 * cycling color, and a specular rim. The cycle phase comes from uptimeMillis and is
 * quantized to {@link #STEPS} steps so the tinting color filters can be cached.
 */
final class GlassLight {

    /**
     * borderStep yields 0 to STEPS inclusive, hence STEPS + 1 cache slots per row.
     */
    private static final int STEPS = 48;

    private static final Paint reflect = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both gradients span 0 to 1 vertically and are fitted to each rectangle through the local
     * matrix.
     */
    private static final LinearGradient up = new LinearGradient(0, 0, 0, 1, 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);
    private static final LinearGradient rimGradient = new LinearGradient(0, 0, 0, 1,
            new int[]{0xd9ffffff, 0x33ffffff, 0x0dffffff, 0x26ffffff},
            new float[]{0f, 0.4f, 0.75f, 1f},
            Shader.TileMode.CLAMP);
    private static final Matrix matrix = new Matrix();
    private static final RectF rect = new RectF();
    private static int lightA = 0xff00a9b4;
    private static int lightB = 0xff1e8ee6;
    // Night entries are tinted through DictationGlow.nightTint.
    private static final ColorFilter[][] filters = new ColorFilter[2][STEPS + 1]; // [day/night][band step]

    static {
        reflect.setShader(up);
        rim.setShader(rimGradient);
        rim.setStyle(Paint.Style.STROKE);
    }

    private GlassLight() {
    }

    /** Replace the day light colors; cached day filters are cleared when they change. */
    static void setLightColors(int a, int b) {
        if (lightA == a && lightB == b) {
            return;
        }
        lightA = a;
        lightB = b;
        // Only the day row depends on lightA and lightB; night colors are fixed, so that row stays
        // cached.
        Arrays.fill(filters[0], null);
    }

    /** The current quantized band step. */
    private static int borderStep() {
        double time = SystemClock.uptimeMillis() / 1000.0;
        // The sine has a period of 2π / 0.9, about 7 seconds, and band runs from 0 to 1. Example:
        // band 0.5 gives step 24, an even blend of the two colors.
        double phase = time * 0.9 + 1.3;
        float band = 0.5f + 0.5f * (float) Math.sin(phase);
        return Math.round(band * STEPS);
    }

    private static ColorFilter filter(boolean night) {
        int step = borderStep();
        ColorFilter filter = filters[night ? 1 : 0][step];
        if (filter == null) {
            float band = step / (float) STEPS;
            int color = night
                    ? DictationGlow.nightTint(ColorUtils.blendARGB(0xff1f6bff, 0xff8e5bff, band))
                    : ColorUtils.blendARGB(lightA, lightB, band);
            // SRC_IN replaces the gradient's white with the tint color while keeping the
            // gradient's alpha.
            filter = filters[night ? 1 : 0][step] = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return filter;
    }

    /** Tinted vertical gradient over the lower part of the rounded rect. */
    static void drawReflection(Canvas canvas, float x, float y, float right, float bottom, float radius,
                               boolean night, float motion, float energy) {
        if (motion <= 0.01f) {
            return;
        }
        reflect.setColorFilter(filter(night));
        // The unit gradient is stretched over 65% of the height and moved down by 35%, so with
        // CLAMP it is clear down to that point and fully lit at the bottom.
        matrix.setScale(1f, (bottom - y) * 0.65f);
        matrix.postTranslate(0f, y + (bottom - y) * 0.35f);
        up.setLocalMatrix(matrix);
        float amount = night ? 0.26f : 0.20f;
        // Example: day, energy 1 and motion 1 give min(1, 0.31) × 255 ≈ 79; energy can't push the
        // factor past 1.
        reflect.setAlpha((int) (motion * 255 * Math.min(1f, amount + energy * 0.11f)));
        rect.set(x, y, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, reflect);
    }

    /**
     * Thin gradient stroke along the edge of the rounded rect.
     */
    static void drawSpecularRim(Canvas canvas, float x, float y, float right, float bottom, float radius, float motion) {
        if (motion <= 0.01f) {
            return;
        }
        matrix.setScale(1f, bottom - y);
        matrix.postTranslate(0f, y);
        rimGradient.setLocalMatrix(matrix);
        // The stroke is at least one pixel even where 0.75 dp is less.
        rim.setStrokeWidth(Math.max(1f, AndroidUtilities.dpf2(0.75f)));
        rim.setAlpha((int) (motion * 255));
        float stroke = AndroidUtilities.dpf2(0.4f);
        // The rect and radius are inset by 0.4 dp, slightly more than half the stroke, so the rim
        // sits just inside the edge.
        rect.set(x + stroke, y + stroke, right - stroke, bottom - stroke);
        canvas.drawRoundRect(rect, radius - stroke, radius - stroke, rim);
    }
}
