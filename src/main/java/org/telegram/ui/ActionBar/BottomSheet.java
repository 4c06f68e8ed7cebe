/*
 * A panel that rises from the bottom of the screen over a dim: the custom view sits at the
 * bottom of the container, on the sheet's background colour.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;

public class BottomSheet extends Dialog {

    public int currentAccount;
    public boolean smoothKeyboardAnimationEnabled;
    public boolean waitingKeyboard;
    public int behindKeyboardColorKey = -1;
    /**
     * Full-screen frame with translucent black behind the sheet; any tap that reaches it dismisses
     * the dialog.
     */
    public final FrameLayout container;
    protected final Theme.ResourcesProvider resourcesProvider;
    private int backgroundColorKey = Theme.key_dialogBackground;
    private View customView;

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        this.resourcesProvider = resourcesProvider;
        container = new FrameLayout(context);
        container.setBackgroundColor(0x66000000);
        container.setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        if (window != null) {
            // A transparent, full-size window lets the container's dim cover the whole screen
            // instead of the dialog's default framed box.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Stores the key even without a view, so a later setCustomView paints with it; the fill is a
     * 14dp rounded rectangle in the provider's colour, or the app's when the provider is null.
     */
    public void setBackgroundColorKey(int key) {
        backgroundColorKey = key;
        if (customView != null) {
            customView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(14), Theme.getColor(key, resourcesProvider)));
        }
    }

    /** The colour under the navigation bar follows the key. */
    public void fixNavigationBarKey(int key) {
        Window window = getWindow();
        if (window != null) {
            window.setNavigationBarColor(Theme.getColor(key, resourcesProvider));
        }
    }

    public void setCustomView(View view) {
        customView = view;
        // Clickable so taps on the sheet itself are consumed and don't fall through to the
        // container's dismiss.
        view.setClickable(true);
        // Full width, own height, pinned to the bottom; each call adds another child, and only the
        // latest gets later background changes.
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Applies a key chosen before the view existed.
        setBackgroundColorKey(backgroundColorKey);
    }

    /** Builds a sheet around a custom view. */
    public static class Builder {
        private final BottomSheet sheet;

        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
            sheet = new BottomSheet(context, needFocus, resourcesProvider);
        }

        /** The view at the gravity's place in the sheet. */
        public Builder setCustomView(View view, int gravity) {
            sheet.setCustomView(view);
            ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = gravity;
            return this;
        }

        public BottomSheet show() {
            sheet.show();
            return sheet;
        }
    }
}
