/*
 * The gift sheet's parts: the cell showing one gift (its picture on its backdrop, title and price).
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Stars.StarsController;

public class GiftSheet {

    /**
     * Three children placed by gravity in one frame: the picture in the centre, the title at the
     * top edge and the price at the bottom edge, both centred across. Text colours come from
     * resourcesProvider, so the cell follows the theme it is given.
     */
    public static class GiftCell extends FrameLayout {

        private final ImageView imageView;
        private final TextView titleView;
        private final TextView priceView;
        /**
         * Kept so setStarsGift takes its fallback background colour from the same theme the text
         * colours came from.
         */
        private final Theme.ResourcesProvider resourcesProvider;

        public GiftCell(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            imageView = new ImageView(context);
            // The picture starts as a fixed drawable at 60 by 60 dp; setImageSize can change that
            // size later.
            imageView.setImageResource(R.drawable.mini_gram_72);
            addView(imageView, new LayoutParams(AndroidUtilities.dp(60), AndroidUtilities.dp(60), Gravity.CENTER));
            titleView = new TextView(context);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            priceView = new TextView(context);
            priceView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            addView(priceView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }

        /** Shows the gift; with backdrop its backdrop colour is behind the picture. */
        public void setStarsGift(TL_stars.StarGift gift, boolean a, boolean b, boolean c, boolean backdrop, boolean d) {
            titleView.setText(gift.title);
            // findAttribute picks the backdrop attribute out of the gift's attributes by its
            // class. The result is null when the gift has none.
            TL_stars.starGiftAttributeBackdrop attribute = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeBackdrop.class);
            // The backdrop colour is used only when the flag is set and the gift has a backdrop;
            // otherwise the theme's grey is used. Both are 12 dp round rects, so the cell keeps
            // its shape in either case.
            setBackground(backdrop && attribute != null
                    ? Theme.createRoundRectDrawable(AndroidUtilities.dp(12), attribute.center_color)
                    : Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)));
        }

        public void setImageSize(int size) {
            // size goes into the layout params as it is, in pixels, not dp. Width and height get
            // the same value, so the picture stays square.
            imageView.getLayoutParams().width = imageView.getLayoutParams().height = size;
            // Changing the params in place doesn't re-measure the view by itself, so a layout pass
            // is requested.
            imageView.requestLayout();
        }

        public void hidePrice() {
            // GONE rather than INVISIBLE, so the price is neither drawn nor measured.
            priceView.setVisibility(View.GONE);
        }
    }
}
