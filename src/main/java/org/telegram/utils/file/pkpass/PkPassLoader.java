/*
 * Loads previews of pkpass documents off the UI thread and keeps the results in static maps that
 * every caller shares. load checks the disabled flag, the size-limited cache and the failed set,
 * then groups requests for the same document id in pending so that only one background parse runs
 * per id. The worker finds the file, parses it, blurs the background and then returns to the UI
 * thread to store the result or record a failure before running every queued callback. pending is
 * changed in load and in the UI-thread callbacks without locking, so load must be called on the UI
 * thread.
 */
package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

public class PkPassLoader {
    private static final int CACHE_BYTES = 24 * 1024 * 1024;
    private static final int MAX_FAILED = 512;

    /**
     * Each entry weighs the summed allocation bytes of its bitmaps, so the 24 MiB limit applies to
     * pixel memory. A pass with no images still weighs 1, so it counts toward the limit.
     */
    private static final LruCache<Long, PkPass> cache = new LruCache<Long, PkPass>(CACHE_BYTES) {
        @Override
        protected int sizeOf(Long key, PkPass value) {
            return Math.max(1, bytes(value.icon) + bytes(value.logo) + bytes(value.strip) + bytes(value.thumbnail) + bytes(value.background) + bytes(value.footer) + bytes(value.barcode));
        }
    };

    /**
     * Access order plus removeEldestEntry keeps at most 512 ids. The least recently put or read id
     * is dropped first, after which that document can be loaded again.
     */
    private static final LinkedHashMap<Long, Boolean> failed = new LinkedHashMap<Long, Boolean>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
            return size() > MAX_FAILED;
        }
    };

    /**
     * An id that is present here means a parse is in flight, and its list holds the callbacks
     * waiting for it.
     */
    private static final HashMap<Long, ArrayList<Runnable>> pending = new HashMap<>();
    private static DispatchQueue queue;

    private static int bytes(Bitmap b) {
        if (b == null) return 0;
        return b.getAllocationByteCount();
    }

    public static boolean isDisabled(int account) {
        return MessagesController.getInstance(account).config.pkpassPreviewDisabled.get();
    }

    public static boolean canPreview(int account, TLRPC.Document doc) {
        // Documents with size 0 or more than 2,097,152 bytes are never previewed.
        return !isDisabled(account) && isPkPass(doc) && doc.size > 0 && doc.size <= 2 * 1024 * 1024 && !failed.containsKey(doc.id);
    }

    /**
     * Removing the cached pass means get returns null for this id from now on.
     */
    public static void markFailed(long docId) {
        cache.remove(docId);
        failed.put(docId, Boolean.TRUE);
    }

    public static boolean isPkPass(TLRPC.Document doc) {
        if (doc == null) return false;
        if ("application/vnd.apple.pkpass".equalsIgnoreCase(doc.mime_type)) return true;
        String name = FileLoader.getDocumentFileName(doc);
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".pkpass");
    }

    public static PkPass get(long docId) {
        return cache.get(docId);
    }

    public static boolean isFailed(long docId) {
        return failed.containsKey(docId);
    }

    public static void load(int account, MessageObject message, Runnable done) {
        TLRPC.Document doc = message.getDocument();
        if (doc == null) return;
        long id = doc.id;
        // In these cases done is never called, so callers should check get or isFailed first.
        if (isDisabled(account) || cache.get(id) != null || failed.containsKey(id)) return;
        ArrayList<Runnable> waiters = pending.get(id);
        if (waiters != null) {
            if (done != null) waiters.add(done);
            return;
        }
        waiters = new ArrayList<>();
        if (done != null) waiters.add(done);
        pending.put(id, waiters);

        TLRPC.Message msg = message.messageOwner;
        String locale = LocaleController.getInstance().getCurrentLocale().getLanguage();
        float density = AndroidUtilities.density;
        // A single lazily created queue runs parses one at a time.
        if (queue == null) queue = new DispatchQueue("pkpass");
        queue.postRunnable(() -> {
            PkPass result = null;
            File file = null;
            if (msg != null && !TextUtils.isEmpty(msg.attachPath)) {
                File f = new File(msg.attachPath);
                if (f.exists()) file = f;
            }
            if (file == null) {
                File f = FileLoader.getInstance(account).getPathToMessage(msg);
                if (f != null && f.exists()) file = f;
            }
            if (file == null) {
                // file not available yet: drop the pending entry without marking it failed
                AndroidUtilities.runOnUIThread(() -> pending.remove(id));
                return;
            }
            try {
                PkPass parsed = PkPassParser.parse(file, locale, density);
                if (parsed.background != null) {
                    // The copy is mutable because the blur changes pixels in place. The decoded
                    // original is recycled only after the copy succeeds.
                    Bitmap bitmap = parsed.background.copy(Bitmap.Config.ARGB_8888, true);
                    if (bitmap != null) {
                        // The radius is one 24th of the longer side, with a minimum of 4. For
                        // example, 360x200 gives 15 and 60x40 gives 4.
                        int r = Math.max(4, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 24);
                        Utilities.stackBlurBitmap(bitmap, r);
                        parsed.background.recycle();
                        parsed.background = bitmap;
                    }
                }
                result = parsed;
            } catch (PkPassParser.PkPassException e) {
                FileLog.d("pkpass: " + e.getMessage());
            } catch (Throwable e) {
                FileLog.e(e);
            }
            PkPass finalResult = result;
            AndroidUtilities.runOnUIThread(() -> {
                if (finalResult != null) cache.put(id, finalResult);
                // This checks the cache rather than finalResult because LruCache evicts an entry
                // at once if it is heavier than the limit. Such a pass is then counted as failed.
                if (cache.get(id) == null) failed.put(id, Boolean.TRUE);
                ArrayList<Runnable> list = pending.remove(id);
                if (list != null) {
                    // Callbacks run once on the UI thread whether the parse succeeded or failed.
                    for (Runnable r : list) r.run();
                }
            });
        });
    }
}
