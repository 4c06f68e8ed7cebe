/*
 * Stores a per-chat auto-translate on/off switch in a private SharedPreferences file, keyed by
 * "d_" plus the dialog id; every read falls back to false on error.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

public class LuxGramAutoTranslate {

    private static final String PREFS = "luxgram_autotranslate";

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(long dialogId) {
        try {
            return prefs().getBoolean("d_" + dialogId, false);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean setEnabled(long dialogId, boolean enabled) {
        try {
            prefs().edit().putBoolean("d_" + dialogId, enabled).apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
        // Returns the requested value even when the write failed, so toggle reports the intended
        // state.
        return enabled;
    }

    /** Flips the per-chat state and returns the new state. */
    public static boolean toggle(long dialogId) {
        // apply updates the in-memory preferences at once, so a following isEnabled already sees
        // the new state.
        return setEnabled(dialogId, !isEnabled(dialogId));
    }

    /**
     * Unlocked once any per-chat state has been stored.
     */
    public static boolean isFeatureUnlocked() {
        try {
            // Any stored key counts, including one switched back to false, so once any chat has
            // been toggled this stays true.
            return !prefs().getAll().isEmpty();
        } catch (Throwable e) {
            return false;
        }
    }
}
