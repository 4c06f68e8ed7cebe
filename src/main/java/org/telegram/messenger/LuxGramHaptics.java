/*
 * Thin wrappers that fire a short haptic pulse on a view: tick uses CLOCK_TICK for light feedback
 * and confirm uses VIRTUAL_KEY. Both ignore a null view and swallow any platform error.
 */
package org.telegram.messenger;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class LuxGramHaptics {

    private LuxGramHaptics() {
    }

    public static void tick(View view) {
        if (view == null) {
            return;
        }
        try {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        } catch (Throwable ignore) {
        }
    }

    public static void confirm(View view) {
        if (view == null) {
            return;
        }
        try {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } catch (Throwable ignore) {
        }
    }
}
