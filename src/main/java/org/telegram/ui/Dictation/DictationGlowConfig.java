/*
 * Keeps one process-wide set of glow settings in static fields, loads it lazily from the global
 * main settings on the first call to any getter or setter, and writes every change back under keys
 * that start with P. Setters skip unchanged values, persist, then call every registered Listener
 * synchronously; set also clamps to its knob's MIN/MAX range. toJson and paste carry the same
 * state as a JSON object tagged by a marker key. resolve turns a ring colour and an accent colour
 * into seven ARGB colours by working in OKLCh and mapping back to sRGB through oklch.
 */
package org.telegram.ui.Dictation;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.MessagesController;

/**
 * Live, persisted tuning for the dictation recording glow. Holds the preset, the rim mode,
 * the contrast flag and the free-tuning sliders, and derives the glow colours from the
 * ring and accent colours.
 */
public final class DictationGlowConfig {

    // ===== presets =====
    /** The hues are derived from the ring colour. */
    public static final int PRESET_ADAPTIVE = 0;
    /** Ocean — fixed blue hues. */
    public static final int PRESET_OCEAN = 1;
    /** Aurora — fixed green/violet hues. */
    public static final int PRESET_AURORA = 2;
    /** Sunset — fixed warm hues. */
    public static final int PRESET_SUNSET = 3;
    /** Accent — hues around the accent colour. */
    public static final int PRESET_ACCENT = 4;

    /**
     * Indexed by the PRESET_ constants; toJson writes these names and paste matches them
     * case-insensitively, so renaming one breaks import of JSON exported before the rename.
     */
    public static final String[] PRESET_NAMES = {"Adaptive", "Ocean", "Aurora", "Sunset", "Accent"};

    // ===== free-tuning knobs (indices into values) =====
    /** Rim hue offset from the ring hue in contrast rim mode, in degrees. */
    public static final int HUE_OFFSET = 0;
    /** Overall saturation (chroma) of every point-light. */
    public static final int CHROMA = 1;
    /** Lightness of the point-lights. */
    public static final int LIGHTNESS = 2;
    /** Width of the outer halo falloff. */
    public static final int HALO_WIDTH = 3;
    /** Brightness of the outer halo. */
    public static final int HALO_STRENGTH = 4;
    /** How far the white highlight is pushed toward pure white. */
    public static final int LIFT = 5;
    public static final int RIM_WIDTH = 6;
    public static final int RIM_BRIGHTNESS = 7;
    /** Wave speed multiplier. */
    public static final int SPEED = 8;

    // ===== glow surface shaping =====
    /** Spread of the two flanking lights' hue angles around the dominant ring hue. */
    public static final int HALO_SPREAD = 9;
    /** How far the button blues lean from the accent hue toward the ring hue. */
    public static final int BUTTON_LEAN = 10;
    public static final int ICON_TINT = 11;

    /**
     * Length of values and of the parallel NAMES, KEYS, MIN, MAX and DEF arrays; a new knob needs
     * an entry at its index in each of them and a larger COUNT.
     */
    public static final int COUNT = 12;

    public static final String[] NAMES = {
        "Rim hue offset", "Chroma", "Halo lightness", "Halo width",
        "Halo strength", "White lift", "Rim width", "Rim brightness", "Wave speed",
        "Halo hue spread", "Button lean", "Icon tint"
    };
    /**
     * Each key is both the preference key suffix after P and the JSON field name used by toJson
     * and paste.
     */
    static final String[] KEYS = {
        "hue", "chroma", "light", "haloW", "haloS", "lift", "rimW", "rimB", "speed",
        "spread", "buttonLean", "iconTint"
    };
    /**
     * Inclusive clamping bounds used by set and paste; HUE_OFFSET and HALO_SPREAD are in degrees,
     * while CHROMA and LIGHTNESS feed OKLCh directly.
     */
    public static final float[] MIN = {  0, 0.08f, 0.55f, 0.5f, 0.0f, 0,   0.5f, 0.0f, 0.2f, 0,  0f, 0.0f};
    public static final float[] MAX = {180, 0.32f, 0.95f, 2.0f, 2.0f, 1.0f, 2.5f, 2.0f, 2.5f, 90, 0.5f, 1.0f};
    /**
     * Defaults used when a key is absent from preferences and restored by reset; every default
     * lies within its MIN/MAX pair.
     */
    public static final float[] DEF = {150, 0.26f, 0.82f, 1.0f, 1.1f, 0.6f, 1.0f, 1.15f, 1.0f, 40, 0f, 0.25f};

