/*
 * Turns typed chat text into quick commands for one account, and can optionally auto-answer
 * incoming private messages. Outgoing text reaches onOutgoingCommand and received messages reach
 * onNewMessages. Both normalize the text with norm and compare it against editable triggers kept
 * in SharedPreferences. A match either sends a generated answer, starts a background weather or
 * rates fetch, runs a sticker tool on the replied message, or sends an admin request to the
 * server. All answers go out through sendAnswer on the UI thread. There, replyDepth stops those
 * answers from being read again as commands. The cooldown maps are shared by the private and group
 * paths.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Smart reply commands: any line can be a quick command.
 * One engine, two scopes:
 *   - Private  -> info triggers, reply toolbox, reminders and custom commands.
 *   - Group    -> info triggers and moderation with a REPLY: reply to a message and
 *                 type a trigger to run it on that message/user.
 *                 Moderation requires admin rights.
 * Every trigger is editable and can be turned off. Custom PV commands are free-form.
 */
public class LuxGramSmartReply {

    /**
     * Holds one lazily created instance per account index, with ten slots. The array reference is
     * volatile, and slots are written only under the class lock in getInstance.
     */
    private static volatile LuxGramSmartReply[] instances = new LuxGramSmartReply[10];
    private final int currentAccount;
    private final SharedPreferences preferences;
    /**
     * Maps a cooldown key to the time of the last answer, in milliseconds. Private chats use
     * "dialogId:triggerId" and groups use "g" + dialogId + ":" + triggerId. Entries are
     * overwritten but never removed.
     */
    private final HashMap<String, Long> lastAnswerTimes = new HashMap<>();
    /**
     * Stores the last time each private dialog got an automatic answer to an incoming message.
     * considerPv uses it as a single per-dialog cooldown that covers every trigger.
     */
    private final HashMap<Long, Long> lastIncomingByDialog = new HashMap<>();
    /**
     * Three minutes, which is 3 * 60 * 1000 = 180000 ms. The same figure is used for the outgoing
     * command cooldown below.
     */
    private static final long PV_INCOMING_COOLDOWN_MS = 3 * 60 * 1000L;
    private static final long PV_COMMAND_COOLDOWN_MS = 3 * 60 * 1000L;
    /**
     * Two sends of the same outgoing command within 700 ms count as one. The second is swallowed
     * without an answer.
     */
    private static final long PV_OUT_ECHO_GUARD_MS = 700L;

    /**
     * Trigger text by id, filled lazily by getTrigger and overwritten by setTrigger. On/off flags
     * are not cached and are always read from preferences.
     */
    private final HashMap<String, String> triggerCache = new HashMap<>();

    // depth of answers currently being sent; commands sent from inside an answer are ignored
    private int replyDepth = 0;

    /**
     * The id arrays and their default arrays are parallel: the default for ids[a] is defaults[a].
     * Array order is also the order in which matching is tried and in which help lists the
     * triggers.
     */
    private static final String[] INFO_IDS = {"time", "date", "id", "username", "me", "weather", "rates", "fal", "help"};
    private static final String[] INFO_DEFAULTS = {
            "ساعت", "تاریخ", "ایدی", "یوزرنیم", "من", "آب و هوا", "قیمت دلار", "فال حافظ", "راهنما"};
    private static final String[] REPLY_IDS = {"save", "sticker", "photo"};
    private static final String[] REPLY_DEFAULTS = {"ذخیره", "استیکر شو", "عکس شو"};
    private static final String[] GROUP_PREFIX_IDS = {"rename", "desc"};
    private static final String[] GROUP_PREFIX_DEFAULTS = {"اسم گروه", "توضیحات"};
    private static final String[] GROUP_IDS = {"kick", "pin", "del", "delall", "link", "mute", "ban", "unban", "promote"};
    private static final String[] GROUP_DEFAULTS = {"remo", "پین شو", "حذف", "حذف همه", "لینک گروه", "سایلنت شو", "بن", "آنبن", "پروموت"};

