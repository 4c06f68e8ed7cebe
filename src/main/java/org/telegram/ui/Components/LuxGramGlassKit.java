/*
 * Supplies static builders for the shared panel backgrounds, ripples, dividers and header and hint
 * text views used by themed screens. Each builder reads the current theme mode and accent when
 * called, so a drawable or view keeps the look it was created with and must be rebuilt after the
 * mode changes.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LuxGramThemeInstaller;

/**
 * Shared glass-style drawables and text views for LuxGram screens,
 * tinted by the current theme mode.
 */
public final class LuxGramGlassKit {

    public static final int ROW_TITLE = 0xfff1eada;
    public static final int GOLD_HINT = 0x8fc7ba93;
    public static final int LOVE_HINT = 0x8fd8a8b4;

    private LuxGramGlassKit() {}

    /**
     * Asks the theme installer every time, so results follow the mode at the moment of each call.
     */
    public static boolean love() {
        return LuxGramThemeInstaller.isLoveMode();
    }

    public static int accent() {
        return LuxGramThemeInstaller.accentColor();
    }

    public static int hint() {
        return love() ? LOVE_HINT : GOLD_HINT;
    }

    /**
     * Three stops with matching first and last colours, so the page is the same tone at top and
     * bottom and different in the middle.
     */
    public static GradientDrawable pageGradient() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, love() ? new int[] {
                0xff0e070b, 0xff1c0d13, 0xff0e070b}
                : new int[] {0xff0b0a07, 0xff191409, 0xff0b0a07});
        return gradient;
    }

    /**
     * Same fill for both modes; only the 1 dp stroke colour depends on love mode.
     */
    public static GradientDrawable panel(Context context, float dpRadius) {
        GradientDrawable panel = new GradientDrawable();
        panel.setCornerRadius(AndroidUtilities.dp(dpRadius));
        panel.setColor(0x12ffffff);
        panel.setStroke(AndroidUtilities.dp(1), love() ? 0x30f06a82 : 0x2ef4d27a);
        return panel;
    }

    /**
     * Like panel but with a fixed 24 dp radius and a stronger stroke.
     */
    public static GradientDrawable heroPanel(Context context) {
        GradientDrawable panel = new GradientDrawable();
        panel.setCornerRadius(AndroidUtilities.dp(24));
        panel.setColor(0x16ffffff);
        panel.setStroke(AndroidUtilities.dp(1), love() ? 0x4df06a82 : 0x4df4d27a);
        return panel;
    }

    public static Drawable rowRipple() {
        try {
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(AndroidUtilities.dp(12));
            mask.setColor(0xffffffff);
            // The white mask confines the ripple to a 12 dp rounded rectangle, and the null
            // content means nothing is drawn at rest.
            return new RippleDrawable(ColorStateList.valueOf(0x24ffffff), null, mask);
        } catch (Throwable t) {
            // Any failure while building yields null, so callers must accept a row with no ripple.
            return null;
        }
    }

    public static void applyDividers(LinearLayout layout) {
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // Dividers appear only between children and are inset 16 dp on each side.
        layout.setDividerDrawable(new InsetDrawable(new ColorDrawable(
                0x12ffffff), AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0));
    }

    public static TextView header(Context context, String text, int top) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tv.setTypeface(AndroidUtilities.bold());
        tv.setLetterSpacing(0.04f);
        tv.setTextColor(accent());
        tv.setText("❖  " + text);
        // A top of zero or less falls back to 24 dp; top is in dp, not pixels.
        tv.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(top > 0 ? top : 24), AndroidUtilities.dp(21), AndroidUtilities.dp(3));
        return tv;
    }

    public static TextView hint(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
        tv.setTextColor(hint());
        tv.setLineSpacing(AndroidUtilities.dp(2), 1f);
        tv.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        // Null text shows as an empty string instead of being passed to setText.
        tv.setText(text == null ? "" : text);
        return tv;
    }
}
