/*
 * Stores media settings in one private SharedPreferences file: the voice pitch preset, story
 * toggles, camera beautify strengths, the camera look index and a beauty preset slot, each as a
 * getter and setter over its own key. Getters fall back to a fixed default when a read throws, and
 * beautify floats go through clampBeauty so they stay within 0..1. The *Uniform methods gate a
 * strength on isBeautifyEnabled. The preset methods copy the live camera_* keys into preset_* keys
 * and back, and saveCurrentBeautyPreset sets the flag that applyBeautyPreset checks first. The
 * story gradient is created once, lazily, and shared across threads.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.ui.Components.LuxGramAnimatedGradient;

/**
 * Media enhancement settings, persisted in shared preferences.
 *
 *  Voice effect:      pitch preset VOICE_FX_OFF / _CHIPMUNK (high) / _DEEP (low)
 *                     / _BEE / _GIANT
 *  Video beautify:    strength and sub-controls for the beautify pass
 *  Story gradient:    animated gradient as the story background
 */
public class LuxGramMedia {

    public static final int CALL_BEAUTY_OFF = 0;
    public static final int CALL_BEAUTY_LIGHT = 1;
    public static final int CALL_BEAUTY_STRONG = 2;

    public static final int VOICE_FX_OFF = 0;
    public static final int VOICE_FX_CHIPMUNK = 1;
    public static final int VOICE_FX_DEEP = 2;
    public static final int VOICE_FX_BEE = 3;
    public static final int VOICE_FX_GIANT = 4;