    /** Labels of the rim modes: 0 contrast, 1 deep, 2 accent. */
    public static final String[] RIM_MODES = {"Rim: contrast", "Rim: deep", "Rim: accent"};

    /**
     * Prefix for every preference key this class writes; changing it makes previously stored
     * settings unreadable, so all knobs fall back to DEF.
     */
    private static final String P = "dict_glow_day2_";

    private DictationGlowConfig() {}

    /**
     * Current knob values indexed by the knob constants; filled from preferences or DEF by load,
     * and changed in place by set, reset and paste.
     */
    private static final float[] values = new float[COUNT];
    private static int preset;
    private static boolean contrast = true;
    // 0 contrast, 1 deep, 2 accent
    private static int rimMode = 1;
    /**
     * Set before preferences are read, so load runs at most once per process; after that the
     * static fields are the source of truth and preferences are only written.
     */
    private static boolean loaded;

    /**
     * Holds strong references until removeListener, so a listener stays reachable until it removes
     * itself.
     */
    private static final ArrayList<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onGlowConfigChanged();
    }

    private static SharedPreferences prefs() {
        return MessagesController.getGlobalMainSettings();
    }

    public static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        SharedPreferences p = prefs();
        // Missing keys fall back to the same defaults that reset writes: adaptive preset, contrast
        // on, rim mode 1.
        preset = p.getInt(P + "preset", PRESET_ADAPTIVE);
        contrast = p.getBoolean(P + "contrast", true);
        rimMode = p.getInt(P + "rimMode", 1);
        for (int i = 0; i < COUNT; i++) {
            values[i] = p.getFloat(P + KEYS[i], DEF[i]);
        }
    }

    public static int getRimMode() {
        load();
        return rimMode;
    }

    public static void setRimMode(int mode) {
        load();
        // Equal values return early, so listeners fire only on a real change; resolve treats any
        // mode other than 0 and 2 as deep.
        if (rimMode == mode) {
            return;
        }
        rimMode = mode;
        prefs().edit().putInt(P + "rimMode", mode).apply();
        notifyChanged();
    }

    public static int getPreset() {
        load();
        return preset;
    }

    public static boolean isContrast() {
        load();
        return contrast;
    }

    public static float get(int index) {
        load();
        return values[index];
    }

    public static void setPreset(int preset) {
        load();
        if (DictationGlowConfig.preset == preset) {
            return;
        }
        DictationGlowConfig.preset = preset;
        prefs().edit().putInt(P + "preset", preset).apply();
        notifyChanged();
    }

    public static void setContrast(boolean contrast) {
        load();
        if (DictationGlowConfig.contrast == contrast) {
            return;
        }
        DictationGlowConfig.contrast = contrast;
        prefs().edit().putBoolean(P + "contrast", contrast).apply();
        notifyChanged();
    }

    public static void set(int index, float value, boolean persist) {
        load();
        // Clamps into the knob's MIN/MAX range, e.g. CHROMA 0.5 is stored as 0.32; with persist
        // false only the in-memory value changes, but listeners are still notified.
        values[index] = Math.max(MIN[index], Math.min(MAX[index], value));
        if (persist) {
            prefs().edit().putFloat(P + KEYS[index], values[index]).apply();
        }
        notifyChanged();
    }

    public static void reset() {
        load();
        preset = PRESET_ADAPTIVE;
        contrast = true;
        rimMode = 1;
        // Copies DEF rather than aliasing it, so later set calls never modify the defaults.
        System.arraycopy(DEF, 0, values, 0, COUNT);
        // All fields go into one editor and a single apply, so the stored state is replaced as a
        // whole.
        SharedPreferences.Editor e = prefs().edit()
            .putInt(P + "preset", preset)
            .putBoolean(P + "contrast", contrast)
            .putInt(P + "rimMode", rimMode);
        for (int i = 0; i < COUNT; i++) {
            e.putFloat(P + KEYS[i], values[i]);
        }
        e.apply();
        notifyChanged();
    }

    // ===== JSON export / import =====

    public static String toJson() {
        // paste accepts a string only if it has the marker key; each value is rounded to three
        // decimals, e.g. 0.2567 becomes 0.257, and any JSON failure yields an empty object.
        load();
        try {
            JSONObject o = new JSONObject();
            o.put("dictationGlowDay", 1);
            o.put("preset", PRESET_NAMES[preset]);
            o.put("mode", contrast ? "contrast" : "harmony");
            // Rim mode is exported by name, and every value other than 0 and 2 is written as deep.
            o.put("rim", rimMode == 0 ? "contrast" : rimMode == 2 ? "accent" : "deep");
            for (int i = 0; i < COUNT; i++) {
                o.put(KEYS[i], Math.round(values[i] * 1000f) / 1000.0);
            }
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static boolean paste(String json) {
        load();
        if (json == null) {
            return false;
        }
        try {
            JSONObject o = new JSONObject(json.trim());
            // Without the marker key nothing changes and false is returned.
            if (!o.has("dictationGlowDay")) {
                return false;
            }
            // Knob fields are read before anything changes, so a malformed one leaves the state as
            // it was.
            float[] parsed = new float[COUNT];
            for (int i = 0; i < COUNT; i++) {
                parsed[i] = o.has(KEYS[i]) ? (float) o.getDouble(KEYS[i]) : values[i];
            }
            // The preset is stored by name: "Ocean", "Adaptive", ...
            String name = o.optString("preset", PRESET_NAMES[preset]);
            // An unknown name leaves the current preset, and because the missing-field default is
            // the current name, an absent preset keeps it too.
            for (int i = 0; i < PRESET_NAMES.length; i++) {
                if (PRESET_NAMES[i].equalsIgnoreCase(name)) {
                    preset = i;
                }
            }
            // Only the exact string harmony turns contrast off, any other string turns it on, and
            // a missing field keeps the current setting.
            contrast = !"harmony".equals(o.optString("mode", contrast ? "contrast" : "harmony"));
            String rim = o.optString("rim", null);
            if (rim != null) {
                // Unrecognised rim names map to deep (1), matching the export.
                rimMode = "contrast".equals(rim) ? 0 : "accent".equals(rim) ? 2 : 1;
            }
            for (int i = 0; i < COUNT; i++) {
                // Knobs absent from the JSON keep their current values; present ones are clamped
                // the same way set clamps them.
                if (o.has(KEYS[i])) {
                    values[i] = Math.max(MIN[i], Math.min(MAX[i], parsed[i]));
                }
            }
            // The merged state is persisted as a whole, and listeners are notified once.
            SharedPreferences.Editor e = prefs().edit()
                .putInt(P + "preset", preset)
                .putBoolean(P + "contrast", contrast)
                .putInt(P + "rimMode", rimMode);
            for (int i = 0; i < COUNT; i++) {
                e.putFloat(P + KEYS[i], values[i]);
            }
            e.apply();
            notifyChanged();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ===== listeners =====

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private static void notifyChanged() {
        // Listeners run synchronously, in registration order, on whichever thread called the
        // setter; addListener keeps each listener in the list once.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onGlowConfigChanged();
        }
    }

    // ===== colour derivation =====

    /**
     * Derives the glow colours from the ring and accent colours and writes seven ARGB values
     * into {@code out}: three point-lights (0–2), a lighter highlight (3), the rim body (4) and
     * two button blues clamped to 205°–235° (5, 6). Colours are built in OKLCh and gamut-mapped
     * by chroma reduction (lightness kept).
     */
    public static void resolve(int ring, int accent, int[] out) {
        load();
        float L = values[LIGHTNESS];
        float chroma = values[CHROMA];
        // base holds the ring's OKLab L, a and b; the length of a/b is the ring's chroma, which is
        // tested against 0.035 below.
        float[] base = toOklab(ring);
        float ringL = base[0];
        float ringOklchHue = oklchHue(ring);
        float accentOklchHue = oklchHue(accent);

        // Nearly grey rings have no stable hue.
        boolean neutralRing = (float) Math.hypot(base[1], base[2]) < 0.035f;

        float rimMainHue;
        float rimLeftHue;
        float rimRightHue;
        // Fixed presets give exact hues; the accent preset spreads 28° either side of the accent
        // hue, e.g. accent 250° gives 250°, 222° and 278°.
        switch (preset) {
            case PRESET_OCEAN:
                rimMainHue = 230f; rimLeftHue = 200f; rimRightHue = 255f;
                break;
            case PRESET_AURORA:
                rimMainHue = 160f; rimLeftHue = 285f; rimRightHue = 205f;
                break;
            case PRESET_SUNSET:
                rimMainHue = 30f; rimLeftHue = 350f; rimRightHue = 60f;
                break;
            case PRESET_ACCENT:
                rimMainHue = accentOklchHue; rimLeftHue = accentOklchHue - 28f; rimRightHue = accentOklchHue + 28f;
                break;
            case PRESET_ADAPTIVE:
            default:
                // Derive the three hues from the ring's own hue; neutral rings borrow the
                // accent hue instead.
                float spread = values[HALO_SPREAD];
                // With spread 40 and a ring hue of 30°, the three hues are 30°, 2° and 54°;
                // greener moves only hues in the 145°–205° band.
                float hueCenter = neutralRing ? accentOklchHue : ringOklchHue;
                rimMainHue = greener(hueCenter);
                rimLeftHue = greener(hueCenter - 0.7f * spread);
                rimRightHue = greener(hueCenter + spread * 0.6f);
                // Lightness is only ever raised, never lowered, toward the ring's lightness.
                L = Math.max(L, Math.min(0.95f, ringL + 0.16f));
                break;
        }

        // The point-lights pass through calm, which softens hues in the 70°–135° band; the
        // highlight skips calm and uses half the chroma at L + 0.12, capped at 0.98.
        out[0] = calm(L, chroma, rimMainHue);
        out[1] = calm(L, chroma, rimLeftHue);
        out[2] = calm(L, chroma, rimRightHue);
        out[3] = oklch(Math.min(0.98f, L + 0.12f), chroma * 0.5f, rimMainHue);

        float rimL;
        float rimChroma;
        float rimHue;
        // Fixed and accent presets put the rim 0.10 below the lights, at most 0.62, with the
        // slider chroma and the main hue; e.g. L 0.82 gives a rim lightness of 0.62.
        if (preset != PRESET_ADAPTIVE) {
            rimL = Math.min(0.62f, L - 0.10f);
            rimChroma = chroma;
            rimHue = rimMainHue;
        } else {
            rimChroma = 0.2f;
            // In the adaptive preset a neutral ring overrides rimMode and takes the accent hue,
            // because its own hue is unstable.
            if (neutralRing) {
                rimL = 0.55f;
                rimHue = accentOklchHue;
            } else if (rimMode == 0) {
                // contrast
                rimHue = ringOklchHue + values[HUE_OFFSET];
                rimL = 0.55f;
            } else if (rimMode != 2) {
                // deep
                rimL = Math.max(0.42f, Math.min(0.58f, ringL - 0.12f));
                rimChroma = 0.24f;
                rimHue = ringOklchHue;
            } else {
                // accent
                rimL = 0.55f;
                rimHue = accentOklchHue;
            }
        }
        out[4] = oklch(rimL, rimChroma, rimHue);

        // BUTTON_LEAN moves the accent hue along the shortest arc toward the ring hue; e.g. accent
        // 250°, ring 150° and lean 0.5 give 250 − 50 = 200°, clamped to 205°, so the buttons use
        // 193° and 209°.
        float leanedAccentHue = Math.max(205f, Math.min(235f,
            accentOklchHue + hueDelta(accentOklchHue, ringOklchHue) * values[BUTTON_LEAN]));
        out[5] = oklch(0.62f, 0.16f, leanedAccentHue - 12f);
        out[6] = oklch(0.58f, 0.18f, leanedAccentHue + 4f);
    }

    /**
     * Softens hues in the 70°–135° band: lightness drops a little, chroma by up to 40% and the
     * hue turns up to 12°, ramping in over 15° at each edge of the band.
     */
    private static int calm(float L, float chroma, float hue) {
        // Normalised to 0–360 only for the band test; the raw hue is passed on, and oklch
        // normalises it again.
        float h = ((hue % 360f) + 360f) % 360f;
        float t;
        if (h < 70f || h > 135f) {
            t = 0f;
        } else if (h < 85f) {
            t = (h - 70f) / 15f;
        } else if (h > 120f) {
            t = (135f - h) / 15f;
        } else {
            t = 1f;
        }
        if (t <= 0f) {
            return oklch(L, chroma, hue);
        }
        return oklch(L - 0.04f * t, chroma * (1f - 0.4f * t), hue + 12f * t);
    }

    private static float oklchHue(int color) {
        float[] oklab = toOklab(color);
        // atan2(b, a) gives the OKLCh hue in −180°..180°, shifted into 0–360; a grey colour has a
        // and b near 0, so its hue carries no meaning, which is why resolve checks neutralRing.
        float hue = (float) Math.toDegrees(Math.atan2(oklab[2], oklab[1]));
        return hue < 0f ? hue + 360f : hue;
    }

    // ===== OKLab / OKLCh color math =====

    static float[] toOklab(int c) {
        // Linearises the sRGB channels, applies the OKLab LMS matrix and a cube root, then the
        // second matrix; the result is {L, a, b}, with L near 0 for black and near 1 for white.
        double r = lin(Color.red(c) / 255.0);
        double g = lin(Color.green(c) / 255.0);
        double b = lin(Color.blue(c) / 255.0);
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        return new float[] {
            (float) (0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s),
            (float) (1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s),
            (float) (0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s)
        };
    }

    /** OKLCh → gamut-safe sRGB: chroma steps down to the gamut edge, lightness is kept. */
    static int oklch(float L, float C, float hDeg) {
        // Each pass converts OKLCh back to linear sRGB; if any channel leaves [0, 1] by more than
        // 0.001, chroma is cut by 10% and the pass repeats with hue and lightness unchanged.
        double h = Math.toRadians(((hDeg % 360f) + 360f) % 360f);
        double c = C;
        for (int i = 0; i < 24; i++) {
            double a = c * Math.cos(h);
            double bb = c * Math.sin(h);
            double l_ = L + 0.3963377774 * a + 0.2158037573 * bb;
            double m_ = L - 0.1055613458 * a - 0.0638541728 * bb;
            double s_ = L - 0.0894841775 * a - 1.2914855480 * bb;
            l_ = l_ * l_ * l_;
            m_ = m_ * m_ * m_;
            s_ = s_ * s_ * s_;
            double r = 4.0767416621 * l_ - 3.3077115913 * m_ + 0.2309699292 * s_;
            double g = -1.2684380046 * l_ + 2.6097574011 * m_ - 0.3413193965 * s_;
            double b = -0.0041960863 * l_ - 0.7034186147 * m_ + 1.7076147010 * s_;
            if (r >= -0.001 && r <= 1.001 && g >= -0.001 && g <= 1.001 && b >= -0.001 && b <= 1.001) {
                return Color.rgb(enc(r), enc(g), enc(b));
            }
            c *= 0.9;
        }
        // After 24 cuts chroma is about 8% of the request; if the colour is still out of gamut, it
        // falls back to the grey of that lightness, with L cubed as its linear value.
        int grey = enc(L * L * L);
        return Color.rgb(grey, grey, grey);
    }

    private static double lin(double v) {
        // Inverse sRGB transfer: a linear segment below 0.04045 and a 2.4 power curve above it.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int enc(double v) {
        // Clamping first makes the small overshoot that oklch's tolerance allows still land in
        // 0–255.
        double x = Math.max(0, Math.min(1, v));
        return (int) Math.round(255.0 * (x <= 0.0031308 ? x * 12.92 : 1.055 * Math.pow(x, 1.0 / 2.4) - 0.055));
    }

    private static float hueDelta(float from, float to) {
        // Signed shortest difference in −180°..180°; e.g. from 350° to 10° gives +20°, and from
        // 10° to 350° gives −20°.
        return ((to - from) % 360f + 540f) % 360f - 180f;
    }

    /**
     * Turns a hue in the 145°–205° band back by up to 14°, weighted smoothly at the band edges
     * so a gradient of ring hues cannot jump. Applied only to derived hues, never to the
     * explicit preset hues.
     */
    private static float greener(float hue) {
        float h = ((hue % 360f) + 360f) % 360f;
        float w;
        // E.g. hue 175° gives w 1 and returns 161°, and 152.5° gives w 0.5 and returns 145.5°; the
        // result keeps the input's wrap, because oklch normalises it later.
        if (h < 145f || h > 205f) {
            w = 0f;
        } else if (h < 160f) {
            w = (h - 145f) / 15f;
        } else if (h > 190f) {
            w = (205f - h) / 15f;
        } else {
            w = 1f;
        }
        return hue - 14f * w;
    }
}
