/*
 * Loads wallpaper pattern bitmaps for each account and merges concurrent requests for the same
 * pattern into one job. On the main thread a job first checks the bundled pattern or the mask
 * store on a background queue. If nothing is found, it downloads the pattern document, or first
 * asks the server for the wallpaper by slug to learn that document. Downloads are tracked through
 * fileLoaded and fileLoadFailed notifications, and the downloaded file is rasterized on the
 * background queue. Every path ends in finish, which records failures for a retry delay and runs
 * all waiting callbacks with the bitmap or null.
 */
package org.telegram.utils.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;

public final class WallpaperMaskLoader implements NotificationCenter.NotificationCenterDelegate {
    private static final DispatchQueue queue = new DispatchQueue("wallpaperMaskQueue");
    /**
     * One loader per account, indexed directly by the account number.
     */
    private static final WallpaperMaskLoader[] instances = new WallpaperMaskLoader[32];

    // Failed patterns are retried only after a minute.
    private static final long RETRY_TIMEOUT = 60 * 1000L;
    // A slug the server answered with an error is not requested again for a day.
    private static final long REJECTED_TIMEOUT = 24 * 60 * 60 * 1000L;
    private static final String REJECTED_PREFIX = "rejected_";

    /**
     * One in-flight pattern request; callbacks collects every caller that asks for the same
     * pattern while it is running.
     */
    private static final class Job {
        final WallpaperMaskStore.Key key;
        final String slug;
        String wallpaperSlug;
        TLRPC.Document document;
        Object parentObject;
        final ArrayList<Utilities.Callback<WallpaperBitmapHolder>> callbacks = new ArrayList<>();
        /**
         * Set before the slug request is sent, so a job asks the server by slug at most once.
         */
        boolean requestedBySlug;
        /**
         * Another job waiting on the same download.
         */
        Job next;

        Job(WallpaperMaskStore.Key key, String slug) {
            this.key = key;
            this.slug = slug;
        }
    }

    /**
     * Returns the key a pattern is cached under: the {@link TLRPC.WallPaper#slug},
     * or the wallpaper id when the slug is empty.
     */
    public static String getPatternName(TLRPC.WallPaper wp) {
        // For example, an empty slug with id 5 gives "id5".
        return !TextUtils.isEmpty(wp.slug) ? wp.slug : "id" + wp.id;
    }

    /** Loads the pattern for the given wallpaper object. */
    public static void load(int currentAccount, TLRPC.WallPaper wallPaper, Utilities.Callback<WallpaperBitmapHolder> callback) {
        final String name = getPatternName(wallPaper);
        // Only a real slug allows the server lookup later; an "id..." name never matches
        // wallpaperSlug in requestWallpaper.
        final boolean bySlug = !TextUtils.isEmpty(wallPaper.slug);
        AndroidUtilities.runOnUIThread(() -> {
            getInstance(currentAccount).loadInternal(name, bySlug, wallPaper.document, wallPaper, callback);
        });
    }

    /** Loads the pattern for the given slug and optional document attachment. */
    public static void load(int currentAccount, String slug, TLRPC.Document document, Object parentObject, Utilities.Callback<WallpaperBitmapHolder> callback) {
        AndroidUtilities.runOnUIThread(() -> {
            getInstance(currentAccount).loadInternal(slug, true, document, parentObject, callback);
        });
    }

    private final int account;
    /**
     * In-flight jobs keyed by the store file name, used to merge duplicate requests.
     */
    private final HashMap<String, Job> jobs = new HashMap<>();
    /**
     * Jobs waiting on a download, keyed by the attach file name that arrives as args[0] in
     * notifications.
     */
    private final HashMap<String, Job> downloads = new HashMap<>();
    /**
     * Failure times from elapsedRealtime, keyed by store file name, used for the retry delay.
     */
    private final HashMap<String, Long> failedAt = new HashMap<>();

    private WallpaperMaskLoader(int account) {
        this.account = account;
    }

    /**
     * Only reached inside runOnUIThread lambdas, so the array is filled from the main thread
     * alone.
     */
    private static WallpaperMaskLoader getInstance(int account) {
        WallpaperMaskLoader instance = instances[account];
        if (instance == null) {
            instance = new WallpaperMaskLoader(account);
            instances[account] = instance;
        }
        return instance;
    }

    // The following runs on the main thread; disk work is done on the background queue.

    private void loadInternal(String slug, boolean bySlug, TLRPC.Document document, Object parentObject, Utilities.Callback<WallpaperBitmapHolder> callback) {
        final WallpaperMaskStore.Key key = WallpaperMaskStore.Key.of(slug);
        final String name = key.fileName();
        Long failedTimestamp = failedAt.get(name);
        // For example, a failure at 1000 ms and a new call at 30000 ms differ by 29000, which is
        // under 60000, so the callback gets null at once.
        if (failedTimestamp != null && SystemClock.elapsedRealtime() - failedTimestamp < RETRY_TIMEOUT) {
            if (callback != null) {
                callback.run(null);
            }
            return;
        }
        Job existing = jobs.get(name);
        // A running job with the same name picks up the extra callback instead of starting a
        // second load.
        if (existing != null) {
            if (callback != null) {
                existing.callbacks.add(callback);
            }
            return;
        }
        final Job job = new Job(key, slug);
        job.wallpaperSlug = bySlug ? slug : null;
        job.document = document;
        job.parentObject = parentObject;
        if (callback != null) {
            job.callbacks.add(callback);
        }
        jobs.put(name, job);
        // The bundled check and disk read run on the background queue, and the next step goes back
        // to the main thread.
        queue.postRunnable(() -> {
            final WallpaperBitmapHolder cached =
                WallpaperMaskStore.isBundled(slug) ? WallpaperMaskStore.loadBundled() :
                    WallpaperMaskStore.load(key);
            AndroidUtilities.runOnUIThread(() -> {
                // Order of fallbacks: cached bitmap first, then a known document, then a server
                // lookup by slug.
                if (cached != null) {
                    finish(job, cached);
                } else if (job.document != null) {
                    loadDocument(job);
                } else {
                    requestWallpaper(job);
                }
            });
        });
    }

