/*
 * Checks the members bar in group chats. The bar is absent until the settings switch sets
 * SharedConfig.luxgramMembersBar. Once on, it lists members, and tapping one opens a profile. A
 * long press hides the bar for that chat, and one chat gets no bar at all. openChat finds chats
 * through the search field, and barWith advances the main looper because members show up only
 * after a delayed read.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LuxGramMembersBarTest {

    private static void openChat(String title) {
        // Types the first four letters of the title to filter the list, waits for the full title
        // to appear, then opens it.
        Ui.first(Ui.screen(), EditText.class).setText(title.substring(0, 4));
        Ui.waitFor(() -> Ui.find(Ui.screen(), title) != null);
        Ui.tapRow(title);
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
    }

    /** The bar of the open chat once it shows the member (the clock runs on for the delayed read). */
    private static LuxGramMembersBar barWith(String member) {
        // Gives up after 10 seconds of real time; each loop runs 200 ms of simulated looper time
        // so delayed posts can fire.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            LuxGramMembersBar bar = Ui.first(Ui.screen(), LuxGramMembersBar.class);
            if (bar != null && Ui.find(bar, member) != null) {
                return bar;
            }
            // Fails with the member's name once the deadline has passed; until then the loop
            // retries.
            assertTrue("no " + member + " in the bar", System.currentTimeMillis() < end);
        }
    }

    private static void back() {
        LaunchActivity.getLastFragment().finishFragment();
        Ui.settle();
    }

    @Test
    public void barShowsGroupMembersOpensProfilesAndHides() {
        Ui.launch();
        openChat("Family");
        Ui.settle();
        // With the setting off, no bar is created in the Family chat.
        assertNull(Ui.first(Ui.screen(), LuxGramMembersBar.class));
        back();

        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
        Ui.find(Ui.screen(), "Members bar in groups").performClick();
        assertTrue(SharedConfig.luxgramMembersBar);
        back();

        openChat("Family");
        LuxGramMembersBar bar = barWith("Lena Fischer");
        // Tapping the view that holds a member's name opens a ProfileActivity, confirmed by the
        // member's username appearing.
        assertNotNull(Ui.find(bar, "Omid Karimi"));
        ((View) Ui.find(bar, "Omid Karimi").getParent()).performClick();
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "@omidk") != null);
        back();
        // Two steps back, first from the profile and then from the chat.
        back();

        openChat("Book Club");
        bar = barWith("Lena Fischer");
        assertNotNull(Ui.find(bar, "Omid Karimi"));
        // A long press hides the bar at once, and reopening the same chat does not create it
        // again.
        bar.performLongClick();
        assertEquals(View.GONE, bar.getVisibility());
        back();
        openChat("Book Club");
        Ui.settle();
        assertNull(Ui.first(Ui.screen(), LuxGramMembersBar.class));
        back();

        // Daily Photos gets no bar even with the setting on.
        openChat("Daily Photos");
        Ui.settle();
        assertNull(Ui.first(Ui.screen(), LuxGramMembersBar.class));
    }
}
