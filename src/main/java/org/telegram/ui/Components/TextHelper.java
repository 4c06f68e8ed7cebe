/*
 * Builds plain text views.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class TextHelper {

    /**
     * The size is in dp, so the system font scale does not change it. The colour comes from the
     * global theme with no resources provider. A view that is not bold keeps the default typeface.
     */
    public static TextView makeTextView(Context context, float sizeDp, int colorKey, boolean bold) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(Theme.getColor(colorKey));
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }
}
