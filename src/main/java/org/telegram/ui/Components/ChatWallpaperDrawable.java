/*
 * A chat's background: the chat background colour with the chosen wallpaper's pattern mask
 * repeated over it in a darker shade. The pattern (by its slug, the bundled one unless another is
 * chosen in the settings) comes from the image store once it was loaded, else through
 * WallpaperMaskLoader (and is then kept in the store); until it is there, or when it can't be had,
 * the colour alone is drawn.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.utils.wallpaper.WallpaperBitmapHolder;
import org.telegram.utils.wallpaper.WallpaperImageStore;
import org.telegram.utils.wallpaper.WallpaperMaskLoader;
import org.telegram.utils.wallpaper.WallpaperMaskStore;

public class ChatWallpaperDrawable extends Drawable {

    private static final String KEY = "chatWallpaperSlug";

    private final Paint patternPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The loaded pattern, or null (loading, or none to be had). */
    public WallpaperBitmapHolder mask;

    public ChatWallpaperDrawable(int account) {
        patternPaint.setColorFilter(new PorterDuffColorFilter(0x26000000, PorterDuff.Mode.SRC_IN));
        String name = WallpaperImageStore.photoName(getSlug().hashCode());
        Bitmap stored = WallpaperImageStore.load(name);
        if (stored != null) {
            setMask(new WallpaperBitmapHolder(stored));
            return;
        }
        WallpaperMaskLoader.load(account, getSlug(), null, null, holder -> {
            if (holder != null) {
                WallpaperImageStore.save(name, holder.bitmap);
            }
            setMask(holder);
        });
    }

    private void setMask(WallpaperBitmapHolder holder) {
        mask = holder;
        if (holder != null) {
            patternPaint.setShader(new BitmapShader(holder.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        invalidateSelf();
    }

    public static String getSlug() {
        return MessagesController.getGlobalMainSettings().getString(KEY, WallpaperMaskStore.BUNDLED_SLUG);
    }

    public static void setSlug(String slug) {
        MessagesController.getGlobalMainSettings().edit().putString(KEY, slug.isEmpty() ? WallpaperMaskStore.BUNDLED_SLUG : slug).apply();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(Theme.getColor(Theme.key_windowBackgroundGray));
        if (mask != null) {
            canvas.drawRect(getBounds(), patternPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
