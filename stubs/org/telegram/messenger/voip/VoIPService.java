/*
 * Stand-in for the call service (the call itself is a device/network part that can't be had
 * here): it holds the one call in progress, with a user on an account, which is established as
 * soon as it starts; its audio arrives through NativeInstance.
 */
package org.telegram.messenger.voip;

import org.telegram.tgnet.TLRPC;

public class VoIPService {

    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_RECONNECTING = 5;
    public static final int STATE_ENDED = 11;

    private static volatile VoIPService sharedInstance;

    private final int account;
    private final TLRPC.User user;
    private int state = STATE_ESTABLISHED;

    private VoIPService(int account, TLRPC.User user) {
        this.account = account;
        this.user = user;
    }

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    public static VoIPService startCall(int account, TLRPC.User user) {
        sharedInstance = new VoIPService(account, user);
        return sharedInstance;
    }

    public void hangUp() {
        state = STATE_ENDED;
        sharedInstance = null;
    }

    public TLRPC.User getUser_2() {
        return user;
    }

    public int getAccount() {
        return account;
    }

    /** The other party's video: the stand-in call carries none (Instance.VIDEO_STATE_INACTIVE). */
    public int getRemoteVideoState() {
        return Instance.VIDEO_STATE_INACTIVE;
    }

    public boolean isMicMute() {
        return false;
    }

    public int getCallState() {
        return state;
    }
}
