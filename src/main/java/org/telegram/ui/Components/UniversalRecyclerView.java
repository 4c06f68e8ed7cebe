/*
 * A vertical list of UItems: fillItems puts the rows in, and adapter.update() refreshes them.
 */
package org.telegram.ui.Components;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

public class UniversalRecyclerView extends RecyclerListView {

    public final UniversalAdapter adapter;

    public UniversalRecyclerView(Context context, int currentAccount, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets this list as its owner and is filled at once, so rows exist before the
        // first layout. Later changes go through adapter.update(), which the linear layout manager
        // stacks vertically.
        setAdapter(adapter = new UniversalAdapter(this, currentAccount, fillItems, resourcesProvider));
        adapter.update();
    }
}
