/*
 * Tests the secretary auto-reply and its quick settings tile. In the first test, account 1 sends
 * messages to account 0, and every incoming message of account 1 is collected as dialogId:text. No
 * reply comes before a reply text is set. After that, one trimmed reply comes per cooldown and a
 * group message gets none, and a reopened settings screen shows the counts. The second test clicks
 * the tile and checks that the secretary's state flips and the tools widget's state word follows.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LuxGramSecretary;
import org.telegram.messenger.LuxGramSecretaryTile;
import org.telegram.messenger.LuxGramToolsWidget;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.util.ArrayList;

/** Runs in name order: the secretary's engine is a per-process static shared by both tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class LuxGramSecretaryTest {

    @SuppressWarnings("unchecked")
    @Test
    public void answersPrivateMessagesOncePerCooldownWithTheSetText() {
        Ui.launch();
        ArrayList<String> replies = new ArrayList<>();
        // args[1] holds the list of new messages for account 1. Its incoming ones are the replies
        // account 0 sends back.
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> {
            for (MessageObject message : (ArrayList<MessageObject>) args[1]) {
                // Outgoing messages are skipped, so the test's own sends are not counted.
                if (!message.isOut()) {
                    replies.add(message.getDialogId() + ":" + message.messageText);
                }
            }
        }, NotificationCenter.didReceiveNewMessages);
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
        Ui.find(Ui.screen(), "Secretary (auto-reply)").performClick();
        // Sent with the secretary opened but no reply text set yet, so no reply is expected.
        send(1001, "are you there?");
        assertEquals(0, replies.size());

        Ui.find(Ui.screen(), "Reply text").performClick();
        // The spaces around the text are trimmed in the reply, as the expected list shows.
        Ui.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("  Away until Monday ");
        Ui.tapInDialog("OK");
        send(1001, "hello?");
        Ui.waitFor(() -> replies.size() == 1);
        send(1001, "hello again?");
        // The second private message falls within the cooldown, and the group chat (negative id)
        // gets no answer, so exactly one reply remains.
        send(-2001, "dinner, everyone?");
        assertEquals("[1001:Away until Monday]", replies.toString());

        // The counts and the account-safety rows of a freshly opened settings screen.
        LaunchActivity.getLastFragment().finishFragment();
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
        // Both counts read 1 because only one reply was sent.
        assertNotNull(Ui.find(Ui.screen(), "Replies: 1 this hour, 1 today"));
        assertNotNull(Ui.find(Ui.screen(), "Auto-replies on: 1 this hour, 1 today"));
        assertNotNull(Ui.find(Ui.screen(), "No leaked credentials in use"));
    }

    @Test
    public void quickSettingsTileTogglesSecretaryAndRedrawsToolsWidget() {
        Ui.launch();
        AppWidgetManager manager = AppWidgetManager.getInstance(ApplicationLoader.applicationContext);
        int widget = shadowOf(manager).createWidget(LuxGramToolsWidget.class, R.layout.luxgram_widget_tools);
        // The state is read first, because it is shared and the earlier test may have changed it.
        boolean before = LuxGramSecretary.getInstance(0).isEnabled();
        Robolectric.setupService(LuxGramSecretaryTile.class).onClick();
        assertEquals(!before, LuxGramSecretary.getInstance(0).isEnabled());
        TextView state = shadowOf(manager).getViewFor(widget).findViewById(R.id.luxgram_tw_state);
        // The second whitespace-separated word of the state text must name the new state: on when
        // it was off before.
        assertEquals(before ? "off" : "on", state.getText().toString().split("\\s+")[1]);
    }

    /** Account 1 sends a text; then the apps settle, replies included. */
    private static void send(long dialogId, String text) {
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of(text, dialogId));
        // The first settle delivers the message, and the second lets any auto-reply it triggered
        // arrive.
        Ui.settle();
        Ui.settle();
    }
}
