/*
 * Runs a dissolve animation that turns an EditText's old text into its revised text. begin() draws
 * the old layout into a bitmap and samples its opaque pixels, and must run before the text
 * changes. afterReplace() samples the new layout after relayout and starts the clock. On each
 * frame the caller brackets its drawing of the new text with beginNew()/endNew(). endNew() moves a
 * diagonal front that tints and reveals the new text behind it and masks the old snapshot ahead of
 * it. It also turns sampled pixels into stardust as the front passes them, then invalidates until
 * the end time and calls cancel().
 */
package org.telegram.ui.Dictation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.widget.EditText;

import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextEffects;
import org.telegram.ui.Components.Stardust;

/**
 * Visual dissolve for dictated-word revisions: a diagonal front sweeps across the EditText, old glyph
 * pixels dissolve into stardust behind it while the revised text is revealed and tinted.
 *
 * <p>oldShift maps the snapshot's fixed coordinate space onto the EditText's current scroll + offsetY,
 * so the old snapshot stays pinned while the new text scrolls.</p>
 */
public class DictationRebuild {

    /** Easing curve of the sweep front. */
    public static final CubicBezierInterpolator CURVE = new CubicBezierInterpolator(0.42, 0, 0.22, 1);

    /**
     * MIN_MS and MAX_MS clamp durationFor(). SWEEP_MS is used only until afterReplace() sets the
     * real length.
     */
    public static final long MIN_MS = 800;
    public static final long MAX_MS = 1200;
    public static final long SWEEP_MS = 900;

    /**
     * sample() keeps each opaque pixel with probability cap/total, so counts land near the cap.
     * Its array holds cap + 32 triples, and any pixels beyond that are dropped.
     */
    private static final int MAX_OLD = 1200;   // sample cap for old pixels
    private static final int MAX_NEW = 1100;   // sample cap for new pixels

    private static final float REVEAL_LAG = 0.06f;   // seconds the reveal trails the front
    private static final float SLOPE = 0.9f;         // weight of y in the sweep distance d = x + SLOPE * y

    /** crossfade: old dissolves and new materialises under one moving boundary of width 2 * crossHalf. */
    private boolean crossfade;
    /**
     * Set to dp(5) by setCrossfade() whether it turns the mode on or off, and zero before the
     * first call.
     */
    private float crossHalf;

    private long sweepMs = SWEEP_MS;
    private final Stardust dust = new Stardust(2600);
    private float[] oldS = new float[0];   // x,y,d triples, sorted by d ascending
    private float[] newS = new float[0];
    private int oldN, newN;                 // valid entries (sample may be capped)
    /**
     * Cursors to the next unspawned sample in oldS/newS. Because the arrays are sorted by d,
     * spawn() only moves them forward. afterReplace() resets them to 0.
     */
    private int oldP, newP;
    private final EditText et;
    /**
     * Zero means no sweep is running. cancel() resets it, and doneUptime(), endUptime() and
     * sweep() test it.
     */
    private long start;
    private boolean anchorOnFirstFrame;   // crossfade re-anchors its sweep start on the first drawn frame
    private boolean startFired;           // onStart latch
    private Runnable onStart;
    private boolean active;

    private Bitmap oldBmp;
    private int oldScroll, visH;
    /**
     * Front range in sweep-distance units (x + 0.9 * y) that the eased progress runs across.
     */
    private float frontStart, frontEnd;
    /**
     * Window y of the old layout's origin at capture time. endNew() subtracts the current origin
     * from it to get oldShift.
     */
    private float oldOriginWin;
    private float oldShift;
    private int tint;

    private static final float TAIL = 0.18f;   // crossfade: tint fade-out after the sweep ends, seconds
    private static final float BLUE_HOLD = 0.12f; // crossfade: tint band end, seconds behind the front
    private static final float SETTLE_END = 0.28f; // crossfade: tint band start, seconds behind the front

