/*
 * Keeps a single keep-original-names flag in private preferences, and measures or empties the
 * image, video, audio and document cache directories. Size queries and sweeps both walk a
 * directory tree recursively. A directory that cannot be resolved or listed counts as zero bytes,
 * so totals and freed amounts are best-effort sums.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * نگهداری حافظه:
 * • تنظیم نگه‌داشتن نام‌های اصلی فایل‌ها (Keep original names).
 * • نمایش حجم پوشه‌های کش: تصاویر، ویدیوها، صوت، فایل‌ها — و پاک‌کردن
 *   محتوای آن‌ها.
 */
public class LuxGramStorageButler {

    private static final String PREFS = "luxgram_storage_butler";

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ================= نگه‌داشتن نام‌های اصلی =================
    public static boolean keepOriginalNames() {
        // Returns false until setKeepOriginalNames has stored a value.
        return prefs().getBoolean("keepOriginalNames", false);
    }

    public static void setKeepOriginalNames(boolean value) {
        // apply writes to disk in the background, but later reads from these preferences see the
        // new value at once.
        prefs().edit().putBoolean("keepOriginalNames", value).apply();
    }

    // ================= حجم و پاک‌کردن کش =================
    private static File mediaDir(final int type) {
        // Any exception from the directory lookup becomes null, and folderSize, sweep and
        // storageRoot all handle null.
        try {
            return FileLoader.getDirectory(type);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** حجم بازگشتی محتوای یک پوشه بر حسب بایت. */
    public static long folderSize(final File root) {
        if (root == null || !root.exists()) {
            return 0;
        }
        long size = 0;
        // listFiles returns null for unreadable or non-directory paths, and that case adds
        // nothing.
        File[] items = root.listFiles();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                File item = items[i];
                // Subdirectories recurse, so the result is the sum of every file length under
                // root. For example, a 3 KB file plus a folder holding 5 KB gives 8 KB.
                size += item.isDirectory() ? folderSize(item) : item.length();
            }
        }
        return size;
    }

    public static long imageCacheSize() {
        return folderSize(mediaDir(FileLoader.MEDIA_DIR_IMAGE));
    }

    public static long videoCacheSize() {
        return folderSize(mediaDir(FileLoader.MEDIA_DIR_VIDEO));
    }

    public static long audioCacheSize() {
        return folderSize(mediaDir(FileLoader.MEDIA_DIR_AUDIO));
    }

    public static long documentCacheSize() {
        return folderSize(mediaDir(FileLoader.MEDIA_DIR_DOCUMENT));
    }

    /** مجموع حجم پوشه‌های کش تصویر/ویدیو/صوت/فایل. */
    public static long totalCacheSize() {
        return imageCacheSize() + videoCacheSize() + audioCacheSize() + documentCacheSize();
    }

    /**
     * ریشهٔ ذخیره‌سازی — والدِ پوشهٔ کش، یا خودِ آن اگر والدی نداشته باشد.
     */
    public static File storageRoot() {
        // Uses the cache directory's parent when there is one, otherwise the cache directory
        // itself, which is null if the lookup failed.
        File media = mediaDir(FileLoader.MEDIA_DIR_CACHE);
        if (media != null && media.getParentFile() != null) {
            return media.getParentFile();
        }
        return media;
    }

    /**
     * حذف بازگشتی محتوای یک پوشه؛ حجم آزادشده بر حسب بایت را برمی‌گرداند.
     * خودِ پوشهٔ ورودی حذف نمی‌شود؛ هر زیرپوشه پس از تخلیه پاک می‌شود.
     */
    public static long sweep(final File root) {
        long freed = 0;
        if (root == null || !root.exists()) {
            return freed;
        }
        File[] items = root.listFiles();
        if (items == null) {
            return freed;
        }
        for (int i = 0; i < items.length; i++) {
            File item = items[i];
            // A subdirectory is emptied first because File.delete cannot remove a non-empty
            // directory. The root passed in is never deleted itself.
            if (item.isDirectory()) {
                freed += sweep(item);
                try {
                    item.delete();
                } catch (Exception ignore) {
                }
            } else {
                // The length is read before deletion and added whatever delete returns.
                freed += item.length();
                try {
                    item.delete();
                } catch (Exception ignore) {
                }
            }
        }
        return freed;
    }

    /** پاک‌کردن همهٔ پوشه‌های کش و حافظهٔ تصویر؛ مجموع بایت حذف‌شده را برمی‌گرداند. */
    public static long sweepAll() {
        // Covers the four media directories only; MEDIA_DIR_CACHE is not swept. The image loader's
        // in-memory cache is then cleared, and any error there is ignored.
        long freed = 0;
        freed += sweep(mediaDir(FileLoader.MEDIA_DIR_IMAGE));
        freed += sweep(mediaDir(FileLoader.MEDIA_DIR_VIDEO));
        freed += sweep(mediaDir(FileLoader.MEDIA_DIR_AUDIO));
        freed += sweep(mediaDir(FileLoader.MEDIA_DIR_DOCUMENT));
        try {
            ImageLoader.getInstance().clearMemory();
        } catch (Throwable ignore) {
        }
        return freed;
    }
}
