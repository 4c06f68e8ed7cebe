package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.Components.voice.VoiceTranscriber;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    private static volatile long recorded;

    /** The microphone hums a tone, in real time. */
    private static void microphone() {
        recorded = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, recorded++) {
                    short s = (short) (5000 * Math.sin(2 * Math.PI * 300 * recorded / 16000.0));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignore) {
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedVoiceIsSentWithItsTranscript() {
        microphone();
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        View voice = Ui.described(Ui.screen(), "Record voice message");
        voice.performClick();
        Ui.waitFor(() -> recorded > 16000 * 1.5);
        voice.performClick();
        Ui.waitFor(() -> Ui.find(Ui.screen(), VoiceTranscriber.DEMO_TEXT) != null);
        voice.performClick();
        Ui.waitFor(() -> {
            MessageObject last = MessagesController.getInstance(1).dialogMessage.get(1001L);
            return last != null && last.messageOwner.media != null && last.messageOwner.media.document != null;
        });
        MessageObject arrived = MessagesController.getInstance(1).dialogMessage.get(1001L);
        assertEquals(VoiceTranscriber.DEMO_TEXT, arrived.messageOwner.message);
        assertEquals("audio/wav", arrived.messageOwner.media.document.mime_type);
        assertTrue(arrived.messageOwner.media.document.size > 16000 * 2);
        // It is a voice message, shown in the chat as a voice bubble.
        assertTrue(arrived.isVoice());
        Ui.waitFor(() -> Ui.first(Ui.screen(), org.telegram.ui.Cells.ChatMessageCell.class) != null);
    }

    @Test
    public void withoutVoiceConfirmationTheStopSends() {
        microphone();
        Ui.launch();
        org.telegram.messenger.LuxGramSendGuard.setVoiceConfirmEnabled(false);
        Ui.tapRow("Omid Karimi");
        View voice = Ui.described(Ui.screen(), "Record voice message");
        voice.performClick();
        Ui.waitFor(() -> recorded > 16000 * 1.5);
        voice.performClick();
        Ui.waitFor(() -> MessagesController.getInstance(1).dialogMessage.get(1001L).isVoice());
        assertEquals("", MessagesController.getInstance(1).dialogMessage.get(1001L).messageOwner.message);
        assertNull(Ui.find(Ui.screen(), VoiceTranscriber.DEMO_TEXT));
    }

    @Test
    public void tooShortRecordingIsNotSent() {
        microphone();
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        int before = MessagesController.getInstance(1).dialogMessage.get(1001L).getId();
        View voice = Ui.described(Ui.screen(), "Record voice message");
        voice.performClick();
        Ui.waitFor(() -> recorded > 16000 * 0.2);
        voice.performClick();
        Ui.waitFor(() -> Ui.find(Ui.screen(), VoiceTranscriber.DEMO_TEXT) != null);
        voice.performClick();
        Ui.waitFor(() -> "too short".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Ui.find(Ui.screen(), VoiceTranscriber.DEMO_TEXT));
        Ui.settle();
        assertEquals(before, MessagesController.getInstance(1).dialogMessage.get(1001L).getId());
        assertNotNull(Ui.described(Ui.screen(), "Record voice message"));
    }

    /** The voice panel's font (fonts/rmedium.ttf) comes from the app's assets, not the system's fallback. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void panelFontLoadsFromTheAsset() {
        assertNotSame(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL),
                org.telegram.messenger.AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
    }
}
