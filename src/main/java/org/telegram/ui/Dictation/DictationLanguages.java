/*
 * Keeps three static caches: language lists fetched from the server by request, per dialog and per
 * account and dialog, and the account/dialog keys already asked for. Responses arrive on the UI
 * thread and pass through add, which keeps one tag per primary language in a LinkedHashMap, so the
 * first region seen wins and order is kept. collect prefers the server list and otherwise reads
 * the default keyboard's enabled subtypes; collectForFile never falls back. sameLanguage and match
 * compare tags by primary language and accept both underscore and hyphen forms.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.icu.util.ULocale;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.telegram.messenger.FileLog;

/**
 * Languages offered for dictation: the chat's server-side transcription languages, with the
 * keyboard's languages as a fallback.
 */
public final class DictationLanguages {

    /** Server transcription languages (messages.getTranscriptionLangs), per dialog id. */
    private static final HashMap<Long, ArrayList<String>> serverLanguages = new HashMap<>();
    /** The same server lists, keyed by "account_dialogId". */
    private static final HashMap<String, ArrayList<String>> accountLanguages = new HashMap<>();
    /** "account_dialogId" keys already requested; a failed request removes its key again. */
    private static final HashSet<String> requested = new HashSet<>();

    private DictationLanguages() {}

    /** Asynchronously fetches the chat's server-side language list, once per account and dialog. */
    public static void request(int account, long dialogId) {
        // Set.add returns false for a repeat, so each account/dialog pair is fetched once while
        // its request is pending or after it has succeeded; dialog id 0 is never requested.
        if (dialogId == 0 || !requested.add(account + "_" + dialogId)) {
            return;
        }
        org.telegram.tgnet.TLRPC.TL_messages_getTranscriptionLangs req =
            new org.telegram.tgnet.TLRPC.TL_messages_getTranscriptionLangs();
        req.peer = org.telegram.messenger.MessagesController.getInstance(account).getInputPeer(dialogId);
        org.telegram.tgnet.ConnectionsManager.getInstance(account).sendRequest(req, (res, err) ->
            org.telegram.messenger.AndroidUtilities.runOnUIThread(() -> {
                // Any reply other than a string vector counts as a failure and clears the key,
                // which lets the next request call retry.
                if (res instanceof org.telegram.tgnet.Vector.Strings) {
                    LinkedHashMap<String, String> out = new LinkedHashMap<>();
                    for (String tag : ((org.telegram.tgnet.Vector.Strings) res).values) {
                        // Server tags may use underscores, and entries with the same primary
                        // language collapse to the first one.
                        add(out, Locale.forLanguageTag(tag.replace('_', '-')));
                    }
                    // The per-dialog entry is shared by all accounts, so an answer from another
                    // account for the same id replaces it; the per-account entry is kept apart.
                    ArrayList<String> list = new ArrayList<>(out.values());
                    serverLanguages.put(dialogId, list);
                    accountLanguages.put(account + "_" + dialogId, list);
                    Log.d("Dictation", "server languages for " + dialogId + ": "
                        + ((org.telegram.tgnet.Vector.Strings) res).values + " → " + out.values());
                } else {
                    requested.remove(account + "_" + dialogId);
                    Log.d("Dictation", "server languages for " + dialogId + " failed: "
                        + (err != null ? err.text : null));
                }
            })
        );
    }

    /** The chat's server language list (collected via {@link #request}); empty until the
        server answers, never mixed with keyboard languages. */
    public static ArrayList<String> collectForFile(long dialogId) {
        ArrayList<String> cached = serverLanguages.get(dialogId);
        // Returns a copy, so callers may change the list without touching the cache.
        return cached != null ? new ArrayList<>(cached) : new ArrayList<>();
    }

    /** The chat's server languages when known and non-empty, otherwise the keyboard languages. */
    public static ArrayList<String> collect(Context context, int account, long dialogId) {
        ArrayList<String> cached = accountLanguages.get(account + "_" + dialogId);
        // An empty server answer is treated like no answer and falls back to the keyboard.
        if (cached != null && !cached.isEmpty()) {
            return new ArrayList<>(cached);
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        addKeyboard(out, context);
        return new ArrayList<>(out.values());
    }

    /** Keyboard languages only. */
    public static ArrayList<String> keyboard(Context context) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        addKeyboard(out, context);
        return new ArrayList<>(out.values());
    }

    /**
     * Adds the locale of the current input subtype, then those of the default input method's
     * enabled subtypes.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    private static void addKeyboard(LinkedHashMap<String, String> out, Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // The current subtype goes in first, so its language leads the list.
            add(out, subtypeLocale(imm.getCurrentInputMethodSubtype()));
            String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
                // Only the default input method's subtypes are read; other enabled keyboards are
                // ignored.
                if (!TextUtils.equals(info.getId(), current)) {
                    continue;
                }
                // Passing true includes subtypes that the system enables implicitly.
                for (InputMethodSubtype sub : imm.getEnabledInputMethodSubtypeList(info, true)) {
                    add(out, subtypeLocale(sub));
                }
            }
        } catch (Exception e) {
            // Failures are logged, and whatever was added before the exception is kept.
            FileLog.e(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static Locale subtypeLocale(InputMethodSubtype subtype) {
        // Voice and other non-keyboard subtypes are skipped.
        if (subtype == null || !"keyboard".equals(subtype.getMode())) {
            return null;
        }
        // getLanguageTag needs API 24; older systems and empty tags fall back to the legacy
        // underscore locale string.
        String tag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? subtype.getLanguageTag() : null;
        if (TextUtils.isEmpty(tag)) {
            String locale = subtype.getLocale();
            tag = locale == null ? null : locale.replace('_', '-');
        }
        return TextUtils.isEmpty(tag) ? null : Locale.forLanguageTag(tag);
    }

    private static void add(LinkedHashMap<String, String> out, Locale locale) {
        if (locale == null) {
            return;
        }
        String language = locale.getLanguage();
        // Undetermined languages are dropped, and a language already present keeps its first tag.
        if (TextUtils.isEmpty(language) || "und".equals(language) || out.containsKey(language)) {
            return;
        }
        // ICU supplies the likely region when the locale has only a bare language.
        String country = locale.getCountry();
        if (TextUtils.isEmpty(country) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // E.g. a bare en gets the likely subtags en-Latn-US, so the stored tag is en-US; below
            // API 24 it stays plain en.
            country = ULocale.addLikelySubtags(new ULocale(language)).getCountry();
        }
        out.put(language, new Locale(language, country == null ? "" : country).toLanguageTag());
    }

    /** Primary-language equality, treating underscore tags (`en_gb`) and BCP-47 tags
        (`en-GB`) alike. */
    public static boolean sameLanguage(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Underscores are swapped because forLanguageTag would not read them as a separator; e.g.
        // en_gb and en-US both give en.
        String pa = Locale.forLanguageTag(a.replace('_', '-')).getLanguage();
        String pb = Locale.forLanguageTag(b.replace('_', '-')).getLanguage();
        return pa.equals(pb);
    }

    /**
     * Exact tag first (case-insensitive), then the first entry of the same language.
     */
    public static String match(Collection<String> list, String tag) {
        if (list == null || tag == null) {
            return null;
        }
        // E.g. for the list en-US, pt-BR and the tag pt-PT there is no exact match, so the second
        // loop returns pt-BR.
        for (String listed : list) {
            if (listed.equalsIgnoreCase(tag)) {
                return listed;
            }
        }
        for (String listed : list) {
            if (sameLanguage(listed, tag)) {
                return listed;
            }
        }
        return null;
    }
}
