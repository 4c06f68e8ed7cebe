/*
 * Held by an animation while it runs. Notifications are never held back for animations here
 * (NotificationCenter.isAnimationInProgress), so it only keeps lock and unlock paired.
 */
package org.telegram.messenger;

public class AnimationNotificationsLocker {

    private boolean locked;

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }
}
