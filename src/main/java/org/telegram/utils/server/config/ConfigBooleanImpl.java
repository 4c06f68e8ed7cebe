/*
 * Holds one boolean in memory, seeded with the default, replaced by server JSON booleans through
 * apply and restored from preferences through load. Writes go into the caller's open editor, and
 * the return value tells the caller whether listeners need notifying.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigBooleanImpl extends ConfigEntry implements ConfigBoolean {

    private final boolean defaultValue;
    private final AbsentPolicy absentPolicy;
    /**
     * Volatile so that get on any thread sees the latest applied or loaded value.
     */
    private volatile boolean value;

    ConfigBooleanImpl(String key, boolean defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.absentPolicy = absentPolicy;
        this.value = defaultValue;
    }

    @Override
    public boolean get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue jsonValue) {
        if (!(jsonValue instanceof TLRPC.TL_jsonBool)) {
            return false;
        }
        boolean newValue = ((TLRPC.TL_jsonBool) jsonValue).value;
        // An unchanged value writes nothing, so repeated identical responses leave storage and
        // listeners alone.
        if (newValue == value) {
            return false;
        }
        value = newValue;
        editor.putBoolean(storageKey(), newValue);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value == defaultValue) {
            return false;
        }
        value = defaultValue;
        // Removing the stored key, rather than writing the default, makes a later load fall back
        // to the default.
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            value = preferences.getBoolean(storageKey(), defaultValue);
        } catch (ClassCastException e) {
            FileLog.e(e);
            value = defaultValue;
        }
    }

    @Override
    public String toString() {
        return key() + "=" + value;
    }
}
