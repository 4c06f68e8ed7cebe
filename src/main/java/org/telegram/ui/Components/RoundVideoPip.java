/*
 * Bridges the round video message that MediaController is currently playing into the
 * picture-in-picture framework. Each instance registers with PipCoordinator when it is constructed
 * and opens its floating view through that session. Playback and security queries read the playing
 * message afresh on every call, so controls always act on whatever is playing now, and each query
 * returns a neutral value when nothing plays.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;

public final class RoundVideoPip implements PipContent {

    private final PipSession session = PipCoordinator.getInstance().register(this);
    private PipTextureView target;

    public PipTextureView show(Activity activity, Bitmap initialFrame) {
        // The view is kept so getTarget can return it until onDismissed clears it.
        target = session.startFloating(activity, initialFrame, true);
        return target;
    }

    public PipTextureView getTarget() { return target; }

    public Bitmap getCurrentFrame() { return session.getFloatingFrame(); }

    public void close() { session.dismiss(); }

    public void setHidden(boolean hidden) { session.setFloatingHidden(hidden); }

    public void invalidate() { session.invalidate(); }

    private static MessageObject getMessage() {
        return MediaController.getInstance().getPlayingMessageObject();
    }

    @Override public void getPrimaryVideoRect(Rect out) { out.setEmpty(); }
    @Override public void releasePrimary(PipTextureView view) {}
    /**
     * There is no primary view to take the texture back, so it is released instead of reattached.
     */
    @Override public void restorePrimary(SurfaceTexture texture) { texture.release(); }
    @Override public void onDismissed() {
        target = null;
        // MediaController is told whether the user closed the window, so it can react differently
        // from a programmatic dismissal.
        MediaController.getInstance().onRoundPipDismissed(this, session.isDismissedByUser());
    }
    @Override public boolean needsPipOutsideApp() { return false; }

    // View-once, no-forwards and secret-chat messages must stay protected
    @Override public boolean isSecure() {
        final MessageObject msg = getMessage();
        if (msg == null) return false;
        // A message that is view-once or flagged noforwards is protected on its own, before its
        // dialog is checked.
        if (msg.isRoundOnce() || (msg.messageOwner != null && msg.messageOwner.noforwards)) return true;
        final long dialogId = msg.getDialogId();
        return DialogObject.isEncryptedDialog(dialogId)
            || MessagesController.getInstance(msg.currentAccount).isPeerNoForwards(dialogId);
    }

    @Override public boolean isPlaying() { return getMessage() != null && !MediaController.getInstance().isMessagePaused(); }
    @Override public void play() { final MessageObject msg = getMessage(); if (msg != null) MediaController.getInstance().playMessage(msg); }
    @Override public void pause() { final MessageObject msg = getMessage(); if (msg != null) MediaController.getInstance().pauseMessage(msg); }
    @Override public boolean pausesWhenAppHidden() { return false; }
    /**
     * The duration is in seconds and scaled to milliseconds, so 12.5 s becomes 12500.
     */
    @Override public long getDuration() { final MessageObject msg = getMessage(); return msg != null ? (long) (msg.getDuration() * 1000D) : 0; }
    /**
     * audioProgress is a fraction of the duration, so 0.5 of 12.5 s gives 6250 ms.
     */
    @Override public long getCurrentPosition() { final MessageObject msg = getMessage(); return msg != null ? (long) (msg.audioProgress * msg.getDuration() * 1000D) : 0; }
    @Override public float getBufferedProgress() { return 0f; }
    @Override public boolean isCompleted() { return false; }
    @Override public void seekTo(long pos) {
        final MessageObject msg = getMessage();
        final long dur = getDuration();
        // The dur > 0 check avoids dividing by zero; a position of 6250 out of 12500 seeks to
        // progress 0.5.
        if (msg != null && dur > 0) {
            MediaController.getInstance().seekToProgress(msg, (float) pos / dur);
        }
    }

    @Override public boolean isOverlayAllowed() { return false; }
    @Override public boolean hasPlaybackControls() { return false; }
    /**
     * Equal width and height of 1 give a square aspect ratio rather than real pixel sizes.
     */
    @Override public int getContentWidth() { return 1; }
    @Override public int getContentHeight() { return 1; }
    @Override public int getFloatingShape() { return 1; }
    @Override public void onExpandRequested() {}
    @Override public boolean isPrimaryVisible() { return false; }
}
