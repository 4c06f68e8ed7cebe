/*
 * Declares a long key with a constant default and an optional range. build checks the default
 * against the range and hands it to the entry as a supplier.
 */
package org.telegram.utils.server.config;

/**
 * A long server-config key.
 */
public interface ConfigLong extends Config {

    long get();

    static Builder builder() {
        return new Builder();
    }

    final class Builder extends ConfigBuilder<Builder> {

        private long defaultValue;
        private long min = Long.MIN_VALUE;
        private long max = Long.MAX_VALUE;

        private Builder() {
        }

        public Builder defaultValue(long defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder range(long min, long max) {
            // A plain comparison is enough here, because longs have no NaN.
            if (min > max) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        public ConfigLong build(ConfigRegistry registry) {
            requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            // Copied to a local so that the supplier always returns the value set before build.
            long constant = defaultValue;
            ConfigLongImpl entry = new ConfigLongImpl(
                    requireName(), () -> constant, min, max, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
