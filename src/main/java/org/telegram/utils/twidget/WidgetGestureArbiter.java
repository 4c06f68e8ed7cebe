/*
 * Decides who owns a touch stream that starts on a widget: the widget, or the host around it (the
 * scroll of the sheet or list, a horizontal swipe, a long press). The widget says on the down which
 * gestures it claims (horizontal, vertical, tap); the host takes a stream the widget does not claim
 * once its direction is clear, or a hold the widget does not claim at the long-press deadline.
 * Each method returns -1 while nothing is decided, else one of the decisions below.
 */
package org.telegram.utils.twidget;

import org.telegram.messenger.AndroidUtilities;

public final class WidgetGestureArbiter {

    /** The widget keeps the stream. */
    public static final int WIDGET = 0;
    /** The host scrolls; the widget's stream is cancelled. */
    public static final int HOST_SCROLL = 1;
    /** The host swipes; the widget's stream is cancelled. */
    public static final int HOST_SWIPE = 2;
    /** The host long-presses; the widget's stream is cancelled. */
    public static final int HOST_LONG_PRESS = 3;

    private static final long LONG_PRESS_MS = 500;

    private float startX, startY;
    private boolean claimH, claimV;
    private boolean decided;
    private double deadline = -1;

    public int down(long time, float x, float y, boolean h, boolean v, boolean tap) {
        startX = x;
        startY = y;
        claimH = h;
        claimV = v;
        decided = false;
        deadline = tap ? -1 : time + LONG_PRESS_MS;
        return -1;
    }

    public int move(long time, float x, float y) {
        float dx = Math.abs(x - startX), dy = Math.abs(y - startY);
        if (decided || Math.max(dx, dy) < AndroidUtilities.dp(10)) {
            return -1;
        }
        decided = true;
        deadline = -1;
        if (dx > dy) {
            return claimH ? WIDGET : HOST_SWIPE;
        }
        return claimV ? WIDGET : HOST_SCROLL;
    }

    /** A hold past the deadline that no tick reported yet is still the host's long press. */
    public int up(long time, float x, float y) {
        int action = tick(time);
        deadline = -1;
        return action;
    }

    public int tick(long time) {
        if (decided || deadline < 0 || time < deadline) {
            return -1;
        }
        decided = true;
        deadline = -1;
        return HOST_LONG_PRESS;
    }

    /** The time of the pending long-press decision, or -1. */
    public double holdDeadline() {
        return deadline;
    }

    public static boolean cancel(int action) {
        return action != WIDGET;
    }

    public void release() {
        decided = true;
        deadline = -1;
    }
}
