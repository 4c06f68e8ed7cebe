/*
 * Animates dictated text inside a TextView's Editable by attaching spans that are redrawn every
 * animation frame. setRegionText compares the recognized string with the text after a start offset
 * and rewrites only the changed tail. New words get a PopSpan, where each character scales and
 * fades in, and a FormingSpan, which blends the color from accent to base. Text after the caret
 * gets a translucent DraftSpan that fades to full alpha once it is confirmed. One Runnable posted
 * through postOnAnimation, guarded by ticking, re-sets live spans so they redraw and removes
 * finished ones. ShimmerSpan paints the whole text with a shared gradient that setOrganic moves.
 */
package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;
import android.text.style.UpdateAppearance;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

public class DictationTextAnimator {

    /**
     * Time for a FormingSpan's progress to run from 0 to 1, measured from its start time.
     */
    public static final long WORD_DURATION = 750;
    private static final long POP_DURATION = 320;
    private static final long SETTLE_DURATION = 300;
    private static final float POP_FROM_SCALE = 0.6f;
    /**
     * Per-character delay inside a pop; a 5-character word finishes at appear + 4*22 + 320 = 408
     * ms.
     */
    private static final long POP_STAGGER = 22;
    private static final float DRAFT_ALPHA = 0.5f;

    private final TextView editText;
    private int accent;

    private int base;

    /**
     * Cubic ease-in-out, for example 0.25 gives 0.0625 and 0.75 gives 0.9375.
     */
    static float easeInOut(float t) {
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2f;
    }

    public DictationTextAnimator(TextView tv) {
        editText = tv;
    }

    public interface WordListener {
        void onWordBorn(int start, int end);
    }

    private WordListener wordListener;

    public void setWordListener (WordListener l) {
        wordListener = l;
    }

    private DraftSpan draft;

