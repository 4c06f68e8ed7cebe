/*
 * Checks that the "Ambient particles in chats" switch adds visible drawing to an open chat. In
 * love mode, it counts the non-transparent pixels the chat's list draws without particles, then
 * again with the switch on. It expects more than 100 extra pixels. drawnPixels and openChat are
 * also used by the particles test.
 */
package org.telegram.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.Components.RecyclerListView;

/** The theme modes' particles over a chat, switched on the settings screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LuxGramChatEffectsTest {

    /** Pixels the chat's list draws (messages and particles), after a second for particles to fade in. */
    static int drawnPixels() throws Exception {
        View list = Ui.first(Ui.screen(), RecyclerListView.class);
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // 60 frames 20 ms apart span about 1.2 s. Each frame erases the bitmap first, so only the
        // last frame is counted.
        for (int i = 0; i < 60; i++) {
            bitmap.eraseColor(0);
            list.draw(new Canvas(bitmap));
            Thread.sleep(20);
        }
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Shifting right by 24 leaves the alpha byte, so any pixel that is not fully
                // transparent counts.
                count += (bitmap.getPixel(x, y) >>> 24) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    static void openChat() {
        // This closes the current screen first, so the caller must be on a screen stacked above
        // the dialog list.
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Omid Karimi");
        Ui.settle();
    }

    @Test
    public void ambientHeartsShowInTheChat() throws Exception {
        Ui.launch();
        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Love mode").performClick();
        Ui.settle();
        openChat();
        int plain = drawnPixels();
        LaunchActivity.getLastFragment().finishFragment();

        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Ambient particles in chats").performClick();
        openChat();
        int hearts = drawnPixels();
        // The failure message carries both counts. The 100-pixel margin keeps small differences
        // between the two draws from passing.
        assertTrue(plain + " " + hearts, hearts > plain + 100);
    }
}
