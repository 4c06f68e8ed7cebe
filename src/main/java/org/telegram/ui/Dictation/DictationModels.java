/*
 * Keeps the server's list of speech transcription models cached in global preferences and
 * downloads each model's document into a local file. fetch sends at most one model-list request at
 * a time and shares a latch with every caller. The callback filters the reply, replaces and stores
 * the list, then asks DictationAsr to rebuild. hasModels, refresh, list and fresh differ only in
 * whether they start a fetch and whether they wait for it. download gets the document through
 * load, unpacks or copies it into place, and records the document id under the file's name so
 * later calls can spot updates.
 */
package org.telegram.ui.Dictation;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.DownloadController;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

final class DictationModels {

    static final String LID = "tinylid";
    static final String VAD = "silero-vad";

    private static final String PREFS_LIST = "speech_models";
    private static final String PREFS_CHECKED = "speech_models_checked";
    private static final String PREFS_BUILD = "speech_models_build";
    private static final String PREFS_DOC = "speech_doc_";

    private static final String TAG = "Dictation";

    /**
     * Longest time a caller blocks on a fetch latch. After 20 s it reads whatever is cached, even
     * if the request is still pending.
     */
    private static final long FETCH_WAIT_MS = 20000;

    /**
     * Minimum gap between requests, measured on elapsedRealtime. A failed request counts too,
     * because lastFetch is set before sending.
     */
    private static final long MIN_FETCH_PERIOD = 60000;

    private static final long CHECK_PERIOD = 24 * 60 * 60000;

    /**
     * An empty list is rechecked hourly instead of daily.
     */
    private static final long EMPTY_CHECK_PERIOD = 60 * 60000;

    /**
     * A download is abandoned after two minutes without any event for its file.
     */
    private static final long STALL_MS = 120000;

    private DictationModels() {}

    private static SharedPreferences prefs() {
        return MessagesController.getGlobalMainSettings();
    }

    private static int account() {
        return UserConfig.getProductionAccount();
    }

    /**
     * In-memory copy of the list, null until decoded from preferences or fetched. It is read and
     * written under the class lock.
     */
    private static ArrayList<TLRPC.TL_transcriptionModel> list;

    /**
     * elapsedRealtime of the last request sent, or 0 if none was sent in this process.
     */
    private static long lastFetch;

    private static long lastDueCheck;

    /**
     * Latch of the request in flight, non-null only while it is pending.
     */
    private static CountDownLatch fetching;

