/*
 * Holds one image drawn by a view: its bitmap once loaded, where it is drawn and its round corners.
 * The bitmap is scaled to cover the image rectangle and cropped to it. A post's photo is read from
 * its file, which FileLoader fetches from the server first when it is not on disk yet.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import org.telegram.tgnet.TLRPC;

import java.io.File;

public class ImageReceiver implements NotificationCenter.NotificationCenterDelegate {

    /** A bitmap handed to someone else (e.g. the photo viewer's opening thumb). */
    public static class BitmapHolder {
        public final Bitmap bitmap;

        public BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private final View parentView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final int[] roundRadius = new int[4];
    private Bitmap bitmap;
    private String fileName;
    private File pendingPath;
    private int pendingAccount;

    public ImageReceiver(View parentView) {
        this.parentView = parentView;
    }

    public void setImageBitmap(Bitmap value) {
        bitmap = value;
        paint.setShader(value != null ? new BitmapShader(value, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    /** Shows a post's photo, or its video's thumbnail (sent inline with the video). */
    public void setImage(MessageObject message) {
        setImageBitmap(null);
        if (fileName != null) {
            NotificationCenter.getInstance(pendingAccount).removeObserver(this, NotificationCenter.fileLoaded);
        }
        fileName = null;
        TLRPC.MessageMedia media = message.messageOwner.media;
        if (message.isVideo()) {
            TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(media.document.thumbs, 320);
            if (thumb != null && thumb.bytes != null) {
                setImageBitmap(BitmapFactory.decodeByteArray(thumb.bytes, 0, thumb.bytes.length));
            }
            return;
        }
        TLRPC.PhotoSize size = message.isPhoto() ? FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, 320) : null;
        if (size == null) {
            return;
        }
        File path = FileLoader.getInstance(message.currentAccount).getPathToAttach(size, true);
        if (path.exists()) {
            setImageFile(path);
        } else {
            fileName = path.getName();
            pendingPath = path;
            pendingAccount = message.currentAccount;
            NotificationCenter.getInstance(message.currentAccount).addObserver(this, NotificationCenter.fileLoaded);
            FileLoader.getInstance(message.currentAccount).loadFile(ImageLocation.getForPhoto(size, media.photo), message, "jpg", 1, 0);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (args[0].equals(fileName)) {
            fileName = null;
            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoaded);
            setImageFile((File) args[1]);
        }
    }

    private void setImageFile(File path) {
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(path.toPath());
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (java.io.IOException e) {
            FileLog.e(e);
        }
    }

    public BitmapHolder getBitmapSafe() {
        return bitmap != null ? new BitmapHolder(bitmap) : null;
    }

    private android.graphics.drawable.Drawable placeholder;

    /** Shows a user's or chat's avatar: the given drawable (their initials) while no photo is set. */
    public void setForUserOrChat(org.telegram.tgnet.TLObject peer, android.graphics.drawable.Drawable avatar) {
        setImageBitmap(null);
        placeholder = avatar;
    }

    /** Attach and detach of the parent view: a pending photo download is only observed while attached. */
    public void onAttachedToWindow() {
        if (fileName != null) {
            if (pendingPath.exists()) {
                fileName = null;
                setImageFile(pendingPath);
            } else {
                NotificationCenter.getInstance(pendingAccount).addObserver(this, NotificationCenter.fileLoaded);
            }
        }
    }

    public void onDetachedFromWindow() {
        if (fileName != null) {
            NotificationCenter.getInstance(pendingAccount).removeObserver(this, NotificationCenter.fileLoaded);
        }
    }

    public void setRoundRadius(int value) {
        java.util.Arrays.fill(roundRadius, value);
    }

    public int[] getRoundRadius(boolean copy) {
        return copy ? roundRadius.clone() : roundRadius;
    }

    public void setImageCoords(float x, float y, float width, float height) {
        rect.set(x, y, x + width, y + height);
    }

    /** The right edge of the image rectangle. */
    public float getImageX2() {
        return rect.right;
    }

    /** Draws the bitmap over the image rectangle; false while there is none. */
    public boolean draw(Canvas canvas) {
        if (bitmap == null && placeholder != null && !rect.isEmpty()) {
            placeholder.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            placeholder.draw(canvas);
            return true;
        }
        if (bitmap == null || rect.isEmpty()) {
            return false;
        }
        float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(rect.centerX() - bitmap.getWidth() * scale / 2, rect.centerY() - bitmap.getHeight() * scale / 2);
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawRoundRect(rect, roundRadius[0], roundRadius[0], paint);
        return true;
    }
}
