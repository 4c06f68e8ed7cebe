/*
 * Checks how `ChatMessageCell` draws audio messages in Claire Martin's chat. `draw` records what a
 * cell paints through a recording `Canvas`: text strings, and each circle as a radius, x and
 * colour list. The test compares those records with durations, titles, the unread dot and the play
 * button's position, which it computes from the list width.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageAudioTest {

    /** What the cell draws: its texts, and its circles as radius, x and colour. */
    private static ArrayList<Object> draw(ChatMessageCell cell) {
        ArrayList<Object> drawn = new ArrayList<>();
        // The `Canvas` subclass records draw calls; the overridden methods don't pass them on to
        // the bitmap.
        cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Radius and x are cut to ints so they can be compared with `dp` values, which are
                // ints.
                drawn.add(java.util.Arrays.asList((int) radius, (int) cx, paint.getColor()));
            }
        });
        return drawn;
    }

    @Test
    public void voiceAndMusicMessagesAreAudioBubbles() {
        Ui.launch();
        // Scrolls the chat list far down so Claire Martin's row is laid out before it is tapped.
        Ui.first(Ui.screen(), androidx.recyclerview.widget.RecyclerView.class).scrollBy(0, 100000);
        Ui.waitFor(() -> true);
        Ui.tapRow("Claire Martin");
        ViewGroup list = (ViewGroup) Ui.row("Tu peux m'appeler ?").getParent();
        // The voice message must be the list's first child and the music file the second.
        ChatMessageCell voice = (ChatMessageCell) list.getChildAt(0), music = (ChatMessageCell) list.getChildAt(1);
        // The bubble is the narrower of (width - 50dp) and 270dp. At density 3 with a 1080 px
        // list, that is min(930, 810) = 810 px.
        int width = list.getWidth(), bubble = Math.min(width - dp(50), dp(270));

        // An incoming voice message: its duration and, not played yet, the unread dot.
        ArrayList<Object> drawn = draw(voice);
        assertEquals(dp(70), voice.getHeight());
        assertTrue(drawn.contains("0:05"));
        // The unread dot is a 3dp circle in the incoming voice seek-bar fill colour.
        assertTrue(drawn.toString(), drawn.stream().anyMatch(o -> o instanceof java.util.List && ((java.util.List<?>) o).get(0).equals(dp(3))
                && ((java.util.List<?>) o).get(2).equals(Theme.getColor(Theme.key_chat_inVoiceSeekbarFill))));

        // A sent music file: title, performer and duration, its play button at the bubble's left.
        drawn = draw(music);
        assertEquals(dp(82), music.getHeight());
        assertTrue(drawn.toString(), drawn.contains("Clair de lune") && drawn.contains("Claude Debussy") && drawn.contains("5:00"));
        // With the sent bubble ending at the right edge, its left is (width - bubble). For 1080 px
        // at density 3, the 22dp button's centre is 1080 - 810 + 108 = 378 px.
        assertTrue(drawn.toString(), drawn.contains(java.util.Arrays.asList(dp(22), width - bubble + dp(36), Theme.getColor(Theme.key_chat_outVoiceSeekbarFill))));

        // A message without an audio attribute stays a text bubble.
        assertNotNull(Ui.find(list, "Tu peux m'appeler ?"));
    }
}
