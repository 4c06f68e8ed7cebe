/*
 * Swaps the message-status check drawables held in Theme's static fields for code-drawn ones, and
 * can swap the originals back. applyTheme reads the icon mode and either calls restoreStock or
 * builds new drawables through make. The chat and dialog-list originals are captured once each
 * into static fields, and each group is guarded by its own flag. Those flags are cleared only by
 * restoreStock. The Lux drawables share one base class that keeps a paint and a stored alpha and
 * takes its intrinsic size from the replaced drawable; the dollar and heart subclasses each draw
 * one shape scaled to their bounds.
 */
package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.StatusDrawable;

// Replaces the stock message-status check icons (dialog list + open chat)
// with icons drawn in code.
//
// 0 = stock icons restored
// 1 = heart
// any other value = dollar sign
public class LuxGramStatusIcons {

    /**
     * Status kinds passed to make; only KIND_HALF changes the drawn shape, and only for the heart.
     */
    private static final int KIND_SENT = 0;
    private static final int KIND_READ = 1;
    private static final int KIND_HALF = 2;

    /**
     * Originals taken from Theme the first time they are replaced, so restoreStock can put them
     * back after any number of mode changes.
     */
    private static Drawable stockChatCheck, stockChatCheckSelected, stockChatCheckRead,
            stockChatCheckReadSelected, stockChatHalfCheck, stockChatHalfCheckSelected,
            stockMediaCheck, stockMediaHalfCheck, stockStickerCheck, stockStickerHalfCheck;
    private static Drawable stockDialogsCheck, stockDialogsCheckRead, stockDialogsHalfCheck;
    /**
     * Set once a group has been captured and cleared only by restoreStock. While set, Theme's
     * fields may hold Lux drawables, so recapturing would save those as the stock icons.
     */
    private static boolean chatStocked, dialogsStocked;