    /**
     * Looked up on every call rather than cached, so ApplicationLoader.applicationContext must
     * already be set; Android returns the same named store each time, so all accessors read and
     * write one map.
     */
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("luxgram_media", Context.MODE_PRIVATE);
    }

    public static int getVoiceFx() {
        try {
            // getInt throws ClassCastException when the key holds a value of another type, and the
            // catch turns that into VOICE_FX_OFF.
            return prefs().getInt("voice_fx", VOICE_FX_OFF);
        } catch (Exception e) {
            return VOICE_FX_OFF;
        }
    }

    public static void setVoiceFx(int v) {
        // Stores any int without a check. apply() updates the in-memory map at once and writes to
        // disk in the background, so a following getVoiceFx already sees the new value.
        prefs().edit().putInt("voice_fx", v).apply();
    }

    /// Pitch multiplier for the selected voice effect (1.0 = unchanged).
    public static float voicePitch() {
        // Any value outside the four presets, for example a stored 7, falls to default and leaves
        // pitch at 1.0.
        switch (getVoiceFx()) {
            case VOICE_FX_CHIPMUNK: return 1.55f;
            case VOICE_FX_DEEP: return 0.75f;
            case VOICE_FX_BEE: return 1.95f;
            case VOICE_FX_GIANT: return 0.6f;
            default: return 1.0f;
        }
    }

    public static boolean isStoryGradientEnabled() {
        try {
            // Defaults to true, so the gradient stays on until the option is explicitly set to
            // false.
            return prefs().getBoolean("story_gradient", true);
        } catch (Exception e) {
            return true;
        }
    }

    public static void setStoryGradientEnabled(boolean v) {
        prefs().edit().putBoolean("story_gradient", v).apply();
    }

    // ─── Story draw-mode tools ──────────────────────────────────────────────
    public static boolean isDrawSendEnabled() {
        try {
            return prefs().getBoolean("draw_send", true);
        } catch (Exception e) {
            return true;
        }
    }

    public static void setDrawSendEnabled(boolean v) {
        prefs().edit().putBoolean("draw_send", v).apply();
    }

    public static boolean storyHd() {
        try {
            // Defaults to false, unlike the two story toggles above.
            return prefs().getBoolean("story_hd", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setStoryHd(boolean v) {
        prefs().edit().putBoolean("story_hd", v).apply();
    }

    public static boolean storyGrid() {
        try {
            return prefs().getBoolean("story_grid", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setStoryGrid(boolean v) {
        prefs().edit().putBoolean("story_grid", v).apply();
    }

    // ─── Call beauty (strength 0/1/2) ───────────────────────────────────────
    public static int callBeautyLevel() {
        return 0; // always off
    }

    public static void setCallBeautyLevel(int v) {
        prefs().edit().putInt("call_beauty_level", v).apply();
    }

    // ─── Video beautify ─────────────────────────────────────────────────────

    public static boolean isBeautifyEnabled() {
        return false; // always off
    }

    public static void setBeautifyEnabled(boolean v) {
        prefs().edit().putBoolean("camera_beautify", v).apply();
    }

    /// Beautify strength 0..1 (default 0.38).
    public static float beautifyStrength() {
        try {
            // The setter already stores clamped values, but the read clamps as well, so a stored
            // 1.4 is returned as 1.0 and -0.3 as 0.
            float v = prefs().getFloat("camera_beautify_strength", 0.38f);
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;
            return v;
        } catch (Exception e) {
            return 0.38f;
        }
    }

    public static void setBeautifyStrength(float v) {
        // clampBeauty maps NaN and infinities to 0 and limits the rest to 0..1, so 1.7 is stored
        // as 1.0 and -0.2 as 0.
        prefs().edit().putFloat("camera_beautify_strength", clampBeauty(v)).apply();
    }

    /// Uniform value: strength when beautify is ON, else 0.
    public static float beautifyUniform() {
        // Gives 0 whenever isBeautifyEnabled is false, whatever strength is stored, so callers of
        // the uniform never check the flag themselves; the sub-control uniforms below follow the
        // same pattern.
        return isBeautifyEnabled() ? beautifyStrength() : 0f;
    }

    // ─── Beautify sub-controls (each 0..1) ──────────────────────────────────

    /// Nose strength.
    public static float beautifyNose() {
        try {
            float v = prefs().getFloat("camera_beautify_nose", 0.0f);
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;
            return v;
        } catch (Exception e) { return 0.0f; }
    }

    public static void setBeautifyNose(float v) {
        prefs().edit().putFloat("camera_beautify_nose", clampBeauty(v)).apply();
    }

    /// Nose uniform: gated by the beautify flag.
    public static float beautifyNoseUniform() {
        return isBeautifyEnabled() ? beautifyNose() : 0f;
    }

    /// Teeth strength (default 0.18).
    public static float beautifyTeeth() {
        try {
            float v = prefs().getFloat("camera_beautify_teeth", 0.18f);
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;
            return v;
        } catch (Exception e) { return 0.18f; }
    }

    public static void setBeautifyTeeth(float v) {
        prefs().edit().putFloat("camera_beautify_teeth", clampBeauty(v)).apply();
    }

    /// Teeth uniform: gated by the beautify flag.
    public static float beautifyTeethUniform() {
        return isBeautifyEnabled() ? beautifyTeeth() : 0f;
    }

    public static float beautifyEyes() {
        // Reads go through clampBeauty, which also turns a stored NaN or infinity into 0.
        try { return clampBeauty(prefs().getFloat("camera_beautify_eyes", 0.0f)); } catch (Exception e) { return 0f; }
    }
    public static void setBeautifyEyes(float v) {
        prefs().edit().putFloat("camera_beautify_eyes", clampBeauty(v)).apply();
    }
    public static float beautifyEyesUniform() {
        return isBeautifyEnabled() ? beautifyEyes() : 0f;
    }

    public static float beautifyJaw() {
        try { return clampBeauty(prefs().getFloat("camera_beautify_jaw", 0.0f)); } catch (Exception e) { return 0f; }
    }
    public static void setBeautifyJaw(float v) {
        prefs().edit().putFloat("camera_beautify_jaw", clampBeauty(v)).apply();
    }
    public static float beautifyJawUniform() {
        return isBeautifyEnabled() ? beautifyJaw() : 0f;
    }

    public static float beautifyBlush() {
        // Catches Throwable rather than Exception, so errors as well as exceptions fall back to 0;
        // the same holds for lips, bright, dark and slim.
        try { return clampBeauty(prefs().getFloat("camera_beautify_blush", 0.0f)); } catch (Throwable e) { return 0f; }
    }
    public static void setBeautifyBlush(float v) {
        prefs().edit().putFloat("camera_beautify_blush", clampBeauty(v)).apply();
    }
    public static float beautifyBlushUniform() {
        return isBeautifyEnabled() ? beautifyBlush() : 0f;
    }

    public static float beautifyLips() {
        try { return clampBeauty(prefs().getFloat("camera_beautify_lips", 0.0f)); } catch (Throwable e) { return 0f; }
    }
    public static void setBeautifyLips(float v) {
        prefs().edit().putFloat("camera_beautify_lips", clampBeauty(v)).apply();
    }
    public static float beautifyLipsUniform() {
        return isBeautifyEnabled() ? beautifyLips() : 0f;
    }

    public static float beautifyBright() {
        try { return clampBeauty(prefs().getFloat("camera_beautify_bright", 0.0f)); } catch (Throwable e) { return 0f; }
    }
    public static void setBeautifyBright(float v) {
        prefs().edit().putFloat("camera_beautify_bright", clampBeauty(v)).apply();
    }
    public static float beautifyBrightUniform() { return isBeautifyEnabled() ? beautifyBright() : 0f; }

    /// Dark-spot strength.
    public static float beautifyDark() {
        try { return clampBeauty(prefs().getFloat("camera_beautify_dark", 0.0f)); } catch (Throwable e) { return 0f; }
    }
    public static void setBeautifyDark(float v) {
        prefs().edit().putFloat("camera_beautify_dark", clampBeauty(v)).apply();
    }
    public static float beautifyDarkUniform() { return isBeautifyEnabled() ? beautifyDark() : 0f; }

    /// Slimming strength.
    public static float beautifySlim() {
        try { return clampBeauty(prefs().getFloat("camera_beautify_slim", 0.0f)); } catch (Throwable e) { return 0f; }
    }
    public static void setBeautifySlim(float v) {
        prefs().edit().putFloat("camera_beautify_slim", clampBeauty(v)).apply();
    }
    public static float beautifySlimUniform() { return isBeautifyEnabled() ? beautifySlim() : 0f; }

    private static float clampBeauty(float v) {
        // NaN is handled first because Math.max and Math.min return NaN when given NaN. For
        // example, clampBeauty(NaN) gives 0 and clampBeauty(0.4f) gives 0.4.
        if (Float.isNaN(v) || Float.isInfinite(v)) return 0f;
        return Math.max(0f, Math.min(1f, v));
    }

    // ─── Camera FX selector (discrete look 0..20, persisted) ────────────────
    public static int cameraFx() {
        try {
            // Not range-checked on read; both writers, setCameraFx and applyBeautyPreset, keep the
            // value within 0..20.
            return prefs().getInt("camera_fx", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setCameraFx(int v) {
        int max = 20; // valid range 0..20, anything else resets to 0
        // Out-of-range looks are reset rather than clamped, so 25 and -1 both store 0;
        // applyBeautyPreset instead clamps, turning a preset 25 into 20.
        if (v < 0 || v > max) v = 0;
        prefs().edit().putInt("camera_fx", v).apply();
    }

    // ─── Story portrait-position background ────────────────────────────────
    public static boolean storyPortraitBg() {
        return false; // always off
    }

    public static void setStoryPortraitBg(boolean v) {
        prefs().edit().putBoolean("story_portrait_bg", v).apply();
    }

    // ─── Hands-Free story recording ─────────────────────────────────────────
    public static boolean storyHandsFree() {
        try {
            return prefs().getBoolean("story_hands_free", false);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setStoryHandsFree(boolean v) {
        prefs().edit().putBoolean("story_hands_free", v).apply();
    }

    // ─── Beauty PRESETS (save current tuning, one-tap apply) ───────────────

    /// Snapshot the current beautify + effect settings into the preset slot.
    public static void saveBeautyPreset() {
        // Every value is taken through its getter, so the snapshot holds clamped, defaulted
        // values. This method does not set preset_saved, so applyBeautyPreset keeps returning
        // false until saveCurrentBeautyPreset is used.
        prefs().edit()
                .putBoolean("preset_enabled", isBeautifyEnabled())
                .putFloat("preset_strength", beautifyStrength())
                .putFloat("preset_nose", beautifyNose())
                .putFloat("preset_teeth", beautifyTeeth())
                .putFloat("preset_eyes", beautifyEyes())
                .putFloat("preset_jaw", beautifyJaw())
                .putFloat("preset_blush", beautifyBlush())
                .putFloat("preset_lips", beautifyLips())
                .putFloat("preset_bright", beautifyBright())
                .putFloat("preset_dark", beautifyDark())
                .putFloat("preset_slim", beautifySlim())
                .putInt("preset_fx", cameraFx())
                .apply();
    }

    /// Restore the saved preset into the live beautify/effect toggles.
    /// Returns false if nothing was ever saved.
    public static boolean applyBeautyPreset() {
        // Without the preset_saved flag nothing is copied, and the live settings stay as they are.
        if (!prefs().getBoolean("preset_saved", false)) return false;
        // One editor commits all live keys together. The fallbacks here, such as strength 0.55 and
        // teeth 0.6, are used only when a preset key is missing despite the flag. Every float is
        // clamped again, and camera_fx is limited to 0..20.
        prefs().edit()
                .putBoolean("camera_beautify", prefs().getBoolean("preset_enabled", true))
                .putFloat("camera_beautify_strength", clampBeauty(prefs().getFloat("preset_strength", 0.55f)))
                .putFloat("camera_beautify_nose", clampBeauty(prefs().getFloat("preset_nose", 0.5f)))
                .putFloat("camera_beautify_teeth", clampBeauty(prefs().getFloat("preset_teeth", 0.6f)))
                .putFloat("camera_beautify_eyes", clampBeauty(prefs().getFloat("preset_eyes", 0f)))
                .putFloat("camera_beautify_jaw", clampBeauty(prefs().getFloat("preset_jaw", 0f)))
                .putFloat("camera_beautify_blush", clampBeauty(prefs().getFloat("preset_blush", 0f)))
                .putFloat("camera_beautify_lips", clampBeauty(prefs().getFloat("preset_lips", 0f)))
                .putFloat("camera_beautify_bright", clampBeauty(prefs().getFloat("preset_bright", 0f)))
                .putFloat("camera_beautify_dark", clampBeauty(prefs().getFloat("preset_dark", 0f)))
                .putFloat("camera_beautify_slim", clampBeauty(prefs().getFloat("preset_slim", 0f)))
                .putInt("camera_fx", Math.max(0, Math.min(20, prefs().getInt("preset_fx", 0))))
                .apply();
        return true;
    }

    /// Saves the current preset and marks the preset slot as saved.
    public static void saveCurrentBeautyPreset() {
        // The snapshot is written first and the flag second, so by the time preset_saved reads
        // true the preset keys are already in the in-memory map.
        saveBeautyPreset();
        prefs().edit().putBoolean("preset_saved", true).apply();
    }

    /// True if beautify is on and any of the checked values is set.
    public static boolean cameraBeautyActive() {
        // Short-circuits on isBeautifyEnabled, then needs at least one value above 0.001, so a
        // strength of 0.0005 on its own counts as inactive. Dark and slim are not among the values
        // checked here.
        return isBeautifyEnabled() && (beautifyUniform() > 0.001f
                || beautifyNose() > 0.001f || beautifyTeeth() > 0.001f || beautifyEyes() > 0.001f
                || beautifyJaw() > 0.001f || beautifyBlush() > 0.001f || beautifyLips() > 0.001f
                || beautifyBright() > 0.001f);
    }

    public static boolean cameraBeautyNeedsFaces() {
        // Checks the sub-controls, including dark and slim, but not the overall strength or
        // bright. A non-zero strength alone therefore returns false here while cameraBeautyActive
        // can return true.
        return isBeautifyEnabled() && (beautifyNose() > 0.001f || beautifyTeeth() > 0.001f || beautifyEyes() > 0.001f
                || beautifyJaw() > 0.001f || beautifyBlush() > 0.001f || beautifyLips() > 0.001f
                || beautifyDark() > 0.001f || beautifySlim() > 0.001f);
    }

    // ─── Story gradient background (shared) ────────────────────────────────
    private static volatile LuxGramAnimatedGradient storyGradient;

    /** The animated gradient when enabled, otherwise null. */
    public static LuxGramAnimatedGradient getStoryBackground() {
        // The flag is checked on every call, so turning the option off makes this return null
        // while the gradient already created is kept for reuse.
        if (!isStoryGradientEnabled()) return null;
        // Double-checked locking: the volatile field is read once into g. Only callers that see
        // null enter the lock, and the second check inside it stops two threads from creating
        // separate gradients.
        LuxGramAnimatedGradient g = storyGradient;
        if (g == null) {
            synchronized (LuxGramMedia.class) {
                if (storyGradient == null) storyGradient = new LuxGramAnimatedGradient();
                g = storyGradient;
            }
        }
        // Every caller receives the same shared instance.
        return g;
    }

}
