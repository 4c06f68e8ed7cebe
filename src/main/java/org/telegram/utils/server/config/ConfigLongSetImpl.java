/*
 * Keeps an unmodifiable set of longs, which each JSON array from the server replaces as a whole.
 * Elements become longs when they are whole numbers within long range or decimal strings, and
 * everything else is skipped. The set is persisted as a string set because preferences hold no
 * long sets, and load parses it back.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigLongSetImpl extends ConfigEntry implements ConfigLongSet {

    private final Set<Long> defaultValue;
    private final AbsentPolicy absentPolicy;
    private volatile Set<Long> value;

    ConfigLongSetImpl(String key, Set<Long> defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        // Copied and wrapped so that callers of get can neither change the default nor see later
        // changes to the builder's set.
        this.defaultValue = Collections.unmodifiableSet(new HashSet<>(defaultValue));
        this.absentPolicy = absentPolicy;
        this.value = this.defaultValue;
    }

    @Override
    public Set<Long> get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue jsonValue) {
        if (!(jsonValue instanceof TLRPC.TL_jsonArray)) {
            return false;
        }
        TLRPC.TL_jsonArray array = (TLRPC.TL_jsonArray) jsonValue;
        HashSet<Long> newValue = new HashSet<>();
        for (int i = 0, size = array.value.size(); i < size; ++i) {
            TLRPC.JSONValue element = array.value.get(i);
            if (element instanceof TLRPC.TL_jsonNumber) {
                double raw = ((TLRPC.TL_jsonNumber) element).value;
                // The bound is 2^63 as a double, and staying strictly below it keeps the cast to
                // long exact. For example, [1, 2.5, "3", "x", true] yields {1, 3}.
                if (raw == Math.rint(raw) && Math.abs(raw) < 9.223372036854776e18) {
                    newValue.add((long) raw);
                }
            } else if (element instanceof TLRPC.TL_jsonString) {
                Long parsed = parse(((TLRPC.TL_jsonString) element).value);
                if (parsed != null) {
                    newValue.add(parsed);
                }
            }
        }
        // Compared by contents, so an array with the same ids in another order, or with
        // duplicates, changes nothing.
        if (newValue.equals(value)) {
            return false;
        }
        value = Collections.unmodifiableSet(newValue);
        HashSet<String> strings = new HashSet<>();
        for (Long item : newValue) {
            strings.add(Long.toString(item));
        }
        // An empty array stores an empty string set, which load reads back as an empty set rather
        // than the default.
        editor.putStringSet(storageKey(), strings);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value.equals(defaultValue)) {
            return false;
        }
        value = defaultValue;
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            Set<String> strings = preferences.getStringSet(storageKey(), null);
            // Only a missing key yields the default. Unparsable entries in a stored set are
            // dropped one at a time.
            if (strings == null) {
                value = defaultValue;
                return;
            }
            HashSet<Long> parsed = new HashSet<>();
            for (String item : strings) {
                Long parsedItem = parse(item);
                if (parsedItem != null) {
                    parsed.add(parsedItem);
                }
            }
            value = Collections.unmodifiableSet(parsed);
        } catch (ClassCastException e) {
            FileLog.e(e);
            value = defaultValue;
        }
    }

    private static Long parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return key() + "=" + value;
    }
}
