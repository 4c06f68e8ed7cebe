/*
 * Finds where one view lies in another view's coordinates.
 */
package org.telegram.ui.Components.chat;

import android.graphics.RectF;
import android.view.View;

public class ViewPositionWatcher {

    private static final int[] fromLocation = new int[2], parentLocation = new int[2];

    /** The rect of from in parent's coordinates (both in one window); false if either is detached. */
    public static boolean computeRectInParent(View from, View parent, RectF out) {
        if (from == null || parent == null || !from.isAttachedToWindow() || !parent.isAttachedToWindow()) {
            return false;
        }
        from.getLocationInWindow(fromLocation);
        parent.getLocationInWindow(parentLocation);
        float left = fromLocation[0] - parentLocation[0], top = fromLocation[1] - parentLocation[1];
        out.set(left, top, left + from.getWidth(), top + from.getHeight());
        return true;
    }
}
