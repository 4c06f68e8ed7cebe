/*
 * Asks the user, at most once per cooldown window, to join a public channel, and joins it in the
 * app when they agree. maybeShow checks the activated account, the stored "joined" flag and the
 * "last_asked" timestamp. It records the new timestamp and then shows a dialog whose positive
 * button calls join. join chains two server requests: first it resolves the username, then it
 * joins the broadcast channel it finds. It sets "joined" on success or when the user is already a
 * member. Any failure to resolve, or any exception, falls back to opening the channel link. The
 * static dialogShowing flag stops a second prompt from stacking while one is open.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

/**
 * Suggests the official channel. At most once every 3 days we ask the user to join
 * {@link #CHANNEL_USERNAME}. The user can join in-app with one tap or defer; we never re-prompt
 * after joining. Best-effort only: when it cannot run it is a silent no-op so it never disturbs the app.
 */
public class LuxGramChannelPromo {

    /** The official public channel everyone is suggested to join. */
    public static final String CHANNEL_USERNAME = "SampleChannel";
    /**
     * Link opened by openChannelPreview when the in-app join cannot go ahead.
     */
    public static final String CHANNEL_URL = "https://t.me/" + CHANNEL_USERNAME;

    /** Minimum gap between prompts (also after a "later"). */
    private static final long ASK_COOLDOWN_MS = 3L * 24L * 60L * 60L * 1000L;

    /**
     * SharedPreferences file holding the "joined" boolean and the "last_asked" timestamp.
     */
    private static final String PREFS = "luxgram_promo";
    /**
     * Set true just before the dialog is built and cleared by either button or by the catch in
     * maybeShow. It is volatile because it is read in maybeShow and written from dialog callbacks.
     */
    private static volatile boolean dialogShowing;

