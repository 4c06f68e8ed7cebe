package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/**
 * The contract a host implements so SimpleActionBarMenuOverlay can show its
 * floating menu over it: provides the glass surfaces, colors and the geometry
 * the menu is laid out against.
 */
public interface MenuOverlayHost {
    /** The view carrying the menu glass; the host itself by default. */
    default View getMenuHostView() { return (View) this; }

    /** Content view of the menu host. */
    View getMenuView();

    /** Glass drawable for a menu surface. */
    BlurredBackgroundDrawable createMenuGlass(View viewCache);

    /** Colors source for the menu glass. */
    BlurredBackgroundColorProvider getMenuGlassColorProvider();

    /** Announce (or clear, null) the open menu overlay. */
    void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem parentItem);

    /** The open menu overlay, or null when no menu is open. */
    SimpleActionBarMenuOverlay getOpenMenuOverlay();

    /** Sets the frosted progress of the menu glass source. */
    void setMenuGlassFrostedProgress(float progress);

    /** The item's glass rect in host coords; false if the host can't provide it. */
    boolean getMenuItemGlassRect(ActionBarMenuItem parentItem, RectF rect);

    /** Resources provider the menu draws against. */
    Theme.ResourcesProvider getMenuResourcesProvider();

    /** Dim alpha for the menu; -1 for the default. */
    default int getMenuDimAlpha() { return -1; }

    /** Anchor tint for the menu, or 0 for none. */
    default int getMenuAnchorTint() { return 0; }

    /** Gap above the anchor rect. */
    default int getMenuRise() { return 0; }

    /** Extra space below the anchor rect. */
    default int getMenuExtraBelow() { return 0; }

    /** Cap on the menu height; 0 = unbounded. */
    default int getMenuMaxHeight() { return 0; }

    /** Whether the menu is centered horizontally on the host. */
    default boolean isMenuCentered() { return false; }

    /** Colors source for the item buttons; null for the default. */
    default BlurredBackgroundColorProvider getButtonsGlassColorProvider() { return null; }

    /** Background color of the item buttons. */
    int getButtonsGlassBackgroundColor();

    /** Whether the item buttons draw glass. */
    default boolean hasButtonGlass() { return true; }

    /** Whether the host draws a stroke on the menu surface. */
    boolean hasMenuGlassStroke();

    /** Whether the menu anchors at the host's start edge instead of being centered. */
    default boolean isMenuAlignedStart() { return false; }

    /** Whether the menu content fade follows the surface shape. */
    default boolean isMenuContentFadeByShape() { return false; }

    /** Whether the menu opens from below the pill. */
    default boolean isMenuFromPillBelow() { return false; }
}
