/*
 * Drives voice-message recording end to end: a fake microphone source feeds generated 16-bit
 * samples in real time, the UI helpers tap the record control to start and stop, and each test
 * checks what reaches the chat through MessagesController account 1 (account 0 for dialog 1501).
 * The shared state is the static sample counter, which the source advances on the recorder's
 * thread and the tests poll to decide when enough audio exists. Each test calls microphone()
 * before launch, except the failing-microphone test, which installs its own source; tearDown
 * removes whichever source was set.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.Components.voice.VoiceTextPanel;
import org.telegram.ui.Components.voice.VoiceTranscriber;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.DictationLanguages;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    /**
     * Samples handed out since microphone() last ran; volatile because the recorder thread writes
     * it while the test thread polls it in waitFor.
     */
    private static volatile long recorded;

    /** The microphone hums a tone for 400 ms and, after 200 ms, for 600 ms more, then is quiet, in real time. */
    private static void microphone() {
        // Reset so each test's sample thresholds start from zero rather than from the previous
        // test's total.
        recorded = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills little-endian 16-bit samples pairwise, counting one per sample; an odd
                // trailing byte is left untouched.
                for (int i = offset; i + 1 < offset + size; i += 2, recorded++) {
                    // At 16000 samples a second, 6400 samples are 400 ms, the second tone starts
                    // at 9600 (200 ms later) and ends at 19200 (600 ms after that).
                    boolean voiced = recorded < 6400 || recorded >= 9600 && recorded < 19200;
                    // A 300 Hz sine at amplitude 5000, sampled at 16000 Hz; silent samples are
                    // exact zeros, which the pitch test relies on to count voiced samples.
                    short s = voiced ? (short) (5000 * Math.sin(2 * Math.PI * 300 * recorded / 16000.0)) : 0;
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    // Paces delivery to real time: size bytes are size/2 samples, and at 16
                    // samples a millisecond that is size/32 ms, e.g. 3200 bytes sleep 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignore) {
                }
                // Reports every requested byte as read.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // The source is static in ShadowAudioRecord, so clearing it keeps one test's microphone
        // from feeding the next.
        ShadowAudioRecord.clearSource();
    }

    /** Records until the microphone has given the seconds, stops into the preview and waits for its transcript. */
    private static EditText recordAndPreview(double seconds) {
        // The same control starts recording on the first click and stops it on the second.
        View voice = Ui.described(Ui.screen(), "Record voice message");
        voice.performClick();
        // recorded counts samples, so 16000 * seconds is the wanted length, e.g. 1.5 s waits for
        // more than 24000 samples.
        Ui.waitFor(() -> recorded > 16000 * seconds);
        voice.performClick();
        // The panel is looked up on each poll because it appears only after the stop; the preview
        // is ready once its edit field is shown.
        Ui.waitFor(() -> Ui.first(Ui.screen(), VoiceTextPanel.class) != null && Ui.first(Ui.screen(), VoiceTextPanel.class).editText.isShown());
        return Ui.first(Ui.screen(), VoiceTextPanel.class).editText;
    }

    /** The last message of Omid's chat as the other account sees it (the server keeps earlier tests' messages). */
    private static MessageObject lastToOmid() {
        // Polls until account 1 holds a last message for dialog 1001, since messages arrive from
        // the server thread.
        Ui.waitFor(() -> MessagesController.getInstance(1).dialogMessage.get(1001L) != null);
        return MessagesController.getInstance(1).dialogMessage.get(1001L);
    }

    /** With voice confirmation off, records 1.5 s in Omid's chat and stops, which sends; waits for it to arrive. */
    private static void recordAndSendToOmid() {
        // With confirmation off, the stop click sends directly instead of opening the transcript
        // preview.
        org.telegram.messenger.LuxGramSendGuard.setVoiceConfirmEnabled(false);
        Ui.tapRow("Omid Karimi");
        // The id before recording lets the wait below tell a new message from one left by an
        // earlier test.
        int before = lastToOmid().getId();
        View voice = Ui.described(Ui.screen(), "Record voice message");
        voice.performClick();
        Ui.waitFor(() -> recorded > 16000 * 1.5);
        voice.performClick();
        // Requires both a higher id and a voice message, so an unrelated newer message does not
        // end the wait.
        Ui.waitFor(() -> lastToOmid().getId() > before && lastToOmid().isVoice());
    }

    @Test
    public void recordedVoiceIsSentWithItsTranscript() throws Exception {
        microphone();
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        // The recogniser must be ready before recording, or the preview would have no transcript
        // to compare.
        Ui.waitFor(DictationAsr::isUsable);
        int before = lastToOmid().getId();
        String transcript = recordAndPreview(1.5).getText().toString();
        // A third click on the record control, now in the preview, sends the recording with its
        // transcript.
        Ui.described(Ui.screen(), "Record voice message").performClick();
        Ui.waitFor(() -> {
            MessageObject last = lastToOmid();
            // Waits for the media document too, because the message can appear before its
            // attachment is filled in.
            return last.getId() > before && last.messageOwner.media != null && last.messageOwner.media.document != null;
        });
        MessageObject arrived = MessagesController.getInstance(1).dialogMessage.get(1001L);
        // The recogniser heard the two tones as two words of the chat language's model.
        assertEquals(transcript, arrived.messageOwner.message);
        // The allowed words are the space-separated words of the first speech model in
        // stubs/world.json.
        String vocabulary = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/world.json"))))
                .getJSONArray("speech_models").getJSONObject(0).getString("words");
        // Two tones separated by silence must give exactly two words, each in that vocabulary,
        // compared in lower case.
        String[] words = transcript.toLowerCase().split(" ");
        assertEquals(2, words.length);
        assertTrue(transcript, Arrays.asList(vocabulary.split(" ")).containsAll(Arrays.asList(words)));
        assertEquals("audio/wav", arrived.messageOwner.media.document.mime_type);
        // More than 32000 bytes, above one second of 16-bit samples at 16000 Hz, for a 1.5 s
        // recording.
        assertTrue(arrived.messageOwner.media.document.size > 16000 * 2);
        // It is a voice message, shown in the chat as a voice bubble.
        assertTrue(arrived.isVoice());
        Ui.waitFor(() -> Ui.first(Ui.screen(), org.telegram.ui.Cells.ChatMessageCell.class) != null);
    }

    @Test
    public void withoutVoiceConfirmationTheStopSends() {
        microphone();
        Ui.launch();
        recordAndSendToOmid();
        // With no preview there is no transcript, so the message text is empty and the demo
        // transcript text is nowhere on screen.
        assertEquals("", MessagesController.getInstance(1).dialogMessage.get(1001L).messageOwner.message);
        assertNull(Ui.find(Ui.screen(), VoiceTranscriber.DEMO_TEXT));
    }

    @Test
    public void tooShortRecordingIsNotSent() {
        microphone();
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        int before = MessagesController.getInstance(1).dialogMessage.get(1001L).getId();
        // 0.2 s is 3200 samples; the preview still opens before the send attempt.
        recordAndPreview(0.2);
        Ui.described(Ui.screen(), "Record voice message").performClick();
        // Sending a recording this short is expected to raise a toast and close the preview panel.
        Ui.waitFor(() -> "too short".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Ui.first(Ui.screen(), VoiceTextPanel.class));
        // Settling lets any late send land before the ids are compared, so an unchanged id means
        // nothing was sent.
        Ui.settle();
        assertEquals(before, MessagesController.getInstance(1).dialogMessage.get(1001L).getId());
        assertNotNull(Ui.described(Ui.screen(), "Record voice message"));
    }

    @Test
    public void withoutAModelTheTranscriptIsLeftEmpty() {
        microphone();
        Ui.launch();
        android.os.Bundle args = new android.os.Bundle();
        // Opens account 0's chat with user 1501 directly rather than through the chat list.
        args.putLong("user_id", 1501);
        LaunchActivity.getLastFragment().presentFragment(new ChatActivity(args));
        Ui.waitFor(DictationAsr::isUsable);
        // Waits until the chat's dictation languages include fr-FR, the case this test expects to
        // have no recognition model.
        Ui.waitFor(() -> DictationLanguages.collectForFile(1501).contains("fr-FR"));
        EditText field = recordAndPreview(1.5);
        // With nothing recognised, the field stays empty and its hint invites typing instead.
        assertEquals("", field.getText().toString());
        assertEquals("Nothing recognised — type here", field.getHint().toString());
        Ui.described(Ui.screen(), "Record voice message").performClick();
        // The recording is still sent as a voice message, and its text stays empty.
        Ui.waitFor(() -> MessagesController.getInstance(0).dialogMessage.get(1501L) != null
                && MessagesController.getInstance(0).dialogMessage.get(1501L).isVoice());
        assertEquals("", MessagesController.getInstance(0).dialogMessage.get(1501L).messageOwner.message);
    }

    @Test
    public void voiceEffectChangesThePitchOfTheSentRecording() throws Exception {
        microphone();
        Ui.launch();
        // Picks the Giant voice effect in Settings, then returns to the chat list before
        // recording.
        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Voice effect: Off").performClick();
        Ui.tapInDialog("Giant");
        LaunchActivity.getLastFragment().finishFragment();
        recordAndSendToOmid();
        org.telegram.tgnet.TLRPC.Document document = MessagesController.getInstance(1).dialogMessage.get(1001L).messageOwner.media.document;
        // Downloads the sent document through account 1's FileLoader and waits for its file to
        // exist locally.
        java.io.File file = org.telegram.messenger.FileLoader.getInstance(1).getPathToAttach(document);
        org.telegram.messenger.FileLoader.getInstance(1).loadFile(document, null, 1, 0);
        Ui.waitFor(file::exists);
        // The microphone's 300 Hz hum arrives at 300 * 0.6 Hz: its rising zero crossings per voiced second
        java.nio.ShortBuffer pcm = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()), 44, (int) file.length() - 44)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The samples are the file after its 44-byte WAV header, read as little-endian 16-bit
        // values; each step from negative to non-negative is one rising crossing, one per sine
        // cycle.
        int rising = 0;
        int voiced = 0;
        for (int i = 1; i < pcm.limit(); i++) {
            rising += pcm.get(i - 1) < 0 && pcm.get(i) >= 0 ? 1 : 0;
            // Only non-zero samples count as voiced, so the recorded silences do not dilute the
            // rate.
            voiced += pcm.get(i) != 0 ? 1 : 0;
        }
        // Crossings per voiced sample times 16000 gives Hz; for example, 180 crossings over 16000
        // voiced samples is 180, and the result must be within 5 Hz of that.
        assertEquals(180, rising * 16000.0 / voiced, 5);
    }

    @Test
    public void leavingTheChatDropsTheRecording() {
        microphone();
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        int before = MessagesController.getInstance(1).dialogMessage.get(1001L).getId();
        Ui.described(Ui.screen(), "Record voice message").performClick();
        // More than 16000 samples means over a second has been recorded when the chat is closed.
        Ui.waitFor(() -> recorded > 16000);
        LaunchActivity.getLastFragment().finishFragment();
        Ui.settle();
        // An unchanged count across the second settle shows the recorder stopped reading once the
        // chat closed.
        long heard = recorded;
        Ui.settle();
        assertEquals(heard, recorded);
        // No audio file is left in the audio media directory, and account 1 got no new message.
        assertEquals(0, org.telegram.messenger.FileLoader.getDirectory(org.telegram.messenger.FileLoader.MEDIA_DIR_AUDIO).list().length);
        assertEquals(before, MessagesController.getInstance(1).dialogMessage.get(1001L).getId());
    }

    /** A microphone that fails while recording ends the recording with an error. */
    @Test
    public void aFailingMicrophoneEndsTheRecording() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read fails with ERROR_DEAD_OBJECT, so the first read after the record
                // click fails.
                return android.media.AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.described(Ui.screen(), "Record voice message").performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the numeric error code after "read failed: ".
        assertEquals("read failed: " + android.media.AudioRecord.ERROR_DEAD_OBJECT, ShadowToast.getTextOfLatestToast());
    }

    /** The voice panel's font (fonts/rmedium.ttf) comes from the app's assets, not the system's fallback. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void panelFontLoadsFromTheAsset() {
        // NATIVE graphics mode loads real typefaces; assertNotSame checks only that the asset
        // typeface is a different object from the system's medium sans-serif.
        assertNotSame(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL),
                org.telegram.messenger.AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
    }
}
