/*
 * Explore from the chat list's menu: the Followed feed (newest first, paging on scroll), the
 * channel, hidden and topic chips and the media pills. Also the helpers the other Explore tests use.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.Cells.LuxGramExploreMediaCell;
import org.telegram.ui.Components.RecyclerListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Besides its own test, the class holds static helpers the other Explore tests call. They drive
 * the main looper by hand and read the grid's laid-out cells.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LuxGramExploreTest {

    /** Opens Explore from the chat list's menu and lets the channel scan finish. */
    static void openExplore() {
        // Waits for more than six media cells, then runs eight more steps of about 500 ms each so
        // the spaced channel scan can finish.
        Ui.launch();
        fromMenu();
        run(() -> cells().size() > 6);
        steps(8);
    }

    static void fromMenu() {
        // The first child of the chat list's action bar menu opens the menu dialog, where
        // "Explore" is tapped.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Explore");
    }

    /** Runs the main looper with the clock moving (the scan spaces its requests) until the condition holds. */
    static void run(BooleanSupplier condition) {
        // The condition is checked before each step, so a condition that already holds costs no
        // step. After 200 steps, about 100 s of looper time, the assertion fails with "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void steps(int count) {
        for (int i = 0; i < count; i++) {
            step();
        }
    }

    static void step() {
        // idleFor runs the tasks due within the next 500 ms of looper time. The short real sleep
        // gives other threads time to post their results, and the final idle runs what they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignore) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerListView list() {
        return Ui.first(Ui.screen(), RecyclerListView.class);
    }

    static ArrayList<LuxGramExploreMediaCell> cells() {
        ArrayList<LuxGramExploreMediaCell> cells = new ArrayList<>();
        RecyclerListView list = list();
        // Only children of the list that are laid out count, so cells scrolled off screen are
        // missing. A screen without a list gives an empty result, which keeps run's conditions
        // waiting instead of failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof LuxGramExploreMediaCell) {
                cells.add((LuxGramExploreMediaCell) list.getChildAt(i));
            }
        }
        return cells;
    }

    static ArrayList<MessageObject> media() {
        ArrayList<MessageObject> media = new ArrayList<>();
        for (LuxGramExploreMediaCell cell : cells()) {
            media.add(cell.getMessageObject());
        }
        return media;
    }

    static void tapChip(String title) {
        ((View) Ui.find(Ui.screen(), title).getParent()).performClick();
        step();
    }

    static void press(View view, boolean hold) {
        View parent = (View) view.getParent();
        // The centre is taken in the parent's coordinates, and both events go to the parent, so
        // its own touch routing picks the child.
        float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Holding moves the looper clock one second between down and up, past the long-press
            // timeout, so a long press fires; without hold the events make a plain tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    /** Taps a media filter pill. */
    static void pill(String text) {
        // The search is limited to the row that holds the Videos pill, so "All" matches the pill
        // and not the "All" channel chip.
        Ui.find((View) Ui.find(Ui.screen(), "Videos").getParent(), text).performClick();
        step();
    }

    /** The view showing exactly this text. */
    static View exact(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches text that contains the string, ignoring case, so the loop
        // keeps only the view whose text is equal. Each match is cast to TextView.
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((android.widget.TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Taps the button with exactly this text in the dialog on screen. */
    static void tapButton(String text) {
        exact(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        step();
    }

    static void search(String text) {
        EditText field = Ui.first(Ui.screen(), EditText.class);
        field.setText(text);
        // Sending IME_ACTION_SEARCH runs the search the way the keyboard's search key would. Four
        // steps then give the results time to load.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        steps(4);
    }

    @Test
    public void followedFeedIsNewestFirstPagesOnScrollAndChipsAndPillsFilter() {
        openExplore();
        ArrayList<MessageObject> shown = media();
        // The first post must be the newest; equal dates between neighbours still pass the
        // ordering check.
        assertEquals("Waves at dusk", shown.get(0).messageText.toString());
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).messageOwner.date >= shown.get(i).messageOwner.date);
        }
        // 2 header rows (breaking, digest), 2 + 30 + 4 + 2 posts, and the footer: Mountain Lens has more.
        assertEquals(41, list().getAdapter().getItemCount());
        // Scrolling far down reaches the footer, which loads the next page; the count rising from
        // 41 to 46 shows five more items.
        list().scrollBy(0, 100000);
        run(() -> list().getAdapter().getItemCount() == 46);

        // The City Frames chip limits the grid to that channel's four posts, all of them from
        // dialog -3102.
        tapChip("City Frames");
        assertEquals(4, media().size());
        for (MessageObject message : media()) {
            assertEquals(-3102, message.getDialogId());
        }
        tapChip("All");
        pill("Videos");
        for (MessageObject message : media()) {
            assertTrue(message.isVideo());
        }
        pill("Photos");
        for (MessageObject message : media()) {
            assertTrue(message.isPhoto());
        }
        pill("All");

        ((View) Ui.find(Ui.screen(), "City Frames").getParent()).performLongClick();
        Ui.tapInDialog("Hide channel");
        assertEquals("Hidden from Explore", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.find(Ui.screen(), "City Frames"));
        tapChip("Hidden");
        Ui.tapInDialog("City Frames");
        run(() -> Ui.find(Ui.screen(), "City Frames") != null);
        assertNull(Ui.find(Ui.screen(), "Hidden"));

        // A topic chip searches its tag; no followed post has it.
        ((View) Ui.find(Ui.screen(), "#").getParent().getParent()).performClick();
        run(() -> Ui.find(Ui.screen(), "No posts found") != null);
        assertNotNull(Ui.find(Ui.screen(), "Results for"));
    }
}
