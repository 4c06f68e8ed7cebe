/*
 * Keeps a small list of reply templates in private shared preferences as one JSON array string,
 * and mirrors that list in a static in-memory field. getAll loads and caches the list on its first
 * call. add, update and remove change that same cached list and then call save, which rewrites the
 * whole array and points the cache at the list. Every public method is synchronized on the class,
 * so one read-modify-save sequence cannot interleave with another.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick replies library: up to 30 templates with a title (shown in the picker)
 * and a text body (what gets inserted/sent). Stored as a JSON array in
 * luxgram_settings → "quick_replies". Access is synchronized and the backing
 * list is cached in memory.
 */
public class LuxGramQuickReplies {

    /**
     * The cap applies both when loading and when saving, and add refuses a 31st item.
     */
    private static final int MAX_ITEMS = 30;
    /**
     * Longer bodies are cut, so a 750-character text keeps its first 700 characters. Titles use a
     * separate cap of 40.
     */
    private static final int MAX_TEXT = 700;

    public static class Item {
        public long id;
        public String title;
        public String text;
    }

    private static ArrayList<Item> cached;

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("luxgram_settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns the cached list object itself, so callers see, and can change, the live state. Items
     * with empty text are dropped on load, and loading stops once 30 items are kept. If an entry
     * has no numeric "id", the exception ends the loop and the items read so far become the cache.
     */
    public static synchronized ArrayList<Item> getAll() {
        if (cached != null) return cached;
        ArrayList<Item> list = new ArrayList<>();
        try {
            String json = prefs().getString("quick_replies", null);
            if (!TextUtils.isEmpty(json)) {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length() && list.size() < MAX_ITEMS; i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Item it = new Item();
                    it.id = o.getLong("id");
                    it.title = o.optString("title", "");
                    it.text = o.optString("text", "");
                    if (!TextUtils.isEmpty(it.text)) list.add(it);
                }
            }
        } catch (Exception ignored) {
        }
        cached = list;
        return cached;
    }

    /**
     * Only the first 30 items are written.
     */
    private static synchronized void save(ArrayList<Item> list) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < list.size() && i < MAX_ITEMS; i++) {
                Item it = list.get(i);
                JSONObject o = new JSONObject();
                o.put("id", it.id);
                o.put("title", it.title == null ? "" : it.title);
                o.put("text", it.text == null ? "" : it.text);
                arr.put(o);
            }
            prefs().edit().putString("quick_replies", arr.toString()).apply();
            cached = list;
        } catch (Exception ignored) {
        }
    }

    public static synchronized boolean add(String title, String text) {
        ArrayList<Item> all = getAll();
        // Empty text or a full list rejects the add before anything changes.
        if (all.size() >= MAX_ITEMS || TextUtils.isEmpty(text)) return false;
        Item it = new Item();
        // The id is the current time in milliseconds. update and remove act on the first item
        // whose id matches.
        it.id = System.currentTimeMillis();
        // With no title, the text becomes the title and is then cut to 40 characters, so a
        // 100-character text with no title gets its first 40 characters as the title.
        it.title = TextUtils.isEmpty(title) ? text : title;
        it.text = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
        if (it.title.length() > 40) it.title = it.title.substring(0, 40);
        all.add(it);
        save(all);
        return true;
    }

    public static synchronized boolean update(long id, String title, String text) {
        ArrayList<Item> all = getAll();
        for (int i = 0; i < all.size(); i++) {
            Item it = all.get(i);
            if (it.id == id) {
                // An empty title keeps the old title, while a non-empty text is needed to reach
                // save.
                if (TextUtils.isEmpty(text)) return false;
                if (!TextUtils.isEmpty(title)) it.title = title.length() > 40 ? title.substring(0, 40) : title;
                it.text = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
                save(all);
                return true;
            }
        }
        return false;
    }

    public static synchronized void remove(long id) {
        ArrayList<Item> all = getAll();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == id) {
                all.remove(i);
                save(all);
                return;
            }
        }
    }

    public static synchronized int getCount() {
        return getAll().size();
    }
}
