/*
 * Keeps a clamped float in memory, replaced by finite JSON numbers and stored with putFloat in the
 * caller's editor. load restores it and clamps it again, so a stored value outside a narrowed
 * range is pulled back in.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigFloatImpl extends ConfigEntry implements ConfigFloat {

    private final float defaultValue;
    private final float min;
    private final float max;
    private final AbsentPolicy absentPolicy;
    private volatile float value;

    ConfigFloatImpl(String key, float defaultValue, float min, float max, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.absentPolicy = absentPolicy;
        this.value = defaultValue;
    }

    private float clamp(float candidate) {
        return Math.max(min, Math.min(max, candidate));
    }

    @Override
    public float get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue jsonValue) {
        if (!(jsonValue instanceof TLRPC.TL_jsonNumber)) {
            return false;
        }
        // Narrowing to float happens before the finite check. A double beyond the float range,
        // such as 1e39, becomes Infinity and is dropped instead of being clamped to max.
        float raw = (float) ((TLRPC.TL_jsonNumber) jsonValue).value;
        if (Float.isNaN(raw) || Float.isInfinite(raw)) {
            return false;
        }
        float newValue = clamp(raw);
        // Compared after clamping, so two successive server values that are both above max count
        // as no change.
        if (newValue == value) {
            return false;
        }
        value = newValue;
        editor.putFloat(storageKey(), newValue);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value == defaultValue) {
            return false;
        }
        value = defaultValue;
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            // A value stored under this name as another type throws ClassCastException, and the
            // key falls back to the default.
            value = clamp(preferences.getFloat(storageKey(), defaultValue));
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
