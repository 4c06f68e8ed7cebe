/*
 * Keeps views' colours bound to theme keys, so a view tree can take the current theme again.
 */
package org.telegram.ui.ActionBar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class ThemeBind {

    private static final WeakHashMap<View, Runnable> bindings = new WeakHashMap<>();

    private ThemeBind() {
    }

    private static void bind(View view, Runnable apply) {
        bindings.put(view, apply);
        apply.run();
    }

    public static void textColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bind(view, () -> view.setTextColor(Theme.getColor(key, resourcesProvider)));
    }

    public static void textColor(TextView view, int key) {
        textColor(view, key, null);
    }

    public static void colorFilter(android.widget.ImageView view, int key, android.graphics.PorterDuff.Mode mode) {
        colorFilter(view, key, null, mode);
    }

    public static void linkTextColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        view.setLinkTextColor(Theme.getColor(key, resourcesProvider));
    }

    public static void backgroundColor(View view, int key, Theme.ResourcesProvider resourcesProvider) {
        bind(view, () -> view.setBackgroundColor(Theme.getColor(key, resourcesProvider)));
    }

    public static void colorFilter(android.widget.ImageView view, int key, Theme.ResourcesProvider resourcesProvider, android.graphics.PorterDuff.Mode mode) {
        bind(view, () -> view.setColorFilter(new android.graphics.PorterDuffColorFilter(Theme.getColor(key, resourcesProvider), mode)));
    }

    /** Applies the bound colours of the view and all views under it. */
    public static void updateTree(View view, boolean animated) {
        Runnable apply = bindings.get(view);
        if (apply != null) {
            apply.run();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                updateTree(((ViewGroup) view).getChildAt(i), animated);
            }
        }
    }
}
