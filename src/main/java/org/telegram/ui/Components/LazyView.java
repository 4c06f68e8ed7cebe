/*
 * Defers building a View until it is needed, remembering the requested visibility and applying it
 * once a view exists.
 */
package org.telegram.ui.Components;

import android.view.View;

public abstract class LazyView {

    private View view;
    private int visibility = View.GONE;

    public View view() {
        return view;
    }
    public View forceView() {
        if (view == null && (view = makeView()) != null) view.setVisibility(visibility);
        return view;
    }

    public void setVisibility(int vis) {
        this.visibility = vis;
        // GONE or INVISIBLE never build the view; only VISIBLE does.
        if (visibility == View.VISIBLE && view == null) view = makeView();
        if (view != null) view.setVisibility(vis);
    }

    public int getVisibility() {
        return visibility;
    }

    public View makeView() {
        return null;
    }

}
