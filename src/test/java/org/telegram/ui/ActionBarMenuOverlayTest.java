/*
 * Robolectric tests of the action bar's overlay menu. One opens it from the menu button, closes it
 * by a touch near its bottom-left corner, then picks an item that opens the settings screen. The
 * other opens an overlay directly, with an item without an icon and a host that supplies no glass,
 * colours or resources, and checks that it still opens and shows its row.
 */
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
        // The first child of the action bar's menu is the button that opens the overlay.
        View button = Ui.first(LaunchActivity.getLastFragment().getActionBar(), org.telegram.ui.ActionBar.ActionBarMenu.class).getChildAt(0);
        button.performClick();
        View menu = Ui.openOverlayMenu(Ui.screen());
        assertNotNull(Ui.find(menu, "Settings"));
        // Frames run so the opening animation ends before the checks.
        Ui.frames(menu);
        assertTrue(menu.isAttachedToWindow());

        long time = SystemClock.uptimeMillis();
        // A single down event 5 px in from the left and 5 px above the menu's bottom edge is
        // enough to close it; no up event follows.
        menu.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, menu.getHeight() - 5, 0));
        Ui.frames(menu);
        assertFalse(menu.isAttachedToWindow());

        // Choosing Settings both opens the settings screen and leaves no overlay behind, which the
        // null check covers.
        Ui.openMenu("Settings");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramSettingsActivity);
        assertNull(Ui.openOverlayMenu(Ui.screen()));
    }

    @Test
    public void menuWithoutAnItemFromAHostWithoutAPillDrawsWithoutItsIcon() {
        Ui.launch();
        org.telegram.ui.ActionBar.ActionBar bar = LaunchActivity.getLastFragment().getActionBar();
        // The overlay is made by hand and added to the content view so it has a parent and a
        // window to draw in.
        org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay overlay = new org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay(bar.getContext());
        ((android.view.ViewGroup) Ui.screen().findViewById(android.R.id.content)).addView(overlay);
        org.telegram.ui.Components.ItemOptions options = new org.telegram.ui.Components.ItemOptions(bar.getContext()).add("Only row", () -> { });
        // The bar stands in for both the host and the menu view. The glass, colour provider and
        // resources are null, no item rect is given, the button colour is 0 and there is no
        // stroke.
        overlay.open(new org.telegram.ui.ActionBar.MenuOverlayHost() {
            public View getMenuHostView() { return bar; }
            public View getMenuView() { return bar; }
            public org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable createMenuGlass(View view) { return null; }
            public org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider getMenuGlassColorProvider() { return null; }
            public void setMenuOverlay(org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay o, org.telegram.ui.ActionBar.ActionBarMenuItem item) { }
            public org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay getOpenMenuOverlay() { return null; }
            public void setMenuGlassFrostedProgress(float progress) { }
            public boolean getMenuItemGlassRect(org.telegram.ui.ActionBar.ActionBarMenuItem item, android.graphics.RectF rect) { return false; }
            public org.telegram.ui.ActionBar.Theme.ResourcesProvider getMenuResourcesProvider() { return null; }
            public int getButtonsGlassBackgroundColor() { return 0; }
            public boolean hasMenuGlassStroke() { return false; }
        }, (org.telegram.ui.ActionBar.ActionBarPopupWindow.ActionBarPopupWindowLayout) options.getLayout());
        // An exact 320 by 470 size and layout give the overlay a frame without waiting for a
        // layout pass.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 320, 470);
        Ui.frames(overlay);
        assertTrue(overlay.isOpened());
        assertNotNull(Ui.find(overlay, "Only row"));
    }
}