    /**
     * Every non-zero call builds fresh drawables and overwrites the Theme fields, even when the
     * mode is unchanged. Switching from heart to dollar therefore needs no restore first, because
     * the saved originals are reused as size references.
     */
    public static void applyTheme() {
        try {
            int mode = LuxGramLuxTexts.iconMode();
            if (mode == 0) {
                restoreStock();
                return;
            }
            boolean isHeart = mode == 1;

            // Capture happens only when the chat drawables exist. If they are still null, this
            // group is left unchanged for this call, and a later call can capture and replace it.
            if (!chatStocked && Theme.chat_msgOutCheckDrawable != null) {
                stockChatCheck = Theme.chat_msgOutCheckDrawable;
                stockChatCheckSelected = Theme.chat_msgOutCheckSelectedDrawable;
                stockChatCheckRead = Theme.chat_msgOutCheckReadDrawable;
                stockChatCheckReadSelected = Theme.chat_msgOutCheckReadSelectedDrawable;
                stockChatHalfCheck = Theme.chat_msgOutHalfCheckDrawable;
                stockChatHalfCheckSelected = Theme.chat_msgOutHalfCheckSelectedDrawable;
                stockMediaCheck = Theme.chat_msgMediaCheckDrawable;
                stockMediaHalfCheck = Theme.chat_msgMediaHalfCheckDrawable;
                stockStickerCheck = Theme.chat_msgStickerCheckDrawable;
                stockStickerHalfCheck = Theme.chat_msgStickerHalfCheckDrawable;
                chatStocked = true;
            }
            // For each slot, the Theme field is assigned, registered under its name with a color
            // key, and then tinted by that key. restoreStock repeats the same name and key pairs
            // so the stock drawables are re-registered under the same names. Half checks take the
            // read color keys. The two media drawables are only tinted, never registered.
            if (chatStocked) {
                Drawable d;
                d = make(isHeart, stockChatCheck, KIND_SENT); Theme.chat_msgOutCheckDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgOutCheck", d, Theme.key_chat_outSentCheck);
                Theme.setDrawableColorByKey(d, Theme.key_chat_outSentCheck);
                d = make(isHeart, stockChatCheckSelected, KIND_SENT); Theme.chat_msgOutCheckSelectedDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgOutCheckSelected", d, Theme.key_chat_outSentCheckSelected);
                Theme.setDrawableColorByKey(d, Theme.key_chat_outSentCheckSelected);
                d = make(isHeart, stockChatCheckRead, KIND_READ); Theme.chat_msgOutCheckReadDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgOutCheckRead", d, Theme.key_chat_outSentCheckRead);
                Theme.setDrawableColorByKey(d, Theme.key_chat_outSentCheckRead);
                d = make(isHeart, stockChatCheckReadSelected, KIND_READ); Theme.chat_msgOutCheckReadSelectedDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgOutCheckReadSelected", d, Theme.key_chat_outSentCheckReadSelected);
                Theme.setDrawableColorByKey(d, Theme.key_chat_outSentCheckReadSelected);
                d = make(isHeart, stockChatHalfCheck, KIND_HALF); Theme.chat_msgOutHalfCheckDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgOutHalfCheck", d, Theme.key_chat_outSentCheckRead);
                Theme.setDrawableColorByKey(d, Theme.key_chat_outSentCheckRead);
                d = make(isHeart, stockChatHalfCheckSelected, KIND_HALF); Theme.chat_msgOutHalfCheckSelectedDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgOutHalfCheckSelected", d, Theme.key_chat_outSentCheckReadSelected);
                Theme.setDrawableColorByKey(d, Theme.key_chat_outSentCheckReadSelected);
                d = make(isHeart, stockMediaCheck, KIND_SENT); Theme.chat_msgMediaCheckDrawable = d;
                Theme.setDrawableColorByKey(d, Theme.key_chat_mediaSentCheck);
                d = make(isHeart, stockMediaHalfCheck, KIND_HALF); Theme.chat_msgMediaHalfCheckDrawable = d;
                Theme.setDrawableColorByKey(d, Theme.key_chat_mediaSentCheck);
                d = make(isHeart, stockStickerCheck, KIND_SENT); Theme.chat_msgStickerCheckDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgStickerCheck", d, Theme.key_chat_serviceText);
                Theme.setDrawableColorByKey(d, Theme.key_chat_serviceText);
                d = make(isHeart, stockStickerHalfCheck, KIND_HALF); Theme.chat_msgStickerHalfCheckDrawable = d;
                Theme.luxRegisterChatDrawable("drawableMsgStickerHalfCheck", d, Theme.key_chat_serviceText);
                Theme.setDrawableColorByKey(d, Theme.key_chat_serviceText);
            }

            // The dialog-list group is captured and replaced independently of the chat group, so
            // one group can be Lux while the other is still untouched.
            if (!dialogsStocked && Theme.dialogs_checkDrawable != null) {
                stockDialogsCheck = Theme.dialogs_checkDrawable;
                stockDialogsCheckRead = Theme.dialogs_checkReadDrawable;
                stockDialogsHalfCheck = Theme.dialogs_halfCheckDrawable;
                dialogsStocked = true;
            }
            if (dialogsStocked) {
                Drawable d;
                d = make(isHeart, stockDialogsCheck, KIND_SENT); Theme.dialogs_checkDrawable = d;
                Theme.setDrawableColorByKey(d, Theme.key_chats_sentCheck);
                d = make(isHeart, stockDialogsCheckRead, KIND_READ); Theme.dialogs_checkReadDrawable = d;
                Theme.setDrawableColorByKey(d, Theme.key_chats_sentReadCheck);
                d = make(isHeart, stockDialogsHalfCheck, KIND_HALF); Theme.dialogs_halfCheckDrawable = d;
                Theme.setDrawableColorByKey(d, Theme.key_chats_sentReadCheck);
            }
        } catch (Throwable e) {
            // A failure part way leaves every assignment made before it in place, so some slots
            // may be Lux drawables and others stock.
            FileLog.e(e);
        }
    }

    /**
     * The dollar variant ignores kind, so sent, read and half checks draw the same "$". They
     * differ only by the color key applyTheme tints them with.
     */
    private static Drawable make(boolean isHeart, Drawable ref, int kind) {
        return isHeart ? new HeartDrawable(ref, kind == KIND_HALF)
                : new DollarDrawable(ref);
    }

