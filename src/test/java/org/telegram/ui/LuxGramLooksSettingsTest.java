/*
 * Covers three groups of rows on the settings screen. The storage row sums the cached media, and
 * the sweep clears it. The voice effect and story rows change the LuxGramMedia settings. The sound
 * rows import a notification sound, or fall back to the bundled one or to none. Each test launches
 * the app and opens Settings itself, and sizes are formatted with the platform Formatter, so the
 * expected text matches the device locale.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LuxGramLuxSounds;
import org.telegram.messenger.LuxGramMedia;
import org.telegram.messenger.LuxGramStorageButler;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LuxGramAnimatedGradient;

import java.io.File;
import java.nio.file.Files;

/** The media, storage and sound rows of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LuxGramLooksSettingsTest {

    @Test
    public void storageRowShowsTheCacheAndTheSweepEmptiesIt() throws Exception {
        Ui.launch();
        // Writes 3000 bytes to the image cache and 2000 to the video cache; the storage row must
        // show their 5000-byte sum.
        Files.write(new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_IMAGE), "photo_1.jpg").toPath(), new byte[3000]);
        Files.write(new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_VIDEO), "doc_2").toPath(), new byte[2000]);
        Ui.openMenu("Settings");
        String full = Formatter.formatFileSize(Ui.screen().getContext(), 5000);
        assertNotNull(Ui.find(Ui.screen(), "Storage: " + full));
        // Clearing reports the freed 5000 bytes in a toast, after which the row shows a formatted
        // zero.
        Ui.find(Ui.screen(), "Clear the media cache").performClick();
        assertEquals("Freed " + full, ShadowToast.getTextOfLatestToast());
        assertNotNull(Ui.find(Ui.screen(), "Storage: " + Formatter.formatFileSize(Ui.screen().getContext(), 0)));
        Ui.find(Ui.screen(), "Keep original file names").performClick();
        assertTrue(LuxGramStorageButler.keepOriginalNames());
    }

    @Test
    public void voiceEffectAndStoryBackgroundRows() {
        Ui.launch();
        Ui.openMenu("Settings");
        // The voice effect row starts at Off; choosing Deep in its dialog stores VOICE_FX_DEEP and
        // relabels the row.
        Ui.find(Ui.screen(), "Voice effect: Off").performClick();
        Ui.tapInDialog("Deep");
        assertEquals(LuxGramMedia.VOICE_FX_DEEP, LuxGramMedia.getVoiceFx());
        assertNotNull(Ui.find(Ui.screen(), "Voice effect: Deep"));
        // The animated story background shows behind its switch while it is on
        assertTrue(Ui.find(Ui.screen(), "Animated story background").getBackground() instanceof LuxGramAnimatedGradient);
        // Switching the story background off removes the background drawable entirely, leaving
        // null.
        Ui.find(Ui.screen(), "Animated story background").performClick();
        Ui.settle();
        assertNull(Ui.find(Ui.screen(), "Animated story background").getBackground());
        Ui.find(Ui.screen(), "Stories in HD").performClick();
        assertTrue(LuxGramMedia.storyHd());
    }

    @Test
    public void importedSoundBecomesTheModesNotificationSound() throws Exception {
        LaunchActivity activity = Ui.launch();
        Ui.openMenu("Settings");
        // The default channel sound is an android.resource URI built from the package name and the
        // bundled raw resource id.
        String bundled = "android.resource://org.telegram.messenger/" + R.raw.luxgram_notif_gold;
        assertEquals(bundled, LuxGramLuxSounds.channelSound());

        Ui.find(Ui.screen(), "Import a notification sound").performClick();
        // The import row starts a GET_CONTENT picker for a result, which the test answers with the
        // URI of a temp file.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File chime = File.createTempFile("chime", ".wav");
        // Four bytes are enough: the stored sound must sit under a luxgram_sounds path and keep
        // all 4 bytes.
        Files.write(chime.toPath(), new byte[]{82, 73, 70, 70});
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chime)));
        assertEquals("Sound set", ShadowToast.getTextOfLatestToast());
        String custom = LuxGramLuxSounds.channelSound();
        assertTrue(custom.contains("luxgram_sounds"));
        assertEquals(4, new File(custom).length());

        // A custom sound that is gone falls back to the bundled one; switched off there is none
        new File(custom).delete();
        assertEquals(bundled, LuxGramLuxSounds.channelSound());
        ((Switch) Ui.find(Ui.screen(), "Theme notification sound")).performClick();
        assertNull(LuxGramLuxSounds.channelSound());
    }
}
