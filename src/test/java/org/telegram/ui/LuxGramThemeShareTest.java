/*
 * Tests the colour intensity setting and theme sharing. Intensity is measured as the HSV
 * saturation of one accent colour: it is changed through the settings rows and must rise and fall
 * with the setting. Export puts JSON on the clipboard whose personalization.goldness holds the
 * intensity, and importing that JSON restores it. The second test calls importThemeJson directly:
 * it returns null on success and "LuxGramThemeImportBad" on a wrong magic, a too-short attheme or
 * unknown colour keys, and a refused import leaves free theme mode off.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.LuxGramThemeShare;
import org.telegram.ui.ActionBar.Theme;

/** Colour intensity, theme export and import on the settings screen, and the rules of an import. */
@RunWith(RobolectricTestRunner.class)
public class LuxGramThemeShareTest {

    /**
     * Saturation in [0,1] of the current theme's blue text colour.
     */
    static float accentSaturation() {
        float[] hsv = new float[3];
        Color.colorToHSV(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText), hsv);
        return hsv[1];
    }

    /**
     * Row labels carry the current value, so callers name the row by the value the previous step
     * left, for example "Colour intensity: 50", then "Colour intensity: 100".
     */
    static void answer(String row, String text) {
        Ui.find(Ui.screen(), row).performClick();
        Ui.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        Ui.tapButton("OK");
        Ui.settle();
    }

    @Test
    public void intensityTunesTheColoursAndAnExportedThemeComesBackWithIt() throws Exception {
        Ui.launch();
        Ui.openMenu("Settings");
        float start = accentSaturation();
        // Goes from 50 to 100 and then to 0; the saturations must be strictly ordered, strong >
        // start > weak.
        answer("Colour intensity: 50", "100");
        float strong = accentSaturation();
        answer("Colour intensity: 100", "0");
        float weak = accentSaturation();
        assertTrue(strong > start && start > weak);

        Ui.find(Ui.screen(), "Export theme").performClick();
        String json = ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // Exported while the intensity is 0, so goldness is 0.
        assertEquals(0, new JSONObject(json).getJSONObject("personalization").getInt("goldness"));
        // Set back to 100, so the import must bring 0 back.
        answer("Colour intensity: 0", "100");

        answer("Import theme", "not a theme");
        assertEquals("This is not a LuxGram theme", ShadowToast.getTextOfLatestToast());
        answer("Import theme", json);
        assertEquals("Theme imported", ShadowToast.getTextOfLatestToast());
        // The exported intensity is applied again
        assertEquals(0, LuxGramThemeInstaller.getGoldness());
        // Saturation only has to match within 0.02.
        assertEquals(weak, accentSaturation(), 0.02f);
    }

    @Test
    public void importRefusesWhatIsNoThemeAndKeepsASmallThemeAfterTheNextStart() throws Exception {
        Ui.launch();
        StringBuilder colors = new StringBuilder();
        // Each line is 32 characters, so the loop stops after ten lines at 320 characters, over
        // 256 and under 1024 as the comment below requires.
        while (colors.length() < 300) {
            colors.append("windowBackgroundWhite=#ff102030\n");
        }
        JSONObject theme = new JSONObject().put("magic", "LUXTHEME1").put("name", "Night").put("attheme", colors.toString());
        assertEquals("LuxGramThemeImportBad", LuxGramThemeShare.importThemeJson(new JSONObject(theme.toString()).put("magic", "OTHER").toString()));
        // A single line without its newline is 31 characters, too short to be accepted.
        assertEquals("LuxGramThemeImportBad", LuxGramThemeShare.importThemeJson(new JSONObject(theme.toString()).put("attheme", "windowBackgroundWhite=#ff102030").toString()));
        // Same length, but no line names a known theme key.
        assertEquals("LuxGramThemeImportBad", LuxGramThemeShare.importThemeJson(new JSONObject(theme.toString()).put("attheme", colors.toString().replace("windowBackgroundWhite", "noSuchKey")).toString()));
        assertFalse(LuxGramThemeInstaller.isFreeThemeMode());

        // A valid import returns null and applies the colour at once.
        assertEquals(null, LuxGramThemeShare.importThemeJson(theme.toString()));
        assertEquals(0xff102030, Theme.getColor(Theme.key_windowBackgroundWhite));
        // What the app start does: the imported theme (over 256 bytes, under 1024) stays
        LuxGramThemeInstaller.ensureLuxGramTheme();
        // The import stays active after the start routine, under its name plus ".attheme".
        assertTrue(LuxGramThemeInstaller.isFreeThemeMode());
        assertEquals("Night.attheme", Theme.getActiveTheme().getKey());
    }
}
