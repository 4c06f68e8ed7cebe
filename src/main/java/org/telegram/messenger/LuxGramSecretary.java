/*
 * Sends one stored auto-reply text, per account, to incoming messages while the feature is
 * enabled. onNewMessages hands each message to considerReply, which drops outgoing and service
 * messages, bots, the account's own messages, and group chats unless groups are switched on.
 * Broadcast channels are always dropped. A reply then needs two things: the dialog's 5-minute
 * cooldown, which is kept only in memory, must have passed, and the hourly and daily caps, which
 * are stored in SharedPreferences, must not be reached. Settings and counters share one
 * preferences file for each account.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.tgnet.TLRPC;

public class LuxGramSecretary {

    /**
     * Caps are shared by all dialogs of one account; hasGlobalQuota checks them before each reply.
     */
    private static final int MAX_REPLIES_PER_HOUR = 10;
    private static final int MAX_REPLIES_PER_DAY = 40;
    /**
     * 5 × 60 × 1000 = 300,000 ms between replies to the same dialog.
     */
    private static final long REPLY_COOLDOWN_MS = 5 * 60 * 1000;

    private static final String KEY_HOUR_BUCKET = "safety_hour_bucket";
    private static final String KEY_HOUR_COUNT = "safety_hour_count";
    private static final String KEY_DAY_BUCKET = "safety_day_bucket";
    private static final String KEY_DAY_COUNT = "safety_day_count";

    /**
     * One slot per account index; getInstance indexes the array directly, so num must be in 0..9.
     */
    private static volatile LuxGramSecretary[] instances = new LuxGramSecretary[10];

    private final int currentAccount;
    private final SharedPreferences preferences;
    /**
     * Last reply time per dialog id, in epoch ms; it is not persisted, so cooldowns start over
     * with a new instance.
     */
    private final HashMap<Long, Long> lastReplyTimes = new HashMap<>();

    private LuxGramSecretary(int account) {
        currentAccount = account;
        // Account 0 gets "luxgram_secretary" and account 2 gets "luxgram_secretary_2", so each
        // account has its own settings and counters.
        String name = "luxgram_secretary" + (account == 0 ? "" : "_" + account);
        preferences = ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static LuxGramSecretary getInstance(int num) {
        LuxGramSecretary instance = instances[num];
        if (instance == null) {
            synchronized (LuxGramSecretary.class) {
                // Re-reading inside the lock keeps two threads that both saw null from each
                // creating an instance.
                instance = instances[num];
                if (instance == null) {
                    instances[num] = instance = new LuxGramSecretary(num);
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return preferences.getBoolean("enabled", false);
    }

    public void setEnabled(boolean value) {
        preferences.edit().putBoolean("enabled", value).apply();
    }

    public String getReplyText() {
        return preferences.getString("reply_text", "");
    }

    public void setReplyText(String value) {
        // Null and whitespace-only input end up as "", and onNewMessages treats that as nothing to
        // send.
        preferences.edit().putString("reply_text", value == null ? "" : value.trim()).apply();
    }

    public boolean isIncludeGroups() {
        return preferences.getBoolean("include_groups", false);
    }

    public void setIncludeGroups(boolean value) {
        preferences.edit().putBoolean("include_groups", value).apply();
    }

    private static long hourBucket() {
        // Whole hours since the epoch: 7,300,000 ms / 3,600,000 = 2. Buckets roll over on UTC hour
        // boundaries.
        return System.currentTimeMillis() / (60 * 60 * 1000);
    }

    private static long dayBucket() {
        return System.currentTimeMillis() / (24 * 60 * 60 * 1000);
    }

    public int getRepliesThisHour() {
        // A stored count only applies while its bucket equals the current one; the default -1
        // never matches, so a fresh file reads 0.
        if (preferences.getLong(KEY_HOUR_BUCKET, -1) == hourBucket()) {
            return (int) preferences.getLong(KEY_HOUR_COUNT, 0);
        }
        return 0;
    }

    public int getRepliesToday() {
        if (preferences.getLong(KEY_DAY_BUCKET, -1) == dayBucket()) {
            return (int) preferences.getLong(KEY_DAY_COUNT, 0);
        }
        return 0;
    }

    public boolean hasGlobalQuota() {
        // Both caps must have room: 9 this hour and 39 today gives true, and one more reply makes
        // the hour count 10, which gives false.
        return getRepliesThisHour() < MAX_REPLIES_PER_HOUR && getRepliesToday() < MAX_REPLIES_PER_DAY;
    }

    // Counts one reply; a counter restarts at 1 once its bucket has rolled over.
    private void chargeQuota() {
        long hb = hourBucket();
        long db = dayBucket();
        long priorHour = preferences.getLong(KEY_HOUR_BUCKET, -1);
        long priorDay = preferences.getLong(KEY_DAY_BUCKET, -1);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(KEY_HOUR_BUCKET, hb);
        // Example: stored hour bucket 5 with count 4 and current bucket 6 gives a written count of
        // 1; with current bucket 5 it gives 5.
        edit.putLong(KEY_HOUR_COUNT, priorHour == hb ? preferences.getLong(KEY_HOUR_COUNT, 0) + 1 : 1);
        edit.putLong(KEY_DAY_BUCKET, db);
        edit.putLong(KEY_DAY_COUNT, priorDay == db ? preferences.getLong(KEY_DAY_COUNT, 0) + 1 : 1);
        edit.apply();
    }

    public void onNewMessages(ArrayList<MessageObject> arr) {
        if (!isEnabled() || arr == null || arr.isEmpty()) {
            return;
        }
        String text = getReplyText();
        if (text.length() == 0) {
            return;
        }
        for (int i = 0; i < arr.size(); i++) {
            // Each message is handled on its own, so a failure on one still lets the rest be
            // considered.
            try {
                considerReply(arr.get(i), text);
            } catch (Throwable ignore) {
            }
        }
    }

    private void considerReply(MessageObject msg, String text) {
        if (msg == null || msg.messageOwner == null) {
            return;
        }
        // A non-null action marks a service message, such as a join, which never gets a reply.
        if (msg.isOutOwner() || msg.isOut() || msg.messageOwner.action != null) {
            return;
        }
        long dialogId = msg.getDialogId();
        if (dialogId == 0) {
            return;
        }
        TLRPC.User sender = MessagesController.getInstance(currentAccount).getUser(msg.getSenderId());
        // If the sender is not in the local cache, getUser gives null and the message is not
        // filtered here.
        if (sender != null && (sender.bot || sender.id == UserConfig.getInstance(currentAccount).clientUserId)) {
            return;
        }
        boolean isGroup = dialogId < 0;
        // Negative dialog ids are chats; the chat id passed on is the positive form.
        if (isGroup && (!isIncludeGroups() || ChatObject.isChannelAndNotMegaGroup(-dialogId, currentAccount))) {
            return;
        }

        long now = System.currentTimeMillis();
        Long last = lastReplyTimes.get(dialogId);
        // Example: last reply at t and a new message at t + 200,000 ms, which is under 300,000, so
        // it is skipped.
        if (last != null && now - last < REPLY_COOLDOWN_MS) {
            return;
        }
        if (!hasGlobalQuota()) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("LuxGramSecretary: global cap reached, staying quiet");
            }
            return;
        }

        // Cooldown and quota are charged before sending, so a send that fails still uses the slot.
        lastReplyTimes.put(dialogId, now);
        chargeQuota();
        SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(text, dialogId));
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("LuxGramSecretary: auto-replied to dialog " + dialogId);
        }
    }
}
