/*
 * Marks one message in a private chat and one in a channel as favourites through the message
 * long-press menu, then checks the Favourites screen. The screen shows a hint while empty. Tapping
 * an entry opens its own chat: dialog 1003 for the user and -3001 for the channel. A long press
 * and "Remove" deletes only that entry.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuxGramFavoritesTest {

    /**
     * Opens the chat from the chat list and waits until the message has loaded before
     * long-pressing it. Closing the chat afterwards returns to the chat list, so the next tapRow
     * or openMenu finds its target there.
     */
    private static void favourite(String chat, String message) {
        Ui.tapRow(chat);
        Ui.waitFor(() -> Ui.find(Ui.screen(), message) != null);
        Ui.longPressRow(message);
        Ui.tapInDialog("Favourite");
        LaunchActivity.getLastFragment().finishFragment();
    }

    @Test
    public void favouritesOpenTheirMessageAndAreRemovedByLongPress() {
        Ui.launch();
        Ui.openMenu("Favourites");
        assertNotNull(Ui.find(Ui.screen(), "Long-press a message"));
        LaunchActivity.getLastFragment().finishFragment();

        favourite("Lena Fischer", "Did you get the photos?");
        favourite("Daily Photos", "Sunrise over the lake");
        Ui.openMenu("Favourites");
        assertNotNull(Ui.find(Ui.screen(), "Daily Photos"));
        Ui.tapRow("Sunrise over the lake");
        ChatActivity chat = (ChatActivity) LaunchActivity.getLastFragment();
        // Channel dialog ids are negative, so -3001 is the channel entry and the positive 1003
        // below is the private chat.
        assertEquals(-3001L, chat.getDialogId());
        chat.finishFragment();
        Ui.tapRow("Did you get the photos?");
        assertEquals(1003L, ((ChatActivity) LaunchActivity.getLastFragment()).getDialogId());
        LaunchActivity.getLastFragment().finishFragment();

        Ui.longPressRow("Sunrise over the lake");
        Ui.tapButton("Remove");
        assertNull(Ui.find(Ui.screen(), "Sunrise over the lake"));
        assertNotNull(Ui.find(Ui.screen(), "Did you get the photos?"));
    }
}
