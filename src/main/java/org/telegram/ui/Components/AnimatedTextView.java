/*
 * Holder of AnimatedTextDrawable: a one-line text drawable that cross-fades (with a small slide)
 * from its old text to a new one.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;

/**
 * This is a holder only; the private constructor means it is never instantiated.
 */
public class AnimatedTextView {

    private AnimatedTextView() {
    }

    /**
     * While a change animates, both texts are drawn in one frame: the new one fading in and the
     * old one fading out.
     */
    public static class AnimatedTextDrawable extends Drawable {

        private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        /** Draws the text from the right edge of the bounds in an RTL layout unless set. */
        public boolean ignoreRTL;
        /**
         * text is never null because setText maps null to "". oldText being null means no
         * animation is running. pendingText holds at most one queued value.
         */
        private CharSequence text = "", oldText, pendingText;
        private boolean allowCancel = true;
        /**
         * When positive, this width measured from bounds.left replaces bounds.right as the RTL
         * right edge, but never beyond bounds.right.
         */
        private int overrideFullWidth;
        /**
         * This is a fraction of the text size; at size 20, 0.3 gives a 6 px slide.
         */
        private float moveAmplitude = 0.3f;
        private long delay, duration = 320, started;
        private TimeInterpolator interpolator = CubicBezierInterpolator.EASE_OUT_QUINT;
        private int alpha = 255;

        public AnimatedTextDrawable() {
        }

        public AnimatedTextDrawable(boolean splitByWords, boolean preserveIndex, boolean startFromEnd, boolean allowCancel, boolean ignoreRTL) {
            this.allowCancel = allowCancel;
            this.ignoreRTL = ignoreRTL;
        }

        /** Whether a new text may replace one still animating in (otherwise the old one finishes first). */
        public void setAllowCancel(boolean allowCancel) {
            this.allowCancel = allowCancel;
        }

        public void setOverrideFullWidth(int width) {
            overrideFullWidth = width;
        }

        public void setAnimationProperties(float moveAmplitude, long delay, long duration, TimeInterpolator interpolator) {
            this.moveAmplitude = moveAmplitude;
            this.delay = delay;
            this.duration = duration;
            this.interpolator = interpolator;
        }

        public void setText(CharSequence value, boolean animated) {
            value = value == null ? "" : value;
            // Texts are compared as plain strings, so a change in spans alone is ignored. A match
            // also drops any queued text, which cancels a pending change back to the current text.
            if (value.toString().equals(text.toString())) {
                pendingText = null;
                return;
            }
            // Only the latest value waits; an earlier queued one is overwritten. draw starts it
            // once the running animation ends.
            if (animated && !allowCancel && progress() < 1) {
                pendingText = value;
                return;
            }
            pendingText = null;
            // An animated change fades from the current text. A non-animated one clears oldText,
            // so the next draw shows the new text at full alpha.
            if (animated && (allowCancel || progress() >= 1)) {
                oldText = text;
                started = SystemClock.elapsedRealtime();
            } else {
                oldText = null;
            }
            text = value;
            invalidateSelf();
        }

        /**
         * With no old text, progress is 1. Otherwise the clamp holds t at 0 during the delay.
         * Example: delay 0, duration 320 and 160 ms elapsed give t = 0.5 before interpolation.
         */
        private float progress() {
            if (oldText == null) {
                return 1;
            }
            float t = Math.max(0, Math.min(1, (SystemClock.elapsedRealtime() - started - delay) / (float) duration));
            return interpolator.getInterpolation(t);
        }

        public float getTextSize() {
            return paint.getTextSize();
        }

        public void setTextSize(float size) {
            paint.setTextSize(size);
        }

        public void setTextColor(int color) {
            paint.setColor(color);
        }

        public void setTypeface(Typeface typeface) {
            paint.setTypeface(typeface);
        }

        public TextPaint getPaint() {
            return paint;
        }

        /** The width of the text now shown (between the old and new width while animating). */
        public float getCurrentWidth() {
            float now = paint.measureText(text.toString());
            // Example: old width 40, new width 100 and progress 0.5 give 70.
            return oldText == null ? now : paint.measureText(oldText.toString()) + (now - paint.measureText(oldText.toString())) * progress();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float p = progress();
            // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically on the bounds.
            float y = b.centerY() - (paint.ascent() + paint.descent()) / 2, shift = paint.getTextSize() * moveAmplitude;
            boolean rtl = !ignoreRTL && org.telegram.messenger.LocaleController.isRTL;
            // The new text rises from y + shift to y as its alpha grows. The old text rises from y
            // to y - shift as it fades.
            drawLine(canvas, text, b, rtl, y + shift * (1 - p), (int) (alpha * p));
            if (oldText != null && p < 1) {
                drawLine(canvas, oldText, b, rtl, y - shift * p, (int) (alpha * (1 - p)));
                // Requesting another frame keeps the animation running until progress reaches 1.
                invalidateSelf();
            } else {
                // Once finished, the old text is dropped and any queued text starts its own
                // animated change.
                oldText = null;
                if (pendingText != null) {
                    CharSequence next = pendingText;
                    pendingText = null;
                    setText(next, true);
                }
            }
        }

        private void drawLine(Canvas canvas, CharSequence line, Rect b, boolean rtl, float y, int lineAlpha) {
            String s = line.toString();
            // In LTR the text starts at bounds.left; in RTL it ends at the (possibly overridden)
            // right edge.
            float width = paint.measureText(s), right = overrideFullWidth > 0 ? b.left + overrideFullWidth : b.right;
            paint.setAlpha(lineAlpha);
            canvas.drawText(s, rtl ? Math.min(right, b.right) - width : b.left, y, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // The alpha is kept here rather than on the paint, because drawLine overwrites the
            // paint's alpha for each line, scaled by progress.
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
