/*
 * A loaded wallpaper pattern mask: the bitmap whose alpha is drawn in the pattern's colour.
 */
package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;

public final class WallpaperBitmapHolder {
    public final Bitmap bitmap;

    public WallpaperBitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
