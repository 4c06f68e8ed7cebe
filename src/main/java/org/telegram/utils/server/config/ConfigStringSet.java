/*
 * Read side of a string-set config and its builder. The builder's default starts as an empty set,
 * so a config built without one holds an empty set rather than null.
 */
package org.telegram.utils.server.config;

import java.util.Collections;
import java.util.Set;

/**
 * A runtime config string set.
 */
public interface ConfigStringSet extends Config {

    Set<String> get();

    /** {@code true} when the set contains {@code value}. */
    default boolean contains(String value) {
        // Delegates to get(), so it sees whichever set apply, applyAbsent or load last installed.
        return get().contains(value);
    }


    static Builder builder() {
        return new Builder();
    }


    final class Builder extends ConfigBuilder<Builder> {

        private Set<String> defaultValue = Collections.emptySet();

        private Builder() {
        }

        public Builder defaultValue(Set<String> defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public ConfigStringSet build(ConfigRegistry registry) {
            final ConfigStringSetImpl config = new ConfigStringSetImpl(requireName(), defaultValue, absentPolicy());
            register(registry, config);
            return config;
        }
    }
}
