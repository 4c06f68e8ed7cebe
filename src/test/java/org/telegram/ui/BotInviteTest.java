/*
 * Robolectric tests of inviting users to a bot. The owner opens the bot's profile from a search,
 * invites one user and gets a success toast, then invites another who has already started the bot
 * and gets a different toast. For a bot the account does not own, the profile has no invite entry,
 * and BotInvite.open is refused with a toast naming the bot.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.bots.BotInvite;

@RunWith(RobolectricTestRunner.class)
public class BotInviteTest {

    @Test
    public void ownerInvitesFromTheBotsProfile() {
        Ui.launch();
        // Typing into the first text field searches for the bot.
        Ui.first(Ui.screen(), android.widget.EditText.class).setText("Shop");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Shop Bot") != null);
        Ui.tapRow("Shop Bot");
        // Tapping the chat's action bar opens the bot's profile, where the invite entry appears.
        LaunchActivity.getLastFragment().getActionBar().performClick();
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Invite to bot") != null);
        invite("Omid Karimi");
        Ui.waitFor(() -> "Omid Karimi can now start Shop Bot".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        invite("Lena Fischer");
        Ui.waitFor(() -> "Lena Fischer has already started Shop Bot".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aBotOfSomeoneElseOffersNoInviteAndIsRefused() {
        Ui.launch();
        // The bot user is built in memory and registered with putUser, so the profile can be
        // opened by its id 1005.
        TLRPC.TL_user bot = new TLRPC.TL_user();
        bot.id = 1005;
        bot.first_name = "Helper";
        bot.last_name = "Bot";
        bot.bot = true;
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("user_id", 1005);
        LaunchActivity.getLastFragment().getMessagesController().putUser(bot, false);
        LaunchActivity.getLastFragment().presentFragment(new ProfileActivity(args));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Helper Bot") != null);
        assertNull(Ui.find(Ui.screen(), "Invite to bot"));
        // Opening the invite directly, without the missing entry, must still end in refusal.
        BotInvite.open(LaunchActivity.getLastFragment(), 0, bot);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Only the owner of Helper Bot can invite users to it", ShadowToast.getTextOfLatestToast().toString());
    }

    private static void invite(String name) {
        Ui.find(Ui.screen(), "Invite to bot").performClick();
        Ui.waitFor(() -> true);
        Ui.tapInDialog(name);
        Ui.tapButton("Invite");
    }
}
