/*
 * Explore's For You with the feed's interest categories: the served ones show as chips, and the
 * chosen ones pick the channels For You comes from.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.MessageObject;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class LuxGramExploreInterestsTest {

    /**
     * exact compares the whole text, so only a view reading exactly this title counts. It throws
     * an AssertionError instead of returning null when no such view exists.
     */
    static View chip(String title) {
        return LuxGramExploreTest.exact(Ui.screen(), title);
    }

    @Test
    public void forYouShowsTheServedInterestsAndTheChosenOnesPickItsChannels() {
        LuxGramExploreTest.openExplore();
        Ui.find(Ui.screen(), "For You").performClick();
        // The interests row can arrive separately from the posts, so the wait covers both; with
        // nothing chosen, For You shows all five posts.
        LuxGramExploreTest.run(() -> LuxGramExploreTest.media().size() == 5 && Ui.find(Ui.screen(), "Your interests") != null);
        assertFalse(chip("Nature").isSelected() || chip("Food").isSelected());

        // A press without hold is a tap: down and up 50 ms apart. Choosing Food alone narrows For
        // You to the two posts of channel -3105.
        LuxGramExploreTest.press(chip("Food"), false);
        LuxGramExploreTest.run(() -> LuxGramExploreTest.media().size() == 2);
        for (MessageObject post : LuxGramExploreTest.media()) {
            assertEquals(-3105, post.getDialogId());
        }
        assertTrue(chip("Food").isSelected());
        assertFalse(chip("Nature").isSelected());

        // Choices add up: with Nature also chosen, the feed widens back to all five posts, and
        // both chips stay selected.
        LuxGramExploreTest.press(chip("Nature"), false);
        LuxGramExploreTest.run(() -> LuxGramExploreTest.media().size() == 5);
        assertTrue(chip("Nature").isSelected() && chip("Food").isSelected());
    }
}
