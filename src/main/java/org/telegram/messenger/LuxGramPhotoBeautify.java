/*
 * Applies face-aware retouching and whole-frame colour looks to an Android bitmap, editing it in
 * place. The process overloads fill missing sliders with zero and all reach one entry point. That
 * entry point copies the pixels into an int array and finds face boxes. It runs the geometry warps
 * first and then the colour effects in a fixed order on that shared array, and writes the array
 * back once at the end. Face boxes come from a chain of sources: mesh results, then
 * LuxGramFaceEngine.detectBlocking, then the gms vision FaceDetector, then
 * android.media.FaceDetector, with camera-reported faces kept only when all of these find nothing.
 * A separate entry point blurs the background by blending a downscaled, blurred copy through a
 * person mask.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * On-device photo beautification: face-aware skin, shape and makeup effects
 * plus whole-image camera filters. Effects are written back into the given bitmap.
 */
public class LuxGramPhotoBeautify {

    /**
     * Shortest overload: the camera look and every later slider default to zero, so only skin
     * smoothing, nose slimming and teeth whitening can act.
     */
    public static Bitmap process(Bitmap src, Camera.Face[] faces,
                                 float skinSmooth, float noseSlim, float teethWhiten) {
        return process(src, faces, skinSmooth, noseSlim, teethWhiten, 0);
    }

    /**
     * Adds a camera look id; eye, chin, makeup and brightening sliders stay at zero.
     */
    public static Bitmap process(Bitmap src, Camera.Face[] faces,
                                 float skinSmooth, float noseSlim, float teethWhiten, int cameraFx) {
        return process(src, faces, skinSmooth, noseSlim, teethWhiten, cameraFx, 0f, 0f);
    }

    /**
     * Adds the eye-enlarge and chin-slim warps; blush, lips and both brightening sliders stay at
     * zero.
     */
    public static Bitmap process(Bitmap src, Camera.Face[] faces,
                                 float skinSmooth, float noseSlim, float teethWhiten,
                                 int cameraFx, float eyeBigger, float leanChin) {
        return process(src, faces, skinSmooth, noseSlim, teethWhiten, cameraFx, eyeBigger, leanChin, 0f, 0f, 0f);
    }

    /**
     * Adds blush, lip tint and skin brightening; under-eye brightening and lip slimming stay at
     * zero.
     */
    public static Bitmap process(Bitmap src, Camera.Face[] faces,
                                 float skinSmooth, float noseSlim, float teethWhiten,
                                 int cameraFx, float eyeBigger, float leanChin,
                                 float blush, float lips, float brightenSkin) {
        return process(src, faces, skinSmooth, noseSlim, teethWhiten, cameraFx, eyeBigger, leanChin,
                blush, lips, brightenSkin, 0f, 0f);
    }

    /**
     * Main entry: it always returns the same bitmap object it was given, and it never allocates a
     * new output bitmap.
     */
    public static Bitmap process(Bitmap src, Camera.Face[] faces,
                                 float skinSmooth, float noseSlim, float teethWhiten,
                                 int cameraFx, float eyeBigger, float leanChin,
                                 float blush, float lips, float brightenSkin,
                                 float brightenEyes, float slimLips) {
        // A recycled bitmap, or one whose config is null, is not read with getPixels, so the input
        // is handed back untouched.
        if (src == null || src.isRecycled() || src.getConfig() == null) {
            return src;
        }
        // Only the later sliders go through clamp01; skinSmooth, noseSlim and teethWhiten are used
        // as given, so values above 1 drive their formulas past the 0..1 range the other sliders
        // are held to.
        eyeBigger = clamp01(eyeBigger);
        leanChin = clamp01(leanChin);
        blush = clamp01(blush);
        lips = clamp01(lips);
        brightenSkin = clamp01(brightenSkin);
        brightenEyes = clamp01(brightenEyes);
        slimLips = clamp01(slimLips);
        // Look ids are limited to 0..20. For example, 25 becomes 20, which also triggers the glam
        // makeup pass, and -3 becomes 0, meaning no look.
        int fx = Math.max(0, Math.min(20, cameraFx));
        // When every slider is at or below 0.001 and no look is chosen, no face detection or pixel
        // work is done at all.
        if (skinSmooth <= 0.001f && noseSlim <= 0.001f && teethWhiten <= 0.001f
                && eyeBigger <= 0.001f && leanChin <= 0.001f
                && blush <= 0.001f && lips <= 0.001f && brightenSkin <= 0.001f
                && brightenEyes <= 0.001f && slimLips <= 0.001f && fx == 0) {
            return src;
        }
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            // Images under 8 px on a side or above 14 million pixels are returned unchanged;
            // 4000×3000 (12 M) passes but 5000×3000 (15 M) does not. The long cast keeps w*h from
            // overflowing int before the compare.
            if (w < 8 || h < 8 || (long) w * h > 14_000_000L) {
                return src;
            }
            // Every effect reads and writes this one ARGB array, and the bitmap is written only at
            // the end. A Throwable from any effect therefore leaves the bitmap exactly as it came
            // in.
            int[] pixels = new int[w * h];
            src.getPixels(pixels, 0, w, 0, 0, w, h);

            // Camera.Face rects give at most two boxes; detection on the pixels then runs in
            // either case.
            ArrayList<FaceBox> boxes = collectFaces(faces, w, h);
            if (boxes.isEmpty()) {
                boxes = detectFacesFallback(pixels, w, h);
            } else {
                // Detector boxes take precedence whenever any are found. Camera boxes survive only
                // when every detector, the legacy one included, comes back empty.
                ArrayList<FaceBox> fallback = detectFacesFallback(pixels, w, h);
                if (!fallback.isEmpty()) {
                    boxes = fallback;
                }
            }

            // Feature-level warps: eye bigger, chin lean and lip slim
            if (!boxes.isEmpty() && (eyeBigger > 0.001f || leanChin > 0.001f || slimLips > 0.001f)
                    && ((long) w * h <= 8_000_000L)) {
                // Warps run first and only up to 8 million pixels, because they clone the whole
                // array and resample every pixel; the colour passes that follow then see the
                // reshaped face.
                warpFaceShape(pixels, w, h, boxes, eyeBigger, leanChin, slimLips);
            }

            if (!boxes.isEmpty() && skinSmooth > 0.001f) {
                // Smoothing works on the unbrightened tones. The glow driven by the same slider is
                // added later, after the other lifts.
                smoothSkin(pixels, w, h, boxes, skinSmooth);
            }
            if (noseSlim > 0.001f && !boxes.isEmpty()) {
                pinchNose(pixels, w, h, boxes, noseSlim);
            }
            // Teeth whitening comes after the nose pinch and before skin brightening, so its
            // brightness gate sees the mouth before any lift.
            if (teethWhiten > 0.001f && !boxes.isEmpty()) {
                whitenTeeth(pixels, w, h, boxes, teethWhiten);
            }
            if (brightenSkin > 0.001f && !boxes.isEmpty()) {
                brightenSkin(pixels, w, h, boxes, brightenSkin);
            }
            if (brightenEyes > 0.001f && !boxes.isEmpty()) {
                brightenUnderEyes(pixels, w, h, boxes, brightenEyes);
            }
            if (skinSmooth > 0.001f && !boxes.isEmpty()) {
                // The glow reuses skinSmooth as its intensity and runs after skin and under-eye
                // brightening, so its additive lift stacks on theirs.
                faceGlow(pixels, w, h, boxes, skinSmooth);
            }
            if ((blush > 0.001f || lips > 0.001f) && !boxes.isEmpty()) {
                applyMakeup(pixels, w, h, boxes, blush, lips);
            }
            if (fx > 0) {
                // The look grades the whole frame after all face edits, so skin and makeup tints
                // are graded along with everything else.
                applyCameraFx(pixels, w, h, fx);
            }
            if (fx == 20 && !boxes.isEmpty()) {
                // For look 20, the blush and lip tints are painted after the contrast grade, so
                // that grade does not stretch them.
                applyGlamMakeup(pixels, w, h, boxes);
            }
            src.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return src;
    }

