/*
 * Keeps views' colours bound to theme keys, so a view tree can take the current theme again.
 */
package org.telegram.ui.ActionBar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class ThemeBind {

    /**
     * Each view's colour bindings by what they colour (text, background, colour filter). A binding
     * takes the view as its argument and holds no reference to it, so a view that is gone can
     * still be collected.
     */
    private static final WeakHashMap<View, HashMap<String, Consumer<View>>> bindings = new WeakHashMap<>();

    private ThemeBind() {
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> void bind(V view, String what, Consumer<V> apply) {
        bindings.computeIfAbsent(view, v -> new HashMap<>()).put(what, (Consumer<View>) apply);
        apply.accept(view);
    }

    public static void textColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bind(view, "text", v -> v.setTextColor(Theme.getColor(key, resourcesProvider)));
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
        bind(view, "background", v -> v.setBackgroundColor(Theme.getColor(key, resourcesProvider)));
    }

    public static void colorFilter(android.widget.ImageView view, int key, Theme.ResourcesProvider resourcesProvider, android.graphics.PorterDuff.Mode mode) {
        bind(view, "colorFilter", v -> v.setColorFilter(new android.graphics.PorterDuffColorFilter(Theme.getColor(key, resourcesProvider), mode)));
    }

    /** Applies the bound colours of the view and all views under it. */
    public static void updateTree(View view, boolean animated) {
        HashMap<String, Consumer<View>> applies = bindings.get(view);
        if (applies != null) {
            for (Consumer<View> apply : applies.values()) {
                apply.accept(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                updateTree(((ViewGroup) view).getChildAt(i), animated);
            }
        }
    }
}
