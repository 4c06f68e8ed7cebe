/*
 * Static helpers that build decorations in code, choosing between two hard-coded color sets by the
 * love flag. ornamentDivider and signatureFooter return new views for the caller to add. polishRow
 * and frameHero instead change an existing view's foreground or background, and they swallow any
 * Throwable, leaving the view unchanged on failure. No state is kept between calls.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/**
 * Decoration factory for the gold and love palettes.  Everything is built
 * in code without drawable assets.
 * <p>
 * Every helper tints by a {@code love} flag selecting the palette.
 */
public class LuxGramLuxDecor {

    /**
     * Divider row with a small ✦ or ♥ ornament centered between
     * two short hairline fades.
     */
    public static View ornamentDivider(Context context, boolean love) {
        // Lays out a horizontal row of a 44 dp fade, the glyph, then a mirrored 44 dp fade, with
        // 24 dp side padding.
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(
                AndroidUtilities.dp(24),
                AndroidUtilities.dp(6),
                AndroidUtilities.dp(24),
                AndroidUtilities.dp(6)
        );

        // ARGB values whose 0x59 alpha makes the hairlines mostly translucent; the ornament glyph
        // is opaque.
        int line = love ? 0x59F06A82 : 0x59F4D27A;
        int ornament = love ? 0xFFFFA4B5 : 0xFFFFE6A0;

        View leftFade = new View(context);
        // Runs from transparent to the line color so the fade brightens toward the glyph; the
        // right fade reverses the stops.
        GradientDrawable leftGrad = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00000000, line}
        );
        leftFade.setBackgroundDrawable(leftGrad);
        wrap.addView(leftFade, new LinearLayout.LayoutParams(AndroidUtilities.dp(44), AndroidUtilities.dp(1)));

        TextView mark = new TextView(context);
        mark.setText(love ? "♥" : "✦");
        mark.setTextColor(ornament);
        mark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mark.setGravity(Gravity.CENTER);
        mark.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        wrap.addView(mark, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View rightFade = new View(context);
        GradientDrawable rightGrad = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{line, 0x00000000}
        );
        rightFade.setBackgroundDrawable(rightGrad);
        wrap.addView(rightFade, new LinearLayout.LayoutParams(AndroidUtilities.dp(44), AndroidUtilities.dp(1)));

        return wrap;
    }

    /**
     * Adds a rounded ripple foreground tinted by the active palette.
     * Any error (e.g. setForeground being unavailable) is ignored.
     */
    public static void polishRow(View row, boolean love) {
        // Both ripple colors use low alpha (0x30 or 0x2A) so the press highlight stays faint.
        int rippleColor = love ? 0x30E63B52 : 0x2AF5B90D;
        try {
            // Used as the ripple mask, so only its rounded 17 dp shape matters, not its white
            // fill. Content is null, so nothing is drawn at rest.
            GradientDrawable any = new GradientDrawable();
            any.setCornerRadius(AndroidUtilities.dp(17));
            any.setColor(0xFFFFFFFF);
            RippleDrawable rd = new RippleDrawable(
                    ColorStateList.valueOf(rippleColor),
                    null,
                    any
            );
            // View.setForeground is available from API 23; on older platforms the catch leaves the
            // row unchanged.
            row.setForeground(rd);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a footer "signature band": centered, letter-spaced text
     * in a translucent accent color.
     */
    public static View signatureFooter(Context context, boolean love) {
        TextView tv = new TextView(context);
        tv.setText(love
                ? "♥ ─── LUXGRAM · LOVE EDITION ─── ♥"
                : "✦ ─── LUXGRAM · GOLD EDITION ─── ✦");
        // The 0x8C alpha makes the text partly translucent.
        tv.setTextColor(love ? 0x8CF06A82 : 0x8CF4D27A);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tv.setGravity(Gravity.CENTER);
        // Spacing is in ems, so 0.08 adds 8% of the text size between letters.
        tv.setLetterSpacing(0.08f);
        tv.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(18), AndroidUtilities.dp(20), AndroidUtilities.dp(6));
        return tv;
    }

    /**
     * Overlays a 1dp accent stroke, 4dp outside the inset existing
     * background.  Does nothing if the view has no background.
     */
    public static void frameHero(View card, boolean love) {
        try {
            // The transparent fill makes only the 1 dp stroke visible over the existing
            // background.
            GradientDrawable base = new GradientDrawable();
            base.setCornerRadius(AndroidUtilities.dp(28));
            base.setStroke(AndroidUtilities.dp(1), love ? 0x40E63B52 : 0x40F5B90D);
            base.setColor(0x00000000);
            Drawable bg = card.getBackground();
            if (bg != null) {
                LayerDrawable ld = new LayerDrawable(
                        new Drawable[]{bg, base}
                );
                // Insets pull layer 0, the original background, 4 dp inside the card bounds on every
                // side, so the stroke at the bounds encloses the original background.
                ld.setLayerInset(0, AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
                card.setBackgroundDrawable(ld);
            }
        } catch (Throwable ignored) {
        }
    }
}
