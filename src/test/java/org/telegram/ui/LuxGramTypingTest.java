/*
 * Checks typing status in both directions. omidDoes sends a messages.setTyping request from
 * account 1 with user 1001 (account 0) as the peer and settles, and account 0's chat subtitle must
 * then show the mode's own wording: plain text in gold mode, text with a started heart-dots
 * drawable in love mode. Account 0's typing is caught through account 1's userIsTyping
 * notifications, whose args carry the peer id and the action. The subtitle returns to its previous
 * text after 7 seconds of looper time.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.LuxGramHeartDotsDrawable;

import java.time.Duration;
import java.util.ArrayList;

/** The other user's typing under the chat's name, in the theme mode's words (hearts in love mode). */
@RunWith(RobolectricTestRunner.class)
public class LuxGramTypingTest {

    /** Omid (account 1) types in his chat with Sara. */
    static void omidTypes() {
        omidDoes(new TLRPC.TL_sendMessageTypingAction());
    }

    static void omidDoes(TLRPC.SendMessageAction action) {
        TLRPC.TL_messages_setTyping req = new TLRPC.TL_messages_setTyping();
        req.peer = new TLRPC.TL_inputPeerUser();
        req.peer.user_id = 1001;
        req.action = action;
        // The null callback ignores the request's result; settling lets the update reach account
        // 0's screen.
        ConnectionsManager.getInstance(1).sendRequest(req, null);
        Ui.settle();
    }

    static TextView subtitle() {
        // The open chat is the top fragment, and its action-bar subtitle carries the status.
        return LaunchActivity.getLastFragment().getActionBar().getSubtitleTextView();
    }

    @Test
    public void typingShowsInTheModesWordsAndTypingHereIsSent() {
        Ui.launch();
        ArrayList<Long> typingToOmid = new ArrayList<>();
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> typingToOmid.add((Long) args[0]), NotificationCenter.userIsTyping);
        Ui.tapRow("Omid Karimi");
        Ui.settle();
        // The status before any typing, which must come back once the typing display expires.
        String status = subtitle().getText().toString();
        // Typing into the input sends exactly one typing action, with args[0] = 1001 as the peer
        // on account 1's side.
        Ui.first(Ui.screen(), EditText.class).setText("On my way");
        Ui.settle();
        assertEquals(1, typingToOmid.size());
        assertEquals(1001L, (long) typingToOmid.get(0));

        omidTypes();
        assertEquals("Gilding...", subtitle().getText().toString());
        // Gold mode shows no left drawable next to the subtitle.
        assertNull(subtitle().getCompoundDrawables()[0]);
        // Advances the main looper 7 seconds so the typing status runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(status, subtitle().getText().toString());
        LaunchActivity.getLastFragment().finishFragment();

        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Love mode").performClick();
        Ui.settle();
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Omid Karimi");
        Ui.settle();
        omidTypes();
        assertEquals("Writing a love letter...", subtitle().getText().toString());
        assertTrue(subtitle().getCompoundDrawables()[0] instanceof LuxGramHeartDotsDrawable);
        assertTrue(((LuxGramHeartDotsDrawable) subtitle().getCompoundDrawables()[0]).isStarted());
    }

    @Test
    public void recordingAVoiceMessageShowsOnTheOtherSide() {
        Ui.launch();
        ArrayList<Object> toOmid = new ArrayList<>();
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> toOmid.add(args[1]), NotificationCenter.userIsTyping);
        Ui.tapRow("Omid Karimi");
        // The record button is found by its content description.
        Ui.described(Ui.screen(), "Record voice message").performClick();
        Ui.settle();
        assertTrue(toOmid.get(0) instanceof TLRPC.TL_sendMessageRecordAudioAction);
        // Told again while the recording goes on, so the status lasts as long as it does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Ui.settle();
        // After 5 more seconds a second record action has been sent, two in all.
        assertEquals(2, toOmid.size());

        omidDoes(new TLRPC.TL_sendMessageRecordAudioAction());
        assertEquals("Recording a golden message...", subtitle().getText().toString());
    }
}
