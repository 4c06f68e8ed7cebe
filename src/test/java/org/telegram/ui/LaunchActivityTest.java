/*
 * Launches `LaunchActivity` and checks the first screen and the orientation controller. It then
 * plants files in the app's files directory and runs the legacy wallpaper sweep. The
 * wallpaper-named files must be removed and an unrelated file must stay.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.utils.wallpaper.WallpaperFiles;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void startShowsChatListWithPortraitLock() throws Exception {
        // `setup()` takes the activity through create, start and resume.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
        assertSame(activity, LaunchActivity.getSafeLastFragment().getParentActivity());
        // `OrientationController.of` must return the activity's own controller instance.
        assertSame(activity.getOrientationController(), OrientationController.of(activity));

        // The start's sweep of old-layout wallpaper files (the app's files exist only after its
        // start here, so the sweep is run again as a first start would): other files stay.
        File dir = ApplicationLoader.getFilesDirFixed();
        for (String name : new String[] {"12_-34.jpg", "wallpaper_thumb_5.png", "pattern_7_blue_v2.jpg", "notes.jpg"}) {
            // `createNewFile` returns true only if the file didn't exist, so each test file starts
            // absent.
            assertTrue(new File(dir, name).createNewFile());
        }
        MessagesController.getGlobalMainSettings().edit().clear().apply();
        WallpaperFiles.deleteLegacyFiles();
        // The deletion may finish later, so the test waits for one of the files to disappear
        // before checking the rest.
        Ui.waitFor(() -> !new File(dir, "pattern_7_blue_v2.jpg").exists());
        assertFalse(new File(dir, "12_-34.jpg").exists() || new File(dir, "wallpaper_thumb_5.png").exists());
        // A ".jpg" that doesn't follow the wallpaper names must survive.
        assertTrue(new File(dir, "notes.jpg").exists());
    }
}
