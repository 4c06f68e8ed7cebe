/*
 * Declares a float key. Its builder checks the range when it is set and checks the default against
 * it at build time, then creates and registers the entry.
 */
package org.telegram.utils.server.config;

/**
 * A float server-config key. JSON numbers are double internally; an incoming
 * value is converted to float, ignored if it is not finite, and then clamped.
 */
public interface ConfigFloat extends Config {

    float get();

    static Builder builder() {
        return new Builder();
    }

    final class Builder extends ConfigBuilder<Builder> {

        private float defaultValue;
        /**
         * -Float.MAX_VALUE is the lowest finite float, so unset bounds clamp nothing finite.
         */
        private float min = -Float.MAX_VALUE;
        private float max = Float.MAX_VALUE;

        private Builder() {
        }

        public Builder defaultValue(float defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder range(float min, float max) {
            // The negated comparison also throws when either bound is NaN.
            if (!(min <= max)) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        public ConfigFloat build(ConfigRegistry registry) {
            // A default outside the range throws here at build, not when the key is first read.
            requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            ConfigFloatImpl entry = new ConfigFloatImpl(
                    requireName(), defaultValue, min, max, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
