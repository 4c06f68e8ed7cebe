package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.Dictation.DictationAsr;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    /** The microphone plays bursts of a tone (ms on, ms off, Hz), then silence, in real time. */
    private static volatile int[] clip;
    private static volatile long played;

    private static void speak(int... bursts) {
        clip = bursts;
        played = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, played++) {
                    long ms = played / 16, t = 0;
                    short s = 0;
                    for (int b = 0; b + 2 < clip.length; b += 3) {
                        if (ms >= t && ms < t + clip[b]) {
                            s = (short) (6000 * Math.sin(2 * Math.PI * clip[b + 2] * played / 16000.0));
                        }
                        t += clip[b] + clip[b + 1];
                    }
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
        field.setText("");
        View button = Ui.described(Ui.screen(), "Dictate");
        button.performClick();
        Ui.waitFor(() -> played / 16 > clipMs() + 300);
        button.performClick();
        Ui.waitFor(() -> button.getAlpha() == 1f);
        return field.getText().toString();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void dictatedSpeechLandsInTheField() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.waitFor(DictationAsr::isUsable);
        String first = dictate(300, 200, 200, 300, 200, 200, 300, 400, 200);
        android.app.Dialog privacy = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(Ui.find(privacy.getWindow().getDecorView(), "Private Speech to Text"));
        privacy.dismiss();
        String second = dictate(700, 300, 900, 150, 300, 1500);
        assertEquals(privacy, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertFalse(first.isEmpty());
        assertFalse(second.isEmpty());
        assertEquals(3, first.split(" ").length);
        assertEquals(2, second.split(" ").length);
        assertNotEquals(first, second);
    }

    @Test
    public void missingModelFailsTheDictation() {
        Ui.launch();
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("user_id", 1500);
        LaunchActivity.getLastFragment().presentFragment(new ChatActivity(args));
        Ui.waitFor(DictationAsr::isUsable);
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
        Ui.waitFor(() -> org.telegram.ui.Dictation.DictationLanguages.collectForFile(1501).contains("fr-FR"));
        speak(300, 200, 200);
        Ui.described(Ui.screen(), "Dictate").performClick();
        Ui.waitFor(() -> "speech recognition unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Ui.first(Ui.screen(), EditText.class).getText().toString());
    }
}
