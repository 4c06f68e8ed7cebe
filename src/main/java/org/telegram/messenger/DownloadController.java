/*
 * The account's auto-download settings: one preset per network kind (mobile, Wi-Fi, roaming),
 * each on or off, kept in the account's preferences.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the account's auto-download presets from a preferences file named "download" plus the slot
 * number. Each getter builds a fresh Preset from one stored boolean. Mobile and Wi-Fi default to
 * on, and roaming defaults to off.
 */
public class DownloadController extends BaseController {

    private static final DownloadController[] Instance = new DownloadController[UserConfig.MAX_ACCOUNT_COUNT];

    public static class Preset {
        public boolean enabled;

        Preset(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static synchronized DownloadController getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new DownloadController(num);
        }
        return Instance[num];
    }

    private DownloadController(int num) {
        super(num);
    }

    /**
     * Each call returns a new Preset copied from preferences, so changing enabled on it changes
     * nothing stored.
     */
    private Preset preset(String name, boolean byDefault) {
        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("download" + currentAccount, Context.MODE_PRIVATE);
        return new Preset(prefs.getBoolean(name, byDefault));
    }

    public Preset getCurrentMobilePreset() {
        return preset("mobile", true);
    }

    public Preset getCurrentWiFiPreset() {
        return preset("wifi", true);
    }

    public Preset getCurrentRoamingPreset() {
        return preset("roaming", false);
    }
}
