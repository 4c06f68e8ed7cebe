/*
 * Declares an int key whose default is either a constant or an IntSupplier, with an optional range
 * and boolean mapping. build turns a constant into a supplier, so the entry always reads its
 * default the same way.
 */
package org.telegram.utils.server.config;

import java.util.function.IntSupplier;

/**
 * An int server-config key. JSON numbers are double internally, so an incoming
 * value is range-checked before conversion, then clamped. Optionally accepts
 * JSON booleans with an explicit integer value for {@code true}.
 */
public interface ConfigInt extends Config {

    int get();

    static Builder builder() {
        return new Builder();
    }

    final class Builder extends ConfigBuilder<Builder> {

        private int defaultValue;
        private IntSupplier defaultSupplier;
        private int min = Integer.MIN_VALUE;
        private int max = Integer.MAX_VALUE;
        /**
         * Boxed so that null means booleans are not accepted. Any int, including 0, turns boolean
         * input on.
         */
        private Integer valueForTrue;

        private Builder() {
        }

        public Builder defaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
            // Setting a constant clears any supplier, so whichever default setter runs last wins.
            this.defaultSupplier = null;
            return this;
        }

        /**
         * Default computed on each read while no server value is stored; the
         * result is clamped to the range.
         */
        public Builder defaultValue(IntSupplier defaultSupplier) {
            // The constant default stays set, but build ignores it while a non-null supplier
            // exists.
            this.defaultSupplier = defaultSupplier;
            return this;
        }

        public Builder range(int min, int max) {
            if (min > max) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        /**
         * Also accept JSON booleans; {@code true} maps to the given value,
         * {@code false} to 0. Numbers keep working.
         */
        public Builder acceptBoolean(int valueForTrue) {
            this.valueForTrue = valueForTrue;
            return this;
        }

        public ConfigInt build(ConfigRegistry registry) {
            IntSupplier finalDefault = defaultSupplier;
            if (finalDefault == null) {
                // Only a constant default is range-checked here. A supplier's results are clamped
                // by the entry on each read instead.
                requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
                // Copied into a local so that the lambda captures a fixed value rather than the
                // builder.
                int constant = defaultValue;
                finalDefault = () -> constant;
            }
            ConfigIntImpl entry = new ConfigIntImpl(
                    requireName(), finalDefault, min, max, valueForTrue, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
