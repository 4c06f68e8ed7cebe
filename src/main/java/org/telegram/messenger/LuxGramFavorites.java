/*
 * Keeps a per-account list of favorite message references in memory and mirrors it to that
 * account's SharedPreferences file as one JSON string. The constructor loads the stored list once.
 * toggle and remove change the in-memory list and then call save, which rewrites the whole array.
 * getList hands out a copy. The newest entries sit at the front, and the list is capped at
 * MAX_ENTRIES by dropping from the end.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local favorites list backed by SharedPreferences (one store per account),
 * entries are references to messages ({dialog, msgId} + cached snippet).
 */
public class LuxGramFavorites {

    /**
     * An entry is identified by dialogId plus msgId. date holds the wall-clock milliseconds at the
     * moment toggle added it.
     */
    public static class Entry {
        public long dialogId;
        public int msgId;
        public String title;
        public String snippet;
        public long date;
    }

    /**
     * One slot per account index, so account must be 0..9; any other value throws
     * ArrayIndexOutOfBoundsException in getInstance.
     */
    private static volatile LuxGramFavorites[] instances = new LuxGramFavorites[10];
    private static final int MAX_ENTRIES = 200;

    private final SharedPreferences preferences;
    private final ArrayList<Entry> entries = new ArrayList<>();

    private LuxGramFavorites(int account) {
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("luxgram_favorites_" + account, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Double-checked creation under the class lock, so each account gets one instance that loads
     * its file once.
     */
    public static LuxGramFavorites getInstance(int account) {
        LuxGramFavorites instance = instances[account];
        if (instance == null) {
            synchronized (LuxGramFavorites.class) {
                instance = instances[account];
                if (instance == null) {
                    instance = new LuxGramFavorites(account);
                    instances[account] = instance;
                }
            }
        }
        return instance;
    }

    private void load() {
        entries.clear();
        try {
            // A missing key reads as an empty array. An entry lacking d, m or dt throws and ends
            // the load, keeping only the entries read before it.
            JSONArray array = new JSONArray(preferences.getString("entries", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Entry entry = new Entry();
                entry.dialogId = o.getLong("d");
                entry.msgId = o.getInt("m");
                entry.title = o.optString("t");
                entry.snippet = o.optString("s");
                entry.date = o.getLong("dt");
                entries.add(entry);
            }
        } catch (Exception ignored) {
        }
    }

    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                JSONObject o = new JSONObject();
                o.put("d", e.dialogId);
                o.put("m", e.msgId);
                o.put("t", e.title == null ? "" : e.title);
                o.put("s", e.snippet == null ? "" : e.snippet);
                o.put("dt", e.date);
                array.put(o);
            }
            // Writes the full list each time. apply() commits to disk asynchronously.
            preferences.edit().putString("entries", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public boolean isFavorite(long dialogId, int msgId) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.dialogId == dialogId && e.msgId == msgId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the new state: false when an existing entry was removed, true when one was added.
     */
    public boolean toggle(long dialogId, int msgId, String title, String snippet) {
        if (isFavorite(dialogId, msgId)) {
            remove(dialogId, msgId);
            return false;
        }
        Entry e = new Entry();
        e.dialogId = dialogId;
        e.msgId = msgId;
        e.title = title == null ? "" : title;
        e.snippet = snippet == null ? "" : snippet;
        e.date = System.currentTimeMillis();
        // The new entry goes to the front and the tail is trimmed. For example, with 200 entries
        // already stored, adding one drops the oldest.
        entries.add(0, e);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
        save();
        return true;
    }

    /**
     * Only the first match is removed. toggle checks isFavorite before adding, so it never creates
     * duplicates.
     */
    public void remove(long dialogId, int msgId) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.dialogId == dialogId && e.msgId == msgId) {
                entries.remove(i);
                save();
                return;
            }
        }
    }

    public ArrayList<Entry> getList() {
        // Returns a copy, so callers can change the returned list without touching the stored
        // entries.
        return new ArrayList<>(entries);
    }

    public int getCount() {
        return entries.size();
    }
}
