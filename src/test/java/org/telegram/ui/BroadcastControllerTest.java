/*
 * Drives the live-stream screen end to end: `openStream` searches the chat list for a channel,
 * opens its chat, and picks "Live stream" from the action-bar menu. The tests then advance the
 * main looper through `playUntil` until played parts or an error appear. One test checks that
 * parts show up in order from a point at or past part 120. The other checks that a channel without
 * a stream shows an error and no parts list.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BroadcastControllerTest {

    private static void openStream(String channel) {
        // Only the first word of the channel name goes into the search field, so "Mountain Lens"
        // is searched as "Mountain".
        Ui.first(Ui.screen(), android.widget.EditText.class).setText(channel.split(" ")[0]);
        Ui.waitFor(() -> Ui.find(Ui.screen(), channel) != null);
        Ui.tapRow(channel);
        // The first child of the chat's action-bar menu opens the menu that holds the "Live
        // stream" item.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), org.telegram.ui.ActionBar.ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Live stream");
        assertTrue(LaunchActivity.getLastFragment() instanceof LiveStreamActivity);
    }

    /** Waits (letting the player's retries come due) until the condition holds. */
    private static void playUntil(java.util.function.BooleanSupplier condition) {
        Ui.waitFor(() -> {
            // Each check first advances the main looper by 100 ms, so delayed work posted there,
            // such as the player's retries, runs before the condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void theLiveStreamPlaysItsPartsInOrderFromTheLiveEdge() {
        Ui.launch();
        openStream("Mountain Lens");
        playUntil(() -> Ui.first(Ui.screen(), ScrollView.class) != null
                && ((LinearLayout) Ui.first(Ui.screen(), ScrollView.class).getChildAt(0)).getChildCount() >= 2);
        LinearLayout parts = (LinearLayout) Ui.first(Ui.screen(), ScrollView.class).getChildAt(0);
        assertTrue(Ui.find(Ui.screen(), "Live") != null);
        // The earliest part shown is the last child and the part after it sits just above, so the
        // list grows toward its top.
        String first = ((TextView) parts.getChildAt(parts.getChildCount() - 1)).getText().toString();
        String second = ((TextView) parts.getChildAt(parts.getChildCount() - 2)).getText().toString();
        assertTrue(first, first.startsWith("ridge-cam \u00b7 second "));
        // "ridge-cam · second 123" splits on spaces into "ridge-cam", "·", "second", "123", so
        // index 3 is the part number.
        int at = Integer.parseInt(first.split(" ")[3]);
        assertTrue(at >= 120);
        // If the first part is "second 120", the one above it must read "second 121".
        assertEquals("second " + (at + 1), second.split(" \u00b7 ")[1]);
    }

    @Test
    public void aChannelWithoutAStreamCantBePlayed() {
        Ui.launch();
        openStream("City Frames");
        playUntil(() -> Ui.find(Ui.screen(), "This live stream can't be played") != null);
        // No part list is built when the stream can't be played.
        assertEquals(null, Ui.first(Ui.screen(), ScrollView.class));
    }
}
