/*
 * A button of the action bar's menu. Its list menu opens in a SimpleActionBarMenuOverlay over the
 * screen, growing out of the button as a glass pill (GlassPillMenuHost).
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;

import java.util.ArrayList;

public class ActionBarMenuItem extends FrameLayout {

    private final ImageView iconView;
    private SimpleActionBarMenuOverlay overlay;

    public ActionBarMenuItem(Context context, int icon) {
        super(context);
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
        // Once closed, the overlay leaves the screen.
        shown.setOnClosed(() -> {
            AndroidUtilities.removeFromParent(shown);
            if (overlay == shown) {
                overlay = null;
            }
        });
        new GlassPillMenuHost(new BaseFragmentSimpleGlass(), colors, null, 0).show(this, iconView, false, shown, options);
    }

    /** The overlay has finished closing a menu it opened from this button's icon (the pill menus leave nothing to undo). */
    public void onOverlayMenuClosed() {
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
}