    private static void restoreStock() {
        // Nothing was ever replaced, so the Theme fields already hold the stock drawables.
        if (!chatStocked && !dialogsStocked) {
            return;
        }
        // Re-tinting after restoring reapplies the current theme colors to the original drawables.
        // Clearing the flag makes the next non-zero applyTheme capture again from the now-stock
        // fields.
        if (chatStocked) {
            Theme.chat_msgOutCheckDrawable = stockChatCheck;
            Theme.chat_msgOutCheckSelectedDrawable = stockChatCheckSelected;
            Theme.chat_msgOutCheckReadDrawable = stockChatCheckRead;
            Theme.chat_msgOutCheckReadSelectedDrawable = stockChatCheckReadSelected;
            Theme.chat_msgOutHalfCheckDrawable = stockChatHalfCheck;
            Theme.chat_msgOutHalfCheckSelectedDrawable = stockChatHalfCheckSelected;
            Theme.chat_msgMediaCheckDrawable = stockMediaCheck;
            Theme.chat_msgMediaHalfCheckDrawable = stockMediaHalfCheck;
            Theme.chat_msgStickerCheckDrawable = stockStickerCheck;
            Theme.chat_msgStickerHalfCheckDrawable = stockStickerHalfCheck;
            Theme.luxRegisterChatDrawable("drawableMsgOutCheck", stockChatCheck, Theme.key_chat_outSentCheck);
            Theme.luxRegisterChatDrawable("drawableMsgOutCheckSelected", stockChatCheckSelected, Theme.key_chat_outSentCheckSelected);
            Theme.luxRegisterChatDrawable("drawableMsgOutCheckRead", stockChatCheckRead, Theme.key_chat_outSentCheckRead);
            Theme.luxRegisterChatDrawable("drawableMsgOutCheckReadSelected", stockChatCheckReadSelected, Theme.key_chat_outSentCheckReadSelected);
            Theme.luxRegisterChatDrawable("drawableMsgOutHalfCheck", stockChatHalfCheck, Theme.key_chat_outSentCheckRead);
            Theme.luxRegisterChatDrawable("drawableMsgOutHalfCheckSelected", stockChatHalfCheckSelected, Theme.key_chat_outSentCheckReadSelected);
            Theme.luxRegisterChatDrawable("drawableMsgStickerCheck", stockStickerCheck, Theme.key_chat_serviceText);
            Theme.luxRegisterChatDrawable("drawableMsgStickerHalfCheck", stockStickerHalfCheck, Theme.key_chat_serviceText);
            Theme.setDrawableColorByKey(stockChatCheck, Theme.key_chat_outSentCheck);
            Theme.setDrawableColorByKey(stockChatCheckSelected, Theme.key_chat_outSentCheckSelected);
            Theme.setDrawableColorByKey(stockChatCheckRead, Theme.key_chat_outSentCheckRead);
            Theme.setDrawableColorByKey(stockChatCheckReadSelected, Theme.key_chat_outSentCheckReadSelected);
            Theme.setDrawableColorByKey(stockChatHalfCheck, Theme.key_chat_outSentCheckRead);
            Theme.setDrawableColorByKey(stockChatHalfCheckSelected, Theme.key_chat_outSentCheckReadSelected);
            Theme.setDrawableColorByKey(stockMediaCheck, Theme.key_chat_mediaSentCheck);
            Theme.setDrawableColorByKey(stockMediaHalfCheck, Theme.key_chat_mediaSentCheck);
            Theme.setDrawableColorByKey(stockStickerCheck, Theme.key_chat_serviceText);
            Theme.setDrawableColorByKey(stockStickerHalfCheck, Theme.key_chat_serviceText);
            chatStocked = false;
        }
        if (dialogsStocked) {
            Theme.dialogs_checkDrawable = stockDialogsCheck;
            Theme.dialogs_checkReadDrawable = stockDialogsCheckRead;
            Theme.dialogs_halfCheckDrawable = stockDialogsHalfCheck;
            Theme.setDrawableColorByKey(stockDialogsCheck, Theme.key_chats_sentCheck);
            Theme.setDrawableColorByKey(stockDialogsCheckRead, Theme.key_chats_sentReadCheck);
            Theme.setDrawableColorByKey(stockDialogsHalfCheck, Theme.key_chats_sentReadCheck);
            dialogsStocked = false;
        }
    }

    // Shared base: draws with a single paint whose color and color filter follow
    // setColor / setColorFilter; sizes itself from the stock drawable it replaces.
    abstract static class LuxStatusDrawable extends StatusDrawable {
        /**
         * Shared by setColor, setColorFilter and draw.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Drawable ref;
        /**
         * Kept apart from the paint because Paint.setColor also replaces the paint's alpha with
         * the color's alpha. draw therefore reapplies this value each time.
         */
        private int alpha = 255;
        /**
         * Alpha of the last color passed to setColor, combined with the stored alpha in draw.
         */
        int colorAlpha = 255;

        LuxStatusDrawable(Drawable ref) {
            this.ref = ref;
        }

        /**
         * These icons are static, so the chat flag and the animation calls have nothing to drive.
         */
        @Override
        public void setIsChat(boolean isChat) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void setColor(int color) {
            paint.setColor(color);
            colorAlpha = color >>> 24;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public void setAlpha(int value) {
            // Redraws only on a real change, so repeated calls with the same alpha cost nothing.
            if (alpha != value) {
                alpha = value;
                invalidateSelf();
            }
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // Uses the replaced drawable's size so layouts that measure the icon keep their
            // spacing. It falls back to 17x13 dp when there is no reference or it reports no size.
            return ref != null && ref.getIntrinsicWidth() > 0 ? ref.getIntrinsicWidth()
                    : AndroidUtilities.dp(17);
        }

        @Override
        public int getIntrinsicHeight() {
            return ref != null && ref.getIntrinsicHeight() > 0 ? ref.getIntrinsicHeight()
                    : AndroidUtilities.dp(13);
        }
    }

