/*
 * A wide button with one line of text (filled with the accent colour, or plain), that can show
 * a spinner instead while it is loading.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A FrameLayout with the label and a centred spinner on top of each other. setLoading swaps which
 * of the two is shown, and isLoading reads that state back from the spinner.
 */
public class ButtonWithCounterView extends FrameLayout {

    /**
     * Decides the label colour, and whether updateBackground draws the accent background at all.
     */
    private final boolean filled;
    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView textView;
    private final ProgressBar progress;
    /**
     * 8 dp by default. setRound raises it to 24 dp, and updateBackground reapplies it.
     */
    private int radius = AndroidUtilities.dp(8);

    public ButtonWithCounterView(Context context, Theme.ResourcesProvider resourcesProvider) {
        this(context, true, resourcesProvider);
    }

    public ButtonWithCounterView(Context context, boolean filled, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.filled = filled;
        this.resourcesProvider = resourcesProvider;
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        // Filled buttons get the button-text colour on the accent fill. Plain ones use the accent
        // colour itself for the text.
        textView.setTextColor(Theme.getColor(filled ? Theme.key_featuredStickers_buttonText : Theme.key_featuredStickers_addButton, resourcesProvider));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        // A fixed 24 dp spinner, centred over the label and hidden until setLoading(true).
        addView(progress, new LayoutParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24), Gravity.CENTER));
        updateBackground();
    }

    private void updateBackground() {
        // Plain buttons get no background here. Filled ones darken to 80% alpha of the accent
        // while pressed.
        if (filled) {
            setBackground(Theme.createSimpleSelectorRoundRectDrawable(radius, Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                    Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), .8f)));
        }
    }

    /** Fully rounded ends. */
    public ButtonWithCounterView setRound() {
        radius = AndroidUtilities.dp(24);
        updateBackground();
        // Returns the button so this can be chained after the constructor.
        return this;
    }

    public void setTextColorKey(int key) {
        // Overrides the colour chosen in the constructor.
        textView.setTextColor(Theme.getColor(key, resourcesProvider));
    }

    public void setText(CharSequence text, boolean animated) {
        // The new text is applied immediately.
        textView.setText(text);
    }

    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the label's space, so the button does not change size
        // while the spinner is shown.
        textView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean isLoading() {
        // Loading state is not stored separately. It is whatever the spinner's visibility
        // currently is.
        return progress.getVisibility() == View.VISIBLE;
    }
}
