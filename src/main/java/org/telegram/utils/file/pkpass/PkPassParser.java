/*
 * Reads a .pkpass file (a zip): pass.json with its style's fields, the texts of
 * <language>.lproj/pass.strings and the images (name, name@2x, name@3x; localized ones first).
 * A file that is not such a zip, or has no readable pass.json, gives a PkPassException.
 */
package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * parse opens the zip and requires pass.json. It then maps pass.strings for the given language to
 * a key table and reads top-level texts and colours. Next it collects fields from every style key
 * present, and finally picks images by language folder and density.
 */
public class PkPassParser {

    /**
     * Every style present is read in this order, so a pass with two style keys gets both sets of
     * fields.
     */
    private static final String[] STYLES = {"boardingPass", "coupon", "eventTicket", "generic", "storeCard"};
    /**
     * Within each style, groups are read in this order, which fixes the order of PkPass.fields.
     */
    private static final String[] FIELD_GROUPS = {"headerFields", "primaryFields", "secondaryFields", "auxiliaryFields"};
    /**
     * Matches lines of the form "key" = "value"; where either side may hold backslash escapes, for
     * example "a\"b" = "c";.
     */
    private static final Pattern STRING_LINE = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*;");

    public static class PkPassException extends Exception {
        PkPassException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static PkPass parse(File file, String language, float density) throws PkPassException {
        try (ZipFile zip = new ZipFile(file)) {
            byte[] json = read(zip, "pass.json");
            // A missing pass.json is the one case reported with its own message rather than a
            // wrapped exception.
            if (json == null) {
                throw new PkPassException("no pass.json", null);
            }
            HashMap<String, String> strings = new HashMap<>();
            // The strings table is optional. Without it, every text stays as written in pass.json.
            byte[] table = read(zip, language + ".lproj/pass.strings");
            if (table != null) {
                Matcher m = STRING_LINE.matcher(decode(table));
                while (m.find()) {
                    strings.put(unescape(m.group(1)), unescape(m.group(2)));
                }
            }
            JSONObject root = new JSONObject(new String(json, StandardCharsets.UTF_8));
            PkPass pass = new PkPass();
            pass.organizationName = text(strings, root.optString("organizationName", null));
            pass.description = text(strings, root.optString("description", null));
            pass.logoText = text(strings, root.optString("logoText", null));
            pass.foregroundColor = color(root.optString("foregroundColor"), Color.BLACK);
            pass.backgroundColor = color(root.optString("backgroundColor"), Color.WHITE);
            for (String style : STYLES) {
                JSONObject fields = root.optJSONObject(style);
                for (int g = 0; fields != null && g < FIELD_GROUPS.length; g++) {
                    JSONArray group = fields.optJSONArray(FIELD_GROUPS[g]);
                    for (int i = 0; group != null && i < group.length(); i++) {
                        JSONObject f = group.getJSONObject(i);
                        PkPass.Field field = new PkPass.Field();
                        field.label = text(strings, f.optString("label", null));
                        // A value may be a number or another JSON type, so it is turned into text
                        // before any lookup.
                        field.value = text(strings, f.opt("value") != null ? String.valueOf(f.get("value")) : null);
                        pass.fields.add(field);
                    }
                }
            }
            // Scale suffixes in search order. Density 3 or more prefers @3x, density 2 to 3
            // prefers @2x (so 2.75 tries @2x, @3x, then the plain name), and below 2 prefers the
            // plain file.
            String[] scales = density >= 3 ? new String[]{"@3x", "@2x", ""} : density >= 2 ? new String[]{"@2x", "@3x", ""} : new String[]{"", "@2x", "@3x"};
            pass.icon = image(zip, language, "icon", scales);
            pass.logo = image(zip, language, "logo", scales);
            pass.strip = image(zip, language, "strip", scales);
            pass.thumbnail = image(zip, language, "thumbnail", scales);
            pass.background = image(zip, language, "background", scales);
            pass.footer = image(zip, language, "footer", scales);
            return pass;
        } catch (PkPassException e) {
            // Rethrown as is so its message is not wrapped again by the handler below.
            throw e;
        } catch (Exception e) {
            // Zip, IO, JSON and other runtime failures all become a PkPassException that names the
            // file.
            throw new PkPassException(file.getName() + ": " + e.getMessage(), e);
        }
    }

    private static Bitmap image(ZipFile zip, String language, String name, String[] scales) throws Exception {
        // The localized folder is tried first with every scale, then the zip root. The first entry
        // found is decoded and returned even when a better scale exists in the root.
        for (String folder : new String[]{language + ".lproj/", ""}) {
            for (String scale : scales) {
                byte[] bytes = read(zip, folder + name + scale + ".png");
                if (bytes != null) {
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an absent entry. Otherwise it reads the whole entry into memory in 8 KB
     * chunks.
     */
    private static byte[] read(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** pass.strings is UTF-16 (with its byte order mark) or UTF-8. */
    private static String decode(byte[] bytes) {
        // Either byte order mark selects UTF-16, and Java's UTF-16 decoder uses that mark to pick
        // the byte order. Anything else, including input under two bytes, is read as UTF-8.
        boolean utf16 = bytes.length >= 2 && (bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe || bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff);
        return new String(bytes, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    }

    /**
     * Only \n, \" and \\ are translated. Any other escape, and a trailing lone backslash, are kept
     * as written, so a\tb stays a\tb.
     */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == 'n' || next == '"' || next == '\\') {
                    out.append(next == 'n' ? '\n' : next);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String text(HashMap<String, String> strings, String key) {
        // A key found in the strings table is replaced by its translation. Otherwise the text
        // itself is returned, and null stays null.
        return key != null && strings.containsKey(key) ? strings.get(key) : key;
    }

    /** "rgb(r, g, b)" or "#rrggbb". */
    private static int color(String value, int fallback) {
        // rgb and rgba are both accepted, but only the first three numbers are used, so an alpha
        // part is ignored.
        Matcher m = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)").matcher(value);
        if (m.find()) {
            return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        try {
            // An absent colour arrives as empty text, which Color.parseColor rejects, so the
            // fallback is used.
            return Color.parseColor(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
