/*
 * The app's on/off switch.
 */
package org.telegram.ui.Components;

import android.content.Context;

import org.telegram.ui.ActionBar.Theme;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
    }

    /** Sets the state (animated is not used). */
    public void setChecked(boolean checked, boolean animated) {
        setChecked(checked);
    }
}
