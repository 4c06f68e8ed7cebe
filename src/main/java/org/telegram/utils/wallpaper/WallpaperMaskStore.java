/*
 * Where wallpaper pattern masks come from without the network: the pattern the app bundles
 * (assets/wallpaper_pattern.png, slug BUNDLED_SLUG) and the masks made before, kept as PNG files
 * among the wallpaper files (WallpaperFiles).
 */
package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

public final class WallpaperMaskStore {
    public static final String BUNDLED_SLUG = "luxgram";

    /** The pattern's name as a file name (characters other than letters, digits, '-' and '_' become '_'). */
    static final class Key {
        private final String name;

        private Key(String name) {
            this.name = name;
        }

        static Key of(String slug) {
            return new Key(slug.replaceAll("[^A-Za-z0-9_-]", "_"));
        }

        String fileName() {
            return "pattern_" + name + ".png";
        }
    }

    interface Source {
        InputStream open() throws IOException;
    }

    private WallpaperMaskStore() {}

    static int screenWidth() {
        return AndroidUtilities.displaySize.x;
    }

    static boolean isBundled(String slug) {
        return BUNDLED_SLUG.equals(slug);
    }

    static WallpaperBitmapHolder loadBundled() {
        return decode(() -> ApplicationLoader.applicationContext.getAssets().open("wallpaper_pattern.png"));
    }

    static WallpaperBitmapHolder load(Key key) {
        java.io.File file = WallpaperFiles.userPicture(key.fileName());
        return file.exists() ? decode(() -> new java.io.FileInputStream(file)) : null;
    }

    /** The stored mask, or one made from the pattern's file and stored; null when the file is no picture. */
    static WallpaperBitmapHolder loadOrCreate(Key key, Source source) {
        WallpaperBitmapHolder stored = load(key);
        if (stored != null) {
            return stored;
        }
        WallpaperBitmapHolder made = decode(source);
        if (made != null) {
            WallpaperFiles.saveBitmap(made.bitmap, Bitmap.CompressFormat.PNG, 100, WallpaperFiles.userPicture(key.fileName()));
        }
        return made;
    }

    private static WallpaperBitmapHolder decode(Source source) {
        try (InputStream in = source.open()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap != null ? new WallpaperBitmapHolder(bitmap) : null;
        } catch (IOException e) {
            FileLog.e(e);
            return null;
        }
    }
}
