/*
 * Parts of the gift offer sheets: the white rounded card their rows sit on.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class OnchainOfferSheet {

    public static LinearLayout card(Context context, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        return card;
    }
}
