/*
 * Keeps a per-account, usage-ranked list of hashtags the user has sent, stored as a JSON array in
 * SharedPreferences. onOutgoingText extracts up to eight tags from an outgoing message, bumps
 * their count and timestamp, and writes the map back. getCollection merges that map with
 * HashtagSearchController's search history and sorts it for display. Each public method reloads
 * the stored JSON, changes the map and saves, so no in-memory state is shared between calls, and
 * saveTags trims to the 200 most recent entries. Failures are swallowed and leave the stored list
 * as it was.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LuxGramHashtags {

    /**
     * One hashtag: its lowercase text including the leading #, how many times it was sent, and the
     * last send time in epoch milliseconds. A count and time of 0 mark a tag known only from
     * search history.
     */
    public static class Tag {
        public String tag;
        public int useCount;
        public long lastUsed;

        public Tag(String tag, int useCount, long lastUsed) {
            this.tag = tag;
            this.useCount = useCount;
            this.lastUsed = lastUsed;
        }
    }

    /**
     * Matches # followed by 1 to 64 letters, digits or underscores, not preceded by a word
     * character or slash, so "a#b" or a URL fragment "/#x" is not picked up.
     */
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<![\\w/])#[\\p{L}\\p{Nd}_]{1,64}");
    private static final int MAX_TAGS = 200;

    /**
     * Account 0 keeps the unsuffixed file name and other accounts append their index; for example,
     * account 2 uses luxgram_hashtags_2.
     */
    private static SharedPreferences prefs(int account) {
        String name = account == 0 ? "luxgram_hashtags" : "luxgram_hashtags_" + account;
        return ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void onOutgoingText(int account, CharSequence text) {
        try {
            if (text == null || text.length() < 2) {
                return;
            }
            String message = text.toString();
            if (!message.contains("#")) {
                return;
            }
            LinkedHashSet<String> found = new LinkedHashSet<>();
            Matcher matcher = HASHTAG_PATTERN.matcher(message);
            // Stops at eight distinct tags per message; lowercasing means "#Foo #foo" counts once.
            while (matcher.find() && found.size() < 8) {
                found.add(matcher.group().toLowerCase());
            }
            if (found.isEmpty()) {
                return;
            }
            HashMap<String, Tag> tags = loadTags(account);
            long now = System.currentTimeMillis();
            for (String tag : found) {
                Tag existing = tags.get(tag);
                if (existing == null) {
                    tags.put(tag, new Tag(tag, 1, now));
                } else {
                    existing.useCount++;
                    existing.lastUsed = now;
                }
            }
            saveTags(account, tags);
        } catch (Throwable e) {
        }
    }

    public static ArrayList<Tag> getCollection(int account) {
        HashMap<String, Tag> tags = loadTags(account);
        try {
            ArrayList<String> history = HashtagSearchController.getInstance(account).history;
            if (history != null) {
                // Walks the history from its end. Tags already stored keep their counts, and new
                // ones enter with zero count and time.
                for (int i = history.size() - 1; i >= 0; i--) {
                    String tag = history.get(i);
                    if (!TextUtils.isEmpty(tag)) {
                        String lower = tag.toLowerCase();
                        if (tags.get(lower) == null) {
                            tags.put(lower, new Tag(lower, 0, 0));
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        ArrayList<Tag> result = new ArrayList<>(tags.values());
        // Sorts most recent first. Ties, such as all history-only tags at lastUsed 0, fall back to
        // the higher useCount first.
        Collections.sort(result, (a, b) -> {
            if (a.lastUsed != b.lastUsed) {
                return Long.compare(b.lastUsed, a.lastUsed);
            }
            return b.useCount - a.useCount;
        });
        if (result.size() > MAX_TAGS) {
            result.subList(MAX_TAGS, result.size()).clear();
        }
        return result;
    }

    public static void removeTag(int account, String tag) {
        try {
            HashMap<String, Tag> tags = loadTags(account);
            // Stored keys are lowercase, so the lookup lowercases; the search-history call
            // receives the tag as given.
            tags.remove(tag.toLowerCase());
            saveTags(account, tags);
        } catch (Throwable e) {
        }
        try {
            HashtagSearchController.getInstance(account).removeHashtagFromHistory(tag);
        } catch (Throwable e) {
        }
    }

    public static void clearAll(int account) {
        // Removes only the stored JSON key; the preferences file itself remains.
        prefs(account).edit().remove("tags").apply();
        try {
            HashtagSearchController.getInstance(account).clearHistory();
        } catch (Throwable e) {
        }
    }

    private static HashMap<String, Tag> loadTags(int account) {
        HashMap<String, Tag> map = new HashMap<>();
        try {
            String raw = prefs(account).getString("tags", null);
            if (raw == null) {
                return map;
            }
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing count defaults to 1 and a missing time to 0. A malformed entry ends
                // the loop, keeping only the entries read before it.
                map.put(o.getString("t"), new Tag(o.getString("t"), o.optInt("c", 1), o.optLong("d", 0)));
            }
        } catch (Throwable e) {
        }
        return map;
    }

    private static void saveTags(int account, HashMap<String, Tag> map) {
        try {
            JSONArray array = new JSONArray();
            ArrayList<Tag> sorted = new ArrayList<>(map.values());
            // Trimming here orders by time only, so past 200 entries the oldest are dropped
            // whatever their use count.
            Collections.sort(sorted, (a, b) -> Long.compare(b.lastUsed, a.lastUsed));
            if (sorted.size() > MAX_TAGS) {
                sorted.subList(MAX_TAGS, sorted.size()).clear();
            }
            for (Tag tag : sorted) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("t", tag.tag);
                    o.put("c", tag.useCount);
                    o.put("d", tag.lastUsed);
                    array.put(o);
                } catch (Throwable ignore) {
                }
            }
            prefs(account).edit().putString("tags", array.toString()).apply();
        } catch (Throwable e) {
        }
    }
}
