/*
 * Explore's For You: posts of channels not joined, "not interested", a join the server refuses,
 * and a join that moves the channel to Followed.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LuxGramExploreForYouTest {

    static void longPress(String caption) {
        for (org.telegram.ui.Cells.LuxGramExploreMediaCell cell : LuxGramExploreTest.cells()) {
            if (cell.getMessageObject().messageText.toString().equals(caption)) {
                LuxGramExploreTest.press(cell, true);
                return;
            }
        }
        throw new AssertionError("no post " + caption);
    }

    @Test
    public void forYouRanksUnjoinedChannelsAndJoinMovesToFollowed() {
        LuxGramExploreTest.openExplore();
        Ui.find(Ui.screen(), "For You").performClick();
        LuxGramExploreTest.run(() -> LuxGramExploreTest.media().size() == 5);
        ArrayList<MessageObject> shown = LuxGramExploreTest.media();
        // Posts of Ocean Watch and Street Food only (not joined), newest first; no endless spinner under them.
        assertEquals("Grill smoke and skewers", shown.get(0).messageText.toString());
        for (int i = 0; i < shown.size(); i++) {
            assertTrue(shown.get(i).getDialogId() == -3104 || shown.get(i).getDialogId() == -3105);
            assertTrue(i == 0 || shown.get(i - 1).messageOwner.date >= shown.get(i).messageOwner.date);
        }
        assertEquals(5, LuxGramExploreTest.list().getAdapter().getItemCount());

        longPress("Low tide rock pools");
        Ui.tapInDialog("Not interested");
        assertEquals(4, LuxGramExploreTest.media().size());

        // Joined elsewhere meanwhile: the server refuses and For You stays.
        TLRPC.TL_channels_joinChannel join = new TLRPC.TL_channels_joinChannel();
        join.channel = MessagesController.getInstance(0).getInputChannel(3105L);
        LuxGramExploreActionsTest.request(join);
        longPress("Grill smoke and skewers");
        Ui.tapInDialog("Join channel");
        LuxGramExploreTest.run(() -> "USER_ALREADY_PARTICIPANT".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, LuxGramExploreTest.media().size());

        longPress("Coral garden #sunset");
        Ui.tapInDialog("Join channel");
        LuxGramExploreTest.run(() -> "Joined".equals(ShadowToast.getTextOfLatestToast()));
        // Back in Followed (its chips show), with the channel's posts among the followed ones.
        LuxGramExploreTest.run(() -> Ui.find(Ui.screen(), "Ocean Watch") != null);
        LuxGramExploreTest.tapChip("Ocean Watch");
        LuxGramExploreTest.run(() -> LuxGramExploreTest.media().size() == 3);
        assertNotNull(MessagesController.getInstance(0).dialogs_dict.get(-3104L));
    }
}
