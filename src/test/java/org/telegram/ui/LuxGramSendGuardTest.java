/*
 * Checks that stickers and GIFs picked from a chat's input are sent only after a confirmation
 * dialog, unless the Confirm GIFs switch is off. Whether something was sent is read from the last
 * message of dialog 1002 on account 0, compared by identity with the one taken before the pick.
 * choose waits for a new dialog before tapping an item. exact picks buttons by their full text.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.ActionBarMenu;

@RunWith(RobolectricTestRunner.class)
public class LuxGramSendGuardTest {

    static MessageObject last() {
        // Dialog 1002 is the chat the tests open from the list.
        return MessagesController.getInstance(0).dialogMessage.get(1002L);
    }

    /** Opens the stickers and GIFs list of the chat's input and taps the item. */
    static void choose(String item) {
        Dialog before = ShadowDialog.getLatestDialog();
        Ui.described(Ui.screen(), "Stickers and GIFs").performClick();
        // Compares with the dialog shown before, so the tap below lands in the stickers list and
        // not in an older dialog.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Ui.tapInDialog(item);
    }

    /** The dialog's view whose text is exactly the text. */
    static TextView exact(View view, String text) {
        // Depth-first: the view itself first, then each child in order. Returns the first full
        // match, or null when there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = exact(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void stickersAndGifsAreSentOnlyWhenConfirmed() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        MessageObject before = last();

        choose("Sticker \uD83D\uDE00");
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Ui.find(confirm, "Send this sticker?\nsticker.webp"));
        // A full-text match is needed because "Send" also appears inside the title text.
        exact(confirm, "Send").performClick();
        Ui.waitFor(() -> last() != before);
        assertTrue(last().isSticker());
        Ui.waitFor(() -> Ui.find(Ui.screen(), "\uD83D\uDE00") != null);

        MessageObject sticker = last();
        choose("GIF dancing_cat.gif");
        confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Ui.find(confirm, "Send this GIF?"));
        exact(confirm, "Cancel").performClick();
        Ui.settle();
        // After Cancel, the last message must still be the very same sticker object.
        assertSame(sticker, last());
    }

    @Test
    public void gifsGoWithoutAskingOnceTheirSwitchIsOff() {
        Ui.launch();
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
        ((Switch) Ui.find(Ui.screen(), "Confirm GIFs")).performClick();
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Omid Karimi");
        MessageObject before = last();
        choose("GIF fireworks.gif");
        Ui.waitFor(() -> last() != before);
        assertTrue(last().isGif());
        // The sent document keeps the chosen file name.
        assertEquals("fireworks.gif", org.telegram.messenger.FileLoader.getDocumentFileName(last().messageOwner.media.document));
    }
}
