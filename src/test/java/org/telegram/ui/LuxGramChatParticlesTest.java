/*
 * Checks send sparks, rain on incoming messages and love-mode hearts. Only the open chat's
 * LuxGramChatEffects is drawn into a bitmap, and its visible pixels are counted. effects reads
 * ChatActivity's private field by reflection. particlePixels keeps the busiest of 25 frames.
 * fadeOut draws until all three particle lists are empty, so each check starts from none.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.Components.LuxGramChatEffects;
import org.telegram.ui.Components.RecyclerListView;

/** The send sparks and the rain on incoming messages (their settings stay for the JVM, so apart from the ambient test). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LuxGramChatParticlesTest {

    /** The open chat's particles. */
    static LuxGramChatEffects effects() throws Exception {
        // The last fragment must be a ChatActivity, or the field read fails.
        java.lang.reflect.Field field = ChatActivity.class.getDeclaredField("effects");
        field.setAccessible(true);
        return (LuxGramChatEffects) field.get(LaunchActivity.getLastFragment());
    }

    /** The most pixels the chat's particles alone draw in one frame, over half a second. */
    static int particlePixels() throws Exception {
        View list = Ui.first(Ui.screen(), RecyclerListView.class);
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // One pixel array sized width times height is reused for every frame.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        int most = 0;
        for (int i = 0; i < 25; i++) {
            bitmap.eraseColor(0);
            effects().draw(new Canvas(bitmap));
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            int count = 0;
            for (int pixel : pixels) {
                count += (pixel >>> 24) != 0 ? 1 : 0;
            }
            // The maximum is kept, not the last frame, because a burst can peak and fade within
            // the half second.
            most = Math.max(most, count);
            Thread.sleep(20);
        }
        return most;
    }

    /** Draws until the particles are gone. */
    static void fadeOut() throws Exception {
        // Each round draws 25 frames 20 ms apart, about half a second. It stops once sparks,
        // hearts and goldRain are all empty, with a cap of 400 rounds.
        for (int i = 0; i < 400 && !(effects().sparks.isEmpty() && effects().hearts.isEmpty() && effects().goldRain.isEmpty()); i++) {
            particlePixels();
        }
    }

    @Test
    public void sendSparksAndIncomingRainShowInTheChat() throws Exception {
        Ui.launch();
        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Sparks when sending").performClick();
        Ui.find(Ui.screen(), "Rain on new messages").performClick();
        LuxGramChatEffectsTest.openChat();
        // Nothing has been sent yet, so the effects draw no pixels.
        assertEquals(0, particlePixels());
        Ui.send("Sparks!");
        assertTrue(particlePixels() > 50);
        fadeOut();
        // Account 1 sends to user 1001. The wait ends when account 0's dialog 1002 shows the text
        // as its last message.
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("Gold rain", 1001));
        Ui.waitFor(() -> "Gold rain".equals(MessagesController.getInstance(0).dialogMessage.get(1002L).messageOwner.message));
        // An incoming message makes rain, not hearts, even though hearts exist as a list.
        assertTrue(effects().hearts.isEmpty());
        assertTrue(particlePixels() > 50);
        fadeOut();

        // In love mode a send bursts hearts instead.
        LaunchActivity.getLastFragment().finishFragment();
        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Love mode").performClick();
        LuxGramChatEffectsTest.openChat();
        Ui.send("Hearts!");
        // In love mode the send fills hearts: sparks stays empty, yet pixels are drawn.
        assertTrue(effects().sparks.isEmpty());
        assertTrue(particlePixels() > 50);
    }
}
