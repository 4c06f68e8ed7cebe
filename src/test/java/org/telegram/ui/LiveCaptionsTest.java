/*
 * Tests live captions and the picture-in-picture view of a call started from Omid Karimi's chat.
 * `captions` joins every `TextView` under a view. `pip` finds the view whose class is named
 * `CallSystemPipView`. `VideoSurface` is installed as a shadow for the video test. It gives
 * `SurfaceView` a holder with a real `Surface`, so the captions view can copy the call's video
 * into its `RenderNode`.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RenderNode;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.telegram.messenger.voip.NativeInstance;
import org.telegram.ui.Components.voip.LiveCaptionsView;
import org.telegram.ui.Dictation.DictationAsr;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LiveCaptionsTest {

    /** The caption lines shown, joined. */
    private static String captions(View view) {
        if (view instanceof TextView) {
            // Each line ends with "\n", so text from separate views stays apart in the joined
            // result.
            return ((TextView) view).getText().toString() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // Depth-first over children; a view that is neither a `TextView` nor a `ViewGroup` adds
        // nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(captions(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The call's PiP content on screen, or null. */
    private static View pip(View view) {
        // Matched by simple class name; the first match in depth-first order is returned.
        if (view.getClass().getSimpleName().equals("CallSystemPipView")) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = pip(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void incomingCallAudioIsCaptioned() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.waitFor(DictationAsr::isUsable);
        Ui.openMenu("Call");
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof CallActivity);
        Ui.described(Ui.screen(), "Live captions").performClick();
        Thread speaker = new Thread(() -> {
            // Omid speaks (SSRC 7): 400 ms of voice, 300 ms of quiet, four times, in 60 ms packets.
            for (int n = 0, sample = 0; n < 50; n++) {
                byte[] pcm = new byte[960 * 2];
                for (int i = 0; i < 960; i++, sample++) {
                    // The pattern repeats every 11200 samples (700 ms): the first 6400 (400 ms)
                    // are a 250 Hz tone, the rest silence. Four periods take 2800 ms of the 3 s.
                    short s = sample % 11200 < 6400 ? (short) (6000 * Math.sin(2 * Math.PI * 250 * sample / 16000.0)) : 0;
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                // Delivered as incoming audio from SSRC 7, which the captions are expected to
                // label "Omid".
                NativeInstance.deliverIncomingAudio(7, pcm);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    // An interrupt ends the speaker thread early.
                    return;
                }
            }
        });
        speaker.start();
        LiveCaptionsView view = Ui.first(Ui.screen(), LiveCaptionsView.class);
        // `(?s)` lets `.` match line breaks. The first line must be "Omid", two spaces, then at
        // least two words.
        Ui.waitFor(() -> captions(view).matches("(?s)Omid  \\S+ \\S+.*"));
        assertTrue(captions(view).startsWith("Omid  "));
    }

    /** The host's surface for the call's video view (Robolectric's holder has none). */
    @Implements(SurfaceView.class)
    public static class VideoSurface extends ShadowSurfaceView {
        /**
         * A `Surface` over a `SurfaceTexture` with texture name 0; every holder this shadow
         * returns shares it.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // A new holder is returned on each call, but all of them hand out the same `surface`.
            return new FakeSurfaceHolder() {
                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
        }
    }

    @Test
    @Config(shadows = VideoSurface.class)
    public void captionBubblesGetACopyOfTheCallsVideo() throws Exception {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.openMenu("Call");
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof CallActivity);
        LiveCaptionsView view = Ui.first(Ui.screen(), LiveCaptionsView.class);
        // `renderNode` is private, so it is read by reflection.
        Field field = LiveCaptionsView.class.getDeclaredField("renderNode");
        field.setAccessible(true);
        RenderNode glass = (RenderNode) field.get(view);
        Ui.waitFor(() -> glass.getWidth() > 0);
        // The copied video must be as wide as the view's parent.
        assertEquals(((View) view.getParent()).getWidth(), glass.getWidth());
    }

    @Test
    public void leavingTheCallShowsItsPip() {
        LaunchActivity activity = Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.openMenu("Call");
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof CallActivity);
        // Calls `onPause` directly to simulate leaving while the call is on screen.
        activity.onPause();
        Ui.waitFor(() -> pip(Ui.screen()) != null && Ui.find(pip(Ui.screen()), "Omid Karimi") != null);
        activity.onResume();
        Ui.settle();
        // Resuming must remove the PiP view.
        assertTrue(pip(Ui.screen()) == null);
    }

    @Test
    public void captionsSwitchOffWhenTheCallsLanguageHasNoModel() {
        Ui.launch();
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("user_id", 1501);
        LaunchActivity.getLastFragment().presentFragment(new ChatActivity(args));
        Ui.waitFor(DictationAsr::isUsable);
        // Waits for "fr-FR" among chat 1501's languages, which has no model, before opening the
        // call.
        Ui.waitFor(() -> org.telegram.ui.Dictation.DictationLanguages.collectForFile(1501).contains("fr-FR"));
        Ui.openMenu("Call");
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof CallActivity);
        android.widget.ImageView button = (android.widget.ImageView) Ui.described(Ui.screen(), "Live captions");
        button.performClick();
        Ui.settle();
        // After the tap, the button's `LiveCaptionsDrawable` must be off.
        assertTrue(!((org.telegram.ui.Components.voip.LiveCaptionsDrawable) button.getDrawable()).isOn());
    }
}
