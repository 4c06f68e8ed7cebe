/*
 * The app's texts: strings from R.string in the current locale, with formatting.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

import java.util.Locale;

public class LocaleController {

    public static boolean isRTL;

    private static volatile LocaleController Instance;

    public static LocaleController getInstance() {
        if (Instance == null) {
            synchronized (LocaleController.class) {
                if (Instance == null) {
                    Instance = new LocaleController();
                }
            }
        }
        return Instance;
    }

    /** The bundled localization asset of the locale when the app ships one (none yet), else null: the texts are R.string's. */
    public final String localizationAsset;

    private LocaleController() {
        isRTL = TextUtils.getLayoutDirectionFromLocale(getCurrentLocale()) == android.view.View.LAYOUT_DIRECTION_RTL;
        String asset = org.telegram.localization.LocalizationUtils.getLocalizationAsset(getCurrentLocale());
        boolean shipped = false;
        try (java.io.InputStream in = asset != null ? ApplicationLoader.applicationContext.getAssets().open(asset) : null) {
            shipped = in != null;
        } catch (java.io.IOException ignore) {
        }
        localizationAsset = shipped ? asset : null;
    }

    public Locale getCurrentLocale() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales().get(0);
    }

    /** The time of day, as dates of today are shown. */
    public java.text.DateFormat getFormatterDay() {
        return new java.text.SimpleDateFormat("HH:mm", getCurrentLocale());
    }

    /** A chat-list row's date: the time today, "Yesterday", day and month within a year, else with the year; Jalali when that switch is on. */
    public static String formatDialogDate(long date) {
        if (SharedConfig.luxgramJalaliDates) {
            return LuxGramJalaliDate.formatDialog(date, false);
        }
        java.util.Calendar day = java.util.Calendar.getInstance(), now = java.util.Calendar.getInstance();
        day.setTimeInMillis(date * 1000L);
        if (sameDay(day, now)) {
            return getInstance().getFormatterDay().format(day.getTime());
        }
        now.add(java.util.Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, now)) {
            return getString(R.string.Yesterday);
        }
        boolean recent = Math.abs(System.currentTimeMillis() - day.getTimeInMillis()) < 365 * 86400000L;
        return new java.text.SimpleDateFormat(recent ? "d MMM" : "d MMM yyyy", getInstance().getCurrentLocale()).format(day.getTime());
    }

    private static boolean sameDay(java.util.Calendar a, java.util.Calendar b) {
        return a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) && a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** A chat's date header: day and month, with the year when it is not this year; Jalali when that switch is on. */
    public static String formatChatDate(long date) {
        if (SharedConfig.luxgramJalaliDates) {
            return LuxGramJalaliDate.formatChat(date, true);
        }
        java.util.Calendar day = java.util.Calendar.getInstance();
        int year = day.get(java.util.Calendar.YEAR);
        day.setTimeInMillis(date * 1000L);
        return new java.text.SimpleDateFormat(day.get(java.util.Calendar.YEAR) == year ? "d MMMM" : "d MMMM yyyy", getInstance().getCurrentLocale()).format(day.getTime());
    }

    /** The language of the app's texts, e.g. "en" or "fa". */
    public static String getLocaleStringIso639() {
        return getInstance().getCurrentLocale().getLanguage();
    }

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String getString(String key, int res) {
        return getString(res);
    }

    /** "online", or when the user was last seen. */
    public static String formatUserStatus(int currentAccount, TLRPC.User user) {
        if (user != null && user.status instanceof TLRPC.TL_userStatusOnline) {
            String themed = LuxGramLuxTexts.override("Online");
            return themed != null ? themed : getString(R.string.Online);
        }
        if (user == null || !(user.status instanceof TLRPC.TL_userStatusOffline) || ((TLRPC.TL_userStatusOffline) user.status).was_online == 0) {
            return getString(R.string.LastSeenLongTimeAgo);
        }
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, getInstance().getCurrentLocale());
        return formatString(R.string.LastSeenDate, format.format(new java.util.Date(((TLRPC.TL_userStatusOffline) user.status).was_online * 1000L)));
    }

    public static String formatString(int res, Object... args) {
        return String.format(getInstance().getCurrentLocale(), getString(res), args);
    }

    public static String formatString(String key, int res, Object... args) {
        return formatString(res, args);
    }

    /** The string key_one, key_few, ... (key_other if missing) that the count's plural form picks, with the count first. */
    public static String formatPluralString(String key, int count, Object... args) {
        android.content.res.Resources res = ApplicationLoader.applicationContext.getResources();
        String pkg = ApplicationLoader.applicationContext.getPackageName();
        int id = res.getIdentifier(key + "_" + android.icu.text.PluralRules.forLocale(getInstance().getCurrentLocale()).select(count), "string", pkg);
        Object[] all = new Object[args.length + 1];
        all[0] = count;
        System.arraycopy(args, 0, all, 1, args.length);
        return String.format(getInstance().getCurrentLocale(), res.getString(id != 0 ? id : res.getIdentifier(key + "_other", "string", pkg)), all);
    }
}
