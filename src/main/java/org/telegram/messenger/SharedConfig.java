/*
 * App-wide settings kept in the "mainconfig" preferences: the switches of the app's features.
 * They are read once when the class is first used; each toggle flips one and saves it.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

/**
 * Every field is static: the static initializer runs loadConfig on first use of the class, so each
 * flag holds its saved value before any caller reads it, while the proxy list is loaded later,
 * only when loadProxyList or addProxy first runs.
 */
public class SharedConfig {

    public static boolean luxgramMembersBar;
    public static boolean luxgramAutoForward;
    /** Looks: text size, bubble corners, the love (red) theme and the effect switches. */
    public static int fontSize;
    /**
     * True only when "fons_size" has never been stored, which tells a stored 16 apart from the
     * default 16 that fontSize then holds.
     */
    public static boolean fontSizeIsDefault;
    public static int bubbleRadius;
    public static boolean luxgramThemeRed;
    public static boolean luxgramVazirFont, luxgramReadingMode, luxgramGlassUI, luxgramGoldChat, luxgramSendSparks, luxgramReactionRain, luxgramJalaliDates;
    /** Automatic update checks (off unless the user turns them on). */
    public static boolean luxgramInAppUpdates;

    /**
     * Both auto-proxy switches are saved by their toggles under keys equal to the field names and
     * default to false.
     */
    public static boolean luxgramAutoProxy;
    public static boolean luxgramAutoProxyVpnOff;
    /** Read by the proxy widget ("standing by" instead of "off"); nothing sets it. */
    public static boolean luxNetMelli;
    /** Read by the health screen; nothing sets it. */
    public static boolean luxgramDataSaver;

    /** A proxy the client can use, with what its last check found. */
    public static class ProxyInfo {
        /**
         * Entries are matched by equals on these settings (loadProxyList to find the current one,
         * addProxy to find a duplicate), not by the ProxyInfo instance.
         */
        public org.telegram.utils.proxy.ProxySettings settings;
        public long ping;
        public boolean checking;
        public boolean available;
        public long availableCheckTime;

        public ProxyInfo(org.telegram.utils.proxy.ProxySettings settings) {
            this.settings = settings;
        }
    }

    /**
     * Always one of the instances in proxyList, since deleteProxy and addProxy compare it by
     * identity; null makes isProxyEnabled false whatever "proxy_enabled" says.
     */
    public static ProxyInfo currentProxy;
    public static java.util.ArrayList<ProxyInfo> proxyList = new java.util.ArrayList<>();
    /**
     * Makes loadProxyList parse the preferences only once per process, so later calls keep the
     * in-memory list with its additions and deletions.
     */
    private static boolean proxyListLoaded;

    /** Reads the saved proxies and the current one (once) and connects through it when enabled. */
    public static void loadProxyList() {
        if (proxyListLoaded) {
            return;
        }
        // Set before parsing, so a later call returns at once even if this one finds no entries.
        proxyListLoaded = true;
        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        // The current proxy is stored apart from the list and becomes currentProxy only if an
        // equal entry is in the list; otherwise currentProxy stays null.
        org.telegram.utils.proxy.ProxySettings current = org.telegram.utils.proxy.ProxySettings.fromJson(preferences.getString("proxy_current", null));
        // The list is newline-separated JSON as saveProxyList writes it; split drops the trailing
        // empty piece, and any piece for which fromJson gives null is skipped.
        for (String json : preferences.getString("proxy_list", "").split("\n")) {
            org.telegram.utils.proxy.ProxySettings settings = org.telegram.utils.proxy.ProxySettings.fromJson(json);
            if (settings != null) {
                proxyList.add(new ProxyInfo(settings));
                // Each match overwrites currentProxy, so with several equal entries the last one
                // becomes current.
                if (settings.equals(current)) {
                    currentProxy = proxyList.get(proxyList.size() - 1);
                }
            }
        }
        // Connects through the proxy only when a current entry was found and the "proxy_enabled"
        // preference is true.
        if (isProxyEnabled()) {
            org.telegram.tgnet.ConnectionsManager.setProxySettings(true, currentProxy.settings);
        }
    }

    /**
     * Writes each entry's JSON followed by a newline, e.g. two proxies give "a\nb\n"; only
     * "proxy_list" is written, not the current proxy.
     */
    public static void saveProxyList() {
        StringBuilder list = new StringBuilder();
        for (ProxyInfo info : proxyList) {
            list.append(info.settings.toJson()).append('\n');
        }
        MessagesController.getGlobalMainSettings().edit().putString("proxy_list", list.toString()).apply();
    }

    /** Keeps this very instance in the list (in place of an entry with equal settings). */
    public static void addProxy(ProxyInfo proxyInfo) {
        loadProxyList();
        int index = -1;
        for (int a = 0; a < proxyList.size(); a++) {
            if (proxyList.get(a).settings.equals(proxyInfo.settings)) {
                index = a;
            }
        }
        if (index < 0) {
            proxyList.add(proxyInfo);
        } else {
            if (currentProxy == proxyList.get(index)) {
                currentProxy = proxyInfo;
            }
            proxyList.set(index, proxyInfo);
        }
        saveProxyList();
    }

