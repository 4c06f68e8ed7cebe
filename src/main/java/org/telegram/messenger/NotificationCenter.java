/*
 * Tells screens and parts of the app what happened: per account, and one global instance.
 * Notifications are delivered on the main thread.
 */
package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Keeps, per event id, the delegates to call when that event is posted. A delegate is called with
 * the event id, this instance's account and the posted arguments.
 */
public class NotificationCenter {

    /**
     * Each constant below takes the next counter value at class initialisation, in textual order,
     * starting at 1. Inserting a constant therefore renumbers every constant after it.
     */
    private static int totalEvents = 1;

    public static final int didReceiveNewMessages = totalEvents++;
    public static final int messagesDeleted = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int mainUserInfoChanged = totalEvents++;
    public static final int contactsDidLoad = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int messagesDidLoad = totalEvents++;
    public static final int appConfigUpdated = totalEvents++;
    public static final int dialogFiltersUpdated = totalEvents++;
    public static final int proxySettingsChanged = totalEvents++;
    public static final int luxgramExploreUpdated = totalEvents++;
    public static final int fileLoaded = totalEvents++;
    public static final int fileLoadFailed = totalEvents++;
    /** A user typing in a private chat: (Long userId, SendMessageAction action). */
    public static final int userIsTyping = totalEvents++;
    public static final int fileLoadProgressChanged = totalEvents++;
    public static final int emojiLoaded = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final NotificationCenter[] Instance = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * Volatile so that a thread passing the unlocked null check in getGlobalInstance sees a fully
     * built instance.
     */
    private static volatile NotificationCenter globalInstance;

    private final int currentAccount;
    /**
     * Nothing here locks this map. postNotificationName reads it only on the main thread, so
     * addObserver and removeObserver must run on that same thread.
     */
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    public static NotificationCenter getInstance(int num) {
        // Double-checked creation: the unlocked read is the fast path, and the read is repeated
        // under the class lock so two racing callers cannot create two instances for one account.
        NotificationCenter localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new NotificationCenter(num);
                }
            }
        }
        return localInstance;
    }

    public static NotificationCenter getGlobalInstance() {
        if (globalInstance == null) {
            synchronized (NotificationCenter.class) {
                if (globalInstance == null) {
                    // The global instance uses account -1, so its delegates always receive -1 as
                    // the account argument.
                    globalInstance = new NotificationCenter(-1);
                }
            }
        }
        return globalInstance;
    }

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public void postNotificationName(int id, Object... args) {
        // A post made off the main thread is re-posted on the UI thread with the same arguments
        // and returns at once. Delivery is then asynchronous for that caller.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args));
            return;
        }
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            return;
        }
        // Iterating a copy lets a delegate add or remove observers during delivery without a
        // ConcurrentModificationException. Delegates are called in registration order.
        for (NotificationCenterDelegate delegate : new ArrayList<>(list)) {
            delegate.didReceivedNotification(id, currentAccount, args);
        }
    }

    /** Notifications are never held back for animations here, so none is ever in progress. */
    public boolean isAnimationInProgress() {
        return false;
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        // A duplicate registration is ignored, so a delegate gets each event once and a single
        // removeObserver undoes it.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /** Here the same as addObserver: each weak observer removes itself when its view is detached. */
    public void addWeakObserver(NotificationCenterDelegate observer, int id) {
        addObserver(observer, id);
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            // Removing an observer that was never added does nothing. An emptied list stays in the
            // map, and a later post finds no one to call.
            list.remove(observer);
        }
    }
}
