/*
 * Builds a merged photo and video grid from the account's subscribed broadcast channels by paging
 * each channel with a media search, keeping posts newest-first and deduplicated by channel and
 * message id. A refresh walks a queue one channel at a time with a gap between requests. Channels
 * that returned a full page go into a second queue, which loadMore drains in parallel batches; a
 * flood-wait error empties both queues and delays the next scheduled step. Every response is
 * posted to the UI thread before it changes any state, so all queues, lists and flags are touched
 * there. Separate lists hold search results and a server-ranked personalized feed, per-account
 * preferences hold hidden, demoted and preferred channels and display toggles, and every change is
 * announced through one notification.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_feed;

/**
 * LuxGram: Explore feed. Pulls the recent photo/video posts from every subscribed channel
 * (one channel at a time) and merges them into a single grid ordered by message date.
 */
public class LuxGramExploreController extends BaseController {

    /**
     * One controller per account index, created lazily; getInstance accepts indexes 0 to 9, and
     * any other index throws ArrayIndexOutOfBoundsException.
     */
    private static volatile LuxGramExploreController[] Instance = new LuxGramExploreController[10];

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read inside
     * the lock stops two threads from each building an instance for the same index.
     */
    public static LuxGramExploreController getInstance(int num) {
        LuxGramExploreController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (LuxGramExploreController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new LuxGramExploreController(num);
                }
            }
        }
        return localInstance;
    }

    public LuxGramExploreController(int num) {
        super(num);
    }

    /**
     * Pairs a channel's dialog id, the negative of its chat id as used by getChannels, with the
     * cached chat.
     */
    public static class ChannelInfo {
        public long dialogId;
        public TLRPC.Chat chat;
    }

    /**
     * A search reply shorter than PAGE_SIZE marks a channel exhausted. loadMore sends at most
     * CHANNELS_PER_MORE_ROUND channels per call. getChannels accepts at most MAX_CHANNELS, and the
     * merged list is trimmed to MAX_TOTAL_ITEMS. STALE_INTERVAL is 5 * 60 * 1000 = 300,000 ms.
     */
    public static final int PAGE_SIZE = 30;
    public static final int CHANNELS_PER_MORE_ROUND = 6;
    public static final int MAX_CHANNELS = 50;
    public static final int MAX_TOTAL_ITEMS = 800;
    public static final long STALE_INTERVAL = 5 * 60 * 1000L;

    /**
     * Stored under mediaFilter; getFilteredMedia compares against the literals 1 and 2, which
     * match these values.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_VIDEOS = 1;
    public static final int FILTER_PHOTOS = 2;

    /**
     * exploreMedia and mediaKeys must stay in step: every listed post has the key dialogId + "_" +
     * messageId in the map, e.g. channel 1234 message 56 gives "-1234_56". Any removal has to drop
     * both, or the post can never be added again.
     */
    private final ArrayList<MessageObject> exploreMedia = new ArrayList<>();
    private final HashMap<String, MessageObject> mediaKeys = new HashMap<>();
    /**
     * refreshQueue holds channels not yet fetched in the current refresh and is consumed from the
     * front. moreQueue holds channels whose last page was full and may have older posts.
     */
    private final ArrayList<Long> refreshQueue = new ArrayList<>();
    private final ArrayList<Long> moreQueue = new ArrayList<>();
    /**
     * A channel with no entry in channelStates is not part of the current scan, so a late response
     * for it is ignored. nextOffsetId keeps the oldest message id seen per channel; it is 0 when
     * none has been seen.
     */
    private final LongSparseArray<Integer> channelStates = new LongSparseArray<>();
    private final LongSparseArray<Integer> nextOffsetId = new LongSparseArray<>();

    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_DONE = 2;

    /**
     * loading stays true from refresh or loadMore until the scan settles. activeRequests counts
     * page requests in flight. floodCooldownUntil is a wall-clock time in ms before which no
     * scheduled step runs. pendingNextRunnable is kept so a queued step can be cancelled.
     */
    private boolean loading;
    private int activeRequests;
    private boolean hasEverLoaded;
    private long lastRefreshTime;
    private long floodCooldownUntil;
    private Runnable pendingNextRunnable;
    /**
     * Delay between consecutive channel requests during a refresh.
     */
    private static final long REQUEST_GAP_MS = 800;

    /**
     * Walks all dialogs in list order and keeps broadcast channels the user is still in, skipping
     * forbidden, deactivated and hidden ones. It stops after 50 accepted channels, so the cap
     * applies before the reorder below: a preferred channel that lies past the first 50 eligible
     * dialogs is not scanned.
     */
    public ArrayList<ChannelInfo> getChannels() {
        ArrayList<ChannelInfo> result = new ArrayList<>();
        MessagesController messagesController = getMessagesController();
        ArrayList<TLRPC.Dialog> dialogs = messagesController.getAllDialogs();
        for (int a = 0; a < dialogs.size(); a++) {
            if (result.size() >= MAX_CHANNELS) {
                break;
            }
            TLRPC.Dialog dialog = dialogs.get(a);
            TLRPC.Chat chat = messagesController.getChat(-dialog.id);
            if (chat == null || chat.left || chat.kicked || chat instanceof TLRPC.TL_channelForbidden || chat.deactivated) {
                continue;
            }
            if (!ChatObject.isChannelAndNotMegaGroup(chat)) {
                continue;
            }
            if (isChannelHidden(dialog.id)) {
                continue;
            }
            ChannelInfo info = new ChannelInfo();
            info.dialogId = dialog.id;
            info.chat = chat;
            result.add(info);
        }
        // LuxGram: sink demoted ("meh") channels to the bottom of the refresh queue
        java.util.Collections.sort(result, (a, b) -> {
            // Collections.sort is stable, so dialog-list order survives within each group:
            // preferred first, then normal, then demoted. A channel that is both preferred and
            // demoted counts as preferred.
            boolean pa = isPreferredChannel(a.dialogId), pb = isPreferredChannel(b.dialogId);
            if (pa != pb) return pa ? -1 : 1; // "Show me more" channels always scanned first
            boolean da = isChannelDemoted(a.dialogId), db = isChannelDemoted(b.dialogId);
            if (da != db) return da ? 1 : -1; // then normal channels before demoted ones
            return 0;
        });
        return result;
    }

    /**
     * Returns the live list, not a copy. Callers see later inserts and trims, and changing the
     * list would break its pairing with mediaKeys.
     */
    public ArrayList<MessageObject> getMedia() {
        return exploreMedia;
    }

    /**
     * LuxGram: media for the grid — either the whole merged feed (dialogId == 0) or a single
     * channel. Respects the media-type filter.
     */
    public ArrayList<MessageObject> getFilteredMedia(long dialogId) {
        // A new list is built on every call; the filter is read from preferences each time.
        ArrayList<MessageObject> result = new ArrayList<>();
        int filter = getMediaFilter();

        // LuxGram: while searching, return the separate search result set (type-filtered).
        if (searchMode) {
            // The search branch ignores dialogId and applies no seen check here, because runSearch
            // already dropped hidden and seen posts when it added them.
            for (int a = 0; a < searchMedia.size(); a++) {
                MessageObject message = searchMedia.get(a);
                if (message == null) {
                    continue;
                }
                if (filter == 1 && !message.isVideo()) continue;
                if (filter == 2 && !message.isPhoto()) continue;
                result.add(message);
            }
            return result;
        }

        for (int a = 0; a < exploreMedia.size(); a++) {
            MessageObject message = exploreMedia.get(a);
            // LuxGram: dialogId 0 = the whole merged feed, otherwise a single channel's grid.
            if (dialogId != 0 && (message == null || message.getDialogId() != dialogId)) {
                continue;
            }
            if (message == null) {
                continue;
            }
            // 1 keeps videos only and 2 keeps photos only; any other value keeps both.
            if (filter == 1 && !message.isVideo()) continue;
            if (filter == 2 && !message.isPhoto()) continue;
            // LuxGram: hide posts the user already opened (unless the setting is off).
            if (isHideSeen() && LuxGramExploreSeen.isSeen(currentAccount, message.getDialogId(), message.getId())) continue;
            result.add(message);
        }
        // LuxGram: in the merged feed, sink demoted channels to the bottom. exploreMedia is already
        // date-sorted, so each partition stays recency-ordered and only the demoted tail is deferred.
        if (!result.isEmpty() && dialogId == 0) {
            // Example: a date-ordered feed [A1, B1, A2, B2] with channel A demoted becomes [B1,
            // B2, A1, A2].
            ArrayList<MessageObject> good = new ArrayList<>();
            ArrayList<MessageObject> demoted = new ArrayList<>();
            for (int a = 0; a < result.size(); a++) {
                MessageObject m = result.get(a);
                if (isChannelDemoted(m.getDialogId())) demoted.add(m); else good.add(m);
            }
            // When nothing is demoted, the filtered list is returned as it is.
            if (!demoted.isEmpty()) {
                good.addAll(demoted);
                return good;
            }
        }
        return result;
    }

    /**
     * Reports true while either the channel scan or a search request is running.
     */
    public boolean isLoading() {
        return loading || searchLoading;
    }

    /**
     * Always false while searching. Otherwise it stays true while any channel is unfetched or
     * still has older pages.
     */
    public boolean hasMore() {
        return !searchMode && (!moreQueue.isEmpty() || !refreshQueue.isEmpty());
    }

    /**
     * The cache is fresh only if a scan has completed within the last 300,000 ms and none is
     * running. hasEverLoaded is false before the first completed scan and after cleanup, so the
     * first call always refreshes.
     */
    public boolean isCacheFresh() {
        return hasEverLoaded && !loading && System.currentTimeMillis() - lastRefreshTime < STALE_INTERVAL;
    }

    public void refreshIfNeeded(boolean force) {
        // A refresh never starts during search or while a scan is running, so search results and a
        // running scan are not wiped.
        if (searchMode || loading) {
            return;
        }
        if (force || !isCacheFresh()) {
            refresh();
        }
    }

    /**
     * Throws away the feed, the queues and any search, then rescans every eligible channel from
     * its newest post. It does nothing while loading.
     */
    public void refresh() {
        if (loading) {
            return;
        }
        // Cancels a queued step so a leftover runnable cannot start a second request chain next to
        // the new one.
        cancelPendingNext();
        loading = true;
        clearSearchState();
        refreshQueue.clear();
        moreQueue.clear();
        channelStates.clear();
        nextOffsetId.clear();
        exploreMedia.clear();
        mediaKeys.clear();
        ArrayList<ChannelInfo> channels = getChannels();
        for (int a = 0; a < channels.size(); a++) {
            refreshQueue.add(channels.get(a).dialogId);
        }
        // Notifies right after clearing so the grid empties before the first page arrives.
        notifyExploreUpdated();
        // With no eligible channels, the scan ends at once and no request is sent.
        if (refreshQueue.isEmpty()) {
            loading = false;
            if (!channels.isEmpty()) {
                lastRefreshTime = System.currentTimeMillis();
                hasEverLoaded = true;
            }
            notifyExploreUpdated();
            return;
        }
        // The first channel is loaded without a gap, unless a flood cooldown is still running.
        scheduleNextChannel(0);
    }

    public void loadMore() {
        if (searchMode || loading) {
            return;
        }
        if (!refreshQueue.isEmpty()) {
            scheduleNextChannel(0);
            return;
        }
        if (moreQueue.isEmpty()) {
            return;
        }
        if (System.currentTimeMillis() < floodCooldownUntil) {
            return;
        }
        loading = true;
        // Example: with 10 channels queued, the first 6 are requested at once and 4 stay queued.
        // Unlike a refresh, a batch is not spaced by REQUEST_GAP_MS.
        int count = Math.min(CHANNELS_PER_MORE_ROUND, moreQueue.size());
        ArrayList<Long> batch = new ArrayList<>(moreQueue.subList(0, count));
        // Channels that still have more pages are queued again when their response arrives.
        moreQueue.removeAll(batch);
        for (int a = 0; a < batch.size(); a++) {
            long dialogId = batch.get(a);
            // Marks the channel as loading so its response passes the state check in
            // loadChannelPage.
            channelStates.put(dialogId, STATE_LOADING);
            loadChannelPage(dialogId, false);
        }
    }

    /**
     * The delay is the larger of minDelay and the remaining cooldown. Example: minDelay 800 ms
     * with 30,000 ms of cooldown left waits 30,000 ms; with no cooldown it waits 800 ms.
     */
    private void scheduleNextChannel(long minDelay) {
        long flood = floodCooldownUntil - System.currentTimeMillis();
        long delay = flood > 0 ? Math.max(minDelay, flood) : minDelay;
        // Only one step is ever queued; a new one replaces the old.
        cancelPendingNext();
        pendingNextRunnable = this::loadNextChannel;
        AndroidUtilities.runOnUIThread(pendingNextRunnable, delay);
    }

    private void cancelPendingNext() {
        if (pendingNextRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(pendingNextRunnable);
            pendingNextRunnable = null;
        }
    }

    /**
     * Body of the queued step. It exits if the scan ended in the meantime through a flood stop or
     * cleanup, otherwise it loads the front channel or completes the refresh.
     */
    private void loadNextChannel() {
        pendingNextRunnable = null;
        if (!loading) {
            return;
        }
        if (!refreshQueue.isEmpty()) {
            // Taking from the front keeps the priority order set by getChannels.
            long dialogId = refreshQueue.remove(0);
            channelStates.put(dialogId, STATE_LOADING);
            loadChannelPage(dialogId, true);
            return;
        }
        finishRefresh();
    }

    /**
     * Fetches one page for one channel. The refresh flag tells afterChannelRequest whether to
     * continue the sequential chain or settle a loadMore batch.
     */
    private void loadChannelPage(long dialogId, boolean refresh) {
        TLRPC.InputPeer inputPeer = getMessagesController().getInputPeer(dialogId);
        // Without an input peer, the channel is marked done and the scan moves on without a
        // request, so the chain does not stall.
        if (inputPeer == null) {
            channelStates.put(dialogId, STATE_DONE);
            afterChannelRequest(dialogId, refresh);
            return;
        }

        TLRPC.TL_messages_search req = new TLRPC.TL_messages_search();
        req.peer = inputPeer;
        // An empty query with the photo/video filter lists all such posts. Paging runs backward
        // from offset_id, and 0 starts at the newest post.
        req.q = "";
        req.limit = PAGE_SIZE;
        req.offset_id = nextOffsetId.get(dialogId, 0);
        req.max_id = 0;
        req.min_date = 0;
        req.max_date = 0;
        req.filter = new TLRPC.TL_inputMessagesFilterPhotoVideo();

        // Decremented in the response on success and on error; afterChannelRequest uses it to know
        // when a batch is complete.
        activeRequests++;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            activeRequests--;
            if (response instanceof TLRPC.messages_Messages) {
                TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
                // Caches the users and chats from the reply so later MessageObject construction
                // and getChat lookups can resolve them.
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                getMessagesStorage().putUsersAndChats(res.users, res.chats, true, true);

                // A null state means a refresh or cleanup cleared the states after this request
                // was sent, so the stale page is dropped instead of entering the new feed. A
                // channel already marked done is dropped too.
                Integer state = channelStates.get(dialogId);
                if (state != null && state != STATE_DONE) {
                    // Example: a reply of 12 posts is under 30, so the channel is done and is not
                    // queued again.
                    boolean exhausted = res.messages.size() < PAGE_SIZE;
                    insertMedia(res.messages);
                    // The next page starts below the smallest id of this page.
                    nextOffsetId.put(dialogId, oldestMessageId(res.messages));
                    channelStates.put(dialogId, exhausted ? STATE_DONE : STATE_IDLE);
                    // A channel with a full page is queued once for loadMore.
                    if (!exhausted && !moreQueue.contains(dialogId)) {
                        moreQueue.add(dialogId);
                    }
                    notifyExploreUpdated();
                }
            } else {
                if (error != null && error.text != null && error.text.startsWith("FLOOD")) {
                    long seconds = 60;
                    int index = error.text.indexOf("FLOOD_WAIT_");
                    if (index >= 0) {
                        try {
                            // Waits the number after "FLOOD_WAIT_" (11 characters long), at least
                            // 60 seconds. Example: "FLOOD_WAIT_120" gives 120 s and "FLOOD_WAIT_5"
                            // gives 60 s; other FLOOD texts or unparsable numbers keep 60 s.
                            seconds = Math.max(60, Long.parseLong(error.text.substring(index + 11).trim()));
                        } catch (Exception ignored) {
                        }
                    }
                    floodCooldownUntil = System.currentTimeMillis() + seconds * 1000;
                    // Both queues are emptied, so hasMore turns false. The next refresh rebuilds
                    // them, and its first step waits out the cooldown through scheduleNextChannel.
                    refreshQueue.clear();
                    moreQueue.clear();
                    if (BuildVars.LOGS_ENABLED) {
                        FileLog.d("LuxGramExplore: FLOOD_WAIT " + seconds + "s - scan paused");
                    }
                    // Returns before afterChannelRequest, so no further step is scheduled.
                    finishRefresh();
                    return;
                }
                // Any other error marks the channel done for this scan; it is not queued again.
                channelStates.put(dialogId, STATE_DONE);
            }
            afterChannelRequest(dialogId, refresh);
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * In a refresh, it either completes the scan or schedules the next channel. For a loadMore
     * batch, it clears loading only once the last outstanding response is in and nothing else is
     * queued or pending.
     */
    private void afterChannelRequest(long dialogId, boolean refresh) {
        if (refresh && loading) {
            if (refreshQueue.isEmpty()) {
                finishRefresh();
            } else {
                // The next channel starts 800 ms after this response, or later if a cooldown is
                // running.
                scheduleNextChannel(REQUEST_GAP_MS);
            }
        } else if (activeRequests <= 0 && refreshQueue.isEmpty() && pendingNextRunnable == null) {
            loading = false;
            notifyExploreUpdated();
        }
    }

    /**
     * Records the completion time that isCacheFresh measures against.
     */
    private void finishRefresh() {
        loading = false;
        lastRefreshTime = System.currentTimeMillis();
        hasEverLoaded = true;
        notifyExploreUpdated();
    }

    /**
     * Returns the smallest id among non-null messages, or 0 for an empty page. Example: ids 90,
     * 75, 81 give 75.
     */
    private int oldestMessageId(ArrayList<TLRPC.Message> messages) {
        int oldest = 0;
        for (int a = 0; a < messages.size(); a++) {
            TLRPC.Message message = messages.get(a);
            if (message != null && (oldest == 0 || message.id < oldest)) {
                oldest = message.id;
            }
        }
        return oldest;
    }

    private void insertMedia(ArrayList<TLRPC.Message> messages) {
        boolean changed = false;
        for (int a = 0; a < messages.size(); a++) {
            TLRPC.Message message = messages.get(a);
            // Only real channel posts are kept; service messages and messages without a channel
            // peer are skipped.
            if (message == null || message.action != null) {
                continue;
            }
            if (message.peer_id == null || message.peer_id.channel_id <= 0) {
                continue;
            }
            long dialogId = -message.peer_id.channel_id;
            if (isChannelHidden(dialogId)) {
                continue;
            }
            // Seen posts are left out of the list entirely, so switching hide-seen off later does
            // not restore them until the next refresh.
            if (isHideSeen() && LuxGramExploreSeen.isSeen(currentAccount, dialogId, message.id)) {
                continue;
            }
            String key = dialogId + "_" + message.id;
            if (mediaKeys.containsKey(key)) {
                continue;
            }
            // The MessageObject is built before the type test, because it decides whether the post
            // is a photo or a video; other media is discarded.
            MessageObject messageObject = new MessageObject(currentAccount, message, false, true);
            if (!messageObject.isPhoto() && !messageObject.isVideo()) {
                continue;
            }
            mediaKeys.put(key, messageObject);
            exploreMedia.add(messageObject);
            changed = true;
        }
        // Sorting runs only when something was added.
        if (changed) {
            sortMedia();
            // Example: 830 posts after an insert drops the 30 oldest from the tail, along with
            // their keys, so the map matches the list again.
            if (exploreMedia.size() > MAX_TOTAL_ITEMS) {
                sortMedia();
                int remove = exploreMedia.size() - MAX_TOTAL_ITEMS;
                for (int a = 0; a < remove; a++) {
                    MessageObject removed = exploreMedia.remove(exploreMedia.size() - 1);
                    mediaKeys.remove(removed.getDialogId() + "_" + removed.getId());
                }
            }
        }
    }

    private void sortMedia() {
        sortMediaList(exploreMedia);
    }

    /**
     * Orders newest date first, and for equal dates the higher message id first.
     */
    private static void sortMediaList(ArrayList<MessageObject> list) {
        java.util.Collections.sort(list, (a, b) -> {
            if (a.messageOwner.date != b.messageOwner.date) {
                return b.messageOwner.date - a.messageOwner.date;
            }
            return b.getId() - a.getId();
        });
    }

    /**
     * The one notification for every change; it carries no payload, so listeners re-read what they
     * need.
     */
    private void notifyExploreUpdated() {
        getNotificationCenter().postNotificationName(NotificationCenter.luxgramExploreUpdated);
    }

    /**
     * Opens a private preferences file named per account index on every call; all settings below
     * live there.
     */
    private android.content.SharedPreferences explorePrefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("luxgramexplore_" + currentAccount, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Lazily loaded cache of the "hidden" string set.
     */
    private final java.util.Set<Long> hiddenChannels = new java.util.HashSet<>();
    private boolean hiddenLoaded;

    /**
     * Entries that fail to parse are skipped. On any failure the set stays empty and the loaded
     * flag stays true, so there is no retry until cleanup resets it.
     */
    private void loadHiddenIfNeeded() {
        if (hiddenLoaded) return;
        hiddenLoaded = true;
        try {
            java.util.Set<String> stored = explorePrefs().getStringSet("hidden", null);
            hiddenChannels.clear();
            if (stored != null) {
                for (String s : stored) {
                    try { hiddenChannels.add(Long.parseLong(s)); } catch (Exception ignored) {}
                }
            }
        } catch (Throwable e) { FileLog.e(e); }
    }

    public boolean isChannelHidden(long dialogId) {
        loadHiddenIfNeeded();
        return hiddenChannels.contains(dialogId);
    }

    public int getHiddenCount() {
        loadHiddenIfNeeded();
        return hiddenChannels.size();
    }

    /**
     * Returns a copy sorted in ascending order.
     */
    public ArrayList<Long> getHiddenList() {
        loadHiddenIfNeeded();
        ArrayList<Long> list = new ArrayList<>(hiddenChannels);
        java.util.Collections.sort(list);
        return list;
    }

    public void setHidden(long dialogId, boolean hidden) {
        loadHiddenIfNeeded();
        // add and remove return false when nothing changes, so a repeated call neither writes nor
        // notifies.
        boolean changed = hidden ? hiddenChannels.add(dialogId) : hiddenChannels.remove(dialogId);
        if (!changed) return;
        try {
            // The whole set is written out again as strings; commit writes synchronously.
            java.util.Set<String> strings = new java.util.HashSet<>();
            for (Long id : hiddenChannels) strings.add(String.valueOf(id));
            explorePrefs().edit().putStringSet("hidden", strings).commit();
        } catch (Throwable e) { FileLog.e(e); }
        // Hiding removes that channel's loaded posts and their keys from the feed; search results
        // are not touched. Unhiding brings nothing back until the next refresh.
        if (hidden) {
            for (int a = exploreMedia.size() - 1; a >= 0; a--) {
                MessageObject message = exploreMedia.get(a);
                if (message != null && message.getDialogId() == dialogId) {
                    mediaKeys.remove(message.getDialogId() + "_" + message.getId());
                    exploreMedia.remove(a);
                }
            }
        }
        notifyExploreUpdated();
    }

    // ==================== LuxGram: In-channel search + filters + grid size ====================
    private boolean searchMode;
    /**
     * searchMode stays true from beginSearch until clearSearchState. searchMedia and searchKeys
     * pair up like exploreMedia and mediaKeys, but use a plain key set.
     */
    private String searchQuery;
    private boolean searchLoading;
    private int searchRequestId;
    private final ArrayList<MessageObject> searchMedia = new ArrayList<>();
    private final java.util.HashSet<String> searchKeys = new java.util.HashSet<>();

    // LuxGram: global People/Groups results for the current search query.
    private final ArrayList<TLRPC.Chat> globalPeers = new ArrayList<>();
    /**
     * True from searchGlobalPeers until its response arrives.
     */
    private boolean globalPeersLoading;
    private int globalPeersRequestId;

    public boolean isSearchMode() { return searchMode; }
    public String getSearchQuery() { return searchQuery; }
    public boolean isSearchLoading() { return searchLoading; }
    public ArrayList<TLRPC.Chat> getGlobalPeers() { return globalPeers; }
    public boolean isGlobalPeersLoading() { return globalPeersLoading; }

    /**
     * Replaces the peer results with one contacts search for the query.
     */
    public void searchGlobalPeers(String query) {
        globalPeers.clear();
        globalPeersLoading = true;
        notifyExploreUpdated();
        TLRPC.TL_contacts_search req = new TLRPC.TL_contacts_search();
        req.q = query;
        req.limit = 30;
        final int requestId = ++globalPeersRequestId;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A reply to an earlier query is discarded once a newer one has been sent.
            if (requestId != globalPeersRequestId) return;
            globalPeersLoading = false;
            // The loading flag is cleared in every case, but results are dropped if search mode
            // ended while waiting.
            if (!searchMode) return;
            if (response instanceof TLRPC.TL_contacts_found) {
                TLRPC.TL_contacts_found res = (TLRPC.TL_contacts_found) response;
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                // Keeps at most 20 of the 30 requested results, skips user peers and chats that are
                // missing, forbidden or deactivated, and never adds the same chat twice.
                for (int a = 0; a < res.results.size() && globalPeers.size() < 20; a++) {
                    TLRPC.Peer peer = res.results.get(a);
                    long chatId = peer == null ? 0 : peer.channel_id != 0 ? peer.channel_id : peer.chat_id;
                    if (chatId == 0) continue;
                    TLRPC.Chat chat = getMessagesController().getChat(chatId);
                    if (chat == null || chat instanceof TLRPC.TL_channelForbidden || chat.deactivated) continue;
                    if (!globalPeers.contains(chat)) globalPeers.add(chat);
                }
            }
            notifyExploreUpdated();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Resets search silently; refresh and cleanup call it and do their own notifying or none.
     */
    private void clearSearchState() {
        searchMode = false;
        searchQuery = null;
        searchLoading = false;
        searchMedia.clear();
        searchKeys.clear();
        globalPeers.clear();
        globalPeersLoading = false;
    }

    public void clearSearch() {
        clearSearchState();
        notifyExploreUpdated();
    }

    /** Enters search mode with an empty result set; results are filled in by runSearch(). */
    public void beginSearch(String query) {
        // A blank query is ignored and leaves any current search state as it is.
        if (query == null || query.trim().isEmpty()) return;
        searchMode = true;
        searchQuery = query.trim();
        searchLoading = true;
        searchRequestId++;
        searchMedia.clear();
        searchKeys.clear();
        notifyExploreUpdated();
    }

    /** Global hashtag search across channels (messages.searchGlobal). */
    public void searchHashtag(String tag) {
        if (tag == null || tag.trim().isEmpty()) return;
        // Searches all channels for photo/video posts, 60 at most, broadcast channels only,
        // starting from the newest with an empty offset peer.
        TLRPC.TL_messages_searchGlobal req = new TLRPC.TL_messages_searchGlobal();
        req.q = tag.trim();
        req.filter = new TLRPC.TL_inputMessagesFilterPhotoVideo();
        req.limit = 60;
        req.offset_rate = 0;
        req.offset_id = 0;
        req.broadcasts_only = true;
        req.offset_peer = new TLRPC.TL_inputPeerEmpty();
        runSearch(req, req.q);
    }

    /** Loads one channel's photo/video posts into searchMedia, shown under the given query. */
    public void searchChannel(long dialogId, String query) {
        TLRPC.InputPeer inputPeer = getMessagesController().getInputPeer(dialogId);
        // Without an input peer, search mode is left and the grid returns to the feed.
        if (inputPeer == null) { clearSearch(); return; }
        TLRPC.TL_messages_search req = new TLRPC.TL_messages_search();
        req.peer = inputPeer;
        // q is empty, so every photo/video post is listed; the query only labels the results and
        // is not sent.
        req.q = "";
        req.limit = 60;
        req.offset_id = 0;
        req.max_id = 0;
        req.min_date = 0;
        req.max_date = 0;
        req.filter = new TLRPC.TL_inputMessagesFilterPhotoVideo();
        runSearch(req, query);
    }

    /**
     * Enters search mode, which empties searchMedia, then sends the request; the reply fills
     * searchMedia.
     */
    private void runSearch(TLObject req, String query) {
        beginSearch(query);
        final int requestId = searchRequestId;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A reply to an earlier search is discarded once a newer one has started.
            if (requestId != searchRequestId) return;
            searchLoading = false;
            // A reply that arrives after the search was cleared is discarded.
            if (!searchMode) return;
            if (response instanceof TLRPC.messages_Messages) {
                TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                for (int a = 0; a < res.messages.size(); a++) {
                    TLRPC.Message message = res.messages.get(a);
                    // Applies the same filters as insertMedia except the size cap.
                    if (message == null || message.action != null || message.peer_id == null || message.peer_id.channel_id <= 0) continue;
                    long dialogId = -message.peer_id.channel_id;
                    if (isChannelHidden(dialogId) || (isHideSeen() && LuxGramExploreSeen.isSeen(currentAccount, dialogId, message.id))) continue;
                    String key = dialogId + "_" + message.id;
                    if (searchKeys.contains(key)) continue;
                    MessageObject mo = new MessageObject(currentAccount, message, false, true);
                    if (!mo.isPhoto() && !mo.isVideo()) continue;
                    searchKeys.add(key);
                    searchMedia.add(mo);
                }
                // Newest first, the same order as the feed.
                sortMediaList(searchMedia);
            }
            notifyExploreUpdated();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Returns 0, which is FILTER_ALL, when the value is unset or preferences fail.
     */
    public int getMediaFilter() {
        try { return explorePrefs().getInt("mediaFilter", 0); } catch (Throwable e) { return 0; }
    }

    /**
     * The value is stored as given and read back by getFilteredMedia on its next call.
     */
    public void setMediaFilter(int filter) {
        try { explorePrefs().edit().putInt("mediaFilter", filter).commit(); } catch (Throwable e) { FileLog.e(e); }
        notifyExploreUpdated();
    }

    /**
     * Defaults to true. It is read from preferences on every call, including once per message
     * inside the filter loops.
     */
    public boolean isHideSeen() {
        try { return explorePrefs().getBoolean("hideSeen", true); } catch (Throwable e) { return true; }
    }

    public void setHideSeen(boolean value) {
        try { explorePrefs().edit().putBoolean("hideSeen", value).commit(); } catch (Throwable e) { FileLog.e(e); }
        notifyExploreUpdated();
    }

    public void clearSeenHistory() {
        LuxGramExploreSeen.clear(currentAccount);
        notifyExploreUpdated();
    }

    /**
     * Defaults to 0. The setter below does not notify listeners.
     */
    public int getGridColumns() {
        try { return explorePrefs().getInt("gridColumns", 0); } catch (Throwable e) { return 0; }
    }

    public void setGridColumns(int columns) {
        try { explorePrefs().edit().putInt("gridColumns", columns).commit(); } catch (Throwable e) { FileLog.e(e); }
    }

    // ==================== LuxGram: "For You" personalized feed ====================
    private boolean forYouLoading;
    /**
     * forYouLoaded turns true after the first response, success or failure, and is reset only by
     * cleanup.
     */
    private boolean forYouLoaded;
    private final ArrayList<MessageObject> forYouMedia = new ArrayList<>();
    private final HashSet<String> forYouKeys = new HashSet<>();

    public boolean isForYouLoading() { return forYouLoading; }
    public boolean isForYouLoaded() { return forYouLoaded; }
    public ArrayList<MessageObject> getForYouMedia() { return forYouMedia; } // stable instance
    /**
     * Reads preferences on every call, once per incoming For You message.
     */
    public boolean isForYouChannelHidden(long dialogId) {
        try {
            java.util.Set<String> hidden = explorePrefs().getStringSet("forYouHidden", null);
            return hidden != null && hidden.contains(String.valueOf(dialogId));
        } catch (Throwable e) { return false; }
    }
    /**
     * The stored set is copied into a new one before editing, so the instance returned by
     * SharedPreferences is left untouched.
     */
    public void setForYouChannelHidden(long dialogId, boolean hidden) {
        try {
            java.util.Set<String> hidden2 = new java.util.HashSet<>();
            java.util.Set<String> stored = explorePrefs().getStringSet("forYouHidden", null);
            if (stored != null) hidden2.addAll(stored);
            if (hidden) hidden2.add(String.valueOf(dialogId)); else hidden2.remove(String.valueOf(dialogId));
            explorePrefs().edit().putStringSet("forYouHidden", hidden2).commit();
        } catch (Throwable e) { FileLog.e(e); }
        // Remove any of its posts already on the feed.
        for (int a = forYouMedia.size() - 1; a >= 0; a--) {
            MessageObject m = forYouMedia.get(a);
            if (m != null && m.getDialogId() == dialogId) {
                forYouKeys.remove(m.getDialogId() + "_" + m.getId());
                forYouMedia.remove(a);
            }
        }
        notifyExploreUpdated();
    }

    /** Whether a single For You post was skipped by the user (persisted). */
    public boolean isForYouSkipped(long dialogId, int messageId) {
        try {
            Set<String> skipped = explorePrefs().getStringSet("forYouSkipped", null);
            return skipped != null && skipped.contains(dialogId + "_" + messageId);
        } catch (Throwable e) { return false; }
    }

    public void skipForYouMessage(long dialogId, int messageId) {
        try {
            Set<String> skipped = new HashSet<>();
            Set<String> stored = explorePrefs().getStringSet("forYouSkipped", null);
            if (stored != null) skipped.addAll(stored);
            skipped.add(dialogId + "_" + messageId);
            // Keep the set bounded so it doesn't grow forever.
            while (skipped.size() > 500) {
                // HashSet order is arbitrary, so the entry removed is not necessarily the oldest.
                // Example: a 501st skip drops one arbitrary entry, leaving 500.
                skipped.remove(skipped.iterator().next());
            }
            explorePrefs().edit().putStringSet("forYouSkipped", skipped).commit();
        } catch (Throwable e) { FileLog.e(e); }
        // Remove it from the feed immediately.
        for (int a = forYouMedia.size() - 1; a >= 0; a--) {
            MessageObject m = forYouMedia.get(a);
            if (m != null && m.getDialogId() == dialogId && m.getId() == messageId) {
                forYouKeys.remove(dialogId + "_" + messageId);
                forYouMedia.remove(a);
            }
        }
        notifyExploreUpdated();
    }

    public void loadForYou() {
        // Only one request is ever in flight; later calls return until it answers.
        if (forYouLoading) return;
        forYouLoading = true;
        notifyExploreUpdated();
        TL_feed.TL_feed_getForYou req = new TL_feed.TL_feed_getForYou();
        req.limit = 60;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            forYouLoading = false;
            // The list is cleared on every reply, failures included, so a failed load leaves an
            // empty feed with forYouLoaded set.
            forYouMedia.clear();
            forYouKeys.clear();
            if (response instanceof TL_feed.ForYouFeed) {
                TL_feed.ForYouFeed feed = (TL_feed.ForYouFeed) response;
                getMessagesController().putUsers(feed.users, false);
                getMessagesController().putChats(feed.chats, false);
                getMessagesStorage().putUsersAndChats(feed.users, feed.chats, true, true);
                collectForYou(feed.items);
            } else if (BuildVars.LOGS_ENABLED) {
                FileLog.d("LuxGramExplore: forYou load failed " + (error != null ? error.text : "null"));
            }
            forYouLoaded = true;
            notifyExploreUpdated();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    // The feed's interest categories (shown in For You); the chosen ones pick For You's channels.
    private final ArrayList<TL_feed.InterestCategory> interests = new ArrayList<>();
    private final HashSet<Integer> selectedInterests = new HashSet<>();

    public ArrayList<TL_feed.InterestCategory> getInterests() { return interests; }
    public HashSet<Integer> getSelectedInterests() { return selectedInterests; }

    /** A failed load leaves no categories, so none are shown. */
    public void loadInterests() {
        getConnectionsManager().sendRequest(new TL_feed.TL_feed_getInterestCategories(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            interests.clear();
            selectedInterests.clear();
            if (response instanceof TL_feed.InterestCategories) {
                interests.addAll(((TL_feed.InterestCategories) response).categories);
                selectedInterests.addAll(((TL_feed.InterestCategories) response).selected);
            }
            notifyExploreUpdated();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /** Chooses or drops a category, and loads For You again once the server has the choice. */
    public void toggleInterest(int id) {
        if (!selectedInterests.remove(id)) {
            selectedInterests.add(id);
        }
        TL_feed.TL_feed_setInterestCategories req = new TL_feed.TL_feed_setInterestCategories();
        req.categories.addAll(selectedInterests);
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(this::loadForYou), ConnectionsManager.RequestFlagFailOnServerErrors);
        notifyExploreUpdated();
    }

    private void collectForYou(ArrayList<TL_feed.FeedItem> items) {
        for (int a = 0; a < items.size(); a++) {
            TL_feed.FeedItem item = items.get(a);
            if (item instanceof TL_feed.TL_feedItemMessage) {
                // A single message is wrapped in a list so both item kinds go through
                // addForYouMessage.
                ArrayList<TLRPC.Message> one = new ArrayList<>();
                one.add(((TL_feed.TL_feedItemMessage) item).message);
                for (int m = 0; m < one.size(); m++) addForYouMessage(one.get(m));
            } else if (item instanceof TL_feed.TL_feedItemMessageGroup) {
                ArrayList<TLRPC.Message> group = ((TL_feed.TL_feedItemMessageGroup) item).messages;
                for (int m = 0; m < group.size(); m++) addForYouMessage(group.get(m));
            }
        }
        // Sorted once, after all items are collected.
        sortMediaList(forYouMedia);
    }

    /**
     * Filters on the For You hidden and skipped lists only; the Explore hidden channels and seen
     * history are not consulted.
     */
    private void addForYouMessage(TLRPC.Message message) {
        if (message == null || message.action != null) return;
        if (message.peer_id == null || message.peer_id.channel_id <= 0) return;
        long dialogId = -message.peer_id.channel_id;
        if (isForYouChannelHidden(dialogId)) return;
        if (isForYouSkipped(dialogId, message.id)) return;
        String key = dialogId + "_" + message.id;
        if (forYouKeys.contains(key)) return;
        MessageObject mo = new MessageObject(currentAccount, message, false, true);
        if (!mo.isPhoto() && !mo.isVideo()) return;
        forYouKeys.add(key);
        forYouMedia.add(mo);
    }

    // ==================== LuxGram: per-channel demotion ====================
    private final java.util.HashMap<Long, Long> demotedUntil = new java.util.HashMap<>(); // dialog -> endTimeMs
    // Channels the user asked "show me more" for — scanned FIRST and pinned ABOVE demoted ones.
    private final java.util.Set<Long> preferredChannels = new java.util.HashSet<>();
    /**
     * Each cache is read from preferences once; cleanup does not reset these flags.
     */
    private boolean demotedLoaded, preferredLoaded;

    /**
     * Entries have the form dialogId:untilMs. A colon missing or at position 0 skips the entry,
     * and a negative dialog id still parses because its colon comes later.
     */
    private void loadDemotedIfNeeded() {
        if (demotedLoaded) return;
        demotedLoaded = true;
        try {
            java.util.Set<String> stored = explorePrefs().getStringSet("demoted", null);
            demotedUntil.clear();
            if (stored != null) {
                for (String s : stored) {
                    int idx = s.indexOf(':');
                    if (idx <= 0) continue;
                    try {
                        demotedUntil.put(Long.parseLong(s.substring(0, idx)),
                                Long.parseLong(s.substring(idx + 1)));
                    } catch (Exception ignored) {}
                }
            }
        } catch (Throwable e) { FileLog.e(e); }
    }

    /**
     * Expired entries stay in the map but count as not demoted once their time has passed.
     */
    public boolean isChannelDemoted(long dialogId) {
        loadDemotedIfNeeded();
        Long until = demotedUntil.get(dialogId);
        return until != null && until > System.currentTimeMillis();
    }

    /** Demote a channel to the bottom of the merged feed for the given number of days. */
    public void demoteChannel(long dialogId, int days) {
        loadDemotedIfNeeded();
        // Example: 7 days adds 604,800,000 ms. Zero or negative days store a time already reached,
        // which ends the demotion at once.
        demotedUntil.put(dialogId, System.currentTimeMillis() + days * 86_400_000L);
        persistDemoted();
        notifyExploreUpdated();
    }

    /**
     * Returns only unexpired channels, sorted in ascending order.
     */
    public ArrayList<Long> getDemotedList() {
        loadDemotedIfNeeded();
        ArrayList<Long> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Long id : demotedUntil.keySet()) if (demotedUntil.get(id) > now) list.add(id);
        Collections.sort(list);
        return list;
    }

    /**
     * Writes every entry, including expired ones, back as dialogId:untilMs strings.
     */
    private void persistDemoted() {
        try {
            java.util.Set<String> s = new java.util.HashSet<>();
            for (Long id : demotedUntil.keySet()) s.add(id + ":" + demotedUntil.get(id));
            explorePrefs().edit().putStringSet("demoted", s).commit();
        } catch (Throwable e) { FileLog.e(e); }
    }

    /**
     * Entries that fail to parse are skipped; any failure is logged and leaves the set empty.
     */
    private void loadPreferredIfNeeded() {
        if (preferredLoaded) return;
        preferredLoaded = true;
        try {
            java.util.Set<String> stored = explorePrefs().getStringSet("preferred", null);
            preferredChannels.clear();
            if (stored != null) for (String s : stored) {
                try { preferredChannels.add(Long.parseLong(s)); } catch (Exception ignored) {}
            }
        } catch (Throwable e) { FileLog.e(e); }
    }

    public boolean isPreferredChannel(long dialogId) {
        loadPreferredIfNeeded();
        return preferredChannels.contains(dialogId);
    }

    /** "Show me more" posts: this channel is scanned ahead of the others. */
    public void setPreferredChannel(long dialogId, boolean preferred) {
        loadPreferredIfNeeded();
        // Returns without writing or notifying when the flag already has the requested value.
        if (preferred == preferredChannels.contains(dialogId)) return;
        if (preferred) preferredChannels.add(dialogId); else preferredChannels.remove(dialogId);
        try {
            java.util.Set<String> s = new java.util.HashSet<>();
            for (Long id : preferredChannels) s.add(String.valueOf(id));
            explorePrefs().edit().putStringSet("preferred", s).commit();
        } catch (Throwable e) { FileLog.e(e); }
        notifyExploreUpdated();
    }

    // ==================== LuxGram: Digest ====================
    public boolean isDigestEnabled() {
        // Defaults to enabled when the value is unset or preferences fail.
        try { return explorePrefs().getBoolean("digestEnabled", true); } catch (Throwable e) { return true; }
    }

    public void setDigestEnabled(boolean value) {
        try { explorePrefs().edit().putBoolean("digestEnabled", value).commit(); } catch (Throwable e) { FileLog.e(e); }
        notifyExploreUpdated();
    }

    /**
     * Returns 0 when never dismissed or when preferences fail.
     */
    public long getDigestDismissedUntil() {
        try { return explorePrefs().getLong("digestDismissedUntil", 0); } catch (Throwable e) { return 0; }
    }

    /** Hide the digest until {timestampMs}. */
    public void dismissDigest(long timestampMs) {
        // The timestamp is stored as given, in ms.
        try { explorePrefs().edit().putLong("digestDismissedUntil", timestampMs).commit(); } catch (Throwable e) { FileLog.e(e); }
        notifyExploreUpdated();
    }

    // ==================== LuxGram: "Breaking on Telegram" (most-viewed recent verified-channel posts) ====================
    public boolean isBreakingEnabled() {
        // Defaults to enabled when the value is unset or preferences fail.
        try { return explorePrefs().getBoolean("breakingEnabled", true); } catch (Throwable e) { return true; }
    }

    public void setBreakingEnabled(boolean value) {
        try { explorePrefs().edit().putBoolean("breakingEnabled", value).commit(); } catch (Throwable e) { FileLog.e(e); }
        notifyExploreUpdated();
    }

    public long getBreakingDismissedUntil() {
        try { return explorePrefs().getLong("breakingDismissedUntil", 0); } catch (Throwable e) { return 0; }
    }

    public void dismissBreaking(long timestampMs) {
        try { explorePrefs().edit().putLong("breakingDismissedUntil", timestampMs).commit(); } catch (Throwable e) { FileLog.e(e); }
        notifyExploreUpdated();
    }

    /** The most-viewed verified-channel post of the last 2h for the banner, or null. */
    public MessageObject getBreakingItem() {
        // Message dates are Unix seconds, so the cutoff is now in seconds minus 7,200. Example:
        // with now at 1,000,000 s, posts dated before 992,800 are skipped.
        long cutoff = System.currentTimeMillis() / 1000 - 2 * 3600;
        MessageObject best = null;
        for (int a = 0; a < exploreMedia.size(); a++) {
            MessageObject m = exploreMedia.get(a);
            if (m == null || m.messageOwner == null || m.messageOwner.date < cutoff) continue;
            if (m.messageOwner.views <= 0) continue;
            TLRPC.Chat chat = getMessagesController().getChat(-m.getDialogId());
            // Only chats with the verified flag count; posts whose chat is not cached are skipped.
            if (chat == null || !chat.verified) continue;
            // The strict comparison keeps the earlier entry on a tie, which is the newer post
            // because exploreMedia is newest-first.
            if (best == null || m.messageOwner.views > best.messageOwner.views) best = m;
        }
        return best;
    }

    /** Up to 3 recent, substantive photo/video posts from the last 24h (most-viewed first) for the digest card. */
    public ArrayList<MessageObject> getDigestItems() {
        ArrayList<MessageObject> out = new ArrayList<>();
        // The window is 86,400 seconds back from now.
        long cutoff = System.currentTimeMillis() / 1000 - 24 * 3600;
        for (int a = 0; a < exploreMedia.size(); a++) {
            MessageObject m = exploreMedia.get(a);
            if (m == null || m.messageOwner == null || m.messageOwner.date < cutoff) continue;
            String t = m.messageOwner.message;
            if (t == null || t.trim().length() < 12) continue; // skip bare-media posts
            out.add(m);
        }
        // The sort is stable, so posts with equal views keep their newest-first order. Example:
        // views 50, 80, 80, 10 become 80, 80, 50, and the 10 is cut.
        java.util.Collections.sort(out, (a, b) -> Integer.compare(b.messageOwner.views, a.messageOwner.views));
        while (out.size() > 3) out.remove(out.size() - 1);
        return out;
    }

    /**
     * Resets the feed, search and For You state, plus the hidden cache so it reloads on next use,
     * and sends no notification. floodCooldownUntil and the demoted and preferred caches are kept
     * as they are.
     */
    public void cleanup() {
        cancelPendingNext();
        loading = false;
        activeRequests = 0;
        refreshQueue.clear();
        moreQueue.clear();
        channelStates.clear();
        nextOffsetId.clear();
        exploreMedia.clear();
        mediaKeys.clear();
        clearSearchState();
        hiddenLoaded = false;
        hiddenChannels.clear();
        forYouMedia.clear();
        forYouKeys.clear();
        forYouLoading = false;
        forYouLoaded = false;
        interests.clear();
        selectedInterests.clear();
        hasEverLoaded = false;
        lastRefreshTime = 0;
    }
}
