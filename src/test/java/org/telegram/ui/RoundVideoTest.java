/*
 * Plays a round video message and checks two things. Leaving its chat keeps it playing in a
 * floating PipTextureView, and that view's Close button ends playback. ShadowMediaPlayer is set up
 * so every source reports six seconds of video. Its create listener keeps the shadow of the player
 * the app creates in player, so the test can read its state.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.telegram.messenger.MediaController;
import org.telegram.utils.pip.PipTextureView;

@RunWith(RobolectricTestRunner.class)
public class RoundVideoTest {

    /**
     * Assigned from the create listener lambda, hence static. It is never reset, so it holds the
     * last player created.
     */
    private static ShadowMediaPlayer player;

    @Test
    public void roundVideoFloatsOnWhenItsChatIsLeftAndStopsWhenClosed() {
        // The device's player: a file decodes as a six-second video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        LaunchActivity activity = Ui.launch();
        android.os.Bundle args = new android.os.Bundle();
        // user_id 1500 opens that user's chat directly; there the round video message shows as
        // Video.
        args.putLong("user_id", 1500);
        LaunchActivity.getLastFragment().presentFragment(new ChatActivity(args));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Video") != null);
        Ui.tapRow("Video");
        // isReallyPlaying requires the player to have actually started, not just to exist.
        Ui.waitFor(() -> player != null && player.isReallyPlaying());
        assertEquals("Video", MediaController.getInstance().getPlayingMessageObject().messageText);

        // Back leaves the chat while the video keeps playing, so the floating view appears on the
        // screen below.
        activity.onBackPressed();
        PipTextureView pip = Ui.first(Ui.screen(), PipTextureView.class);
        assertNotNull(pip);
        Ui.described((View) pip.getParent(), "Close").performClick();
        assertNull(Ui.first(Ui.screen(), PipTextureView.class));
        assertNull(MediaController.getInstance().getPlayingMessageObject());
        // Closing the floating view releases the player, which leaves its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
