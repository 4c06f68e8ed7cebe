/*
 * The adapter of a UniversalRecyclerView: its items come from a fill callback, and each item's
 * factory makes and binds its view. update() fills the items again and binds only what changed.
 */
package org.telegram.ui.Components;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

public class UniversalAdapter extends RecyclerListView.SelectionAdapter {

    private final UniversalRecyclerView listView;
    private final int currentAccount;
    private final Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Replaced rather than changed on each update, so the previous list stays intact to compare
     * against.
     */
    private ArrayList<UItem> items = new ArrayList<>();

    public UniversalAdapter(UniversalRecyclerView listView, int currentAccount, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        this.listView = listView;
        this.currentAccount = currentAccount;
        this.fillItems = fillItems;
        this.resourcesProvider = resourcesProvider;
    }

    /**
     * Refills into a fresh list and compares it with the previous one position by position. If the
     * count differs, the whole list is redrawn. Otherwise a row is rebound only where its view
     * type changed or its factory reports a different item or different contents. For example,
     * three old and three new rows where only the second row's contents differ give one
     * notifyItemChanged(1). Adding a fourth row gives notifyDataSetChanged instead.
     */
    public void update() {
        ArrayList<UItem> old = items;
        items = new ArrayList<>();
        fillItems.run(items, this);
        if (old.size() != items.size()) {
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            UItem a = old.get(i), b = items.get(i);
            // The factory comes from the new item's view type. A type mismatch ends the check at
            // its first test, so a factory never compares items of another kind.
            UItem.UItemFactory<?> factory = UItem.UItemFactory.get(b.viewType);
            if (a.viewType != b.viewType || !factory.equals(a, b) || !factory.contentsEquals(a, b)) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the index of a registered factory, so it picks the factory directly.
        return new RecyclerListView.Holder(UItem.UItemFactory.get(viewType).createView(parent.getContext(), listView, currentAccount, 0, resourcesProvider));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UItem item = items.get(position);
        // The divider flag is true for every row except the last.
        UItem.UItemFactory.get(item.viewType).bindView(holder.itemView, item, position + 1 < items.size(), this, listView);
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Clickability belongs to the factory, not the item, so all rows of one kind are enabled
        // or none are.
        return UItem.UItemFactory.get(holder.getItemViewType()).isClickable();
    }
}