    /**
     * Account 0 uses the unsuffixed preferences file and every other account appends its index.
     * Each account's triggers, switches and custom commands are therefore stored separately.
     */
    private LuxGramSmartReply(int account) {
        currentAccount = account;
        String name = account == 0 ? "luxgram_smartreply" : "luxgram_smartreply_" + account;
        preferences = ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Uses double-checked locking. The unsynchronized read is the fast path, and the second read
     * under the lock makes sure two threads racing on an empty slot create only one instance.
     */
    public static LuxGramSmartReply getInstance(int account) {
        LuxGramSmartReply instance = instances[account];
        if (instance == null) {
            synchronized (LuxGramSmartReply.class) {
                instance = instances[account];
                if (instance == null) {
                    instance = new LuxGramSmartReply(account);
                    instances[account] = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Returns the static array itself rather than a copy, so callers see the same order that
     * matching uses.
     */
    public static String[] infoIds() { return INFO_IDS; }
    public static String[] replyIds() { return REPLY_IDS; }
    public static String[] groupPrefixIds() { return GROUP_PREFIX_IDS; }
    public static String[] groupIds() { return GROUP_IDS; }

    /**
     * Searches the four id tables in turn and returns the paired default. An id found in none of
     * them is returned unchanged: defaultTrigger("x") gives "x".
     */
    public static String defaultTrigger(String id) {
        for (int a = 0; a < INFO_IDS.length; a++) if (INFO_IDS[a].equals(id)) return INFO_DEFAULTS[a];
        for (int a = 0; a < REPLY_IDS.length; a++) if (REPLY_IDS[a].equals(id)) return REPLY_DEFAULTS[a];
        for (int a = 0; a < GROUP_PREFIX_IDS.length; a++) if (GROUP_PREFIX_IDS[a].equals(id)) return GROUP_PREFIX_DEFAULTS[a];
        for (int a = 0; a < GROUP_IDS.length; a++) if (GROUP_IDS[a].equals(id)) return GROUP_DEFAULTS[a];
        return id;
    }

    /**
     * Checks the cache first. On a miss it reads the "trig_" + id preference, falling back to the
     * built-in default, and caches whatever it got.
     */
    public String getTrigger(String id) {
        String cached = triggerCache.get(id);
        if (cached != null) return cached;
        String value = preferences.getString("trig_" + id, defaultTrigger(id));
        triggerCache.put(id, value);
        return value;
    }

    /**
     * A null value, or one that trims to nothing, stores the default instead. For example, "  "
     * trims to "" and is replaced by the default. Preferences and cache are updated together, so
     * the next getTrigger call sees the new text at once.
     */
    public void setTrigger(String id, String value) {
        // never allow an empty trigger; fall back to the built-in default
        String normalized = value == null ? defaultTrigger(id) : value.trim();
        if (normalized.length() == 0) normalized = defaultTrigger(id);
        preferences.edit().putString("trig_" + id, normalized).apply();
        triggerCache.put(id, normalized);
    }

    /**
     * Triggers with no stored flag count as enabled. Only an explicit setOn(id, false) turns one
     * off.
     */
    public boolean isOn(String id) {
        return preferences.getBoolean("on_" + id, true);
    }

    public void setOn(String id, boolean on) {
        preferences.edit().putBoolean("on_" + id, on).apply();
    }

    /**
     * Private-chat commands stay off until setPvEnabled(true) has been stored.
     */
    public boolean isPvEnabled() {
        return preferences.getBoolean("pv_enabled", false);
    }

    public void setPvEnabled(boolean value) {
        preferences.edit().putBoolean("pv_enabled", value).apply();
    }

    /**
     * Group commands likewise stay off until setGroupEnabled(true) has been stored.
     */
    public boolean isGroupEnabled() {
        return preferences.getBoolean("group_enabled", false);
    }

    public void setGroupEnabled(boolean value) {
        preferences.edit().putBoolean("group_enabled", value).apply();
    }

    /**
     * Null until the first read. After that it holds the parsed list, and saveCustomCommands
     * replaces it.
     */
    private ArrayList<String[]> customCache;

    /** Returns a fresh copy so callers never share/mutate the cached list. */
    public ArrayList<String[]> getCustomCommands() {
        // Parses the stored JSON array of {"t": trigger, "r": reply} objects, and optString turns
        // a missing field into an empty string. If parsing fails part way, the entries read so far
        // are still cached. The returned list is a new ArrayList, but the String[] pairs inside it
        // are the cached objects.
        if (customCache == null) {
            ArrayList<String[]> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(preferences.getString("custom_pv", "[]"));
                for (int a = 0; a < array.length(); a++) {
                    JSONObject object = array.getJSONObject(a);
                    list.add(new String[]{object.optString("t"), object.optString("r")});
                }
            } catch (Throwable e) {
            }
            customCache = list;
        }
        return new ArrayList<>(customCache);
    }

    /**
     * Drops any pair whose trigger or reply trims to empty, and stores both halves trimmed. Only
     * the kept pairs reach the JSON string and the cache.
     */
    public void saveCustomCommands(ArrayList<String[]> commands) {
        // persist and cache the SAME filtered result so they cannot diverge
        ArrayList<String[]> stored = new ArrayList<>();
        try {
            JSONArray array = new JSONArray();
            for (int a = 0; a < commands.size(); a++) {
                String[] command = commands.get(a);
                if (command[0].trim().length() == 0 || command[1].trim().length() == 0) continue;
                JSONObject object = new JSONObject();
                object.put("t", command[0].trim());
                object.put("r", command[1].trim());
                array.put(object);
                stored.add(new String[]{command[0].trim(), command[1].trim()});
            }
            preferences.edit().putString("custom_pv", array.toString()).apply();
        } catch (Throwable e) {
        }
        customCache = stored;
    }

    /**
     * Builds the comparison form of a text. Null becomes "", the zero-width non-joiner becomes a
     * space, and the Arabic-form yeh and kaf become their Persian forms. Whitespace runs are
     * collapsed and the result is trimmed and lowercased. For example, "  Help\n\n Me " becomes
     * "help me". Triggers and messages both pass through this before the equality checks.
     */
    private static String norm(String text) {
        if (text == null) return "";
        text = text.replace('\u200C', ' ').replace('ي', 'ی').replace('ك', 'ک').trim();
        // collapse any run of whitespace (incl. \n \t \r) into a single space
        StringBuilder out = new StringBuilder(text.length());
        boolean lastSpace = false;
        for (int a = 0; a < text.length(); a++) {
            char c = text.charAt(a);
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                if (!lastSpace) out.append(' ');
                lastSpace = true;
            } else {
                out.append(c);
                lastSpace = false;
            }
        }
        return out.toString().toLowerCase(Locale.US);
    }

    /** Strips punctuation and extra whitespace. */
    private static String cleanSentence(String text) {
        text = text.replace('\u200C', ' ').replace('ي', 'ی').replace('ك', 'ک');
        // Each run of the listed punctuation becomes one space, and space runs are then collapsed.
        // For example, "rates?!" becomes "rates".
        text = text.replaceAll("[؟?!.,،؛:\"'()\\[\\]{}]+", " ").replaceAll(" +", " ").trim();
        return text;
    }

    /** Scope: which rates to fetch based on the user's wording. */
    private String ratesScope(String raw) {
        String clean = cleanSentence(raw);
        boolean coin = clean.contains("سکه");
        boolean gold = clean.contains("طلا") || clean.contains("انس");
        boolean currency = clean.contains("دلار") || clean.contains("یورو") || clean.contains("ارز");
        if (coin && !gold && !currency) return "coin";
        if (gold && !coin && !currency) return "gold";
        if (currency && !gold && !coin) return "currency";
        return "all";
    }

    /** True when the message starts a reminder (so it is NOT a plain instant trigger). */
    private static boolean isReminderStart(String trimmed) {
        String t = trimmed.trim().toLowerCase();
        return t.startsWith("یادآوری")
                || t.startsWith("یاد آوری")
                || t.startsWith("یادم بنداز")
                || t.startsWith("یادم باشه")
                || t.startsWith("remind me")
                || t.startsWith("لغو یادآوری");
    }

    /**
     * The whole normalized message must equal the normalized trigger. A message that only contains
     * the trigger does not match.
     */
    private boolean infoMatches(String id, String normalized) {
        String trigger = norm(getTrigger(id));
        return trigger.equals(normalized);
    }

    /**
     * Returns the first enabled id in INFO_IDS order whose trigger matches, or null.
     */
    private String matchInfo(String normalized) {
        for (int a = 0; a < INFO_IDS.length; a++) {
            if (isOn(INFO_IDS[a]) && infoMatches(INFO_IDS[a], normalized)) return INFO_IDS[a];
        }
        return null;
    }

    private String matchGroup(String normalized) {
        for (int a = 0; a < GROUP_IDS.length; a++) {
            if (isOn(GROUP_IDS[a]) && norm(getTrigger(GROUP_IDS[a])).equals(normalized)) return GROUP_IDS[a];
        }
        return null;
    }

    /**
     * Custom commands have no on/off flag. Each call copies the cached list through
     * getCustomCommands, and the first pair whose normalized trigger equals the message wins.
     */
    private String[] matchCustom(String normalized) {
        ArrayList<String[]> custom = getCustomCommands();
        for (int a = 0; a < custom.size(); a++) {
            String[] command = custom.get(a);
            if (norm(command[0]).equals(normalized)) return command;
        }
        return null;
    }

    /** Matches a reply-only toolbox command (acts on the message being replied to). */
    private String matchReply(String normalized) {
        for (int a = 0; a < REPLY_IDS.length; a++) {
            if (isOn(REPLY_IDS[a]) && norm(getTrigger(REPLY_IDS[a])).equals(normalized)) return REPLY_IDS[a];
        }
        return null;
    }

    /** Group commands that take argument text after the trigger, e.g. "اسم گروه <text>". */
    private String[] matchGroupPrefix(String normalized, String raw) {
        for (int a = 0; a < GROUP_PREFIX_IDS.length; a++) {
            if (!isOn(GROUP_PREFIX_IDS[a])) continue;
            String trigger = norm(getTrigger(GROUP_PREFIX_IDS[a]));
            if (normalized.startsWith(trigger)) {
                // The argument is cut from the raw text, after its shortest start that normalizes to
                // the trigger, so its case, line breaks and spacing are kept.
                int end = 0;
                while (end < raw.length() && !norm(raw.substring(0, end)).equals(trigger)) end++;
                String arg = raw.substring(end).trim();
                // strip one leading separator like ":" or "-"
                if (arg.length() > 0 && ":،:-".indexOf(arg.charAt(0)) >= 0) arg = arg.substring(1).trim();
                return new String[]{GROUP_PREFIX_IDS[a], arg};
            }
        }
        return null;
    }

    // ===================== Auto-reply for received PMs =====================

    public boolean isOwnerOnlyPv() {
        try {
            return preferences.getBoolean("smart_pv_owner_only", true);
        } catch (Throwable e) {
            return true;
        }
    }

    public void setOwnerOnlyPv(boolean value) {
        try {
            preferences.edit().putBoolean("smart_pv_owner_only", value).apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    // Auto-replies to received PMs only when not restricted to the owner.
    public void onNewMessages(ArrayList<MessageObject> messages) {
        if (!isPvEnabled() || messages == null || messages.isEmpty()) return;
        if (isOwnerOnlyPv()) return;
        for (int a = 0; a < messages.size(); a++) {
            try {
                considerPv(messages.get(a));
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Answers only incoming, non-service text messages in user dialogs (positive dialog id) from
     * senders that are neither bots nor this account. Info triggers are tried before custom ones.
     */
    private void considerPv(MessageObject object) {
        if (object == null || object.messageOwner == null) return;
        if (object.isOutOwner() || object.isOut()) return;
        if (object.messageOwner.action != null) return;
        long dialogId = object.getDialogId();
        if (dialogId <= 0) return; // private chats only
        String message = object.messageOwner.message;
        if (TextUtils.isEmpty(message)) return;

        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(object.getSenderId());
        if (user != null && (user.bot || user.id == UserConfig.getInstance(currentAccount).clientUserId)) return;

        String normalized = norm(message);
        String infoId = matchInfo(normalized);
        String[] custom = infoId == null ? matchCustom(normalized) : null;
        if (infoId == null && custom == null) return;

        // One cooldown per dialog covers every trigger. With an answer at t=0, any trigger at
        // t=100 s is ignored and one at t=181 s is answered. The timestamp is stored before the
        // answer is built, so a failed fetch still starts the cooldown.
        long now = System.currentTimeMillis();
        Long lastIn = lastIncomingByDialog.get(dialogId);
        if (lastIn != null && now - lastIn < PV_INCOMING_COOLDOWN_MS) return;
        lastIncomingByDialog.put(dialogId, now);
        // Uses the same "dialogId:id" key format as onOutgoingPvCommand. An automatic answer
        // therefore also starts the outgoing cooldown for that trigger in that chat. custom[0] is
        // the stored trimmed trigger, not its normalized form.
        lastAnswerTimes.put(dialogId + ":" + (infoId != null ? infoId : custom[0]), now);

        if (infoId != null) {
            if ("weather".equals(infoId)) {
                answerWeather(dialogId, null);
            } else if ("rates".equals(infoId)) {
                answerRates(dialogId, ratesScope(message));
            } else {
                sendAnswer(dialogId, infoAnswer(infoId, user, false));
            }
        } else {
            sendAnswer(dialogId, applyPlaceholders(custom[1], user));
        }
    }

    /** Fetches weather OFF the UI thread and answers. */
    private void answerWeather(long dialogId, String cityQuery) {
        new Thread(() -> {
            String answer = LuxGramWeather.fetchAnswerFor(cityQuery);
            if (answer == null) {
                answer = "⛔️ دریافت آب و هوا ناموفق بود؛ اتصال اینترنت را بررسی کن";
            }
            final String result = answer;
            AndroidUtilities.runOnUIThread(() -> sendAnswer(dialogId, result));
        }, "luxgram-weather").start();
    }

    /** Fetches rates OFF the UI thread and answers. */
    private void answerRates(long dialogId, String scope) {
        new Thread(() -> {
            String answer = LuxGramRates.fetchAnswer(scope);
            if (answer == null) {
                answer = "⛔️ دریافت نرخ‌ها ناموفق بود؛ چند لحظه بعد دوباره امتحان کن";
            }
            final String result = answer;
            AndroidUtilities.runOnUIThread(() -> sendAnswer(dialogId, result));
        }, "luxgram-rates").start();
    }

    /** Runs a Reply-only toolbox command on the replied message. */
    private boolean runReplyCommand(String id, long dialogId, MessageObject reply) {
        if ("save".equals(id)) {
            LuxGramStickerTools.saveToPv(currentAccount, dialogId, reply);
            return true;
        }
        if ("sticker".equals(id)) {
            LuxGramStickerTools.toSticker(currentAccount, dialogId, reply);
            return true;
        }
        if ("photo".equals(id)) {
            LuxGramStickerTools.toPhoto(currentAccount, dialogId, reply);
            return true;
        }
        return false;
    }

    // ===================== Reply-based commands in groups ==================

    public boolean onOutgoingCommand(SendMessagesHelper.SendMessageParams params) {
        if (params == null || params.message == null) return false;
        if (replyDepth > 0) return false;
        if (params.scheduleDate != 0) return false;
        long dialogId = params.peer;

        // A non-negative peer is a user chat and goes to the private handler, which rejects dialog
        // 0. Negative peers are groups.
        if (dialogId >= 0) {
            return onOutgoingPvCommand(params, dialogId);
        }
        if (!isGroupEnabled()) return false;
        String normalized = norm(params.message);
        // The order of priority is info, then group moderation, then reply toolbox, then prefix
        // commands. Later matchers run only when every earlier one found nothing.
        String infoId = matchInfo(normalized);
        String groupId = infoId == null ? matchGroup(normalized) : null;
        String replyId = (infoId == null && groupId == null) ? matchReply(normalized) : null;
        String[] prefix = (infoId == null && groupId == null && replyId == null) ? matchGroupPrefix(normalized, params.message) : null;
        if (infoId == null && groupId == null && replyId == null && prefix == null) return false;

        long chatId = -dialogId;
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        // A chat that is not cached, or for which ChatObject.isChannelAndNotMegaGroup is true, is
        // left as ordinary text.
        if (chat == null || ChatObject.isChannelAndNotMegaGroup(chatId, currentAccount)) return false;
        boolean isChannel = ChatObject.isChannel(chat);
        // A single flag, creator or able to block users, is the admin gate for every moderation
        // and prefix command.
        boolean iAmAdmin = chat.creator || ChatObject.canBlockUsers(chat);
        MessageObject reply = params.replyToMsg;

        // Group info answers have a per-chat, per-trigger cooldown under a key prefixed with "g".
        // A repeat within 180 s returns false. id and username answer with this account's own
        // user, not the replied one.
        if (infoId != null) {
            long now = System.currentTimeMillis();
            String cooldownKey = "g" + dialogId + ":" + infoId;
            Long last = lastAnswerTimes.get(cooldownKey);
            if (last != null && now - last < PV_COMMAND_COOLDOWN_MS) return false;
            lastAnswerTimes.put(cooldownKey, now);
            if ("weather".equals(infoId)) {
                answerWeather(dialogId, null);
            } else if ("rates".equals(infoId)) {
                answerRates(dialogId, ratesScope(params.message));
            } else {
                sendAnswer(dialogId, infoAnswer(infoId, UserConfig.getInstance(currentAccount).getCurrentUser(), true));
            }
            return true;
        }

        // Toolbox commands in groups need neither admin rights nor a cooldown.
        if (replyId != null) {
            return runReplyCommand(replyId, dialogId, reply);
        }

        // The admin check comes before the argument check, so a non-admin always gets the admin
        // notice, even with an empty argument.
        if (prefix != null) {
            if (!iAmAdmin) {
                notice(dialogId, "🚫 " + LocaleController.getString(R.string.LuxGramSmartNeedAdmin));
                return true;
            }
            if (prefix[1] == null || prefix[1].trim().length() == 0) {
                notice(dialogId, "✍️ " + LocaleController.getString(R.string.LuxGramSmartNeedArg));
                return true;
            }
            if ("rename".equals(prefix[0])) {
                execRename(chatId, chat, prefix[1].trim());
            } else {
                execDesc(chatId, chat, prefix[1].trim());
            }
            return true;
        }

        // groupId is non-null here because every other match returned earlier.
        switch (groupId) {
            case "link":
                if (!iAmAdmin) {
                    notice(dialogId, "🚫 " + LocaleController.getString(R.string.LuxGramSmartNeedAdmin));
                } else {
                    execExportLink(chatId, chat);
                }
                return true;
            // pin and del check admin first and the reply second. The kick family below checks the
            // reply first, so the two groups can give different notices for the same missing
            // input.
            case "pin":
            case "del":
                if (!iAmAdmin) {
                    notice(dialogId, "🚫 " + LocaleController.getString(R.string.LuxGramSmartNeedAdmin));
                } else if (reply == null) {
                    notice(dialogId, "↩️ " + LocaleController.getString(R.string.LuxGramSmartNeedReply));
                } else if ("pin".equals(groupId)) {
                    execPin(chat, reply.getId());
                } else {
                    execDelete(chatId, chat, isChannel, reply.getId());
                }
                return true;
            // Deleting a member's history needs the supergroup (isChannel) form of the chat. Basic
            // groups get the supergroup-only notice.
            case "delall":
                if (!iAmAdmin) {
                    notice(dialogId, "🚫 " + LocaleController.getString(R.string.LuxGramSmartNeedAdmin));
                } else if (reply == null) {
                    notice(dialogId, "↩️ " + LocaleController.getString(R.string.LuxGramSmartNeedReply));
                } else if (!isChannel) {
                    notice(dialogId, "⚠️ " + LocaleController.getString(R.string.LuxGramSmartMegaOnly));
                } else {
                    execDeleteParticipantHistory(chatId, chat, reply.getSenderId());
                }
                return true;
            // Only kick is allowed in a basic group, because execKick has a deleteChatUser branch.
            // The other four need a supergroup.
            case "kick":
            case "ban":
            case "unban":
            case "mute":
            case "promote":
                if (reply == null) {
                    notice(dialogId, "↩️ " + LocaleController.getString(R.string.LuxGramSmartNeedReply));
                } else if (!iAmAdmin) {
                    notice(dialogId, "🚫 " + LocaleController.getString(R.string.LuxGramSmartNeedAdmin));
                } else if (!isChannel && !"kick".equals(groupId)) {
                    notice(dialogId, "⚠️ " + LocaleController.getString(R.string.LuxGramSmartMegaOnly));
                } else {
                    long userId = reply.getSenderId();
                    if ("kick".equals(groupId)) {
                        execKick(chatId, chat, userId, isChannel);
                    } else if ("ban".equals(groupId)) {
                        execRestrict(chatId, chat, userId, true, 0, "بن شد");
                    } else if ("mute".equals(groupId)) {
                        execRestrict(chatId, chat, userId, false, 0, "بی‌صدا شد");
                    } else if ("unban".equals(groupId)) {
                        // Unban passes ban=false with a non-zero until date. In execRestrict this
                        // makes restrict false and clears every right. Mute passes ban=false with
                        // 0, which keeps the send restrictions.
                        execRestrict(chatId, chat, userId, false,
                                ConnectionsManager.getInstance(currentAccount).getCurrentTime() + 60, "آزاد شد");
                    } else {
                        execPromote(chatId, chat, userId);
                    }
                }
                return true;
        }
        return false;
    }

    /** Handles commands typed in private chats. */
    private boolean onOutgoingPvCommand(SendMessagesHelper.SendMessageParams params, long dialogId) {
        if (!isPvEnabled() || dialogId <= 0) return false;
        String trimmed = params.message.trim();

        // Reminder first (special):
        //   * "لغو یادآوری" -> CANCEL all reminders now
        //   * a reminder starter ("یادآوری"/"یادم بنداز"/"remind me") -> schedule
        //   * anything else -> fall through to the instant triggers
        if (isReminderStart(trimmed)) {
            // The cancel test looks for the phrase anywhere in the message. cancelAll takes no
            // dialog, and the reply reports how many reminders were removed.
            if (trimmed.contains("لغو یادآوری")) {
                int removed = LuxGramReminder.cancelAll();
                sendAnswer(dialogId, removed > 0 ? "🗑 " + removed + " یادآوری لغو شد" : "📭 یادآوری فعالی نداری");
                return true;
            }
            // A null result means the sentence was not understood as a reminder, so control falls
            // through to the instant triggers. A result carrying an error is reported and the
            // command counts as handled.
            LuxGramReminder.Result result = LuxGramReminder.tryParse(trimmed);
            if (result != null) {
                if (result.error != null) {
                    sendAnswer(dialogId, result.error);
                } else {
                    LuxGramReminder.schedule(result.atMs, result.note);
                    sendAnswer(dialogId, "⏰ یادآوری ثبت شد: " + LuxGramReminder.describe(result.atMs)
                            + "\n📝 " + result.note + "\n\nلغو همه: «لغو یادآوری‌ها»");
                }
                return true;
            }
        }

        String normalized = norm(params.message);
        String infoId = matchInfo(normalized);
        String replyId = infoId == null ? matchReply(normalized) : null;
        String[] custom = (infoId == null && replyId == null) ? matchCustom(normalized) : null;
        if (infoId == null && replyId == null && custom == null) return false;

        // Worked example for an info trigger: at t=0 it is answered. At t=0.5 s it returns true
        // with no answer (echo guard). At t=60 s it returns false with no answer (cooldown). At
        // t=200 s it is answered again. Reply commands only pass through the 700 ms guard.
        long now = System.currentTimeMillis();
        // Info and custom commands get an anti-spam cooldown; reply commands do not.
        boolean limited = (infoId != null || custom != null);
        String cooldownKey = dialogId + ":" + (infoId != null ? infoId : (replyId != null ? replyId : custom[0]));
        Long last = lastAnswerTimes.get(cooldownKey);
        if (last != null && now - last < PV_OUT_ECHO_GUARD_MS) return true;
        if (limited && last != null && now - last < PV_COMMAND_COOLDOWN_MS) return false;
        // The time is stored before the command runs, so a fetch that later fails still starts the
        // cooldown.
        lastAnswerTimes.put(cooldownKey, now);

        if (replyId != null) {
            return runReplyCommand(replyId, dialogId, params.replyToMsg);
        }
        if (infoId != null) {
            if ("weather".equals(infoId)) {
                answerWeather(dialogId, null);
            } else if ("rates".equals(infoId)) {
                answerRates(dialogId, ratesScope(params.message));
            } else {
                sendAnswer(dialogId, infoAnswer(infoId, UserConfig.getInstance(currentAccount).getCurrentUser(), false));
            }
            return true;
        }
        // Placeholders in custom replies typed by this account are filled with this account's own
        // name and id.
        TLRPC.User me = UserConfig.getInstance(currentAccount).getCurrentUser();
        sendAnswer(dialogId, applyPlaceholders(custom[1], me));
        return true;
    }

    private void execPin(TLRPC.Chat chat, int messageId) {
        // Runs on the UI thread, the same route as sendAnswer.
        runOnUi(() -> MessagesController.getInstance(currentAccount).pinMessage(chat, null, messageId, false, false, false));
    }

    /**
     * A supergroup is addressed as an input channel built from chatId, and a basic group by its
     * chat id. The confirmation goes to the group dialog, -chatId.
     */
    private void execRename(long chatId, TLRPC.Chat chat, String newTitle) {
        if (!ChatObject.isChannel(chat)) {
            TLRPC.TL_messages_editChatTitle basicReq = new TLRPC.TL_messages_editChatTitle();
            basicReq.chat_id = chatId;
            basicReq.title = newTitle;
            sendRequest(basicReq, -chatId, "✏️ نام گروه تغییر کرد");
            return;
        }
        TLRPC.TL_channels_editTitle req = new TLRPC.TL_channels_editTitle();
        req.channel = MessagesController.getInstance(currentAccount).getInputChannel(chatId);
        req.title = newTitle;
        sendRequest(req, -chatId, "✏️ نام گروه تغییر کرد");
    }

    private void execDesc(long chatId, TLRPC.Chat chat, String about) {
        // The confirmation notice is posted right after the call is handed to updateChatAbout.
        MessagesController.getInstance(currentAccount).updateChatAbout(chatId, about, null);
        notice(-chatId, "✏️ توضیحات گروه تغییر کرد");
    }

    /**
     * A supergroup needs the channel variant, which carries the input channel. A basic group uses
     * messages.deleteMessages with revoke set.
     */
    private void execDelete(long chatId, TLRPC.Chat chat, boolean isChannel, int messageId) {
        TLMethod req;
        if (isChannel) {
            TLRPC.TL_channels_deleteMessages channelReq = new TLRPC.TL_channels_deleteMessages();
            channelReq.channel = MessagesController.getInstance(currentAccount).getInputChannel(chatId);
            channelReq.id.add(messageId);
            req = channelReq;
        } else {
            TLRPC.TL_messages_deleteMessages messagesReq = new TLRPC.TL_messages_deleteMessages();
            messagesReq.id.add(messageId);
            messagesReq.revoke = true;
            req = messagesReq;
        }
        sendRequest(req, -chatId, "پیام حذف شد");
    }

    /** Deletes all messages of a member (supergroup/channel). */
    private void execDeleteParticipantHistory(long chatId, TLRPC.Chat chat, long userId) {
        // Targets the replied sender, resolved through getInputPeer.
        TLRPC.TL_channels_deleteParticipantHistory req = new TLRPC.TL_channels_deleteParticipantHistory();
        req.channel = MessagesController.getInstance(currentAccount).getInputChannel(chatId);
        req.participant = MessagesController.getInstance(currentAccount).getInputPeer(userId);
        sendRequest(req, -chatId, "همه پیام‌های او حذف شد");
    }

    /** Ban/unban/mute via channels.editBanned (supergroups + channels). */
    private void execRestrict(long chatId, TLRPC.Chat chat, long userId, boolean ban, int untilDate, String doneText) {
        // Needs the user in the local cache. If it is missing, a failure notice is posted and no
        // request is sent.
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(userId);
        if (user == null) {
            notice(-chatId, "⛔️ " + LocaleController.getString(R.string.LuxGramSmartFailed));
            return;
        }
        TLRPC.TL_channels_editBanned req = new TLRPC.TL_channels_editBanned();
        req.channel = MessagesController.getInstance(currentAccount).getInputChannel(chatId);
        req.participant = MessagesController.getInputPeer(user);

        // The callers produce these right sets. ban (true, 0): view, every send, invite and pin
        // are all blocked, with no end time. mute (false, 0): only the send and embed rights are
        // blocked. unban (false, now+60): restrict is false, so every right is cleared. kick
        // (true, now+60): the same as ban, but it ends sixty seconds later.
        TLRPC.TL_chatBannedRights rights = new TLRPC.TL_chatBannedRights();
        boolean restrict = ban || untilDate == 0; // false only for unban -> lift restrictions
        rights.view_messages = ban;
        rights.send_messages = restrict;
        rights.send_media = restrict;
        rights.send_stickers = restrict;
        rights.send_gifs = restrict;
        rights.send_games = restrict;
        rights.send_inline = restrict;
        rights.send_polls = restrict;
        rights.send_photos = restrict;
        rights.send_videos = restrict;
        rights.send_roundvideos = restrict;
        rights.send_audios = restrict;
        rights.send_voices = restrict;
        rights.send_docs = restrict;
        rights.send_plain = restrict;
        rights.embed_links = restrict;
        rights.invite_users = ban;
        rights.pin_messages = ban;
        rights.until_date = untilDate;
        req.banned_rights = rights;
        sendRequest(req, -chatId, "✅ کاربر " + doneText);
    }

    /** Kick: supergroup = banned ~minute; basic group = deleteChatUser. */
    private void execKick(long chatId, TLRPC.Chat chat, long userId, boolean isChannel) {
        int currentAccount = this.currentAccount;
        if (isChannel) {
            int until = ConnectionsManager.getInstance(currentAccount).getCurrentTime() + 60;
            execRestrict(chatId, chat, userId, true, until, "اخراج شد");
        } else {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(userId);
            if (user == null) return;
            TLRPC.TL_messages_deleteChatUser req = new TLRPC.TL_messages_deleteChatUser();
            req.chat_id = chatId;
            req.user_id = MessagesController.getInstance(this.currentAccount).getInputUser(user);
            sendRequest(req, -chatId, "✅ کاربر اخراج شد");
        }
    }

    /**
     * Makes the replied user an admin with the rights to change info, delete messages, ban, invite
     * and pin. Adding admins is left off. It silently does nothing if the user is not cached.
     */
    private void execPromote(long chatId, TLRPC.Chat chat, long userId) {
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(userId);
        if (user == null) return;
        TLRPC.TL_channels_editAdmin req = new TLRPC.TL_channels_editAdmin();
        req.channel = MessagesController.getInstance(currentAccount).getInputChannel(chatId);
        req.user_id = MessagesController.getInstance(currentAccount).getInputUser(user);
        TLRPC.TL_chatAdminRights rights = new TLRPC.TL_chatAdminRights();
        rights.change_info = true;
        rights.delete_messages = true;
        rights.ban_users = true;
        rights.invite_users = true;
        rights.pin_messages = true;
        rights.add_admins = false;
        req.admin_rights = rights;
        sendRequest(req, -chatId, "✅ کاربر ادمین شد");
    }

    /**
     * The exported link is sent into the group as a normal message. An error becomes a failure
     * notice, and any other response type is ignored.
     */
    private void execExportLink(long chatId, TLRPC.Chat chat) {
        TLRPC.TL_messages_exportChatInvite req = new TLRPC.TL_messages_exportChatInvite();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(-chatId);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) {
                notice(-chatId, "⛔️ " + LocaleController.getString(R.string.LuxGramSmartFailed) + ": " + error.text);
                return;
            }
            if (response instanceof TLRPC.TL_chatInviteExported) {
                sendAnswer(-chatId, "🔗 " + ((TLRPC.TL_chatInviteExported) response).link);
            }
        }));
    }

    /** Sends an admin action and processes updates, then confirms in chat. */
    private void sendRequest(TLObject req, long dialogId, String doneText) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            AndroidUtilities.runOnUIThread(() -> {
                if (error != null) {
                    notice(dialogId, "⛔️ " + LocaleController.getString(R.string.LuxGramSmartFailed) + ": " + error.text);
                    return;
                }
                if (response instanceof TLRPC.Updates) {
                    try {
                        MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
                    } catch (Throwable ignore) {
                    }
                }
                notice(dialogId, doneText.startsWith("✅") ? doneText : "✅ " + doneText);
            });
        });
    }

    // ===================== Answer generation =====================

    private String infoAnswer(String id, TLRPC.User user, boolean groupContext) {
        if ("time".equals(id)) {
            return "🕐 ساعت: " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        } else if ("date".equals(id)) {
            return "📅 " + jalaliNow() + " — " + new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.ENGLISH).format(new Date());
        } else if ("id".equals(id)) {
            return user == null ? "" : "🆔 ایدی: " + user.id;
        } else if ("username".equals(id)) {
            if (user == null) return "";
            String username = user.username;
            return TextUtils.isEmpty(username) ? "🔖 یوزرنیم نداری" : "🔖 یوزرنیم: @" + username;
        } else if ("fal".equals(id)) {
            // A null or empty result is dropped by sendAnswer.
            return LuxGramHafez.random();
        } else if ("me".equals(id)) {
            // Tries the current user from UserConfig first, then the cached user with the client
            // id, before answering with a retry message.
            TLRPC.User me = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (me == null) {
                me = MessagesController.getInstance(currentAccount).getUser(UserConfig.getInstance(currentAccount).clientUserId);
            }
            if (me == null) {
                return "👤 کارت من هنوز آماده نیست؛ یک لحظه بعد دوباره امتحان کن";
            }
            String username = me.username;
            return "👤 " + UserObject.getUserName(me) + "\n🆔 " + me.id
                    + (TextUtils.isEmpty(username) ? "" : "\n🔖 @" + username);
        } else if ("help".equals(id)) {
            StringBuilder out = new StringBuilder();
            out.append("🤖 ").append(LocaleController.getString(R.string.LuxGramSmartReplyTitle)).append("\n");
            out.append(groupContext ? "— دستورهای گروه —" : "— دستورهای پی‌وی —").append("\n");
            for (String key : INFO_IDS) if (isOn(key)) out.append("• ").append(getTrigger(key)).append("\n");
            if (groupContext) {
                out.append("\n— دستورهای مدیریتی (با ریپلی) —\n");
                // link is left out of the moderation loop and appended on its own, so it is always
                // listed last in that section.
                for (String key : GROUP_IDS) if (isOn(key) && !"link".equals(key)) out.append("• ").append(getTrigger(key)).append("\n");
                if (isOn("link")) out.append("• ").append(getTrigger("link")).append("\n");
                out.append("\n— دستورهای با متن —\n");
                for (String key : GROUP_PREFIX_IDS) if (isOn(key)) out.append("• ").append(getTrigger(key)).append(": <متن>\n");
                for (String key : REPLY_IDS) if (isOn(key)) out.append("• ").append(getTrigger(key)).append(" (با ریپلی)\n");
            } else {
                out.append("\n— دستورهای با ریپلی —\n");
                for (String key : REPLY_IDS) if (isOn(key)) out.append("• ").append(getTrigger(key)).append("\n");
                ArrayList<String[]> custom = getCustomCommands();
                if (!custom.isEmpty()) {
                    out.append("\n— دستورهای شخصی —\n");
                    for (int a = 0; a < custom.size(); a++) out.append("• ").append(custom.get(a)[0]).append("\n");
                }
            }
            return out.toString().trim();
        }
        return "";
    }