    /** Requests a {@link TLRPC.WallPaper} to resolve its document. Invoked on the main thread. */
    private void requestWallpaper(Job job) {
        // Ends in failure when a slug request was already made, when the job was not made by slug
        // (wallpaperSlug is null or differs), or when the slug is still marked rejected.
        if (job.requestedBySlug || !job.slug.equals(job.wallpaperSlug) || isRejected(job.slug)) {
            finish(job, null);
            return;
        }
        job.requestedBySlug = true;
        final TL_account.getWallPaper request = new TL_account.getWallPaper();
        final TLRPC.TL_inputWallPaperSlug inputSlug = new TLRPC.TL_inputWallPaperSlug();
        inputSlug.slug = job.slug;
        request.wallpaper = inputSlug;
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
            AndroidUtilities.runOnUIThread(() -> {
                if (response instanceof TLRPC.TL_wallPaper) {
                    TLRPC.TL_wallPaper wallPaper = (TLRPC.TL_wallPaper) response;
                    if (wallPaper.document != null) {
                        job.document = wallPaper.document;
                        job.parentObject = wallPaper;
                        loadDocument(job);
                        return;
                    }
                }
                // Only a server error marks the slug rejected; a wallpaper without a document just
                // fails the job, so it can be tried again after RETRY_TIMEOUT.
                if (error != null) {
                    setRejected(job.slug);
                }
                finish(job, null);
            });
        });
    }

    /** Loads the pattern document. Invoked on the main thread. */
    private void loadDocument(Job job) {
        // A document already on disk is rasterized at once with no download.
        final File file = FileLoader.getInstance(account).getPathToAttach(job.document, true);
        if (file.exists()) {
            rasterize(job, file);
            return;
        }
        final String name = FileLoader.getAttachFileName(job.document);
        // The two observers are added only when downloads goes from empty to non-empty, and
        // removed when it empties again, so each is registered once.
        if (downloads.isEmpty()) {
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileLoaded);
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileLoadFailed);
        }
        job.next = downloads.put(name, job);
        FileLoader.getInstance(account).loadFile(
            ImageLocation.getForDocument(job.document),
            job.parentObject != null ? job.parentObject : "wallpaper",
            null, 1, 1
        );
    }

    private void rasterize(Job job, File file) {
        queue.postRunnable(() -> {
            // The store returns a cached mask for the key or builds one from the stream opened on
            // the downloaded file.
            WallpaperBitmapHolder masked = WallpaperMaskStore.loadOrCreate(job.key, () -> new FileInputStream(file));
            AndroidUtilities.runOnUIThread(() -> finish(job, masked));
        });
    }

    /** Checks whether the given slug was rejected recently enough. */
    private boolean isRejected(String slug) {
        final long rejectedAt = getPreferences().getLong(REJECTED_PREFIX + slug, 0L);
        // Math.abs also keeps a slug rejected when the clock moved back; a stored 0 means it was
        // never rejected.
        return rejectedAt != 0L && Math.abs(System.currentTimeMillis() - rejectedAt) < REJECTED_TIMEOUT;
    }

    private void setRejected(String slug) {
        final SharedPreferences sp = getPreferences();
        sp.edit().putLong(REJECTED_PREFIX + slug, System.currentTimeMillis()).apply();
    }

    private SharedPreferences getPreferences() {
        // The test backend keeps its own rejection list, so its results never mix with production
        // ones.
        final boolean test = ConnectionsManager.getInstance(account).isTestBackend();
        return ApplicationLoader.applicationContext.getSharedPreferences(
            test ? "wallpaper_patterns_test" : "wallpaper_patterns",
            Context.MODE_PRIVATE
        );
    }

    private void finish(Job job, WallpaperBitmapHolder masked) {
        final String name = job.key.fileName();
        if (masked == null) {
            // A null result starts the retry delay, and a success clears any old failure for this
            // name.
            failedAt.put(name, SystemClock.elapsedRealtime());
        } else {
            failedAt.remove(name);
        }
        // The job is removed before the callbacks run, so a callback that calls load again does
        // not join this finished job.
        jobs.remove(name);
        for (int i = 0, size = job.callbacks.size(); i < size; ++i) {
            job.callbacks.get(i).run(masked);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.fileLoaded || id == NotificationCenter.fileLoadFailed) {
            // Notifications for files that this loader did not start find no job and are ignored.
            Job job = downloads.remove((String) args[0]);
            if (job != null) {
                if (downloads.isEmpty()) {
                    NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoaded);
                    NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoadFailed);
                }
                while (job != null) {
                    final Job next = job.next;
                    job.next = null;
                    if (id == NotificationCenter.fileLoaded) {
                        rasterize(job, FileLoader.getInstance(account).getPathToAttach(job.document, true));
                    } else {
                        // A failed download falls back to the slug lookup, which ends the job with
                        // null if the slug was already requested or the job was not made by slug.
                        requestWallpaper(job);
                    }
                    job = next;
                }
            }
        }
    }
}
