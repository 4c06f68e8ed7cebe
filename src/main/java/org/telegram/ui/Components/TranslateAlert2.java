/*
 * Language names for translation choices.
 */
package org.telegram.ui.Components;

import java.util.Locale;

public class TranslateAlert2 {

    /** The language's name in the app's language, e.g. "de" gives "German". */
    public static String languageName(String code) {
        if (code == null) return null;
        String name = Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault());
        return name.isEmpty() ? code : name;
    }

    public static String capitalFirst(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
