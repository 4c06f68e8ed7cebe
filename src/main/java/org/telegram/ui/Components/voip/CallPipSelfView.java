/*
 * The call PiP's own camera view in a corner: shown while the own video is on (the call has no
 * outgoing video here, so it stays hidden); start and stop follow the PiP window.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.view.View;

public class CallPipSelfView extends View {

    private boolean started;

    public CallPipSelfView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void start() {
        started = true;
        update();
    }

    /** Shows the view only while started with own video on. */
    public void update() {
        setVisibility(started && hasOwnVideo() ? VISIBLE : GONE);
    }

    private boolean hasOwnVideo() {
        return false;
    }

    public void stop() {
        started = false;
        update();
    }
}
