/*
 * Explore's long-press actions on a post and on a channel chip, as the server stand-in sees them,
 * and a leave the server refuses.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LuxGramExploreActionsTest {

    /** Sends a request as account 0 and waits for its answer. */
    static TLObject request(TLObject req) {
        TLObject[] answer = new TLObject[1];
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> answer[0] = response != null ? response : error);
        LuxGramExploreTest.run(() -> answer[0] != null);
        return answer[0];
    }

    static void longPressFirst() {
        LuxGramExploreTest.press(LuxGramExploreTest.cells().get(0), true);
    }

    @Test
    public void longPressActionsActOnTheServer() {
        LuxGramExploreTest.openExplore();
        longPressFirst();
        Ui.tapInDialog("Save to Saved Messages");
        LuxGramExploreTest.run(() -> "Saved to Saved Messages".equals(ShadowToast.getTextOfLatestToast()));
        TLRPC.TL_messages_getHistory history = new TLRPC.TL_messages_getHistory();
        history.peer = new TLRPC.TL_inputPeerSelf();
        assertEquals("Waves at dusk", ((TLRPC.messages_Messages) request(history)).messages.get(0).message);

        // Less of this: Daily Photos' posts go to the end of the feed.
        longPressFirst();
        Ui.tapInDialog("Less of this");
        assertEquals("You will see less of this channel", ShadowToast.getTextOfLatestToast());
        assertTrue(LuxGramExploreTest.media().get(0).getDialogId() != -3001);

        // Hide channel: City Frames' first post (now on top) leaves the feed with its chip.
        LuxGramExploreTest.tapChip("City Frames");
        longPressFirst();
        Ui.tapInDialog("Hide channel");
        LuxGramExploreTest.step();
        assertNull(Ui.find(Ui.screen(), "City Frames"));
        for (MessageObject message : LuxGramExploreTest.media()) {
            assertTrue(message.getDialogId() != -3102);
        }

        longPressFirst();
        Ui.tapInDialog("Open post");
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        LaunchActivity.getLastFragment().finishFragment();
        LuxGramExploreTest.step();

        // A channel chip's delete: the creator deletes Sara Sketches.
        ((View) Ui.find(Ui.screen(), "Sara Sketches").getParent()).performLongClick();
        Ui.tapInDialog("Delete or leave");
        LuxGramExploreTest.tapButton("Delete");
        LuxGramExploreTest.run(() -> "Left the channel".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MessagesController.getInstance(0).getChat(3103L) instanceof TLRPC.TL_channelForbidden);
        LuxGramExploreTest.run(() -> Ui.find(Ui.screen(), "Sara Sketches") == null);

        // Left on another device: the server refuses, and the app keeps the channel.
        TLRPC.TL_channels_leaveChannel leave = new TLRPC.TL_channels_leaveChannel();
        leave.channel = MessagesController.getInstance(0).getInputChannel(3101L);
        assertTrue(request(leave) instanceof TLRPC.Updates);
        ((View) Ui.find(Ui.screen(), "Mountain Lens").getParent()).performLongClick();
        Ui.tapInDialog("Delete or leave");
        LuxGramExploreTest.tapButton("Delete");
        LuxGramExploreTest.run(() -> "USER_NOT_PARTICIPANT".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(MessagesController.getInstance(0).dialogs_dict.get(-3101L));
        assertNotNull(Ui.find(Ui.screen(), "Mountain Lens"));
    }
}
