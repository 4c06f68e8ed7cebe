/*
 * Stand-in for androidx.core's PathParser (androidx is not served here): builds a Path from SVG
 * path data (M, L, H, V, C and Z, absolute or relative).
 */
package androidx.core.graphics;

import android.graphics.Path;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PathParser {

    private static final Pattern TOKEN = Pattern.compile("[MmLlHhVvCcZz]|-?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?");

    private PathParser() {
    }

    public static Path createPathFromPathData(String data) {
        Path path = new Path();
        Matcher m = TOKEN.matcher(data);
        java.util.ArrayList<String> tokens = new java.util.ArrayList<>();
        while (m.find()) {
            tokens.add(m.group());
        }
        float x = 0, y = 0, startX = 0, startY = 0;
        char command = 'M';
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            if (Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                if (command == 'Z' || command == 'z') {
                    path.close();
                    x = startX;
                    y = startY;
                }
                continue;
            }
            boolean rel = Character.isLowerCase(command);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + Float.parseFloat(tokens.get(i++));
                    y = oy + Float.parseFloat(tokens.get(i++));
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    command = rel ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + Float.parseFloat(tokens.get(i++));
                    y = oy + Float.parseFloat(tokens.get(i++));
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + Float.parseFloat(tokens.get(i++));
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + Float.parseFloat(tokens.get(i++));
                    path.lineTo(x, y);
                    break;
                case 'C':
                    float x1 = ox + Float.parseFloat(tokens.get(i++)), y1 = oy + Float.parseFloat(tokens.get(i++));
                    float x2 = ox + Float.parseFloat(tokens.get(i++)), y2 = oy + Float.parseFloat(tokens.get(i++));
                    x = ox + Float.parseFloat(tokens.get(i++));
                    y = oy + Float.parseFloat(tokens.get(i++));
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    break;
                default:
                    i++;
            }
        }
        return path;
    }
}
