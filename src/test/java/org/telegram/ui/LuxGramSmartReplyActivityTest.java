/*
 * Drives the smart-reply settings screen through its UI under Robolectric, then checks in a
 * private chat that the changed settings change what the commands answer. Helpers find a row by
 * its label and climb to its nearest clickable ancestor, fill a dialog's text fields in
 * depth-first order, and read a dialog's last message as account 1 sees it. The weather service is
 * started with its city list before launch, because the city dialog only stores a city the service
 * knows. The test waits for the stored city before it leaves the screen.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LuxGramSmartReply;
import org.telegram.messenger.LuxGramWeather;
import org.telegram.messenger.MessagesController;
import org.telegram.server.WeatherService;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LuxGramSmartReplyActivityTest {

    /**
     * Reads from account 1, so a check on dialog 1001 sees what account 0 sent into that chat,
     * command answers included.
     */
    private static String last(long dialogId) {
        return MessagesController.getInstance(1).dialogMessage.get(dialogId).messageOwner.message;
    }

    /** Taps the settings row that shows the label. */
    private static void tapRow(String label) {
        View view = Ui.find(Ui.screen(), label);
        // The label is usually a TextView nested inside the row, so the loop walks up parents
        // until it reaches the view that carries the row's click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Ui.waitFor(() -> true);
    }

    /** Fills the text fields of the dialog on screen, in order. */
    private static void fill(Dialog dialog, String... texts) {
        ArrayList<EditText> edits = new ArrayList<>();
        // The walk is depth-first from the decor view, so texts[i] goes to the i-th EditText in
        // layout order. Passing more texts than there are fields throws IndexOutOfBoundsException.
        collect(dialog.getWindow().getDecorView(), edits);
        for (int i = 0; i < texts.length; i++) {
            edits.get(i).setText(texts[i]);
        }
    }

    /**
     * This is a pre-order walk: an EditText is added and not searched further, and any other
     * ViewGroup has all its children visited.
     */
    private static void collect(View view, ArrayList<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void settingsChangeWhatTheCommandsDo() throws Exception {
        WeatherService.start(new JSONObject("{\"cities\": [{\"name\": \"Tabriz\", \"latitude\": 38.08, \"longitude\": 46.2919,"
                + " \"current\": {\"temperature_2m\": 3.1, \"weather_code\": 71}, \"today\": {\"max\": 5, \"min\": -4}}]}"));
        Ui.launch();
        Ui.openMenu("Smart reply");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramSmartReplyActivity);
        // Neither the raw text "LuxGramSmart" nor an error message may show on the freshly opened
        // screen.
        assertNull(Ui.find(Ui.screen(), "LuxGramSmart"));
        assertNull(Ui.find(Ui.screen(), "Something went wrong"));

        tapRow("Commands in private chats");
        assertTrue(LuxGramSmartReply.getInstance(0).isPvEnabled());
        tapRow("Time");
        // This sets the new trigger. Later the test sends "What  Time", with other letter case and
        // a double space, and still expects the time answer, so matching ignores both.
        fill(ShadowDialog.getLatestDialog(), "what time");
        Ui.tapButton("Save");
        // A reply command has a row in both cards: renaming or switching it in one shows in both.
        tapRow("Make a sticker");
        fill(ShadowDialog.getLatestDialog(), "stick it");
        Ui.tapButton("Save");
        ArrayList<View> stickerRows = new ArrayList<>();
        Ui.screen().findViewsWithText(stickerRows, "Make a sticker", View.FIND_VIEWS_WITH_TEXT);
        // Turns the sticker command off through the first of its rows. The loop then requires
        // every row with that label to show the new trigger and an unchecked switch.
        Ui.first((View) stickerRows.get(0).getParent().getParent(), org.telegram.ui.Components.Switch.class).performClick();
        for (View label : stickerRows) {
            View row = (View) label.getParent().getParent();
            assertTrue(Ui.find(row, "stick it") != null);
            assertFalse(Ui.first(row, org.telegram.ui.Components.Switch.class).isChecked());
        }
        // The label's grandparent is the row that holds its switch.
        View idRow = (View) Ui.find(Ui.screen(), "My ID").getParent().getParent();
        Ui.first(idRow, org.telegram.ui.Components.Switch.class).performClick();
        assertFalse(LuxGramSmartReply.getInstance(0).isOn("id"));
        tapRow("Add a command");
        // The second field is the reply template: {name} and {id} are filled in from the sender,
        // as the check on the "hi bot" answer further down shows.
        fill(ShadowDialog.getLatestDialog(), "hi bot", "Hi {name}, your id is {id}");
        Ui.tapButton("Save");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "hi bot") != null);
        tapRow("Weather city");
        fill(ShadowAlertDialog.getLatestDialog(), "Tabriz");
        // The city dialog is an AlertDialog whose positive button applies the change. The city is
        // stored asynchronously, so the stored value and the row text are each awaited.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> "Tabriz".equals(LuxGramWeather.getCity()));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Weather city\nTabriz") != null);

        // Closing settings returns to the chat list, whose search field open() types into.
        LaunchActivity.getLastFragment().finishFragment();
        LuxGramSmartReplyGroupTest.open("Omid Karimi");
        Ui.send("What  Time");
        Ui.waitFor(() -> last(1001).startsWith("🕐 ساعت: "));
        Ui.send("hi bot");
        Ui.waitFor(() -> "Hi Sara, your id is 1001".equals(last(1001)));
        // With the id command switched off above, its trigger goes out as an ordinary message.
        Ui.send("ایدی");
        Ui.waitFor(() -> "ایدی".equals(last(1001)));
        Ui.send("آب و هوا");
        Ui.waitFor(() -> last(1001).startsWith("☀️ آب و هوای Tabriz"));
    }
}
