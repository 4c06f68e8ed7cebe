/*
 * Stores custom chat wallpaper files in one directory and moves matching files over from an older
 * location the first time they are asked for. Every write goes through a single static lock and a
 * write-to-temporary-then-rename sequence, so readers can open final files without taking the
 * lock. The directory is created lazily unless set up front by setPicturesDirectory, and picture()
 * checks it before falling back to the legacy directory. A one-time background sweep, gated by a
 * version number in the global settings, deletes old-format files.
 */
package org.telegram.utils.wallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;

/**
 * Custom chat wallpaper files inside the <i>wallpaper</i> folder in the
 * application files scope ({@link ApplicationLoader#getFilesDirFixed()}).
 *
 * <p>Helpers write a new file in an atomic fashion:
 * <ol>
 *     <li>Acquire the save lock
 *     <li>Write data to a temporary file
 *     <li>Rename the temporary file to the final name
 *     <li>Release the save lock
 * </ol>
 * Readers have a lock-free access to the final files (i.e, can
 * process legal files without acquiring the lock).
 */
public final class WallpaperFiles {
    /** Legacy wallpaper files format. */
    private static final Pattern legacyFile = Pattern.compile("^(.+_\\d+_.+_v\\d+(_debug)?\\.jpg|-?\\d+_-?\\d+\\.jpg|wallpaper_thumb_-?\\d+\\.png)$");

    /** SharedPreferences key holding legacy file cleanup version. */
    private static final String CLEANUP_KEY = "wallpaperFilesCleanup";
    /** Current legacy file cleanup version. */
    private static final int CLEANUP_VERSION = 1;

    /** Save lock that guards file writes (not reads). */
    private static final Object saveLock = new Object();

    private WallpaperFiles() {}

