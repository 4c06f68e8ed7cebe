/*
 * A button of the action bar's menu. Its list menu opens in a SimpleActionBarMenuOverlay over the
 * screen, growing out of the button's icon; the action bar is the overlay's host.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.chat.ViewPositionWatcher;

import java.util.ArrayList;

public class ActionBarMenuItem extends FrameLayout {

    private final ActionBar parentActionBar;
    private final ImageView iconView;
    private SimpleActionBarMenuOverlay overlay;

    public ActionBarMenuItem(Context context, ActionBar actionBar, int icon) {
        super(context);
        parentActionBar = actionBar;
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setImageResource(icon);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getIconView() {
        return iconView;
    }

    /** Opens the rows as this button's menu; a tap on a row closes the menu and runs its action. */
    public void openMenu(ArrayList<CharSequence> titles, ArrayList<Runnable> actions) {
        ItemOptions options = new ItemOptions(getContext());
        for (int i = 0; i < titles.size(); i++) {
            options.add(titles.get(i), actions.get(i));
        }
        if (overlay == null) {
            overlay = new SimpleActionBarMenuOverlay(getContext());
            ((ViewGroup) getRootView().findViewById(android.R.id.content)).addView(overlay,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        SimpleActionBarMenuOverlay shown = overlay;
        options.setOnDismiss(() -> shown.close(true));
        shown.open(host, this, (ActionBarPopupWindow.ActionBarPopupWindowLayout) options.getLayout());
    }

    /** The overlay has finished closing: it leaves the screen. */
    public void onOverlayMenuClosed() {
        AndroidUtilities.removeFromParent(overlay);
        overlay = null;
    }

    private final BlurredBackgroundColorProvider colors = new BlurredBackgroundColorProvider() {
        @Override
        public int getShadowColor() {
            return 0x30000000;
        }

        @Override
        public int getBackgroundColor() {
            return Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground);
        }

        @Override
        public int getStrokeColorTop() {
            return 0;
        }

        @Override
        public int getStrokeColorBottom() {
            return 0;
        }

        @Override
        public int getOutlineColor() {
            return 0;
        }

        @Override
        public float getOutlineWidth() {
            return 0;
        }

        @Override
        public int getOutlineShadowColor() {
            return 0;
        }

        @Override
        public float getShadowRadiusOverride() {
            return -1;
        }

        @Override
        public float getShadowDyOverride() {
            return -1;
        }
    };

    /** The action bar as the overlay's host: the menu hangs from this button's icon. */
    private final MenuOverlayHost host = new MenuOverlayHost() {
        private SimpleActionBarMenuOverlay openOverlay;

        @Override
        public View getMenuHostView() {
            return parentActionBar;
        }

        @Override
        public View getMenuView() {
            return parentActionBar;
        }

        @Override
        public BlurredBackgroundDrawable createMenuGlass(View viewCache) {
            return new BlurredBackgroundDrawable().setPadding(AndroidUtilities.dp(6));
        }

        @Override
        public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
            return colors;
        }

        @Override
        public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem parentItem) {
            openOverlay = overlay;
        }

        @Override
        public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
            return openOverlay;
        }

        @Override
        public void setMenuGlassFrostedProgress(float progress) {
        }

        /** The button's rect in the action bar; it has no glass pill, so false. */
        @Override
        public boolean getMenuItemGlassRect(ActionBarMenuItem parentItem, RectF rect) {
            ViewPositionWatcher.computeRectInParent(ActionBarMenuItem.this, parentActionBar, rect);
            return false;
        }

        @Override
        public Theme.ResourcesProvider getMenuResourcesProvider() {
            return null;
        }

        @Override
        public int getButtonsGlassBackgroundColor() {
            return 0;
        }

        @Override
        public boolean hasMenuGlassStroke() {
            return false;
        }
    };
}
