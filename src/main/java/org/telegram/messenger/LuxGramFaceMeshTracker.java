/*
 * Turns camera frames or still bitmaps into per-face geometry read from a MediaPipe face landmark
 * mesh, with one static lock guarding every entry point. For live frames, track lazily builds a
 * VIDEO-mode engine and runs detection. It keeps up to two meshes with enough points and reads
 * normalized centers and organ rectangles from them. It then orders the faces by x and either
 * hard-resets the static per-slot arrays or matches and smooths into them, before copying them and
 * raw ring samples into a fresh TrackResult. For stills, trackMesh uses a separate IMAGE-mode
 * engine and fills one pixel-space MeshResult per face with no slot state.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dense face tracker built on MediaPipe FaceLandmarker's 478-point mesh.
 * Besides face position and size it returns per-organ rectangles and
 * polygon rings (face oval, nose, lips, eyes).
 *
 * <p>Two FaceLandmarker instances are lazily built from the same model:
 * a VIDEO-mode one for {@link #track(Bitmap, long)} and an IMAGE-mode one
 * for {@link #trackMesh(Bitmap)}. All entry points run behind one lock.
 *
 * <p>Everything is fail-soft — if the model fails to load we set
 * {@code dead=true} and return null from then on instead of crashing.
 */
public final class LuxGramFaceMeshTracker {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private LuxGramFaceMeshTracker() {}

    /**
     * Sizes every slot array and every TrackResult array and caps both engines' face count;
     * bestAssignment only weighs the identity order against swapping the first two slots, so it
     * covers at most two faces.
     */
    public static final int MAX_FACES = 2;

    // --- Canonical MediaPipe face-mesh topology. ------------------------

    /** FACE_OVAL — silhouette outer ring (36 vertices). */
    private static final int[] FACE_OVAL = new int[] {
        10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
        397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136,
        172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109
    };

    /** LIPS_OUTER — upper + lower outer outline (one big-ring). */
    private static final int[] LIPS_OUTER_RING = new int[] {
        61, 185, 40, 39, 37, 0, 267, 269, 270, 409,
        291, 375, 321, 405, 314, 17, 84, 181, 91, 146
    };

    /** LIPS_INNER — mouth-open inner contour. */
    private static final int[] LIPS_INNER_RING = new int[] {
        78, 191, 80, 81, 82, 13, 312, 311, 310, 415,
        308, 324, 318, 402, 317, 14, 87, 178, 88, 95
    };

    /** LEFT_EYE — subject's left eye contour (from viewer's right). */
    private static final int[] LEFT_EYE_RING = new int[] {
        263, 249, 390, 373, 374, 380, 381, 382, 362, 466,
        388, 387, 386, 385, 384, 398
    };

    /** RIGHT_EYE — subject's right eye contour (from viewer's left). */
    private static final int[] RIGHT_EYE_RING = new int[] {
        33, 7, 163, 144, 145, 153, 154, 155, 133, 173,
        157, 158, 159, 160, 161, 246
    };

    /** NOSE_TIP + NOSE_BLADE — nose bridge geometry. */
    private static final int[] NOSE_BRIDGE = new int[] {
        168, 6, 197, 195, 5, 4
    };

    /** NOSE_RING — outer nose contour. */
    private static final int[] NOSE_RING = new int[] {
        168, 122, 174, 198, 209, 219, 49, 48, 64, 129, 98, 97,
        2, 326, 327, 358, 294, 278, 279, 439, 429, 417, 399, 351
    };

    /** IRIS_R / IRIS_L center indices (MediaPipe refine_landmarks add). */
    private static final int IRIS_R_CENTER = 468;
    /**
     * Both iris indices are above MIN_MESH_POINTS, so a list that passes the size filter may still
     * lack them; readEye and fillEye check the list size and fall back to the eye-contour mean.
     */
    private static final int IRIS_L_CENTER = 473;

    /** Minimum landmark count for a detection to be used. */
    private static final int MIN_MESH_POINTS = 460;

    /**
     * Guards all static state below: both engines, their fail counters and dead flags, lastTs and
     * the slot cache. Every public method takes it before touching them.
     */
    private static final Object lock = new Object();
    /**
     * VIDEO-mode engine, created on first use by ensureEngine and closed and nulled by dropEngine.
     */
    private static FaceLandmarker engine;
    /**
     * Last timestamp handed to detectForVideo; track bumps incoming timestamps above it, and it
     * goes back to 0 whenever a new engine is built or release runs.
     */
    private static long lastTs;
    /**
     * Counts failed detectForVideo calls for the VIDEO engine; a successful call sets it back to 0,
     * a fresh engine build does not.
     */
    private static int failStreak;
    /** Latched off after the VIDEO engine can't be built or keeps failing. */
    private static boolean dead;

    /**
     * Second lazy-loaded FaceLandmarker that runs in {@link RunningMode#IMAGE}.
     * Independent of {@link #engine}.
     */
    private static FaceLandmarker photoEngine;
    /**
     * Counter and latch for the IMAGE engine, mirroring failStreak and dead; release clears both
     * so a later trackMesh can try to build the engine again.
     */
    private static int photoFailStreak;
    private static boolean photoDead;

    /**
     * Persistent smoothed state, one slot per tracked face.
     *
     * <p><b>Slot stability.</b> MediaPipe returns up to {@link #MAX_FACES}
     * faces in no particular order. When the face count changes, the valid
     * results are sorted by face-center X (leftmost = slot 0); on frames
     * with the same count, detections are matched back to the slots by the
     * nearest face center.
     */
    private static int slotCount = -1;
    /**
     * Slot k owns indices k*4..k*4+3 of every 4-wide array and k*2..k*2+1 of every 2-wide array;
     * values are normalized 0..1 coordinates carried from frame to frame for smoothing.
     */
    private static final float[] slotFace        = new float[MAX_FACES * 4]; // cx,cy,hw,hh
    private static final float[] slotNose        = new float[MAX_FACES * 2]; // tipX,tipY
    private static final float[] slotMouth       = new float[MAX_FACES * 2]; // cx,cy
    private static final float[] slotEyeL        = new float[MAX_FACES * 2]; // cx,cy
    private static final float[] slotEyeR        = new float[MAX_FACES * 2]; // cx,cy
    /**
     * Organ rectangles use the same {cx, cy, halfW, halfH} layout as slotFace, so smoothInto
     * measures their speed on the rectangle center.
     */
    private static final float[] slotNoseRect    = new float[MAX_FACES * 4]; // cx,cy,hw,hh
    private static final float[] slotMouthRect   = new float[MAX_FACES * 4];
    private static final float[] slotEyeLRect    = new float[MAX_FACES * 4];
    private static final float[] slotEyeRRect    = new float[MAX_FACES * 4];

