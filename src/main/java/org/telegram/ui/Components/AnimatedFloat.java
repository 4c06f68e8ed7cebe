/*
 * A value that moves toward its target over a duration (after a delay), redrawing its view while
 * it moves; get() reads it at the current time.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;
import android.view.View;

public class AnimatedFloat {

    private final View parent;
    private final long delay;
    private long duration;
    private final TimeInterpolator interpolator;
    private float value, from, target;
    private long start;
    private boolean firstSet = true;

    public AnimatedFloat(View parent, long delay, long duration, TimeInterpolator interpolator) {
        this.parent = parent;
        this.delay = delay;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public float get() {
        if (start != 0) {
            long elapsed = SystemClock.elapsedRealtime() - start - delay;
            float t = duration <= 0 ? 1 : Math.max(0, Math.min(1, elapsed / (float) duration));
            value = from + (target - from) * interpolator.getInterpolation(t);
            if (t >= 1) {
                start = 0;
            } else if (parent != null) {
                parent.invalidate();
            }
        }
        return value;
    }

    /** Sets the target (1 or 0) and returns the current value; the first call jumps there. */
    public float set(boolean target) {
        float to = target ? 1 : 0;
        if (firstSet) {
            firstSet = false;
            value = this.target = to;
            return value;
        }
        if (to != this.target) {
            from = get();
            this.target = to;
            start = SystemClock.elapsedRealtime();
            if (parent != null) {
                parent.invalidate();
            }
        }
        return get();
    }

    /** Sets a target value; force jumps there at once. Returns the current value. */
    public float set(float to, boolean force) {
        if (force || firstSet) {
            firstSet = false;
            start = 0;
            value = target = to;
            return value;
        }
        if (to != target) {
            from = get();
            target = to;
            start = SystemClock.elapsedRealtime();
            if (parent != null) {
                parent.invalidate();
            }
        }
        return get();
    }

    /** Moves toward the value; returns the current one. */
    public float set(float to) {
        return set(to, false);
    }

    public float set(boolean target, boolean force) {
        return set(target ? 1f : 0f, force);
    }

    public boolean isInProgress() {
        return start != 0;
    }
}
