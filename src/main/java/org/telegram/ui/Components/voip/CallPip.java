/*
 * The call's picture-in-picture content: while the call screen is left (the app paused) a
 * CallSystemPipView covers it and is updated twice a second; coming back removes and releases it.
 */
package org.telegram.ui.Components.voip;

import android.view.ViewGroup;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public final class CallPip {

    private static CallSystemPipView view;
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.update();
                AndroidUtilities.runOnUIThread(this, 500);
            }
        }
    };

    private CallPip() {
    }

    public static void show(ViewGroup parent) {
        if (view != null) {
            return;
        }
        view = new CallSystemPipView(parent.getContext());
        parent.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        view.restartFrameWait();
        AndroidUtilities.runOnUIThread(tick, 500);
    }

    public static void hide() {
        if (view != null) {
            view.release();
            ((ViewGroup) view.getParent()).removeView(view);
            view = null;
        }
    }
}
