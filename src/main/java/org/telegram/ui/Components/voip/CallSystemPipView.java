/*
 * Builds a full-size frame that stacks a remote video texture, an avatar with a name caption, a
 * top status caption, a self-view and a corner mic badge, then re-derives what is visible from the
 * shared VoIPService on each update() call. The owner must call update() repeatedly, because the
 * first-frame grace period only resolves when it is re-checked after time has passed.
 * restartFrameWait() restarts that grace period. release() must be called when the view is
 * discarded, to stop the self-view and free the renderer set up in the constructor.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.Instance;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.webrtc.RendererCommon;

/**
 * Contents of the 1:1 call system picture-in-picture window: the remote user's video, falling back to
 * their avatar + name while there is no video. A self-view and a mic-state icon are shown on top, and a
 * small "Reconnecting…" / "Connecting…" caption appears while the call isn't established.
 */
final class CallSystemPipView extends FrameLayout {

    final VoIPTextureView textureView;
    private final CallPipAvatarView avatarView;
    private final CallPipSelfView selfView;
    private final TextView nameView;
    private final TextView statusView;
    private final ImageView micView;
    /**
     * Last user bound to the avatar and name. It is compared by reference, so any new user object
     * rebinds both views.
     */
    private TLRPC.User shownUser;
    /**
     * Starts false to match the avatar and name being visible from construction, so an early
     * setVideoShown(false) changes nothing.
     */
    private boolean videoShown = false;
    /** When we last (re)started waiting for the remote video's first frame; see {@link #restartFrameWait}. */
    private long createdAt = SystemClock.elapsedRealtime();

    /** How long the remote video stays shown without a rendered first frame before falling back to the avatar. */
    private static final long FIRST_FRAME_WAIT_MS = 1200L;

    CallSystemPipView(Context context) {
        super(context);
        setBackgroundColor(0xFF1B1F23);

        // Added first, so it sits at the bottom of the stack. Every later addView draws above it.
        textureView = new VoIPTextureView(context, false, true, false, false);
        textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        textureView.renderer.setEnableHardwareScaler(true);
        textureView.renderer.setRotateTextureWithScreen(true);
        textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        // The null check covers texture views built without a background view.
        if (textureView.backgroundView != null) {
            textureView.backgroundView.setVisibility(GONE);
        }
        addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        avatarView = new CallPipAvatarView(context);
        addView(avatarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        nameView = new TextView(context);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        addView(nameView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 12, 0, 12, 8));

        statusView = new TextView(context);
        statusView.setTextColor(0xB3FFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        statusView.setSingleLine();
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        // Hidden until update() sees a call state other than established.
        statusView.setVisibility(GONE);
        addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 32, 8, 32, 0));

        selfView = new CallPipSelfView(context);
        // Added after the name and status so it draws above them. It is started here and stopped
        // only in release().
        addView(selfView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        selfView.start();

        micView = new ImageView(context);
        micView.setScaleType(ImageView.ScaleType.CENTER);
        micView.setColorFilter(0xFFFFFFFF);
        micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
        // Added last so it is topmost: a 28dp circle placed 6dp from the top-left corner.
        addView(micView, LayoutHelper.createFrame(28, 28, Gravity.TOP | Gravity.LEFT, 6, 6, 0, 0));
    }

    /** True when the remote peer's video is active. */
    static boolean hasRemoteVideo(VoIPService voip) {
        // A null service and any remote video state other than active both count as no video.
        return voip != null && voip.getRemoteVideoState() == Instance.VIDEO_STATE_ACTIVE;
    }

    /** Re-derives the visible contents from the current call state. */
    void update() {
        // Without a service the previous contents stay as they were.
        VoIPService voip = VoIPService.getSharedInstance();
        if (voip == null) {
            return;
        }
        TLRPC.User user = voip.getUser_2();
        // A null user keeps the last shown name and avatar.
        if (user != null && user != shownUser) {
            shownUser = user;
            avatarView.setPeer(voip.getAccount(), user);
            nameView.setText(UserObject.getUserName(user));
        }
        boolean hasVideo = hasRemoteVideo(voip);
        // Remote video is shown right away, giving its first frame FIRST_FRAME_WAIT_MS (counted from createdAt)
        // to arrive; if none has been rendered by then, the avatar is shown instead.
        boolean firstFrameReady = hasVideo && (textureView.renderer.isFirstFrameRendered()
                || (SystemClock.elapsedRealtime() - createdAt < FIRST_FRAME_WAIT_MS));
        // Example: createdAt = 0 and video goes active at 500 ms with no frame yet. Since 500 <
        // 1200, the video is shown. At 1300 ms, still with no frame, the avatar returns. If video
        // becomes active more than 1200 ms after createdAt, it stays hidden until a frame is
        // rendered, unless restartFrameWait() is called.
        setVideoShown(hasVideo && firstFrameReady);
        micView.setImageResource(voip.isMicMute() ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
        selfView.update();
        // Reconnecting shows its own caption and established hides the caption. Every other state,
        // including ones before the call connects, shows the connecting text.
        int state = voip.getCallState();
        if (state == VoIPService.STATE_RECONNECTING) {
            statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
            statusView.setVisibility(VISIBLE);
        } else if (state == VoIPService.STATE_ESTABLISHED) {
            statusView.setVisibility(GONE);
        } else {
            statusView.setText(LocaleController.getString(R.string.VoipConnecting));
            statusView.setVisibility(VISIBLE);
        }
    }

    private void setVideoShown(boolean show) {
        // Only the avatar and name are toggled. The texture view stays visible underneath, and the
        // avatar covers it whenever it is shown.
        if (videoShown == show) {
            return;
        }
        videoShown = show;
        avatarView.setVisibility(show ? GONE : VISIBLE);
        nameView.setVisibility(show ? GONE : VISIBLE);
    }

    /** Resets the first-frame fallback timer and refreshes the view. */
    void restartFrameWait() {
        createdAt = SystemClock.elapsedRealtime();
        // Applies the new grace window at once instead of waiting for the owner's next update().
        update();
    }

    /**
     * Undoes the constructor's selfView.start() and renderer.init(). Nothing in this class
     * restarts them afterwards.
     */
    void release() {
        selfView.stop();
        textureView.renderer.release();
    }
}
