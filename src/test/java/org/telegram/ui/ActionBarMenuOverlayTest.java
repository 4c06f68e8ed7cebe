package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarMenuOverlayTest {

    @Test
    public void menuOpensOverTheScreenClosesOnATapOutsideAndItsItemsAct() {
        Ui.launch();
        View button = Ui.first(LaunchActivity.getLastFragment().getActionBar(), org.telegram.ui.ActionBar.ActionBarMenu.class).getChildAt(0);
        button.performClick();
        View menu = Ui.openOverlayMenu(Ui.screen());
        assertNotNull(Ui.find(menu, "Settings"));
        Ui.frames(menu);
        assertTrue(menu.isAttachedToWindow());

        long time = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, menu.getHeight() - 5, 0));
        Ui.frames(menu);
        assertFalse(menu.isAttachedToWindow());

        Ui.openMenu("Settings");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramSettingsActivity);
        assertNull(Ui.openOverlayMenu(Ui.screen()));
    }
}
