/*
 * A popup menu with sub-pages: child 0 is the main page, a later child slides over it as the
 * foreground page. Listeners hear the progress of the slide.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class PopupSwipeBackLayout extends FrameLayout {

    public interface OnSwipeBackProgressListener {
        void onSwipeBackProgress(PopupSwipeBackLayout layout, float toProgress, float progress);
    }

    public boolean stickToRight;
    private boolean foregroundOnGlass;
    private final ArrayList<OnSwipeBackProgressListener> listeners = new ArrayList<>();

    public PopupSwipeBackLayout(Context context) {
        super(context);
    }

    /** Back to the main page. */
    public void closeForeground(boolean animated) {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
        for (OnSwipeBackProgressListener listener : listeners) {
            listener.onSwipeBackProgress(this, 0, 0);
        }
    }

    /** Whether the pages sit on a glass surface (then they draw no background of their own). */
    public void setForegroundOnGlass(boolean onGlass) {
        foregroundOnGlass = onGlass;
        invalidate();
    }

    public void addOnSwipeBackProgressListener(OnSwipeBackProgressListener listener) {
        listeners.add(listener);
    }
}
