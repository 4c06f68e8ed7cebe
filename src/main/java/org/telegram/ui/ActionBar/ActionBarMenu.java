/*
 * The row of buttons on the right of the ActionBar; a tap reports the button's id.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

public class ActionBarMenu extends LinearLayout {

    /**
     * Taps go through the parent's onItemClick, so the screen's single listener sees both the menu
     * ids and the back button's -1.
     */
    private final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        // The default item is 48dp wide with no content description.
        return addItemWithWidth(id, icon, AndroidUtilities.dp(48), null);
    }

    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width, CharSequence contentDescription) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), icon);
        // The id is stored as a boxed Integer tag. getItem matches it by equals, so with duplicate
        // ids it returns whichever item the tree search meets first.
        item.setTag(id);
        item.setContentDescription(contentDescription);
        item.setOnClickListener(v -> parentActionBar.onItemClick(id));
        addView(item, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        return item;
    }

    public ActionBarMenuItem getItem(int id) {
        // Returns null when no item carries this id.
        return findViewWithTag(id);
    }
}
