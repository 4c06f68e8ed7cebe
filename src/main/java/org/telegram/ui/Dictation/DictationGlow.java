/*
 * The dictation glow over the composer's field while it listens: a halo and a rim in the colours
 * DictationGlowConfig derives from the theme, swelling with the voice, glass light (GlassLight) on
 * them, a fitted hint while the field is still empty (FitHintText), and the dissolve of revised
 * words (DictationRebuild) around the field's own text. Also the colours of the glow: the night
 * tint of an accent and the particle tones of a theme.
 */
package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.CubicBezierInterpolator;

public final class DictationGlow {

    private final EditText field;
    private final FitHintText hint;
    private final DictationRebuild rebuild;
    private final AnimatedFloat shown;
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] colors = new int[7];
    private CharSequence hintText, fieldHint;
    private boolean active, night;
    private float level;

    public DictationGlow(EditText field) {
        this.field = field;
        hint = new FitHintText(field);
        rebuild = new DictationRebuild(field);
        shown = new AnimatedFloat(field, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
        shown.set(false);
        rim.setStyle(Paint.Style.STROKE);
    }

    /** Starts the glow (the hint stands in for the field's own while it is empty) or lets it fade. */
    public void setActive(boolean on, CharSequence hintText) {
        if (on && !active) {
            night = Color.luminance(Theme.getColor(Theme.key_windowBackgroundWhite)) < 0.5f;
            DictationGlowConfig.resolve(Theme.getColor(Theme.key_chat_messagePanelSend), Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4), colors);
            GlassLight.setLightColors(colors[5], colors[6]);
            fieldHint = field.getHint();
            field.setHint(null);
        } else if (!on && active) {
            field.setHint(fieldHint);
        }
        active = on;
        this.hintText = hintText;
        field.invalidate();
    }

    /** The voice's level, 0..1. */
    public void setLevel(float rms) {
        level = rms;
    }

    /** Makes the change of the text from start on, its old words dissolving into the new ones. */
    public void revise(int start, Runnable change) {
        Layout layout = field.getLayout();
        int oldLength = field.length() - start;
        boolean began = layout != null && rebuild.begin(layout.getPrimaryHorizontal(start) + layout.getLineTop(layout.getLineForOffset(start)) * 0.9f,
                layout.getWidth() + layout.getHeight() * 0.9f, night, colors[0]);
        change.run();
        if (began) {
            rebuild.afterReplace(DictationRebuild.durationFor(oldLength, field.length() - start));
        }
    }

    /** Draws the field's text (drawText, its own onDraw) with the glow; for the field's onDraw. */
    public void draw(Canvas canvas, Runnable drawText) {
        float alpha = shown.set(active);
        if (hint.isVisible() != (active && field.length() == 0)) {
            hint.setText(active && field.length() == 0 ? hintText : null, true);
        }
        if (alpha > 0) {
            int width = field.getWidth(), height = field.getHeight();
            float inset = AndroidUtilities.dp(3), radius = height / 2f - inset;
            canvas.save();
            canvas.translate(field.getScrollX(), field.getScrollY());
            halo.setShader(new LinearGradient(0, 0, width, 0, new int[]{colors[1], colors[0], colors[2]}, null, Shader.TileMode.CLAMP));
            halo.setAlpha((int) (alpha * 255 * Math.min(1f, (0.2f + level) * DictationGlowConfig.get(DictationGlowConfig.HALO_STRENGTH) / 2)));
            canvas.drawRoundRect(inset, inset, width - inset, height - inset, radius, radius, halo);
            rim.setColor(colors[4]);
            rim.setAlpha((int) (alpha * 255));
            rim.setStrokeWidth(AndroidUtilities.dp(1) * DictationGlowConfig.get(DictationGlowConfig.RIM_WIDTH));
            canvas.drawRoundRect(inset, inset, width - inset, height - inset, radius, radius, rim);
            GlassLight.drawReflection(canvas, inset, inset, width - inset, height - inset, radius, night, alpha, level);
            GlassLight.drawSpecularRim(canvas, inset, inset, width - inset, height - inset, radius, alpha);
            hint.shown();
            hint.draw(canvas, field.getCompoundPaddingLeft(), width - field.getCompoundPaddingRight(), height / 2f, field.getTextSize(),
                    field.getCurrentHintTextColor(), null, 255);
            canvas.restore();
        }
        Layout layout = field.getLayout();
        if (rebuild.isActive() && layout != null) {
            float x = field.getCompoundPaddingLeft(), y = field.getExtendedPaddingTop();
            int count = rebuild.beginNew(canvas, x, y, layout.getWidth(), layout.getHeight());
            drawText.run();
            rebuild.endNew(canvas, count, x, y, layout.getWidth(), layout.getHeight());
        } else {
            drawText.run();
        }
        if (active) {
            field.invalidate();
        }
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
