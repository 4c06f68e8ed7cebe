/*
 * The nested-lists test screen from the chat list's debug-only menu item: dragging the outer list
 * up pins the tabs and hands the rest to the tab's list; dragging back, the tab's list goes to its
 * top before the outer list moves.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class NestedRecyclerCoordinatorTest {

    /**
     * DEBUG_PRIVATE_VERSION is a static flag that the test switches on. Resetting it keeps the
     * debug menu entry out of later tests.
     */
    @After
    public void reset() {
        BuildVars.DEBUG_PRIVATE_VERSION = false;
    }

    /** A finger dragged down the screen from fromDp to toDp, held still before it lifts. */
    static void drag(View root, float fromDp, float toDp) {
        // Distances are given in dp and converted with AndroidUtilities.dp, so they match the 360
        // by 800 dp screen set by the Config qualifier. The finger moves down the horizontal
        // middle of the view.
        float x = root.getWidth() / 2f, from = AndroidUtilities.dp(fromDp), to = AndroidUtilities.dp(toDp);
        long down = SystemClock.uptimeMillis(), time = down;
        root.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, from, 0));
        // Forty moves 16 ms apart spread the distance evenly. For example, 700 to 100 dp goes in
        // steps of 15 dp.
        for (int i = 1; i <= 40; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, time += 16, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 40, 0));
        }
        // Holding still for 500 ms before lifting keeps the lift from starting a fling, so the
        // lists end where the drag left them.
        root.dispatchTouchEvent(MotionEvent.obtain(down, time += 500, MotionEvent.ACTION_MOVE, x, to, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, x, to, 0));
        Ui.settle();
    }

    static int firstShown(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void theDebugEntryOpensNestedListsThatHandTheScrollOver() {
        Ui.launch();
        // The chat list's first action bar item opens the overlay menu. Without the debug flag
        // that menu has Contacts but no nested lists entry.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        SimpleActionBarMenuOverlay menu = (SimpleActionBarMenuOverlay) Ui.openOverlayMenu(Ui.screen());
        assertNotNull(Ui.find(menu, "Contacts"));
        assertNull(Ui.find(menu, "Nested lists test"));
        menu.close(false);

        BuildVars.DEBUG_PRIVATE_VERSION = true;
        Ui.openMenu("Nested lists test");
        Ui.settle();
        // Each list is found through the text of one of its rows, which is a direct child of that
        // list. The coordinator is the outer list's parent.
        RecyclerView outer = (RecyclerView) Ui.find(Ui.screen(), "Outer item 0").getParent();
        RecyclerView inner = (RecyclerView) Ui.find(Ui.screen(), "Page 0, item 0").getParent();
        View coordinator = (View) outer.getParent(), tabs = (View) Ui.find(Ui.screen(), "Long").getParent();

        // Two upward drags of 600 dp each push the outer list up until the tabs stop at a 200 dp
        // translation. The rest of the distance scrolls the tab's list past item 3.
        drag(coordinator, 700, 100);
        drag(coordinator, 250, -350);
        assertEquals(AndroidUtilities.dp(200), tabs.getTranslationY(), 1);
        assertTrue(firstShown(inner) > 3);

        // A 300 dp drag down first scrolls the inner list back; it is not yet at its top, so the
        // tabs stay put.
        drag(coordinator, 300, 600);
        assertEquals(AndroidUtilities.dp(200), tabs.getTranslationY(), 1);
        assertTrue(firstShown(inner) > 0);
        // A longer 480 dp drag brings the inner list to item 0 and only then moves the outer list,
        // so the tabs drop past 300 dp.
        drag(coordinator, 300, 780);
        assertEquals(0, firstShown(inner));
        assertTrue(tabs.getTranslationY() > AndroidUtilities.dp(300));
    }
}
