/*
 * Exercises the quick replies screen reached from the quick-chat widget: adding, editing and
 * deleting replies, refusing blank text, and putting a saved reply into a chat's input field.
 * widgetButton simulates a widget tap, starts LaunchActivity with the intent it produced and waits
 * for dialogs to load. fill works on whichever dialog was shown last, so it must follow the tap
 * that opens that dialog. The last test checks the widget's Saved Messages and open-app buttons.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LuxGramQuickChatWidget;
import org.telegram.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class LuxGramQuickRepliesTest {

    /** Fills the reply dialog on screen and taps the button. */
    static void fill(String title, String text, String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText titleField = Ui.first(dialog.getWindow().getDecorView(), EditText.class);
        titleField.setText(title);
        ((EditText) ((android.view.ViewGroup) titleField.getParent()).getChildAt(1)).setText(text);
        Ui.tapInDialog(button);
    }

    /** Taps the widget's button and starts the app with what it asks for. */
    static void widgetButton(int id) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        // createWidgets returns the ids of the new instances, and only one is requested.
        int widget = widgets.createWidgets(LuxGramQuickChatWidget.class, R.layout.luxgram_widget_quickchat, 1)[0];
        widgets.getViewFor(widget).findViewById(id).performClick();
        Ui.waitFor(() -> true);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Starts a fresh LaunchActivity with the intent the widget click produced.
        Robolectric.buildActivity(LaunchActivity.class, started).setup();
        // Waits until a fragment is shown and its dialogs have loaded, so later steps can find
        // chat rows.
        Ui.waitFor(() -> LaunchActivity.getLastFragment() != null && LaunchActivity.getLastFragment().getMessagesController().dialogsLoaded);
    }

    @Test
    public void repliesAreKeptOnTheirScreenAndPutIntoTheChatField() {
        widgetButton(R.id.luxgram_qw_replies);
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramQuickRepliesActivity);
        assertNotNull(Ui.find(Ui.screen(), "No quick replies yet"));

        Ui.find(Ui.screen(), "Add a quick reply").performClick();
        fill("Greeting", "Hello there!", "OK");
        Ui.find(Ui.screen(), "Add a quick reply").performClick();
        fill("", "On my way, I will be there in about an hour or so", "OK");
        assertNotNull(Ui.find(Ui.screen(), "On my way, I will be there in about an h\nOn my way"));
        Ui.find(Ui.screen(), "Add a quick reply").performClick();
        // A single space counts as no text: a toast appears and no row titled Empty is added.
        fill("Empty", " ", "OK");
        assertEquals("A quick reply needs a text", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.find(Ui.screen(), "Empty"));

        Ui.find(Ui.screen(), "Greeting").performClick();
        // An empty title in the edit keeps the title Greeting and replaces only the text.
        fill("", "Hello again!", "OK");
        assertNotNull(Ui.find(Ui.screen(), "Greeting\nHello again!"));
        Ui.find(Ui.screen(), "On my way").performClick();
        // Tapping a row opens its dialog, which offers Delete.
        Ui.tapInDialog("Delete");
        assertNull(Ui.find(Ui.screen(), "On my way"));

        LaunchActivity.getLastFragment().finishFragment();
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Omid Karimi") != null);
        Ui.tapRow("Omid Karimi");
        // The quick replies button of the chat input is found by its description. Choosing
        // Greeting puts the edited text into the chat's first EditText.
        Ui.described(Ui.screen(), "Quick replies").performClick();
        Ui.tapInDialog("Greeting");
        assertEquals("Hello again!", Ui.first(Ui.screen(), EditText.class).getText().toString());
    }

    @Test
    public void anEditWithoutTextKeepsTheReplyAsSaved() {
        widgetButton(R.id.luxgram_qw_replies);
        Ui.find(Ui.screen(), "Add a quick reply").performClick();
        fill("Greeting", "Hello there!", "OK");
        Ui.find(Ui.screen(), "Greeting").performClick();
        // A blank text in an edit is refused as a whole: the new title is not kept either.
        fill("Welcome back", " ", "OK");
        assertEquals("A quick reply needs a text", ShadowToast.getTextOfLatestToast());
        assertNotNull(Ui.find(Ui.screen(), "Greeting\nHello there!"));
        assertNull(Ui.find(Ui.screen(), "Welcome back"));
    }

    @Test
    public void widgetOpensSavedMessagesAndTheApp() {
        widgetButton(R.id.luxgram_qw_saved);
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        // Saved Messages opens as dialog 1001 in this data.
        assertEquals(1001, ((ChatActivity) LaunchActivity.getLastFragment()).getDialogId());
        assertNotNull(Ui.find(LaunchActivity.getLastFragment().getActionBar(), "Saved Messages"));
        widgetButton(R.id.luxgram_qw_open);
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
    }
}
