/*
 * Stars and TON amounts in text.
 */
package org.telegram.ui.Stars;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

public class StarsIntroActivity {

    /** The text with each "⭐️" drawn as a mark at the scale of a line (gram: the TON mark, else the star). */
    public static CharSequence replaceStarsWithPlain(boolean gram, String text, float scale) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        int index;
        while ((index = result.toString().indexOf("⭐️")) >= 0) {
            Drawable mark = ApplicationLoader.applicationContext.getDrawable(gram ? R.drawable.mini_gram_72 : R.drawable.mini_star_72).mutate();
            int size = AndroidUtilities.dp(20 * scale);
            mark.setBounds(0, 0, size, size);
            result.replace(index, index + "⭐️".length(), "*");
            result.setSpan(new ImageSpan(mark), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
