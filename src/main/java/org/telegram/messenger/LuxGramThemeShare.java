/*
 * Serialises the current theme and personalisation settings into a JSON string tagged with MAGIC,
 * and imports such a string back. Export takes the attheme text of the free theme file or active
 * theme, falling back to generated default colours, and adds SharedConfig flags, bubble radius and
 * intensities. Import checks the magic and attheme length, writes the text to a temp file and
 * installs it through LuxGramThemeInstaller.applyCustomThemeFile, which records it as a free
 * theme, then applies the personalisation. Import returns null on success and
 * "LuxGramThemeImportBad" otherwise; export returns null on failure.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColors;

public class LuxGramThemeShare {

    public static final String MAGIC = "LUXTHEME1";
    /**
     * Must match the installer's free-theme key, because readActiveAttheme and export read that
     * preference directly.
     */
    private static final String PREF_FREE_THEME = "luxgram_theme_free";

    /**
     * The name depends on where the text came from: with a file and a free theme set, the free
     * name loses its ".attheme" suffix, e.g. "Ocean.attheme" gives "Ocean"; with a file and no
     * free theme it stays "LuxGram"; with generated defaults the active theme's name is used when
     * present.
     */
    public static String exportThemeJson() {
        try {
            SharedPreferences prefs = MessagesController.getGlobalMainSettings();
            JSONObject root = new JSONObject();
            root.put("magic", MAGIC);
            root.put("version", 1);
            root.put("created", System.currentTimeMillis());

            String attheme = readActiveAttheme();
            String name = "LuxGram";
            if (attheme == null) {
                attheme = serializeDefaultColors();
                if (Theme.getActiveTheme() != null && Theme.getActiveTheme().name != null) {
                    name = Theme.getActiveTheme().name;
                }
            } else {
                String free = prefs.getString(PREF_FREE_THEME, null);
                if (free != null && free.length() > 0) {
                    name = free.endsWith(".attheme") ? free.substring(0, free.length() - 8) : free;
                }
            }
            // Texts under 256 characters, such as "" from a failed read or serialisation, make
            // export return null, matching the 256 minimum that import enforces.
            if (attheme.length() < 256) return null;

            root.put("name", name);
            root.put("attheme", attheme);

            JSONObject pers = new JSONObject();
            pers.put("font_size", SharedConfig.fontSize);
            pers.put("vazir", SharedConfig.luxgramVazirFont);
            pers.put("reading_mode", SharedConfig.luxgramReadingMode);
            pers.put("glass_ui", SharedConfig.luxgramGlassUI);
            pers.put("gold_chat", SharedConfig.luxgramGoldChat);
            pers.put("sparks", SharedConfig.luxgramSendSparks);
            pers.put("reaction_rain", SharedConfig.luxgramReactionRain);
            pers.put("members_bar", SharedConfig.luxgramMembersBar);
            pers.put("jalali_dates", SharedConfig.luxgramJalaliDates);
            pers.put("bubble_radius", prefs.getInt("bubbleRadius", 16));
            pers.put("goldness", prefs.getInt("luxgram_goldness", 50));
            pers.put("redness", prefs.getInt("luxgram_redness", 50));
            pers.put("free_theme", freeThemeMode());
            root.put("personalization", pers);
            return root.toString();
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Tries the free theme file in the files dir, then the active theme's asset file, then its
     * pathToFile, each required to exceed 256 bytes. Returns null when none qualifies; readFile
     * yields "" on a read error, which export then rejects by length.
     */
    private static String readActiveAttheme() {
        try {
            SharedPreferences prefs = MessagesController.getGlobalMainSettings();
            String free = prefs.getString(PREF_FREE_THEME, null);
            if (free != null && free.length() > 0) {
                String fname = free.endsWith(".attheme") ? free : free + ".attheme";
                File f = new File(ApplicationLoader.getFilesDirFixed(), fname);
                if (f.exists() && f.length() > 256) {
                    return readFile(f);
                }
            }
            Theme.ThemeInfo active = Theme.getActiveTheme();
            if (active != null) {
                if (active.assetName != null) {
                    File f = Theme.getAssetFile(active.assetName);
                    if (f != null && f.exists() && f.length() > 256) return readFile(f);
                }
                if (active.pathToFile != null) {
                    File f = new File(active.pathToFile);
                    if (f.exists() && f.length() > 256) return readFile(f);
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return null;
    }

    /**
     * Emits one "key=value" line per default colour index, key from ThemeColors.getStringName and
     * value as a decimal int. Any error returns "".
     */
    private static String serializeDefaultColors() {
        try {
            StringBuilder sb = new StringBuilder();
            int[] defaults = Theme.getDefaultColors();
            for (int i = 0; i < defaults.length; i++) {
                String key = ThemeColors.getStringName(i);
                sb.append(key).append("=").append(defaults[i]).append("\n");
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String readFile(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            return readStream(in);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Reads 8 KB at a time until read returns a non-positive count, then decodes all the bytes
     * as UTF-8.
     */
    private static String readStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
        }
        return out.toString("UTF-8");
    }

    /**
     * The name is cut to 40 characters and given ".attheme", which becomes the free theme's file
     * name in the files dir. Personalisation is applied only after the theme install succeeds, and
     * skipped when the block is absent.
     */
    public static String importThemeJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            if (!MAGIC.equals(root.optString("magic"))) return "LuxGramThemeImportBad";
            JSONObject pers = root.optJSONObject("personalization");
            String attheme = root.optString("attheme", "");
            if (attheme.length() < 256) return "LuxGramThemeImportBad";

            String name = root.optString("name", "Imported");
            if (name.length() > 40) name = name.substring(0, 40);
            // Fixed temp name, deleted whatever the install result.
            File tmp = new File(ApplicationLoader.getFilesDirFixed(), "luxgram_import.tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(AndroidUtilities.getStringBytes(attheme));
            }
            boolean ok = LuxGramThemeInstaller.applyCustomThemeFile(tmp, name + ".attheme");
            try {
                tmp.delete();
            } catch (Throwable ignore) {}
            if (!ok) return "LuxGramThemeImportBad";

            if (pers != null) {
                applyPersonalization(pers);
            }
            return null;
        } catch (Throwable e) {
            FileLog.e(e);
            return "LuxGramThemeImportBad";
        }
    }

    /**
     * Font size is accepted only in 12..30 and when it differs, and is written to the "mainconfig"
     * preferences under "fons_size" with a synchronous commit. Boolean settings change only on
     * mismatch, bubble radius only when non-negative and different, and intensities only when the
     * exported theme was no free theme (the import itself always records one) and they differ
     * from the stored values.
     */
    private static void applyPersonalization(JSONObject pers) {
        try {
            int fs = pers.optInt("font_size", SharedConfig.fontSize);
            if (fs >= 12 && fs <= 30 && fs != SharedConfig.fontSize) {
                SharedConfig.fontSize = fs;
                SharedConfig.fontSizeIsDefault = false;
                SharedPreferences mainConfig = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", 0);
                if (mainConfig != null) {
                    mainConfig.edit().putInt("fons_size", fs).commit();
                }
            }
            applyToggle(pers.optBoolean("vazir", SharedConfig.luxgramVazirFont), SharedConfig.luxgramVazirFont, SharedConfig::toggleLuxGramVazirFont);
            applyToggle(pers.optBoolean("reading_mode", SharedConfig.luxgramReadingMode), SharedConfig.luxgramReadingMode, SharedConfig::toggleLuxGramReadingMode);
            applyToggle(pers.optBoolean("glass_ui", SharedConfig.luxgramGlassUI), SharedConfig.luxgramGlassUI, SharedConfig::toggleLuxGramGlassUI);
            applyToggle(pers.optBoolean("gold_chat", SharedConfig.luxgramGoldChat), SharedConfig.luxgramGoldChat, SharedConfig::toggleLuxGramGoldChat);
            applyToggle(pers.optBoolean("sparks", SharedConfig.luxgramSendSparks), SharedConfig.luxgramSendSparks, SharedConfig::toggleLuxGramSendSparks);
            applyToggle(pers.optBoolean("reaction_rain", SharedConfig.luxgramReactionRain), SharedConfig.luxgramReactionRain, SharedConfig::toggleLuxGramReactionRain);
            applyToggle(pers.optBoolean("members_bar", SharedConfig.luxgramMembersBar), SharedConfig.luxgramMembersBar, SharedConfig::toggleLuxGramMembersBar);
            applyToggle(pers.optBoolean("jalali_dates", SharedConfig.luxgramJalaliDates), SharedConfig.luxgramJalaliDates, SharedConfig::toggleLuxGramJalaliDates);

            SharedPreferences prefs = MessagesController.getGlobalMainSettings();
            SharedPreferences.Editor ed = prefs.edit();
            int bubble = pers.optInt("bubble_radius", -1);
            if (bubble >= 0 && bubble != SharedConfig.bubbleRadius) {
                SharedConfig.bubbleRadius = bubble;
                ed.putInt("bubbleRadius", bubble);
            }
            ed.apply();

            int goldness = pers.optInt("goldness", -1);
            if (goldness >= 0 && !pers.optBoolean("free_theme") && goldness != prefs.getInt("luxgram_goldness", 50)) {
                LuxGramThemeInstaller.setIntensity(false, goldness);
            }
            int redness = pers.optInt("redness", -1);
            if (redness >= 0 && !pers.optBoolean("free_theme") && redness != prefs.getInt("luxgram_redness", 50)) {
                LuxGramThemeInstaller.setIntensity(true, redness);
            }

            // Rebuilds the shared message resources after the settings above have changed.
            Theme.createCommonMessageResources();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Runs toggle only when the wanted and current values differ; anything it throws is ignored.
     */
    private static void applyToggle(boolean want, boolean current, Runnable toggle) {
        if (want != current) {
            try {
                toggle.run();
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Returns false if the installer check throws.
     */
    private static boolean freeThemeMode() {
        try {
            return LuxGramThemeInstaller.isFreeThemeMode();
        } catch (Throwable ignore) {
            return false;
        }
    }
}
