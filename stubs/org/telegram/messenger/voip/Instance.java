/*
 * Stand-in for the call engine's Java side (tgcalls' Instance): its video states.
 */
package org.telegram.messenger.voip;

public final class Instance {

    public static final int VIDEO_STATE_INACTIVE = 0;
    public static final int VIDEO_STATE_PAUSED = 1;
    public static final int VIDEO_STATE_ACTIVE = 2;

    private Instance() {
    }
}