    /**
     * Calendar months are 0-based, so one is added before conversion. The returned array is read
     * as year, month and day at indexes 0, 1 and 2, and the digits are then converted with
     * faDigits. Any exception yields "".
     */
    private String jalaliNow() {
        try {
            Calendar cal = Calendar.getInstance();
            int gy = cal.get(Calendar.YEAR), gm = cal.get(Calendar.MONTH) + 1, gd = cal.get(Calendar.DAY_OF_MONTH);
            int[] j = LuxGramJalaliDate.gregorianToJalali(gy, gm, gd);
            String[] months = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
            // indexed from Monday
            String[] days = {"دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه"};
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Shifting by -2 + 7 and taking the
            // result mod 7 puts Monday at 0, Saturday at 5 and Sunday at 6, matching the days
            // array.
            String weekday = days[(cal.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7];
            return weekday + " " + LuxGramJalaliDate.faDigits(j[2] + " " + months[j[1] - 1] + " " + j[0]);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Each placeholder has a Persian and an English spelling. With a null user, name and id become
     * "". The date can also be "" if jalaliNow failed.
     */
    private String applyPlaceholders(String text, TLRPC.User user) {
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        String date = jalaliNow();
        String name = user == null ? "" : UserObject.getFirstName(user);
        String id = user == null ? "" : String.valueOf(user.id);
        return text.replace("{نام}", name).replace("{name}", name)
                .replace("{ایدی}", id).replace("{id}", id)
                .replace("{ساعت}", time).replace("{تاریخ}", date);
    }

    /** Sends an answer to a chat. Bounded depth -> can't recurse forever. */
    private void sendAnswer(long dialogId, String text) {
        if (TextUtils.isEmpty(text)) return;
        runOnUi(() -> {
            if (replyDepth > 2) return;
            replyDepth++;
            try {
                SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(text, dialogId));
            } finally {
                replyDepth--;
            }
        });
    }

    /** Short confirmation/error in chat. */
    private void notice(long dialogId, String text) {
        sendAnswer(dialogId, text);
    }

    private void runOnUi(Runnable runnable) {
        AndroidUtilities.runOnUIThread(runnable);
    }
}
