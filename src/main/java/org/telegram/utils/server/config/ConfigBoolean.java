/*
 * Declares a read-only boolean key and its builder. build takes the name, default and absent
 * policy gathered by the builder, creates the entry and registers it with the given registry
 * before returning it.
 */
package org.telegram.utils.server.config;

/**
 * A boolean server-config key, updated when the server sends a JSON boolean.
 */
public interface ConfigBoolean extends Config {

    boolean get();

    static Builder builder() {
        return new Builder();
    }

    final class Builder extends ConfigBuilder<Builder> {

        private boolean defaultValue;

        private Builder() {
        }

        public Builder defaultValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public ConfigBoolean build(ConfigRegistry registry) {
            ConfigBooleanImpl entry = new ConfigBooleanImpl(requireName(), defaultValue, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
