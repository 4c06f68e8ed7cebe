/*
 * Checks the hashtag history screen. It starts empty and counts tags from sent messages, treating
 * different letter case as the same tag. A # inside a word is ignored. Tapping a tag opens a
 * search across chats, and a single tag can be removed or all of them cleared, which also empties
 * account 0's HashtagSearchController history.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.HashtagSearchController;
import org.telegram.ui.ActionBar.ActionBarMenu;

@RunWith(RobolectricTestRunner.class)
public class LuxGramHashtagsTest {

    @Test
    public void sentHashtagsAreCountedAndSearchAllChats() {
        Ui.launch();
        Ui.openMenu("Hashtags");
        assertNotNull(Ui.find(Ui.screen(), "Hashtags you send appear here"));
        LaunchActivity.getLastFragment().finishFragment();

        Ui.tapRow("Omid Karimi");
        Ui.send("Photos from the hike #Sunset #hike");
        // With #Sunset before it, this #sunset brings the lowercase tag to 2 while #hike stays at
        // 1; in a#b the # follows a letter and must not count.
        Ui.send("Again #sunset, no tag in a#b");
        LaunchActivity.getLastFragment().finishFragment();
        Ui.openMenu("Hashtags");
        assertNotNull(Ui.find(Ui.screen(), "used 2 times"));
        assertNotNull(Ui.find(Ui.screen(), "used 1 times"));
        assertNull(Ui.find(Ui.screen(), "#b"));

        Ui.tapRow("#sunset");
        // Tapping a tag opens a DialogsActivity search, whose results must hold the Mountain Lens
        // chat and the sent message but not the listed non-match.
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Mountain Lens") != null);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Again #sunset") != null);
        assertNull(Ui.find(Ui.screen(), "Lena Fischer"));
        Ui.tapRow("Mountain Lens");
        // Opening a result records the tag in account 0's search history.
        assertTrue(HashtagSearchController.getInstance(0).history.contains("#sunset"));
        LaunchActivity.getLastFragment().finishFragment();
        LaunchActivity.getLastFragment().finishFragment();

        Ui.longPressRow("#hike");
        Ui.tapButton("Remove hashtag");
        assertNull(Ui.find(Ui.screen(), "#hike"));
        // The first action bar menu item leads to the Clear hashtags confirmation, after which the
        // empty-state text returns.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapButton("Clear hashtags");
        assertNotNull(Ui.find(Ui.screen(), "Hashtags you send appear here"));
        assertTrue(HashtagSearchController.getInstance(0).history.isEmpty());
    }
}