    /** Resolve @channel and join it so the joined channel appears in the user's chat list. */
    private static void join(final BaseFragment fragment) {
        // The account is captured once, so both request callbacks and all cache updates target the
        // same account even if the selected account changes while requests are pending.
        final int account = fragment.getCurrentAccount();
        try {
            TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
            req.username = CHANNEL_USERNAME;
            // Each response is moved onto the UI thread before it touches the message cache,
            // preferences or toasts.
            ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                try {
                    TLRPC.Chat chat = null;
                    if (response instanceof TLRPC.TL_contacts_resolvedPeer) {
                        TLRPC.TL_contacts_resolvedPeer resolved = (TLRPC.TL_contacts_resolvedPeer) response;
                        // The resolved users and chats are stored in this account's cache before
                        // the join request is built from the chosen chat.
                        MessagesController.getInstance(account).putUsers(resolved.users, false);
                        MessagesController.getInstance(account).putChats(resolved.chats, false);
                        // pick the broadcast channel among the resolved chats
                        for (int i = 0; i < resolved.chats.size(); i++) {
                            TLRPC.Chat c = resolved.chats.get(i);
                            // Megagroups and nulls are skipped, and if several broadcast channels
                            // come back the last one wins. If none match, chat stays null and the
                            // link fallback runs instead.
                            if (c != null && ChatObject.isChannelAndNotMegaGroup(c)) {
                                chat = c;
                            }
                        }
                    }
                    if (chat != null) {
                        final TLRPC.Chat target = chat;
                        TLRPC.TL_channels_joinChannel join = new TLRPC.TL_channels_joinChannel();
                        join.channel = MessagesController.getInputChannel(target);
                        ConnectionsManager.getInstance(account).sendRequest(join, (joinResp, joinErr) -> AndroidUtilities.runOnUIThread(() -> {
                            try {
                                if (joinErr == null) {
                                    // Once set, maybeShow returns early on every later call, so
                                    // the prompt never reappears.
                                    prefs().edit().putBoolean("joined", true).apply();
                                    if (joinResp instanceof TLRPC.Updates) {
                                        // Applying the returned updates registers the join
                                        // locally, so the channel can appear in the chat list.
                                        MessagesController.getInstance(account).processUpdates((TLRPC.Updates) joinResp, false);
                                    }
                                    toast(fragment, R.string.LuxGramChannelPromoJoined);
                                } else if ("USER_ALREADY_PARTICIPANT".equals(joinErr.text)) {
                                    prefs().edit().putBoolean("joined", true).apply();
                                    toast(fragment, R.string.LuxGramChannelPromoJoined);
                                } else {
                                    // Other errors only show a toast. "joined" stays false, so the
                                    // prompt can come back after the cooldown.
                                    toast(fragment, R.string.LuxGramChannelPromoFail);
                                }
                            } catch (Throwable t) {
                                FileLog.e(t);
                            }
                        }), ConnectionsManager.RequestFlagFailOnServerErrors);
                    } else {
                        // Could not resolve the channel — fall back to opening the channel link.
                        openChannelPreview(fragment);
                    }
                } catch (Throwable t) {
                    FileLog.e(t);
                    // An exception while handling the resolve response also falls back to the
                    // channel link.
                    openChannelPreview(fragment);
                }
            }), ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Throwable t) {
            FileLog.e(t);
            openChannelPreview(fragment);
        }
    }

    private static void openChannelPreview(BaseFragment fragment) {
        try {
            // Errors from opening the link are only logged; there is no further fallback.
            Browser.openUrl(fragment.getParentActivity(), CHANNEL_URL);
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    private static void toast(BaseFragment fragment, int resId) {
        try {
            // Any failure to show the toast is swallowed.
            Toast.makeText(fragment.getParentActivity(), LocaleController.getString(resId),
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /**
     * Shows the join prompt if the user has not joined and the cooldown has elapsed.
     * State is kept in the {@code luxgram_promo} preferences.
     */
    public static void maybeShow(final Activity activity) {
        try {
            // This checks the globally selected account, not a fragment's account.
            if (dialogShowing || !UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) {
                return;
            }
            SharedPreferences prefs = prefs();
            if (prefs.getBoolean("joined", false)) {
                return; // already joined -> never prompt again
            }
            // For example, if last_asked was one day ago, 86,400,000 < 259,200,000, so the method
            // returns without prompting.
            if (System.currentTimeMillis() - prefs.getLong("last_asked", 0L) < ASK_COOLDOWN_MS) {
                return;
            }
            final BaseFragment fragment;
            // Only a LaunchActivity supplies a fragment to host the dialog; any other activity
            // leads to an early return.
            if (activity instanceof LaunchActivity) {
                fragment = LaunchActivity.getLastFragment();
            } else {
                fragment = null;
            }
            if (fragment == null || fragment.getParentActivity() == null) {
                return;
            }

            dialogShowing = true;
            // The timestamp is written before the dialog shows, so the cooldown starts no matter
            // how the dialog ends.
            prefs.edit().putLong("last_asked", System.currentTimeMillis()).apply();

            AlertDialog dialog = new AlertDialog(fragment.getParentActivity(), 0);
            dialog.setTitle(LocaleController.getString(R.string.LuxGramChannelPromoTitle));
            dialog.setMessage(LocaleController.getString(R.string.LuxGramChannelPromoText));

            dialog.setPositiveButton(LocaleController.getString(R.string.LuxGramChannelPromoJoin), (d, which) -> {
                dialogShowing = false;
                join(fragment);
            });
            dialog.setNegativeButton(LocaleController.getString(R.string.LuxGramChannelPromoLater), (d, which) -> {
                // "Later" only clears the flag; the cooldown was already recorded before the
                // dialog showed.
                dialogShowing = false;
            });
            // A back press or an outside tap closes it too
            dialog.setOnDismissListener(d -> dialogShowing = false);
            dialog.show();
        } catch (Throwable t) {
            // Clearing the flag here means an exception while building or showing the dialog does
            // not block future prompts.
            dialogShowing = false;
            FileLog.e(t);
        }
    }

    private static SharedPreferences prefs() {
        // Uses the application context, so it works without an activity.
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
