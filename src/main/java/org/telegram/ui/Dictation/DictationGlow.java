/*
 * Colours of the dictation glow: the night tint of an accent and the particle tones of a theme.
 */
package org.telegram.ui.Dictation;

import android.graphics.Color;

public final class DictationGlow {

    private DictationGlow() {
    }

    /** The accent darkened and slightly desaturated for a dark background. */
    public static int nightTint(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] *= 0.85f;
        hsv[2] *= 0.75f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The particle tones of the light or dark theme. */
    public static int[] themeTones(boolean dark) {
        return dark ? new int[]{0xff8ab4ff, 0xffc39bff, 0xff7fe0d0} : new int[]{0xff2f7cf6, 0xff8a4dff, 0xff13a89e};
    }
}
