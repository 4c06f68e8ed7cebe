/*
 * Hashtag search of one account: runs a global message search for a hashtag and keeps the
 * hashtags the user searched for (newest first) in that account's preferences.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * One controller per account number. Changes made through putToHistory, removeHashtagFromHistory
 * and clearHistory are persisted, and the whole list is rewritten each time.
 */
public class HashtagSearchController extends BaseController {

    /**
     * Indexed by account number, so num must be below UserConfig.MAX_ACCOUNT_COUNT. Each slot is
     * created lazily under the class lock in getInstance.
     */
    private static final HashtagSearchController[] Instance = new HashtagSearchController[UserConfig.MAX_ACCOUNT_COUNT];

    public final ArrayList<String> history = new ArrayList<>();

    public static synchronized HashtagSearchController getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new HashtagSearchController(num);
        }
        return Instance[num];
    }

    /**
     * Loads the saved history from a JSON array of strings. A missing value parses as an empty
     * array. A malformed one stops loading where it fails, keeping the entries read before that.
     */
    private HashtagSearchController(int num) {
        super(num);
        try {
            JSONArray array = new JSONArray(prefs().getString("history", "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Each account has its own preferences file, named hashtag_search followed by the account
     * number, e.g. hashtag_search0.
     */
    private SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("hashtag_search" + currentAccount, Context.MODE_PRIVATE);
    }

    private void save() {
        prefs().edit().putString("history", new JSONArray(history).toString()).apply();
    }

    /** Messages of every chat of the account that contain the hashtag, newest first; answered on the UI thread. */
    public void search(String hashtag, Utilities.Callback<ArrayList<MessageObject>> done) {
        // Asks for a single page of at most 50 messages, with no type filter and an empty offset
        // peer. On an error or an unexpected response the callback still runs, with an empty list.
        TLRPC.TL_messages_searchGlobal req = new TLRPC.TL_messages_searchGlobal();
        req.q = hashtag;
        req.filter = new TLRPC.TL_inputMessagesFilterEmpty();
        req.offset_peer = new TLRPC.TL_inputPeerEmpty();
        req.limit = 50;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            ArrayList<MessageObject> found = new ArrayList<>();
            if (response instanceof TLRPC.messages_Messages) {
                TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
                // Users and chats of the result are stored before the MessageObjects are built
                // from its messages.
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                for (TLRPC.Message message : res.messages) {
                    found.add(new MessageObject(currentAccount, message, false, false));
                }
            }
            done.run(found);
        }));
    }

    /**
     * A repeated hashtag is moved to the front instead of being added twice, so the list has no
     * duplicates and runs newest first; e.g. [b, a] plus a becomes [a, b].
     */
    public void putToHistory(String hashtag) {
        history.remove(hashtag);
        history.add(0, hashtag);
        save();
    }

    public void removeHashtagFromHistory(String hashtag) {
        // Saves only when the hashtag was actually present.
        if (history.remove(hashtag)) {
            save();
        }
    }

    public void clearHistory() {
        history.clear();
        save();
    }
}
