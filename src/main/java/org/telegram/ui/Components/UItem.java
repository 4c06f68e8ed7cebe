/*
 * One row of a UniversalRecyclerView: the view type of the factory that makes and binds its view,
 * and the object that view shows.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

public class UItem {

    public int viewType;
    public Object object;

    /** An item of the given factory's kind; the factory registers itself when its class is initialised. */
    public static UItem ofFactory(Class<? extends UItemFactory<?>> factoryClass) {
        UItem item = new UItem();
        try {
            Class.forName(factoryClass.getName(), true, factoryClass.getClassLoader());
        } catch (ClassNotFoundException ignored) {
        }
        item.viewType = UItemFactory.of(factoryClass).viewType;
        return item;
    }

    /** Makes and binds the views of one kind of item; its view type is its place among the registered factories. */
    public abstract static class UItemFactory<V extends View> {
        private static final ArrayList<UItemFactory<?>> factories = new ArrayList<>();
        private int viewType;

        public static void setup(UItemFactory<?> factory) {
            factory.viewType = factories.size();
            factories.add(factory);
        }

        static UItemFactory<?> get(int viewType) {
            return factories.get(viewType);
        }

        static UItemFactory<?> of(Class<?> factoryClass) {
            for (UItemFactory<?> factory : factories) {
                if (factory.getClass() == factoryClass) {
                    return factory;
                }
            }
            throw new IllegalStateException(factoryClass + " is not set up");
        }

        public abstract V createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider);

        public abstract void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView);

        /** Whether two items at the same place show the same thing (the view is not bound again). */
        public abstract boolean contentsEquals(UItem a, UItem b);

        /** Whether two items are the same item (its view is kept and bound again). */
        public abstract boolean equals(UItem a, UItem b);

        public abstract boolean isClickable();
    }
}
