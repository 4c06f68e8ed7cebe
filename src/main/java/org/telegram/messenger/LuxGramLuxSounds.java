/*
 * Chooses the notification sound for the current love or gold theme mode and prefers a file the
 * user imported over a bundled raw resource. Settings live in the private "luxgram_media"
 * SharedPreferences. importSound copies a content Uri into the cache and returns its path, which
 * the caller then hands to setCustomSound; channelSound later reads that path back for the active
 * mode. Choosing a sound depends on the enable flag, which defaults to true.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * LuxGram — custom notification sounds.
 *
 * Bundled chimes exist for the love and gold modes. The user may replace either
 * with a custom sound imported from a content Uri; the copied file's path is
 * stored in SharedPreferences and preferred over the bundled resource.
 */
public class LuxGramLuxSounds {

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("luxgram_media", Context.MODE_PRIVATE);
    }

    /* ============ enable flag ============ */
    public static boolean isEnabled() {
        // A read failure counts as enabled, the same as the default.
        try { return prefs().getBoolean("lux_notif_sounds", true); }
        catch (Throwable e) { return true; }
    }
    public static void setEnabled(boolean v) {
        prefs().edit().putBoolean("lux_notif_sounds", v).apply();
    }

    /* ============ sound for the current mode ============ */
    /** Returns the custom sound path for the current mode, else the bundled resource URI,
     *  or null when disabled or on failure. */
    public static String channelSound() {
        // When disabled this returns null before any lookup; the theme mode is read once for the
        // custom path and again for the resource.
        if (!isEnabled()) return null;
        try {
            String custom;
            if (LuxGramThemeInstaller.isLoveMode()) custom = customLoveSound();
            else custom = customGoldSound();
            // The custom getters already return null for missing files, so a deleted import falls
            // back to the bundled chime.
            if (custom != null && new java.io.File(custom).exists()) return custom;
            // fall back to bundled
            int resId;
            if (LuxGramThemeInstaller.isLoveMode()) resId = R.raw.luxgram_notif_love;
            else resId = R.raw.luxgram_notif_gold;
            // Builds an android.resource URI from the application id and the numeric resource id.
            return "android.resource://" + ApplicationLoader.getApplicationId() + "/" + resId;
        } catch (Throwable e) {
            return null;
        }
    }

    /* ============ per-mode custom sound ============ */
    public static String customLoveSound() {
        try {
            String p = prefs().getString("lux_notif_love_path", null);
            // A stored path whose file is gone is reported as null, but the preference is kept.
            if (p != null && new java.io.File(p).exists()) return p;
        } catch (Throwable ignored) {}
        return null;
    }
    public static String customGoldSound() {
        try {
            String p = prefs().getString("lux_notif_gold_path", null);
            if (p != null && new java.io.File(p).exists()) return p;
        } catch (Throwable ignored) {}
        return null;
    }

    /** Store the custom notification sound path for the love or gold mode. */
    public static void setCustomSound(boolean isLove, String path) {
        // A null path makes the getter return null, so the bundled sound is used.
        prefs().edit()
            .putString(isLove ? "lux_notif_love_path" : "lux_notif_gold_path", path)
            .apply();
    }

    /** Copy a content Uri into the internal cache dir and return its absolute path,
     *  or null on failure. */
    public static String importSound(android.content.Context ctx, android.net.Uri uri) {
        try {
            // Each import gets a new timestamped name under luxgram_sounds, so earlier copies are
            // not overwritten or removed.
            java.io.File outDir = new java.io.File(ApplicationLoader.applicationContext.getCacheDir(), "luxgram_sounds");
            outDir.mkdirs();
            java.io.File out = new java.io.File(outDir, love_or_gold_name());
            try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }
            return out.getAbsolutePath();
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    private static String love_or_gold_name() {
        // The name is unique per millisecond and does not depend on the mode.
        return "lux_chime_" + System.currentTimeMillis() + ".audio";
    }
}