    /** Saves bitmap to the given file using atomic save-to-temp-and-rename. */
    public static boolean saveBitmap(Bitmap bm, Bitmap.CompressFormat fmt, int qlt, File file) {
        // A null bitmap or target returns false before anything on disk is touched.
        if (bm == null || file == null) {
            return false;
        }
        // Writers are serialized here, and picture() takes the same lock for its legacy rename, so
        // a migration and a save never interleave on one name.
        synchronized (saveLock) {
            boolean result = false;
            // The temporary file sits next to the target, for example "a.jpg" becomes "a.jpg.tmp",
            // so the rename stays inside one directory.
            File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
            try {
                try (FileOutputStream os = new FileOutputStream(tmpFile)) {
                    // A failed compression returns false, and the finally block still deletes the
                    // partial temporary file.
                    if (!bm.compress(fmt, qlt, os)) {
                        return false;
                    }
                    os.flush();
                    // Syncing before the rename pushes the data to storage before the file gets
                    // its final name, so lock-free readers never find a half-written final file.
                    os.getFD().sync();
                }
                // On success tmpFile is cleared so the finally block does not delete what is now
                // the final file; if the rename fails, the temporary file is removed and false is
                // returned.
                if ((result = tmpFile.renameTo(file))) {
                    tmpFile = null;
                }
                return result;
            } catch (Throwable t) {
                FileLog.e(t);
                return false;
            } finally {
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * Volatile fields let lazy setup run without a lock; two threads racing in
     * getPicturesDirectory each build the same path.
     */
    private static volatile File picturesDirectory;
    private static volatile File legacyDirectory;

    /** Returns the directory with the wallpaper files. */
    public static File getPicturesDirectory() {
        // The field is read once into a local, so a concurrent setPicturesDirectory cannot change
        // the value between the null check and the return.
        File local = picturesDirectory;
        if (local == null) {
            local = new File(ApplicationLoader.getFilesDirFixed(), "wallpaper");
            local.mkdirs();
            picturesDirectory = local;
        }
        return local;
    }

    /** Sets the pictures directory and the legacy files directory. */
    public static void setPicturesDirectory(File dir, File legacyDir) {
        // A null dir is allowed: the next getPicturesDirectory call rebuilds the default, and a
        // null legacyDir makes picture() fall back to the files directory.
        if (dir != null) {
            dir.mkdirs();
        }
        picturesDirectory = dir;
        legacyDirectory = legacyDir;
    }

    /**
     * Returns the wallpaper file with the given name.
     */
    public static File userPicture(String slug) {
        // A null or empty slug maps to the ".none" placeholder file in picture().
        return picture(TextUtils.isEmpty(slug) ? null : slug);
    }

    /**
     * Returns the wallpaper file named by the MD5 of the given key with {@code .wp} extension.
     */
    public static File themePicture(String link) {
        // Hashing turns any link into a fixed-length name, the MD5 string plus ".wp"; an empty
        // link gives the ".none" placeholder.
        return picture(TextUtils.isEmpty(link) ? null : Utilities.MD5(link) + ".wp");
    }

    /** Returns the file with the given name, moving a matching legacy file into place first. */
    private static File picture(String name) {
        File dir = getPicturesDirectory();
        // The ".none" placeholder gives callers a File they can test for existence.
        if (name == null) {
            return new File(dir, ".none");
        }
        File local = new File(dir, name);
        // An existing final file is returned at once without the lock, matching the lock-free read
        // rule.
        if (!local.exists()) {
            File legacy;
            synchronized (saveLock) {
                File legacyDir = legacyDirectory;
                legacy = new File(legacyDir == null ? ApplicationLoader.getFilesDirFixed() : legacyDir, name);
                // The final file is returned when there is no legacy file, when another thread has
                // already put the final file in place, or when the rename works; only a failed
                // rename returns the legacy file, so its data stays readable where it is.
                if (!legacy.isFile() || local.exists() || legacy.renameTo(local)) {
                    return local;
                }
            }
            return legacy;
        }
        return local;
    }

    /** Copies the wallpaper file atomically using an exclusive lock. */
    public static boolean copy(File src, File dst) {
        if (src == null || dst == null) {
            return false;
        } else if (src.equals(dst)) {
            return true;
        }
        synchronized (saveLock) {
            boolean copied = false;
            File tmp = new File(dst.getParentFile(), dst.getName() + ".tmp");
            try {
                try (
                    FileInputStream is = new FileInputStream(src);
                    FileOutputStream os = new FileOutputStream(tmp);
                ) {
                    // Copies src.size() bytes starting at position 0 into the temporary file next
                    // to dst.
                    os.getChannel().transferFrom(is.getChannel(), 0, is.getChannel().size());
                    os.getFD().sync();
                }
                // Same commit step as saveBitmap: on success tmp is cleared so finally keeps the
                // renamed file, otherwise the temporary file is deleted.
                if ((copied = tmp.renameTo(dst))) {
                    tmp = null;
                }
                return copied;
            } catch (Throwable t) {
                FileLog.e(t);
                return false;
            } finally {
                if (tmp != null) {
                    tmp.delete();
                }
            }
        }
    }

    /** Asynchronously removes old wallpaper files. Safe to call unconditionally,
     * will not start the cleanup procedure more than once. */
    public static void deleteLegacyFiles() {
        SharedPreferences pm = MessagesController.getGlobalMainSettings();
        // The stored value defaults to 0, so the sweep runs until version 1 is recorded; raising
        // CLEANUP_VERSION would make it run again.
        if (pm.getInt(CLEANUP_KEY, 0) >= CLEANUP_VERSION) {
            return;
        }
        // The listing and deletes run on the global queue so the caller is not held up by disk
        // work.
        Utilities.globalQueue.postRunnable(() -> {
            try {
                File filesDir = ApplicationLoader.getFilesDirFixed();
                String[] names = filesDir.list();
                if (names != null) {
                    for (String name : names) {
                        // Only names in the top-level files directory that fully match legacyFile
                        // are deleted; other files there are left alone.
                        if (legacyFile.matcher(name).matches()) {
                            new File(filesDir, name).delete();
                        }
                    }
                }
                // The files inside the rasterized wallpaper directory are deleted first, because
                // File.delete removes a directory only when it is empty.
                File rasterized = new File(filesDir, "rasterized/wallpaper");
                File[] files = rasterized.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                rasterized.delete();
                // The version is stored only after the whole sweep; an exception skips this line,
                // so the next call schedules the sweep again.
                pm.edit().putInt(CLEANUP_KEY, CLEANUP_VERSION).apply();
            } catch (Throwable t) {
                FileLog.e(t);
            }
        });
    }
}
