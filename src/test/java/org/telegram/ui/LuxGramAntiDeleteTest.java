/*
 * Tests account 0's anti-delete feature in two ways: through the settings screen, and by calling
 * LuxGramAntiDelete directly, with account 1 as the remote sender. sendAndRevoke has account 1
 * send a text, waits until both accounts show it as the dialog's last message, then deletes it and
 * waits until account 0's last message changes. The engine state is per process and survives
 * between tests. Name order runs the revoked-message UI test before the direct
 * unattributed-deletion test.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LuxGramAntiDelete;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.util.ArrayList;

/** Runs in name order: the engines are per-process statics shared by both tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class LuxGramAntiDeleteTest {

    /** Account 1 sends Sara a message and deletes it for both; account 0 waits for the deletion. */
    private static void sendAndRevoke(String text) {
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of(text, 1001));
        // Waiting on both sides makes sure the message has been delivered and stored on account 1
        // before its id is read below.
        Ui.waitFor(() -> text.equals(MessagesController.getInstance(0).dialogMessage.get(1002L).messageText.toString())
                && text.equals(MessagesController.getInstance(1).dialogMessage.get(1001L).messageText.toString()));
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(MessagesController.getInstance(1).dialogMessage.get(1001L).getId());
        MessagesController.getInstance(1).deleteMessages(ids, 1001, true);
        // This wait ends only once account 0's last message in dialog 1002 no longer reads the
        // text, which is the sign that the deletion has reached account 0.
        Ui.waitFor(() -> !text.equals(MessagesController.getInstance(0).dialogMessage.get(1002L).messageText.toString()));
    }

    private static void openSettings() {
        // Clicks the first child of the first ActionBarMenu in the current fragment's action bar,
        // then chooses "Settings" in the dialog that opens.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
    }

    @Test
    public void revokedMessageStaysReadableInTheBagOnlyWhileSwitchedOn() {
        Ui.launch();
        openSettings();
        // The switch is turned on for the first revoke and clicked again before the second, so
        // only the first text should be kept.
        Ui.find(Ui.screen(), "Keep deleted messages").performClick();
        sendAndRevoke("the secret plan");
        Ui.find(Ui.screen(), "Keep deleted messages").performClick();
        sendAndRevoke("a second thought");

        // Closes the current fragment and opens settings again before the count row is read.
        LaunchActivity.getLastFragment().finishFragment();
        openSettings();
        Ui.find(Ui.screen(), "Deleted messages (1)").performClick();
        // The kept messages are listed in a dialog, so lookups go through that dialog's decor view
        // rather than the screen.
        android.view.View bag = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each kept entry shows the sender's display name along with its text.
        assertNotNull(Ui.find(bag, "Omid Karimi"));
        assertNotNull(Ui.find(bag, "the secret plan"));
        // The text revoked while the switch was off must not be in the list.
        assertNull(Ui.find(bag, "a second thought"));
        // Tapping a kept entry takes it out of the list, so the row's count falls from 1 to 0.
        Ui.tapInDialog("the secret plan");
        assertNotNull(Ui.find(Ui.screen(), "Deleted messages (0)"));
    }

    @Test
    public void unattributedDeletionSkipsChannelsAndClearEmptiesTheBag() {
        Ui.launch();
        // Drives account 0's engine directly, without the UI, after switching it on.
        LuxGramAntiDelete antiDelete = LuxGramAntiDelete.getInstance(0);
        antiDelete.setEnabled(true);
        ArrayList<MessageObject> batch = new ArrayList<>();
        // The two incoming messages share id 7: one is in the private chat with user 1003 and one
        // is in channel 3002, so a bare id matches both.
        batch.add(incoming(7, 1003, 0));
        batch.add(incoming(7, 1003, 3002));
        antiDelete.onNewMessages(batch);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(7);
        // A dialog id of 0 is a deletion with no chat attached. Only the private-chat copy is
        // saved (count 1, first bag field "1003"), which shows such a deletion skips channel
        // messages.
        antiDelete.onDeletedBatch(0, ids);
        assertEquals(1, antiDelete.getSavedCount());
        assertEquals("1003", antiDelete.getBag().get(0)[0]);
        // The same id, sent again with dialog -3002, now names the channel copy, and the count
        // rises to 2.
        antiDelete.onDeletedBatch(-3002, ids);
        assertEquals(2, antiDelete.getSavedCount());

        openSettings();
        Ui.find(Ui.screen(), "Deleted messages (2)").performClick();
        // "Clear all" empties the list: the row reads 0, and opening it again shows the empty-list
        // text.
        Ui.tapInDialog("Clear all");
        assertNotNull(Ui.find(Ui.screen(), "Deleted messages (0)"));
        Ui.find(Ui.screen(), "Deleted messages (0)").performClick();
        assertNotNull(Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No deleted messages kept"));
    }

    /** An incoming text from the user, in their private chat or (channelId) in a supergroup. */
    private static MessageObject incoming(int id, long from, long channelId) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.message = "text " + channelId;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = from;
        // A nonzero channelId gives a channel peer with no user, while zero gives a user peer
        // equal to the sender. The text embeds channelId, so the two copies can be told apart.
        message.peer_id = channelId != 0 ? new TLRPC.TL_peerChannel() : new TLRPC.TL_peerUser();
        message.peer_id.user_id = channelId != 0 ? 0 : from;
        message.peer_id.channel_id = channelId;
        // The MessageObject is built for account 0, the account whose engine consumes it.
        return new MessageObject(0, message, false, false);
    }
}
