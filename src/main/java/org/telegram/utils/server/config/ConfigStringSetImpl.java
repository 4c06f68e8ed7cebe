/*
 * Keeps an unmodifiable set. apply replaces it with the string elements of a JSON array,
 * applyAbsent resets it to the default, and load rebuilds it from preferences. Each installed set
 * is a fresh instance, so a caller holding an earlier result of get() keeps seeing the old
 * contents.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigStringSetImpl extends ConfigEntry implements ConfigStringSet {

    private final Set<String> defaultValue;
    private final AbsentPolicy absentPolicy;
    private volatile Set<String> value;

    ConfigStringSetImpl(String key, Set<String> defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        // The builder's set is copied before wrapping, so later changes to the caller's set do not
        // reach the default.
        this.defaultValue = Collections.unmodifiableSet(new HashSet<>(defaultValue));
        this.absentPolicy = absentPolicy;
        this.value = this.defaultValue;
    }

    @Override
    public Set<String> get() {
        return value;
    }

    /** Only a TL_jsonArray is accepted; non-string and null elements are skipped. */
    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        if (!(json instanceof TLRPC.TL_jsonArray)) {
            return false;
        }
        final TLRPC.TL_jsonArray array = (TLRPC.TL_jsonArray) json;
        // E.g. ["a", 5, null, "a"] yields {a}: the number and the null are dropped and the
        // duplicate merges.
        final HashSet<String> parsed = new HashSet<>();
        final int count = array.value.size();
        for (int i = 0; i < count; i++) {
            final TLRPC.JSONValue element = array.value.get(i);
            if (element instanceof TLRPC.TL_jsonString && ((TLRPC.TL_jsonString) element).value != null) {
                parsed.add(((TLRPC.TL_jsonString) element).value);
            }
        }
        // Set equality ignores order, so a reordered array is no change. An empty array is a real
        // change when the current set is not empty.
        if (parsed.equals(value)) {
            return false;
        }
        value = Collections.unmodifiableSet(parsed);
        // A separate copy goes to the editor, so the exposed set and the stored set never share an
        // instance.
        editor.putStringSet(storageKey(), new HashSet<>(parsed));
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy == AbsentPolicy.RESET_TO_DEFAULT && !value.equals(defaultValue)) {
            value = defaultValue;
            editor.remove(storageKey());
            return true;
        }
        return false;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            final Set<String> stored = preferences.getStringSet(storageKey(), null);
            // A missing key gives the default; a present one is copied, so value never points to
            // the set that preferences returned.
            value = stored == null ? defaultValue : Collections.unmodifiableSet(new HashSet<>(stored));
        } catch (ClassCastException e) {
            FileLog.e(e);
            value = defaultValue;
        }
    }

    @Override
    public String toString() {
        return key() + '=' + value;
    }
}
