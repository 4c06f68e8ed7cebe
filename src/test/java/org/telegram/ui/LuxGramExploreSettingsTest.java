/*
 * The media viewer from an Explore post (vertical swipes mark posts seen) and each row of Explore's
 * settings screen as Explore shows it afterwards.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LuxGramExploreSettingsTest {

    static ArrayList<String> captions() {
        ArrayList<String> captions = new ArrayList<>();
        for (MessageObject message : LuxGramExploreTest.media()) {
            captions.add(message.messageText.toString());
        }
        return captions;
    }

    /** Taps Explore's gear, next to the filter pills. */
    static void openSettings() {
        View pills = (View) Ui.find(Ui.screen(), "Videos").getParent();
        ((ViewGroup) pills.getParent()).getChildAt(1).performClick();
        LuxGramExploreTest.step();
    }

    /** Taps the settings row whose title is the text (a toggle row's title sits one level deeper). */
    static void row(String text, boolean toggle) {
        View title = LuxGramExploreTest.exact(Ui.screen(), text);
        ((View) (toggle ? title.getParent().getParent() : title.getParent())).performClick();
        LuxGramExploreTest.step();
    }

    @Test
    public void viewerMarksSeenAndEverySettingsRowChangesExplore() {
        LuxGramExploreTest.openExplore();
        LuxGramExploreTest.press(LuxGramExploreTest.cells().get(0), false);
        Dialog viewer = ShadowDialog.getLatestDialog();
        View root = viewer.getWindow().getDecorView();
        assertNotNull(Ui.find(root, "1 / 38"));
        assertNotNull(Ui.find(root, "Waves at dusk"));
        View media = ((ViewGroup) Ui.find(root, "1 / 38").getParent()).getChildAt(0);
        long time = SystemClock.uptimeMillis();
        media.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 600, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        assertNotNull(Ui.find(root, "2 / 38"));
        assertNotNull(Ui.find(root, "Sunrise over the lake"));
        media.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_DOWN, 100, 300, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 100, 600, 0));
        assertNotNull(Ui.find(root, "1 / 38"));
        viewer.dismiss();
        // Both posts were seen: hide-seen (on by default) takes them out of the grid.
        LuxGramExploreTest.run(() -> !captions().contains("Waves at dusk"));
        assertTrue(!captions().contains("Sunrise over the lake"));

        ((View) Ui.find(Ui.screen(), "City Frames").getParent()).performLongClick();
        Ui.tapInDialog("Hide channel");
        openSettings();
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramExploreSettingsActivity);
        row("Hide seen posts", true);
        Ui.find(Ui.screen(), "Restore").performClick();
        assertNotNull(Ui.find(Ui.screen(), "No hidden channels"));
        row("Videos", false);
        row("Today's digest", true);
        row("Breaking", true);
        row("4", false);
        LaunchActivity.getLastFragment().finishFragment();
        LuxGramExploreTest.run(() -> Ui.find(Ui.screen(), "City Frames") != null);

        // Back in Explore: the chip is back, the Videos pill is on, the headers are gone.
        assertEquals(0xFF141005, Ui.find(Ui.screen(), "Videos").getCurrentTextColor());
        LuxGramExploreTest.run(() -> captions().contains("Waves at dusk"));
        for (MessageObject message : LuxGramExploreTest.media()) {
            assertTrue(message.isVideo());
        }
        assertNull(Ui.find(Ui.screen(), "Breaking"));
        assertNull(Ui.find(Ui.screen(), "Today's digest"));

        // Columns apply when Explore opens again.
        LaunchActivity.getLastFragment().finishFragment();
        LuxGramExploreTest.fromMenu();
        assertEquals(4, ((GridLayoutManager) LuxGramExploreTest.list().getLayoutManager()).getSpanCount());

        // Hiding seen posts again, then clearing what was seen: the posts stay.
        openSettings();
        row("Hide seen posts", true);
        row("Clear seen history", false);
        assertEquals("Seen history cleared", ShadowToast.getTextOfLatestToast());
        LaunchActivity.getLastFragment().finishFragment();
        LuxGramExploreTest.run(() -> captions().contains("Waves at dusk"));
    }
}
