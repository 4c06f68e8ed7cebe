/*
 * The call screen: the other party's name, the call's video (the stand-in call sends none), a
 * live-captions switch (LiveCaptionsDrawable) and the caption bubbles (LiveCaptionsView) that
 * LiveCaptions fills from the call's incoming audio, and a hang-up button. While the app is away
 * from it the call's PiP content (CallPip) covers it.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.MapGlassSnapshot;
import org.telegram.ui.Components.voip.LiveCaptionsDrawable;
import org.telegram.ui.Components.voip.LiveCaptionsView;
import org.telegram.ui.Dictation.LiveCaptions;

public class CallActivity extends BaseFragment {

    /**
     * Created once in createView; onFragmentDestroy stops it.
     */
    private LiveCaptions captions;
    /**
     * The video snapshot that feeds the caption bubbles' glass. It pauses and resumes with the
     * fragment and is released on destroy.
     */
    private MapGlassSnapshot glass;

    @Override
    public View createView(Context context) {
        // The shared service is used here without a null check, so a call must be running when
        // this screen opens.
        VoIPService call = VoIPService.getSharedInstance();
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(UserObject.getUserName(call.getUser_2()));
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(0xff1b1f24);
        SurfaceView video = new SurfaceView(context);
        layout.addView(video, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        LiveCaptionsView captionsView = new LiveCaptionsView(context);
        layout.addView(captionsView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 12, 0, 12, 96));
        // The caption bubbles' glass: a reduced copy of the video, recorded into the node they draw.
        RenderNode glassNode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new RenderNode("captionsGlass") : null;
        // Each callback re-records glassNode at the video's current size, drawing the snapshot
        // with 0.4 as its third argument. It then invalidates the captions so they draw the new
        // recording. Below Android Q there is no node, so the callback does nothing.
        glass = new MapGlassSnapshot(() -> {
            if (glassNode != null) {
                glassNode.setPosition(0, 0, video.getWidth(), video.getHeight());
                glass.draw(glassNode.beginRecording(), new RectF(0, 0, video.getWidth(), video.getHeight()), 0.4f);
                glassNode.endRecording();
                captionsView.invalidate();
            }
        });
        // The snapshot is taken from the video surface.
        glass.setSurface(video);
        // The captions draw the node that the callback records. On devices older than Q the node
        // passed in is null.
        captionsView.setRenderNode(layout, glassNode, 1f);
        // The switch starts in the saved enabled state, which matches the captions started at the
        // end of createView.
        LiveCaptionsDrawable switchDrawable = new LiveCaptionsDrawable(LiveCaptions.isEnabled());
        ImageView captionsButton = new ImageView(context);
        captionsButton.setImageDrawable(switchDrawable);
        captionsButton.setScaleType(ImageView.ScaleType.CENTER);
        captionsButton.setContentDescription(LocaleController.getString(R.string.LuxGramLiveCaptions));
        captions = new LiveCaptions(new LiveCaptions.Listener() {
            @Override
            public void onCaption(int ssrc, long sentenceId, String text, boolean finished) {
                // A caption from the device's own audio (SSRC_SELF) goes under the signed-in
                // user's id. Any other ssrc goes under the other party's id.
                long peer = ssrc == LiveCaptions.SSRC_SELF ? UserConfig.getInstance(call.getAccount()).getClientUserId() : call.getUser_2().id;
                captionsView.setCaption(call.getAccount(), peer, sentenceId, text, finished);
            }

            @Override
            public void onState(int state) {
                // On failure only the switch is turned off, with animation. The saved enabled
                // setting keeps its value.
                if (state == LiveCaptions.STATE_FAILED) {
                    switchDrawable.setOn(false, true);
                }
            }

            @Override
            public boolean isSelfMuted() {
                // Reports the microphone's mute state to the captions.
                return call.isMicMute();
            }
        });
        // A tap flips the switch and saves the new state. Turning it on starts captions for this
        // call's account and peer; turning it off stops them and clears the bubbles already shown.
        captionsButton.setOnClickListener(v -> {
            boolean on = !switchDrawable.isOn();
            switchDrawable.setOn(on, true);
            LiveCaptions.setEnabled(on);
            if (on) {
                captions.start(context, call.getAccount(), call.getUser_2().id);
            } else {
                captions.stop();
                captionsView.clear();
            }
        });
        layout.addView(captionsButton, LayoutHelper.createFrame(56, 56, Gravity.BOTTOM | Gravity.LEFT, 24, 0, 0, 24));
        TextView hangUp = new TextView(context);
        hangUp.setText(LocaleController.getString(R.string.LuxGramHangUp));
        hangUp.setTextColor(0xffff5c5c);
        hangUp.setGravity(Gravity.CENTER);
        // Closing the fragment leads to onFragmentDestroy, and that hangs up the call.
        hangUp.setOnClickListener(v -> finishFragment());
        layout.addView(hangUp, LayoutHelper.createFrame(120, 56, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 24, 24));
        // Starts captions at once if the setting was left on earlier.
        if (LiveCaptions.isEnabled()) {
            captions.start(context, call.getAccount(), call.getUser_2().id);
        }
        fragmentView = layout;
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the app leaves while a call is still live, the call screen's view is handed to the
        // PiP. Glass capture pauses in either case.
        if (fragmentView != null && VoIPService.getSharedInstance() != null) {
            org.telegram.ui.Components.voip.CallPip.show((android.view.ViewGroup) fragmentView);
        }
        glass.setRunning(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the screen comes back, the PiP is removed before capture resumes.
        org.telegram.ui.Components.voip.CallPip.hide();
        glass.setRunning(true);
    }

    @Override
    public void onFragmentDestroy() {
        // The PiP, the captions and the snapshot are torn down before the call itself ends.
        org.telegram.ui.Components.voip.CallPip.hide();
        captions.stop();
        glass.release();
        VoIPService call = VoIPService.getSharedInstance();
        // The shared instance may be null by now, so hangUp is called only while a call exists.
        if (call != null) {
            call.hangUp();
        }
        super.onFragmentDestroy();
    }
}
