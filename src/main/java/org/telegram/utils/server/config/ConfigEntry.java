/*
 * Base for every key entry: it fixes the name, owns the listener list and resolves the preference
 * name, while subclasses supply apply, applyAbsent and load. The results of apply and applyAbsent
 * tell the caller whether to notify, and collectListeners lets it gather the listeners to run.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.telegram.tgnet.TLRPC;

abstract class ConfigEntry implements Config {

    private final String key;
    /**
     * Copy-on-write so that listeners can be added or removed while another thread iterates over
     * them.
     */
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private String storageKey;

    ConfigEntry(String key) {
        this.key = key;
    }

    @Override
    public final String key() {
        return key;
    }

    final String storageKey() {
        return storageKey != null ? storageKey : key;
    }

    final void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
    }

    @Override
    public final void addListener(Runnable listener) {
        // addIfAbsent keeps one registration per listener, so adding the same listener twice
        // notifies it only once.
        listeners.addIfAbsent(listener);
    }

    @Override
    public final void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    final void collectListeners(Collection<Runnable> sink) {
        // Copies the current listeners into the sink, so later changes to the list do not alter
        // what was collected.
        sink.addAll(listeners);
    }

    /**
     * Applies a server value.
     *
     * @param editor open editor the new value should be stored into
     * @return whether the in-memory value changed and listeners should be notified
     */
    abstract boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue jsonValue);

    /**
     * Applies the absent policy after the key was missing from a server response.
     *
     * @return whether the in-memory value changed and listeners should be notified
     */
    abstract boolean applyAbsent(SharedPreferences.Editor editor);

    /**
     * Loads the persisted value.
     */
    abstract void load(SharedPreferences preferences);
}