    /**
     * ArrayList.remove uses ProxyInfo's equals, which this class does not override, so only this
     * very instance is removed; only the list is saved afterwards.
     */
    public static void deleteProxy(ProxyInfo proxyInfo) {
        if (currentProxy == proxyInfo) {
            currentProxy = null;
        }
        proxyList.remove(proxyInfo);
        saveProxyList();
    }

    /**
     * Reads the preference on every call rather than caching it.
     */
    public static boolean isProxyEnabled() {
        return currentProxy != null && MessagesController.getGlobalMainSettings().getBoolean("proxy_enabled", false);
    }

    static {
        loadConfig();
    }

    /**
     * May be called again to reread every switch; the flags default to false, and font size and
     * bubble radius to 16.
     */
    public static void loadConfig() {
        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        luxgramMembersBar = preferences.getBoolean("luxgramMembersBar", false);
        luxgramAutoProxy = preferences.getBoolean("luxgramAutoProxy", false);
        luxgramAutoProxyVpnOff = preferences.getBoolean("luxgramAutoProxyVpnOff", false);
        luxgramAutoForward = preferences.getBoolean("luxgramAutoForward", false);
        fontSizeIsDefault = !preferences.contains("fons_size");
        fontSize = preferences.getInt("fons_size", 16);
        bubbleRadius = preferences.getInt("bubbleRadius", 16);
        luxgramThemeRed = preferences.getBoolean("luxgramThemeRed", false);
        luxgramVazirFont = preferences.getBoolean("luxgramVazirFont", false);
        luxgramReadingMode = preferences.getBoolean("luxgramReadingMode", false);
        luxgramGlassUI = preferences.getBoolean("luxgramGlassUI", false);
        luxgramGoldChat = preferences.getBoolean("luxgramGoldChat", false);
        luxgramSendSparks = preferences.getBoolean("luxgramSendSparks", false);
        luxgramReactionRain = preferences.getBoolean("luxgramReactionRain", false);
        luxgramJalaliDates = preferences.getBoolean("luxgramJalaliDates", false);
        luxgramInAppUpdates = preferences.getBoolean("luxgramInAppUpdates", false);
    }

    /**
     * apply writes in the background; the field is already changed, so readers in the process see
     * the new value at once.
     */
    private static void save(String key, boolean value) {
        MessagesController.getGlobalMainSettings().edit().putBoolean(key, value).apply();
    }

    public static void toggleLuxGramAutoProxy() {
        luxgramAutoProxy = !luxgramAutoProxy;
        save("luxgramAutoProxy", luxgramAutoProxy);
    }

    public static void toggleLuxGramAutoProxyVpnOff() {
        luxgramAutoProxyVpnOff = !luxgramAutoProxyVpnOff;
        save("luxgramAutoProxyVpnOff", luxgramAutoProxyVpnOff);
    }

    public static void toggleLuxGramMembersBar() {
        luxgramMembersBar = !luxgramMembersBar;
        save("luxgramMembersBar", luxgramMembersBar);
    }

    /**
     * Unlike the toggles, this sets the given value, so calling it twice with the same value
     * leaves it unchanged.
     */
    public static void setLuxGramThemeRed(boolean value) {
        luxgramThemeRed = value;
        save("luxgramThemeRed", value);
    }

    public static void toggleLuxGramVazirFont() {
        // The assignment inside the argument flips the field first and then saves the new value;
        // the toggles below use the same pattern.
        save("luxgramVazirFont", luxgramVazirFont = !luxgramVazirFont);
    }

    public static void toggleLuxGramReadingMode() {
        save("luxgramReadingMode", luxgramReadingMode = !luxgramReadingMode);
    }

    public static void toggleLuxGramGlassUI() {
        save("luxgramGlassUI", luxgramGlassUI = !luxgramGlassUI);
    }

    public static void toggleLuxGramGoldChat() {
        save("luxgramGoldChat", luxgramGoldChat = !luxgramGoldChat);
    }

    public static void toggleLuxGramSendSparks() {
        save("luxgramSendSparks", luxgramSendSparks = !luxgramSendSparks);
    }

    public static void toggleLuxGramReactionRain() {
        save("luxgramReactionRain", luxgramReactionRain = !luxgramReactionRain);
    }

    public static void toggleLuxGramJalaliDates() {
        save("luxgramJalaliDates", luxgramJalaliDates = !luxgramJalaliDates);
    }

    public static void toggleLuxGramInAppUpdates() {
        save("luxgramInAppUpdates", luxgramInAppUpdates = !luxgramInAppUpdates);
    }

    /** The app's version code. */
    public static int buildVersion() {
        try {
            android.content.Context context = ApplicationLoader.applicationContext;
            // The cast keeps only the low 32 bits of the long code, which hold the plain
            // versionCode; any Exception, such as the package not being found, gives 0.
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public static void toggleLuxGramAutoForward() {
        luxgramAutoForward = !luxgramAutoForward;
        save("luxgramAutoForward", luxgramAutoForward);
    }
}
