/*
 * Gives themed replacement text for a few status keys, chosen by the theme mode and by whether the
 * app locale is Persian. The mode is worked out once from LuxGramThemeInstaller and cached.
 * invalidate must be called after a theme change, or override keeps returning text for the old
 * mode.
 */
package org.telegram.messenger;

/**
 * LuxGram — replaces a small set of native status strings with
 * Persian or English text matching the love or gold theme mode.
 * In the free theme mode nothing is replaced.
 */
public class LuxGramLuxTexts {

    private static final int MODE_OFF  = 0;
    private static final int MODE_LOVE = 1;
    private static final int MODE_GOLD = 2;

    /**
     * -1 marks an empty cache; volatile so that a reset on one thread is seen by readers on other
     * threads.
     */
    private static volatile int cachedMode = -1;

    public static void invalidate() { cachedMode = -1; }

    public static int iconMode() {
        // The field is read once into a local; concurrent first calls may each compute the mode
        // and store the same result.
        int m = cachedMode;
        if (m == -1) {
            m = MODE_OFF;
            try {
                if (!LuxGramThemeInstaller.isFreeThemeMode()) {
                    m = LuxGramThemeInstaller.isLoveMode() ? MODE_LOVE : MODE_GOLD;
                }
            } catch (Throwable ignored) {}
            cachedMode = m;
        }
        return m;
    }

    private static boolean isPersian() {
        try {
            String lang = LocaleController.getLocaleStringIso639();
            // Only the exact code "fa" counts as Persian; every other locale gets English.
            return "fa".equals(lang);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns a replacement for the given native key, or null
     * if no override applies. Handled keys:
     *   - "Online"              → online status subtitle
     *   - "Typing"              → Typing status
     *   - "RecordingAudio"      → Recording Audio status
     */
    public static String override(String originalKey) {
        if (originalKey == null) return null;
        int mode = iconMode();
        boolean isLove = mode == MODE_LOVE;
        boolean isGold = mode == MODE_GOLD;
        // In MODE_OFF every key returns null and the native text stays.
        if (!isLove && !isGold) return null;
        boolean fa = isPersian();

        switch (originalKey) {
            case "Online":
                if (isLove) return fa ? "آنلاین 🌹" : "online 🌹";
                else         return fa ? "آنلاین 💸" : "online 💸";
            case "Typing":
                if (isLove) return fa ? "در حال نوشتن نامه عاشقانه..." : "Writing a love letter...";
                else         return fa ? "در حال طلا نگاری..." : "Gilding...";
            case "RecordingAudio":
                if (isLove) return fa ? "در حال زمزمه برای تو..." : "Whispering for you...";
                else         return fa ? "در حال ضبط پیام طلا..." : "Recording a golden message...";
            // Keys not listed return null, so the caller keeps its own string.
            default:
                return null;
        }
    }
}
