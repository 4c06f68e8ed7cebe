/*
 * Declares a key holding a set of longs. The builder keeps a default set, which is empty unless
 * set, and build creates and registers the entry.
 */
package org.telegram.utils.server.config;

import java.util.Collections;
import java.util.Set;

/**
 * A long-set server-config key. An incoming JSON array replaces the set.
 */
public interface ConfigLongSet extends Config {

    Set<Long> get();

    /**
     * Boxes id and checks it against whatever set get returns at that moment.
     */
    default boolean contains(long id) {
        return get().contains(id);
    }

    static Builder builder() {
        return new Builder();
    }

    final class Builder extends ConfigBuilder<Builder> {

        private Set<Long> defaultValue = Collections.emptySet();

        private Builder() {
        }

        public Builder defaultValue(Set<Long> defaultValue) {
            // The entry copies this set at build, so changes made to it after build do not reach
            // the key.
            this.defaultValue = defaultValue;
            return this;
        }

        public ConfigLongSet build(ConfigRegistry registry) {
            ConfigLongSetImpl entry = new ConfigLongSetImpl(requireName(), defaultValue, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
