/*
 * Checks the invite guard. Another account adds account 0 to a group, and the guard reacts to who
 * sent the invite. An inviter who is in account 0's contacts is let through. A non-contact's
 * invite is counted and toasted, and while leaving is on, account 0 leaves the group. After
 * leaving is switched off, the count still rises but the group is kept.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LuxGramInviteGuard;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LuxGramInviteGuardTest {

    /** Sara (account 0) has Omid (account 1) as a contact, but not Lena (account 2). */
    @BeforeClass
    public static void world() throws Exception {
        File world = File.createTempFile("world", ".json");
        // Account 0 is user 1001 and has only 1002 as a contact; group 2002 is created by 1002 and
        // group 2003 by 1003, so only the 2003 invites come from a non-contact.
        Files.write(world.toPath(), ("{\"accounts\":[1001,1002,1003],\"users\":[{\"id\":1001,\"first_name\":\"Sara\"},"
                + "{\"id\":1002,\"first_name\":\"Omid\"},{\"id\":1003,\"first_name\":\"Lena\"}],\"contacts\":{\"1001\":[1002]},"
                + "\"chats\":[{\"id\":2002,\"title\":\"Trip\",\"creator\":1002},{\"id\":2003,\"title\":\"Deals\",\"creator\":1003}]}").getBytes());
        System.setProperty("world", world.getPath());
    }

    /** The inviter's account adds Sara to its group. */
    private static void addSara(int account, long chatId) {
        // Builds addChatUser for user 1001 and sends it from the inviting account, passing the
        // returned Updates to that account's MessagesController.
        TLRPC.TL_messages_addChatUser req = new TLRPC.TL_messages_addChatUser();
        req.chat_id = chatId;
        req.user_id = new TLRPC.TL_inputUser();
        req.user_id.user_id = 1001;
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> MessagesController.getInstance(account).processUpdates((TLRPC.Updates) response, false));
        // Returns once account 0 knows the chat, meaning the invite has reached the invited side.
        Ui.waitFor(() -> MessagesController.getInstance(0).getChat(chatId) != null);
    }

    @Test
    public void inviteFromNonContactIsCountedAndLeftAsSwitched() {
        Ui.launch();
        // First menu item, then Settings, then the Invite guard entry; the declined counter starts
        // at 0.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
        Ui.find(Ui.screen(), "Invite guard").performClick();
        assertNotNull(Ui.find(Ui.screen(), "Invites declined: 0"));

        // Account 1 belongs to a contact, so the group stays joined and nothing is counted.
        addSara(1, 2002);
        Ui.settle();
        assertFalse(MessagesController.getInstance(0).getChat(2002L).left);
        assertEquals(0, LuxGramInviteGuard.getInstance(0).getDeclinedCount());

        addSara(2, 2003);
        // Account 2 is not a contact: account 0 leaves group 2003, the count becomes 1, and a
        // toast gives the reason.
        Ui.waitFor(() -> MessagesController.getInstance(0).getChat(2003L).left);
        assertEquals(1, LuxGramInviteGuard.getInstance(0).getDeclinedCount());
        assertEquals("You were added to a group by someone who is not in your contacts", ShadowToast.getTextOfLatestToast());

        // Clicking Leave such groups turns leaving off; a repeat invite from account 2 still
        // counts, giving 2, but the group is kept.
        Ui.find(Ui.screen(), "Leave such groups").performClick();
        addSara(2, 2003);
        Ui.settle();
        assertFalse(MessagesController.getInstance(0).getChat(2003L).left);
        assertEquals(2, LuxGramInviteGuard.getInstance(0).getDeclinedCount());
    }
}
