/*
 * Keeps a per-chat AI compose preference and animates the send button that goes with it. For
 * ordinary chats the preference is stored on the server as an inputAiComposeStyle through
 * MediaDataController, and is turned back into a Setting with a readable label. Proofread settings
 * and encrypted chats are instead serialized into SharedPreferences and memoized in two in-memory
 * sparse arrays. request sends text with a Setting to the compose method and passes the formatted
 * result or an error to a callback through AndroidUtilities.runOnUIThread. SendFx belongs to one
 * view, receives state through setSparkles, setBusy and setHold, and each frame draws glow, under
 * and over layers, invalidating the view and its mirrors while any animation runs.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LongSparseArray;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_aicompose;

/**
 * Has no instance state; the preference helpers are static and share the two caches below.
 */
public class AiAlways {

    /**
     * Mutable value holder for one chat's preference. When rebuilt from a server style, tab is 0
     * if a translation language is set and 1 otherwise; label is display text only and same
     * ignores it.
     */
    public static class Setting {
        public int tab;
        public boolean proofread;
        public boolean emojify;
        public String lang;
        public TL_aicompose.InputAiComposeTone tone;
        // display label of the setting
        public String label;
    }

    /**
     * All local settings share one preferences file, and each entry is keyed by key(account,
     * dialog).
     */
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("anim_ai_always", Context.MODE_PRIVATE);
    }

    /**
     * Memoizes decoded local settings by cacheKey. A null from a sparse array can mean either not
     * looked up or nothing stored, so cacheLoaded records that a lookup already happened and the
     * null here then means nothing stored.
     */
    private static final LongSparseArray<Setting> cache = new LongSparseArray<>();
    private static final LongSparseArray<Boolean> cacheLoaded = new LongSparseArray<>();

    /**
     * Preferences key, e.g. account 1 and dialog -100 give "1_-100".
     */
    private static String key(int currentAccount, long dialogId) {
        return currentAccount + "_" + dialogId;
    }

    /**
     * Encrypted chats never reach the server, so their settings exist only on this device.
     */
    private static boolean localOnly(long dialogId) {
        return DialogObject.isEncryptedDialog(dialogId);
    }

    /**
     * For non-encrypted chats the server style wins. The local copy is returned only when it is a
     * proofread setting or the chat is encrypted, so a leftover non-proofread local entry for an
     * ordinary chat is ignored. Returns null for dialog 0 or when nothing applies.
     */
    public static Setting get(int currentAccount, long dialogId) {
        if (dialogId == 0) return null;
        if (!localOnly(dialogId)) {
            TL_aicompose.inputAiComposeStyle style = MediaDataController.getInstance(currentAccount).getAiChatStyle(dialogId);
            if (style != null)
                return fromStyle(currentAccount, style);
        }
        // local fallback: kept only for proofread or encrypted chats
        Setting local = getLocal(currentAccount, dialogId);
        if (local != null && (local.proofread || localOnly(dialogId)))
            return local;
        return null;
    }

    /**
     * Reads prefs at most once per key; later calls return the cached value, including a cached
     * null for missing or undecodable data. The read order must match the write order in setLocal:
     * version, tab, proofread, emojify, optional lang, label, optional tone.
     */
    private static Setting getLocal(int currentAccount, long dialogId) {
        long cacheKey = cacheKey(currentAccount, dialogId);
        if (cacheLoaded.get(cacheKey) != null)
            return cache.get(cacheKey);
        Setting setting = null;
        String stored = prefs().getString(key(currentAccount, dialogId), null);
        if (stored != null) {
            try {
                SerializedData data = new SerializedData(Base64.decode(stored, Base64.NO_WRAP));
                setting = new Setting();
                // The version is read only to advance the stream and is not checked.
                data.readInt32(false); // version
                setting.tab = data.readInt32(false);
                setting.proofread = data.readBool(false);
                setting.emojify = data.readBool(false);
                // A boolean flag comes before the optional language string.
                setting.lang = data.readBool(false) ? data.readString(false) : null;
                setting.label = data.readString(false);
                // The tone is present only when its flag is set, and its constructor id comes
                // first.
                if (data.readBool(false))
                    setting.tone = TL_aicompose.InputAiComposeTone.TLdeserialize(data, data.readInt32(false), false);
                data.cleanup();
            } catch (Throwable ignored) {
                setting = null;
            }
        }
        // Cached even when null, so a missing or failed read is not retried.
        cache.put(cacheKey, setting);
        cacheLoaded.put(cacheKey, true);
        return setting;
    }

    /**
     * Splits storage by kind. Proofread settings and any setting for an encrypted chat go to local
     * storage, and the server style is cleared. Other settings clear local storage and are sent as
     * a style. A null setting clears both, and encrypted chats never touch the server.
     */
    public static void set(int currentAccount, long dialogId, Setting setting) {
        if (dialogId == 0) return;
        boolean localFallback = setting != null && (setting.proofread || localOnly(dialogId));
        setLocal(currentAccount, dialogId, localFallback ? setting : null);
        if (!localOnly(dialogId))
            MediaDataController.getInstance(currentAccount).setAiChatStyle(dialogId, setting == null || localFallback ? null : toStyle(setting));
    }

    /**
     * Skips the work when clearing a key already known to be empty. Otherwise it updates the cache
     * first, then removes or rewrites the prefs entry in the background with apply.
     */
    private static void setLocal(int currentAccount, long dialogId, Setting setting) {
        long cacheKey = cacheKey(currentAccount, dialogId);
        if (setting == null && cacheLoaded.get(cacheKey) != null && cache.get(cacheKey) == null)
            return;
        cache.put(cacheKey, setting);
        cacheLoaded.put(cacheKey, true);
        if (setting == null) {
            prefs().edit().remove(key(currentAccount, dialogId)).apply();
        } else {
            SerializedData data = new SerializedData();
            // Format version goes first; getLocal reads past it.
            data.writeInt32(1);
            data.writeInt32(setting.tab);
            data.writeBool(setting.proofread);
            data.writeBool(setting.emojify);
            data.writeBool(setting.lang != null);
            if (setting.lang != null) data.writeString(setting.lang);
            // The label is always written, with null stored as an empty string, because the reader
            // expects it unconditionally.
            data.writeString(setting.label == null ? "" : setting.label);
            // Single-use tones and empty default tones are dropped so they are never persisted.
            TL_aicompose.InputAiComposeTone tone = normalizeTone(setting.tone);
            data.writeBool(tone != null);
            if (tone != null) tone.serializeToStream(data);
            prefs().edit().putString(key(currentAccount, dialogId), Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)).apply();
            data.cleanup();
        }
    }

    /**
     * A setting carrying a single-use tone is not kept, and null is never storable.
     */
    public static boolean storable(Setting setting) {
        return setting != null && !(setting.tone instanceof TL_aicompose.inputAiComposeToneSingleUse);
    }

    /**
     * Maps an empty default tone and any single-use tone to null, so both count as no tone in
     * storage, in the server style and in comparisons.
     */
    private static TL_aicompose.InputAiComposeTone normalizeTone(TL_aicompose.InputAiComposeTone tone) {
        if (tone instanceof TL_aicompose.inputAiComposeToneDefault && TextUtils.isEmpty(((TL_aicompose.inputAiComposeToneDefault) tone).tone))
            tone = null;
        if (tone instanceof TL_aicompose.inputAiComposeToneSingleUse)
            tone = null;
        return tone;
    }

    /**
     * Builds the server form. Tab, proofread and label are not part of it, and an empty language
     * becomes null.
     */
    private static TL_aicompose.inputAiComposeStyle toStyle(Setting setting) {
        TL_aicompose.inputAiComposeStyle style = new TL_aicompose.inputAiComposeStyle();
        style.tone = normalizeTone(setting.tone);
        style.to_lang = TextUtils.isEmpty(setting.lang) ? null : setting.lang;
        style.emojify = setting.emojify;
        return style;
    }

    /**
     * Rebuilds a Setting from the server style, and proofread is always false here. With a
     * language, the label is the matched tone's title, a space, then the capitalized language name
     * from TranslateAlert2. Without one, tab is 1 and the label is the tone title or the style tab
     * string. Emojify appends " + Emoji".
     */
    private static Setting fromStyle(int currentAccount, TL_aicompose.inputAiComposeStyle style) {
        Setting setting = new Setting();
        setting.lang = TextUtils.isEmpty(style.to_lang) ? null : style.to_lang;
        setting.tone = normalizeTone(style.tone);
        setting.emojify = style.emojify;
        setting.tab = setting.lang != null ? 0 : 1;
        TL_aicompose.AiComposeTone tone = findTone(currentAccount, setting.tone);
        String toneTitle = tone != null && !TextUtils.isEmpty(tone.title)
            ? tone.title
            : null;
        if (setting.lang != null) {
            String lang = TranslateAlert2.capitalFirst(TranslateAlert2.languageName(setting.lang));
            setting.label = toneTitle != null ? toneTitle + " " + lang : lang;
        } else {
            setting.label = toneTitle != null ? toneTitle : LocaleController.getString(R.string.AIEditorTabStyle);
        }
        if (setting.emojify)
            setting.label += " + Emoji";
        return setting;
    }

    /**
     * Linear search through the account's known tones. ID inputs match by id, slug inputs by slug,
     * and default inputs by their tone text against default tones. Returns null for a null input,
     * for a single-use tone, or when nothing matches.
     */
    public static TL_aicompose.AiComposeTone findTone(int currentAccount, TL_aicompose.InputAiComposeTone inputTone) {
        if (inputTone == null) return null;
        for (TL_aicompose.AiComposeTone tone : MessagesController.getInstance(currentAccount).getTonesController().tones) {
            if (inputTone instanceof TL_aicompose.inputAiComposeToneID && tone instanceof TL_aicompose.TL_aiComposeTone && ((TL_aicompose.inputAiComposeToneID) inputTone).id == ((TL_aicompose.TL_aiComposeTone) tone).id)
                return tone;
            if (inputTone instanceof TL_aicompose.inputAiComposeToneSlug && tone instanceof TL_aicompose.TL_aiComposeTone && TextUtils.equals(((TL_aicompose.inputAiComposeToneSlug) inputTone).slug, ((TL_aicompose.TL_aiComposeTone) tone).slug))
                return tone;
            if (inputTone instanceof TL_aicompose.inputAiComposeToneDefault && tone instanceof TL_aicompose.TL_aiComposeToneDefault && TextUtils.equals(((TL_aicompose.inputAiComposeToneDefault) inputTone).tone, ((TL_aicompose.TL_aiComposeToneDefault) tone).tone))
                return tone;
        }
        return null;
    }

    /**
     * Two nulls are equal and one null is not. Labels are ignored and tones are compared after
     * normalizing, so an empty default tone equals no tone.
     */
    public static boolean same(Setting a, Setting b) {
        if (a == null || b == null) return a == b;
        return a.tab == b.tab
            && a.proofread == b.proofread
            && a.emojify == b.emojify
            && TextUtils.equals(a.lang, b.lang)
            && TL_aicompose.InputAiComposeTone.equals(normalizeTone(a.tone), normalizeTone(b.tone));
    }

    /**
     * Extracts entities from the text into a TL_textWithEntities and sends it with the setting's
     * options; a single-use tone is sent unchanged here, unlike in storage. Returns the request id
     * from ConnectionsManager. The callback receives either the formatted result with a null
     * error, or null with an error.
     */
    public static int request(int currentAccount, CharSequence text, Setting setting, Utilities.Callback2<CharSequence, TLRPC.TL_error> callback) {
        TLRPC.TL_textWithEntities formattedText = new TLRPC.TL_textWithEntities();
        CharSequence[] str = new CharSequence[] { text };
        // str[0] is read back after getEntities, so the text sent is whatever that call leaves in
        // the array.
        formattedText.entities = MediaDataController.getInstance(currentAccount).getEntities(str, true);
        // A null text becomes an empty string.
        formattedText.text = str[0] == null ? "" : str[0].toString();

        TLRPC.TL_messages_composeMessageWithAI req = new TLRPC.TL_messages_composeMessageWithAI();
        req.text = formattedText;
        req.proofread = setting.proofread;
        req.emojify = setting.emojify;
        req.translate_to_lang = setting.lang;
        req.tone = setting.tone instanceof TL_aicompose.inputAiComposeToneSingleUse ? setting.tone : normalizeTone(setting.tone);

        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            // A response without result text is reported with an empty TL_error, so exactly one
            // callback argument is always non-null.
            if (error != null || response == null || response.result_text == null) {
                callback.run(null, error == null ? new TLRPC.TL_error() : error);
                return;
            }
            callback.run(MessageObject.formatTextWithEntities(response.result_text), null);
        });
    }

    /**
     * Packs dialog and account into one long by shifting the dialog left three bits and adding the
     * account, e.g. dialog 5 and account 2 give 40 + 2 = 42.
     */
    private static long cacheKey(int currentAccount, long dialogId) {
        return (dialogId << 3) + currentAccount;
    }

    // Send button effects: sparkles around the plane icon while idle, and while busy
    // a pulsing glow, a moving sheen with diagonal star trails and a rotating comet ring.
    public static class SendFx {

        private static final float FLY_STAR_K = 0.5f;
        /**
         * SVG path data read only by buildCandidates, which centers it by shifting 36 units and
         * scales 72 units to 24dp to mark where sparkles must not appear.
         */
        private static final String PLANE = "M6.232,35.046C22.115,28.147 32.706,23.599 38.006,21.401C53.136,15.126 56.28,14.036 58.329,14C58.78,13.992 59.788,14.104 60.441,14.632C60.992,15.078 61.143,15.68 61.216,16.103C61.289,16.526 61.379,17.489 61.307,18.241C60.487,26.831 56.939,47.675 55.134,57.295C54.371,61.366 52.867,62.731 51.411,62.865C48.247,63.155 45.844,60.78 42.78,58.777C37.985,55.643 35.276,53.692 30.621,50.634C25.242,47.1 28.729,45.157 31.795,41.983C32.597,41.152 46.537,28.51 46.807,27.363C46.841,27.22 46.872,26.685 46.554,26.403C46.235,26.12 45.765,26.217 45.426,26.294C44.945,26.402 37.284,31.451 22.444,41.438C20.27,42.927 18.3,43.652 16.536,43.614C14.591,43.572 10.849,42.518 8.067,41.616C4.655,40.51 2.448,39.938 2.684,38.06C2.807,37.082 3.99,36.077 6.232,35.046Z";
        /**
         * At most three sparkles are alive at once; each index of the sp* arrays is one slot.
         */
        private static final int SLOTS = 3;
        /**
         * Number of star trails drawn inside the button while busy, each with its own tr*
         * parameters.
         */
        private static final int TRAILS = 5;

        private final View view;
        /**
         * Other views that draw the same effect; they are invalidated along with view so their
         * frames stay in step.
         */
        private final ArrayList<View> mirrors = new ArrayList<>();
        /**
         * Fades the idle sparkles in and out.
         */
        private final AnimatedFloat sparkleT;
        /**
         * Fades all busy visuals and also scales the plane's bob and tilt.
         */
        private final AnimatedFloat busyT;

        private boolean sparkles;
        private boolean busy;
        /**
         * Stops sparkles while set, without affecting the busy visuals.
         */
        private boolean hold;
        /**
         * Origin of t(). It is reset only when busy turns on, so the wobble and comet restart at
         * phase zero.
         */
        private long busyStart;

        private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path star = new Path();
        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cometPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint streakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final RectF arcRect = new RectF();
        private final Matrix m = new Matrix();

        private LinearGradient waveShader;
        private SweepGradient cometShader;
        private RadialGradient glowShader;
        /**
         * Radius and fill the shaders were last built for; -1 forces the first build.
         */
        private float builtR = -1;
        private int builtFill;

        // sparkle slots
        private final float[] spX = new float[SLOTS];
        private final float[] spY = new float[SLOTS];
        private final float[] spR = new float[SLOTS];
        private final float[] spRot = new float[SLOTS];
        private final long[] spStart = new long[SLOTS];
        private final int[] spLife = new int[SLOTS];
        private final boolean[] spAlive = new boolean[SLOTS];
        /**
         * A fixed seed makes the sparkle sequence repeat identically for every instance.
         */
        private final Random rnd = new Random(5905022);
        /**
         * Time of the next spawn attempt. 0 means nothing is scheduled yet, and spawn then waits
         * 120 ms.
         */
        private long nextSpawn;

        // spawn candidates around the plane
        private float candR = -1;
        /**
         * candR is the radius the grid was built for. The first candCount entries of candX, candY
         * and candMax are valid, and candMax is the largest sparkle radius that fits at that spot.
         */
        private int candCount;
        private float[] candX;
        private float[] candY;
        private float[] candMax;
        /**
         * Position of the previous spawn, NaN until the first one, used to keep consecutive
         * sparkles apart.
         */
        private float lastX = Float.NaN;
        private float lastY = Float.NaN;

        // trails shown while busy
        private final float[] trPhase = new float[TRAILS];
        /**
         * Per trail: start phase and cycle length in seconds, then sideways offset from the center
         * line, star size and tail length in pixels.
         */
        private final float[] trPeriod = new float[TRAILS];
        private final float[] trOff = new float[TRAILS];
        private final float[] trSize = new float[TRAILS];
        private final float[] trTail = new float[TRAILS];

        /**
         * Trail parameters come from a fixed seed, so every button draws the same trail pattern.
         * Offsets take their sides from the sides multipliers, e.g. side -0.6 with a draw of 2
         * gives -0.6 * dp(11).
         */
        public SendFx(View view) {
            this.view = view;
            Random random = new Random(31249);
            float[] sides = { -1f, 1f, -0.6f, 0.7f, -0.85f };
            for (int i = 0; i < TRAILS; ++i) {
                trPhase[i] = random.nextFloat() * 2f;
                // Cycle length ranges from 0.75 to 1.3 seconds.
                trPeriod[i] = random.nextFloat() * 0.55f + 0.75f;
                trOff[i] = sides[i] * AndroidUtilities.dp(random.nextInt(5) + 9);
                trSize[i] = AndroidUtilities.dp(random.nextFloat() * 1.4f + 1.6f);
                trTail[i] = AndroidUtilities.dp(random.nextInt(6) + 6);
            }
            // Fade durations are in milliseconds; setBusy later changes busyT's duration.
            this.sparkleT = new AnimatedFloat(view, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
            this.busyT = new AnimatedFloat(view, 0, 360, CubicBezierInterpolator.EASE_OUT);

            // four-pointed star in a unit box
            star.moveTo(0, -1);
            // Control points near the center pinch the sides inward. The path spans -1 to 1, so
            // canvas.scale with a radius sets its drawn size.
            star.quadTo(0.2f, -0.2f, 1, 0);
            star.quadTo(0.2f, 0.2f, 0, 1);
            star.quadTo(-0.2f, 0.2f, -1, 0);
            star.quadTo(-0.2f, -0.2f, 0, -1);
            star.close();

            // The comet arc and trail streaks are stroked with round caps; the star and glow
            // paints keep the default fill style.
            cometPaint.setStyle(Paint.Style.STROKE);
            cometPaint.setStrokeCap(Paint.Cap.ROUND);
            streakPaint.setStyle(Paint.Style.STROKE);
            streakPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Vertical offset for the plane while busy, at most dp(1.25) times busyT. The inner sine
         * modulates the phase so the bob never repeats evenly. Returns 0 once busyT has faded out.
         */
        public float planeDy() {
            float busyValue = busyT.get();
            if (busyValue <= 0.001f) return 0;
            double phase = t() * 2 * Math.PI;
            return AndroidUtilities.dp(1.25f) * busyValue * (float) Math.sin(phase / 1.3f + Math.sin(phase / 3.1f) * 0.6f);
        }

        /**
         * Plane rotation in degrees, at most ±3.5 scaled by busyT, with the same kind of phase
         * wobble as planeDy.
         */
        public float planeRot() {
            float busyValue = busyT.get();
            if (busyValue <= 0.001f) return 0;
            double phase = t() * 2 * Math.PI;
            return busyValue * 3.5f * (float) Math.sin(phase / 1.7f + 1.1f + Math.sin(phase / 2.9f) * 0.5);
        }

        /**
         * Ignores null and duplicates, then redraws the mirror at once so it starts showing the
         * effect.
         */
        public void addMirror(View mirror) {
            if (mirror == null) return;
            if (!mirrors.contains(mirror)) mirrors.add(mirror);
            mirror.invalidate();
        }

        /**
         * The removed view is not invalidated, so it keeps its last frame until something else
         * redraws it.
         */
        public void removeMirror(View mirror) {
            mirrors.remove(mirror);
        }

        private void invalidateAll() {
            view.invalidate();
            for (int i = 0; i < mirrors.size(); ++i) {
                mirrors.get(i).invalidate();
            }
        }

        public void setSparkles(boolean sparkles) {
            if (this.sparkles == sparkles) return;
            this.sparkles = sparkles;
            invalidateAll();
        }

        /**
         * Fades in faster (300 ms) than out (560 ms). Only an off-to-on change resets busyStart,
         * so a repeated true does not restart the animation.
         */
        public void setBusy(boolean busy) {
            if (this.busy == busy) return;
            this.busy = busy;
            if (busy) busyStart = SystemClock.uptimeMillis();
            busyT.setDuration(busy ? 300 : 560);
            invalidateAll();
        }

        public void setHold(boolean hold) {
            if (this.hold != hold) {
                this.hold = hold;
                invalidateAll();
            }
        }

        public boolean isBusy() {
            return busy;
        }

        /**
         * Rebuilds the three shaders only when the radius or fill color changes. Geometry is
         * centered at the origin because the draw methods translate the canvas to the button
         * center first. The wave gradient repeats every 2.2 radii, matching the sheen's sweep
         * distance in drawUnder.
         */
        private void build(float r, int fill) {
            if (builtR == r && builtFill == fill) return;
            builtR = r;
            builtFill = fill;
            waveShader = new LinearGradient(0, 0, r * 2.2f, 0,
                new int[] { 0x00FFFFFF, 0x00FFFFFF, 0x38FFFFFF, 0x00FFFFFF, 0x00FFFFFF },
                new float[] { 0, 0.3f, 0.5f, 0.7f, 1 }, Shader.TileMode.REPEAT);
            wavePaint.setShader(waveShader);
            cometShader = new SweepGradient(0, 0,
                new int[] { 0x0090ECFF, 0x0090ECFF, 0x8C9CF0FF, 0xE6D8F8FF, 0xFFFFFFFF },
                new float[] { 0, 0.55f, 0.8f, 0.95f, 1 });
            cometPaint.setShader(cometShader);
            // The glow color blends the fill 55% toward a light tint and drops alpha, so the stops
            // set transparency. It is clear inside, half-opaque just past the edge and clear again
            // at r + 4dp; e.g. r=20 px at 1 px per dp gives stops near 0.79 and 0.85.
            int glowColor = ColorUtils.blendARGB(fill, 0xFF9FE8FF, 0.55f) & 0xFFFFFF;
            float glowR = r + AndroidUtilities.dp(4);
            glowShader = new RadialGradient(0, 0, glowR,
                new int[] { glowColor, 0x80000000 | glowColor, glowColor },
                new float[] { (r - AndroidUtilities.dp(1)) / (AndroidUtilities.dp(4) + r), (AndroidUtilities.dp(0.5f) + r) / (r + AndroidUtilities.dp(4)), 1 },
                Shader.TileMode.CLAMP);
            glowPaint.setShader(glowShader);
        }

        /**
         * busyT.set records the target and returns the current fade; below 0.003 nothing is drawn.
         * The pulse swings alpha between 50% and 100% of the fade.
         */
        public void drawGlow(Canvas canvas, RectF r, int color) {
            float alpha = busyT.set(busy);
            if (alpha <= 0.003f) return;
            float rr = r.height() / 2f;
            build(rr, color);
            canvas.save();
            canvas.translate(r.centerX(), r.centerY());
            float pulse = (float) Math.sin(t() * 4.2f) * 0.25f + 0.75f;
            glowPaint.setAlpha((int) (alpha * 255 * pulse));
            canvas.drawCircle(0, 0, rr + AndroidUtilities.dp(4.0f), glowPaint);
            canvas.restore();
        }

        /**
         * Seconds since busy last turned on. Before any setBusy(true), busyStart is 0, so this
         * counts from uptime zero.
         */
        private float t() {
            return (SystemClock.uptimeMillis() - busyStart) / 1000f;
        }

        /**
         * Clips to the button circle, then draws the sheen and trails in coordinates relative to
         * the center.
         */
        public void drawUnder(Canvas canvas, RectF r, int color) {
            float alpha = busyT.set(busy);
            if (alpha <= 0.003f) return;
            float rr = r.height() / 2f;
            build(rr, color);
            float t = t();
            canvas.save();
            clip.rewind();
            clip.addCircle(r.centerX(), r.centerY(), rr, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.translate(r.centerX(), r.centerY());

            // diagonal sheen sweeping across the button
            m.reset();
            // The band shifts across 2.2 radii starting at -1.1r, repeating every 1.25 s, and the
            // -32° rotation tilts it diagonally.
            m.setTranslate(-1.1f * rr + (t / 1.25f) % 1f * 2.2f * rr, 0);
            m.postRotate(-32);
            waveShader.setLocalMatrix(m);
            wavePaint.setAlpha((int) (alpha * 255));
            canvas.drawRect(-rr, -rr, rr, rr, wavePaint);

            for (int i = 0; i < TRAILS; ++i) {
                // ph counts trail cycles. Each whole step restarts the trail at the far edge with
                // a new jitter.
                float ph = (trPhase[i] + t) / trPeriod[i];
                int cycle = (int) Math.floor(ph);
                float u = ph - cycle;
                // jitter is a value from -0.5 to 0.5 computed from the cycle and trail index. Each
                // pass therefore shifts the offset and size slightly, but they stay fixed within a
                // pass.
                float jitter = (cycle * 7919 + 104729 * i & 0x3ff) / 1023f - 0.5f;
                float off = trOff[i] + AndroidUtilities.dp(3.0f) * jitter;
                // along runs from -1.05r to 1.05r. (-0.848, 0.53) is a unit direction about 32°
                // from horizontal, so trails move from upper right to lower left, and off is
                // applied along the perpendicular.
                float along = -1.05f * rr + u * rr * 2.1f;
                float txr = along * -0.848f - off * 0.53f;
                float tyr = along * 0.53f + off * -0.848f;
                // Brightness follows sin(u·π), zero at both ends and half the fade at mid-path;
                // nearly invisible trails are skipped.
                float ta = (float) Math.sin(u * Math.PI) * alpha * 0.5f;
                if (ta <= 0.01f) continue;
                float s = trSize[i] * (jitter * 0.3f + 1f);
                float slen = trTail[i];
                // The tail is four segments behind the star, each thinner and quadratically
                // fainter toward its end, never narrower than 0.5dp.
                for (int k = 0; k < 4; ++k) {
                    float t0 = k / 4f, t1 = (k + 1) / 4f;
                    streakPaint.setStrokeWidth(Math.max(AndroidUtilities.dp(0.5f), s * 0.55f * (1f - t0)));
                    streakPaint.setColor(Color.argb((int) (ta * 255 * 0.55f * (1f - t0) * (1f - t0)), 255, 255, 255));
                    float dx = slen * -0.848f;
                    float dy = slen * 0.53f;
                    canvas.drawLine(txr - dx * t0, tyr - t0 * dy, txr - dx * t1, tyr - dy * t1, streakPaint);
                }

                starPaint.setColor(0xFFFFFFFF);
                starPaint.setAlpha((int) (ta * 255));
                canvas.save();
                canvas.translate(txr, tyr);
                // The star turns up to 30° over one pass.
                canvas.rotate(u * 30);
                canvas.scale(s, s);
                canvas.drawPath(star, starPaint);
                canvas.restore();
            }
            canvas.restore();
        }

        /**
         * Draws idle sparkles around the plane and, while busy, a comet ring, then asks for
         * another frame while anything is visible or still fading. When busy or hold turns on,
         * spawning stops at once, but live slots keep drawing while sparkleT fades out.
         */
        public void drawOver(Canvas canvas, RectF r, int starColor, int fill) {
            float busyAlpha = busyT.set(busy);
            float sparkleAlpha = sparkleT.set(sparkles && !busy && !hold);
            float rr = r.height() / 2f;
            float cx = r.centerX();
            float cy = r.centerY();
            long now = SystemClock.uptimeMillis();
            boolean spawning = sparkles && !busy && !hold;

            if (sparkleAlpha > 0.003f) {
                buildCandidates(rr);
                if (spawning) spawn(now);
                starPaint.setColor(starColor);
                for (int i = 0; i < SLOTS; ++i) {
                    if (!spAlive[i]) continue;
                    // progress runs from 0 to 1 over the slot's life; expired slots are freed
                    // here.
                    float progress = (float) (now - spStart[i]) / spLife[i];
                    if (progress >= 1) {
                        spAlive[i] = false;
                        continue;
                    }
                    // Grows in over the first 30% of life and fades over the last 40%; e.g. at
                    // progress 0.8, appear is 1 and fade is 0.5.
                    float appear = Math.min(1f, progress / 0.3f);
                    float fade = Math.min(1f, (1f - progress) / 0.4f);
                    float k = CubicBezierInterpolator.EASE_OUT.getInterpolation(appear)
                        * CubicBezierInterpolator.EASE_BOTH.getInterpolation(fade);
                    // While alive it is never drawn below a quarter of its radius, and the overall
                    // sparkle fade scales it further.
                    float size = spR[i] * sparkleAlpha * (0.75f * k + 0.25f);
                    starPaint.setAlpha((int) (k * (sparkleAlpha * 255)));
                    canvas.save();
                    canvas.translate(spX[i] + cx, spY[i] + cy);
                    // Rotation passes through zero at mid-life, e.g. spRot 20 turns from -10° to
                    // +10°.
                    canvas.rotate(spRot[i] * (progress - 0.5f));
                    canvas.scale(size, size);
                    canvas.drawPath(star, starPaint);
                    canvas.restore();
                }
            } else {
                // Once sparkles have fully faded, all slots are cleared and the spawn timer reset,
                // so the next showing starts fresh after the 120 ms delay.
                for (int i = 0; i < SLOTS; ++i) {
                    spAlive[i] = false;
                }
                nextSpawn = 0;
            }

            if (busyAlpha > 0.003f) {
                build(rr, fill);
                float t = t();
                canvas.save();
                canvas.translate(cx, cy);
                // one turn per 1.1s with a slight speed wobble
                float turns = t / 1.1f;
                float frac = turns % 1f;
                // Subtracting 0.06·sin(2π·frac) makes the head slow down and speed up within each
                // turn while still finishing whole turns. The +90 starts it at the bottom.
                float angle = ((float) Math.floor(turns) + (frac - (float) Math.sin(frac * 2f * Math.PI) * 0.06f)) * 360f + 90f;
                m.reset();
                // Rotates the sweep gradient so its brightest stop sits at the head. The 0.55 to 1
                // stops span about 162°, which covers the 160° arc drawn behind it.
                m.setRotate(angle - 360);
                cometShader.setLocalMatrix(m);
                // The ring sits 2.2dp inside the button edge.
                float ringR = rr - AndroidUtilities.dp(2.2f);
                arcRect.set(-ringR, -ringR, ringR, ringR);
                cometPaint.setStrokeWidth(AndroidUtilities.dp(2.6f));
                int a = (int) (busyAlpha * 255);
                cometPaint.setAlpha(a);
                canvas.drawArc(arcRect, angle - 160, 160, false, cometPaint);
                double rad = Math.toRadians(angle);
                float hx = (float) Math.cos(rad) * ringR;
                float hy = (float) Math.sin(rad) * ringR;
                // The head is drawn as a faint tinted halo with a smaller white core.
                headPaint.setColor(Color.argb((int) (busyAlpha * 110), 200, 245, 255));
                canvas.drawCircle(hx, hy, AndroidUtilities.dp(3.6f), headPaint);
                headPaint.setColor(Color.argb(a, 255, 255, 255));
                canvas.drawCircle(hx, hy, AndroidUtilities.dp(1.7f), headPaint);
                canvas.restore();
            }

            // Keeps requesting frames for this view and its mirrors while anything is drawn or
            // either fade is still moving. Otherwise drawing stops until a setter invalidates
            // again.
            if (sparkleAlpha > 0.003f || busyAlpha > 0.003f || sparkleT.isInProgress() || busyT.isInProgress()) {
                invalidateAll();
            }
        }

        // samples a 13x13 grid inside the button for spots that keep clear of the plane icon
        private void buildCandidates(float r) {
            // Runs once per radius, since the grid depends only on r.
            if (candR == r) return;
            candR = r;
            // The icon path is centered, scaled to 24dp and turned into a Region, so the point
            // tests below are cheap.
            Path path = PathParser.createPathFromPathData(PLANE);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-36, -36);
            matrix.postScale(AndroidUtilities.dp(24) / 72f, AndroidUtilities.dp(24) / 72f);
            path.transform(matrix);
            int ir = (int) r;
            // The region bounds reach 2 px past the button so icon points near the edge are kept.
            Region bounds = new Region(-ir - 2, -ir - 2, ir + 2, ir + 2);
            Region planeRegion = new Region();
            planeRegion.setPath(path, bounds);

            candX = new float[169];
            candY = new float[169];
            candMax = new float[169];
            candCount = 0;
            // Each cell tries radii from 0.2r down to 0.09r in quarter steps and keeps the largest
            // one that stays 2.5dp inside the circle and, with a 1.5dp gap, off the icon. Cells
            // with no fit are dropped. E.g. r=60 tries 12, 10.35, 8.7, 7.05 and 5.4; the 0.01
            // tolerance keeps the last despite rounding.
            float minR = 0.09f * r;
            float maxR = 0.2f * r;
            float gap = AndroidUtilities.dp(1.5f);
            for (int row = 0; row < 13; ++row) {
                for (int col = 0; col < 13; ++col) {
                    // Cell centers are evenly spaced, e.g. column 0 of 13 sits at x = r/13 - r.
                    float x = (col + 0.5f) * (2f * r) / 13f - r;
                    float y = -r + 2f * r * (row + 0.5f) / 13f;
                    float dist = (float) Math.hypot(x, y);
                    float size = maxR;
                    while (true) {
                        if (size < minR - 0.01f) {
                            size = 0;
                            break;
                        }
                        if (dist + size <= r - AndroidUtilities.dp(2.5f) && clear(planeRegion, x, y, size + gap)) {
                            break;
                        }
                        size -= (maxR - minR) / 4f;
                    }
                    if (size > 0) {
                        candX[candCount] = x;
                        candY[candCount] = y;
                        candMax[candCount] = size;
                        candCount++;
                    }
                }
            }
        }

        /**
         * Approximates a disc test by checking the center plus 24 points at half and full radius
         * every 30°. A hit on any of them means the icon is too close.
         */
        private static boolean clear(Region region, float x, float y, float radius) {
            if (region.contains((int) x, (int) y)) return false;
            for (int i = 0; i < 12; ++i) {
                double angle = i * Math.PI / 6;
                for (float k = 0.5f; k <= 1f; k += 0.5f) {
                    if (region.contains((int) (x + Math.cos(angle) * radius * k), (int) (y + Math.sin(angle) * radius * k))) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Fills at most one free slot per call. It tries up to 24 random candidates, rejecting any
         * within 0.45r of the previous spawn or touching a live sparkle with 2dp to spare. The
         * next attempt comes after 200–449 ms when nothing is alive, otherwise after 300–899 ms,
         * and after 200–499 ms when every slot is taken.
         */
        private void spawn(long now) {
            if (candCount == 0) return;
            if (nextSpawn == 0) nextSpawn = now + 120;
            if (now < nextSpawn) return;

            int alive = 0;
            int free = -1;
            for (int i = 0; i < SLOTS; ++i) {
                // A slot counts as free once its life has elapsed, even before drawOver clears its
                // flag.
                if (spAlive[i] && now - spStart[i] < spLife[i]) {
                    alive++;
                } else if (free < 0) {
                    free = i;
                }
            }
            if (free < 0) {
                nextSpawn = now + 200 + rnd.nextInt(300);
                return;
            }

            for (int attempt = 0; attempt < 24; ++attempt) {
                int c = rnd.nextInt(candCount);
                float x = candX[c];
                float y = candY[c];
                float max = candMax[c];
                float minSize = candR * 0.09f;
                // Random radius between 0.09r and the cell's maximum.
                float size = minSize + rnd.nextFloat() * Math.max(0, max - minSize);
                if (!Float.isNaN(lastX) && Math.hypot(x - lastX, y - lastY) < candR * 0.45f) continue;
                boolean overlaps = false;
                for (int j = 0; j < SLOTS; ++j) {
                    if (spAlive[j] && Math.hypot(x - spX[j], y - spY[j]) < spR[j] + size + AndroidUtilities.dp(2.0f)) {
                        overlaps = true;
                        break;
                    }
                }
                if (overlaps) continue;
                spX[free] = x;
                spY[free] = y;
                spR[free] = size;
                // Spin of 10–23° in either direction, with a lifetime of 900–1599 ms.
                spRot[free] = (rnd.nextBoolean() ? 1 : -1) * (rnd.nextInt(14) + 10);
                spStart[free] = now;
                spLife[free] = rnd.nextInt(700) + 900;
                spAlive[free] = true;
                lastX = x;
                lastY = y;
                nextSpawn = now + (alive == 0 ? rnd.nextInt(250) + 200 : rnd.nextInt(600) + 300);
                return;
            }
            // After 24 failed picks the timer still moves forward, so a crowded layout does not
            // retry on every frame.
            nextSpawn = now + (alive == 0 ? rnd.nextInt(250) + 200 : rnd.nextInt(600) + 300);
        }
    }
}