    /**
     * Each gradient spans unit x 0..1 and place() stretches it. With DST_IN, maskUp keeps only the
     * area past the ramp (ahead of the front) and maskDown only the area before it (already
     * swept). tintGrad is opaque toward its end.
     */
    private final LinearGradient maskUp, maskDown, tintGrad;
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(), tintPaint = new Paint();
    private final Matrix m = new Matrix();
    private final int[] loc = new int[2];
    /**
     * Grows but never shrinks, and is shared by every sample() call and by prewarm().
     */
    private int[] pxBuf; // sample() scratch
    /**
     * Ramp width of the non-crossfade masks.
     */
    private float soft;
    private float revealLag = REVEAL_LAG; // 0 in crossfade

    public DictationRebuild(EditText et) {
        this.et = et;
        maskUp = new LinearGradient(0, 0, 1, 0, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP);
        maskDown = new LinearGradient(0, 0, 1, 0, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
        tintGrad = new LinearGradient(0, 0, 1, 0, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        soft = AndroidUtilities.dp(22);
    }

    /** sweep length: grows with the longer text, bounded by MIN_MS and MAX_MS. */
    public static long durationFor(int oldLen, int newLen) {
        // Example: longer length 5 gives 700 + 350 = 1050 ms. Length 8 gives 1260, clamped to
        // 1200. Length 0 gives 700, raised to 800.
        return Math.max(MIN_MS, Math.min(MAX_MS, 700 + Math.max(oldLen, newLen) * 70L));
    }

    public long getDuration() { return sweepMs; }

    /** Absolute uptime when the sweep, and in crossfade its tail, is over (0 until a sweep is started). */
    public long doneUptime() { return start == 0 ? 0 : start + sweepMs + (crossfade ? 180 : 0); }

    /** Absolute uptime when the sweep front ends (0 until a sweep is started). */
    public long endUptime() { return start == 0 ? 0 : start + sweepMs; }

    private float offsetY() {
        if (et instanceof EditTextEffects) {
            return ((EditTextEffects) et).getOffsetY();
        }
        return 0;
    }

    public void setCrossfade(boolean on) {
        crossfade = on;
        // elapsed() re-stamps start on the first endNew(), so a delay before the first frame does
        // not eat into the sweep.
        anchorOnFirstFrame = on;
        revealLag = on ? 0 : REVEAL_LAG;
        crossHalf = AndroidUtilities.dp(5);
    }

    public float getCrossHalf() { return crossHalf; }

    /** crossfade sweep length: grows with the longer text, bounded to 600..900 ms. */
    public static long crossDurationFor(int oldLen, int newLen) {
        // Example: length 4 gives 540 + 240 = 780 ms. Length 10 gives 1140, clamped to 900. Length
        // 0 gives 540, raised to 600.
        return Math.max(600, Math.min(900, 540 + Math.max(oldLen, newLen) * 60L));
    }

    /** Pre-allocates the sample buffer for the view size and runs one small sample and dust draw,
     *  so the first real sweep does not pay these setup costs. */
    public void prewarm(int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0) return;
        // Sized like the bitmaps begin() and afterReplace() allocate (width + dp(4) by height)
        // when the layout fills the view.
        int need = (viewWidth + AndroidUtilities.dp(4)) * viewHeight;
        if (pxBuf == null || pxBuf.length < need) {
            // A failed allocation is ignored, because sample() allocates on demand anyway.
            try { pxBuf = new int[need]; } catch (Throwable ignored) {}
        }
        try {
            Bitmap b = Bitmap.createBitmap(AndroidUtilities.dp(24), AndroidUtilities.dp(12), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(0xFF000000);
            // Save + restore every field sample() touches.
            int savScroll = oldScroll, savVis = visH;
            oldScroll = 0;
            visH = b.getHeight();
            // The isOld path filters rows by oldScroll/visH, which is why those two fields are set
            // first. Setting oldN to 0 afterwards keeps these warm-up samples from being spawned.
            int n = sample(b, 64, true);
            for (int i = 0; i < n; i++) dust.spawn(oldS[i * 3], oldS[i * 3 + 1], 1, -1, 0.05f, 0f);
            dust.draw(c, 1f);
            dust.clear();
            oldN = 0;
            oldScroll = savScroll;
            visH = savVis;
            b.recycle();
        } catch (Throwable ignored) {}
    }

    public boolean isActive() { return active; }

    /** eased normalized sweep progress (-1 = inactive) */
    public float sweep() {
        if (!active) return -1f;
        if (start == 0) return 0f;
        // Example: 450 ms into a 900 ms sweep gives raw progress 0.5 before easing.
        return CURVE.getInterpolation(Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) sweepMs));
    }

