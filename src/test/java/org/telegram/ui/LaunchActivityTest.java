package org.telegram.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void startShowsChatListWithPortraitLock() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
        assertSame(activity, LaunchActivity.getSafeLastFragment().getParentActivity());
        assertSame(activity.getOrientationController(), OrientationController.of(activity));
    }
}
