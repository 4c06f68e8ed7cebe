/*
 * Fal-e Hafez for the smart reply "fal" command: one verse picked at random from the plain text
 * shipped with the app (res/raw/luxgram_hafez.txt, verses separated by blank lines).
 */
package org.telegram.messenger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LuxGramHafez {

    /** A random verse, or null when the text can't be read. */
    public static String random() {
        try (InputStream in = ApplicationLoader.applicationContext.getResources().openRawResource(R.raw.luxgram_hafez)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            String[] verses = out.toString(StandardCharsets.UTF_8.name()).trim().split("\\n\\s*\\n");
            return "📜 فال حافظ\n\n" + verses[Utilities.random.nextInt(verses.length)].trim();
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }
}
