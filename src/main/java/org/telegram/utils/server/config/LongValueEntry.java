/*
 * Shared storage for long-valued configs. Values from JSON or preferences are clamped into
 * min..max. While hasValue is false, reads fall through to the default supplier, also clamped.
 * apply, applyAbsent and load each set hasValue, so the supplier is called again on every read
 * that finds no held value.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

/**
 * Range-clamped long storage.
 * Non-integral and out-of-long-range payload values are rejected.
 * {@link ClassCastException} from a stored other-typed value is handled
 * by falling back to the code default.
 */
abstract class LongValueEntry extends ConfigEntry {

    // 2^63 as a double.
    private static final double LONG_LIMIT = 9.223372036854776E18;

    private final java.util.function.LongSupplier defaultValue;
    private final AbsentPolicy absentPolicy;
    private final long min;
    private final long max;

    private volatile long value;
    /**
     * False means no server or stored value is held, and value() uses the default instead.
     */
    private volatile boolean hasValue;

    LongValueEntry(String key, java.util.function.LongSupplier defaultValue, long min, long max, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.absentPolicy = absentPolicy;
    }

    private long clamp(long candidate) {
        // E.g. with range 10..60, 5 becomes 10 and 90 becomes 60.
        return Math.max(min, Math.min(max, candidate));
    }

    final long value() {
        return hasValue ? value : clamp(defaultValue.getAsLong());
    }

    @Override
    final boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        if (!(json instanceof TLRPC.TL_jsonNumber)) {
            return false;
        }
        // NaN fails the rint comparison and infinities fail the bounds, so both are rejected as
        // well.
        final double real = ((TLRPC.TL_jsonNumber) json).value;
        // Non-integral or out-of-long-range values are rejected, not truncated.
        // 2^63 itself is beyond Long.MAX_VALUE, hence the >= bound.
        if (real != Math.rint(real) || real < -LONG_LIMIT || real >= LONG_LIMIT) {
            return false;
        }
        final long parsed = clamp((long) real);
        // The parsed value is compared after clamping and against the effective value, so a
        // payload equal to the current default, or clamped to it, counts as no change.
        if (parsed == value()) {
            return false;
        }
        value = parsed;
        hasValue = true;
        editor.putLong(storageKey(), parsed);
        return true;
    }

    @Override
    final boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy == AbsentPolicy.RESET_TO_DEFAULT && hasValue) {
            final long previous = value;
            hasValue = false;
            editor.remove(storageKey());
            // E.g. a stored 30 with a default of 30: the key is still removed, but no change is
            // reported.
            return previous != value();
        }
        return false;
    }

    @Override
    final void load(SharedPreferences preferences) {
        try {
            if (preferences.contains(storageKey())) {
                // Stored numbers are clamped as well, so a value outside the current range is
                // pulled into it.
                value = clamp(preferences.getLong(storageKey(), 0L));
                hasValue = true;
            } else {
                // With no stored key, any value held in memory is dropped and the default applies.
                hasValue = false;
            }
        } catch (ClassCastException e) {
            FileLog.e(e);
            hasValue = false;
        }
    }
}
