/*
 * Tests the chat menu's AI summary against a local AI service that is started once with key
 * "key-1". setting types a value into a settings row's dialog. summary opens a chat, picks "AI
 * summary" and returns the text of the result dialog. One test checks summaries and Copy; the
 * other checks refusals: no key, an HTTP endpoint, a blank model and a wrong key.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LuxGramAIConfig;
import org.telegram.server.AiChatService;
import org.telegram.server.DeviceKeyStore;
import org.telegram.ui.ActionBar.ActionBarMenu;

@RunWith(RobolectricTestRunner.class)
public class LuxGramChatSummaryTest {

    @BeforeClass
    public static void services() throws Exception {
        DeviceKeyStore.install();
        // The service accepts "key-1". The second test sets "key-2" and gets HTTP 401.
        AiChatService.start("ai.test", "key-1");
    }

    static void menu(String item) {
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog(item);
    }

    /** Types the value into the settings row's dialog and confirms it. */
    static void setting(String row, String value) {
        Ui.find(Ui.screen(), row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Ui.first(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        Ui.tapInDialog("OK");
    }

    /** Asks for the chat's summary and returns the text of the dialog that shows it. */
    static String summary(String chat) {
        Ui.tapRow(chat);
        // The dialog that was latest before the request is kept, so the wait ends only on a new
        // dialog titled "Chat summary".
        Dialog before = ShadowDialog.getLatestDialog();
        menu("AI summary");
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != before && Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Chat summary") != null);
        // The view found for "•" holds the summary lines. Without it, the view found for "failed"
        // holds the error text, so either outcome returns a string.
        String text = Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "•") != null
                ? Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "•").getText().toString()
                : Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "failed").getText().toString();
        return text;
    }

    @Test
    public void chatMenuSummarizesTheChatWithTheConfiguredService() {
        Ui.launch();
        menu("Settings");
        setting("AI endpoint", "https://ai.test/v1/chat/completions");
        setting("AI API key", "key-1");
        LaunchActivity.getLastFragment().finishFragment();

        // There is one bullet per sender, with a message count and the last message, in the order
        // shown. The same text must reach the clipboard through Copy.
        assertEquals("• Omid: 1 message, last: Hi Sara, are we still on for tomorrow?\n• من: 1 message, last: Yes, see you at ten.", summary("Omid Karimi"));
        Ui.tapInDialog("Copy");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("• Omid: 1 message, last: Hi Sara, are we still on for tomorrow?\n• من: 1 message, last: Yes, see you at ten.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        LaunchActivity.getLastFragment().finishFragment();

        // Lena's chat has only her message, so there is one bullet.
        assertEquals("• Lena: 1 message, last: Did you get the photos?", summary("Lena Fischer"));
    }

    @Test
    public void missingKeyPlainHttpBlankModelAndWrongKeyAreRefused() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        menu("AI summary");
        // With no key set, a toast refuses the request.
        assertEquals("Set an AI API key in Settings first", ShadowToast.getTextOfLatestToast());
        LaunchActivity.getLastFragment().finishFragment();

        menu("Settings");
        setting("AI endpoint", "http://ai.test/v1/chat/completions");
        // Both rejected values show a toast and are not saved: the endpoint and model stay at
        // their defaults.
        assertEquals("AI endpoint must use HTTPS", ShadowToast.getTextOfLatestToast());
        setting("AI model", "  ");
        assertEquals("AI model is required", ShadowToast.getTextOfLatestToast());
        assertEquals(LuxGramAIConfig.DEFAULT_ENDPOINT, LuxGramAIConfig.getEndpoint());
        assertEquals(LuxGramAIConfig.DEFAULT_MODEL, LuxGramAIConfig.getModel());

        setting("AI endpoint", "https://ai.test/v1/chat/completions");
        setting("AI API key", "key-2");
        LaunchActivity.getLastFragment().finishFragment();
        // Key "key-2" is saved, but the service rejects it, and the failure text carries the HTTP
        // status 401.
        assertEquals("The AI request failed (HTTP 401)", summary("Omid Karimi"));
    }
}