    private float frontAt(float t) {
        // Normalises over sweepMs minus revealLag, so the front reaches frontEnd early and the
        // lagged reveal frontAt(t - revealLag) still arrives by sweepMs. With 900 ms and a 0.06 s
        // lag the window is 840 ms, so t = 0.42 s is half way. Negative t clamps to frontStart.
        float q = CURVE.getInterpolation(Math.max(0, Math.min(1, t * 1000f / (sweepMs - revealLag * 1000f))));
        return frontStart + (frontEnd - frontStart) * q;
    }

    /** Begin: capture the OLD layout pixels. Call BEFORE the text changes. */
    public boolean begin(float revFrontStart, float revFrontEnd, boolean dark, int tintColor) {
        // Recycles any earlier snapshot and clears dust first, so a false return leaves the object
        // inactive and empty.
        cancel();
        Layout old = et.getLayout();
        if (old == null || old.getWidth() <= 0 || old.getHeight() <= 0) return false;
        try {
            oldBmp = Bitmap.createBitmap(old.getWidth() + AndroidUtilities.dp(4), old.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            return false;
        }
        drawLayout(old, new Canvas(oldBmp));
        oldScroll = et.getScrollY();
        // Height of the text area inside the padding, at least 1, so row filters never get an
        // empty window.
        visH = Math.max(1, et.getHeight() - et.getTotalPaddingTop() - et.getTotalPaddingBottom());
        // Only rows visible at capture time (± one stride) are sampled.
        oldN = sample(oldBmp, MAX_OLD, true);
        et.getLocationInWindow(loc);
        oldOriginWin = loc[1] + et.getTotalPaddingTop() - oldScroll + offsetY();

        frontStart = revFrontStart;
        frontEnd = revFrontEnd;
        // The colour filter is rebuilt only on the first call or when the colour changes.
        if (tint != tintColor || tintPaint.getColorFilter() == null) {
            tint = tintColor;
            tintPaint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
        dust.clear();
        dust.setDark(dark);
        dust.tones = DictationGlow.themeTones(dark);
        dust.lift = AndroidUtilities.dp(10);
        return true;
    }

    /**
     * Capture the NEW layout pixels and arm the sweep. Call AFTER the text change + relayout.
     */
    public void afterReplace(long sweepMs) {
        this.sweepMs = sweepMs;
        Layout nu = et.getLayout();
        // Reset first so a failed capture leaves no new particles while the sweep still starts.
        newN = 0;
        if (nu != null && nu.getWidth() > 0 && nu.getHeight() > 0) {
            Bitmap nb = null;
            try {
                nb = Bitmap.createBitmap(nu.getWidth() + AndroidUtilities.dp(4), nu.getHeight(), Bitmap.Config.ARGB_8888);
                drawLayout(nu, new Canvas(nb));
                newN = sample(nb, MAX_NEW, false);
            } catch (Throwable ignored) {
            } finally {
                if (nb != null) nb.recycle();
            }
        }
        newP = oldP = 0;
        startFired = false;
        start = SystemClock.uptimeMillis();
        active = true;
        et.invalidate();
    }

    /** ms after the sweep start at which the front reaches the given position.
     *  Returns 0 if frontEnd is not beyond frontStart. */
    public long timeToFront(float viewY) {
        if (frontEnd <= frontStart) return 0;
        // invert frontAt (eased, monotone) by bisection over the sweep window
        float lo = 0, hi = sweepMs / 1000f;
        for (int i = 0; i < 24; i++) {
            float mid = (lo + hi) * 0.5f;
            if (frontAt(mid) < viewY) lo = mid; else hi = mid;
        }
        return (long) (hi * 1000f);
    }

    /** ms after the sweep start at which the front reaches the top of the visible text. */
    public long textStartMs() { return timeToFront(oldScroll * SLOPE); }

    /** ms after the sweep start at which the reveal reaches the end of the visible text. */
    public long textEndMs() {
        Layout layout = et.getLayout();
        float docW = layout != null ? layout.getWidth() : 0;
        // Uses the distance of the visible bottom-right corner, plus the reveal lag because the
        // reveal trails the front.
        return timeToFront(docW + (oldScroll + visH) * SLOPE) + (long) (revealLag * 1000f);
    }

    public void cancel() {
        active = false;
        start = 0;
        if (oldBmp != null) {
            oldBmp.recycle();
            oldBmp = null;
        }
        dust.clear();
    }

    private void drawLayout(Layout l, Canvas c) {
        // draw with the view's current text color
        et.getPaint().setColor(et.getCurrentTextColor());
        l.draw(c);
    }

    /** Sample opaque glyph pixels; keep a bounded subset sorted by sweep distance. */
    private int sample(Bitmap b, int cap, boolean isOld) {
        int w = b.getWidth(), h = b.getHeight();
        int[] buf = pxBuf != null && pxBuf.length >= w * h ? pxBuf : (pxBuf = new int[w * h]);
        b.getPixels(buf, 0, w, 0, 0, w, h);
        // Stride of about 0.8 dp in pixels, at least 1: density 3 gives round(2.4) = 2 and density
        // 1 gives 1.
        final int skipInterior = Math.max(1, Math.round(AndroidUtilities.density * 0.8f));
        int total = 0;
        // The first pass only counts pixels with alpha above 90 to derive keep. It skips the
        // visible-row filter, so for scrolled text keep is lower and fewer than cap old samples
        // survive.
        for (int y = 0; y < h; y += skipInterior)
            for (int x = 0; x < w; x += skipInterior)
                if ((buf[y * w + x] >>> 24) > 90) total++;
        // Example: 4800 opaque pixels with cap 1200 give keep = 0.25.
        float keep = total > cap ? cap / (float) total : 1f;

        float[] out = isOld ? oldS : newS;
        if (out.length < Math.min(total, cap + 32) * 3) out = new float[Math.min(total, cap + 32) * 3];
        int n = 0;
        for (int y = 0; y < h; y += skipInterior) {
            for (int x = 0; x < w; x += skipInterior) {
                int a = buf[y * w + x] >>> 24;
                if (a <= 90) continue;
                if (isOld && (y < oldScroll - skipInterior || y > oldScroll + visH + skipInterior)) continue;
                if (dust.rand() > keep) continue;
                // Once the array is full, the remaining pixels are skipped, not resized in.
                if ((n + 1) * 3 > out.length) continue;
                // Jitter of up to half a stride each way hides the sampling grid.
                float jx = (dust.rand() - 0.5f) * skipInterior, jy = (dust.rand() - 0.5f) * skipInterior;
                float sx = x + jx, sy = y + jy;
                out[n * 3] = sx;
                out[n * 3 + 1] = sy;
                out[n * 3 + 2] = sx + sy * SLOPE;
                n++;
            }
        }
        // sort ascending by d = x + 0.9*y
        sortByD(out, n);
        if (isOld) oldS = out;
        else newS = out;
        return n;
    }

    /** sort of n triples by d ascending (JDK sort of indices, then copy back). */
    private static void sortByD(float[] a, int n) {
        // Sorts boxed indices, then permutes the triples through a copy, so each x,y stays paired
        // with its d.
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        Arrays.sort(idx, (i1, i2) -> Float.compare(a[i1 * 3 + 2], a[i2 * 3 + 2]));
        float[] tmp = Arrays.copyOf(a, n * 3);
        for (int i = 0; i < n; i++) {
            int s = idx[i];
            a[i * 3] = tmp[s * 3];
            a[i * 3 + 1] = tmp[s * 3 + 1];
            a[i * 3 + 2] = tmp[s * 3 + 2];
        }
    }

    public void setOnStart(Runnable r) { onStart = r; }

    private float elapsed() {
        if (!startFired) {
            startFired = true;
            if (anchorOnFirstFrame) start = SystemClock.uptimeMillis();
            // onStart is cleared before it runs, so it fires only once, from inside the draw pass.
            Runnable r = onStart;
            onStart = null;
            if (r != null) r.run();
        }
        return (SystemClock.uptimeMillis() - start) / 1000f;
    }

    private void place(LinearGradient lg, float a, float b) {
        float sd = 1.3453624f, ang = (float) Math.atan2(0.668964684009552, 0.7432941198348999);
        float off = a / sd, end = b / sd;
        m.reset();
        // a and b are sweep distances. Their scaled difference stretches the unit ramp, clamped to
        // 0.01 so a == b still gives a usable matrix. The ramp is then rotated to the sweep
        // direction and moved to a.
        m.setScale(Math.max(0.01f, end - off), 1f);
        m.postRotate((float) Math.toDegrees(ang));
        m.postTranslate(off * 0.7432941f, off * 0.6689647f);
        lg.setLocalMatrix(m);
    }

    // ---- new-glyph pixels: returns save count; caller must call endNew in the same frame ----

    public int beginNew(Canvas c, float ox, float oy, int W, int H) {
        // Bounds are padded by dp(8) and dp(40), matching the rects endNew() draws. The caller
        // draws the new text into this layer between the two calls.
        return c.saveLayer(ox - AndroidUtilities.dp(8), oy - AndroidUtilities.dp(40),
                ox + W + AndroidUtilities.dp(8), oy + H + AndroidUtilities.dp(40), null);
    }

    public void endNew(Canvas c, int count, float ox, float oy, int W, int H) {
        // The first call here runs the onStart latch and may re-anchor start.
        float t = elapsed();
        float now = frontAt(t);
        float lag = frontAt(t - revealLag);
        float pad = AndroidUtilities.dp(8);
        int W2 = W + AndroidUtilities.dp(8);
        int H2 = H + AndroidUtilities.dp(40);

        // tint the new text near the front, then mask it by the front
        c.save();
        c.translate(ox, oy);
        if (crossfade) {
            // Crossfade tint band runs from SETTLE_END to BLUE_HOLD seconds behind the front and
            // is at least 1 px wide.
            float aTail = frontAt(t - SETTLE_END);
            place(tintGrad, aTail, Math.max(aTail + 1f, frontAt(t - BLUE_HOLD)));
            float l = t - sweepMs / 1000f;
            // After the sweep, alpha falls linearly over TAIL. For example, 0.09 s past the sweep
            // gives 127.
            tintPaint.setAlpha(l <= 0 ? 255 : (int) (255f * Math.max(0, 1f - l / TAIL)));
        } else {
            // Otherwise a 48 dp tint ramp ends at the lagged reveal position.
            place(tintGrad, lag - AndroidUtilities.dp(48), lag);
        }
        tintPaint.setShader(tintGrad);
        // SRC_ATOP colours only pixels already in the layer, that is the new glyphs.
        c.drawRect(-pad, -AndroidUtilities.dp(40), W2, H2, tintPaint);
        if (crossfade) {
            float chh = crossHalf;
            place(maskDown, now - chh, now + chh);   // new materialises as old dissolves
        } else {
            // New text is fully shown up to lag - soft and fades out by lag.
            place(maskDown, lag - soft, lag);
        }
        maskPaint.setShader(maskDown);
        c.drawRect(-pad, -AndroidUtilities.dp(40), W2, H2, maskPaint);
        c.restore();

        // old snapshot, shifted to follow the EditText's current scroll and position
        c.restoreToCount(count);
        et.getLocationInWindow(loc);
        // Example: if only the scroll grows by 30 px since begin(), oldShift is 30.
        oldShift = oldOriginWin - (loc[1] + et.getTotalPaddingTop() - et.getScrollY() + offsetY());
        c.save();
        c.translate(ox, oldShift + oy);
        // Once the mask's leading edge is past frontEnd, the whole snapshot would be masked out,
        // so drawing it is skipped.
        boolean clipped = crossfade ? (now - crossHalf >= frontEnd) : (now - soft >= frontEnd);
        if (oldBmp != null && !clipped) {
            // The layer is limited to the snapshot rows visible at capture time, ± dp(2).
            int cntO = c.saveLayer(-pad, oldScroll - AndroidUtilities.dp(2), Math.max(W2, oldBmp.getWidth()),
                    oldScroll + visH + AndroidUtilities.dp(2), null);
            c.drawBitmap(oldBmp, 0, 0, bmpPaint);
            if (crossfade) {
                float chh = crossHalf;
                place(maskUp, now - chh, now + chh);   // old dissolves through the front
            } else {
                // Old glyphs are hidden behind the front and fade back in over soft ahead of it.
                place(maskUp, now, now + soft);
            }
            maskPaint.setShader(maskUp);
            c.drawRect(-pad, -AndroidUtilities.dp(40), Math.max(W2, oldBmp.getWidth()),
                    Math.max(H2, oldBmp.getHeight() + AndroidUtilities.dp(40)), maskPaint);
            c.restoreToCount(cntO);
        }
        // Particles are drawn under the same translation as the snapshot, so they share its
        // coordinates.
        spawn(now);
        dust.draw(c, 1f);
        c.restore();

        // Finishes at sweepMs, or 180 ms later in crossfade, where cancel() frees the snapshot.
        // Until then each frame requests the next.
        if (t * 1000f >= sweepMs + (crossfade ? 180 : 0)) {  // crossfade runs 180 ms past the sweep
            cancel();
        } else {
            et.invalidate();
        }
    }

    /** Old glyph pixels fly out as the front passes them; new glyph pixels converge onto their positions. */
    private void spawn(float now) {
        float den = AndroidUtilities.density;
        // cap each particle's life to what is left of the sweep
        float arriveCap = Math.max(0.05f, (sweepMs - (SystemClock.uptimeMillis() - start)) / 1000f);
        // Sorting lets the loop stop at the first sample whose distance is past the front.
        while (oldP < oldN && oldS[oldP * 3 + 2] <= now) {
            int k = oldP * 3;
            oldP++;
            if (crossfade) {
                // crossfade: skip about 45% of the old particles
                if (dust.rand() < 0.45f) continue;
                dust.spawn(oldS[k], oldS[k + 1], (26 + dust.rand() * 60) * den, -(10 + dust.rand() * 44) * den,
                        Math.min(arriveCap, 0.12f + dust.rand() * 0.14f), 0f);
                continue;
            }
            dust.spawn(oldS[k], oldS[k + 1], (10 + dust.rand() * 34) * den, -(6 + dust.rand() * 20) * den,
                    Math.min(arriveCap, 0.26f + dust.rand() * 0.30f), 0f);
        }
        float shift = oldShift;
        while (newP < newN && newS[newP * 3 + 2] <= now) {
            int k = newP * 3;
            // New samples are in new-layout coordinates. Subtracting shift offsets the canvas
            // translation by oldShift.
            float tx = newS[k], ty = newS[k + 1] - shift;
            newP++;
            float scrollY = et.getScrollY();
            // Skips pixels outside the currently scrolled visible rows, ± dp(2).
            if (newS[k + 1] < scrollY - AndroidUtilities.dp(2) || newS[k + 1] > scrollY + visH + AndroidUtilities.dp(2)) continue;
            // Each particle starts 6–22 dp to the right and within ±7 dp vertically, then
            // converges onto its pixel.
            dust.spawnConverge(tx + (6 + dust.rand() * 16) * den, ty + (dust.rand() - 0.5f) * 14 * den, tx, ty,
                    Math.min(arriveCap, revealLag + 0.04f + dust.rand() * 0.08f), 0f);
        }
    }
}
