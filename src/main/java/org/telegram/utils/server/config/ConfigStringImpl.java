/*
 * Holds one string value, starting at the default, that the registry updates from JSON strings,
 * resets by absent policy or reloads from preferences. Every change is mirrored into the editor
 * under the storage key.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigStringImpl extends ConfigEntry implements ConfigString {

    private final String defaultValue;
    private final AbsentPolicy absentPolicy;
    private volatile String value;

    ConfigStringImpl(String key, String defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.absentPolicy = absentPolicy;
        this.value = defaultValue;
    }

    @Override
    public String get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        // Any other JSON type, such as a number, leaves both value and storage untouched and
        // reports no change.
        if (!(json instanceof TLRPC.TL_jsonString)) {
            return false;
        }
        final String parsed = ((TLRPC.TL_jsonString) json).value;
        // An equal value returns false, so the registry queues no listener when the same string is
        // sent again.
        if (TextUtils.equals(parsed, value)) {
            return false;
        }
        value = parsed;
        editor.putString(storageKey(), parsed);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        // The key is removed rather than the default written, so a later load also falls back to
        // the code default.
        if (absentPolicy == AbsentPolicy.RESET_TO_DEFAULT && !TextUtils.equals(value, defaultValue)) {
            value = defaultValue;
            editor.remove(storageKey());
            return true;
        }
        return false;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            value = preferences.getString(storageKey(), defaultValue);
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
