/*
 * Explore's search field: @name, t.me link, hashtag, a channel name (global results), and the
 * toasts for an unknown name and for a user's name.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LuxGramExploreSearchTest {

    @Test
    public void searchByNameLinkAndHashtag() {
        LuxGramExploreTest.openExplore();
        LuxGramExploreTest.search("@cityframes");
        LuxGramExploreTest.run(() -> LuxGramExploreTest.media().size() == 4);
        assertNotNull(Ui.find(Ui.screen(), "Results for @cityframes"));

        LuxGramExploreTest.search("https://t.me/mountainlens");
        LuxGramExploreTest.run(() -> Ui.find(Ui.screen(), "Results for @mountainlens") != null);
        assertEquals(36, LuxGramExploreTest.list().getAdapter().getItemCount() - 2);

        // Hashtags: posts of the followed channels only (Ocean Watch has one too, but is not followed).
        LuxGramExploreTest.search("#sunset");
        LuxGramExploreTest.run(() -> Ui.find(Ui.screen(), "Results for #sunset") != null && !LuxGramExploreTest.media().isEmpty());
        assertEquals(13, LuxGramExploreTest.list().getAdapter().getItemCount() - 2);
        for (MessageObject message : LuxGramExploreTest.media()) {
            assertTrue(message.messageText.toString().contains("#sunset"));
        }

        // Plain text also finds channels by name: the global results chips open the channel.
        LuxGramExploreTest.search("ocean");
        LuxGramExploreTest.run(() -> Ui.find(Ui.screen(), "Ocean Watch") != null);
        ((View) Ui.find(Ui.screen(), "Ocean Watch").getParent()).performClick();
        LuxGramExploreTest.step();
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        assertEquals(3104, LaunchActivity.getLastFragment().getArguments().getLong("chat_id"));
        LaunchActivity.getLastFragment().finishFragment();

        LuxGramExploreTest.search("@nobody_here");
        assertEquals("No one has this username", ShadowToast.getTextOfLatestToast());
        LuxGramExploreTest.search("@lenaf");
        assertEquals("This username is not a channel", ShadowToast.getTextOfLatestToast());
    }
}
