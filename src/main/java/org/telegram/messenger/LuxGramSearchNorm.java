/*
 * Folds Persian and Arabic spelling variants, digits and invisible marks into one lower-case form,
 * so different spellings of a word compare equal once normalized. normalize keeps null as null,
 * while fold turns it into an empty string.
 */
package org.telegram.messenger;

import java.util.Locale;

/**
 * LuxGram — normaliseur de recherche pour le persan (et l'arabe).
 *
 * Replie les variantes arabes (ي, ك, ة, chiffres…) vers une forme canonique
 * persane afin que des orthographes différentes donnent la même chaîne.
 */
public class LuxGramSearchNorm {

    /**
     * Only static helpers, so there is no instance.
     */
    private LuxGramSearchNorm() {
    }

    /**
     * Normalise une chaîne : replie les variantes arabes → persanes, supprime
     * les diacritiques (harakat) et le tatweel, remplace le ZWNJ par une espace,
     * supprime les marques LRM/RLM, puis passe en minuscules (utile pour l'anglais).
     */
    public static String normalize(String s) {
        // Null and empty input are returned unchanged.
        if (s == null || s.isEmpty()) {
            return s;
        }
        final StringBuilder sb = new StringBuilder(s.length());
        // Each input char yields at most one output char. Characters outside the handled ranges,
        // surrogate halves included, pass through unchanged.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Diacritiques arabes U+064B..U+0658 + alef suscrit U+0670
            if ((c >= '\u064B' && c <= '\u0658') || c == '\u0670') {
                continue;
            }
            switch (c) {
                case '\u0640':          // tatweel
                case '\u200E':          // LRM
                case '\u200F':          // RLM
                    continue;
                // Several sources collapse onto one target; both Arabic yeh forms and yeh with
                // hamza all become Persian yeh, so the mapping cannot be reversed.
                case '\u064A':          // ي (arabe) → ی (persan)
                case '\u0649':          // ى
                    sb.append('\u06CC');
                    break;
                case '\u0643':          // ك (arabe) → ک (persan)
                    sb.append('\u06A9');
                    break;
                case '\u0629':          // ة → ه
                    sb.append('\u0647');
                    break;
                case '\u200C':          // ZWNJ → espace (séparation de morphèmes conservée)
                    sb.append(' ');
                    break;
                case '\u0625':          // إ
                case '\u0623':          // أ
                case '\u0622':          // آ
                    sb.append('\u0627'); // → ا
                    break;
                case '\u0624':          // ؤ → و
                    sb.append('\u0648');
                    break;
                case '\u0626':          // ئ → ی (forme fréquente)
                    sb.append('\u06CC');
                    break;
                default:
                    // Chiffres arabes-indiens ٠-٩ (U+0660..U+0669) et
                    // persans ۰-۹ (U+06F0..U+06F9) → chiffres ASCII.
                    if (c >= '\u06F0' && c <= '\u06F9') {
                        c = (char) ('0' + (c - '\u06F0'));
                    } else if (c >= '\u0660' && c <= '\u0669') {
                        c = (char) ('0' + (c - '\u0660'));
                    }
                    sb.append(c);
                    break;
            }
        }
        // Locale.US keeps lower-casing independent of the device locale; a Turkish locale would
        // otherwise map 'I' to a dotless i.
        return sb.toString().toLowerCase(Locale.US);
    }

    /**
     * Comme normalize(), mais renvoie "" au lieu de null.
     */
    public static String fold(String s) {
        // normalize(null) returns null, which becomes "" here.
        final String n = normalize(s);
        return n == null ? "" : n;
    }
}
