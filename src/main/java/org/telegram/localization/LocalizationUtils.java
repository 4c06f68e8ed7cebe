/*
 * Maps a Locale to the file name of a bundled localization asset, or to null when none matches.
 * The full language tag is tried first, and this is the only way to reach the pt-BR file. Then the
 * bare language code is tried, so regional variants such as en-GB or de-AT fall back to the plain
 * language file.
 */
package org.telegram.localization;

import java.util.Locale;

public final class LocalizationUtils {
    public static final String DEFAULT_LOCALIZATION = "localization_en.bin";

    private LocalizationUtils() {
    }

    public static String getLocalizationAsset(Locale locale) {
        if (locale == null) {
            return null;
        }
        String languageTag = locale.toLanguageTag();
        // Matches the exact tag only. A tag with a region or script, such as "ru-RU", falls
        // through to the language switch below.
        switch (languageTag) {
            case "en":
                return "localization_en.bin";
            case "ar":
                return "localization_ar.bin";
            case "nl":
                return "localization_nl.bin";
            case "fa":
                return "localization_fa.bin";
            case "de":
                return "localization_de.bin";
            case "it":
                return "localization_it.bin";
            case "ko":
                return "localization_ko.bin";
            case "es":
                return "localization_es.bin";
            case "uk":
                return "localization_uk.bin";
            case "ru":
                return "localization_ru.bin";
            case "pt-BR":
                return "localization_pt_br.bin";
            default:
                break;
        }
        // Unlisted languages return null here rather than DEFAULT_LOCALIZATION. For example,
        // "pt-PT" misses the pt-BR case and has language "pt", which is absent, so callers must
        // handle null.
        switch (locale.getLanguage()) {
            case "en":
                return "localization_en.bin";
            case "ar":
                return "localization_ar.bin";
            case "nl":
                return "localization_nl.bin";
            case "fa":
                return "localization_fa.bin";
            case "de":
                return "localization_de.bin";
            case "it":
                return "localization_it.bin";
            case "ko":
                return "localization_ko.bin";
            case "es":
                return "localization_es.bin";
            case "uk":
                return "localization_uk.bin";
            case "ru":
                return "localization_ru.bin";
            default:
                return null;
        }
    }
}
