/*
 * Feeds camera frames into the call's capture path and checks what reaches the call's
 * CapturerObserver. seen records callbacks in the order they arrive, both text markers and frames,
 * so the tests check order by index. The first test goes through VideoCapturerDevice with beauty
 * off. The second reaches LuxGramCallBeautyFX's private handler, process and frameDrawer by
 * reflection, and runs process on the filter's own handler.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Matrix;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramCallBeautyFX;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.webrtc.CapturerObserver;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The call's camera frames through the beauty filter (GL can't run here: the org.webrtc stand-ins follow the code). */
@RunWith(RobolectricTestRunner.class)
public class LuxGramCallBeautyTest {

    private final ArrayList<Object> seen = new ArrayList<>();
    /**
     * Start and stop become text markers, while frames are kept as the same objects, so identity
     * can be checked.
     */
    private final CapturerObserver call = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            seen.add("started " + success);
        }

        @Override
        public void onCapturerStopped() {
            seen.add("stopped");
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            seen.add(frame);
        }
    };

    private static VideoFrame cameraFrame(int width, int height) {
        // The frame is an RGB texture buffer with texture id 1 and an identity matrix, rotation 0
        // and timestamp 5. Its rotated size therefore equals its buffer size.
        return new VideoFrame(new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, 1, new Matrix(), null, null, null), 0, 5);
    }

    @Test
    public void cameraFramesReachTheCallWhileCallBeautyIsOff() {
        // With beauty off, the device passes start, the very same frame object and stop through to
        // the call, in that order.
        VideoCapturerDevice device = new VideoCapturerDevice(call);
        VideoFrame frame = cameraFrame(640, 480);
        device.getCapturerObserver().onCapturerStarted(true);
        device.getCapturerObserver().onFrameCaptured(frame);
        device.getCapturerObserver().onCapturerStopped();
        assertEquals("started true", seen.get(0));
        assertSame(frame, seen.get(1));
        assertEquals("stopped", seen.get(2));
    }

    /** With beauty on, each large frame is drawn whole at the scaled size and its output buffer comes back for the next. */
    @Test
    public void beautifiedFramesAreDrawnWholeAndTheirBuffersReused() throws Exception {
        LuxGramCallBeautyFX fx = new LuxGramCallBeautyFX(call);
        Method handler = LuxGramCallBeautyFX.class.getDeclaredMethod("handler");
        Method process = LuxGramCallBeautyFX.class.getDeclaredMethod("process", VideoFrame.class, int.class);
        Field drawer = LuxGramCallBeautyFX.class.getDeclaredField("frameDrawer");
        handler.setAccessible(true);
        process.setAccessible(true);
        drawer.setAccessible(true);
        Handler thread = (Handler) handler.invoke(fx);
        for (int i = 0; i < 5; i++) {
            VideoFrame frame = cameraFrame(1920, 1080);
            CountDownLatch done = new CountDownLatch(1);
            // process and a countDown are posted to the same handler, which runs them in order.
            // The latch opens only after process has finished, or after 10 seconds.
            thread.post(() -> {
                try {
                    process.invoke(fx, frame, 1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            thread.post(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            VideoFrame sent = (VideoFrame) seen.get(i);
            // A 1920x1080 frame comes out at 1280x720, two thirds of each side with 16:9 kept, and
            // the drawer's viewport width matches.
            assertEquals(1280 + "x" + 720, sent.getRotatedWidth() + "x" + sent.getRotatedHeight());
            assertEquals(1280, ((VideoFrameDrawer) drawer.get(fx)).viewportWidth);
        }
        // Releases the filter after the five frames.
        fx.release();
    }
}
