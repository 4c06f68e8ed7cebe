/*
 * Tunes a theme file in place before it is installed: every "key=#AARRGGBB" line gets its colour's
 * saturation scaled by the intensity (0..100; 50 keeps the file's colours, 0 halves their
 * saturation, 100 makes it one and a half times as strong). Other lines stay as they are.
 */
package org.telegram.messenger;

import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LuxGramThemeTuner {

    public static void tune(File file, boolean red, int intensity) throws Exception {
        float factor = 0.5f + Math.max(0, Math.min(100, intensity)) / 100f;
        StringBuilder out = new StringBuilder();
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf("=#");
            if (eq > 0) {
                int color = (int) Long.parseLong(line.substring(eq + 2).trim(), 16);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                hsv[1] = Math.min(1f, hsv[1] * factor);
                line = line.substring(0, eq) + String.format("=#%08x", Color.HSVToColor(Color.alpha(color), hsv));
            }
            out.append(line).append('\n');
        }
        Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
