/*
 * Stand-in for androidx.core's ColorUtils (androidx is not served here): the colour blending the app calls.
 */
package androidx.core.graphics;

import android.graphics.Color;

/**
 * Stands in for androidx.core's ColorUtils (the library is not served here): the colour helpers
 * the app calls, with the same arithmetic as androidx.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** Each ARGB channel mixed as color1 * (1 - ratio) + color2 * ratio. */
    public static int blendARGB(int color1, int color2, float ratio) {
        float inverseRatio = 1 - ratio;
        float a = Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio;
        float r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio;
        float g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio;
        float b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio;
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    /** The colour with its alpha replaced (0..255). */
    public static int setAlphaComponent(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
