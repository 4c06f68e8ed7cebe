/*
 * Read side of a string config, plus a builder that creates the implementation from a name,
 * default and absent policy and registers it in one build call.
 */
package org.telegram.utils.server.config;

import android.text.TextUtils;

/**
 * A runtime config string.
 */
public interface ConfigString extends Config {

	String get();

	/** {@code true} when the current value equals {@code other}. */
	default boolean is(String other) {
		// Null-safe: two nulls compare equal, and the default stays null unless the builder sets
		// one.
		return TextUtils.equals(get(), other);
	}


	static Builder builder() {
		return new Builder();
	}


	final class Builder extends ConfigBuilder<Builder> {

		private String defaultValue;

		private Builder() {
		}

		public Builder defaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public ConfigString build(ConfigRegistry registry) {
			final ConfigStringImpl config = new ConfigStringImpl(requireName(), defaultValue, absentPolicy());
			register(registry, config);
			return config;
		}
	}
}