    /**
     * Decodes the Base64 preference lazily. The layout is a count, then a constructor id and body
     * for each model. If decoding fails, the preference is removed and list stays null, so due()
     * forces a fetch.
     */
    private static synchronized ArrayList<TLRPC.TL_transcriptionModel> cached() {
        if (list == null) {
            String data = prefs().getString(PREFS_LIST, null);
            if (data == null) {
                return null;
            }
            try {
                SerializedData stream = new SerializedData(Base64.decode(data, Base64.DEFAULT));
                int count = stream.readInt32(true);
                ArrayList<TLRPC.TL_transcriptionModel> read = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    read.add(TLRPC.TL_transcriptionModel.TLdeserialize(stream, stream.readInt32(true), true));
                }
                stream.cleanup();
                list = read;
            } catch (Throwable e) {
                Log.d(TAG, "speech models: cached list unreadable: " + e);
                prefs().edit().remove(PREFS_LIST).apply();
            }
        }
        return list;
    }

    /**
     * Writes the layout cached() reads. It also stamps the check time and a "build/asrVersion"
     * key, so a change to either makes the list due again.
     */
    private static void store(ArrayList<TLRPC.TL_transcriptionModel> models) {
        SerializedData stream = new SerializedData();
        stream.writeInt32(models.size());
        for (TLRPC.TL_transcriptionModel model : models) {
            model.serializeToStream(stream);
        }
        prefs().edit()
            .putString(PREFS_LIST, Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP))
            .putLong(PREFS_CHECKED, System.currentTimeMillis())
            .putString(PREFS_BUILD, BuildVars.BUILD_VERSION_STRING + "/" + DictationAsr.version())
            .apply();
        stream.cleanup();
    }

    /**
     * Checks due() at most once a minute and starts a fetch without waiting. It is true only when
     * some cached model has languages and includes neither the LID nor the VAD name. For example,
     * ["en"] counts, while ["tinylid"] and ["en","silero-vad"] do not.
     */
    static boolean hasModels() {
        long now = SystemClock.elapsedRealtime();
        if (lastDueCheck == 0 || now - lastDueCheck > 60000) {
            lastDueCheck = now;
            if (due()) {
                fetch();
            }
        }
        ArrayList<TLRPC.TL_transcriptionModel> cached = cached();
        if (cached == null) {
            return false;
        }
        for (TLRPC.TL_transcriptionModel model : cached) {
            if (!model.languages.isEmpty() &&
                !model.languages.contains(DictationModels.LID) &&
                !model.languages.contains(DictationModels.VAD)) {
                return true;
            }
        }
        return false;
    }

    static ArrayList<TLRPC.TL_transcriptionModel> cachedList() {
        return cached();
    }

    /**
     * Due when there is no list, when the list is older than its period, when the list is empty
     * and nothing was fetched this process, or when the build key differs. For example, an empty
     * list stored 30 minutes ago is due on the first call after start, because lastFetch is 0.
     */
    private static boolean due() {
        ArrayList<TLRPC.TL_transcriptionModel> cached = cached();
        long age = System.currentTimeMillis() - prefs().getLong(PREFS_CHECKED, 0L);
        return cached == null ||
            age > (cached.isEmpty() ? EMPTY_CHECK_PERIOD : CHECK_PERIOD) ||
            (cached.isEmpty() && lastFetch == 0) ||
            !(BuildVars.BUILD_VERSION_STRING + "/" + DictationAsr.version()).equals(prefs().getString(PREFS_BUILD, null));
    }

    /**
     * The wait happens on its own thread, so the caller returns at once.
     */
    static void refresh() {
        CountDownLatch started = fetch();
        if (started != null) {
            new Thread(() -> await(started), "DictationModels").start();
        }
    }

    /**
     * Blocks for up to 20 s only when the list is due and a fetch can start. Otherwise it returns
     * the cache, which may be null.
     */
    static ArrayList<TLRPC.TL_transcriptionModel> list() {
        if (due()) {
            CountDownLatch started = fetch();
            if (started != null) {
                await(started);
            }
        }
        return cached();
    }

    /**
     * Always tries to fetch, subject to the one-minute limit and the account check. When fetch
     * returns null, the cached list comes back immediately.
     */
    static ArrayList<TLRPC.TL_transcriptionModel> fresh() {
        CountDownLatch started = fetch();
        if (started != null) {
            await(started);
        }
        return cached();
    }

    /**
     * An interrupt or a timeout ends the wait silently. Callers read the cache either way.
     */
    private static void await(CountDownLatch fetch) {
        try {
            fetch.await(FETCH_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Returns the running latch if there is one. It returns null when throttled or when there is
     * no valid account, so callers must handle null.
     */
    private static synchronized CountDownLatch fetch() {
        if (fetching != null) {
            return fetching;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastFetch != 0 && now - lastFetch < MIN_FETCH_PERIOD) {
            return null;
        }
        int account = account();
        if (!UserConfig.isValidAccount(account)) {
            return null;
        }
        lastFetch = now;

        CountDownLatch done = new CountDownLatch(1);
        fetching = done;
        TLRPC.TL_messages_getTranscriptionModels req = new TLRPC.TL_messages_getTranscriptionModels();
        req.version = DictationAsr.version();
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> {
            // Only a Vector reply replaces the list. An empty result is still stored, which
            // triggers the hourly recheck.
            if (response instanceof Vector) {
                ArrayList<TLRPC.TL_transcriptionModel> models = new ArrayList<>();
                for (Object item : ((Vector) response).objects) {
                    if (item instanceof TLRPC.TL_transcriptionModel) {
                        TLRPC.TL_transcriptionModel model = (TLRPC.TL_transcriptionModel) item;
                        // Models whose document is not a TL_document are dropped.
                        if (model.document instanceof TLRPC.TL_document) {
                            models.add(model);
                        }
                    }
                }
                // Replacing and persisting under the lock keeps cached() from seeing one without
                // the other.
                synchronized (DictationModels.class) {
                    list = models;
                    store(models);
                }
                Log.d(TAG, "speech models: " + models.size() + " from the server");
                DictationAsr.rebuildModels();
                DictationAsr.notifyChanged();
            } else {
                Log.d(TAG, "speech models: list failed: " + (error != null ? error.text : null));
            }
            // fetching is cleared before countDown, so a waiter that wakes can start a new
            // request.
            synchronized (DictationModels.class) {
                fetching = null;
            }
            done.countDown();
        });
        return done;
    }

    /**
     * Matches the exact language set, ignoring order, by sorting both sides. For example,
     * find(models, "ru", "en") matches ["en","ru"] but not ["en"] or ["en","ru","uk"]. Duplicates
     * count, so ["en","en"] does not match ["en"]. langs is cloned so the caller's array is not
     * reordered.
     */
    static TLRPC.TL_transcriptionModel find(ArrayList<TLRPC.TL_transcriptionModel> models, String... langs) {
        if (models == null) {
            return null;
        }
        String[] want = langs.clone();
        Arrays.sort(want);
        for (TLRPC.TL_transcriptionModel model : models) {
            String[] have = model.languages.toArray(new String[0]);
            Arrays.sort(have);
            if (Arrays.equals(want, have)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Returns the document's byte size for the matching cached model, or 0 when there is no cache
     * or no match.
     */
    static long size(String... langs) {
        TLRPC.TL_transcriptionModel model = find(cached(), langs);
        return model != null ? model.document.size : 0;
    }

    /**
     * With the stored id gone, its default of 0 differs from the document id, so the next download
     * treats an existing file as outdated.
     */
    static void forget(File file) {
        prefs().edit().remove(PREFS_DOC + file.getName()).apply();
    }

    static void forgetAll() {
        SharedPreferences.Editor edit = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(PREFS_DOC)) {
                edit.remove(key);
            }
        }
        edit.apply();
    }

    /**
     * Receives the loaded and total byte counts from fileLoadProgressChanged events.
     */
    public interface Progress {
        void on(long loaded, long total);
    }

    /**
     * Chooses the preset for the current network type. Only its enabled flag decides.
     */
    public static boolean canAutoDownload() {
        DownloadController controller = DownloadController.getInstance(account());
        int type = ApplicationLoader.getAutodownloadNetworkType();
        DownloadController.Preset preset;
        // 1 = Wi-Fi, 2 = roaming, anything else = mobile
        if (type == 1) {
            preset = controller.getCurrentWiFiPreset();
        } else if (type == 2) {
            preset = controller.getCurrentRoamingPreset();
        } else {
            preset = controller.getCurrentMobilePreset();
        }
        return preset != null && preset.enabled;
    }

    /**
     * An existing file is replaced only on Wi-Fi with the Wi-Fi auto-download preset enabled.
     */
    private static boolean canUpdate() {
        DownloadController.Preset wifi = DownloadController.getInstance(account()).getCurrentWiFiPreset();
        return ApplicationLoader.isConnectedToWiFi() && wifi != null && wifi.enabled;
    }

    /**
     * A missing file is not an update. Only an existing file whose stored id differs from the
     * model's document id is.
     */
    static boolean hasUpdate(TLRPC.TL_transcriptionModel model, File file) {
        return model != null &&
            file.exists() &&
            prefs().getLong(PREFS_DOC + file.getName(), 0) != model.document.id;
    }

    static int download(TLRPC.TL_transcriptionModel model, File file, Progress progress) {
        return download(model, file, false, progress);
    }

    /**
     * Returns 1 when a new file was written and -1 on failure. It returns 0 when nothing was
     * needed or deferred: the file is up to date, an existing file has no model, or an update is
     * held back. metered true skips the network check for updates. A missing file is always
     * fetched regardless of network.
     */
    static int download(TLRPC.TL_transcriptionModel model, File file, boolean metered, Progress progress) {
        if (model == null) {
            return file.exists() ? 0 : -1;
        }
        TLRPC.Document document = model.document;
        String key = PREFS_DOC + file.getName();
        if (file.exists()) {
            if (prefs().getLong(key, 0) == document.id) {
                return 0;
            }
            if (!metered && !canUpdate()) {
                Log.d(TAG, "speech models: " + file.getName() + " has an update, not on Wi-Fi / auto-download");
                return 0;
            }
        }
        long started = SystemClock.elapsedRealtime();
        // Blocks until the loader finishes, fails or stalls.
        File cached = load(document, progress);
        if (cached == null) {
            return -1;
        }
        // Writing to a .part file and renaming means the target never holds partial data under its
        // real name. The finally block deletes the .part (a no-op after a successful rename) and
        // the loader's copy.
        File tmp = new File(file.getParentFile(), file.getName() + ".part");
        try {
            file.getParentFile().mkdirs();
            try (InputStream in = new BufferedInputStream(new FileInputStream(cached)); OutputStream out = new FileOutputStream(tmp)) {
                // gzip magic bytes decide whether the file is unpacked or copied as is
                in.mark(2);
                boolean gzipped = in.read() == 0x1f && in.read() == 0x8b;
                in.reset();
                try (InputStream input = gzipped ? new GZIPInputStream(in, 65536) : in) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            if (!tmp.renameTo(file)) {
                Log.d(TAG, "speech models: couldn't store " + file.getName());
                return -1;
            }
            // The id is recorded only after the rename, so an interrupted write is retried next
            // time.
            prefs().edit().putLong(key, document.id).apply();
            Log.d(TAG, "speech models: " + file.getName() + " (" + TextUtils.join(",", model.languages) + " v" + model.version + "), " +
                cached.length() + " → " + file.length() + " bytes in " + (SystemClock.elapsedRealtime() - started) + " ms");
            return 1;
        } catch (Throwable e) {
            Log.d(TAG, "speech models: " + file.getName() + " unzip failed: " + e);
            return -1;
        } finally {
            tmp.delete();
            cached.delete();
        }
    }

    /**
     * Returns an already-downloaded attach file at once. Otherwise observers are registered and
     * the load starts on the UI thread while the calling thread blocks.
     */
    private static File load(TLRPC.Document document, Progress progress) {
        int account = account();
        FileLoader loader = FileLoader.getInstance(account);
        File path = loader.getPathToAttach(document, true);
        if (path.exists()) {
            return path;
        }
        String name = FileLoader.getAttachFileName(document);
        CountDownLatch done = new CountDownLatch(1);
        File[] result = new File[1];
        long[] lastEvent = {SystemClock.elapsedRealtime()};
        NotificationCenter.NotificationCenterDelegate delegate = new NotificationCenter.NotificationCenterDelegate() {
            @Override
            public void didReceivedNotification(int id, int arg1, Object... args) {
                // Events for other files are ignored, and each matching event resets the stall
                // clock.
                if (args.length == 0 || !name.equals(args[0])) {
                    return;
                }
                lastEvent[0] = SystemClock.elapsedRealtime();
                if (id == NotificationCenter.fileLoadProgressChanged) {
                    if (progress != null) {
                        progress.on((Long) args[1], (Long) args[2]);
                    }
                } else if (id == NotificationCenter.fileLoaded) {
                    // Prefers the path carried by the event, falling back to the expected attach
                    // path.
                    result[0] = args.length > 1 && args[1] instanceof File ? (File) args[1] : path;
                    done.countDown();
                } else if (id == NotificationCenter.fileLoadFailed) {
                    Log.d(TAG, "speech models: " + name + " download failed (" + (args.length > 1 ? args[1] : "") + ")");
                    // Dropping the check time makes the list due, so the next check refetches it,
                    // possibly with new documents.
                    prefs().edit().remove(PREFS_CHECKED).apply();
                    done.countDown();
                }
            }
        };
        int[] events = {NotificationCenter.fileLoadProgressChanged, NotificationCenter.fileLoaded, NotificationCenter.fileLoadFailed};
        AndroidUtilities.runOnUIThread(() -> {
            NotificationCenter notifications = NotificationCenter.getInstance(account);
            for (int event : events) {
                notifications.addObserver(delegate, event);
            }
            loader.loadFile(document, "speech_model", 3, 1);
        });
        try {
            // Polls every 10 s and gives up after 120 s without events. A failure ends the wait
            // through countDown with result still null.
            while (!done.await(10, TimeUnit.SECONDS)) {
                if (SystemClock.elapsedRealtime() - lastEvent[0] > STALL_MS) {
                    Log.d(TAG, "speech models: " + name + " download stalled");
                    break;
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Observers are removed on the UI thread on every exit path.
            AndroidUtilities.runOnUIThread(() -> {
                NotificationCenter notifications = NotificationCenter.getInstance(account);
                for (int event : events) {
                    notifications.removeObserver(delegate, event);
                }
            });
        }
        // Returns null after a failure, stall or interrupt, or if the file vanished.
        return result[0] != null && result[0].exists() ? result[0] : null;
    }
}
