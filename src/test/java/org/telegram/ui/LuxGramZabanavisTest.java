/*
 * Checks text styling in three ways. A style picked from a chat's menu changes what is sent, and
 * so does an automatic style set in settings. A styled copy of a received message is put on the
 * clipboard. The helper menu opens the action bar's first menu item and taps an entry, and pick
 * taps a style's row in the style dialog. sent sends text, waits until the dialog's last message
 * id changes, then returns the stored message.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

@RunWith(RobolectricTestRunner.class)
public class LuxGramZabanavisTest {

    static void menu(String item) {
        // The first child of the action bar menu is the item that opens this list of options.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog(item);
    }

    /** Taps the style's row in the style dialog on screen. */
    static void pick(String style) {
        View name = Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), style);
        ((View) name.getParent().getParent()).performClick();
        Ui.waitFor(() -> true);
    }

    /** Sends the text in the open chat and returns the message as the server stored it. */
    static TLRPC.Message sent(long dialogId, String text) {
        // The last message id before sending lets the wait below tell when the new message is
        // stored. It requires the dialog to already have a message.
        int before = MessagesController.getInstance(0).dialogMessage.get(dialogId).getId();
        Ui.send(text);
        Ui.waitFor(() -> MessagesController.getInstance(0).dialogMessage.get(dialogId).getId() != before);
        return MessagesController.getInstance(0).dialogMessage.get(dialogId).messageOwner;
    }

    @Test
    public void pickedStyleStylesTheChatsTexts() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        menu("Text style");
        pick("Bold");
        // Bold leaves the text as typed and adds one bold entity covering it: length 5 for hello.
        TLRPC.Message bold = sent(1002, "hello");
        assertEquals("hello", bold.message);
        assertTrue(bold.entities.get(0) instanceof TLRPC.TL_messageEntityBold);
        assertEquals(5, bold.entities.get(0).length);

        menu("Text style");
        pick("Sparkles");
        // The expected text has no doubled spaces, so the input's own leading and trailing spaces
        // do not add to the spacing around the style's marks.
        assertEquals("\u2726 hi there \u2726", sent(1002, " hi there ").message);
    }

    @Test
    public void autoStyleFromSettingsStylesOutgoingTextButNotLinks() {
        Ui.launch();
        menu("Settings");
        // The row's label names the current automatic style, and it changes once another style is
        // picked.
        Ui.find(Ui.screen(), "Auto text style: Normal").performClick();
        pick("Blossoms");
        assertNotNull(Ui.find(Ui.screen(), "Auto text style: Blossoms"));
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Lena Fischer");
        assertEquals("\u273f good night \u273f", sent(1003, "good night").message);
        // With the automatic style on, text containing a link is sent unchanged.
        assertEquals("see http://example.org/a", sent(1003, "see http://example.org/a").message);
    }

    @Test
    public void copyStyledPutsTheStyledTextOnTheClipboard() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "see you at ten") != null);
        // Long-pressing the received message opens its menu. The copied text is the whole message
        // wrapped in the picked style's marks.
        Ui.longPressRow("see you at ten");
        Ui.tapInDialog("Copy styled");
        pick("Sparkles");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("\u2726 Yes, see you at ten. \u2726", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
