// Stand-in for the animated custom-emoji renderer: a custom emoji (by its document id) shows as a plain disc.
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

public class AnimatedEmojiDrawable {

    /** The custom emoji a view shows; set swaps it for another. */
    public static class SwapAnimatedEmojiDrawable extends Drawable {
        private final View parent;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private long documentId;
        private boolean attached;

        public SwapAnimatedEmojiDrawable(View parent, int size) {
            this.parent = parent;
            setBounds(0, 0, size, size);
            paint.setColor(0xffffb300);
        }

        public void setCurrentAccount(int account) {
        }

        public void set(long documentId, boolean animated) {
            this.documentId = documentId;
            parent.invalidate();
        }

        public void attach() {
            attached = true;
        }

        public void detach() {
            attached = false;
        }

        @Override
        public void draw(Canvas canvas) {
            // Where the real drawable renders the emoji's image, this draws an amber disc, and
            // only while attached with a non-zero id; set ignores animated, so there is no swap
            // animation.
            if (attached && documentId != 0) {
                canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), getBounds().width() / 2f, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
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