    /**
     * Inverse-mapping warps in roll-corrected face space: eyes enlarged around each eye center,
     * jaw compressed horizontally toward the center line, mouth area slimmed toward the vertical axis.
     * Source is snapshot to avoid cascading artifacts.
     */
    private static void warpFaceShape(int[] pixels, int w, int h, ArrayList<FaceBox> boxes,
                                      float eyeBigger, float leanChin, float slimLips) {
        // Snapshot of the unwarped frame. Every output pixel samples from it, so warps of earlier
        // rows or of other faces never feed into later samples.
        int[] src = pixels.clone();
        // Inverse mapping: for each destination pixel the loop works out where to read from. sx
        // and sy start at the pixel itself, so pixels outside every face are copied through
        // unchanged.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sx = x;
                float sy = y;
                // Each face tests the original x and y; when two faces both warp one pixel, the
                // later box in the list sets the final source position.
                for (FaceBox b : boxes) {
                    // Working radii are capped at 24% of the image width and 30% of its height,
                    // and faces with either radius under 4 px are skipped.
                    final float rx = Math.min(Math.abs(b.halfW), w * 0.24f);
                    final float ry = Math.min(Math.abs(b.halfH), h * 0.30f);
                    if (rx < 4f || ry < 4f) continue;

                    float dx = x - b.cx;
                    float dy = y - b.cy;
                    // Pixels outside a rectangle of 1.15 rx by 1.2 ry around the face centre are
                    // not moved by this face.
                    if (Math.abs(dx) > 1.15f * rx || Math.abs(dy) > 1.2f * ry) continue;

                    // Eye roll correction
                    float cosR = 1f;
                    float sinR = 0f;
                    // Only mesh faces carry a roll; every other box keeps cos 1 and sin 0, which
                    // is an upright face.
                    if (b.hasMesh && !Float.isNaN(b.roll)) {
                        cosR = (float) Math.cos(b.roll);
                        sinR = (float) Math.sin(b.roll);
                    }

                    // Face-local (roll-corrected) coordinates of this pixel
                    float sx0 = dx * cosR + dy * sinR;
                    float sy0 = -dx * sinR + dy * cosR;
                    boolean warped = false;

                    // --- Eye bigger ---
                    if (eyeBigger > 0.001f) {
                        // side -1 picks the left eye and +1 the right, and both eyes can act on
                        // the same pixel one after the other.
                        for (int side = -1; side <= 1; side += 2) {
                            float ex, ey;
                            if (side < 0) {
                                ex = b.eyeLX;
                                ey = b.eyeLY;
                            } else {
                                ex = b.eyeRX;
                                ey = b.eyeRY;
                            }
                            float relX = ex - b.cx;
                            float relY = ey - b.cy;
                            // The eye centre is rotated into the same face space as the pixel, so
                            // the ellipse test below follows the head tilt.
                            float erX = relX * cosR + relY * sinR;
                            float erY = -relX * sinR + relY * cosR;
                            float eyeRw = eyeRingX(b, side < 0, rx);
                            float eyeRh = eyeRingY(b, side < 0, ry);
                            float lx = sx0 - erX;
                            float ly = sy0 - erY;
                            float nx = lx / Math.max(1f, eyeRw);
                            float ny = ly / Math.max(1f, eyeRh);
                            // d is the squared normalised distance inside the eye ellipse; only d
                            // below 1 is warped.
                            float d = nx * nx + ny * ny;
                            if (d < 1f) {
                                // The (1-d)^2 falloff makes the shrink strongest at the eye centre
                                // and zero at the rim. With eyeBigger 1 and d 0.25, k is 0.13 ×
                                // 0.5625 ≈ 0.073, so a pixel 10 px from the eye centre reads from
                                // about 9.27 px, which magnifies the eye.
                                float k = 0.13f * eyeBigger * (1f - d) * (1f - d);
                                float scale = 1f - k;
                                sx0 = erX + lx * scale;
                                sy0 = erY + ly * scale;
                                warped = true;
                            }
                        }
                    }

                    // --- Chin lean (compress the jaw toward the vertical center) ---
                    if (leanChin > 0.001f) {
                        // t is the vertical position in face space: about 0 just below the centre
                        // and about 1 near the lower edge of the box.
                        float chinStart = 0.02f * ry;
                        float denom = Math.max(1f, ry * 0.95f);
                        float t = (sy0 - chinStart) / denom;
                        // The weight ramps in over t 0.05..0.32, ramps out over 0.82..1.08 and
                        // fades horizontally from 0.48 rx to 0.98 rx, peaking at 0.10 × leanChin.
                        float weight = leanChin * 0.10f
                                * smoothBeauty(0.05f, 0.32f, t)
                                * (1f - smoothBeauty(0.82f, 1.08f, t))
                                * (1f - smoothBeauty(0.48f * rx, 0.98f * rx, Math.abs(sx0)));
                        if (weight > 0.0005f) {
                            float s = 1f - weight;
                            s = Math.max(0.84f, s);
                            // Dividing by s below 1 reads from farther out, which pulls content
                            // toward the centre line. Weight 0.1 gives s 0.9, so a pixel at sx0 45
                            // reads from 50. With leanChin clamped to 1, s stays at or above 0.9.
                            sx0 /= s;
                            warped = true;
                        }
                    }

                    // --- Mouth / lips slim toward vertical axis ---
                    if (slimLips > 0.001f) {
                        // mt is the face-space height in units of ry. The mouth band spans mt from
                        // about -0.18 to 0.58, with a horizontal fade between 0.44 rx and 0.96 rx.
                        float mt = sy0 / Math.max(1f, ry);
                        float weight = slimLips * 0.10f
                                * (smoothBeauty(-0.18f, 0.04f, mt) * (1f - smoothBeauty(0.34f, 0.58f, mt)))
                                * (1f - smoothBeauty(0.44f * rx, 0.96f * rx, Math.abs(sx0)));
                        if (weight > 0.0005f) {
                            float s = 1f - weight;
                            s = Math.max(0.84f, s);
                            // The same outward read as the chin warp, so mouth content is drawn
                            // toward the vertical axis; it works on sx0 after any eye or chin
                            // shift.
                            sx0 /= s;
                            warped = true;
                        }
                    }

                    // The rotation back uses plus the roll, undoing the earlier rotation, and
                    // adding the face centre makes the point absolute again.
                    if (warped) {
                        float rxp = sx0 * cosR - sy0 * sinR;
                        float ryp = sx0 * sinR + sy0 * cosR;
                        sx = b.cx + rxp;
                        sy = b.cy + ryp;
                    }
                }
                // Bilinear sampling keeps fractional source positions smooth instead of
                // stair-stepped.
                pixels[y * w + x] = sampleBilinear(src, w, h, sx, sy);
            }
        }
    }

    /**
     * Eye-area half-width: the mesh value when set, otherwise 24% of the face radius with a 2 px
     * floor; rx 100 gives 24.
     */
    private static float eyeRingX(FaceBox b, boolean left, float rxDefault) {
        float v = left ? b.eyeLrw : b.eyeRrw;
        if (Float.isNaN(v)) {
            return Math.max(2f, rxDefault * 0.24f);
        }
        return v;
    }

    /**
     * Half-height counterpart: 13% of the face radius when there is no mesh value, with a 2 px
     * floor.
     */
    private static float eyeRingY(FaceBox b, boolean left, float ryDefault) {
        float v = left ? b.eyeLrh : b.eyeRrh;
        if (Float.isNaN(v)) {
            return Math.max(2f, ryDefault * 0.13f);
        }
        return v;
    }

    /**
     * Hermite smoothstep from 0 at edge0 to 1 at edge1; edges 0..1 with x 0.5 give 0.5. Equal or
     * reversed edges become a hard step at edge0, which avoids a zero or negative width.
     */
    private static float smoothBeauty(float edge0, float edge1, float x) {
        if (edge1 <= edge0) return x < edge0 ? 0f : 1f;
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    private static int sampleBilinear(int[] pixels, int w, int h, float fx, float fy) {
        // Coordinates are clamped just short of the last column and row, so x0+1 and y0+1 stay in
        // bounds and points outside the image take the edge colour.
        fx = Math.max(0, Math.min(w - 1.001f, fx));
        fy = Math.max(0, Math.min(h - 1.001f, fy));
        int x0 = (int) fx;
        int y0 = (int) fy;
        int x1 = Math.min(w - 1, x0 + 1);
        int y1 = Math.min(h - 1, y0 + 1);
        float tx = fx - x0;
        float ty = fy - y0;
        int c00 = pixels[y0 * w + x0];
        int c10 = pixels[y0 * w + x1];
        int c01 = pixels[y1 * w + x0];
        int c11 = pixels[y1 * w + x1];
        // Alpha is interpolated like the colour channels, so partly transparent pixels blend
        // instead of snapping.
        int a = blendChannel(c00 >>> 24, c10 >>> 24, c01 >>> 24, c11 >>> 24, tx, ty);
        int r = blendChannel((c00 >> 16) & 0xff, (c10 >> 16) & 0xff, (c01 >> 16) & 0xff, (c11 >> 16) & 0xff, tx, ty);
        int g = blendChannel((c00 >> 8) & 0xff, (c10 >> 8) & 0xff, (c01 >> 8) & 0xff, (c11 >> 8) & 0xff, tx, ty);
        int b = blendChannel(c00 & 0xff, c10 & 0xff, c01 & 0xff, c11 & 0xff, tx, ty);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int blendChannel(int c00, int c10, int c01, int c11, float tx, float ty) {
        // Interpolates along x on the top and bottom rows, then along y between them; rounding and
        // clamping keep the channel in 0..255.
        float top = c00 + (c10 - c00) * tx;
        float bot = c01 + (c11 - c01) * tx;
        float v = top + (bot - top) * ty;
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * Returns face boxes in full-image coordinates (up to 2 faces).
     */
    private static ArrayList<FaceBox> collectFaces(Camera.Face[] faces, int w, int h) {
        ArrayList<FaceBox> out = new ArrayList<>();
        // A null array yields an empty list, and the caller then depends on pixel detection.
        if (faces == null) return out;
        try {
            for (Camera.Face f : faces) {
                if (f == null || f.rect == null) continue;
                FaceBox b = new FaceBox();
                // Camera.Face coordinates run from -1000 to 1000 on both axes; adding 1000 and
                // multiplying by 0.0005 maps them to 0..1. A rect from -200 to 200 has centre 0
                // and gives cxN 0.5.
                float cxN = ((f.rect.left + f.rect.right) * 0.5f + 1000f) * 0.0005f;
                float cyN = ((f.rect.top + f.rect.bottom) * 0.5f + 1000f) * 0.0005f;
                // Half the rect width over the 2000-unit span, floored at 0.03 of the frame. A
                // width of 400 gives 0.1, which is a halfW of 100 px on a 1000 px wide image.
                float wN = Math.max(0.03f, (f.rect.width() * 0.5f) / 2000f);
                float hN = Math.max(0.03f, (f.rect.height() * 0.5f) / 2000f);
                b.cx = cxN * w;
                b.cy = cyN * h;
                b.halfW = wN * w;
                b.halfH = hN * h;
                // Feature anchors start as fixed fractions of the box and are replaced below when
                // the camera reports eye or mouth points.
                b.noseX = b.cx;
                b.noseY = b.cy + b.halfH * 0.08f;
                b.mouthX = b.cx;
                b.mouthY = b.cy + b.halfH * 0.55f;
                b.noseRadiusX = b.halfW * 0.18f;
                b.noseRadiusY = b.halfH * 0.16f;
                b.mouthHalfW = b.halfW * 0.28f;
                b.mouthHalfH = b.halfH * 0.09f;
                b.eyeLX = b.cx - b.halfW * 0.27f;
                b.eyeLY = b.cy - b.halfH * 0.20f;
                b.eyeRX = b.cx + b.halfW * 0.27f;
                b.eyeRY = b.cy - b.halfH * 0.20f;
                try {
                    Point le = f.leftEye;
                    Point re = f.rightEye;
                    Point mo = f.mouth;
                    if (le != null && re != null) {
                        // The eye midpoint is mapped like the rect, and the nose is placed 58% of
                        // the way from it toward the mouth estimate.
                        float mx = ((le.x + re.x) * 0.5f + 1000f) / 2000f * w;
                        float my = ((le.y + re.y) * 0.5f + 1000f) / 2000f * h;
                        b.noseX = mx;
                        b.noseY = my + (b.mouthY - my) * 0.58f;
                        // Eye distance is converted using the image width. The nose radii scale
                        // from it, and the vertical radius is multiplied by h/w because the same
                        // -1000..1000 span covers both dimensions.
                        float interocular = (float) Math.hypot(re.x - le.x, re.y - le.y) / 2000f * w;
                        b.noseRadiusX = Math.max(2f, interocular * 0.19f);
                        b.noseRadiusY = Math.max(2f, interocular * 0.16f * h / Math.max(1f, w));
                        b.hasPreciseLandmarks = true;
                        b.eyeLX = ((le.x + 1000f) / 2000f) * w;
                        b.eyeLY = ((le.y + 1000f) / 2000f) * h;
                        b.eyeRX = ((re.x + 1000f) / 2000f) * w;
                        b.eyeRY = ((re.y + 1000f) / 2000f) * h;
                    }
                    if (mo != null) {
                        b.mouthX = ((mo.x + 1000f) / 2000f) * w;
                        b.mouthY = ((mo.y + 1000f) / 2000f) * h;
                        b.mouthHalfW = Math.max(2f, b.halfW * 0.22f);
                        b.mouthHalfH = Math.max(2f, b.halfH * 0.07f);
                        b.hasPreciseLandmarks = true;
                    }
                } catch (Throwable ignore) {
                }
                out.add(b);
                // At most two camera faces are kept.
                if (out.size() >= 2) break;
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return out;
    }

    private static ArrayList<FaceBox> detectFacesFallback(int[] pixels, int w, int h) {
        ArrayList<FaceBox> out = new ArrayList<>();
        FaceDetector detectorGms = null;
        Bitmap analysis = null;
        try {
            // Two analysis sizes for the longer side: the smaller runs first, and the larger runs
            // only when nothing was found.
            int[] sizes = new int[]{640, 1080};
            for (int pass = 0; pass < sizes.length && out.isEmpty(); pass++) {
                // Scale never exceeds 1, so small images are not upscaled, and each side is at
                // least 160 px. A 4000×3000 image gives 640×480 in the first pass and 1080×810 in
                // the second.
                float scale = Math.min(1f, sizes[pass] / (float) Math.max(w, h));
                int aw = Math.max(160, Math.round(w * scale));
                int ah = Math.max(160, Math.round(h * scale));
                int[] ap = new int[aw * ah];
                for (int y = 0; y < ah; y++) {
                    // Nearest-neighbour downscale; the long cast keeps y*h from overflowing int.
                    int sy = (int) ((long) y * h / ah);
                    sy = Math.min(h - 1, sy);
                    for (int x = 0; x < aw; x++) {
                        int sx = (int) ((long) x * w / aw);
                        sx = Math.min(w - 1, sx);
                        // Alpha is forced opaque in the analysis copy.
                        ap[y * aw + x] = pixels[sy * w + sx] | 0xFF000000;
                    }
                }
                // The previous pass's bitmap is recycled before a new one replaces it.
                if (analysis != null && !analysis.isRecycled()) {
                    analysis.recycle();
                }
                analysis = Bitmap.createBitmap(aw, ah, Bitmap.Config.ARGB_8888);
                analysis.setPixels(ap, 0, aw, 0, 0, aw, ah);
                // Mesh results win, since they carry eye rings, lips, oval and roll;
                // LuxGramFaceEngine.detectBlocking is asked only when the mesh path finds none.
                ArrayList<FaceBox> mesh = detectMeshFaces(analysis, w, h);
                if (!mesh.isEmpty()) {
                    out.addAll(mesh);
                    break;
                }
                ArrayList<FaceBox> ml = detectMlKitFaces(analysis, w, h);
                if (!ml.isEmpty()) {
                    out.addAll(ml);
                    break;
                }
            }
            // Before the legacy detector, the gms vision detector runs on the latest analysis
            // bitmap, which after two empty passes is the larger one.
            if (out.isEmpty()) {
                detectorGms = new FaceDetector.Builder(ApplicationLoader.applicationContext)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .setProminentFaceOnly(false)
                        .build();
                // If the vision detector is not operational, legacy detection runs on the full
                // pixels. The finally block still releases the detector and recycles the analysis
                // bitmap.
                if (!detectorGms.isOperational()) {
                    return detectLegacyFaces(pixels, w, h);
                }
                Frame frame = new Frame.Builder().setBitmap(analysis).build();
                SparseArray<Face> faces = detectorGms.detect(frame);
                // Up to five faces are kept, and faces under 18 analysis px in width or height are
                // skipped.
                for (int i = 0; i < faces.size() && out.size() < 5; i++) {
                    Face gf = faces.valueAt(i);
                    if (gf == null || gf.getWidth() < 18f || gf.getHeight() < 18f) continue;
                    FaceBox b = new FaceBox();
                    // Factors that map analysis coordinates back to full-image pixels.
                    float sx = w / (float) analysis.getWidth();
                    float sy = h / (float) analysis.getHeight();
                    b.cx = (gf.getPosition().x + gf.getWidth() * 0.5f) * sx;
                    b.cy = (gf.getPosition().y + gf.getHeight() * 0.5f) * sy;
                    b.halfW = gf.getWidth() * 0.5f * sx;
                    b.halfH = gf.getHeight() * 0.5f * sy;
                    b.noseX = b.cx;
                    b.noseY = b.cy + b.halfH * 0.08f;
                    b.mouthX = b.cx;
                    b.mouthY = b.cy + b.halfH * 0.48f;
                    b.noseRadiusX = Math.max(2f, b.halfW * 0.15f);
                    b.noseRadiusY = Math.max(2f, b.halfH * 0.13f);
                    b.mouthHalfW = Math.max(2f, b.halfW * 0.25f);
                    b.mouthHalfH = Math.max(2f, b.halfH * 0.07f);
                    b.eyeLX = b.cx - b.halfW * 0.27f;
                    b.eyeLY = b.cy - b.halfH * 0.20f;
                    b.eyeRX = b.cx + b.halfW * 0.27f;
                    b.eyeRY = b.cy - b.halfH * 0.20f;
                    float noseX = Float.NaN;
                    float noseY = Float.NaN;
                    float eyeLx = Float.NaN;
                    float eyeRx = Float.NaN;
                    // Both eyes share one averaged vertical position
                    float eyeY = Float.NaN;
                    float mouthLx = Float.NaN;
                    float mouthRx = Float.NaN;
                    float mouthY = Float.NaN;
                    // Each landmark replaces a default anchor only when present. X values are
                    // taken per point, while Y values are folded in as running averages.
                    for (Landmark landmark : gf.getLandmarks()) {
                        PointF p = landmark.getPosition();
                        float lx = p.x * sx;
                        float ly = p.y * sy;
                        switch (landmark.getType()) {
                            case Landmark.NOSE_BASE:
                                noseX = lx;
                                noseY = ly;
                                break;
                            case Landmark.LEFT_EYE:
                                eyeLx = lx;
                                eyeY = Float.isNaN(eyeY) ? ly : (eyeY + ly) * 0.5f;
                                break;
                            case Landmark.RIGHT_EYE:
                                eyeRx = lx;
                                eyeY = Float.isNaN(eyeY) ? ly : (eyeY + ly) * 0.5f;
                                break;
                            case Landmark.LEFT_MOUTH:
                                mouthLx = lx;
                                // The mouth Y is a running pairwise mean. With left, bottom and
                                // right all present, the last one visited counts for half and the
                                // other two for a quarter each.
                                mouthY = Float.isNaN(mouthY) ? ly : (mouthY + ly) * 0.5f;
                                break;
                            case Landmark.BOTTOM_MOUTH:
                                mouthY = Float.isNaN(mouthY) ? ly : (mouthY + ly) * 0.5f;
                                break;
                            case Landmark.RIGHT_MOUTH:
                                mouthRx = lx;
                                mouthY = Float.isNaN(mouthY) ? ly : (mouthY + ly) * 0.5f;
                                break;
                            default:
                                break;
                        }
                    }
                    // The nose position needs both coordinates, and its radii switch to 16% and
                    // 15% of the eye distance only when both eyes are found too.
                    if (!Float.isNaN(noseX) && !Float.isNaN(noseY)) {
                        b.noseX = noseX;
                        b.noseY = noseY;
                        if (!Float.isNaN(eyeLx) && !Float.isNaN(eyeRx)) {
                            float inter = Math.abs(eyeRx - eyeLx);
                            b.noseRadiusX = Math.max(2f, inter * 0.16f);
                            b.noseRadiusY = Math.max(2f, inter * 0.15f);
                        }
                        b.hasPreciseLandmarks = true;
                    }
                    if (!Float.isNaN(mouthLx) && !Float.isNaN(mouthRx)) {
                        b.mouthX = (mouthLx + mouthRx) * 0.5f;
                        // Mouth half-width is 58% of the corner-to-corner distance, so it reaches
                        // slightly past each corner.
                        b.mouthHalfW = Math.max(2f, Math.abs(mouthRx - mouthLx) * 0.58f);
                        b.mouthHalfH = Math.max(2f, b.halfH * 0.055f);
                        if (!Float.isNaN(mouthY)) {
                            b.mouthY = mouthY;
                        }
                        b.hasPreciseLandmarks = true;
                    }
                    // Eye anchors are replaced only when both eyes and the shared Y are known, so
                    // in this branch both eyes sit at the same height.
                    if (!Float.isNaN(eyeLx) && !Float.isNaN(eyeRx) && !Float.isNaN(eyeY)) {
                        b.eyeLX = eyeLx;
                        b.eyeLY = eyeY;
                        b.eyeRX = eyeRx;
                        b.eyeRY = eyeY;
                    }
                    out.add(b);
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        } finally {
            // The detector and the analysis bitmap are released on every path, including the early
            // return above.
            if (detectorGms != null) {
                try {
                    detectorGms.release();
                } catch (Throwable ignore) {
                }
            }
            if (analysis != null && !analysis.isRecycled()) {
                analysis.recycle();
            }
        }
        // An empty result always falls through to the legacy detector on the full pixels.
        return out.isEmpty() ? detectLegacyFaces(pixels, w, h) : out;
    }

    private static ArrayList<FaceBox> detectMlKitFaces(Bitmap analysis, int w, int h) {
        ArrayList<FaceBox> out = new ArrayList<>();
        try {
            // Results are in analysis-bitmap coordinates and are scaled to the full image below;
            // an empty result returns an empty list at once.
            ArrayList<LuxGramFaceEngine.FaceResult> found = LuxGramFaceEngine.detectBlocking(analysis, 2500L);
            if (found.isEmpty()) {
                return out;
            }
            float sx = w / (float) analysis.getWidth();
            float sy = h / (float) analysis.getHeight();
            for (int i = 0; i < found.size() && out.size() < 5; i++) {
                LuxGramFaceEngine.FaceResult fr = found.get(i);
                if (fr == null) continue;
                FaceBox b = new FaceBox();
                b.cx = fr.cx * sx;
                b.cy = fr.cy * sy;
                // Half sizes have a 4 px floor, and NaN feature values fall back to fixed
                // fractions of the box.
                b.halfW = Math.max(4f, fr.halfW * sx);
                b.halfH = Math.max(4f, fr.halfH * sy);
                b.noseX = Float.isNaN(fr.noseX) ? b.cx : fr.noseX * sx;
                b.noseY = Float.isNaN(fr.noseY) ? b.cy + b.halfH * 0.08f : fr.noseY * sy;
                b.mouthX = Float.isNaN(fr.mouthX) ? b.cx : fr.mouthX * sx;
                b.mouthY = Float.isNaN(fr.mouthY) ? b.cy + b.halfH * 0.48f : fr.mouthY * sy;
                b.eyeLX = b.cx - b.halfW * 0.27f;
                b.eyeLY = b.cy - b.halfH * 0.20f;
                b.eyeRX = b.cx + b.halfW * 0.27f;
                b.eyeRY = b.cy - b.halfH * 0.20f;
                // Eye points replace the default eye anchors and size the nose from the eye
                // distance; without them, the nose radii come from the box.
                if (!Float.isNaN(fr.leftEyeX) && !Float.isNaN(fr.rightEyeX)) {
                    float inter = Math.abs(fr.rightEyeX - fr.leftEyeX) * sx;
                    b.noseRadiusX = Math.max(2f, inter * 0.16f);
                    b.noseRadiusY = Math.max(2f, inter * 0.15f);
                    b.hasPreciseLandmarks = true;
                    b.eyeLX = fr.leftEyeX * sx;
                    b.eyeLY = fr.leftEyeY * sy;
                    b.eyeRX = fr.rightEyeX * sx;
                    b.eyeRY = fr.rightEyeY * sy;
                } else {
                    b.noseRadiusX = Math.max(2f, b.halfW * 0.15f);
                    b.noseRadiusY = Math.max(2f, b.halfH * 0.13f);
                }
                b.mouthHalfW = Math.max(2f, b.halfW * 0.25f);
                // The mouth half-height is 5.5% of the face half-height when a mouth point exists
                // and 7% when the mouth position is estimated.
                b.mouthHalfH = Math.max(2f, b.halfH * (Float.isNaN(fr.mouthX) ? 0.07f : 0.055f));
                if (!Float.isNaN(fr.mouthX)) {
                    b.hasPreciseLandmarks = true;
                }
                out.add(b);
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return out;
    }

    private static ArrayList<FaceBox> detectMeshFaces(Bitmap bitmap, int w, int h) {
        ArrayList<FaceBox> out = new ArrayList<>();
        try {
            // LuxGramFaceMeshTracker.trackMesh is tried first;
            // LuxGramFaceEngine.meshDetectBlocking is asked only when it returns null or an empty
            // list.
            ArrayList<LuxGramFaceEngine.MeshResult> found = LuxGramFaceMeshTracker.trackMesh(bitmap);
            if (found == null || found.isEmpty()) {
                found = LuxGramFaceEngine.meshDetectBlocking(bitmap, 2500L);
            }
            if (found.isEmpty()) {
                return out;
            }
            float sx = w / (float) bitmap.getWidth();
            float sy = h / (float) bitmap.getHeight();
            for (int i = 0; i < found.size() && out.size() < 5; i++) {
                LuxGramFaceEngine.MeshResult fr = found.get(i);
                if (fr == null) continue;
                FaceBox b = new FaceBox();
                b.cx = fr.cx * sx;
                b.cy = fr.cy * sy;
                b.halfW = Math.max(4f, fr.halfW * sx);
                b.halfH = Math.max(4f, fr.halfH * sy);
                b.noseX = Float.isNaN(fr.noseX) ? b.cx : fr.noseX * sx;
                b.noseY = Float.isNaN(fr.noseY) ? b.cy + b.halfH * 0.08f : fr.noseY * sy;
                b.eyeLX = Float.isNaN(fr.leftEyeX) ? b.cx - b.halfW * 0.27f : fr.leftEyeX * sx;
                b.eyeLY = Float.isNaN(fr.leftEyeY) ? b.cy - b.halfH * 0.20f : fr.leftEyeY * sy;
                b.eyeRX = Float.isNaN(fr.rightEyeX) ? b.cx + b.halfW * 0.27f : fr.rightEyeX * sx;
                b.eyeRY = Float.isNaN(fr.rightEyeY) ? b.cy - b.halfH * 0.20f : fr.rightEyeY * sy;
                // A face counts as mesh only when both eye X values exist. Only then are the eye
                // rings, lower lids and roll filled, so eyeLrw and roll stay NaN on every other
                // box.
                if (!Float.isNaN(fr.leftEyeX) && !Float.isNaN(fr.rightEyeX)) {
                    b.hasPreciseLandmarks = true;
                    b.hasMesh = true;
                    // Eye-ring half sizes fall back to 13% of the face half-width and 6% of its
                    // half-height, with a 2 px floor.
                    b.eyeLrw = Float.isNaN(fr.leftEyeHalfW) ? Math.max(2f, b.halfW * 0.13f) : Math.max(2f, fr.leftEyeHalfW * sx);
                    b.eyeLrh = Float.isNaN(fr.leftEyeHalfH) ? Math.max(2f, b.halfH * 0.06f) : Math.max(2f, fr.leftEyeHalfH * sy);
                    b.eyeRrw = Float.isNaN(fr.rightEyeHalfW) ? Math.max(2f, b.halfW * 0.13f) : Math.max(2f, fr.rightEyeHalfW * sx);
                    b.eyeRrh = Float.isNaN(fr.rightEyeHalfH) ? Math.max(2f, b.halfH * 0.06f) : Math.max(2f, fr.rightEyeHalfH * sy);
                    // Lower-lid Y defaults to 0.8 ring heights below the eye centre.
                    b.eyeLlowY = Float.isNaN(fr.leftEyeLowerY) ? b.eyeLY + b.eyeLrh * 0.8f : fr.leftEyeLowerY * sy;
                    b.eyeRlowY = Float.isNaN(fr.rightEyeLowerY) ? b.eyeRY + b.eyeRrh * 0.8f : fr.rightEyeLowerY * sy;
                    // Roll is the angle of the eye line: eyes at (100,100) and (200,110) give
                    // atan2(10,100) ≈ 0.0997 rad.
                    float roll = (float) Math.atan2(b.eyeRY - b.eyeLY, b.eyeRX - b.eyeLX);
                    // Folding into -π/2..π/2 keeps the angle small even if the eye points arrive
                    // in swapped order, so the warps never turn a face by half a turn.
                    if (roll > (float) (Math.PI / 2)) roll -= (float) Math.PI;
                    if (roll < -(float) (Math.PI / 2)) roll += (float) Math.PI;
                    b.roll = roll;
                    float inter = (float) Math.hypot(b.eyeRX - b.eyeLX, b.eyeRY - b.eyeLY);
                    b.noseRadiusX = Math.max(2f, inter * 0.17f);
                    b.noseRadiusY = Math.max(2f, inter * 0.15f);
                    // Mesh nose half sizes, enlarged by 8%, override the eye-distance radii when
                    // present, and the nose centre moves to its own point if given.
                    if (!Float.isNaN(fr.noseHalfW) && !Float.isNaN(fr.noseHalfH)) {
                        b.noseRadiusX = Math.max(2f, fr.noseHalfW * sx * 1.08f);
                        b.noseRadiusY = Math.max(2f, fr.noseHalfH * sy * 1.08f);
                        if (!Float.isNaN(fr.noseCX) && !Float.isNaN(fr.noseCY)) {
                            b.noseX = fr.noseCX * sx;
                            b.noseY = fr.noseCY * sy;
                        }
                    }
                } else {
                    b.noseRadiusX = Math.max(2f, b.halfW * 0.15f);
                    b.noseRadiusY = Math.max(2f, b.halfH * 0.13f);
                }
                // The outer lip contour is used only with at least 6 points and matching arrays;
                // its centroid and half extents then define the mouth.
                if (fr.lipOuterX != null && fr.lipOuterY != null && fr.lipOuterX.length >= 6 && fr.lipOuterX.length == fr.lipOuterY.length) {
                    b.lipOuterX = new float[fr.lipOuterX.length];
                    b.lipOuterY = new float[fr.lipOuterY.length];
                    float minMx = Float.MAX_VALUE, maxMx = -Float.MAX_VALUE;
                    float minMy = Float.MAX_VALUE, maxMy = -Float.MAX_VALUE;
                    float accOx = 0, accOy = 0;
                    for (int lj = 0; lj < b.lipOuterX.length; lj++) {
                        b.lipOuterX[lj] = fr.lipOuterX[lj] * sx;
                        b.lipOuterY[lj] = fr.lipOuterY[lj] * sy;
                        accOx += b.lipOuterX[lj]; accOy += b.lipOuterY[lj];
                        minMx = Math.min(minMx, b.lipOuterX[lj]); maxMx = Math.max(maxMx, b.lipOuterX[lj]);
                        minMy = Math.min(minMy, b.lipOuterY[lj]); maxMy = Math.max(maxMy, b.lipOuterY[lj]);
                    }
                    // The mouth centre is the mean of the contour points, not the middle of its
                    // extent: x values 90, 100, 110, 110, 100, 90 give 100.
                    b.mouthX = accOx / b.lipOuterX.length;
                    b.mouthY = accOy / b.lipOuterX.length;
                    b.mouthHalfW = Math.max(2f, (maxMx - minMx) * 0.5f);
                    b.mouthHalfH = Math.max(2f, (maxMy - minMy) * 0.5f);
                    b.hasPreciseLandmarks = true;
                } else {
                    b.mouthX = b.cx;
                    b.mouthY = b.cy + b.halfH * 0.48f;
                    b.mouthHalfW = Math.max(2f, b.halfW * 0.25f);
                    b.mouthHalfH = Math.max(2f, b.halfH * 0.06f);
                }
                // Inner lip contour, under the same size rule; whitenTeeth uses it as a mask for
                // the mouth opening.
                if (fr.lipInnerX != null && fr.lipInnerY != null && fr.lipInnerX.length >= 6 && fr.lipInnerX.length == fr.lipInnerY.length) {
                    b.lipInnerX = new float[fr.lipInnerX.length];
                    b.lipInnerY = new float[fr.lipInnerY.length];
                    for (int lj = 0; lj < b.lipInnerX.length; lj++) {
                        b.lipInnerX[lj] = fr.lipInnerX[lj] * sx;
                        b.lipInnerY[lj] = fr.lipInnerY[lj] * sy;
                    }
                }
                // The face oval needs at least 8 points; cheekAnchors reads it to place the blush.
                if (fr.ovalX != null && fr.ovalY != null && fr.ovalX.length >= 8 && fr.ovalX.length == fr.ovalY.length) {
                    b.ovalX = new float[fr.ovalX.length];
                    b.ovalY = new float[fr.ovalY.length];
                    for (int oj = 0; oj < b.ovalX.length; oj++) {
                        b.ovalX[oj] = fr.ovalX[oj] * sx;
                        b.ovalY[oj] = fr.ovalY[oj] * sy;
                    }
                }
                out.add(b);
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return out;
    }

    // Makeup geometry helpers

    private static boolean insidePolygon(float[] px, float[] py, int n, float tx, float ty) {
        // Even-odd ray cast: each edge that a horizontal ray to the right of the point crosses
        // flips the result, so an odd count means inside. The tiny epsilon keeps the divide
        // finite.
        boolean inside = false;
        for (int a = 0, b = n - 1; a < n; b = a++) {
            if (((py[a] > ty) != (py[b] > ty))
                    && (tx < (px[b] - px[a]) * (ty - py[a]) / (py[b] - py[a] + 1e-9f) + px[a])) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Nine sub-samples on a 3×3 grid at ±0.33 px give coverage in steps of 1/9, which softens the
     * outline; 6 hits give about 0.67.
     */
    private static float polygonCoverage(float[] px, float[] py, int n, float cx, float cy) {
        int hit = 0;
        float[] o = {-0.33f, 0f, 0.33f};
        for (float dx : o) for (float dy : o) {
            if (insidePolygon(px, py, n, cx + dx, cy + dy)) hit++;
        }
        return hit / 9f;
    }

    private static void tintPolygon(int[] pixels, int w, int h, float[] px, float[] py, int color, float strength) {
        // Fewer than 3 points, mismatched arrays or near-zero strength do nothing.
        if (px == null || py == null || px.length < 3 || px.length != py.length || strength <= 0.001f) return;
        int n = px.length;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, px[i]); maxX = Math.max(maxX, px[i]);
            minY = Math.min(minY, py[i]); maxY = Math.max(maxY, py[i]);
        }
        // The bounding box is padded by 1.5 px so that sub-samples near the outline are included,
        // then clipped to the image.
        int x0 = Math.max(0, (int) (minX - 1.5f));
        int x1 = Math.min(w - 1, (int) (maxX + 1.5f));
        int y0 = Math.max(0, (int) (minY - 1.5f));
        int y1 = Math.min(h - 1, (int) (maxY + 1.5f));
        if (x1 < x0 || y1 < y0) return;
        int cr = (color >> 16) & 255, cg = (color >> 8) & 255, cb = color & 255;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float cov = polygonCoverage(px, py, n, x + 0.5f, y + 0.5f);
                if (cov <= 0f) continue;
                int i = y * w + x;
                int src = pixels[i];
                // The blend factor is coverage times strength, and the pixel's alpha is kept.
                float a = cov * strength;
                float inv = 1f - a;
                pixels[i] = (src & 0xFF000000)
                        | (clamp255((int) (((src >> 16) & 255) * inv + cr * a)) << 16)
                        | (clamp255((int) (((src >> 8) & 255) * inv + cg * a)) << 8)
                        | clamp255((int) ((src & 255) * inv + cb * a));
            }
        }
    }

    private static void cheekAnchors(FaceBox b, float[] outL, float[] outR) {
        // The cheek band lies between 18% and 72% of the way from eye level down to the mouth.
        float eyeMidY = 0.5f * (b.eyeLY + b.eyeRY);
        float upperY = eyeMidY + (b.mouthY - eyeMidY) * 0.18f;
        float lowerY = eyeMidY + (b.mouthY - eyeMidY) * 0.72f;
        float lx = Float.NaN, ly = Float.NaN, rx = Float.NaN, ry = Float.NaN;
        if (b.ovalX != null && b.ovalY != null && b.ovalX.length == b.ovalY.length) {
            float accLx = 0f, accLy = 0f, accRx = 0f, accRy = 0f;
            int nl = 0, nr = 0;
            // Oval points in the band are split by the face centre line and averaged per side; a
            // point exactly on cx goes to neither side.
            for (int i = 0; i < b.ovalX.length; i++) {
                float x = b.ovalX[i], y = b.ovalY[i];
                if (y < upperY || y > lowerY) continue;
                if (x < b.cx) {
                    accLx += x; accLy += y; nl++;
                } else if (x > b.cx) {
                    accRx += x; accRy += y; nr++;
                }
            }
            // A side needs at least two oval points; otherwise it takes the box fallback below.
            if (nl >= 2) { lx = accLx / nl; ly = accLy / nl; }
            if (nr >= 2) { rx = accRx / nr; ry = accRy / nr; }
        }
        // Fallback cheek: 36% of the half-width out from the centre and 20% of the half-height
        // below it.
        if (Float.isNaN(lx)) {
            lx = b.cx - b.halfW * 0.36f;
            ly = b.cy + b.halfH * 0.20f;
        }
        if (Float.isNaN(rx)) {
            rx = b.cx + b.halfW * 0.36f;
            ry = b.cy + b.halfH * 0.20f;
        }
        // Results go into caller-owned two-element arrays, with x at index 0 and y at index 1.
        outL[0] = lx; outL[1] = ly; outR[0] = rx; outR[1] = ry;
    }

    private static ArrayList<FaceBox> detectLegacyFaces(int[] pixels, int w, int h) {
        ArrayList<FaceBox> out = new ArrayList<>();
        Bitmap analysis = null;
        try {
            // Fixed 320 px analysis width with the height keeping the aspect ratio, so 4000×3000
            // gives 320×240. android.media.FaceDetector needs an even width, which 320 is.
            int aw = 320;
            int ah = Math.max(1, Math.round(aw / (float) w * h));
            int[] ap = new int[aw * ah];
            for (int y = 0; y < ah; y++) {
                int sy = (int) ((long) y * h / ah);
                sy = Math.min(h - 1, sy);
                for (int x = 0; x < aw; x++) {
                    int sx = (int) ((long) x * w / aw);
                    sx = Math.min(w - 1, sx);
                    int c = pixels[sy * w + sx];
                    // Channels are cut to 5, 6 and 5 bits to match the RGB_565 bitmap created
                    // next, which that detector requires.
                    ap[y * aw + x] = 0xFF000000 | ((c >> 16) & 0xF8) << 16 | ((c >> 8) & 0xFC) << 8 | (c & 0xF8);
                }
            }
            analysis = Bitmap.createBitmap(aw, ah, Bitmap.Config.RGB_565);
            analysis.setPixels(ap, 0, aw, 0, 0, aw, ah);
            // At most two faces are searched for.
            android.media.FaceDetector detector = new android.media.FaceDetector(aw, ah, 2);
            android.media.FaceDetector.Face[] result = new android.media.FaceDetector.Face[2];
            int foundCount = detector.findFaces(analysis, result);
            for (int i = 0; i < foundCount; i++) {
                android.media.FaceDetector.Face face = result[i];
                // Faces below confidence 0.4 are dropped.
                if (face == null || face.confidence() < 0.4f) continue;
                PointF mid = new PointF();
                face.getMidPoint(mid);
                float dist = face.eyesDistance();
                FaceBox b = new FaceBox();
                b.cx = mid.x / aw * w;
                // The reported midpoint lies between the eyes, so the box centre is moved down by
                // 0.55 eye distances. The half sizes are 1.15 and 1.55 eye distances scaled back
                // up: an eye distance of 40 on a 4000 px wide image gives a halfW of 575.
                b.cy = (mid.y + dist * 0.55f) / ah * h;
                b.halfW = dist * 1.15f / aw * w;
                b.halfH = dist * 1.55f / ah * h;
                b.noseX = b.cx;
                b.noseY = b.cy + b.halfH * 0.08f;
                b.mouthX = b.cx;
                b.mouthY = b.cy + b.halfH * 0.48f;
                b.noseRadiusX = b.halfW * 0.15f;
                b.noseRadiusY = b.halfH * 0.13f;
                b.mouthHalfW = b.halfW * 0.25f;
                b.mouthHalfH = b.halfH * 0.07f;
                b.eyeLX = b.cx - b.halfW * 0.27f;
                b.eyeLY = b.cy - b.halfH * 0.20f;
                b.eyeRX = b.cx + b.halfW * 0.27f;
                b.eyeRY = b.cy - b.halfH * 0.20f;
                out.add(b);
            }
        } catch (Throwable e) {
            FileLog.e(e);
        } finally {
            if (analysis != null && !analysis.isRecycled()) {
                analysis.recycle();
            }
        }
        return out;
    }

    private static boolean insideAnyFace(ArrayList<FaceBox> boxes, float x, float y, float scale) {
        for (int i = 0; i < boxes.size(); i++) {
            FaceBox b = boxes.get(i);
            float dx = (x - b.cx) / (b.halfW * scale);
            float dy = (y - b.cy) / (b.halfH * scale);
            if (dx * dx + dy * dy <= 1f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skin score in 0..1 as a product of five gates: red above green, red not too far above green,
     * green not too far above blue, enough luminance, and no extreme saturation. For example,
     * (200,150,120) gives 1 × 0.583 × 0.75 × 1 × 1 ≈ 0.44.
     */
    private static float skinLikelihood(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int maxC = Math.max(r, Math.max(g, b));
        int minC = Math.min(r, Math.min(g, b));
        float warm = clamp01((r - g - 4) / 18f);
        float coolPenalty = 1f - clamp01((r - g - 40) / 24f);
        float notBluePenalty = 1f - clamp01((g - b - 24) / 24f);
        // Luma weights 76, 150 and 29 out of 255; the gate rises from 0 at luma 30 to 1 at luma
        // 74.
        float lum = (r * 76 + g * 150 + b * 29) / 255f;
        float lumW = clamp01((lum - 30f) / 44f);
        float saturationPenalty = 1f - clamp01((maxC - minC - 140f) / 80f);
        return warm * coolPenalty * notBluePenalty * lumW * saturationPenalty;
    }

    /**
     * The highest weight over all faces, inside an ellipse 1.25 times each box. It is 1 at the
     * centre and falls to 0.45 at the rim, then drops to 0 outside; d 0.5 gives 0.725.
     */
    private static float faceWeightAt(ArrayList<FaceBox> boxes, float x, float y) {
        float weight = 0f;
        for (int i = 0; i < boxes.size(); i++) {
            FaceBox b = boxes.get(i);
            float dx = (x - b.cx) / (b.halfW * 1.25f);
            float dy = (y - b.cy) / (b.halfH * 1.25f);
            float d = dx * dx + dy * dy;
            if (d < 1f) {
                weight = Math.max(weight, 1f - d * 0.55f);
            }
        }
        return clamp01(weight);
    }

    private static void smoothSkin(int[] pixels, int w, int h, ArrayList<FaceBox> boxes, float strength) {
        // Reads come from this copy, so neighbours that are already smoothed never feed into later
        // pixels.
        int[] src = new int[pixels.length];
        System.arraycopy(pixels, 0, src, 0, pixels.length);
        // The neighbourhood radius grows with the short side, about one pixel per 320: 1080 gives
        // 3 and 3000 gives 9.
        int radius = Math.max(2, Math.round(Math.min(w, h) / 320f));
        // The blend runs from 0.30 to 0.75 as strength goes from 0 to 1, and is then scaled by the
        // skin score and the face weight.
        float blend = 0.30f + 0.45f * strength;
        int minX = 0;
        int maxX = w - 1;
        int minY = 0;
        int maxY = h - 1;
        // Only the union of the face boxes widened 1.6 times is scanned; with no boxes, the whole
        // frame is scanned at a fixed face weight of 0.55.
        if (!boxes.isEmpty()) {
            minX = w;
            minY = h;
            maxX = 0;
            maxY = 0;
            for (FaceBox b : boxes) {
                minX = Math.min(minX, (int) (b.cx - b.halfW * 1.6f));
                maxX = Math.max(maxX, (int) (b.cx + b.halfW * 1.6f));
                minY = Math.min(minY, (int) (b.cy - b.halfH * 1.6f));
                maxY = Math.max(maxY, (int) (b.cy + b.halfH * 1.6f));
            }
            minX = Math.max(0, minX);
            minY = Math.max(0, minY);
            maxX = Math.min(w - 1, maxX);
            maxY = Math.min(h - 1, maxY);
        }
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                float faceW = boxes.isEmpty() ? 0.55f : faceWeightAt(boxes, x, y);
                if (faceW <= 0.02f) {
                    continue;
                }
                int idx = y * w + x;
                int center = src[idx];
                float skin = skinLikelihood(center);
                if (skin <= 0.05f) {
                    continue;
                }
                int sumR = 0, sumG = 0, sumB = 0, n = 0;
                int cr = (center >> 16) & 0xFF;
                int cg = (center >> 8) & 0xFF;
                int cb = center & 0xFF;
                // Samples step by half the radius. Radius 9 steps by 4, giving offsets -9, -5, -1,
                // 3 and 7, while radius 3 steps by 1 and covers all seven offsets.
                for (int oy = -radius; oy <= radius; oy += Math.max(1, radius / 2)) {
                    int sy = y + oy;
                    if (sy < 0 || sy >= h) continue;
                    for (int ox = -radius; ox <= radius; ox += Math.max(1, radius / 2)) {
                        int sx = x + ox;
                        if (sx < 0 || sx >= w) continue;
                        int sc = src[sy * w + sx];
                        int sr = (sc >> 16) & 0xFF;
                        int sg = (sc >> 8) & 0xFF;
                        int sb = sc & 0xFF;
                        int chromaDist = Math.abs(sr - cr) + Math.abs(sg - cg) + Math.abs(sb - cb);
                        // Neighbours more than 110 apart in summed channel difference are left
                        // out, so strong edges are not averaged into the pixel.
                        if (chromaDist <= 110) {
                            sumR += sr;
                            sumG += sg;
                            sumB += sb;
                            n++;
                        }
                    }
                }
                if (n == 0) continue;
                float a = blend * skin * faceW;
                int nr = (int) (cr + ((sumR / (float) n) - cr) * a);
                int ng = (int) (cg + ((sumG / (float) n) - cg) * a);
                int nb = (int) (cb + ((sumB / (float) n) - cb) * a);
                // Output alpha is forced opaque.
                pixels[idx] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
            }
        }
    }

    private static void pinchNose(int[] pixels, int w, int h, ArrayList<FaceBox> boxes, float strength) {
        int[] src = new int[pixels.length];
        System.arraycopy(pixels, 0, src, 0, pixels.length);
        // The shrink factor at the nose centre: strength 1 gives 0.66, strength 0.5 gives 0.83.
        float pinch = 1f - 0.34f * strength;
        for (int bi = 0; bi < boxes.size(); bi++) {
            FaceBox b = boxes.get(bi);
            // Radii fall back to box fractions when a detector left them at 0 or below, with a 2
            // px minimum.
            int rx = Math.max(2, (int) (b.noseRadiusX > 0 ? b.noseRadiusX : b.halfW * 0.15f));
            int ry = Math.max(2, (int) (b.noseRadiusY > 0 ? b.noseRadiusY : b.halfH * 0.13f));
            int cx = (int) b.noseX;
            int cy = (int) b.noseY;
            float cosR = 1f, sinR = 0f;
            // Mesh faces rotate the ellipse with the face roll; other faces use an upright
            // ellipse.
            if (b.hasMesh && !Float.isNaN(b.roll)) {
                cosR = (float) Math.cos(b.roll);
                sinR = (float) Math.sin(b.roll);
            }
            int outer = Math.max(rx, ry);
            for (int dy = -outer; dy <= outer; dy++) {
                int y = cy + dy;
                if (y < 0 || y >= h) continue;
                for (int dx = -outer; dx <= outer; dx++) {
                    int x = cx + dx;
                    if (x < 0 || x >= w) continue;
                    float lx = dx * cosR + dy * sinR;
                    float ly = -dx * sinR + dy * cosR;
                    float nx = lx / rx;
                    float ny = ly / ry;
                    float d = nx * nx + ny * ny;
                    if (d >= 1f) continue;
                    // The scale runs from pinch at the centre to 1 at the rim with a (1-d)^2
                    // falloff, and dividing lx by it reads from farther out, narrowing the nose
                    // along the face x axis only. At strength 1 and the centre, lx 10 reads from
                    // about 15.2.
                    float scale = 1f - (1f - pinch) * (1f - d) * (1f - d);
                    // The source point is rotated back to image space and rounded to the nearest
                    // pixel, so there is no interpolation here.
                    int sx = Math.max(0, Math.min(w - 1, Math.round(cx + (lx / scale) * cosR - (ly) * sinR)));
                    int sy = Math.max(0, Math.min(h - 1, Math.round(cy + (lx / scale) * sinR + (ly) * cosR)));
                    pixels[y * w + x] = src[sy * w + sx];
                }
            }
        }
    }

    private static void whitenTeeth(int[] pixels, int w, int h, ArrayList<FaceBox> boxes, float strength) {
        for (int bi = 0; bi < boxes.size(); bi++) {
            FaceBox b = boxes.get(bi);
            // Interior mode needs a mesh inner-lip polygon: it serves as a mask, and its bounding
            // box plus 2 px sets the ellipse. Otherwise the mouth-anchor ellipse is used with no
            // mask.
            final boolean interior = b.hasMesh && b.lipInnerX != null && b.lipInnerX.length >= 3 && b.lipInnerX.length == b.lipInnerY.length;
            final int nlip = interior ? b.lipInnerX.length : 0;
            float minX = 0f, maxX = 0f, minY = 0f, maxY = 0f;
            if (interior) {
                minX = Float.MAX_VALUE; maxX = -Float.MAX_VALUE; minY = Float.MAX_VALUE; maxY = -Float.MAX_VALUE;
                for (int i = 0; i < nlip; i++) {
                    minX = Math.min(minX, b.lipInnerX[i]); maxX = Math.max(maxX, b.lipInnerX[i]);
                    minY = Math.min(minY, b.lipInnerY[i]); maxY = Math.max(maxY, b.lipInnerY[i]);
                }
            }
            final int rx = interior ? Math.max(2, (int) ((maxX - minX) * 0.5f) + 2) : Math.max(2, (int) (b.mouthHalfW > 0 ? b.mouthHalfW : b.halfW * 0.25f));
            final int ry = interior ? Math.max(2, (int) ((maxY - minY) * 0.5f) + 2) : Math.max(2, (int) (b.mouthHalfH > 0 ? b.mouthHalfH : b.halfH * 0.07f));
            final int cx = interior ? (int) ((minX + maxX) * 0.5f) : (int) b.mouthX;
            final int cy = interior ? (int) ((minY + maxY) * 0.5f) : (int) b.mouthY;
            for (int dy = -ry; dy <= ry; dy++) {
                int y = cy + dy;
                if (y < 0 || y >= h) continue;
                float ny = dy / (float) ry;
                for (int dx = -rx; dx <= rx; dx++) {
                    int x = cx + dx;
                    if (x < 0 || x >= w) continue;
                    float nx = dx / (float) rx;
                    float d = nx * nx + ny * ny;
                    if (d >= 1f) continue;
                    if (interior && !insidePolygon(b.lipInnerX, b.lipInnerY, nlip, x + 0.5f, y + 0.5f)) continue;
                    float m = 1f - d;
                    int idx = y * w + x;
                    int c = pixels[idx];
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int bl = c & 0xFF;
                    float lum = (r * 76 + g * 150 + bl * 29) / 255f;
                    float warm = (r + g) * 0.5f - bl - 14f;
                    // Only bright, warm pixels are touched: luma at least 70, and the red-green
                    // mean at least 20 above blue (14 for the offset plus 6 for the floor).
                    if (lum < 70f || warm < 6f) continue;
                    // For example, (180,170,140) has luma ≈ 169.6 and warmth 21, giving a gate of
                    // 1 × 0.81. At the centre with strength 1, amt ≈ 0.75 and the target ≈ 225.6,
                    // so red becomes 214.
                    float gate = clamp01((lum - 70f) / 60f) * clamp01(warm / 26f);
                    float push = m * gate * strength * 1.1f;
                    float amt = clamp01(push) * 0.85f;
                    // All three channels move toward one shared grey target of at least 158, which
                    // also narrows the difference between channels.
                    float tgt = Math.max(lum + 56f, 158f);
                    int nr = clamp255((int) (r + (tgt - r) * amt));
                    int ng = clamp255((int) (g + (tgt - g) * amt));
                    int nb = clamp255((int) (bl + (tgt - bl) * amt));
                    pixels[idx] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
                }
            }
        }
    }

    private static void faceGlow(int[] pixels, int w, int h, ArrayList<FaceBox> boxes, float intensity) {
        // An additive lift of 6 to 22 levels, scaled by face weight times skin score, with blue
        // getting 90% of it.
        float glowAmt = 6f + 16f * intensity;
        for (int bi = 0; bi < boxes.size(); bi++) {
            FaceBox b = boxes.get(bi);
            int minX = Math.max(0, (int) (b.cx - b.halfW * 1.3f));
            int maxX = Math.min(w - 1, (int) (b.cx + b.halfW * 1.3f));
            int minY = Math.max(0, (int) (b.cy - b.halfH * 1.3f));
            int maxY = Math.min(h - 1, (int) (b.cy + b.halfH * 1.3f));
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    int idx = y * w + x;
                    int c = pixels[idx];
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int bl = c & 0xFF;
                    float w2 = faceWeightAt(boxes, x, y) * skinLikelihood(c);
                    // Pixels whose combined weight is 0.02 or less keep their colour.
                    if (w2 <= 0.02f) {
                        continue;
                    }
                    float add = glowAmt * w2;
                    pixels[idx] = 0xFF000000
                            | (Math.min(255, (int) (r + add)) << 16)
                            | (Math.min(255, (int) (g + add)) << 8)
                            | Math.min(255, (int) (bl + add * 0.9f));
                }
            }
        }
    }

    private static void applyCameraFx(int[] pixels, int w, int h, int fxId) {
        if (fxId == 11) { // mirror flip horizontal
            for (int y = 0; y < h; y++) {
                int row = y * w;
                // Swaps pixels from both ends toward the middle; with an odd width, the middle
                // pixel stays in place.
                for (int x = 0, xe = w - 1; x < xe; x++, xe--) {
                    int t = pixels[row + x];
                    pixels[row + x] = pixels[row + xe];
                    pixels[row + xe] = t;
                }
            }
            return;
        }
        if (fxId == 10 || fxId == 12) { // pixelate / posterize
            // The block size is one ninetieth of the short side, clamped to 5..24 px, so 1080
            // gives 12.
            int block = fxId == 10 ? Math.max(5, Math.min(24, Math.min(w, h) / 90)) : 1;
            if (fxId == 10) {
                for (int y = 0; y < h; y += block) {
                    for (int x = 0; x < w; x += block) {
                        // Each block takes its top-left pixel's colour, and partial blocks fill
                        // the right and bottom edges.
                        int sample = pixels[y * w + x];
                        for (int oy = y; oy < Math.min(h, y + block); oy++) {
                            for (int ox = x; ox < Math.min(w, x + block); ox++) {
                                pixels[oy * w + ox] = sample;
                            }
                        }
                    }
                }
            } else {
                // Each channel is rounded to the nearest multiple of 43 and capped at 255, giving
                // levels 0, 43, 86, 129, 172, 215 and 255; 100 becomes 86 and 240 becomes 255.
                int step = 43;
                for (int i = 0; i < pixels.length; i++) {
                    int c = pixels[i];
                    int r = (c >> 16) & 255;
                    int g = (c >> 8) & 255;
                    int b = c & 255;
                    int qr = Math.min(255, ((r + step / 2) / step) * step);
                    int qg = Math.min(255, ((g + step / 2) / step) * step);
                    int qb = Math.min(255, ((b + step / 2) / step) * step);
                    pixels[i] = (c & 0xFF000000) | (qr << 16) | (qg << 8) | qb;
                }
            }
            return;
        }
        for (int y = 0; y < h; y++) {
            int rowOffset = y * w;
            int[] rowSnapshot = null;
            // The split reads pixels 3 px to the left, which this row loop has already
            // overwritten, so it reads from an untouched copy of the row.
            if (fxId == 9) { // chromatic split
                rowSnapshot = Arrays.copyOfRange(pixels, rowOffset, rowOffset + w);
            }
            for (int x = 0; x < w; x++) {
                int idx = rowOffset + x;
                int c = pixels[idx];
                int a = (c >>> 24) & 255;
                int r = (c >> 16) & 255;
                int g = (c >> 8) & 255;
                int b = c & 255;
                // Rec. 601 luma, read only by the monochrome case.
                float lum = 0.299f * r + 0.587f * g + 0.114f * b;
                switch (fxId) {
                    case 1: // warm grade
                        r = clamp255((int) (r * 1.10f + 10));
                        b = clamp255((int) (b * 0.86f - 2));
                        g = clamp255((int) (g * 0.98f + 2));
                        break;
                    case 2: // cool wash
                        r = clamp255((int) (r * 0.90f));
                        b = clamp255((int) (b * 1.12f + 4));
                        break;
                    case 3: // matte fade
                        r = clamp255((int) (r * 0.82f + 38));
                        g = clamp255((int) (g * 0.82f + 36));
                        b = clamp255((int) (b * 0.82f + 42));
                        break;
                    case 4: { // vintage sepia + vignette
                        int sepR = clamp255((int) (0.393f * r + 0.769f * g + 0.189f * b));
                        int sepG = clamp255((int) (0.349f * r + 0.686f * g + 0.168f * b));
                        int sepB = clamp255((int) (0.272f * r + 0.534f * g + 0.131f * b));
                        float cx = w * 0.5f;
                        float nx = (x - cx) / cx;
                        float cy = h * 0.5f;
                        float ny = (y - cy) / cy;
                        float dist = nx * nx + ny * ny;
                        // Vignette: 1 at the centre, 0.78 at the middle of each edge, with a floor
                        // of 0.6 toward the corners, where dist reaches 2.
                        float vig = Math.max(0.6f, 1f - dist * 0.22f);
                        r = (int) (((int) (r * 0.38f + sepR * 0.62f)) * vig);
                        g = (int) (((int) (g * 0.38f + sepG * 0.62f)) * vig);
                        b = (int) (((int) (b * 0.38f + sepB * 0.62f)) * vig);
                        break;
                    }
                    case 5: // retro warm
                        r = clamp255((int) (r * 1.08f + 8));
                        g = clamp255((int) (g * 0.96f));
                        b = clamp255((int) (b * 1.04f + 5));
                        break;
                    case 6: // monochrome contrast
                        // Stretches contrast around mid-grey, so luma 200 becomes 225.
                        int v = clamp255((int) ((lum - 128f) * 1.35f + 128f));
                        r = g = b = v;
                        break;
                    case 7: // brightness lift
                        r = clamp255((int) (r * 1.04f + 10));
                        g = clamp255((int) (g * 1.03f + 9));
                        b = clamp255((int) (b * 1.04f + 10));
                        break;
                    case 8: { // saturation boost
                        float mix = (r + g + b) / 3f;
                        // Pushes each channel away from the channel mean by 1.65 times, with a
                        // small bias per channel.
                        r = clamp255((int) (mix + (r - mix) * 1.65f + 4));
                        g = clamp255((int) (mix + (g - mix) * 1.65f + 2));
                        b = clamp255((int) (mix + (b - mix) * 1.65f + 8));
                        break;
                    }
                    case 9: // chromatic split
                        // Red comes from 3 px to the right and blue from 3 px to the left, clamped
                        // at the row ends; green stays where it is.
                        int rIdx = Math.max(0, Math.min(w - 1, x + 3));
                        int bIdx = Math.max(0, Math.min(w - 1, x - 3));
                        r = (rowSnapshot[rIdx] >> 16) & 255;
                        b = rowSnapshot[bIdx] & 255;
                        break;
                    case 13: // dreamy lift
                        // A square-root curve lifts shadows and is mixed in at 18%; a value of 64
                        // maps to about 128 on the curve.
                        float wash = (float) Math.sqrt(r / 255f) * 255f;
                        float wg = (float) Math.sqrt(g / 255f) * 255f;
                        float wb = (float) Math.sqrt(b / 255f) * 255f;
                        r = clamp255((int) (r * 0.82f + wash * 0.18f + 4));
                        g = clamp255((int) (g * 0.82f + wg * 0.18f + 3));
                        b = clamp255((int) (b * 0.82f + wb * 0.18f + 3));
                        break;
                    case 14: // magenta tint
                        r = clamp255((int) (r * 1.07f + 7));
                        g = clamp255((int) (g * 0.94f));
                        b = clamp255((int) (b * 1.02f + 4));
                        break;
                    case 15: // golden hour
                        r = clamp255((int) (r * 1.10f + 5));
                        g = clamp255((int) (g * 1.02f + 2));
                        b = clamp255((int) (b * 0.88f));
                        break;
                    case 16: { // contrast boost
                        int bigR = (r - 128);
                        int bigG = (g - 128);
                        int bigB = (b - 128);
                        r = clamp255((int) (bigR * 1.08f + 130));
                        g = clamp255((int) (bigG * 1.08f + 130));
                        b = clamp255((int) (bigB * 1.08f + 131));
                        break;
                    }
                    case 17: // warm fade
                        r = clamp255((int) (r * 0.90f + 17));
                        g = clamp255((int) (g * 0.89f + 15));
                        b = clamp255((int) (b * 0.85f + 13));
                        break;
                    case 18: // icy
                        r = clamp255((int) (r * 0.91f));
                        g = clamp255((int) (g * 1.035f + 4));
                        b = clamp255((int) (b * 1.08f + 4));
                        break;
                    case 19: // sunset
                        r = clamp255((int) (r * 1.055f + 5));
                        g = clamp255((int) (g * 0.98f + 2));
                        b = clamp255((int) (b * 0.96f + 3));
                        break;
                    case 20: { // glam contrast
                        int gr = (r - 128);
                        int gg = (g - 128);
                        int gb = (b - 128);
                        r = clamp255((int) (gr * 1.12f + 133));
                        g = clamp255((int) (gg * 1.12f + 130));
                        b = clamp255((int) (gb * 1.12f + 132));
                        break;
                    }
                }
                // Ids without a case leave the colour as it was; alpha is kept and every channel
                // is clamped.
                pixels[idx] = (a << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
            }
        }
    }

    /** Glam look: cheek blush and lip tint per face. */
    private static void applyGlamMakeup(int[] pixels, int w, int h, ArrayList<FaceBox> boxes) {
        // Scratch arrays, reused for every face's cheek positions.
        final float[] l = new float[2];
        final float[] rc = new float[2];
        for (int bi = 0; bi < boxes.size(); bi++) {
            FaceBox b = boxes.get(bi);
            cheekAnchors(b, l, rc);
            tintEllipse(pixels, w, h, l[0], l[1],
                    b.halfW * 0.22f, b.halfH * 0.12f, 0xFFE85D78, 0.20f);
            tintEllipse(pixels, w, h, rc[0], rc[1],
                    b.halfW * 0.22f, b.halfH * 0.12f, 0xFFE85D78, 0.20f);
            // Lips are tinted through the mesh outer contour when available, otherwise through an
            // ellipse just above the mouth anchor.
            if (b.hasMesh && b.lipOuterX != null && b.lipOuterX.length >= 3) {
                tintPolygon(pixels, w, h, b.lipOuterX, b.lipOuterY, 0xFFB92A4B, 0.22f);
            } else {
                tintEllipse(pixels, w, h, b.mouthX, b.mouthY - b.halfH * 0.02f,
                        b.halfW * 0.24f, b.halfH * 0.075f, 0xFFB92A4B, 0.16f);
            }
        }
    }

    /** Cheek blush and lip tint (lip polygon when mesh lips are available). */
    private static void applyMakeup(int[] pixels, int w, int h, ArrayList<FaceBox> boxes,
                                    float blush, float lips) {
        final float[] l = new float[2];
        final float[] rc = new float[2];
        for (int bi = 0; bi < boxes.size(); bi++) {
            FaceBox b = boxes.get(bi);
            if (blush > 0.001f) {
                float rxc = b.halfW * 0.24f;
                float ryc = b.halfH * 0.13f;
                cheekAnchors(b, l, rc);
                // At full slider, blush blends 30% of the colour at each cheek centre and fades
                // with the square of the ellipse falloff.
                tintEllipse(pixels, w, h, l[0], l[1], rxc, ryc, 0xFFEF8A9A, 0.30f * blush);
                tintEllipse(pixels, w, h, rc[0], rc[1], rxc, ryc, 0xFFEF8A9A, 0.30f * blush);
            }
            if (lips > 0.001f) {
                if (b.hasMesh && b.lipOuterX != null && b.lipOuterX.length >= 3) {
                    // Lip strength is 42% through the polygon and 36% through the fallback ellipse
                    // at full slider.
                    tintPolygon(pixels, w, h, b.lipOuterX, b.lipOuterY, 0xFFB92A4B, 0.42f * lips);
                } else {
                    float rxm = b.halfW * 0.25f;
                    float rym = b.halfH * 0.085f;
                    tintEllipse(pixels, w, h, b.mouthX, b.mouthY - b.halfH * 0.02f,
                            rxm, rym, 0xFFB92A4B, 0.36f * lips);
                }
            }
        }
    }

    /** Lifts skin brightness inside the face areas. */
    private static void brightenSkin(int[] pixels, int w, int h,
                                     ArrayList<FaceBox> boxes, float amount) {
        // A lift of 4 to 26 levels per unit of weight; green gets 98.5% and blue 94% of it, a
        // slight warm shift.
        float lift = 4f + 22f * amount;
        for (int bi = 0; bi < boxes.size(); bi++) {
            FaceBox b = boxes.get(bi);
            // Each box scans 1.3 times its half size, while faceWeightAt reaches 1.25 times, so
            // the scan covers every weighted pixel.
            int minX = Math.max(0, (int) (b.cx - b.halfW * 1.3f));
            int maxX = Math.min(w - 1, (int) (b.cx + b.halfW * 1.3f));
            int minY = Math.max(0, (int) (b.cy - b.halfH * 1.3f));
            int maxY = Math.min(h - 1, (int) (b.cy + b.halfH * 1.3f));
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    int idx = y * w + x;
                    int c = pixels[idx];
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int bl = c & 0xFF;
                    float wgt = faceWeightAt(boxes, x, y) * skinLikelihood(c);
                    if (wgt <= 0.02f) continue;
                    float add = lift * wgt;
                    pixels[idx] = 0xFF000000
                            | (clamp255((int) (r + add)) << 16)
                            | (clamp255((int) (g + add * 0.985f)) << 8)
                            | clamp255((int) (bl + add * 0.94f));
                }
            }
        }
    }

    /** Brightens dark areas just below each eye. */
    private static void brightenUnderEyes(int[] pixels, int w, int h,
                                          ArrayList<FaceBox> boxes, float amount) {
        for (FaceBox b : boxes) {
            // The same capped face radii as the warp; boxes under 4 px are skipped.
            final float frx = Math.min(Math.abs(b.halfW), w * 0.24f);
            final float fry = Math.min(Math.abs(b.halfH), h * 0.30f);
            if (frx < 4f || fry < 4f) continue;

            // Mesh faces place the patch just under the lower lid, at lowY plus 0.45 ring heights;
            // other faces put it 8.5% of the face radius below the eye centre.
            final boolean hasRings = b.hasMesh
                    && !Float.isNaN(b.eyeLrw) && !Float.isNaN(b.eyeRrw);
            for (int eye = 0; eye < 2; eye++) {
                final boolean leftEye = eye == 0;
                float ex, ey, ringW, ringH;
                if (hasRings) {
                    ex = leftEye ? b.eyeLX : b.eyeRX;
                    float lowY = leftEye ? b.eyeLlowY : b.eyeRlowY;
                    float rawW = leftEye ? b.eyeLrw : b.eyeRrw;
                    float rawH = leftEye ? b.eyeLrh : b.eyeRrh;
                    ey = Float.isNaN(lowY)
                            ? (leftEye ? b.eyeLY : b.eyeRY) + fry * 0.085f
                            : lowY + rawH * 0.45f;
                    ringW = Math.max(2f, rawW * 1.12f);
                    ringH = Math.max(2f, rawH * 0.95f);
                } else {
                    ex = leftEye ? b.eyeLX : b.eyeRX;
                    ey = (leftEye ? b.eyeLY : b.eyeRY) + fry * 0.085f;
                    ringW = Math.max(2f, frx * 0.17f);
                    ringH = Math.max(2f, fry * 0.075f);
                }
                if (Float.isNaN(ex) || Float.isNaN(ey)) continue;

                // Bounding box of the ring ellipse, clipped to the image.
                int x0 = Math.max(0, (int) (ex - ringW));
                int x1 = Math.min(w - 1, (int) (ex + ringW));
                int y0 = Math.max(0, (int) (ey - ringH));
                int y1 = Math.min(h - 1, (int) (ey + ringH));
                for (int y = y0; y <= y1; y++) {
                    float ny = (y - ey) / ringH;
                    for (int x = x0; x <= x1; x++) {
                        float nx = (x - ex) / ringW;
                        float nx2 = nx * nx;
                        float ny2 = ny * ny;
                        // Pixels outside the unit ellipse are skipped. The falloff below starts at
                        // radius 0.55 and would reach zero at 1.35, so at the rim about 0.41 of
                        // the effect remains.
                        if (1f - nx2 - ny2 <= 0f) continue;
                        // Soft radial falloff from the ring center.
                        float upper = 1f - smoothBeauty(0.55f, 1.35f, (float) Math.sqrt(nx2 + ny2));
                        if (upper <= 0f) continue;
                        int idx = y * w + x;
                        int c = pixels[idx];
                        float r = (c >> 16) & 0xFF;
                        float g = (c >> 8) & 0xFF;
                        float bl = c & 0xFF;
                        float lum = (0.299f * (r / 255f) + 0.587f * (g / 255f) + 0.114f * (bl / 255f));
                        // Only dark pixels lift: fully below luma 0.18 and not at all above 0.52.
                        // Luma 0.30 keeps about 0.71 of the lift.
                        float lift = 1f - smoothBeauty(0.18f, 0.52f, lum);
                        if (lift <= 0f) continue;
                        float amt = amount * upper * lift * 0.55f;
                        // Fixed offsets per channel, strongest in red and weakest in blue, scaled
                        // by an amt of at most 0.55.
                        pixels[idx] = (c & 0xFF000000)
                                | (clamp255((int) (r + 19.125f * amt)) << 16)
                                | (clamp255((int) (g + 16.83f * amt)) << 8)
                                | clamp255((int) (bl + amt * 15.299999f));
                    }
                }
            }
        }
    }

    private static void tintEllipse(int[] pixels, int w, int h, float cx, float cy,
                                    float rx, float ry, int color, float strength) {
        // Ellipses with a radius under 1 px do nothing.
        if (rx < 1f || ry < 1f) return;
        int x0 = Math.max(0, (int) (cx - rx));
        int x1 = Math.min(w - 1, (int) (cx + rx));
        int y0 = Math.max(0, (int) (cy - ry));
        int y1 = Math.min(h - 1, (int) (cy + ry));
        int cr = (color >> 16) & 0xFF;
        int cg = (color >> 8) & 0xFF;
        int cb = color & 0xFF;
        for (int y = y0; y <= y1; y++) {
            float ny = (y - cy) / ry;
            for (int x = x0; x <= x1; x++) {
                float nx = (x - cx) / rx;
                float m = 1f - nx * nx - ny * ny;
                if (m <= 0f) continue;
                int idx = y * w + x;
                int c = pixels[idx];
                // The weight is strength × (1 - r²)²: full at the centre and a quarter of the
                // strength at r² 0.5.
                float a = strength * m * m;
                int r = (int) ((c >> 16 & 0xFF) * (1f - a) + cr * a);
                int g = (int) ((c >> 8 & 0xFF) * (1f - a) + cg * a);
                int b = (int) ((c & 0xFF) * (1f - a) + cb * a);
                pixels[idx] = (c & 0xFF000000) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
            }
        }
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * Blurs the background outside the person mask.
     */
    public static void applyPortraitBackgroundBlur(Bitmap src, float strength) {
        if (src == null || src.isRecycled() || src.getConfig() == null) {
            return;
        }
        if (strength <= 0.01f) {
            return;
        }
        Bitmap mask = null;
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            // Images under 16 px on a side or above 12 million pixels are left unchanged.
            if (w < 16 || h < 16 || (long) w * h > 12_000_000L) {
                return;
            }
            // The mask's alpha is read below as the amount of foreground to keep; a null mask
            // leaves the bitmap unchanged.
            mask = LuxGramFaceEngine.personMaskBlocking(src, 4000L);
            if (mask == null) {
                return;
            }
            // A mask of another size is resized with filtering to the photo size, and the old mask
            // is recycled only when a different object came back.
            if (mask.getWidth() != w || mask.getHeight() != h) {
                Bitmap scaled = Bitmap.createScaledBitmap(mask, w, h, true);
                if (scaled != null && scaled != mask) {
                    mask.recycle();
                    mask = scaled;
                }
            }
            if (mask.getWidth() != w || mask.getHeight() != h) {
                return;
            }

            int n = w * h;
            int[] srcPix = new int[n];
            src.getPixels(srcPix, 0, w, 0, 0, w, h);
            int[] maskPix = new int[n];
            mask.getPixels(maskPix, 0, w, 0, 0, w, h);

            // The blur runs on a copy about 1/14 of the size, at least 24 px per side, which is
            // then scaled back up; 1400×1000 becomes 100×71.
            int bw = Math.max(24, w / 14);
            int bh = Math.max(24, h / 14);
            Bitmap small = Bitmap.createScaledBitmap(src, bw, bh, true);
            int[] blurPix = new int[bw * bh];
            small.getPixels(blurPix, 0, bw, 0, 0, bw, bh);
            // A radius of 2 to 5 on the small copy; two box passes in a row give a triangular
            // kernel, which is smoother than one pass.
            int radius = Math.max(2, Math.round(2f + 3f * strength));
            boxBlur(blurPix, bw, bh, radius);
            boxBlur(blurPix, bw, bh, radius);
            small.setPixels(blurPix, 0, bw, 0, 0, bw, bh);
            Bitmap blurredBitmap = Bitmap.createScaledBitmap(small, w, h, true);
            if (blurredBitmap == null) {
                small.recycle();
                return;
            }
            int[] blurU = new int[n];
            blurredBitmap.getPixels(blurU, 0, w, 0, 0, w, h);
            small.recycle();
            blurredBitmap.recycle();

            for (int i = 0; i < n; i++) {
                int maskA = (maskPix[i] >>> 24) & 255;
                // Mask alpha below about 0.30 gives full blur and above 0.62 keeps the original,
                // with the band between feathered.
                float keep = smoothstep(0.30f, 0.62f, maskA / 255f);
                // Fully kept pixels are skipped and keep their original alpha; blended pixels
                // become opaque.
                if (keep >= 0.999f) {
                    continue;
                }
                int sc = srcPix[i];
                int bu = blurU[i];
                float blur = 1f - keep;
                int r = Math.round(((sc >> 16) & 255) * keep + ((bu >> 16) & 255) * blur);
                int g = Math.round(((sc >> 8) & 255) * keep + ((bu >> 8) & 255) * blur);
                int b = Math.round((sc & 255) * keep + (bu & 255) * blur);
                srcPix[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            src.setPixels(srcPix, 0, w, 0, 0, w, h);
        } catch (Throwable e) {
            FileLog.e(e);
        } finally {
            // The mask is recycled on every path.
            if (mask != null && !mask.isRecycled()) {
                mask.recycle();
            }
        }
    }

    private static void boxBlur(int[] pix, int w, int h, int radius) {
        if (pix == null || w <= 0 || h <= 0 || radius <= 0) {
            return;
        }
        int[] tmp = new int[pix.length];
        // Window width: radius 5 averages 11 pixels.
        int d = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int rs = 0, gs = 0, bs = 0;
            // Edge pixels are repeated for window positions that fall outside the row.
            for (int x = -radius; x <= radius; x++) {
                int xi = Math.max(0, Math.min(w - 1, x));
                int c = pix[row + xi];
                rs += (c >> 16) & 255;
                gs += (c >> 8) & 255;
                bs += c & 255;
            }
            for (int x = 0; x < w; x++) {
                // Writes the current average, then slides the window: the pixel entering at
                // x+radius+1 is added and the one leaving at x-radius is dropped, both clamped to
                // the row.
                tmp[row + x] = 0xFF000000 | ((rs / d) << 16) | ((gs / d) << 8) | (bs / d);
                int xi1 = Math.min(w - 1, x + radius + 1);
                int xi0 = Math.max(0, x - radius);
                int c1 = pix[row + xi1];
                int c0 = pix[row + xi0];
                rs += ((c1 >> 16) & 255) - ((c0 >> 16) & 255);
                gs += ((c1 >> 8) & 255) - ((c0 >> 8) & 255);
                bs += (c1 & 255) - (c0 & 255);
            }
        }
        // The vertical pass reads the horizontal result from tmp and writes back into pix, so the
        // blur is separable and costs the same for any radius.
        for (int x = 0; x < w; x++) {
            int rs = 0, gs = 0, bs = 0;
            for (int y = -radius; y <= radius; y++) {
                int yi = Math.max(0, Math.min(h - 1, y));
                int c = tmp[yi * w + x];
                rs += (c >> 16) & 255;
                gs += (c >> 8) & 255;
                bs += c & 255;
            }
            for (int y = 0; y < h; y++) {
                // Integer division rounds averages down, and alpha is forced opaque.
                pix[y * w + x] = 0xFF000000 | ((rs / d) << 16) | ((gs / d) << 8) | (bs / d);
                int yi1 = Math.min(h - 1, y + radius + 1);
                int yi0 = Math.max(0, y - radius);
                int c1 = tmp[yi1 * w + x];
                int c0 = tmp[yi0 * w + x];
                rs += ((c1 >> 16) & 255) - ((c0 >> 16) & 255);
                gs += ((c1 >> 8) & 255) - ((c0 >> 8) & 255);
                bs += (c1 & 255) - (c0 & 255);
            }
        }
    }

    /**
     * The same curve as smoothBeauty but without the guard for equal edges; its only caller here
     * passes 0.30 and 0.62.
     */
    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3f - 2f * t);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Geometry of one face in full-image pixels, filled by one of the detector paths. Anchors
     * always hold values, while the NaN fields and null arrays mark data that only a mesh result
     * supplies.
     */
    private static final class FaceBox {
        float cx;
        float cy;
        float halfW;
        float halfH;
        float eyeLX, eyeLY, eyeRX, eyeRY;
        float noseX, noseY, mouthX, mouthY;
        float noseRadiusX, noseRadiusY;
        float mouthHalfW, mouthHalfH;
        boolean hasPreciseLandmarks;
        boolean hasMesh;
        /**
         * Lip and oval contours as parallel x and y arrays; each stays null when not supplied.
         */
        float[] lipOuterX, lipOuterY, lipInnerX, lipInnerY, ovalX, ovalY;
        /**
         * NaN means there is no mesh ring size, and eyeRingX and eyeRingY then fall back to sizes
         * based on the face.
         */
        float eyeLrw = Float.NaN, eyeLrh = Float.NaN;
        float eyeRrw = Float.NaN, eyeRrh = Float.NaN;
        float eyeLlowY = Float.NaN, eyeRlowY = Float.NaN;
        /**
         * The eye-line angle in radians, set only for mesh faces; NaN makes the warps and the nose
         * pinch treat the face as upright.
         */
        float roll = Float.NaN;
    }

}