    /** Drop the heavy engine after too many consecutive failures. */
    private static final int MAX_FAILS = 3;

    /**
     * Returns the cached VIDEO engine or builds one from the bundled model on CPU. Any throwable
     * during the build sets dead, so later calls return null at once without retrying.
     */
    private static FaceLandmarker ensureEngine() {
        if (dead) return null;
        if (engine != null) return engine;
        try {
            BaseOptions baseOptions = BaseOptions.builder()
                    .setModelAssetPath("models/face_landmarker.task")
                    .setDelegate(Delegate.CPU)
                    .build();
            // The same 0.4 threshold is used for detection, presence and tracking; blendshapes are
            // turned off because only landmark positions are read.
            FaceLandmarker.FaceLandmarkerOptions options =
                    FaceLandmarker.FaceLandmarkerOptions.builder()
                            .setBaseOptions(baseOptions)
                            .setRunningMode(RunningMode.VIDEO)
                            .setNumFaces(MAX_FACES)
                            .setMinFaceDetectionConfidence(0.4f)
                            .setMinFacePresenceConfidence(0.4f)
                            .setMinTrackingConfidence(0.4f)
                            .setOutputFaceBlendshapes(false)
                            .build();
            // Needs ApplicationLoader.applicationContext to be set already, since the model asset
            // is loaded through it.
            engine = FaceLandmarker.createFromOptions(ApplicationLoader.applicationContext, options);
            // A new VIDEO engine starts its timestamp history fresh, so lastTs is cleared and
            // earlier timestamps are accepted again.
            lastTs = 0;
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("LuxGramFaceMeshTracker engine ready (478-pt VIDEO mode)");
            }
            return engine;
        } catch (Throwable e) {
            FileLog.e(e);
            dead = true;
            return null;
        }
    }

    /**
     * Builds the IMAGE engine the same way as ensureEngine, but with no tracking confidence
     * because IMAGE mode has no tracker. A failed build sets photoDead until release clears it.
     */
    private static FaceLandmarker ensurePhotoEngine() {
        if (photoDead) return null;
        if (photoEngine != null) return photoEngine;
        try {
            BaseOptions baseOptions = BaseOptions.builder()
                    .setModelAssetPath("models/face_landmarker.task")
                    .setDelegate(Delegate.CPU)
                    .build();
            FaceLandmarker.FaceLandmarkerOptions options =
                    FaceLandmarker.FaceLandmarkerOptions.builder()
                            .setBaseOptions(baseOptions)
                            // IMAGE mode = stateless single-frame inference,
                            // no internal tracker, no timestamp monotonicity.
                            .setRunningMode(RunningMode.IMAGE)
                            .setNumFaces(MAX_FACES)
                            .setMinFaceDetectionConfidence(0.4f)
                            .setMinFacePresenceConfidence(0.4f)
                            .setOutputFaceBlendshapes(false)
                            .build();
            photoEngine = FaceLandmarker.createFromOptions(ApplicationLoader.applicationContext, options);
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("LuxGramFaceMeshTracker photo engine ready (478-pt IMAGE mode)");
            }
            return photoEngine;
        } catch (Throwable e) {
            FileLog.e(e);
            photoDead = true;
            return null;
        }
    }

    /**
     * Closes and forgets the IMAGE engine; errors thrown by close are ignored so the reference is
     * always cleared and the next call rebuilds.
     */
    private static void dropPhotoEngine() {
        if (photoEngine != null) {
            try { photoEngine.close(); } catch (Throwable ignore) {}
            photoEngine = null;
        }
    }

    /**
     * Closes and forgets the VIDEO engine, ignoring close errors, so ensureEngine builds a new one
     * on the next track call unless dead is set.
     */
    private static void dropEngine() {
        if (engine != null) {
            try { engine.close(); } catch (Throwable ignore) {}
            engine = null;
        }
    }

    /**
     * Probing availability builds the VIDEO engine if it is missing, so the first call can be slow
     * and can latch dead.
     */
    public static boolean available() {
        synchronized (lock) {
            return !dead && ensureEngine() != null;
        }
    }

    /** Drops both engines and resets the tracking state. */
    public static void release() {
        // dead is not cleared here, so a VIDEO engine whose build failed stays off even after
        // release.
        synchronized (lock) {
            dropEngine();
            dropPhotoEngine();
            // The -1 sentinel never matches a real face count, so the next successful track call
            // hard-resets the slots instead of smoothing from stale values.
            slotCount = -1;
            lastTs = 0L;
            // Allow the photo engine to be rebuilt on the next call.
            photoDead = false;
            photoFailStreak = 0;
        }
    }

    /** Per-frame mesh payload as flat float arrays. */
    public static final class TrackResult {
        /** Number of active faces this frame (0..MAX_FACES). */
        public int count;
        /** Per-face {cx,cy,hw,hh} packed per slot. */
        public final float[] faceData = new float[MAX_FACES * 4];
        /** Per-face nose tip (x,y) packed as {tipX, tipY, tipX, tipY, ...}. */
        public final float[] noseData = new float[MAX_FACES * 2];
        /** Per-face lip center (x,y). */
        public final float[] mouthData = new float[MAX_FACES * 2];
        /** Per-face left-eye center (x,y). */
        public final float[] eyeLData = new float[MAX_FACES * 2];
        /** Per-face right-eye center (x,y). */
        public final float[] eyeRData = new float[MAX_FACES * 2];
        /**
         * Organ bounding rectangles in normalized coordinates, packed per
         * slot as {cx, cy, halfW, halfH}, derived from the mesh rings.
         */
        public final float[] noseRect = new float[MAX_FACES * 4];
        /**
         * Same {cx, cy, halfW, halfH} packing as noseRect; slots at or beyond count stay zero
         * because each TrackResult is freshly allocated.
         */
        public final float[] mouthRect = new float[MAX_FACES * 4];
        public final float[] eyeLRect = new float[MAX_FACES * 4];
        public final float[] eyeRRect = new float[MAX_FACES * 4];
        /** Eye contour polygons, 8 {x,y} pairs per face sampled from the eye rings. */
        public final float[] eyeLPolyData = new float[MAX_FACES * 16];
        /**
         * Slot k's polygon starts at float k*16; the rings are sampled from raw landmarks and are
         * not smoothed.
         */
        public final float[] eyeRPolyData = new float[MAX_FACES * 16];
        /** Face-oval silhouette, 32 floats per face as 16 {x,y} pairs. */
        public final float[] faceOvalData = new float[MAX_FACES * 32];
        /** Outer nose contour, 24 floats per face as 12 {x,y} pairs. */
        public final float[] nosePolyData = new float[MAX_FACES * 24];
        /** Outer mouth contour, 24 floats per face as 12 {x,y} pairs. */
        public final float[] lipOuterData = new float[MAX_FACES * 24];
    }

    /**
     * Run the mesh pipeline once for this frame and update the smoothed
     * slot state. Safe to call at camera frame rate.
     *
     * @param src        live frame. Caller owns lifetime.
     * @param timestampMs frame timestamp; non-increasing values are bumped
     *                   to one past the previous timestamp.
     * @return the mesh payload for the frame (count=0 when no usable face
     *         was found), or {@code null} when the engine is unavailable,
     *         the bitmap is unusable or detection failed.
     */
    public static TrackResult track(Bitmap src, long timestampMs) {
        // Everything, including inference, runs under the lock, so a long detectForVideo call
        // blocks trackMesh, release and available on other threads.
        synchronized (lock) {
            FaceLandmarker eng = ensureEngine();
            // A recycled bitmap or one with no Config is rejected before any timestamp
            // bookkeeping, so lastTs only advances for frames that reach the engine.
            if (eng == null || src == null || src.isRecycled() || src.getConfig() == null) {
                return null;
            }

            List<List<NormalizedLandmark>> faces;
            try {
                // MediaPipe's VIDEO mode requires strictly increasing
                // timestamps, so repeated or out-of-order ones are bumped.
                long safeTs = Math.max(timestampMs, lastTs + 1L);
                // Example: lastTs 1000 and an incoming 1000 gives safeTs 1001; an incoming 990
                // also gives 1001; an incoming 1050 passes through unchanged.
                lastTs = safeTs;
                MPImage img = new BitmapImageBuilder(src).build();
                FaceLandmarkerResult result = eng.detectForVideo(img, safeTs);
                // A null result is treated the same as no faces below.
                faces = result == null ? null : result.faceLandmarks();
                failStreak = 0;
            } catch (Throwable e) {
                FileLog.e(e);
                // On any error the engine is closed so the next call builds a fresh one; the
                // method returns null rather than an empty payload.
                dropEngine();
                failStreak++;
                if (failStreak >= MAX_FAILS) dead = true;
                return null;
            }

            if (faces == null || faces.isEmpty()) {
                // No detection: hand back an empty payload rather than null.
                if (slotCount != 0) slotCount = 0;
                TrackResult tr = new TrackResult();
                tr.count = 0;
                return tr;
            }

            // Collect the candidate face landmark lists that have a full
            // set of mesh points. They are sorted by face-center X below.
            List<List<NormalizedLandmark>> valid = new ArrayList<>();
            // Faces are taken in MediaPipe's order, and the loop stops once MAX_FACES usable
            // meshes are found, so extra detections are dropped before sorting.
            for (int f = 0; f < faces.size() && valid.size() < MAX_FACES; f++) {
                List<NormalizedLandmark> lm = faces.get(f);
                // Meshes shorter than MIN_MESH_POINTS are skipped because readFace and the ring
                // lookups index them directly.
                if (lm == null || lm.size() < MIN_MESH_POINTS) continue;
                valid.add(lm);
            }
            // No detection had a full mesh: same empty payload as a total miss.
            if (valid.isEmpty()) {
                if (slotCount != 0) slotCount = 0;
                TrackResult tr = new TrackResult();
                tr.count = 0;
                return tr;
            }

            // The face count is the number of usable meshes, not the number MediaPipe returned.
            final int outCount = valid.size();
            TrackResult out = new TrackResult();
            out.count = outCount;

            // Per-detection scratch output. Separate from the slot cache
            // so we can order by face-center X before smoothing into slots.
            float[][] fOut = new float[outCount][4];
            float[][] nOut = new float[outCount][2];
            float[][] mOut = new float[outCount][2];
            float[][] eLOut = new float[outCount][2];
            float[][] eROut = new float[outCount][2];
            float[][] nRect = new float[outCount][4];
            float[][] mRect = new float[outCount][4];
            float[][] eLRect = new float[outCount][4];
            float[][] eRRect = new float[outCount][4];
            // Reads each detection into its own scratch row; readFace must run first because
            // readOrganRects uses fOut[i] as the fallback frame for the nose and mouth rectangles.
            for (int i = 0; i < outCount; i++) {
                List<NormalizedLandmark> lm = valid.get(i);
                readFace(lm, fOut[i], nOut[i], mOut[i], eLOut[i], eROut[i]);
                readOrganRects(lm, nRect[i], mRect[i], eLRect[i], eRRect[i], fOut[i]);
            }

            // Order detections by face-center X ascending. After this pass,
            // permutation[k] holds the detection index for slot k.
            final int[] permutation = new int[outCount];
            {
                // Boxed Integers are needed so the comparator can sort indices by fOut[..][0]
                // instead of sorting the rows themselves.
                Integer[] idx = new Integer[outCount];
                for (int i = 0; i < outCount; i++) idx[i] = i;
                // Example: detection centers x = 0.7 and 0.2 give idx {1, 0}, so slot 0 gets
                // detection 1, the leftmost face.
                Arrays.sort(idx, (a, b) -> Float.compare(fOut[a][0], fOut[b][0]));
                for (int i = 0; i < outCount; i++) permutation[i] = idx[i];
            }

            // Detection index that fed each slot this frame.
            final int[] slotSource = new int[outCount];
            // Smoothing is only done when the count matches last frame; any change in face count
            // means the old slots can't be paired one to one, so they are overwritten.
            if (slotCount != outCount) {
                // First frame (or new head count): hard-reset the slots
                // into the sorted permutation without smoothing.
                for (int k = 0; k < outCount; k++) {
                    // copyFace takes slot indices and multiplies them itself, while the arraycopy
                    // calls below pass element offsets k*4.
                    int m = permutation[k];
                    slotSource[k] = m;
                    copyFace(slotFace, k, fOut[m],
                            slotNose, k, nOut[m],
                            slotMouth, k, mOut[m],
                            slotEyeL, k, eLOut[m],
                            slotEyeR, k, eROut[m]);
                    System.arraycopy(nRect[m],   0, slotNoseRect,  k * 4, 4);
                    System.arraycopy(mRect[m],   0, slotMouthRect, k * 4, 4);
                    System.arraycopy(eLRect[m],  0, slotEyeLRect,  k * 4, 4);
                    System.arraycopy(eRRect[m],  0, slotEyeRRect,  k * 4, 4);
                }
                slotCount = outCount;
            } else {
                // Same head count as last frame — match each detection to
                // its nearest slot by face center and smooth.
                int[] assign = bestAssignment(fOut, nOut, mOut, eLOut, eROut, permutation, outCount);
                for (int k = 0; k < outCount; k++) {
                    // assign[k] is a detection index, so all nine smoothed arrays for slot k are
                    // fed from the same detection.
                    int m = assign[k];
                    slotSource[k] = m;
                    // Every slot is pulled toward its detection rather than set to it, so the
                    // output lags fast motion by one blending step per frame.
                    smoothInto(slotFace, k * 4, fOut[m], 0, 4);
                    smoothInto(slotNose, k * 2, nOut[m], 0, 2);
                    smoothInto(slotMouth, k * 2, mOut[m], 0, 2);
                    smoothInto(slotEyeL, k * 2, eLOut[m], 0, 2);
                    smoothInto(slotEyeR, k * 2, eROut[m], 0, 2);
                    smoothInto(slotNoseRect,  k * 4, nRect[m],  0, 4);
                    smoothInto(slotMouthRect, k * 4, mRect[m],  0, 4);
                    smoothInto(slotEyeLRect,  k * 4, eLRect[m], 0, 4);
                    smoothInto(slotEyeRRect,  k * 4, eRRect[m], 0, 4);
                }
            }

            // Publish slot cache → output payload, then sample the rings
            // from the raw landmarks of the detection that fed each slot.
            for (int k = 0; k < outCount; k++) {
                System.arraycopy(slotFace,  k * 4, out.faceData,  k * 4, 4);
                System.arraycopy(slotNose,  k * 2, out.noseData,  k * 2, 2);
                System.arraycopy(slotMouth, k * 2, out.mouthData, k * 2, 2);
                System.arraycopy(slotEyeL,  k * 2, out.eyeLData,  k * 2, 2);
                System.arraycopy(slotEyeR,  k * 2, out.eyeRData,  k * 2, 2);
                System.arraycopy(slotNoseRect,  k * 4, out.noseRect,  k * 4, 4);
                System.arraycopy(slotMouthRect, k * 4, out.mouthRect, k * 4, 4);
                System.arraycopy(slotEyeLRect,  k * 4, out.eyeLRect,  k * 4, 4);
                System.arraycopy(slotEyeRRect,  k * 4, out.eyeRRect,  k * 4, 4);

                // The rings come from the same detection that fed slot k, so the polygons line up
                // with the slot even after a swap; they use raw, unsmoothed landmarks.
                int m = slotSource[k];
                List<NormalizedLandmark> lm = valid.get(m);

                final int faceOvalPerim = 16;   // 32 floats per slot
                final int outerRingPerim = 12;  // 24 floats per slot

                // Each slot's block starts at k times the floats per face: 32 for the oval, 24 for
                // the nose and lips, 16 for each eye.
                sampleRing(lm, FACE_OVAL,        faceOvalPerim,  out.faceOvalData,  k * (faceOvalPerim * 2));
                sampleRing(lm, NOSE_RING,        outerRingPerim, out.nosePolyData,  k * (outerRingPerim * 2));
                sampleRing(lm, LIPS_OUTER_RING,  outerRingPerim, out.lipOuterData,  k * (outerRingPerim * 2));
                // 8 points sampled from each 16-point eye contour.
                final int eyePerim = 8;
                sampleRing(lm, LEFT_EYE_RING,  eyePerim, out.eyeLPolyData, k * (eyePerim * 2));
                sampleRing(lm, RIGHT_EYE_RING, eyePerim, out.eyeRPolyData, k * (eyePerim * 2));
            }

            return out;
        }
    }

    /**
     * Sample a mesh ring into {@code outPerim} evenly-spaced points.
     * Writes into {@code out[outOffset .. outOffset + outPerim*2]} as
     * {@code {x0,y0, x1,y1, ...}} in normalized coordinates clamped to 0..1.
     */
    private static void sampleRing(List<NormalizedLandmark> lm, int[] ring,
                                    int outPerim, float[] out, int outOffset) {
        // outPerim may be smaller than the ring, so points are picked from it rather than
        // interpolated between vertices.
        if (lm == null || ring == null || ring.length == 0) return;
        final int perim = ring.length;
        for (int k = 0; k < outPerim; k++) {
            // Picks vertex floor(k*perim/outPerim); the long product avoids int overflow. Example:
            // the 36-vertex oval sampled to 16 uses vertices 0, 2, 4, 6, 9, ... up to 33, and the
            // 20-vertex outer lip ring sampled to 12 uses 0, 1, 3, 5, 6, 8, 10, 11, 13, 15, 16,
            // 18.
            int srcIdx = (int)(((long)k * perim) / outPerim);
            int mi = ring[srcIdx];
            // An out-of-range vertex ends sampling early, so the rest of this slot's block keeps
            // whatever it held before, which is zero in a fresh TrackResult.
            if (mi < 0 || mi >= lm.size()) return;
            NormalizedLandmark p = lm.get(mi);
            int o = outOffset + k * 2;
            // Landmarks of a face at the frame edge can fall just outside 0..1.
            out[o + 0] = clamp01(p.x());
            out[o + 1] = clamp01(p.y());
        }
    }

    /**
     * Maps values below 0 to 0 and above 1 to 1; values inside the range pass through unchanged.
     */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Pick the slot→detection assignment that minimizes the summed
     * distance between the previous slot face centers and the current
     * detections' face centers.
     *
     * <p>At {@link #MAX_FACES} = 2 the only alternative to the
     * identity permutation is the swap {@code [perm[1], perm[0]]}.
     * For {@code outCount == 1} the assignment is identity.
     */
    private static int[] bestAssignment(float[][] fOut, float[][] nOut, float[][] mOut,
                                        float[][] eLOut, float[][] eROut,
                                        int[] permutation, int outCount) {
        // Returns a copy of the sorted order so the caller's permutation array is never aliased by
        // the result.
        int[] ident = new int[outCount];
        for (int i = 0; i < outCount; i++) ident[i] = permutation[i];
        if (outCount < 2) return ident;

        int[] swap = new int[2];
        swap[0] = ident[1];
        swap[1] = ident[0];

        // Example with stacked faces: slots at (0.30, 0.20) and (0.35, 0.80), sorted detections at
        // (0.32, 0.80) and (0.34, 0.20). The identity cost is about 0.60 + 0.60 = 1.20 and the
        // swap cost 0.04 + 0.03 = 0.07, so the swap wins and each face keeps its slot.
        double costIdent = centreDistance(fOut, ident[0], 0) + centreDistance(fOut, ident[1], 1);
        double costSwap  = centreDistance(fOut, swap[0], 0)  + centreDistance(fOut, swap[1], 1);
        // Ties keep the identity order, so equal costs fall back to the left-to-right sort.
        return (costSwap < costIdent) ? swap : ident;
    }

    /**
     * Only the face center is compared; the nose, mouth and eye arrays passed to bestAssignment
     * are not used in the cost.
     */
    private static double centreDistance(float[][] fOut, int m, int slot) {
        // Distance from detection m's face-center to slotFace[slot].
        return Math.hypot(fOut[m][0] - slotFace[slot * 4 + 0], fOut[m][1] - slotFace[slot * 4 + 1]);
    }

    /**
     * Synchronously run the mesh pipeline on a still bitmap and return a
     * {@link LuxGramFaceEngine.MeshResult} per usable face, or null if the
     * photo engine is dead, the bitmap is unusable, detection failed or
     * no face was found.
     *
     * <p>Uses the IMAGE-mode {@link #photoEngine}, not the live-stream
     * {@link #engine}.
     */
    public static ArrayList<LuxGramFaceEngine.MeshResult> trackMesh(Bitmap src) {
        // Shares the lock with track, so still-image detection and live tracking never run at the
        // same time.
        synchronized (lock) {
            FaceLandmarker eng = ensurePhotoEngine();
            if (eng == null || src == null) return null;
            if (src.isRecycled() || src.getConfig() == null) return null;

            List<List<NormalizedLandmark>> faces;
            try {
                MPImage img = new BitmapImageBuilder(src).build();
                // IMAGE mode needs no timestamp, so this path neither reads nor changes lastTs or
                // the slot cache.
                FaceLandmarkerResult result = eng.detect(img);
                faces = result == null ? null : result.faceLandmarks();
                photoFailStreak = 0;
            } catch (Throwable e) {
                FileLog.e(e);
                // Same recovery as track: close the engine so it is rebuilt on the next call, and
                // count the failure toward photoFailStreak.
                dropPhotoEngine();
                photoFailStreak++;
                if (photoFailStreak >= MAX_FAILS) photoDead = true;
                return null;
            }

            // No faces returns null, but if every face is filtered out below, the returned list is
            // empty instead.
            if (faces == null || faces.isEmpty()) return null;

            // Each face becomes a self-contained MeshResult in source-pixel
            // coords; detections below MIN_MESH_POINTS are skipped.
            final float w = src.getWidth();
            final float h = src.getHeight();
            ArrayList<LuxGramFaceEngine.MeshResult> out = new ArrayList<>();
            for (int f = 0; f < faces.size() && out.size() < MAX_FACES; f++) {
                List<NormalizedLandmark> lm = faces.get(f);
                if (lm == null || lm.size() < MIN_MESH_POINTS) continue;
                LuxGramFaceEngine.MeshResult mr = new LuxGramFaceEngine.MeshResult();
                fillMeshResult(mr, lm, w, h);
                // Skip degenerate detections (no eye centers AND no lips).
                boolean hasEye = !Float.isNaN(mr.leftEyeX)
                        && !Float.isNaN(mr.rightEyeX);
                // ringCoords returns null when any outer-lip index is out of range, which counts
                // as no lips here.
                boolean hasLips = mr.lipOuterX != null
                        && mr.lipOuterX.length >= 6;
                // A face is kept if both eye X values are numbers or the outer lip ring came back
                // complete; only a face lacking both is dropped.
                if (!hasEye && !hasLips) continue;
                out.add(mr);
            }
            return out;
        }
    }

    /**
     * Fill a {@link LuxGramFaceEngine.MeshResult} from a 478-point
     * landmark list. All output coords are in source-pixel space with a
     * top-left origin; {@code srcW}/{@code srcH} scale the normalized
     * MediaPipe output into pixel coords.
     */
    private static void fillMeshResult(LuxGramFaceEngine.MeshResult out,
                                       List<NormalizedLandmark> lm,
                                       float srcW, float srcH) {
        // Silhouette bbox + centre from FACE_OVAL.
        float sumX = 0f, sumY = 0f;
        // The face center below is the mean of the 36 oval vertices, while halfW and halfH come
        // from the min/max box, so the center need not sit in the middle of that box.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int mi : FACE_OVAL) {
            // An out-of-range oval index returns at once, leaving every other MeshResult field as
            // it was.
            if (mi >= lm.size()) return;
            float px = lm.get(mi).x() * srcW;
            float py = lm.get(mi).y() * srcH;
            sumX += px; sumY += py;
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
        }
        out.cx = sumX / FACE_OVAL.length;
        out.cy = sumY / FACE_OVAL.length;
        // The 4 px floor keeps the half sizes positive for a tiny or collapsed face.
        out.halfW = Math.max(4f, (maxX - minX) * 0.5f);
        out.halfH = Math.max(4f, (maxY - minY) * 0.5f);
        // Records the real mesh length, which may be 460 or more.
        out.pointCount = lm.size();

        // Nose tip = lowest-in-frame point of NOSE_BRIDGE (y grows
        // downward, so "lowest" = max y).
        float noseX = Float.NaN, noseY = -Float.MAX_VALUE;
        // If no bridge index is in range, noseX stays NaN and noseY stays at -Float.MAX_VALUE.
        for (int mi : NOSE_BRIDGE) {
            if (mi >= lm.size()) continue;
            float py = lm.get(mi).y() * srcH;
            if (py > noseY) {
                noseX = lm.get(mi).x() * srcW;
                noseY = py;
            }
        }
        out.noseX = noseX;
        out.noseY = noseY;

        // Eye centres (iris refinement preferred) + lower-contour mean.
        fillEye(out, lm, LEFT_EYE_RING,  IRIS_L_CENTER, true,  srcW, srcH);
        fillEye(out, lm, RIGHT_EYE_RING, IRIS_R_CENTER, false, srcW, srcH);

        // Full lip point rings, copied in landmark order.
        out.lipOuterX = ringCoords(lm, LIPS_OUTER_RING, srcW, true);
        out.lipOuterY = ringCoords(lm, LIPS_OUTER_RING, srcH, false);
        out.lipInnerX = ringCoords(lm, LIPS_INNER_RING, srcW, true);
        out.lipInnerY = ringCoords(lm, LIPS_INNER_RING, srcH, false);

        // Nose bbox from NOSE_RING; left unset if the ring is incomplete.
        float noseMinX = Float.MAX_VALUE, noseMaxX = -Float.MAX_VALUE;
        float noseMinY = Float.MAX_VALUE, noseMaxY = -Float.MAX_VALUE;
        boolean noseComplete = true;
        for (int mi : NOSE_RING) {
            // Stops at the first missing index, and the nose fields are then left unset rather
            // than built from a partial ring.
            if (mi >= lm.size()) { noseComplete = false; break; }
            float nx = lm.get(mi).x() * srcW;
            float ny = lm.get(mi).y() * srcH;
            if (nx < noseMinX) noseMinX = nx;
            if (nx > noseMaxX) noseMaxX = nx;
            if (ny < noseMinY) noseMinY = ny;
            if (ny > noseMaxY) noseMaxY = ny;
        }
        if (noseComplete) {
            // Unlike the face center, the nose center is the middle of its box; the 2 px floor
            // keeps the half sizes positive.
            out.noseHalfW = Math.max(2f, (noseMaxX - noseMinX) * 0.5f);
            out.noseHalfH = Math.max(2f, (noseMaxY - noseMinY) * 0.5f);
            out.noseCX = (noseMinX + noseMaxX) * 0.5f;
            out.noseCY = (noseMinY + noseMaxY) * 0.5f;
        }

        // Face-oval silhouette as a full point ring in source-pixel units.
        out.ovalX = ringCoords(lm, FACE_OVAL, srcW, true);
        out.ovalY = ringCoords(lm, FACE_OVAL, srcH, false);
    }

    /**
     * Write a single eye's center + bbox to {@code out}. If the iris
     * landmark ({@code irisIndex}) is available we use it as the center,
     * otherwise the mean of the contour.
     */
    private static void fillEye(LuxGramFaceEngine.MeshResult out,
                                List<NormalizedLandmark> lm,
                                int[] eyeRing, int irisIndex, boolean left,
                                float srcW, float srcH) {
        // Out-of-range contour landmarks are skipped.
        float sx = 0f, sy = 0f, ex0 = Float.MAX_VALUE, ey0 = Float.MAX_VALUE;
        float ex1 = -Float.MAX_VALUE, ey1 = -Float.MAX_VALUE;
        int valid = 0;
        for (int mi : eyeRing) {
            if (mi >= lm.size()) {
                continue;
            }
            float px = lm.get(mi).x() * srcW;
            float py = lm.get(mi).y() * srcH;
            sx += px; sy += py; valid++;
            if (px < ex0) ex0 = px;
            if (px > ex1) ex1 = px;
            if (py < ey0) ey0 = py;
            if (py > ey1) ey1 = py;
        }
        // With no contour point in range the method returns without writing, so that eye's fields
        // keep their earlier values.
        if (valid == 0) return;
        float meanX = sx / valid;
        float meanY = sy / valid;
        float cx = meanX, cy = meanY;
        // The iris landmark replaces the contour mean whenever the list is long enough, but the
        // box and half sizes still come from the contour.
        if (irisIndex < lm.size()) {
            cx = lm.get(irisIndex).x() * srcW;
            cy = lm.get(irisIndex).y() * srcH;
        }
        // 1.5 px floor so a closed eye, whose ring collapses vertically, still has a non-zero half
        // height.
        float hw = Math.max(1.5f, (ex1 - ex0) * 0.5f);
        float hh = Math.max(1.5f, (ey1 - ey0) * 0.5f);

        // Lower-contour mean Y = the lid line.
        float midY = (ey0 + ey1) * 0.5f;
        float lowerY = 0f;
        int lowerCount = 0;
        for (int mi : eyeRing) {
            if (mi >= lm.size()) continue;
            float py = lm.get(mi).y() * srcH;
            if (py > midY) { lowerY += py; lowerCount++; }
        }
        if (lowerCount > 0) lowerY = lowerY / lowerCount;
        if (left) {
            out.leftEyeX = cx;
            out.leftEyeY = cy;
            out.leftEyeHalfW = hw;
            out.leftEyeHalfH = hh;
            // Falls back to center plus half height when no point lies strictly below the midline,
            // which happens when every y equals midY.
            out.leftEyeLowerY = lowerCount > 0 ? lowerY : cy + hh;
        } else {
            out.rightEyeX = cx;
            out.rightEyeY = cy;
            out.rightEyeHalfW = hw;
            out.rightEyeHalfH = hh;
            out.rightEyeLowerY = lowerCount > 0 ? lowerY : cy + hh;
        }
    }

    /**
     * Gather mesh points from {@code ring} into flat X-only or Y-only
     * float[] at {@code scale} px/unit. Returns null if any index
     * falls outside the landmark array.
     */
    private static float[] ringCoords(List<NormalizedLandmark> lm, int[] ring,
                                      float scale, boolean xAxis) {
        // One entry per ring vertex in ring order, so X and Y arrays built from the same ring pair
        // up by index.
        float[] out = new float[ring.length];
        for (int i = 0; i < ring.length; i++) {
            int mi = ring[i];
            if (mi >= lm.size()) return null;
            NormalizedLandmark p = lm.get(mi);
            out[i] = xAxis ? p.x() * scale : p.y() * scale;
        }
        return out;
    }

    /**
     * Read the face bbox, nose tip, mouth centre and eye centres for one
     * detection. {@code faceOut} receives {cx, cy, halfW, halfH} in
     * MediaPipe's normalized 0-1 coordinates.
     */
    private static void readFace(List<NormalizedLandmark> lm,
                                 float[] faceOut, float[] noseOut,
                                 float[] mouthOut,
                                 float[] eyeLOut, float[] eyeROut) {
        // Marks the face as missing with center -1; track filters short meshes before calling, so
        // this branch only guards other callers.
        if (lm == null || lm.size() < MIN_MESH_POINTS) {
            faceOut[0] = faceOut[1] = -1f;
            return;
        }

        // --- Face bbox from silhouette ring. ------------------------
        float sx = 0f, sy = 0f;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // No bounds check is needed here because every FACE_OVAL index is below MIN_MESH_POINTS,
        // which the guard above checks.
        for (int mi : FACE_OVAL) {
            NormalizedLandmark p = lm.get(mi);
            sx += p.x(); sy += p.y();
            if (p.x() < minX) minX = p.x();
            if (p.x() > maxX) maxX = p.x();
            if (p.y() < minY) minY = p.y();
            if (p.y() > maxY) maxY = p.y();
        }
        float cx = sx / FACE_OVAL.length;
        float cy = sy / FACE_OVAL.length;
        // 0.02 floor keeps the half sizes positive, because readOrganRects scales them for its
        // fallbacks.
        float hw = Math.max(0.02f, (maxX - minX) * 0.5f);
        float hh = Math.max(0.02f, (maxY - minY) * 0.5f);
        faceOut[0] = cx;
        faceOut[1] = cy;
        faceOut[2] = hw;
        faceOut[3] = hh;

        // --- Nose tip = lowest NOSE_BRIDGE landmark. ----------------
        // In MediaPipe's normalized coords, y grows downward, so the
        // lowest point in-frame is the highest y value.
        float bestNoseY = -Float.MAX_VALUE;
        // Starting value just below the face center, used only if no bridge index is in range.
        float noseX = cx, noseY = cy + hh * 0.08f;
        for (int mi : NOSE_BRIDGE) {
            if (mi >= lm.size()) continue;
            NormalizedLandmark p = lm.get(mi);
            if (p.y() > bestNoseY) {
                bestNoseY = p.y();
                noseX = p.x();
                noseY = p.y();
            }
        }
        noseOut[0] = noseX;
        noseOut[1] = noseY;

        // --- Mouth center = mean of outer contour (LIPS_OUTER). ----
        float mx = 0f, my = 0f; int mcount = 0;
        for (int mi : LIPS_OUTER_RING) {
            if (mi >= lm.size()) continue;
            NormalizedLandmark p = lm.get(mi);
            mx += p.x(); my += p.y(); mcount++;
        }
        // Mean of the outer lip vertices; if none is in range, the mouth is placed half a face
        // height below the center.
        if (mcount > 0) {
            mouthOut[0] = mx / mcount;
            mouthOut[1] = my / mcount;
        } else {
            mouthOut[0] = cx;
            mouthOut[1] = cy + hh * 0.5f;
        }

        // --- Eye centers. Iris landmark preferred, fallback to mean. -
        readEye(lm, LEFT_EYE_RING,  IRIS_L_CENTER, eyeLOut);
        readEye(lm, RIGHT_EYE_RING, IRIS_R_CENTER, eyeROut);
    }

    /**
     * Read the organ rectangles: min/max across a ring of mesh indices
     * gives an axis-aligned bbox as {cx, cy, halfW, halfH}. The nose and
     * mouth rects fall back to a fraction of {@code faceRect} when their
     * ring produced no usable bbox.
     */
    private static void readOrganRects(List<NormalizedLandmark> lm,
                                       float[] noseRect, float[] mouthRect,
                                       float[] eyeLRect, float[] eyeRRect,
                                       float[] faceRect) {
        // Each ringRect call fully overwrites its output, so scratch rows hold no data from
        // earlier detections.
        ringRect(lm, NOSE_RING,       noseRect);
        ringRect(lm, LIPS_OUTER_RING, mouthRect);
        ringRect(lm, LEFT_EYE_RING,   eyeLRect);
        ringRect(lm, RIGHT_EYE_RING,  eyeRRect);
        // ringRect floors a measured half width at 0.002 and writes 0 on failure, so this catches
        // both a failed ring and a ring collapsed in x. Example: face (0.5, 0.5, 0.2, 0.25) gives
        // a fallback nose rect of (0.5, 0.53, 0.06, 0.075).
        if (noseRect[2] < 0.004f && !Float.isNaN(faceRect[0])) {
            noseRect[0] = faceRect[0];
            noseRect[1] = faceRect[1] + faceRect[3] * 0.12f;
            noseRect[2] = faceRect[2] * 0.30f;
            noseRect[3] = faceRect[3] * 0.30f;
        }
        // Mouth fallback: same x as the face, half a face height lower, 42 percent of its half
        // width and 16 percent of its half height.
        if (mouthRect[2] < 0.004f && !Float.isNaN(faceRect[0])) {
            mouthRect[0] = faceRect[0];
            mouthRect[1] = faceRect[1] + faceRect[3] * 0.50f;
            mouthRect[2] = faceRect[2] * 0.42f;
            mouthRect[3] = faceRect[3] * 0.16f;
        }
    }

    private static void ringRect(List<NormalizedLandmark> lm, int[] ring, float[] out) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        int n = 0;
        for (int mi : ring) {
            // A single missing index voids the whole ring, so a partial ring never produces a
            // smaller box.
            if (mi >= lm.size()) { n = 0; break; }
            NormalizedLandmark p = lm.get(mi);
            if (p.x() < minX) minX = p.x();
            if (p.x() > maxX) maxX = p.x();
            if (p.y() < minY) minY = p.y();
            if (p.y() > maxY) maxY = p.y();
            n++;
        }
        // Fewer than three points, including a voided ring, writes an all-zero rectangle, which
        // readOrganRects treats as unusable for the nose and mouth; eye rectangles stay zero.
        if (n < 3) { out[0] = out[1] = out[2] = out[3] = 0f; return; }
        out[0] = (minX + maxX) * 0.5f;
        out[1] = (minY + maxY) * 0.5f;
        // Small floor so a ring collapsed on one axis still has extent.
        out[2] = Math.max(0.002f, (maxX - minX) * 0.5f);
        out[3] = Math.max(0.002f, (maxY - minY) * 0.5f);
    }

    private static void readEye(List<NormalizedLandmark> lm, int[] eyeRing,
                                int irisIndex, float[] out) {
        // Normalized-space version of fillEye's center step with no box or lid line; the center is
        // NaN only when no contour index is in range.
        float sx = 0f, sy = 0f; int n = 0;
        for (int mi : eyeRing) {
            if (mi >= lm.size()) continue;
            NormalizedLandmark p = lm.get(mi);
            sx += p.x(); sy += p.y(); n++;
        }
        if (n == 0) {
            out[0] = Float.NaN; out[1] = Float.NaN; return;
        }
        float cx = sx / n, cy = sy / n;
        // The iris point overrides the contour mean whenever the list reaches that index, matching
        // fillEye.
        if (irisIndex < lm.size()) {
            NormalizedLandmark iris = lm.get(irisIndex);
            cx = iris.x();
            cy = iris.y();
        }
        out[0] = cx;
        out[1] = cy;
    }

    /**
     * Exponential smoothing toward {@code src[srcOffset..srcOffset+n]}
     * with a velocity-aware alpha: small jitter is damped, larger
     * motion converges faster.
     */
    private static void smoothInto(float[] dst, int dstOffset,
                                   float[] src, int srcOffset, int n) {
        // Speed is measured on the first two values (the center).
        float dx = src[srcOffset + 0] - dst[dstOffset + 0];
        float dy = src[srcOffset + 1] - dst[dstOffset + 1];
        // Speed is in normalized units per frame, computed on the first two values; for the 2-wide
        // arrays those two values are the whole point.
        float speed = (float) Math.sqrt(dx * dx + dy * dy);
        // Alpha runs from 0.35 when still up to 0.90 once speed reaches about 0.039. Example:
        // speed 0.01 gives 0.35 + 0.14 = 0.49, so the slot moves about half way to the new value.
        float alpha = 0.35f + Math.min(0.55f, speed * 14f);

        // The same alpha applies to the half sizes, so a rectangle's extent follows the speed of
        // its center.
        for (int i = 0; i < n; i++) {
            float d = src[srcOffset + i];
            // Standard exponential blend; alpha is at most 0.9, so the slot never lands exactly on
            // the new value in one step unless it was already there.
            dst[dstOffset + i] = dst[dstOffset + i] + alpha * (d - dst[dstOffset + i]);
        }
    }

    /**
     * Offsets are slot indices, scaled here to 4 floats for the face and 2 for the points. The
     * rectangle slots are not handled here and are copied separately by the caller.
     */
    private static void copyFace(float[] fDst, int fOff, float[] fSrc,
                                 float[] nDst, int nOff, float[] nSrc,
                                 float[] mDst, int mOff, float[] mSrc,
                                 float[] eLDst, int eLOff, float[] eLSrc,
                                 float[] eRDst, int eROff, float[] eRSrc) {
        System.arraycopy(fSrc, 0, fDst, fOff * 4, 4);
        System.arraycopy(nSrc, 0, nDst, nOff * 2, 2);
        System.arraycopy(mSrc, 0, mDst, mOff * 2, 2);
        System.arraycopy(eLSrc, 0, eLDst, eLOff * 2, 2);
        System.arraycopy(eRSrc, 0, eRDst, eROff * 2, 2);
    }
}
