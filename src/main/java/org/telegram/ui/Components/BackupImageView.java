/*
 * Shows an image (for now, a user's or chat's avatar drawable) clipped to a round rectangle.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.tgnet.TLObject;

public class BackupImageView extends View {

    private Drawable drawable;
    /**
     * Corner radius in pixels; 0 or less draws the drawable without clipping.
     */
    private int roundRadius;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public BackupImageView(Context context) {
        super(context);
    }

    public void setRoundRadius(int value) {
        roundRadius = value;
        invalidate();
    }

    public void setForUserOrChat(TLObject object, Drawable avatarDrawable) {
        // The given drawable replaces whatever was shown, including an image decoded by setImage.
        drawable = avatarDrawable;
        invalidate();
    }

    /** Shows the image of location from the bytes the server sent with it; thumb until there are any. */
    public void setImage(ImageLocation location, String filter, Drawable thumb, Object parentObject) {
        // Only photoSize bytes already held by the location are used; a null location, a missing
        // photoSize or bytes that don't decode to a bitmap all fall back to thumb.
        byte[] bytes = location != null && location.photoSize != null ? location.photoSize.bytes : null;
        android.graphics.Bitmap bitmap = bytes != null ? android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        drawable = bitmap != null ? new android.graphics.drawable.BitmapDrawable(getResources(), bitmap) : thumb;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        // save and restore bracket the clip so it doesn't reach whatever the canvas draws after
        // this view.
        canvas.save();
        if (roundRadius > 0) {
            // The path is rebuilt on every draw so the clip follows the view's current size.
            rect.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(rect, roundRadius, roundRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        // Bounds are set on every draw so the drawable fills the view whatever bounds it had
        // before.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        canvas.restore();
    }
}
