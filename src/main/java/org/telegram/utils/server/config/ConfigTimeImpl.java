/*
 * Adds a storage unit to the range-clamped long entry, so a stored 5 in MINUTES reads as 300000
 * from getMillis.
 */
package org.telegram.utils.server.config;

import java.util.concurrent.TimeUnit;

final class ConfigTimeImpl extends LongValueEntry implements ConfigTime {

    private final TimeUnit unit;

    ConfigTimeImpl(String key, java.util.function.LongSupplier defaultValue, long min, long max, TimeUnit unit, AbsentPolicy absentPolicy) {
        super(key, defaultValue, min, max, absentPolicy);
        this.unit = unit;
    }

    @Override
    public long get(TimeUnit target) {
        return target.convert(value(), unit);
    }

    @Override
    public String toString() {
        // Prints the number in its own unit, without conversion.
        return key() + '=' + value() + ' ' + unit;
    }
}
