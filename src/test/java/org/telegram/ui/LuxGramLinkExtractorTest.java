/*
 * Checks the link extractor screen. With nothing entered it finds nothing. Pasted text yields one
 * row per item, labelled by its kind, and tapping a row copies its value to the clipboard. Links
 * that differ only in letter case are listed once.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuxGramLinkExtractorTest {

    @Test
    public void extractsEachKindOnceAndCopiesOnTap() {
        LaunchActivity activity = Ui.launch();
        Ui.openMenu("Link extractor");
        Ui.tapButton(Ui.screen(), "Extract");
        assertNotNull(Ui.find(Ui.screen(), "Nothing found yet"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Five finds are expected: the link without its trailing comma, the email, the username,
        // the phone number with brackets and a dash, and #trip; the one-letter #x is not listed.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "See https://example.org/a, write to bob@example.com or @lena_f, call +1 (555) 123-4567 #trip #x"));
        Ui.tapButton(Ui.screen(), "Paste");
        Ui.tapButton(Ui.screen(), "Extract");
        assertNotNull(Ui.find(Ui.screen(), "Found: 5"));
        assertNotNull(Ui.find(Ui.screen(), "Link  ·  https://example.org/a"));
        assertNotNull(Ui.find(Ui.screen(), "Email  ·  bob@example.com"));
        assertNotNull(Ui.find(Ui.screen(), "Username  ·  @lena_f"));
        assertNotNull(Ui.find(Ui.screen(), "Phone  ·  +1 (555) 123-4567"));
        assertNull(Ui.find(Ui.screen(), "Hashtag  ·  #x"));
        // The row is labelled Hashtag, but the clipboard must get only the bare #trip.
        Ui.find(Ui.screen(), "Hashtag  ·  #trip").performClick();
        assertEquals("#trip", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The two www links differ only in case and count once; the last link is listed without
        // its final full stop, giving Found: 2.
        Ui.first(Ui.screen(), EditText.class).setText("www.Test.com then WWW.test.com and t.me/luxgram.");
        Ui.tapButton(Ui.screen(), "Extract");
        assertNotNull(Ui.find(Ui.screen(), "Found: 2"));
        assertNotNull(Ui.find(Ui.screen(), "Link  ·  t.me/luxgram"));
    }
}
