/*
 * The names of Theme's colour keys as theme files write them ("windowBackgroundWhite" for
 * key_windowBackgroundWhite), taken from Theme's own key constants.
 */
package org.telegram.ui.ActionBar;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ThemeColors {

    private static HashMap<Integer, String> names;

    private static synchronized HashMap<Integer, String> names() {
        if (names == null) {
            names = new HashMap<>();
            for (Field field : Theme.class.getFields()) {
                if (field.getName().startsWith("key_") && field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
                    try {
                        names.put(field.getInt(null), field.getName().substring(4));
                    } catch (IllegalAccessException ignore) {
                    }
                }
            }
        }
        return names;
    }

    /** The key's name, or null for an index that is no key. */
    public static String getStringName(int index) {
        return names().get(index);
    }

    /** The key with this name, or -1. */
    public static int getIndex(String name) {
        for (java.util.Map.Entry<Integer, String> entry : names().entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return -1;
    }
}
