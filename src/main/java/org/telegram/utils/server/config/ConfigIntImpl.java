/*
 * Holds an int that is either stored, from the server or from preferences, or deferred to a
 * supplier default evaluated on each read. hasValue selects which of the two applies. apply turns
 * JSON numbers, and booleans when valueForTrue is set, into a clamped int, while applyAbsent and
 * failed loads return the key to deferring.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.function.IntSupplier;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigIntImpl extends ConfigEntry implements ConfigInt {

    private final IntSupplier defaultValue;
    private final int min;
    private final int max;
    private final Integer valueForTrue;
    private final AbsentPolicy absentPolicy;
    private volatile int value;
    /**
     * Whether {@link #value} was set from storage or the server, or reads still
     * fall back to the lazy default. Presence must not be inferred from
     * {@code value != default}, which an equal-to-default value would fool.
     */
    private volatile boolean hasValue;

    ConfigIntImpl(String key, IntSupplier defaultValue, int min, int max,
                  Integer valueForTrue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.valueForTrue = valueForTrue;
        this.absentPolicy = absentPolicy;
    }

    private int clamp(int candidate) {
        return Math.max(min, Math.min(max, candidate));
    }

    @Override
    public int get() {
        // Without a stored value, each call asks the supplier again and clamps the result, so a
        // changing supplier changes what get returns.
        return hasValue ? value : clamp(defaultValue.getAsInt());
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue jsonValue) {
        double number;
        if (jsonValue instanceof TLRPC.TL_jsonNumber) {
            number = ((TLRPC.TL_jsonNumber) jsonValue).value;
        } else if (valueForTrue != null && jsonValue instanceof TLRPC.TL_jsonBool) {
            // With acceptBoolean(5), true becomes 5.0 and false becomes 0.0, and both then pass
            // the same checks as numbers.
            number = ((TLRPC.TL_jsonBool) jsonValue).value ? valueForTrue : 0;
        } else {
            // Keys accepting booleans treat any other type like a missing
            // value; purely numeric keys ignore it.
            return valueForTrue != null && applyAbsent(editor);
        }
        // Fractions and out-of-range numbers are rejected rather than clamped: 2.5 and 3e9 are
        // both ignored. NaN fails the first test because it never equals itself.
        if (number != Math.rint(number)
                || number < Integer.MIN_VALUE
                || number > Integer.MAX_VALUE) {
            return false;
        }
        int newValue = clamp((int) number);
        // Compared with get rather than value, so a server value equal to the current default is
        // not stored and the key keeps following the supplier.
        if (newValue == get()) {
            return false;
        }
        value = newValue;
        hasValue = true;
        editor.putInt(storageKey(), newValue);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || !hasValue) {
            return false;
        }
        int previous = value;
        // Reset to "defer to default" rather than caching defaultValue now:
        // the lazy default keeps being re-evaluated on each read.
        hasValue = false;
        editor.remove(storageKey());
        // Reports a change only if the default now read differs from the dropped value. For
        // example, a stored 10 with a default of 10 returns false.
        return previous != get();
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            if (preferences.contains(storageKey())) {
                value = clamp(preferences.getInt(storageKey(), 0));
                hasValue = true;
            } else {
                hasValue = false;
            }
        } catch (ClassCastException e) {
            FileLog.e(e);
            hasValue = false;
        }
    }

    @Override
    public String toString() {
        return key() + "=" + get();
    }
}
