/*
 * Keeps every registered config entry by key and routes server JSON snapshots to them. apply
 * writes changed values into a preferences editor and queues the changed entries. dispatchChanges
 * later runs their listeners, once each. load refills values from stored preferences without
 * notifying anyone. The pending list is the only state shared between apply and dispatchChanges,
 * so no listener runs until a dispatch call.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

public final class ConfigRegistry {

    private final HashMap<String, ConfigEntry> entries = new HashMap<>();
    /**
     * Storage keys are tracked apart from config keys, so two entries can never share one
     * preference slot.
     */
    private final HashSet<String> storageKeys = new HashSet<>();
    /**
     * Entries changed by apply calls since the last dispatch; the same entry can appear more than
     * once across several calls.
     */
    private final ArrayList<ConfigEntry> pendingChanges = new ArrayList<>();

    /** Registers a config; both its key and its storage key must be unique. */
    void register(ConfigEntry entry) {
        // The key is checked before the storage key is added, so a rejected duplicate leaves both
        // collections unchanged.
        if (entries.containsKey(entry.key())) {
            throw new IllegalStateException("Config key registered twice: " + entry.key());
        }
        if (!storageKeys.add(entry.storageKey())) {
            throw new IllegalStateException("Config storage key used twice: " + entry.storageKey());
        }
        entries.put(entry.key(), entry);
    }

    /**
     * Applies a config snapshot into the store batch. Keys missing from the
     * snapshot are {@link ConfigEntry#applyAbsent absent-applied}; changes are
     * not listener-dispatched until {@link #dispatchChanges} runs. A null value
     * counts as absent. Returns whether anything changed.
     */
    public boolean apply(SharedPreferences.Editor editor, TLRPC.TL_jsonObject object) {
        final ArrayList<ConfigEntry> changed = new ArrayList<>();
        final HashSet<ConfigEntry> seen = new HashSet<>();
        final int count = object.value.size();
        for (int i = 0; i < count; i++) {
            final TLRPC.TL_jsonObjectValue value = object.value.get(i);
            final ConfigEntry entry = entries.get(value.key);
            // A null value does not mark the entry as seen, so it falls to the absent pass below.
            if (entry == null || value.value == null) {
                continue;
            }
            seen.add(entry);
            if (entry.apply(editor, value.value)) {
                // A snapshot that repeats a key applies each occurrence in order but lists the
                // entry once.
                if (!changed.contains(entry)) {
                    changed.add(entry);
                }
            }
        }
        // E.g. a snapshot holding only "a" sends every other entry to applyAbsent, which may reset
        // it under its absent policy.
        for (ConfigEntry entry : entries.values()) {
            if (!seen.contains(entry) && entry.applyAbsent(editor)) {
                changed.add(entry);
            }
        }
        pendingChanges.addAll(changed);
        return !changed.isEmpty();
    }

    /** Runs listeners for everything changed since the last dispatch. */
    public void dispatchChanges() {
        final LinkedHashSet<Runnable> listeners = new LinkedHashSet<>();
        for (int i = 0, size = pendingChanges.size(); i < size; i++) {
            pendingChanges.get(i).collectListeners(listeners);
        }
        // Cleared before listeners run, so entries queued by an apply inside a listener wait for
        // the next dispatch.
        pendingChanges.clear();
        // A listener shared by several entries runs once; an exception is logged and the remaining
        // listeners still run.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    /** Loads values only - does not notify listeners. */
    public void load(SharedPreferences preferences) {
        for (ConfigEntry entry : entries.values()) {
            entry.load(preferences);
        }
    }
}