    static class DollarDrawable extends LuxStatusDrawable {

        DollarDrawable(Drawable ref) {
            super(ref);
        }

        private float textSize() {
            int h = ref != null && ref.getIntrinsicHeight() > 0 ? ref.getIntrinsicHeight() : AndroidUtilities.dp(13);
            return h * 0.8f;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // An empty rectangle would give a zero text size or a degenerate path.
            if (b.isEmpty()) return;
            // The size follows the bounds, not the intrinsic size. For bounds 13 px tall the text
            // is 10.4 px.
            paint.setTextSize(b.height() * 0.8f);
            paint.setFakeBoldText(true);
            paint.setAlpha(getAlpha() * colorAlpha / 255);
            // Centering horizontally uses the measured glyph advance, so it must come after the
            // text size is set.
            float w = paint.measureText("$");
            float x = b.centerX() - w / 2f;
            // ascent is negative, so this shifts the baseline below the center by half the glyph's
            // ascent-plus-descent span. If ascent is -10 and descent is 3, a center of 20 gives a
            // baseline of 23.5.
            float y = b.centerY() - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText("$", x, y, paint);
        }
    }

    // Coordinates are expressed as fractions of a 24x24 grid so the path scales to any bounds.
    static class HeartDrawable extends LuxStatusDrawable {

        /**
         * True for half-check slots; it only changes clipping in draw, not the path.
         */
        private final boolean half;
        private Path path;
        /**
         * Sizes the current path was built for. Starting at -1 forces a build on the first draw.
         */
        private int builtW = -1;
        private int builtH = -1;

        HeartDrawable(Drawable ref, boolean half) {
            super(ref);
            this.half = half;
        }

        /**
         * Rebuilds only when the bounds size changes, since the same drawable is drawn many times
         * per frame. The path starts from origin 0,0, which is why draw translates to the bounds
         * corner.
         */
        private void ensurePath(Rect b) {
            if (b.width() == builtW && b.height() == builtH && path != null) return;
            // draw already returns on empty bounds; the floor of 1 still keeps the scale factors
            // from being zero.
            float w = Math.max(1, b.width());
            float h = Math.max(1, b.height());
            path = new Path();
            // The point of the heart in grid units is at (12, 21.35). For 17x13 bounds that scales
            // to (8.5, about 11.56) px.
            path.moveTo(w * 12f / 24f, h * 21.35f / 24f);
            path.lineTo(w * 10.55f / 24f, h * 20.03f / 24f);
            path.cubicTo(w * 5.4f / 24f, h * 15.36f / 24f, w * 2f / 24f, h * 12.28f / 24f, w * 2f / 24f, h * 8.5f / 24f);
            path.cubicTo(w * 2f / 24f, h * 5.42f / 24f, w * 4.42f / 24f, h * 3f / 24f, w * 7.5f / 24f, h * 3f / 24f);
            // The two upper lobes meet at the center notch (12, 5.09). Each lobe is built from
            // cubic segments that mirror each other around x = 12.
            path.cubicTo(w * 9.24f / 24f, h * 3f / 24f, w * 10.91f / 24f, h * 3.81f / 24f, w * 12f / 24f, h * 5.09f / 24f);
            path.cubicTo(w * 13.09f / 24f, h * 3.81f / 24f, w * 14.76f / 24f, h * 3f / 24f, w * 16.5f / 24f, h * 3f / 24f);
            path.cubicTo(w * 19.58f / 24f, h * 3f / 24f, w * 22f / 24f, h * 5.42f / 24f, w * 22f / 24f, h * 8.5f / 24f);
            path.cubicTo(w * 22f / 24f, h * 12.28f / 24f, w * 18.6f / 24f, h * 15.36f / 24f, w * 13.45f / 24f, h * 20.04f / 24f);
            path.lineTo(w * 12f / 24f, h * 21.35f / 24f);
            path.close();
            // Stored only after the path is complete, so a failure while building leaves the cache
            // keys unmatched and forces a rebuild.
            builtW = b.width();
            builtH = b.height();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            ensurePath(b);
            // Reapplied each draw because setColor resets the paint's alpha.
            paint.setAlpha(getAlpha() * colorAlpha / 255);
            canvas.save();
            // The translate and the clip are undone by restore, so they don't leak into other
            // drawing on the shared canvas.
            canvas.translate(b.left, b.top);
            if (half) {
                // cut off the left 30% of the heart for the half-check variant
                canvas.clipRect(b.width() * 0.3f, 0, b.width(), b.height());
            }
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
