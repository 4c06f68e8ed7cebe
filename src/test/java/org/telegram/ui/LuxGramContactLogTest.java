/*
 * Checks that contact changes made on the server are logged for account 0. After an edit to user
 * 1002 and one add and one remove for account 1001, the log screen shows each change. Tapping an
 * added contact opens that profile, and clearing the log from the menu starts it from empty.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramContactHistory;
import org.telegram.server.Server;
import org.telegram.ui.ActionBar.ActionBarMenu;

@RunWith(RobolectricTestRunner.class)
public class LuxGramContactLogTest {

    @Test
    public void contactChangesOnTheServerAreLogged() {
        Ui.launch();
        Ui.openMenu("Contact log");
        assertNotNull(Ui.find(Ui.screen(), "Changes of your contacts"));
        LaunchActivity.getLastFragment().finishFragment();

        Server.get().editUser(1002, "Omid", "K.", "omid_k", "15550009999");
        Server.get().editContact(1001, 1006, true);
        Server.get().editContact(1001, 1003, false);
        // Five entries are expected: the name, username and phone of user 1002, the added contact
        // 1006 and the removed contact 1003.
        Ui.waitFor(() -> LuxGramContactHistory.getLog(0).size() == 5);
        Ui.openMenu("Contact log");
        assertNotNull(Ui.find(Ui.screen(), "Omid Karimi → Omid K."));
        assertNotNull(Ui.find(Ui.screen(), "omidk → omid_k"));
        assertNotNull(Ui.find(Ui.screen(), "15550001002 → 15550009999"));
        assertNotNull(Ui.find(Ui.screen(), "Lena Fischer — removed"));
        Ui.tapRow("Nina Park — added");
        // The tapped row opens the profile of user 1006, passed as the "user_id" argument.
        assertEquals(1006L, LaunchActivity.getLastFragment().getArguments().getLong("user_id"));
        assertNotNull(Ui.find(Ui.screen(), "@ninapark"));
        LaunchActivity.getLastFragment().finishFragment();

        // This opens the action bar's first menu item, whose Clear log empties the list.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapButton("Clear log");
        assertNotNull(Ui.find(Ui.screen(), "Changes of your contacts"));
        Server.get().editUser(1002, null, "Karimi", null, null);
        // A single entry after the clear shows that logging goes on from an empty log.
        Ui.waitFor(() -> LuxGramContactHistory.getLog(0).size() == 1);
    }
}
