/*
 * Makes a view shrink a little while it is pressed.
 */
package org.telegram.ui.Components;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;

/**
 * Gives a view a state-list animator that scales it to 90% on both axes while pressed and back to
 * full size otherwise, each change playing over 120 ms.
 */
public class ScaleStateListAnimator {

    public static void apply(View view) {
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[]{android.R.attr.state_pressed}, scale(view, .9f));
        // The empty state set matches every state, and the first matching entry wins, so this
        // entry must stay after the pressed one.
        animator.addState(new int[0], scale(view, 1f));
        view.setStateListAnimator(animator);
    }

    private static AnimatorSet scale(View view, float to) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, to), ObjectAnimator.ofFloat(view, View.SCALE_Y, to));
        set.setDuration(120);
        return set;
    }
}
