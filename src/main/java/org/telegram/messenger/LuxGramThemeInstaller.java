/*
 * Installs two bundled branded themes, gold and red, from app assets into the Theme registry, each
 * tuned by a stored 0..100 intensity, and keeps one of them pinned as both day and night theme
 * unless a user-chosen free theme is recorded. All state lives in the global main settings: the
 * brand mode, a per-variant asset version, per-variant intensity and the free-theme name.
 * ensureThemeAsset is the shared build step: copy asset to a temp file, tune it, register it with
 * Theme.applyThemeFile, then stamp the version. setLoveMode and applyCustomThemeFile both write
 * the same theme and nighttheme keys and turn auto-night off, so one theme holds at all times.
 * resolveDayNightTheme lets day/night selection keep the branded or free theme.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.telegram.ui.ActionBar.Theme;

public class LuxGramThemeInstaller {

    /**
     * Lookup keys passed to Theme.getTheme, and written as the theme and nighttheme preference
     * values when a branded variant is selected.
     */
    public static final String GOLD_KEY = "LuxGram Gold Luxe.attheme";
    public static final String RED_KEY = "LuxGram Red Luxe.attheme";
    public static final String GOLD_THEME_NAME = "LuxGram Gold Luxe";
    public static final String RED_THEME_NAME = "LuxGram Red Luxe";
    /**
     * Stored per variant after a successful install; a stored value that differs (setIntensity
     * writes 0) makes ensureThemeAsset rebuild that variant on its next call.
     */
    public static final int THEME_ASSET_VERSION = 10;

    private static final String PREF_FREE_THEME = "luxgram_theme_free";
    /**
     * Makes onAppReady do its work once per process; volatile keeps the flag visible across
     * threads.
     */
    private static volatile boolean tried;

    public static void onAppReady() {
        if (tried) return;
        tried = true;
        LuxGramLuxTexts.invalidate();
        ensureLuxGramTheme();
    }

    /**
     * Both assets are ensured first so either variant can be switched to later. In free mode the
     * user's theme is kept only while the active theme file exists and has the 256 bytes
     * applyCustomThemeFile asks of it; otherwise free mode is dropped and the branded variant
     * reapplied. Outside free mode the branded variant is reapplied on every call. Errors are
     * logged, never thrown.
     */
    public static void ensureLuxGramTheme() {
        try {
            ensureThemeAsset(false);
            ensureThemeAsset(true);
            if (isFreeThemeMode()) {
                Theme.ThemeInfo active = Theme.getActiveTheme();
                File file = active != null && active.pathToFile != null ? new File(active.pathToFile) : null;
                if (file != null && file.exists() && file.length() >= 256) {
                    return;
                }
                clearFreeThemeMode();
                setLoveMode(isLoveMode());
                return;
            }
            setLoveMode(isLoveMode());
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * The stored brand mode wins; if it is missing or neither "love" nor "gold",
     * SharedConfig.luxgramThemeRed decides and is written back so later calls read the preference.
     * Example: mode null, luxgramThemeRed true, so "love" is stored and true returned. On an
     * exception the flag is returned without writing anything.
     */
    public static boolean isLoveMode() {
        try {
            SharedPreferences prefs = MessagesController.getGlobalMainSettings();
            String mode = prefs.getString("luxgram_brand_mode", null);
            if ("love".equals(mode)) return true;
            if ("gold".equals(mode)) return false;
            boolean love = SharedConfig.luxgramThemeRed;
            prefs.edit().putString("luxgram_brand_mode", love ? "love" : "gold").apply();
            return love;
        } catch (Throwable e) {
            FileLog.e(e);
            return SharedConfig.luxgramThemeRed;
        }
    }

    /**
     * Returns false and changes nothing if either asset cannot be ensured or the chosen key is not
     * registered.
     */
    public static boolean setLoveMode(boolean love) {
        try {
            if (!ensureThemeAsset(false) || !ensureThemeAsset(true)) {
                return false;
            }

            String key = love ? RED_KEY : GOLD_KEY;
            Theme.ThemeInfo info = Theme.getTheme(key);
            if (info == null) return false;

            // Day and night theme get the same key and auto-night is set to NONE, so automatic
            // switching cannot swap the branded theme out; persisted before the theme is applied.
            MessagesController.getGlobalMainSettings().edit()
                    .putString("luxgram_brand_mode", love ? "love" : "gold")
                    .putString("theme", key)
                    .putString("nighttheme", key)
                    .putInt("selectedAutoNightType", Theme.AUTO_NIGHT_TYPE_NONE)
                    .apply();
            LuxGramLuxTexts.invalidate();
            SharedConfig.setLuxGramThemeRed(love);

            // Mirror the persisted auto-night setting in memory and cancel any pending auto-night
            // callbacks.
            Theme.selectedAutoNightType = Theme.AUTO_NIGHT_TYPE_NONE;
            Theme.cancelAutoNightThemeCallbacks();
            Theme.setCurrentNightTheme(info);

            Theme.applyTheme(info, true, false);
            // Night theme is set again after applyTheme so it equals info once applying has
            // finished.
            Theme.setCurrentNightTheme(info);
            return true;
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Fast path: when the stored version equals THEME_ASSET_VERSION and the registered theme's
     * file exists and exceeds 1024 bytes, nothing is rebuilt. Otherwise the theme is rebuilt.
     * Returns false when there is no context, the copy fails or applyThemeFile returns null; the
     * version is stamped only on success, so a failure is retried on the next call.
     */
    private static boolean ensureThemeAsset(boolean red) {
        try {
            String themeName = red ? RED_THEME_NAME : GOLD_THEME_NAME;
            String assetName = red ? "luxgram_red.attheme" : "luxgram_gold.attheme";
            String key = red ? RED_KEY : GOLD_KEY;
            SharedPreferences prefs = MessagesController.getGlobalMainSettings();
            String versionKey = red ? "luxgram_theme_asset_version_red" : "luxgram_theme_asset_version_gold";
            if (prefs.getInt(versionKey, 0) == THEME_ASSET_VERSION) {
                Theme.ThemeInfo existing = Theme.getTheme(key);
                if (existing != null && existing.pathToFile != null) {
                    File f = new File(existing.pathToFile);
                    if (f.exists() && f.length() > 1024) return true;
                }
            }

            Context ctx = ApplicationLoader.applicationContext;
            if (ctx == null) return false;

            // Temp name is the theme name plus ".install.tmp", e.g. "LuxGram Gold
            // Luxe.install.tmp"; it is deleted after applyThemeFile whatever that returns.
            File install = new File(ApplicationLoader.getFilesDirFixed(), themeName + ".install.tmp");
            if (!copyAsset(ctx, assetName, install)) {
                return false;
            }

            // The copied file is tuned before registration, with redness for red and goldness for
            // gold, both already clamped to 0..100.
            LuxGramThemeTuner.tune(install, red, red ? getRedness() : getGoldness());

            Theme.ThemeInfo applied = Theme.applyThemeFile(install, themeName, null, false);
            try {
                install.delete();
            } catch (Throwable ignore) {}

            if (applied != null) {
                prefs.edit().putInt(versionKey, THEME_ASSET_VERSION).apply();
                return true;
            }
            return false;
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    public static boolean applyVariant(boolean love) {
        return setLoveMode(love);
    }

    /**
     * Writes only preference values that differ from the stored ones; the -1 default makes a
     * missing auto-night type count as different. The night theme is set only when info is already
     * the active theme.
     */
    private static void pinBrandedTheme(Theme.ThemeInfo info) {
        try {
            SharedPreferences prefs = MessagesController.getGlobalMainSettings();
            SharedPreferences.Editor editor = prefs.edit();
            if (!info.getKey().equals(prefs.getString("theme", null))) {
                editor.putString("theme", info.getKey());
            }
            if (!info.getKey().equals(prefs.getString("nighttheme", null))) {
                editor.putString("nighttheme", info.getKey());
            }
            if (prefs.getInt("selectedAutoNightType", -1) != Theme.AUTO_NIGHT_TYPE_NONE) {
                editor.putInt("selectedAutoNightType", Theme.AUTO_NIGHT_TYPE_NONE);
            }
            editor.apply();
            Theme.selectedAutoNightType = Theme.AUTO_NIGHT_TYPE_NONE;
            Theme.cancelAutoNightThemeCallbacks();
            if (Theme.getActiveTheme() == info) {
                Theme.setCurrentNightTheme(info);
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Returns one of two fixed colour constants chosen by the brand mode, read from preferences on
     * each call.
     */
    public static int accentColor() {
        return isLoveMode() ? 0xffe63b52 : 0xffffc94a;
    }

    public static boolean isGoldMode() {
        return !isLoveMode();
    }

    public static int accentLightColor() {
        return isLoveMode() ? 0xffff7a96 : 0xffffe08a;
    }

    /**
     * Defaults to 50 when unset; stored values outside 0..100 are clamped, e.g. 130 gives 100.
     */
    public static int getGoldness() {
        return clampIntensity(MessagesController.getGlobalMainSettings().getInt("luxgram_goldness", 50));
    }

    public static int getRedness() {
        return clampIntensity(MessagesController.getGlobalMainSettings().getInt("luxgram_redness", 50));
    }

    /**
     * Stores the clamped value and zeroes that variant's asset version in one edit, so
     * ensureThemeAsset skips its fast path and rebuilds with the new intensity. It then reapplies
     * the current mode, which may be the other variant. Example: setIntensity(true, -5) stores
     * redness 0.
     */
    public static boolean setIntensity(boolean red, int value) {
        try {
            int clamped = clampIntensity(value);
            MessagesController.getGlobalMainSettings().edit()
                    .putInt(red ? "luxgram_redness" : "luxgram_goldness", clamped)
                    .putInt(red ? "luxgram_theme_asset_version_red" : "luxgram_theme_asset_version_gold", 0)
                    .apply();
            if (!ensureThemeAsset(red)) {
                return false;
            }
            return setLoveMode(isLoveMode());
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Free mode is defined only by this preference being present; any non-null value, even an
     * empty one, counts. Returns null on error.
     */
    public static String freeThemeName() {
        try {
            return MessagesController.getGlobalMainSettings().getString(PREF_FREE_THEME, null);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static boolean isFreeThemeMode() {
        return freeThemeName() != null;
    }

    /**
     * Only removes the marker; the caller has to reapply a branded theme itself, as
     * ensureLuxGramTheme does.
     */
    public static void clearFreeThemeMode() {
        try {
            MessagesController.getGlobalMainSettings().edit().remove(PREF_FREE_THEME).apply();
            LuxGramLuxTexts.invalidate();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Copies the asset to a temp file and passes it to applyCustomThemeFile, which records
     * themeName as the free theme. The temp file is deleted whatever the result.
     */
    public static boolean applyCuratedTheme(String assetName, String themeName) {
        try {
            Context ctx = ApplicationLoader.applicationContext;
            if (ctx == null) return false;
            File install = new File(ApplicationLoader.getFilesDirFixed(), themeName + ".install.tmp");
            if (!copyAsset(ctx, assetName, install)) return false;
            boolean ok = applyCustomThemeFile(install, themeName);
            try {
                install.delete();
            } catch (Throwable ignore) {}
            return ok;
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Rejects a missing source or one under 256 bytes. The target is the files dir plus the name,
     * with ".attheme" appended when absent; both that path and the raw-name path must resolve to
     * direct children of the files dir, so a name that leaves it is refused. On success the free
     * theme, day and night keys are stored and auto-night is turned off.
     */
    public static boolean applyCustomThemeFile(File source, String themeFileName) {
        try {
            if (source == null || !source.exists() || source.length() < 256) return false;
            File target = new File(ApplicationLoader.getFilesDirFixed(), themeFileName.endsWith(".attheme") ? themeFileName : themeFileName + ".attheme");
            if (!isDirectChildOfFilesDir(target) || !isDirectChildOfFilesDir(new File(ApplicationLoader.getFilesDirFixed(), themeFileName))) return false;
            // Marks that parseFile is a temporary copy that must be deleted after parsing.
            boolean desired = false;
            File parseFile = source;
            // the source is the installed file itself, so parse a temporary copy of it
            if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
                parseFile = new File(ApplicationLoader.getFilesDirFixed(), themeFileName + ".studio.tmp");
                if (!AndroidUtilities.copyFile(target, parseFile)) return false;
                desired = true;
            }
            Theme.ThemeInfo applied = Theme.applyThemeFile(parseFile, themeFileName, null, false);
            if (desired) {
                try {
                    parseFile.delete();
                } catch (Throwable ignore) {}
            }
            if (applied == null) return false;
            String key = applied.getKey();
            // Stores themeFileName as given, with or without ".attheme", while the file on disk
            // always carries the suffix; readers append it when missing.
            MessagesController.getGlobalMainSettings().edit()
                    .putString(PREF_FREE_THEME, themeFileName)
                    .putString("theme", key)
                    .putString("nighttheme", key)
                    .putInt("selectedAutoNightType", Theme.AUTO_NIGHT_TYPE_NONE)
                    .apply();
            LuxGramLuxTexts.invalidate();
            Theme.selectedAutoNightType = Theme.AUTO_NIGHT_TYPE_NONE;
            Theme.cancelAutoNightThemeCallbacks();
            Theme.setCurrentNightTheme(applied);
            return true;
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Checked in order: a branded night theme is kept as is; in free mode any non-null night theme
     * is kept; otherwise the current mode's asset is ensured and pinned. Any failure returns the
     * input, which may be null.
     */
    public static Theme.ThemeInfo resolveDayNightTheme(Theme.ThemeInfo currentNightTheme) {
        try {
            if (currentNightTheme != null) {
                String key = currentNightTheme.getKey();
                if (GOLD_KEY.equals(key) || RED_KEY.equals(key)) {
                    return currentNightTheme;
                }
            }
            if (isFreeThemeMode() && currentNightTheme != null) {
                return currentNightTheme;
            }

            boolean love = isLoveMode();
            if (!ensureThemeAsset(love)) return currentNightTheme;
            Theme.ThemeInfo info = Theme.getTheme(love ? RED_KEY : GOLD_KEY);
            if (info != null) {
                pinBrandedTheme(info);
                return info;
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return currentNightTheme;
    }

    /**
     * Copies in 8 KB chunks until read returns a non-positive count; both streams are closed in
     * finally with close errors ignored. Logs and returns false on any failure.
     */
    private static boolean copyAsset(Context ctx, String assetName, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getAssets().open(assetName);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) {}
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the parent is
     * checked. The IOException it can throw is caught by the callers' handlers, which then return
     * false.
     */
    private static boolean isDirectChildOfFilesDir(File file) throws IOException {
        File base = ApplicationLoader.getFilesDirFixed().getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return base.equals(parent);
    }

    /**
     * Limits the value to 0..100 inclusive.
     */
    private static int clampIntensity(int value) {
        if (value < 0) return 0;
        if (value > 100) return 100;
        return value;
    }
}
