/*
 * Checks that marking a contact as private from their profile removes them from the Contacts
 * dialog, while another contact stays listed and still opens their chat. The profile is reached by
 * opening the chat row and tapping its action bar. Both pushed fragments are then finished before
 * the list is opened again.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LuxGramPrivateContactsTest {

    static Dialog contacts() {
        LuxGramChatLockTest.menu("Contacts");
        // The caller gets the dialog the menu tap just showed, so no other dialog may open in
        // between.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void privateContactLeavesTheContactsList() {
        Ui.launch();
        Dialog list = contacts();
        assertNotNull(Ui.find(list.getWindow().getDecorView(), "Omid Karimi"));
        assertNotNull(Ui.find(list.getWindow().getDecorView(), "Lena Fischer"));
        list.dismiss();

        Ui.tapRow("Omid Karimi");
        LaunchActivity.getLastFragment().getActionBar().performClick();
        Ui.waitFor(() -> true);
        Ui.find(Ui.screen(), "Private contact").performClick();
        // Two finishes pop the profile and then the chat, which brings back the screen whose menu
        // holds Contacts.
        LaunchActivity.getLastFragment().finishFragment();
        LaunchActivity.getLastFragment().finishFragment();

        list = contacts();
        assertNull(Ui.find(list.getWindow().getDecorView(), "Omid Karimi"));
        Ui.tapInDialog("Lena Fischer");
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        assertEquals(1003L, ((ChatActivity) LaunchActivity.getLastFragment()).getDialogId());
    }
}
