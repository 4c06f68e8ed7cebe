/*
 * Tests the per-chat PIN gate. lockChat sets the PIN in settings and locks a chat from its menu.
 * open taps a chat row and returns the gate only if a new dialog is showing 400 ms later. One test
 * covers a wrong PIN, the right PIN, staying unlocked, and relocking after a pause and resume; the
 * other unlocks with an enrolled fingerprint. The decoy test reuses these helpers.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LuxGramChatLockTest {

    static void menu(String item) {
        // The first child of the action bar menu is tapped to open its popup, then the named item
        // is picked from the dialog that opens.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog(item);
    }

    /** Types into the field of the dialog on screen and taps the button. */
    static void answer(String text, String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Ui.first(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        Ui.tapInDialog(button);
    }

    /** Sets the chat-lock PIN on the settings screen and locks the chat with the given name. */
    static void lockChat(String pin, String name) {
        menu("Settings");
        Ui.find(Ui.screen(), "Chat lock PIN").performClick();
        answer(pin, "OK");
        // Settings is left before the row tap, because rows are tapped on the dialog list.
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow(name);
        menu("Lock chat");
        // This closes the locked chat, leaving the dialog list on top again.
        LaunchActivity.getLastFragment().finishFragment();
    }

    /** Opens the chat and returns the gate if one shows after its delay. */
    static Dialog open(String name) {
        Dialog before = ShadowDialog.getLatestDialog();
        Ui.tapRow(name);
        // 400 ms of looper time covers the delay before the gate appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Dialog gate = ShadowDialog.getLatestDialog();
        // The result is compared with the dialog that was latest before the tap, so an older
        // dialog is not mistaken for the gate. Null means the chat opened with no gate.
        return gate != before && gate.isShowing() ? gate : null;
    }

    @Test
    public void lockedChatOpensOnlyWithThePinUntilTheAppPauses() {
        Ui.launch();
        lockChat("1234", "Omid Karimi");

        // A chat that was never locked opens with no gate.
        assertNull(open("Lena Fischer"));
        LaunchActivity.getLastFragment().finishFragment();

        Dialog gate = open("Omid Karimi");
        assertNotNull(gate);
        // A wrong PIN keeps the gate open and shows "Wrong PIN". The right PIN then closes it and
        // opens the chat.
        answer("0000", "Done");
        assertTrue(gate.isShowing());
        assertNotNull(Ui.find(gate.getWindow().getDecorView(), "Wrong PIN"));
        answer("1234", "Done");
        assertFalse(gate.isShowing());
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        LaunchActivity.getLastFragment().finishFragment();
        // Once unlocked, the chat reopens without a gate for the rest of the session.
        assertNull(open("Omid Karimi"));
        LaunchActivity.getLastFragment().finishFragment();

        LaunchActivity activity = (LaunchActivity) LaunchActivity.getLastFragment().getParentActivity();
        // Pausing and resuming the activity relocks the chat, so the gate shows again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        gate = open("Omid Karimi");
        assertNotNull(gate);
        // Close dismisses the gate and leaves the dialog list on top instead of the chat.
        Ui.tapInDialog("Close");
        assertFalse(gate.isShowing());
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
    }

    @Test
    public void enrolledFingerprintOpensTheGate() {
        Ui.launch();
        lockChat("1234", "Lena Fischer");
        // Hardware and one enrolled fingerprint are set after locking but before opening, so the
        // gate offers the fingerprint prompt.
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        Dialog gate = open("Lena Fischer");
        assertNotNull(Ui.find(gate.getWindow().getDecorView(), "fingerprint"));
        // A failed scan shows "Wrong PIN" but keeps the gate open. The results arrive
        // asynchronously, hence waitFor.
        fingerprints.authenticationFails();
        Ui.waitFor(() -> Ui.find(gate.getWindow().getDecorView(), "Wrong PIN") != null);
        assertTrue(gate.isShowing());
        fingerprints.authenticationSucceeds();
        Ui.waitFor(() -> !gate.isShowing());
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
    }
}
