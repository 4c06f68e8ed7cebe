/*
 * Caches wallpaper photos and thumbnails as bitmap files in a cache subdirectory, by default under
 * the app cache dir. Names come from photoName and thumbName, and getFile resolves them lazily and
 * recreates the directory when needed. load decodes a file and deletes it if decoding fails, and
 * save writes to a temporary file and then renames it into place.
 */
package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

public final class WallpaperImageStore {
    // The name includes the current screen width.
    public static String photoName(long pid) {
        // For example, pid 42 with a screenWidth of 1080 gives "photo_42_w1080", so a change in
        // width points to a different cache entry.
        return "photo_" + pid + "_w" + WallpaperMaskStore.screenWidth();
    }

    public static String thumbName(long pid) {
        return "thumb_" + pid;
    }

    private static volatile File directory;

    public static void setDirectory(File dir) {
        directory = dir;
    }

    /**
     * The default directory is built once and kept; mkdirs runs on every call so the directory
     * comes back if the cache was cleared.
     */
    private static File getFile(String name) {
        File dir = directory;
        if (dir == null) {
            dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "wallpaper/image");
            directory = dir;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    public static boolean contains(String name) {
        return getFile(name).exists();
    }

    public static Bitmap load(String name) {
        File file = getFile(name);
        if (!file.exists()) {
            return null;
        }
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (OutOfMemoryError e) {
            FileLog.e(e);
            return null;
        } catch (Throwable e) {
            FileLog.e(e);
        }
        // A file that exists but cannot be decoded, other than for lack of memory, is deleted, so
        // contains() returns false afterwards and the image can be saved again.
        if (bmp == null) {
            file.delete();
        }
        return bmp;
    }

    public static boolean save(String name, Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return false;
        }
        File file = getFile(name);
        // Include the thread id so concurrent saves of the same name don't share a temporary file.
        File tmpFile = new File(file.getParentFile(), name + "." + Thread.currentThread().getId() + ".tmp");
        boolean result = false;
        try {
            try (FileOutputStream os = new FileOutputStream(tmpFile)) {
                // Bitmaps with alpha are stored as lossless PNG, and the rest as JPEG at quality
                // 92.
                boolean saved = bmp.hasAlpha()
                    ? bmp.compress(Bitmap.CompressFormat.PNG, 100, os)
                    : bmp.compress(Bitmap.CompressFormat.JPEG, 92, os);
                if (!saved) {
                    return false;
                }
                os.flush();
                os.getFD().sync();
            }
            // The rename commits the file; if any step fails, result stays false and the finally
            // block deletes the temporary file.
            result = tmpFile.renameTo(file);
            return result;
        } catch (Throwable t) {
            FileLog.e(t);
            return false;
        } finally {
            if (!result) {
                tmpFile.delete();
            }
        }
    }

    private WallpaperImageStore() {}
}
