/*
 * Collects the settings every key type shares: a name, an optional storage key and an absent
 * policy that starts as KEEP. The self-typed parameter lets name, storageKey and ifAbsent return
 * the concrete builder, so type-specific setters can follow them in one chain. Each subclass's
 * build validates through requireName and requireInRange, then passes the finished entry to
 * register.
 */
package org.telegram.utils.server.config;

/**
 * Fluent builder shared by all key types, for example:
 * {@code public final ConfigInt myKey = ConfigInt.builder().name("my_key").build(registry);}.
 */
public abstract class ConfigBuilder<B extends ConfigBuilder<B>> {

    private String name;
    private String storageKey;
    private AbsentPolicy absentPolicy = AbsentPolicy.KEEP;

    ConfigBuilder() {
    }

    public final B name(String name) {
        this.name = name;
        return self();
    }

    public final B storageKey(String storageKey) {
        this.storageKey = storageKey;
        return self();
    }

    public final B ifAbsent(AbsentPolicy absentPolicy) {
        this.absentPolicy = absentPolicy;
        return self();
    }

    final String requireName() {
        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("Config key without a name");
        }
        return name;
    }

    /**
     * The message calls requireName, so a key with no name fails on the name before its range is
     * reported.
     */
    final void requireInRange(boolean inRange, Object defaultValue) {
        if (!inRange) {
            throw new IllegalStateException("Config key " + requireName() + ": default " + defaultValue + " is outside its range");
        }
    }

    final AbsentPolicy absentPolicy() {
        return absentPolicy;
    }

    final void register(ConfigRegistry registry, ConfigEntry entry) {
        // An unset or empty storage key leaves the entry stored under its name. The override is
        // set before the registry receives the entry.
        if (storageKey != null && !storageKey.isEmpty()) {
            entry.setStorageKey(storageKey);
        }
        registry.register(entry);
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}
