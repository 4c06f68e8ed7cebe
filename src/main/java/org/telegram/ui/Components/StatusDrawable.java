/*
 * A small status icon drawn in code (message checks, the "typing" animation): it can be told
 * whether it sits in a chat header, started and stopped, and given its colour.
 */
package org.telegram.ui.Components;

import android.graphics.drawable.Drawable;

public abstract class StatusDrawable extends Drawable {

    public abstract void setIsChat(boolean isChat);

    public abstract void start();

    public abstract void stop();

    public abstract void setColor(int color);

    /** Asks for a redraw; the host view joins all asks of one frame into one draw. */
    protected void invalidateLimited() {
        invalidateSelf();
    }
}
