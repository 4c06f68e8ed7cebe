/*
 * Checks that the drawing screen locks a phone to portrait while it is open and leaves tablets
 * unlocked. When the drawing screen closes, the orientation requested before it is restored.
 * launch waits until the chat list is shown with its dialogs loaded. openDraw opens a chat's menu
 * and picks Draw. Screen size is switched with ActivityController.configurationChange, using
 * smallestScreenWidthDp 720 for a tablet and 360 for a phone.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OrientationControllerTest {

    private static ActivityController<LaunchActivity> launch() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Waiting for loaded dialogs matters because openDraw taps a chat row, which exists only
        // once the list is filled.
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof DialogsActivity
                && LaunchActivity.getLastFragment().getMessagesController().dialogsLoaded);
        return controller;
    }

    private static void openDraw() {
        Ui.tapRow("Omid Karimi");
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), org.telegram.ui.ActionBar.ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Draw");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramDrawActivity);
    }

    @Test
    public void theDrawScreenHoldsPortraitWhileOpenOnAPhone() {
        ActivityController<LaunchActivity> controller = launch();
        LaunchActivity activity = controller.get();
        // A non-default orientation is requested first, so the test can see it return when the
        // lock lifts.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        openDraw();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Growing to a tablet-sized screen lifts the lock; back on a phone it comes again.
        Configuration large = new Configuration(activity.getResources().getConfiguration());
        large.smallestScreenWidthDp = 720;
        // At a 720 dp smallest width the screen counts as a tablet, and the earlier sensor
        // orientation comes back.
        controller.configurationChange(large);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        Configuration small = new Configuration(large);
        small.smallestScreenWidthDp = 360;
        controller.configurationChange(small);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Closing the drawing screen restores the orientation held before it opened.
        LaunchActivity.getLastFragment().finishFragment();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void aTabletIsNotLocked() {
        LaunchActivity activity = launch().get();
        openDraw();
        // On a tablet nothing set an orientation, neither before nor during the drawing screen, so
        // the request stays unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
