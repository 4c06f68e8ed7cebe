/*
 * Tests a decoy PIN on the chat-lock gate. Entering it closes the gate, leaves the dialog list on
 * top, and shows a dialog of fake chats that can open a chat and go back, until the activity
 * pauses. A decoy PIN that has been cleared is treated as a wrong PIN. The helpers come from the
 * chat-lock test.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LuxGramDecoyTest {

    static void setDecoyPin(String pin) {
        LuxGramChatLockTest.menu("Settings");
        Ui.find(Ui.screen(), "Decoy PIN").performClick();
        LuxGramChatLockTest.answer(pin, "OK");
        LaunchActivity.getLastFragment().finishFragment();
    }

    static void back(Dialog dialog) {
        // A down and an up event together make one full back press in the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void decoyPinAtTheGateShowsFakeChatsUntilTheAppPauses() {
        LaunchActivity activity = Ui.launch();
        LuxGramChatLockTest.lockChat("1234", "Omid Karimi");
        setDecoyPin("9999");

        Dialog gate = LuxGramChatLockTest.open("Omid Karimi");
        LuxGramChatLockTest.answer("9999", "Done");
        assertFalse(gate.isShowing());
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
        Dialog decoy = ShadowDialog.getLatestDialog();
        assertTrue(decoy.isShowing());
        assertNotNull(Ui.find(decoy.getWindow().getDecorView(), "شرکت آریا"));

        ((View) Ui.find(decoy.getWindow().getDecorView(), "شرکت آریا").getParent().getParent()).performClick();
        assertNotNull(Ui.find(decoy.getWindow().getDecorView(), "فردا جلسه ساعت ۱۰ حتماً باشید"));
        assertNull(Ui.find(decoy.getWindow().getDecorView(), "مامان"));
        back(decoy);
        // Back returns from the fake chat to the fake list.
        assertNotNull(Ui.find(decoy.getWindow().getDecorView(), "مامان"));

        // Pausing and resuming the activity closes the decoy dialog.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        assertFalse(decoy.isShowing());
    }

    @Test
    public void clearedDecoyPinIsAWrongPin() {
        Ui.launch();
        LuxGramChatLockTest.lockChat("1234", "Lena Fischer");
        setDecoyPin("9999");
        // Saving an empty value clears the decoy PIN, so "9999" later fails like any wrong PIN.
        setDecoyPin("");

        Dialog gate = LuxGramChatLockTest.open("Lena Fischer");
        LuxGramChatLockTest.answer("9999", "Done");
        assertTrue(gate.isShowing());
        assertNotNull(Ui.find(gate.getWindow().getDecorView(), "Wrong PIN"));
    }
}
