/*
 * Read side of an interval config and its builder. The builder collects a constant or supplied
 * default, a required unit and an inclusive range. build checks these and creates an entry that
 * stores the number in that unit and converts it on each read.
 */
package org.telegram.utils.server.config;

import java.util.concurrent.TimeUnit;

/**
 * A runtime config time interval, stored in its declared unit.
 */
public interface ConfigTime extends Config {

    /** The interval value converted to {@code unit}. */
    long get(TimeUnit unit);

    /**
     * Follows TimeUnit conversion: 90 seconds read in minutes gives 1, and overflow saturates at
     * the long limits.
     */
    default long getMillis() {
        return get(TimeUnit.MILLISECONDS);
    }

    default long getSeconds() {
        return get(TimeUnit.SECONDS);
    }


    static Builder builder() {
        return new Builder();
    }


    final class Builder extends ConfigBuilder<Builder> {

        private long defaultValue;
        private java.util.function.LongSupplier defaultSupplier;
        /**
         * The default range is 0..Long.MAX_VALUE, so a negative constant default fails build
         * unless the range is widened.
         */
        private long min = 0;
        private long max = Long.MAX_VALUE;
        private TimeUnit unit;

        private Builder() {
        }

        public Builder defaultValue(long defaultValue) {
            this.defaultValue = defaultValue;
            // A constant drops any earlier supplier. A supplier keeps the constant but takes
            // precedence over it in supplier().
            this.defaultSupplier = null;
            return this;
        }

        public Builder defaultValue(java.util.function.LongSupplier defaultSupplier) {
            this.defaultSupplier = defaultSupplier;
            return this;
        }

        public Builder unit(TimeUnit unit) {
            this.unit = unit;
            return this;
        }

        public Builder range(long min, long max) {
            // Equal bounds are allowed and pin the value to a single number.
            if (min > max) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        /** The given supplier, or one returning the constant default. */
        private java.util.function.LongSupplier supplier() {
            if (defaultSupplier != null) {
                return defaultSupplier;
            }
            final long constant = defaultValue;
            return () -> constant;
        }

        public ConfigTime build(ConfigRegistry registry) {
            // Only a constant default can be checked here; a supplied default is instead clamped
            // into range each time it is read.
            if (defaultSupplier == null) {
                requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            }
            // The unit is the only setting with no fallback, so leaving it out fails the build.
            if (unit == null) {
                throw new IllegalStateException("ConfigTime " + requireName() + " without a unit");
            }
            final ConfigTimeImpl config = new ConfigTimeImpl(requireName(), supplier(), min, max, unit, absentPolicy());
            register(registry, config);
            return config;
        }
    }
}
