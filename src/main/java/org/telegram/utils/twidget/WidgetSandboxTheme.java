/*
 * The colour scheme a widget is drawn in: a JSON object with the theme's name and its background,
 * text and accent colours, handed to WidgetSandboxSession as is.
 */
package org.telegram.utils.twidget;

public final class WidgetSandboxTheme {

    private WidgetSandboxTheme() {}

    public static String scheme(boolean dark) {
        return dark
            ? "{\"dark\":true,\"bg\":\"#1c242c\",\"text\":\"#f5f7fa\",\"accent\":\"#64b5ef\"}"
            : "{\"dark\":false,\"bg\":\"#ffffff\",\"text\":\"#1a1a1a\",\"accent\":\"#3a8dd3\"}";
    }
}
