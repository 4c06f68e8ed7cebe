/*
 * Watches the user ids saved for an account and posts a local notification when one of them goes
 * from offline to online. A self-rescheduling loop on the UI thread starts with onAppReady. Each
 * tick reads the locally cached status of every watched user, then asks the server for fresh
 * copies with users.getUsers. Both results go through handleStatus, which keeps the in-memory set
 * of users last seen online and notifies only on a transition. A server error sets a suspension
 * deadline that later ticks respect before polling again.
 */
package org.telegram.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

/**
 * Online guard - watches selected contacts and posts a local notification
 * the moment one of them appears as online.
 *
 * Watched users are refreshed with users.getUsers every 180s; server errors
 * pause polling (FLOOD waits at least 10 minutes, other errors 5 minutes)
 * instead of retrying.
 */
public class LuxGramOnlineGuard {

    /**
     * Id of the Android 8+ notification channel; createChannel registers it and postNotification
     * posts to it.
     */
    private static final String CHANNEL_ID = "luxgram_online_guard";
    /**
     * A poll that is already queued or suspended is not affected by this first delay.
     */
    private static final long FIRST_POLL_DELAY_MS = 15_000;
    // poll interval; FLOOD errors trigger a long pause (see below)
    private static final long POLL_INTERVAL_MS = 180_000;

    /**
     * Keys built by statusKey ("account:userId") for users last seen online. The set lives only in
     * memory, so after a restart any watched user who is online is reported once more. It is read
     * and written on the UI thread: pollNow runs there and the server results are posted back to
     * it.
     */
    private static final HashSet<String> knownOnline = new HashSet<>();
    /**
     * Makes onAppReady idempotent, so only one polling loop is ever scheduled.
     */
    private static volatile boolean started;
    /**
     * Wall-clock deadline in ms before which pollNow only reschedules itself. It is written from
     * the network callback and read on the UI thread, and volatile makes the write visible there.
     */
    private static volatile long suspendedUntil;

    public static void onAppReady() {
        if (started) {
            return;
        }
        // Set before any work, so a failing channel setup still never allows a second loop.
        started = true;
        try {
            // Channel creation failures are swallowed; postNotification then fails quietly inside
            // its own catch.
            createChannel();
        } catch (Throwable ignore) {
        }
        AndroidUtilities.runOnUIThread(LuxGramOnlineGuard::pollNow, FIRST_POLL_DELAY_MS);
    }

