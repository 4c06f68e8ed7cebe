/*
 * Robolectric tests of AI compose in a chat. The button rewrites the typed text by the style
 * picked for that chat, and a server error is shown as a single toast. The proofread style is kept
 * in local preferences while other styles are stored on the server, and Off clears both.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MediaDataController;
import org.telegram.tgnet.tl.TL_aicompose;

@RunWith(RobolectricTestRunner.class)
public class AiAlwaysTest {

    /**
     * A long press on the AI compose button opens the list of styles; the choice applies to the
     * open chat.
     */
    private static void pick(String setting) {
        Ui.described(Ui.screen(), "AI compose").performLongClick();
        Ui.tapInDialog(setting);
    }

    /** Types the text, taps the AI button and waits for the field to change. */
    private static String compose(String text) {
        EditText field = Ui.first(Ui.screen(), EditText.class);
        field.setText(text);
        Ui.described(Ui.screen(), "AI compose").performClick();
        // The wait also ends on a toast, so an error that leaves the text unchanged does not stall
        // it.
        Ui.waitFor(() -> !field.getText().toString().equals(text) || ShadowToast.shownToastCount() > 0);
        return field.getText().toString();
    }

    @Test
    public void composeRewritesTheTextByTheChatsSettingAndShowsTheServerErrorOnce() {
        Ui.launch();
        Ui.tapRow("Lena Fischer");
        pick("Proofread");
        assertEquals("Hi, I don't know the answer.", compose("hi,   i dont know teh answer"));
        pick("Formal");
        assertEquals("Hello, I am here. Thank you.", compose("hey, I'm here! thanks."));

        // Whitespace-only text leaves the field as it is; the server's MESSAGE_EMPTY error must
        // show as exactly one toast.
        compose("   ");
        // Settling lets any second toast appear before the count is checked.
        Ui.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("MESSAGE_EMPTY", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proofreadStaysOnTheDeviceAndOtherStylesGoToTheServer() {
        Ui.launch();
        Ui.tapRow("Lena Fischer");
        // The key checked below joins account 0 and chat 1003, the ones used in the other calls.
        android.content.SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("anim_ai_always", Context.MODE_PRIVATE);
        pick("Translate to German");
        // A translate style is kept by the server-side controller with target "de" and leaves
        // nothing in the preferences.
        TL_aicompose.inputAiComposeStyle style = MediaDataController.getInstance(0).getAiChatStyle(1003);
        assertEquals("de", style.to_lang);
        assertFalse(prefs.contains("0_1003"));
        Object[] stored = new Object[1];
        // Reads the styles back from the server to show the choice was stored there as well.
        org.telegram.tgnet.ConnectionsManager.getInstance(0).sendRequest(new TL_aicompose.TL_messages_getAiChatStyles(), (response, error) -> stored[0] = response);
        Ui.waitFor(() -> stored[0] != null);
        assertEquals("de", ((TL_aicompose.TL_messages_aiChatStyles) stored[0]).styles.get(1003L).to_lang);
        assertNotEquals("hello good friend", compose("hello good friend"));

        // Proofread removes the server-side style and writes the local entry instead.
        pick("Proofread");
        assertNull(MediaDataController.getInstance(0).getAiChatStyle(1003));
        assertTrue(prefs.contains("0_1003"));

        // Off removes the local entry and leaves AiAlways with nothing for the chat.
        pick("Off");
        assertFalse(prefs.contains("0_1003"));
        assertNull(org.telegram.ui.Components.AiAlways.get(0, 1003));
    }
}
