/*
 * Adapts a glass pill to the MenuOverlayHost contract so SimpleActionBarMenuOverlay can open a
 * menu from it. show validates the overlay, the pill and the options layout, records them, and
 * opens the overlay; dismissing the options closes it again. The overlay then calls back in.
 * setMenuOverlay hides the pill while a menu is open and restores it afterwards. Geometry comes
 * from the recorded pill, and glass and colors come from the constructor values. Only one pill is
 * tracked at a time.
 */
package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;

/**
 * MenuOverlayHost for a glass pill: menu glass factory, fixed color provider,
 * frosted source, pill rect, open/close tracking and centered layout.
 */
public class GlassPillMenuHost implements MenuOverlayHost {

    private final BaseFragmentSimpleGlass glass;
    /**
     * One provider serves the menu glass, the buttons and the button background color.
     */
    private final BlurredBackgroundColorProvider colors;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Inset applied on all four sides of the pill when reporting the glass rect.
     */
    private final int glassPadding;

    /**
     * Set by show and dereferenced by getMenuItemGlassRect and setMenuOverlay, so those need a
     * successful show first.
     */
    private FrameLayout pill;
    private View content;
    private SimpleActionBarMenuOverlay overlay;
    /**
     * True from setMenuOverlay with a non-null overlay until the call with null.
     */
    private boolean shown;
    private boolean centered;

    public GlassPillMenuHost(BaseFragmentSimpleGlass glass, BlurredBackgroundColorProvider colors,
                             Theme.ResourcesProvider resourcesProvider, int glassPadding) {
        this.glass = glass;
        this.colors = colors;
        this.resourcesProvider = resourcesProvider;
        this.glassPadding = glassPadding;
    }

    /**
     * Opens the pill overlay only when the overlay is closed, the pill is attached
     * and laid out, and the options use a popup window layout. Returns true when
     * the overlay was opened.
     */
    public boolean show(FrameLayout pill, View content, boolean centered,
                        SimpleActionBarMenuOverlay overlay, ItemOptions options) {
        // Rejects the request when the overlay is null or already open, the pill is detached or
        // has zero width, or the options hold another layout type. Nothing is recorded in that
        // case.
        if (overlay == null || overlay.isOpened()
            || !pill.isAttachedToWindow() || pill.getWidth() <= 0
            || !(options.getLayout() instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout)) {
            return false;
        }
        set(pill, content, centered, overlay);
        options.setOnDismiss(() -> overlay.close(true));
        overlay.open(this, (ActionBarPopupWindow.ActionBarPopupWindowLayout) options.getLayout());
        return true;
    }

    private void set(FrameLayout pill, View content, boolean centered, SimpleActionBarMenuOverlay overlay) {
        // If a menu is still shown on a different pill, that old pill is made visible again, since
        // setMenuOverlay only restores the pill currently recorded.
        boolean surfaceMoved = shown && this.pill != null && this.pill != pill;
        if (surfaceMoved) {
            this.pill.setVisibility(View.VISIBLE);
        }
        this.pill = pill;
        this.content = content;
        this.centered = centered;
        this.overlay = overlay;
    }

    @Override
    public BlurredBackgroundDrawable createMenuGlass(View viewCache) {
        // The factory's drawable gets a 23 dp radius and 6 dp padding.
        return glass.menuFactory.create(viewCache)
                .setColorProvider(colors)
                .setRadius(AndroidUtilities.dp(23))
                .setPadding(AndroidUtilities.dp(6));
    }

    @Override
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        return colors;
    }

    @Override
    public int getButtonsGlassBackgroundColor() {
        return colors.getBackgroundColor();
    }

    @Override
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return colors;
    }

    @Override
    public void setMenuGlassFrostedProgress(float f) {
        // No-op when the glass has no menu source.
        if (glass.menuGlassSource != null) glass.menuGlassSource.setProgress(f);
    }

    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF rect) {
        // The rect is in pill coordinates and ignores the item. For example, a 200x48 pill with
        // padding 4 gives (4, 4, 196, 44). It always returns true.
        rect.set(glassPadding, glassPadding, pill.getWidth() - glassPadding, pill.getHeight() - glassPadding);
        return true;
    }

    @Override
    public View getMenuView() {
        return content;
    }

    @Override
    public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
        shown = overlay != null;
        // Hide the pill while the menu is open.
        pill.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
        // Returns the recorded overlay only while a menu is shown.
        return shown ? overlay : null;
    }

    @Override
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
    }

    @Override
    public View getMenuHostView() {
        return pill;
    }

    @Override
    public boolean isMenuCentered() {
        return centered;
    }

    @Override
    public int getMenuRise() {
        // The menu sits 8 dp above the anchor rect.
        return AndroidUtilities.dp(8);
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return true;
    }

    @Override
    public boolean isMenuContentFadeByShape() {
        return true;
    }
}
