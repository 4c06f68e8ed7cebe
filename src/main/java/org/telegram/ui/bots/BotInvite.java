package org.telegram.ui.bots;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Gifts.GiftRecipientSheet;
import org.telegram.ui.LaunchActivity;

/**
 * Static helpers that decide whether a bot's owner can invite users to it, let them pick up to
 * MAX_USERS people, and report the server's answer as a bulletin.
 */
public class BotInvite {

    /**
     * Passed to the multi-select sheet as its selection limit, so a single request carries at most
     * this many users.
     */
    public static final int MAX_USERS = 10;

    /**
     * Returns true only for a non-null user that is a bot and has bot_can_edit set; any plain user
     * or null gives false.
     */
    public static boolean canInvite(TLRPC.User bot) {
        if (bot == null) return false;
        return bot.bot && bot.bot_can_edit;
    }

    public static void open(BaseFragment fragment, int currentAccount, TLRPC.User bot) {
        if (fragment == null || bot == null) return;

        final String botName = UserObject.getUserName(bot);
        // A bot the user cannot edit gets an error bulletin on the calling fragment with the bot's
        // name, and the picker never opens.
        if (!canInvite(bot)) {
            BulletinFactory.of(fragment)
                .createErrorBulletin(
                    AndroidUtilities.replaceTags(LocaleController.formatString(R.string.BotInviteErrorNotOwner, botName))
                ).show();
            return;
        }

        GiftRecipientSheet.openMultiSelect(
            fragment,
            LocaleController.getString(R.string.BotInviteToBot),
            null,
            LocaleController.getString(R.string.Invite),
            MAX_USERS,
            users -> {
                // Runs once the sheet's Invite action hands back the chosen users, which may be an
                // empty list that invite then ignores.
                invite(currentAccount, bot, users);
            }
        );
    }

    private static void invite(int currentAccount, TLRPC.User bot, ArrayList<TLRPC.User> users) {
        // With nothing selected no request is built or sent, so no bulletin appears either.
        if (users == null || users.isEmpty()) return;

        final MessagesController msgController = MessagesController.getInstance(currentAccount);

        final TLRPC.TL_messages_inviteUsersToBot req = new TLRPC.TL_messages_inviteUsersToBot();
        req.bot = msgController.getInputUser(bot);

        for (TLRPC.User user : users) {
            req.users.add(msgController.getInputUser(user));
        }

        final String botName = UserObject.getUserName(bot);
        ConnectionsManager.getInstance(currentAccount).sendRequest(
            req,
            (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                // The fragment is looked up when the reply arrives, since the one that opened the
                // picker may be gone; with none, the global bulletin is used.
                BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                BulletinFactory bulletinFactory =
                    lastFragment != null ?
                    BulletinFactory.of(lastFragment) :
                    BulletinFactory.global();

                // Only a TL_boolTrue counts as success. One invited user gives a message naming
                // that user and the bot; three users use the plural string with count 3.
                if (res instanceof TLRPC.TL_boolTrue) {
                    CharSequence text;
                    if (users.size() == 1) {
                        text = AndroidUtilities.replaceTags(LocaleController.formatString(R.string.BotInviteDone, UserObject.getUserName(users.get(0)), botName));
                    } else {
                        text = AndroidUtilities.replaceTags(LocaleController.formatPluralString("BotInviteDoneMany", users.size(), botName));
                    }
                    bulletinFactory.createUsersBulletin(users, text).show();
                } else if (err != null) {
                    if ("BOT_INVITE_ALREADY_STARTED".equals(err.text)) {
                        CharSequence text;
                        if (users.size() == 1) {
                            text = AndroidUtilities.replaceTags(LocaleController.formatString(R.string.BotInviteErrorAlreadyStarted, UserObject.getUserName(users.get(0)), botName));
                        } else {
                            text = AndroidUtilities.replaceTags(LocaleController.formatString(R.string.BotInviteErrorAlreadyStartedMany, botName));
                        }
                        bulletinFactory.createErrorBulletin(text).show();
                    } else if (err.text != null && !err.text.startsWith("BOT_INVITE_")) {
                        bulletinFactory.makeForError(err).show();
                    } else {
                        bulletinFactory.createErrorBulletin(
                            AndroidUtilities.replaceTags(LocaleController.formatString(R.string.BotInviteErrorFailed, botName))
                        ).show();
                    }
                } else {
                    bulletinFactory.createErrorBulletin(
                        AndroidUtilities.replaceTags(LocaleController.formatString(R.string.BotInviteErrorFailed, botName))
                    ).show();
                }
            })
        );
    }
}
