/*
 * Checks that the feature health screen counts active features and shows a card for each. The
 * baseline is read from the screen, so the test does not depend on how many features are on by
 * default. Turning on the auto-reply secretary and auto-forward together raises the count by one;
 * adding the first forward rule raises it again.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramAutoForward;
import org.telegram.messenger.LuxGramSecretary;
import org.telegram.messenger.SharedConfig;

@RunWith(RobolectricTestRunner.class)
public class LuxGramHealthTest {

    /**
     * Closes and reopens the screen so the cards are rebuilt, then parses the leading number of
     * the features active text.
     */
    private static int reopenAndCountActive() {
        LaunchActivity.getLastFragment().finishFragment();
        Ui.openMenu("Feature health");
        return Integer.parseInt(Ui.find(Ui.screen(), "features active").getText().toString().split(" ")[0]);
    }

    @Test
    public void cardsFollowTheFeaturesState() {
        Ui.launch();
        Ui.openMenu("Feature health");
        int active = Integer.parseInt(Ui.find(Ui.screen(), "features active").getText().toString().split(" ")[0]);
        assertNotNull(Ui.find(Ui.screen(), "Auto-reply is off"));
        assertNotNull(Ui.find(Ui.screen(), "No key saved"));

        LuxGramSecretary.getInstance(0).setEnabled(true);
        SharedConfig.toggleLuxGramAutoForward();
        // Switching on two features adds only one, and the auto-forward card reads On, but no
        // rules yet until a rule exists.
        org.junit.Assert.assertEquals(active + 1, reopenAndCountActive());
        // The secretary card shows unused quotas of 10 replies an hour and 40 a day.
        assertNotNull(Ui.find(Ui.screen(), "Replies this hour 0/10, today 0/40"));
        assertNotNull(Ui.find(Ui.screen(), "On, but no rules yet"));

        LuxGramAutoForward.addRule(0, 1002, 1003, false);
        org.junit.Assert.assertEquals(active + 2, reopenAndCountActive());
        assertNotNull(Ui.find(Ui.screen(), "1 rules"));
    }
}
