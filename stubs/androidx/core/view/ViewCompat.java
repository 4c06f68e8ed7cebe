/*
 * Stand-in for androidx.core's ViewCompat (androidx is not served here): the window insets of a view.
 */
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {

    private ViewCompat() {
    }

    public static WindowInsetsCompat getRootWindowInsets(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new WindowInsetsCompat(insets);
    }
}
