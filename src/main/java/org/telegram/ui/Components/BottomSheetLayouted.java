/*
 * A bottom sheet whose content is one LinearLayout, scrolled as the single item of a list, with
 * room in containerView for views pinned over it (such as a button row).
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class BottomSheetLayouted extends BottomSheet {

    /**
     * Holds the sheet's content; it is the only row of recyclerListView, so views added here
     * scroll together.
     */
    public final LinearLayout layout;
    /**
     * Set as the sheet's custom view; the list is its first child, so views added to it later draw
     * above the list.
     */
    public final FrameLayout containerView;
    public final RecyclerListView recyclerListView;
    /** The part of the screen left empty above the sheet, as a fraction. */
    public float topPadding;
    public int backgroundPaddingLeft;
    private boolean dismissed;

    public BottomSheetLayouted(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        containerView = new FrameLayout(context);
        recyclerListView = new RecyclerListView(context);
        // A vertical list manager; with a single item it only supplies the scrolling.
        recyclerListView.setLayoutManager(new LinearLayoutManager(context));
        recyclerListView.setAdapter(new RecyclerView.Adapter<RecyclerListView.Holder>() {
            @Override
            public RecyclerListView.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every holder wraps the same layout instance.
                return new RecyclerListView.Holder(layout);
            }

            @Override
            public void onBindViewHolder(RecyclerListView.Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // The list wraps its content's height inside the container.
        containerView.addView(recyclerListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setCustomView(containerView);
    }

    public void fixNavigationBar() {
        // Tints the navigation bar with the dialog background colour key.
        fixNavigationBarKey(Theme.key_dialogBackground);
    }

    public BulletinFactory getBulletinFactory() {
        // container and resourcesProvider come from BottomSheet; the factory shown uses only the
        // container's context.
        return BulletinFactory.of(container, resourcesProvider);
    }

    public boolean isDismissed() {
        return dismissed;
    }

    @Override
    public void dismiss() {
        // The flag is set before super.dismiss() so isDismissed() already answers true during the
        // superclass's dismissal and stays true afterwards.
        dismissed = true;
        super.dismiss();
    }
}