    /**
     * Per-frame pass over all animated spans; it reposts itself while any span still needs frames.
     */
    private final Runnable frame = new Runnable () {
        @Override
        public void run () {
            Editable sp = editText.getEditableText();
            if (sp == null) {
                ticking = false;
                return;
            }
            long now = SystemClock.uptimeMillis();
            boolean more = false;
            for (PopSpan p : sp.getSpans(0, sp.length(), PopSpan.class)) {
                int s = sp.getSpanStart(p), e = sp.getSpanEnd(p);
                if (s >= 0 && e > s && !p.done(now)) {
                    // Setting the span again on the same range signals a span change, so the text
                    // is redrawn with the new frame's values.
                    sp.setSpan(p, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    more = true;
                } else sp.removeSpan(p);
            }
            for (FormingSpan f : sp.getSpans(0, sp.length(), FormingSpan.class)) {
                int wordS = sp.getSpanStart(f), wordE = sp.getSpanEnd(f);
                if (wordS < 0 || wordE <= wordS) { sp.removeSpan(f); continue; }
                if (f.progress(now) >= 1f) { sp.removeSpan(f); continue; }
                // formRange spans carry an explicit appear time; spans from addWord leave it 0 and
                // fall back to start.
                long appear = f.appear > 0 ? f.appear : f.start;
                // Until 16 ms before its appear time the span is not re-set, but it still keeps
                // the loop running.
                if (now >= appear - 16) {
                    if (!f.announced) {
                        f.announced = true;
                        // The announced flag ensures the listener fires only once per span.
                        if (wordListener != null) wordListener.onWordBorn(wordS, wordE);
                    }
                    sp.setSpan(f, wordS, wordE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                more = true;
            }
            for (DraftSpan d : sp.getSpans(0, sp.length(), DraftSpan.class)) {
                // A settle of 0 marks the live draft, which has a fixed alpha, so it is skipped
                // rather than removed.
                if (d.settle == 0) continue;
                int s = sp.getSpanStart(d), e = sp.getSpanEnd(d);
                if (s >= 0 && e > s && !d.done(now)) {
                    sp.setSpan(d, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    more = true;
                } else sp.removeSpan(d);
            }
            if (shimmerSpan != null && shimmerAmount > 0 && sp.getSpanStart(shimmerSpan) >= 0) {
                // The range is stretched over the whole text each frame so appended characters are
                // included; while shimmer is on, the loop never stops.
                sp.setSpan(shimmerSpan, 0, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                more = true;
            }
            if (more) editText.postOnAnimation(this);
            else ticking = false;
        }
    };

    /**
     * True while the frame runnable is posted; tick checks it so the runnable is never queued
     * twice.
     */
    private boolean ticking;

    static float easeOut(float t) {
        // Cubic ease-out, for example 0.5 gives 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * Overshoots past 1 before settling: t=0.8 gives about 1.037, so the scale peaks slightly
     * above full size.
     */
    static float easeOutBack(float t) {
        float c1 = 1.4f, c3 = c1 + 1;
        float u = t - 1;
        return 1 + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Multiplies the alphas of every DraftSpan that covers the character at index at; plain,
     * unspanned text gives 1.
     */
    static float draftAlpha(CharSequence text, int at, long now) {
        if (!(text instanceof Spanned)) return 1f;
        float a = 1f;
        for (DraftSpan d : ((Spanned) text).getSpans(at, at + 1, DraftSpan.class)) a *= d.alpha(now);
        return a;
    }

    /**
     * Takes over drawing of a word's characters while keeping the plain text width, so the layout
     * does not shift during the pop.
     */
    public static class PopSpan extends ReplacementSpan {
        final long appear;
        /**
         * Set by addWord after construction; done needs it to find when the last character
         * finishes.
         */
        int length;
        final int color;

        PopSpan(long at, int accent) {
            appear = at;
            color = accent;
        }

        boolean done(long now) {
            return now >= appear + Math.max(0, length - 1) * POP_STAGGER + POP_DURATION;
        }

        @Override
        public int getSize(Paint p, CharSequence t, int s, int e, Paint.FontMetricsInt fm) {
            // Copies the paint's metrics so the line height stays as it would be without the span.
            if (fm != null) p.getFontMetricsInt(fm);
            return Math.round(p.measureText(t, s, e));
        }

        @Override
        public void draw(Canvas cv, CharSequence t, int s, int e, float x, int top, int y,
                         int bottom, Paint p) {
            long now = SystemClock.uptimeMillis();
            int color = p.getColor();
            // Pivot for scaling, about a third of the text size above the baseline.
            float midY = y - p.getTextSize() * 0.35f;
            p.setColor(this.color);
            int i = s;
            while (i < e) {
                // Groups a code point with the combining marks that follow it so accents scale
                // together with their base character.
                int cluster = i + Character.charCount(Character.codePointAt(t, i));
                while (cluster < e && Character.getType(t.charAt(cluster)) == Character.NON_SPACING_MARK)
                    cluster++;
                // Each character's progress is delayed by its offset from the word start times
                // POP_STAGGER; characters still at 0 are not drawn.
                float t01 = Math.max(0f, Math.min(1f, (now - appear - (i - s) * POP_STAGGER) / (float) POP_DURATION));
                if (t01 > 0) {
                    // The left edge is measured from the word start, so each character sits where
                    // unscaled text would place it.
                    float left = x + p.measureText(t, s, i), w = p.measureText(t, i, cluster);
                    float scale = POP_FROM_SCALE + (1 - POP_FROM_SCALE) * easeOutBack(t01);
                    // Alpha reaches full at t01 = 0.625. The draft alpha is applied by hand
                    // because setAlpha replaces what a DraftSpan set on the paint.
                    p.setAlpha((int) (Color.alpha(this.color) * easeOut(Math.min(1f, t01 * 1.6f)) * draftAlpha(t, i, now)));
                    cv.save();
                    cv.scale(scale, scale, left + w / 2f, midY);
                    cv.drawText(t, i, cluster, left, y, p);
                    cv.restore();
                }
                i = cluster;
            }
            // Restoring the color also restores the alpha changed inside the loop.
            p.setColor(color);
        }
    }

    public static class FormingSpan extends CharacterStyle implements UpdateAppearance {
        final long start;
        /**
         * When above 0, the word fades in over 220 ms from this time. Before then the alpha clamps
         * to 0 and the word stays hidden.
         */
        long appear;
        int accent;
        int base;
        boolean announced;

        FormingSpan(long start, int accent, int base) {
            this.start = start;
            this.accent = accent;
            this.base = base;
        }

        float progress(long now) {
            return Math.max(0f, Math.min(1f, (now - start) / (float) WORD_DURATION));
        }

        @Override
        public void updateDrawState(TextPaint p) {
            long now = SystemClock.uptimeMillis();
            float t = easeInOut(progress(now));
            // Moves from accent at progress 0 to base at progress 1, eased.
            int c = ColorUtils.blendARGB(accent, base, t);
            p.setColor(c);
            if (appear > 0) {
                float r = easeOut(Math.max(0f, Math.min(1f, (now - appear) / 220f)));
                p.setAlpha((int) (Color.alpha(c) * r));
            }
        }
    }

    /**
     * Reads the owner's current shader on every draw, so shader changes show up without re-setting
     * the span.
     */
    public static class ShimmerSpan extends CharacterStyle implements UpdateAppearance {
        final DictationTextAnimator owner;

        ShimmerSpan(DictationTextAnimator o) {
            owner = o;
        }

        @Override
        public void updateDrawState(TextPaint p) {
            if (owner.shimmerShader != null && owner.shimmerAmount > 0) {
                p.setShader(owner.shimmerShader);
                // Opaque white makes the gradient draw at full alpha.
                p.setColor(0xFFFFFFFF);
            }
        }
    }

    private ShimmerSpan shimmerSpan;
    /**
     * Only set to 0 or 1 here; the frame loop and ShimmerSpan both treat anything above 0 as on.
     */
    float shimmerAmount;
    private int shimmerMid, shimmerEnd;
    LinearGradient shimmerShader;
    private float tintK = 0.5f;
    private final Matrix shimmerMatrix = new Matrix();

    /**
     * Clearing the shader forces ensureShimmerShader to rebuild it from the new colors; until
     * setShimmer(true) runs again, ShimmerSpan leaves the paint unchanged and setOrganic does
     * nothing.
     */
    public void setColors (int accent, int base, boolean night) {
        this.accent = accent;
        this.base = base;
        shimmerMid = DictationGlow.nightTint(night ? 0xFF5B8CFF : 0xFF1565C8);
        shimmerEnd = DictationGlow.nightTint(night ? 0xFFA27CFF : 0xFF0E8C84);
        tintK = night ? 0.6f : 0.75f;
        shimmerShader = null;
    }

    private void ensureShimmerShader() {
        if (shimmerShader != null) return;
        // A horizontal gradient 150dp wide, going base, mid, their blend, end, base, mirrored so
        // repeated tiles join without a seam.
        float width = AndroidUtilities.dp(150);
        int mid = ColorUtils.blendARGB(base, shimmerMid, tintK);
        int end = ColorUtils.blendARGB(base, shimmerEnd, tintK);
        shimmerShader = new LinearGradient(0, 0, width,
            0, new int[]{base, mid, ColorUtils.blendARGB(mid, end, 0.5f), end, base},
            new float[]{0, 0.3f, 0.5f, 0.7f, 1f}, Shader.TileMode.MIRROR);
    }

    /**
     * A caret of -1 places the draft boundary at the text end, so no text is left as draft.
     */
    public void setRegionText(int start, String recognized) {
        setRegionText(start, recognized, -1);
    }

    /**
     * start is clamped into the text, and caret is counted from start. Only the region after start
     * is compared and rewritten.
     */
    public void setRegionText(int start, String recognized, int caret) {
        Editable sp = editText.getEditableText();
        if (sp == null) return;
        start = Math.min(start, sp.length());
        start = Math.max(0, start);
        String saved = sp.subSequence(start, sp.length()).toString();
        // Identical text only moves the draft boundary; no spans are added.
        if (saved.equals(recognized)) {
            setDraftFrom(sp, caret < 0 ? sp.length() : start + caret);
            return;
        }
        // Example: saved "hello wor" and recognized "hello world" give common = 9 and add "ld", so
        // the text is appended and "ld" pops while "world" gets one FormingSpan.
        int common = 0, max = Math.min(saved.length(), recognized.length());
        while (common < max && saved.charAt(common) == recognized.charAt(common)) common++;
        String add = recognized.substring(common);
        // Counts the letter-bearing words being replaced; in the replace case, that many new words
        // show at once without a pop.
        int push = letterWords(saved.substring(common));
        // Clears the IME composing region before the text under it is rewritten.
        BaseInputConnection.removeComposingSpans(sp);
        int replaceFrom = start + common;
        boolean appending = replaceFrom == sp.length();
        if (appending) {
            sp.append(add);
        } else sp.replace(replaceFrom, sp.length(), add);
        markLive(sp, replaceFrom, replaceFrom + add.length(), appending ? 0 : push);
        setDraftFrom(sp, caret < 0 ? sp.length() : start + caret);
        // Keeps the cursor at the end after every update.
        if (editText instanceof EditText) ((EditText) editText).setSelection(sp.length());
        tick();
    }

    /**
     * Treats all text as confirmed, so any current draft fades to full alpha.
     */
    public void settleDraft () {
        Editable sp = editText.getEditableText();
        if (sp == null) return;
        setDraftFrom(sp, sp.length());
    }

    /**
     * pos is where unconfirmed text begins. The old draft's confirmed part fades in, and a new
     * draft covers pos to the end.
     */
    private void setDraftFrom(Editable sp, int pos) {
        int len = sp.length();
        pos = Math.max(0, Math.min(pos, len));
        long now = SystemClock.uptimeMillis();
        if (draft != null) {
            int s = sp.getSpanStart(draft);
            // Only the part of the old draft before pos is now confirmed; it gets its own span
            // that fades over SETTLE_DURATION.
            if (s >= 0 && s < pos) {
                DraftSpan settling = new DraftSpan();
                settling.settle = now;
                sp.setSpan(settling, s, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            sp.removeSpan(draft);
            draft = null;
        }
        // Re-sets every DraftSpan on its current range and drops those edits have emptied.
        for (DraftSpan d : sp.getSpans(0, len, DraftSpan.class)) {
            int s = sp.getSpanStart(d), e = sp.getSpanEnd(d);
            sp.removeSpan(d);
            if (e > s) sp.setSpan(d, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // No draft span is created when pos is at the end.
        if (pos < len) {
            draft = new DraftSpan();
            sp.setSpan(draft, pos, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tick();
    }

    public static class DraftSpan extends CharacterStyle implements UpdateAppearance {
        /**
         * 0 for the live draft at fixed alpha; otherwise the uptime when its fade began.
         */
        long settle;

        float alpha(long now) {
            if (settle == 0) return DRAFT_ALPHA;
            // Halfway through, at 150 ms, easeInOut gives 0.5, so the alpha is 0.75.
            float r = easeInOut(Math.max(0f, Math.min(1f, (now - settle) / (float) SETTLE_DURATION)));
            return DRAFT_ALPHA + (1 - DRAFT_ALPHA) * r;
        }

        boolean done(long now) {
            return settle != 0 && now >= settle + SETTLE_DURATION;
        }

        @Override
        public void updateDrawState(TextPaint p) {
            // Multiplies the paint's existing alpha so overlapping spans combine.
            p.setAlpha((int) (p.getAlpha() * alpha(SystemClock.uptimeMillis())));
        }
    }

    /**
     * Splits the range at whitespace. The first push letter-words get no pop; later words pop in
     * turn. For new "ab cd", "ab" pops now and "cd" pops 2*22 = 44 ms later.
     */
    private void markLive(Editable sp, int from, int to, int push) {
        long now = SystemClock.uptimeMillis();
        int word = 0, chars = 0;
        for (int i = from; i < to; ) {
            while (i < to && Character.isWhitespace(sp.charAt(i))) i++;
            int j = i;
            while (j < to && !Character.isWhitespace(sp.charAt(j))) j++;
            if (i < to) {
                boolean immediate = word < push;
                // A punctuation-only token still gets spans but is not counted against push.
                if (hasLetter(sp, i, j)) word++;
                addWord(sp, i, j, immediate ? 0 : now + chars * POP_STAGGER, now);
                if (!immediate) chars += j - i;
            }
            i = j;
        }
    }

    private static boolean hasLetter(CharSequence sp, int from, int to) {
        for (int i = from; i < to; i++) if (Character.isLetterOrDigit(sp.charAt(i))) return true;
        return false;
    }

    /**
     * Trimming an empty string gives one empty token, which has no letter, so the result is 0.
     */
    private static int letterWords(String s) {
        int n = 0;
        for (String w : s.trim().split("\\s+"))
            if (hasLetter(w, 0, w.length())) n++;
        return n;
    }

    /**
     * Gives each whitespace-separated word a FormingSpan. Word w appears at now + w*stagger and
     * starts its color blend 260 ms later. Existing spans are kept.
     */
    public void formRange(int from, int to, long stagger) {
        Editable sp = editText.getEditableText();
        if (sp == null) return;
        long now = SystemClock.uptimeMillis();
        int w = 0;
        for (int i = from; i < to; ) {
            while (i < to && Character.isWhitespace(sp.charAt(i))) i++;
            int j = i;
            while (j < to && !Character.isWhitespace(sp.charAt(j))) j++;
            if (i < to) {
                FormingSpan f = new FormingSpan(now + w * stagger + 260, accent, base);
                f.appear = now + w * stagger;
                sp.setSpan(f, i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                w++;
            }
            i = j;
        }
        tick();
    }

    /**
     * Extends the range to the whole word around it and drops overlapping FormingSpans, so a word
     * that grows across updates ends up with a single fresh span.
     */
    private void addWord (Editable sp, int from, int to, long popAt, long now) {
        int s = from, e = to;
        while (s > 0 && !Character.isWhitespace(sp.charAt(s - 1))) s--;
        while (e < sp.length() && !Character.isWhitespace(sp.charAt(e))) e++;
        for (FormingSpan f : sp.getSpans(s, e, FormingSpan.class)) {
            int fs = sp.getSpanStart(f), fe = sp.getSpanEnd(f);
            if (fs < e && fe > s) sp.removeSpan(f);
        }
        if (popAt > 0) {
            PopSpan pop = new PopSpan(popAt, accent);
            pop.length = to - from;
            sp.setSpan(pop, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The color blend starts when the pop starts, or now for words shown at once.
        sp.setSpan(new FormingSpan(Math.max(now, popAt), accent, base), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Only FormingSpans count; pops, drafts and shimmer are ignored here.
     */
    public boolean isAnimating() {
        Editable sp = editText.getEditableText();
        return sp != null && sp.getSpans(0, sp.length(), FormingSpan.class).length > 0;
    }

    /**
     * Shimmer is left in place. A frame already posted ends on its next pass once nothing remains.
     */
    public void clear () {
        Editable sp = editText.getEditableText();
        if (sp == null) return;
        for (FormingSpan span : sp.getSpans(0, sp.length(), FormingSpan.class)) {
            sp.removeSpan(span);
        }
        for (PopSpan span : sp.getSpans(0, sp.length(), PopSpan.class)) {
            sp.removeSpan(span);
        }
        for (DraftSpan span : sp.getSpans(0, sp.length(), DraftSpan.class)) {
            sp.removeSpan(span);
        }
        draft = null;
    }

    public void setShimmer(boolean show) {
        Editable sp = editText.getEditableText();
        if (sp == null) return;
        if (show) {
            ensureShimmerShader();
            if (shimmerSpan == null) shimmerSpan = new ShimmerSpan(this);
            shimmerAmount = 1f;
            // Inclusive edges let text typed at either end inherit the shimmer.
            sp.setSpan(shimmerSpan, 0, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tick();
        } else if (shimmerSpan != null) {
            shimmerAmount = 0f;
            sp.removeSpan(shimmerSpan);
        }
    }

    /**
     * The rotation is the sum of two sines, within plus or minus 40 degrees. The gradient drifts
     * 46dp per unit of phase and bobs up to 10dp.
     */
    public void setOrganic(float phase) {
        if (shimmerShader == null) return;
        float angle = 28f * (float) Math.sin(phase * 0.45f)
            + 12f * (float) Math.sin(phase * 0.23f + 1.3f);
        shimmerMatrix.reset();
        shimmerMatrix.setRotate(angle);
        shimmerMatrix.postTranslate(AndroidUtilities.dp(46) * phase,
            AndroidUtilities.dp(10) * (float) Math.sin(phase * 0.7f));
        shimmerShader.setLocalMatrix(shimmerMatrix);
    }

    /**
     * Starts the frame loop unless it is already running.
     */
    private void tick () {
        if (ticking) return;
        ticking = true;
        editText.postOnAnimation(frame);
    }
}
