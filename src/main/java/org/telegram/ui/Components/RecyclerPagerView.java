/*
 * The pager of a SiblingRecyclerPagerLayout: each page holds a list, which the layout takes over
 * when the page is bound.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

public class RecyclerPagerView extends ViewPagerFixed {

    private final SiblingRecyclerPagerLayout layout;

    public RecyclerPagerView(Context context, Theme.ResourcesProvider resourcesProvider, SiblingRecyclerPagerLayout layout) {
        super(context, resourcesProvider);
        this.layout = layout;
    }

    /** Called by the adapter's bindView with the page it bound. */
    public void onPageBound(View page) {
        layout.onPageBound(page);
    }
}
