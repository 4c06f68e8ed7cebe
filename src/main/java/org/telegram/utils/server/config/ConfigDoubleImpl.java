/*
 * Keeps a clamped double in memory, updated from finite JSON numbers and persisted as the raw bits
 * of the double in a long preference. load reads that long form first and falls back to a float
 * stored under the same key.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigDoubleImpl extends ConfigEntry implements ConfigDouble {

    private final double defaultValue;
    private final double min;
    private final double max;
    private final double precision;
    private final AbsentPolicy absentPolicy;
    private volatile double value;

    ConfigDoubleImpl(String key, double defaultValue, double min, double max, double precision,
                     AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.precision = precision;
        this.absentPolicy = absentPolicy;
        this.value = defaultValue;
    }

    private double clamp(double candidate) {
        return Math.max(min, Math.min(max, candidate));
    }

    @Override
    public double get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue jsonValue) {
        if (!(jsonValue instanceof TLRPC.TL_jsonNumber)) {
            return false;
        }
        double raw = ((TLRPC.TL_jsonNumber) jsonValue).value;
        // Non-finite numbers are dropped before clamping, because NaN would otherwise pass through
        // Math.max and Math.min unchanged.
        if (Double.isNaN(raw) || Double.isInfinite(raw)) {
            return false;
        }
        double newValue = clamp(raw);
        // Both tests are needed, because with precision 0 only the equality check rejects repeats.
        // With precision 0.1 and a current value of 1.0, an incoming 1.05 differs by 0.05 and is
        // ignored, while 1.2 is stored.
        if (newValue == value || Math.abs(newValue - value) < precision) {
            return false;
        }
        value = newValue;
        // Storing the bits as a long keeps full double precision, which putFloat would lose.
        editor.putLong(storageKey(), Double.doubleToRawLongBits(newValue));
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
        // Checked first so that a missing key yields the default instead of the getLong fallback 0
        // read back as 0.0.
        if (!preferences.contains(storageKey())) {
            value = defaultValue;
            return;
        }
        try {
            value = clamp(Double.longBitsToDouble(preferences.getLong(storageKey(), 0)));
            return;
        } catch (ClassCastException ignored) {
        }
        // Reached when the key holds a float, which is widened and clamped. Any other type falls
        // back to the default.
        try {
            value = clamp(preferences.getFloat(storageKey(), (float) defaultValue));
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
