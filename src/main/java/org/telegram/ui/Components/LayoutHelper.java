/*
 * Layout params in dp. Sizes below 0 are MATCH_PARENT (-1) / WRAP_CONTENT (-2) and are kept
 * as they are; every other size and every margin is in dp.
 */
package org.telegram.ui.Components;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

public class LayoutHelper {

    /**
     * The same values as Android's ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT, so
     * getSize can pass them through unchanged.
     */
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    private static int getSize(float size) {
        // Negative sizes pass through as ints and others go through dp; -2 stays WRAP_CONTENT,
        // while 48 becomes 96 px at density 2.
        return size < 0 ? (int) size : AndroidUtilities.dp(size);
    }

    // ---- FrameLayout ----

    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        // The int width is widened to float for getSize, so MATCH_PARENT and WRAP_CONTENT work on
        // either side.
        return new FrameLayout.LayoutParams(getSize(width), getSize(height));
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
        // Margins are always converted from dp; a negative margin has no special meaning here.
        layoutParams.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return layoutParams;
    }

    // ---- LinearLayout ----

    public static LinearLayout.LayoutParams createLinear(int width, int height) {
        // Both sides go through getSize, so a plain number is in dp here too.
        return new LinearLayout.LayoutParams(getSize(width), getSize(height));
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        // gravity sets where the child sits across the LinearLayout's axis.
        layoutParams.gravity = gravity;
        return layoutParams;
    }

    /**
     * An int third argument picks the gravity overload above and a float one picks this weight
     * overload: createLinear(MATCH_PARENT, 48, 1f) gives weight 1, and createLinear(MATCH_PARENT,
     * 48, Gravity.TOP) gives a gravity.
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        // Shares setMargins with the other margin overloads, so each converts dp the same way.
        setMargins(layoutParams, leftMargin, topMargin, rightMargin, bottomMargin);
        return layoutParams;
    }

    /** All-int form; without it an all-int call would be ambiguous between the two below. */
    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Widens the margins and calls the float form, so both forms give identical params.
        return createLinear(width, height, gravity, (float) leftMargin, (float) topMargin, (float) rightMargin, (float) bottomMargin);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        layoutParams.gravity = gravity;
        setMargins(layoutParams, leftMargin, topMargin, rightMargin, bottomMargin);
        return layoutParams;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Weight with margins; the int margins widen to float in setMargins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
        setMargins(layoutParams, leftMargin, topMargin, rightMargin, bottomMargin);
        return layoutParams;
    }

    private static void setMargins(LinearLayout.LayoutParams layoutParams, float left, float top, float right, float bottom) {
        // Margins of 8, 4, 8 and 4 dp at density 2 become 16, 8, 16 and 8 px.
        layoutParams.setMargins(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
    }
}
