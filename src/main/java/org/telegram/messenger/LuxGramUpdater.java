/*
 * Checks a JSON manifest for a newer build and offers it to the user. A check starts on the
 * calling thread, which only throttles and records the time. It then moves to the global
 * background queue to fetch the manifest from a rotating list of sources, compare version codes
 * and choose a download URL, and finally returns to the UI thread to show a dialog. Download state
 * lives in one private preferences file shared by every step: the current DownloadManager id, the
 * version code it belongs to, and whether a silent pre-download has finished. Downloads are
 * watched by main-thread polling, and a finished file is handed to the package installer.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.ui.ActionBar.AlertDialog;

// LuxGram: self-update checker.
//
// Reads the update manifest, compares its version code with the running build, and if a newer
// build exists it shows a dialog whose main button downloads the APK via DownloadManager into the
// app's external files dir and hands it to the package-installer intent.
//
// Automatic checks run at most once every CHECK_INTERVAL.
public class LuxGramUpdater {

    /**
     * Name of the preferences file holding lastCheck, srcIdx, dlId, predlCode and predlReady;
     * every method reaches it through prefs().
     */
    private static final String PREFS = "luxgram_updater";

    // Manifest sources, tried in turn starting from the last one that worked.
    private static final String[] MANIFEST_URLS = {
        "https://updates.example/downloads/latest.json",
        "https://cdn.jsdelivr.net/gh/example-owner/example-app-updates@main/latest.json",
        "https://raw.githubusercontent.com/example-owner/example-app-updates/main/latest.json",
        "https://api.github.com/repos/example-owner/example-app-updates/contents/latest.json"
    };

    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000. Only automatic checks are held
     * back by it.
     */
    private static final long CHECK_INTERVAL = 2L * 60 * 60 * 1000;

    /**
     * Opened from the application context, so it does not depend on which Activity started the
     * check.
     */
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Call from an Activity once it is on screen. Checks at most once per CHECK_INTERVAL.
    // The result (if any) is rendered on the UI thread.
    public static void maybeCheck(final Activity parent) {
        // Automatic path: subject to the user setting and the interval, and silent when there is
        // nothing to offer.
        check(parent, false);
    }
    /**
     * Manual path: skips the setting and the interval, and reports checking, failure or up-to-date
     * through toasts.
     */
    public static void forceCheck(final Activity parent) {
        check(parent, true);
    }

    /**
     * showNegative doubles as the manual flag: it bypasses throttling, makes the manifest lookup
     * begin at source index 1, reports negative results, and skips the silent pre-download.
     */
    private static void check(final Activity parent, final boolean showNegative) {
        try {
            if (parent == null || parent.isFinishing()) return;
            // Honor the user's in-app updates setting; a manual check always runs.
            if (!showNegative && !SharedConfig.luxgramInAppUpdates) return;
            long now = System.currentTimeMillis();
            if (!showNegative) {
                long last = prefs().getLong("lastCheck", 0L);
                if (now - last < CHECK_INTERVAL) return;
            }
            // The timestamp is saved before the fetch, so a failed automatic check still waits the
            // full interval; for example, a check at t followed by one at t + 1 hour returns
            // early.
            prefs().edit().putLong("lastCheck", now).apply();

            if (showNegative) {
                toast(parent, LocaleController.getString(R.string.LuxGramUpdateChecking));
            }

            // Network work must stay off the main thread, so the rest moves to the background
            // queue; the Activity is carried along and rechecked in present().
            Utilities.globalQueue.postRunnable(() -> fetchAndOffer(parent, showNegative));
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Runs on the background queue. The manifest array is positional, as built by fetchFrom: 0
     * version name, 1 code, 2 url, 3 mirror, 4 notes, 5 arm64 url, 6 arm64 mirror.
     */
    private static void fetchAndOffer(final Activity parent, final boolean showNegative) {
        try {
            String[] m = fetchManifest(showNegative);
            if (m == null) {
                if (showNegative) {
                    AndroidUtilities.runOnUIThread(() -> toast(parent, LocaleController.getString(R.string.LuxGramUpdateFailed)));
                }
                return;
            }
            int remoteCode;
            try {
                // fetchFrom always writes an integer here, and a missing code arrives as "0",
                // which falls into the up-to-date branch for any positive build code.
                remoteCode = Integer.parseInt(m[1].trim());
            } catch (Exception nfe) {
                return;
            }
            int ourCode = SharedConfig.buildVersion();
            // Equal codes count as up to date; only a strictly greater remote code goes on to the
            // offer.
            if (remoteCode <= ourCode) {
                if (showNegative) {
                    AndroidUtilities.runOnUIThread(() -> toast(parent, LocaleController.getString(R.string.LuxGramUpdateLatest)));
                }
                return;
            }
            // Ignore manifests without a usable download URL.
            if (m[2] == null || m[2].trim().length() < 10) {
                // A URL shorter than 10 characters after trimming is dropped without a toast, even
                // on a manual check.
                return;
            }

            // Pick the per-ABI build when this device is arm64.
            String downloadUrl;
            // The arm64 URL is used only when the primary ABI is arm64 and the manifest gives one
            // longer than 10 characters; its mirror is optional, since pickDownloadUrl ignores a
            // short or empty one. Otherwise the generic url and mirror are used.
            if (deviceIsArm64() && m.length > 5 && m[5] != null && m[5].trim().length() > 10) {
                String armArm64Mirror = (m.length > 6 ? m[6] : null);
                downloadUrl = pickDownloadUrl(m[5], armArm64Mirror);
            } else {
                downloadUrl = pickDownloadUrl(m[2], m[3]);
            }
            final String versionName = m[0];
            final String notes = m[4];
            // Automatic checks start a silent background download before prompting.
            if (!showNegative) {
                // Runs here on the background thread, so the dialog appears only after enqueueing;
                // a failure is logged and the prompt still follows.
                try { predownload(downloadUrl, remoteCode); } catch (Throwable ignore) { FileLog.e(ignore); }
            }
            // The dialog must be built on the UI thread, so present() is posted there.
            AndroidUtilities.runOnUIThread(() -> present(parent, versionName, notes, downloadUrl, remoteCode, showNegative));
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Tries each source at most once, wrapping around the array. With 4 sources and a stored
     * srcIdx of 2 the order is 2, 3, 0, 1; a manual check starts at 1 instead: 1, 2, 3, 0. The
     * first source that parses becomes the stored preference, and null means every source failed.
     */
    private static String[] fetchManifest(boolean showNegative) {
        int preferred = 0;
        try { preferred = prefs().getInt("srcIdx", 0); } catch (Throwable ignored) {}
        int start = showNegative ? 1 : preferred;
        for (int step = 0; step < MANIFEST_URLS.length; step++) {
            int idx = (start + step) % MANIFEST_URLS.length;
            // The GitHub contents API source needs the raw media type.
            String[] parsed = fetchFrom(MANIFEST_URLS[idx], idx == 3);
            if (parsed != null) {
                // Written only when it differs from the stored index, so repeated successes on the
                // same source cause no writes.
                if (idx != preferred) prefs().edit().putInt("srcIdx", idx).apply();
                return parsed;
            }
        }
        return null;
    }

    /**
     * Returns null on a non-200 status or any I/O or JSON error, so the caller moves on to the
     * next source. Missing keys become empty strings and a missing code becomes "0", keeping every
     * slot non-null.
     */
    private static String[] fetchFrom(String manifestUrl, boolean githubApi) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(manifestUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Connect and each read are limited to 8 s, so a dead source fails and the loop moves
            // on.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "LuxGram-Updater");
            if (githubApi) conn.setRequestProperty("Accept", "application/vnd.github.raw");
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            String json = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            JSONObject j = new JSONObject(json);
            return new String[] {
                j.optString("version", ""),
                String.valueOf(j.optInt("code", 0)),
                j.optString("url", ""),
                j.optString("mirror", ""),
                j.optString("notes", ""),
                j.optString("url_arm64", ""),
                j.optString("mirror_arm64", ""),
            };
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        } finally {
            // Disconnect runs on every exit path, including the early non-200 return.
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
        }
    }

    // True when this device's primary ABI is arm64.
    private static boolean deviceIsArm64() {
        try {
            // SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI; any
            // exception here counts as arm64.
            String[] abis = Build.SUPPORTED_ABIS;
            return abis != null && abis.length > 0 && abis[0] != null && abis[0].contains("arm64");
        } catch (Throwable t) { return true; }
    }

    // Use the primary URL unless a cheap HEAD check shows it is unreachable; then fall back
    // to the mirror.
    private static String pickDownloadUrl(String primary, String mirror) {
        // The HEAD probe runs only when a usable mirror (over 10 characters trimmed) exists, so
        // without a mirror no extra request is made; the primary is returned untrimmed.
        if (mirror != null && mirror.trim().length() > 10 && !responds(primary)) {
            return mirror.trim();
        }
        return primary;
    }

    // A quick HEAD probe — a real file answers; a block page / 5xx does not.
    private static boolean responds(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestMethod("HEAD");
            c.setRequestProperty("User-Agent", "LuxGram-Updater");
            int code = c.getResponseCode();
            // Any 2xx or 3xx counts as reachable: 302 passes, while 404, 503 or a connection error
            // return false.
            return code >= 200 && code < 400;
        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs on the UI thread. The Activity may have closed during the fetch, hence the recheck.
     */
    private static void present(final Activity parent, String versionName, String notes, String downloadUrl, int remoteCode, boolean showNegative) {
        try {
            if (parent == null || parent.isFinishing()) return;
            // If a background pre-download already finished for this version, the prompt's main
            // action becomes an instant install instead of re-downloading.
            long predlId = prefs().getLong("dlId", -1);
            int predlCode = prefs().getInt("predlCode", -1);
            // Three states come from stored download state: ready (dlId set, predlCode equals this
            // version, predlReady true), downloading (the same but not ready), or neither.
            // Example: dlId 42, predlCode 1234, remoteCode 1234 and predlReady false give
            // downloading, so the button polls id 42 and installs when it finishes.
            final boolean alreadyDownloaded = predlId != -1 && predlCode == remoteCode && prefs().getBoolean("predlReady", false);
            // Still downloading in the background? offer to auto-install when it finishes.
            final boolean downloading = !alreadyDownloaded && predlId != -1 && predlCode == remoteCode;
            AlertDialog b = new AlertDialog(parent, 0);
            b.setTitle("🎉 نسخه جدید لوکس‌گرام — v" + versionName);
            StringBuilder msg = new StringBuilder();
            if (notes != null && notes.trim().length() > 0) {
                msg.append(notes.trim()).append("\n\n");
            }
            if (alreadyDownloaded) {
                msg.append(LocaleController.getString(R.string.LuxGramUpdatePredownloaded));
                b.setMessage(msg.toString());
                b.setPositiveButton(LocaleController.getString(R.string.LuxGramUpdateInstallNow), (d, which) ->
                    installPredownloaded(parent));
            } else if (downloading) {
                // This message holds only the notes; the button resumes watching the background
                // download through pollDownload, which launches the installer on success.
                b.setMessage(msg.toString());
                b.setPositiveButton(LocaleController.getString(R.string.LuxGramUpdateAfterDownload), (d, which) ->
                    pollDownload(parent, predlId));
            } else {
                msg.append("نسخه ").append(versionName).append(" آماده است. با یک دکمه نصبش کن 🚀");
                b.setMessage(msg.toString());
                // Captures the URL chosen on the background thread, so the foreground download
                // uses the same mirror choice.
                b.setPositiveButton(LocaleController.getString(R.string.LuxGramUpdateBtn), (d, which) ->
                    startDownload(parent, downloadUrl));
            }
            // A null listener only closes the dialog; nothing is recorded, so the next automatic
            // check after the interval offers the update again.
            b.setNegativeButton(LocaleController.getString(R.string.LuxGramUpdateLater), null);
            b.show();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    // Download the update in the background without a system notification, unless this
    // version has already been downloaded.
    private static void predownload(String downloadUrl, int remoteCode) {
        try {
            SharedPreferences p = prefs();
            // Skips only when a finished file exists for this exact code; an unfinished one for
            // the same code is cancelled and restarted below.
            if (p.getBoolean("predlReady", false) && p.getInt("predlCode", -1) == remoteCode) return;
            Context ctx = ApplicationLoader.applicationContext;
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            // Cancel any previous download.
            long oldId = p.getLong("dlId", -1);
            // Only one dlId is tracked at a time, shared with startDownload, so the previous
            // download is removed before a new one is enqueued.
            if (oldId != -1) {
                try { dm.remove(oldId); } catch (Throwable ignored) {}
            }
            String filename = "LuxGram-predl.apk";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
            req.setTitle("LuxGram update");
            req.setDescription("دانلود خودکار آپدیت (وای‌فای و اینترنت موبایل)");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            req.setMimeType("application/vnd.android.package-archive");
            // Allowed on metered networks but not while roaming.
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(false);
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, filename);
            long dlId = dm.enqueue(req);
            // Count this file download.
            LuxGramStorePing.downloadPing();
            // predlReady stays false until pollPredownload sees success, so present() treats the
            // file as still downloading in the meantime.
            p.edit()
             .putLong("dlId", dlId)
             .putInt("predlCode", remoteCode)
             .putBoolean("predlReady", false)
             .apply();
            // Polling runs on the main looper, independent of any dialog.
            pollPredownload(dlId);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Polls every 2 s for up to 900 ticks, about 30 minutes. Each write first checks that the
     * stored dlId still equals this id, so a stale poll does not mark or clear a newer download
     * started afterwards.
     */
    private static void pollPredownload(long dlId) {
        Context ctx = ApplicationLoader.applicationContext;
        final DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;
        final Handler h = new Handler(Looper.getMainLooper());
        final int[] attempts = {0};
        // One-element arrays let the lambda count attempts and reschedule itself, since it cannot
        // reassign captured locals or name itself.
        final Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            try {
                int status = 0;
                Cursor c = dm.query(new DownloadManager.Query().setFilterById(dlId));
                if (c != null) {
                    // A missing row leaves status 0, which is neither success nor failure, so
                    // polling continues until the attempt limit.
                    if (c.moveToFirst()) status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    c.close();
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    if (prefs().getLong("dlId", -1) == dlId) prefs().edit().putBoolean("predlReady", true).apply();
                    return;
                }
                if (status == DownloadManager.STATUS_FAILED || ++attempts[0] > 900) {
                    // On failure or timeout the id is cleared, so present() falls back to offering
                    // a fresh download.
                    if (prefs().getLong("dlId", -1) == dlId) prefs().edit().putLong("dlId", -1).putBoolean("predlReady", false).apply();
                    return;
                }
                h.postDelayed(tick[0], 2000);
            } catch (Throwable t) { FileLog.e(t); }
        };
        h.postDelayed(tick[0], 2000);
    }

    /**
     * Uses the id stored by the last download; a null URI means DownloadManager no longer has the
     * file, and the user gets a failure toast.
     */
    private static void installPredownloaded(Context ctx) {
        try {
            long dlId = prefs().getLong("dlId", -1);
            if (dlId == -1) return;
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            Uri file = dm.getUriForDownloadedFile(dlId);
            if (file == null) {
                toast(ctx, LocaleController.getString(R.string.LuxGramUpdateFailed));
                return;
            }
            install(ctx, file);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    // True when the active network is unmetered (Wi-Fi / unlimited link).
    private static boolean unmetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(net);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Throwable t) { return false; }
    }

    /**
     * Called from the dialog button on the UI thread. Replaces any tracked download, shows a
     * notification on completion, and polls so the installer opens when the file lands.
     */
    private static void startDownload(final Context ctx, String url) {
        try {
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            // Drop any previous pending download id to free disk space.
            long prior = prefs().getLong("dlId", -1);
            if (prior != -1) {
                try { dm.remove(prior); } catch (Throwable ignored) {}
            }
            // The file name uses the running build's version string, not the new version's.
            String filename = "LuxGram-v" + BuildVars.BUILD_VERSION_STRING + "-new.apk";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(filename);
            req.setDescription("لوکس‌گرام — در حال دانلود نسخه جدید");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, filename);
            long dlId = dm.enqueue(req);
            LuxGramStorePing.downloadPing();
            // predlCode -1 marks this id as a foreground download, so a later present() does not
            // treat it as a finished pre-download.
            prefs().edit().putLong("dlId", dlId).putInt("predlCode", -1).putBoolean("predlReady", false).apply();
            toast(ctx, LocaleController.getString(R.string.LuxGramUpdateDownloadStarted));
            pollDownload(ctx, dlId);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    // Poll the DownloadManager status; when the file lands, start the package-installer intent.
    private static void pollDownload(final Context ctx, final long dlId) {
        // Same 2 s and 900-tick schedule as pollPredownload, about 30 minutes; unlike it, this
        // poll changes no stored state and ends either in the installer or in a failure toast.
        final DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;
        final Handler h = new Handler(Looper.getMainLooper());
        final int[] attempts = {0};
        final Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            try {
                DownloadManager.Query q = new DownloadManager.Query().setFilterById(dlId);
                Cursor c = dm.query(q);
                int status = 0;
                if (c != null) {
                    if (c.moveToFirst()) status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    c.close();
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Uri file = dm.getUriForDownloadedFile(dlId);
                    if (file == null) {
                        toast(ctx, LocaleController.getString(R.string.LuxGramUpdateFailed));
                        return;
                    }
                    install(ctx, file);
                } else if (status == DownloadManager.STATUS_FAILED || ++attempts[0] > 900) {
                    toast(ctx, LocaleController.getString(R.string.LuxGramUpdateFailed));
                } else {
                    h.postDelayed(tick[0], 2000);
                }
            } catch (Throwable t) {
                FileLog.e(t);
            }
        };
        h.postDelayed(tick[0], 2000);
    }

    /**
     * NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
     * installer open the content URI from DownloadManager.
     */
    private static void install(Context ctx, Uri apkUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Any failure to show the toast is swallowed so it cannot interrupt the update flow.
     */
    private static void toast(Context ctx, String text) {
        try {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {}
    }
}
