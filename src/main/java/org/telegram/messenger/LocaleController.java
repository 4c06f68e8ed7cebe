/*
 * The app's texts: strings from R.string in the current locale, with formatting.
 */
package org.telegram.messenger;

import android.text.TextUtils;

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

    private LocaleController() {
        isRTL = TextUtils.getLayoutDirectionFromLocale(getCurrentLocale()) == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    public Locale getCurrentLocale() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String getString(String key, int res) {
        return getString(res);
    }

    public static String formatString(int res, Object... args) {
        return String.format(getInstance().getCurrentLocale(), getString(res), args);
    }

    public static String formatString(String key, int res, Object... args) {
        return formatString(res, args);
    }
}
