/*
 * Declares a double key. Its builder checks the range and precision arguments as they are set,
 * checks the default against the range at build time, then creates and registers the entry.
 */
package org.telegram.utils.server.config;

/**
 * A double server-config key. JSON numbers are double natively. Applying a new
 * value only publishes and persists a change when it moves by at least the
 * configured precision.
 */
public interface ConfigDouble extends Config {

    double get();

    static Builder builder() {
        return new Builder();
    }

    final class Builder extends ConfigBuilder<Builder> {

        private double defaultValue;
        /**
         * -Double.MAX_VALUE is the lowest finite double, unlike Double.MIN_VALUE, which is the
         * smallest positive one. Unset bounds therefore allow every finite value.
         */
        private double min = -Double.MAX_VALUE;
        private double max = Double.MAX_VALUE;
        private double precision;

        private Builder() {
        }

        public Builder defaultValue(double defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder range(double min, double max) {
            // Written as !(min <= max) so that a NaN bound is rejected too, because every
            // comparison with NaN is false.
            if (!(min <= max)) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        /**
         * Minimum change between two applied server values for the new value to
         * be published and persisted.
         */
        public Builder precision(double precision) {
            // Uses the same negated form, so NaN fails the test and throws. A precision of 0, the
            // unset value, means any change at all is applied.
            if (!(precision >= 0)) {
                throw new IllegalArgumentException("precision " + precision);
            }
            this.precision = precision;
            return this;
        }

        public ConfigDouble build(ConfigRegistry registry) {
            requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            ConfigDoubleImpl entry = new ConfigDoubleImpl(
                    requireName(), defaultValue, min, max, precision, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