    /**
     * Account 0 uses the bare file name and other accounts get a suffix, e.g. account 2 reads
     * "luxgram_guard_2".
     */
    private static SharedPreferences prefs(int account) {
        String suffix = account == 0 ? "luxgram_guard" : "luxgram_guard_" + account;
        return ApplicationLoader.applicationContext.getSharedPreferences(suffix, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(int account) {
        // The guard is on by default until setEnabled(account, false) is stored.
        return prefs(account).getBoolean("enabled", true);
    }

    public static void setEnabled(int account, boolean value) {
        prefs(account).edit().putBoolean("enabled", value).apply();
    }

    /**
     * The set returned by getStringSet must not be modified, so watch and unwatch copy it before
     * editing.
     */
    public static Set<String> getWatchedIds(int account) {
        return prefs(account).getStringSet("watched", new HashSet<>());
    }

    public static boolean isWatched(int account, long dialogId) {
        return getWatchedIds(account).contains(String.valueOf(dialogId));
    }

    public static void watch(int account, long dialogId) {
        // A fresh HashSet is required: storing a mutated instance of the returned set may not be
        // persisted.
        HashSet<String> set = new HashSet<>(getWatchedIds(account));
        set.add(String.valueOf(dialogId));
        prefs(account).edit().putStringSet("watched", set).apply();
    }

    public static void unwatch(int account, long dialogId) {
        HashSet<String> set = new HashSet<>(getWatchedIds(account));
        set.remove(String.valueOf(dialogId));
        prefs(account).edit().putStringSet("watched", set).apply();
        // Dropping the key means that if the user is watched again while online, the next poll
        // notifies again.
        knownOnline.remove(statusKey(account, dialogId));
    }

    private static void pollNow() {
        try {
            long now = System.currentTimeMillis();
            // A suspended tick waits out the remaining pause instead of the normal interval, e.g.
            // 250 s left schedules the next tick in 250 s.
            if (now < suspendedUntil) {
                scheduleNext(suspendedUntil - now);
                return;
            }
            // Only the currently selected account is polled on each tick.
            int account = UserConfig.selectedAccount;
            // Ticks for a logged-out account, a disabled guard or an empty watch list keep the
            // loop alive at the normal 180 s interval.
            if (!UserConfig.getInstance(account).isClientActivated() || !isEnabled(account)) {
                scheduleNext(0);
                return;
            }
            Set<String> watched = getWatchedIds(account);
            if (watched.isEmpty()) {
                scheduleNext(0);
                return;
            }
            ArrayList<TLRPC.User> watchedUsers = new ArrayList<>();
            for (String id : watched) {
                // A malformed stored id throws here. The outer catch then skips the rest of the
                // tick, but the loop is still rescheduled below.
                TLRPC.User u = MessagesController.getInstance(account).getUser(Long.parseLong(id));
                // Users missing from the local cache or marked as bots are neither checked nor
                // requested from the server.
                if (u == null || u.bot) {
                    continue;
                }
                // The cached status is handled first. If it already shows online, the server
                // result for that user will not notify a second time.
                handleStatus(account, u, u.status instanceof TLRPC.TL_userStatusOnline);
                watchedUsers.add(u);
            }
            if (!watchedUsers.isEmpty()) {
                TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
                for (int i = 0; i < watchedUsers.size(); i++) {
                    TLRPC.InputUser inputUser = MessagesController.getInstance(account).getInputUser(watchedUsers.get(i));
                    if (inputUser != null) {
                        req.id.add(inputUser);
                    }
                }
                // Errors turn into a pause, not a retry. "FLOOD_WAIT_30" pauses max(600, 30) s =
                // 600 s. "FLOOD_WAIT_1200" pauses 1200 s. A FLOOD text without a numeric suffix
                // pauses 600 s. Any other error pauses 300 s.
                ConnectionsManager.getInstance(account).sendRequest(req, (res, err) -> {
                    if (err != null) {
                        String text = err.text == null ? "" : err.text;
                        long pause = 300_000;
                        if (text.startsWith("FLOOD")) {
                            try {
                                int idx = text.lastIndexOf('_');
                                long wait = idx >= 0 ? Long.parseLong(text.substring(idx + 1)) : 600L;
                                pause = Math.max(600, wait) * 1000L;
                            } catch (Exception ignore) {
                                pause = 600_000;
                            }
                        }
                        // The tick already scheduled for 180 s later sees this deadline and
                        // reschedules itself for the remaining time.
                        suspendedUntil = System.currentTimeMillis() + pause;
                        if (BuildVars.LOGS_ENABLED) {
                            FileLog.d("LuxGramOnlineGuard: server limit " + text + " - paused " + (pause / 1000) + "s");
                        }
                        return;
                    }
                    // A successful reply is a Vector of users; any other response is ignored.
                    if (!(res instanceof Vector)) {
                        return;
                    }
                    final ArrayList<Object> objects = ((Vector) res).objects;
                    // Results are handed back to the UI thread, so knownOnline is only touched
                    // there.
                    AndroidUtilities.runOnUIThread(() -> {
                        for (int i = 0; i < objects.size(); i++) {
                            Object obj = objects.get(i);
                            if (obj instanceof TLRPC.User) {
                                TLRPC.User u = (TLRPC.User) obj;
                                handleStatus(account, u, u.status instanceof TLRPC.TL_userStatusOnline);
                            }
                        }
                    });
                });
            }
        } catch (Throwable ignore) {
        }
        // Reached after a request is sent and also after a caught exception, so the loop continues
        // in both cases.
        scheduleNext(0);
    }

    /**
     * A zero override means the regular 180 s interval. Any delay is raised to at least 1 s, e.g.
     * 400 ms left in a suspension becomes 1000 ms.
     */
    private static void scheduleNext(long overrideMs) {
        long delay = overrideMs > 0 ? overrideMs : POLL_INTERVAL_MS;
        AndroidUtilities.runOnUIThread(LuxGramOnlineGuard::pollNow, Math.max(1000, delay));
    }

    /**
     * Notifies only when a user is seen online and was not online at the last check. Every offline
     * status clears the key, so the next online status notifies again.
     */
    private static void handleStatus(int account, TLRPC.User user, boolean online) {
        if (user == null || user.bot) {
            return;
        }
        String key = statusKey(account, user.id);
        boolean wasOnline = knownOnline.contains(key);
        if (online) {
            knownOnline.add(key);
            if (!wasOnline && isWatched(account, user.id)) {
                postNotification(account, user);
            }
        } else {
            knownOnline.remove(key);
        }
    }

    private static String statusKey(int account, long dialogId) {
        return account + ":" + dialogId;
    }

    private static void postNotification(int account, TLRPC.User user) {
        try {
            Context ctx = ApplicationLoader.applicationContext;
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            String name = UserObject.getUserName(user);
            String title = ctx.getString(R.string.LuxGramGuardNotificationTitle);
            String text = ctx.getString(R.string.LuxGramGuardNotificationText, name);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
            builder.setSmallIcon(R.drawable.notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true);
            // Ids fall in 7000000..7999999 by the last six digits of the user id, e.g. id
            // 123456789 gives 7456789. Users whose ids share those six digits use one slot, so the
            // newer notification replaces the older one.
            int id = (int) (7000000 + (user.id % 1000000));
            manager.notify(id, builder.build());
        } catch (Throwable ignore) {
        }
    }

    private static void createChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        Context ctx = ApplicationLoader.applicationContext;
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Skips creation if the channel already exists, so calling this on every start leaves
        // user-changed channel settings alone.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.LuxGramGuardChannelName), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
