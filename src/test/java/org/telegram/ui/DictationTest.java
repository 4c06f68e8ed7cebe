/*
 * Tests dictation in a chat against a fake microphone. `speak` installs a `ShadowAudioRecord`
 * source that builds 16 kHz 16-bit PCM from bursts of (ms on, ms off, Hz) and sleeps so reading
 * keeps real time. `played` is shared between that reader thread and the test thread. `dictate`
 * clears the field, presses Dictate, waits until 300 ms past the clip's end, presses again, and
 * returns the field's text. The class setup adds a Spanish model and a language detector to the
 * world file. `Frame` records text, rounded shapes and layers for the listening-animation test.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.DictationLid;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    /** The microphone plays bursts of a tone (ms on, ms off, Hz), then silence, in real time. */
    private static volatile int[] clip;
    /**
     * Total samples delivered since `speak`. At 16 samples per ms, `played / 16` is the audio time
     * in ms.
     */
    private static volatile long played;

    private static void speak(int... bursts) {
        clip = bursts;
        played = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Two bytes per sample; `i + 1 < offset + size` stops before a lone trailing byte,
                // which is left as it is.
                for (int i = offset; i + 1 < offset + size; i += 2, played++) {
                    long ms = played / 16, t = 0;
                    short s = 0;
                    // Walks the bursts, each three ints. If `ms` falls inside a burst's on-time,
                    // the sample is a sine at its Hz with amplitude 6000. For (400, 200, 3500), ms
                    // 0–399 carry 3500 Hz, and from 400 on there is silence. An incomplete triple
                    // at the end is skipped.
                    for (int b = 0; b + 2 < clip.length; b += 3) {
                        if (ms >= t && ms < t + clip[b]) {
                            s = (short) (6000 * Math.sin(2 * Math.PI * clip[b + 2] * played / 16000.0));
                        }
                        t += clip[b] + clip[b + 1];
                    }
                    // Little-endian: low byte first, then high byte.
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    // `size` bytes are `size/2` samples, which is `size/32` ms at 16 kHz. So 3200
                    // bytes sleep 100 ms and audio arrives at real-time pace.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignore) {
                }
                return size;
            }
        });
    }

    /**
     * Length of the whole clip. For (300,200,200, 300,200,200, 300,400,200) it is 500 + 500 + 700
     * = 1700 ms.
     */
    private static long clipMs() {
        long t = 0;
        for (int b = 0; b + 2 < clip.length; b += 3) {
            t += clip[b] + clip[b + 1];
        }
        return t;
    }

    private static String dictate(int... bursts) {
        speak(bursts);
        EditText field = Ui.first(Ui.screen(), EditText.class);
        // Clearing first means the returned text holds only this dictation.
        field.setText("");
        View button = Ui.described(Ui.screen(), "Dictate");
        button.performClick();
        // Waits until 300 ms of silence after the clip has been fed, so the last word is heard
        // before stopping.
        Ui.waitFor(() -> played / 16 > clipMs() + 300);
        button.performClick();
        // The button's alpha returning to 1 is taken as the sign that dictation has stopped.
        Ui.waitFor(() -> button.getAlpha() == 1f);
        return field.getText().toString();
    }

    /**
     * Every word the added Spanish model can output, which `allIn` checks results against.
     */
    private static final String SPANISH = "hola gracias buenos dias manana ventana tarde llamame luego perfecto";

    /** The default world with a Spanish model and the language detector (en, es, nospeech, other). */
    @BeforeClass
    public static void worldWithDetector() throws Exception {
        // Copies `stubs/world.json`, appends an "es" model and a "tinylid" model whose words are
        // the four labels, and points the "world" system property at the copy, as `EmptyWorldTest`
        // does with its own file.
        JSONObject world = new JSONObject(new String(Files.readAllBytes(new File("stubs/world.json").toPath())));
        world.getJSONArray("speech_models").put(new JSONObject().put("languages", new org.json.JSONArray().put("es")).put("words", SPANISH))
                .put(new JSONObject().put("languages", new org.json.JSONArray().put("tinylid")).put("words", "en\nes\nnospeech\nother"));
        File file = File.createTempFile("world", ".json");
        Files.write(file.toPath(), world.toString().getBytes());
        System.setProperty("world", file.getPath());
    }

    private static boolean allIn(String words, String vocabulary) {
        // True only if there is at least one word and each one is in the vocabulary. "hola luego"
        // passes against SPANISH; "" fails.
        return !words.isEmpty() && Arrays.asList(vocabulary.split(" ")).containsAll(Arrays.asList(words.split(" ")));
    }

    @Test
    public void detectedLanguageMovesTheDictation() throws Exception {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.waitFor(DictationAsr::isUsable);
        // A first dictation, whose text is discarded, runs before the wait for `DictationLid` to
        // be ready.
        dictate(400, 200, 3500);
        Ui.waitFor(DictationLid::isReady);
        // High voices are Spanish to the detector, low ones English.
        String spanish = dictate(400, 200, 3500, 600, 300, 3500);
        String english = dictate(400, 200, 300, 600, 300, 300);
        assertTrue(spanish, allIn(spanish, SPANISH));
        // The first speech model of the unmodified stub file. The added models come after it, so
        // index 0 is the stub's own model.
        String vocabulary = new JSONObject(new String(Files.readAllBytes(new File("stubs/world.json").toPath())))
                .getJSONArray("speech_models").getJSONObject(0).getString("words");
        assertTrue(english, allIn(english, vocabulary));
    }

    @After
    public void tearDown() {
        // Clears the source so a later test can't read audio from this test's clip.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void dictatedSpeechLandsInTheField() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.waitFor(DictationAsr::isUsable);
        // Three bursts are expected to yield three words, and the next two bursts two words.
        String first = dictate(300, 200, 200, 300, 200, 200, 300, 400, 200);
        android.app.Dialog privacy = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(Ui.find(privacy.getWindow().getDecorView(), "Private Speech to Text"));
        privacy.dismiss();
        String second = dictate(700, 300, 900, 150, 300, 1500);
        // The privacy dialog appears on the first dictation only, so no newer dialog exists after
        // the second.
        assertEquals(privacy, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertFalse(first.isEmpty());
        assertFalse(second.isEmpty());
        assertEquals(3, first.split(" ").length);
        assertEquals(2, second.split(" ").length);
        assertNotEquals(first, second);
    }

    /** What a frame of the field draws: its texts, rounded shapes and layers. */
    private static final class Frame extends android.graphics.Canvas {
        final java.util.ArrayList<String> texts = new java.util.ArrayList<>();
        int shapes, layers;

        Frame() {
            // A 1080×200 bitmap gives the field room to draw; what it draws is counted, not
            // inspected.
            super(android.graphics.Bitmap.createBitmap(1080, 200, android.graphics.Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, android.graphics.Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, android.graphics.Paint paint) {
            shapes++;
        }

        @Override
        public int saveLayer(float l, float t, float r, float b, android.graphics.Paint paint) {
            layers++;
            // Calls `super` so that the later `restore` calls match a real saved layer.
            return super.saveLayer(l, t, r, b, paint);
        }
    }

    @Test
    public void listeningFieldGlowsAndLinksToPrivacy() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.waitFor(DictationAsr::isUsable);
        // A clip of 500 + 1200 = 1700 ms.
        speak(300, 200, 200, 900, 300, 300);
        EditText field = Ui.first(Ui.screen(), EditText.class);
        View button = Ui.described(Ui.screen(), "Dictate");
        button.performClick();
        // Starting dictation brings up the privacy dialog, which is closed so the field can be
        // drawn.
        android.app.Dialog first = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        first.dismiss();
        Frame start = new Frame();
        // Twenty frames, 16 ms apart, cover 320 ms of the listening animation.
        for (int i = 0; i < 20; i++) {
            field.draw(start);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        assertTrue(start.texts.contains("Listening…"));
        assertTrue(start.shapes >= 3);
        Frame speaking = new Frame();
        // Frames are drawn during speech to capture the layers its animation uses.
        Ui.waitFor(() -> {
            field.draw(speaking);
            return played / 16 > clipMs() + 300;
        });
        assertTrue(speaking.layers > 0);

        android.text.Spanned note = (android.text.Spanned) Ui.find(Ui.screen(), "Learn more").getText();
        // The clickable span at the note's last character opens the privacy sheet.
        note.getSpans(note.length() - 1, note.length(), android.text.style.ClickableSpan.class)[0].onClick(field);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The sheet is a new dialog, not the first privacy dialog.
        assertNotEquals(first, sheet);
        assertNotNull(Ui.find(sheet.getWindow().getDecorView(), "Private Speech to Text"));
        sheet.dismiss();

        button.performClick();
        Ui.waitFor(() -> button.getAlpha() == 1f);
        assertNull(Ui.find(Ui.screen(), "Learn more"));
        Ui.frames(field);
        Frame stopped = new Frame();
        field.draw(stopped);
        // Once stopped, the field draws none of the glow's rounded shapes.
        assertEquals(0, stopped.shapes);
        assertFalse(field.getText().toString().isEmpty());
    }

    @Test
    public void missingModelFailsTheDictation() {
        Ui.launch();
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("user_id", 1500);
        LaunchActivity.getLastFragment().presentFragment(new ChatActivity(args));
        Ui.waitFor(DictationAsr::isUsable);
        // Waits until user 1500's chat languages include "de-DE" before dictating, so the
        // language's missing model is the cause of the toast.
        Ui.waitFor(() -> org.telegram.ui.Dictation.DictationLanguages.collectForFile(1500).contains("de-DE"));
        speak(300, 200, 200);
        Ui.described(Ui.screen(), "Dictate").performClick();
        Ui.waitFor(() -> "speech model download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Ui.first(Ui.screen(), EditText.class).getText().toString());
    }

    @Test
    public void chatLanguageWithoutModelHasNoRecognition() {
        Ui.launch();
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("user_id", 1501);
        LaunchActivity.getLastFragment().presentFragment(new ChatActivity(args));
        Ui.waitFor(DictationAsr::isUsable);
        // Here the chat language is "fr-FR", which has no recognition at all, and the toast
        // differs from the download failure above.
        Ui.waitFor(() -> org.telegram.ui.Dictation.DictationLanguages.collectForFile(1501).contains("fr-FR"));
        speak(300, 200, 200);
        Ui.described(Ui.screen(), "Dictate").performClick();
        Ui.waitFor(() -> "speech recognition unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Ui.first(Ui.screen(), EditText.class).getText().toString());
    }

    @Test
    public void leavingTheChatTurnsTheMicrophoneOff() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.waitFor(DictationAsr::isUsable);
        speak(300, 200, 200);
        Ui.described(Ui.screen(), "Dictate").performClick();
        // More than 8000 samples means at least half a second has been read.
        Ui.waitFor(() -> played > 16000 / 2);
        LaunchActivity.getLastFragment().finishFragment();
        Ui.settle();
        long heard = played;
        Ui.settle();
        // An unchanged count after a second settle means the source is no longer being read.
        assertEquals(heard, played);
    }
}
