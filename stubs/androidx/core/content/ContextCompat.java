/*
 * Stand-in for androidx.core's ContextCompat (androidx is not served here): the permission check
 * the app calls, answered by the platform.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
