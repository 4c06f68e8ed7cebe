/*
 * Turns a bitmap into face geometry through three blocking ML Kit paths. detectBlocking maps
 * landmark detection into FaceResult boxes, eye, nose and mouth points and probabilities.
 * meshDetectBlocking runs face mesh and fills each MeshResult through fillRing, fillLips, fillOval
 * and fillNose. personMaskBlocking composites segmented subject bitmaps into one alpha mask. The
 * landmark and mesh detectors are shared, lazily built clients, each guarded by its own lock;
 * release and releaseMesh close them and clear the field so the next call builds a fresh one.
 * Every path catches Throwable, logs it and returns an empty list or null instead of throwing.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshDetection;
import com.google.mlkit.vision.facemesh.FaceMeshDetector;
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions;
import com.google.mlkit.vision.facemesh.FaceMeshPoint;
import com.google.mlkit.vision.segmentation.subject.Subject;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Face geometry via ML Kit face detection (landmarks + classification),
 * face mesh and subject segmentation. All detection calls block the
 * calling thread.
 */
public class LuxGramFaceEngine {

    /**
     * Only detectBlocking writes these. Rotation 0 is passed to ML Kit, so every coordinate is in
     * the input bitmap's own pixel frame, and halfW and halfH are never below 4.
     */
    public static final class FaceResult {
        /** Face box, pixels of the passed bitmap. */
        public float cx, cy, halfW, halfH;
        /** NaN-safe landmark positions (pixels); NaN => not detected. */
        public float noseX = Float.NaN, noseY = Float.NaN;
        /**
         * Midpoint of MOUTH_LEFT and MOUTH_RIGHT, or the MOUTH_BOTTOM point when a corner is
         * missing; stays NaN when all three are missing.
         */
        public float mouthX = Float.NaN, mouthY = Float.NaN;     // mouth center
        public float leftEyeX = Float.NaN, leftEyeY = Float.NaN;
        public float rightEyeX = Float.NaN, rightEyeY = Float.NaN;
        /** smile+eye probabilities as reported by the model (−1 if missing). */
        public float smiling = -1f, leftEyeOpen = -1f, rightEyeOpen = -1f;
    }

    /**
     * Volatile so that the unlocked read in detector() sees a fully built client. It is written
     * only under faceLock, by detector() and release().
     */
    private static volatile FaceDetector faceDetector;
    private static final Object faceLock = new Object();

    /**
     * Double-checked locking: the unlocked check skips the lock once a client exists, and the
     * second check inside faceLock stops two threads from each building one.
     */
    private static FaceDetector detector() {
        // Lazily created and shared; closed by release().
        if (faceDetector == null) {
            synchronized (faceLock) {
                if (faceDetector == null) {
                    // Landmarks and classification are switched on because detectBlocking reads
                    // eye, nose and mouth landmarks and the smile and eye-open probabilities.
                    // Contours stay off because nothing here reads them.
                    FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                            .setMinFaceSize(0.07f)
                            .build();
                    faceDetector = FaceDetection.getClient(options);
                }
            }
        }
        return faceDetector;
    }

    /** Blocking detection on the CALLING thread – call only from a worker
     *  thread. Returns an empty list on failure or when nothing was found. */
    public static ArrayList<FaceResult> detectBlocking(Bitmap bitmap, long timeoutMs) {
        ArrayList<FaceResult> out = new ArrayList<>();
        // A recycled bitmap or one with no config is not handed to ML Kit; the caller just gets
        // the empty list.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getConfig() == null) {
            return out;
        }
        try {
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            // Blocks for up to timeoutMs. A timeout, interruption or task failure throws here and
            // goes to the catch below, so the caller receives the empty list.
            List<Face> faces = Tasks.await(detector().process(image), timeoutMs, TimeUnit.MILLISECONDS);
            if (faces == null) {
                return out;
            }
            for (Face face : faces) {
                if (face == null) {
                    continue;
                }
                Rect bounds = face.getBoundingBox();
                // Boxes under 24 px on either side are dropped, e.g. a 30×20 box is skipped.
                if (bounds == null || bounds.width() < 24 || bounds.height() < 24) {
                    continue;
                }
                FaceResult r = new FaceResult();
                r.cx = bounds.exactCenterX();
                r.cy = bounds.exactCenterY();
                // The 24 px filter above already makes width*0.5 at least 12, so the 4 px floor
                // only acts if that filter is lowered.
                r.halfW = Math.max(4f, bounds.width() * 0.5f);
                r.halfH = Math.max(4f, bounds.height() * 0.5f);
                // The flags pick the destination: nose=true writes the nose fields, otherwise left
                // chooses the left or right eye. A missing landmark leaves the NaN defaults.
                attach(r, face, FaceLandmark.NOSE_BASE, true, false);
                attach(r, face, FaceLandmark.LEFT_EYE, false, true);
                attach(r, face, FaceLandmark.RIGHT_EYE, false, false);
                // Midpoint of the mouth corners (if both available), else the lower lip point.
                PointF lowerLip = landmarkPos(face, FaceLandmark.MOUTH_BOTTOM);
                PointF leftMouth = landmarkPos(face, FaceLandmark.MOUTH_LEFT);
                PointF rightMouth = landmarkPos(face, FaceLandmark.MOUTH_RIGHT);
                // Example: corners at (100,200) and (140,210) give a mouth point of (120,205).
                if (leftMouth != null && rightMouth != null) {
                    r.mouthX = (leftMouth.x + rightMouth.x) * 0.5f;
                    r.mouthY = (leftMouth.y + rightMouth.y) * 0.5f;
                } else if (lowerLip != null) {
                    r.mouthX = lowerLip.x;
                    r.mouthY = lowerLip.y;
                }
                // The probabilities come back as boxed Floats that are null when not computed, so
                // only a non-null value replaces the -1 default.
                Float smiling = face.getSmilingProbability();
                if (smiling != null) {
                    r.smiling = smiling;
                }
                Float lo = face.getLeftEyeOpenProbability();
                if (lo != null) {
                    r.leftEyeOpen = lo;
                }
                Float ro = face.getRightEyeOpenProbability();
                if (ro != null) {
                    r.rightEyeOpen = ro;
                }
                out.add(r);
            }
        } catch (Throwable e) {
            // An error partway through the loop is logged, and faces already added are still
            // returned.
            FileLog.e(e);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // ML Kit Face Mesh: eye, lip, oval and nose geometry per detected face.
    // ------------------------------------------------------------------

    /** Mesh-derived geometry (pixels of the frame). */
    public static final class MeshResult {
        /** Face box. */
        public float cx, cy, halfW, halfH;
        /**
         * Set by fillNose to the NOSE_BRIDGE point lowest on the frame.
         */
        public float noseX = Float.NaN, noseY = Float.NaN;
        public float leftEyeX = Float.NaN, leftEyeY = Float.NaN, rightEyeX = Float.NaN, rightEyeY = Float.NaN;
        /**
         * Half width and half height of each eye contour's bounding box, floored at 1.5 px by
         * fillRing.
         */
        public float leftEyeHalfW = Float.NaN, leftEyeHalfH = Float.NaN, rightEyeHalfW = Float.NaN, rightEyeHalfH = Float.NaN;
        /**
         * Mean Y of the eye contour points lying below the contour's vertical middle. When no
         * point is below it, center Y plus half height is used.
         */
        public float leftEyeLowerY = Float.NaN, rightEyeLowerY = Float.NaN;
        public float noseCX = Float.NaN, noseCY = Float.NaN, noseHalfW = Float.NaN, noseHalfH = Float.NaN;
        /** Closed lip polygon arrays (outer + inner), null if missing. */
        public float[] lipOuterX, lipOuterY, lipInnerX, lipInnerY;
        /** Outer face-oval polygon; null if missing. */
        public float[] ovalX, ovalY;
        /**
         * Number of mesh points. A face with fewer than 100 is dropped before any contour is read.
         */
        public int pointCount;
    }

    /**
     * Same publication pattern as faceDetector, guarded by meshLock and cleared by releaseMesh().
     */
    private static volatile FaceMeshDetector meshDetector;
    private static final Object meshLock = new Object();

    /**
     * Double-checked locking as in detector(), so concurrent first callers share one mesh client.
     */
    private static FaceMeshDetector meshDetector() {
        if (meshDetector == null) {
            synchronized (meshLock) {
                if (meshDetector == null) {
                    FaceMeshDetectorOptions options = new FaceMeshDetectorOptions.Builder()
                        // full face mesh use case
                        .setUseCase(1)
                            .build();
                    meshDetector = FaceMeshDetection.getClient(options);
                }
            }
        }
        return meshDetector;
    }

    /** Blocking face-mesh detection on the calling (worker) thread. */
    public static ArrayList<MeshResult> meshDetectBlocking(Bitmap bitmap, long timeoutMs) {
        ArrayList<MeshResult> out = new ArrayList<>();
        if (bitmap == null || bitmap.isRecycled() || bitmap.getConfig() == null) {
            return out;
        }
        try {
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            // Same timeout and failure behaviour as in detectBlocking: any exception here yields
            // the empty list.
            List<FaceMesh> meshes = Tasks.await(meshDetector().process(image), timeoutMs, TimeUnit.MILLISECONDS);
            if (meshes == null) {
                return out;
            }
            for (FaceMesh mesh : meshes) {
                if (mesh == null) {
                    continue;
                }
                MeshResult r = new MeshResult();
                // The per-face try keeps one bad mesh from discarding the rest. A continue inside
                // it moves on to the next face.
                try {
                    Rect bounds = mesh.getBoundingBox();
                    // The mesh path uses a 28 px minimum, stricter than the 24 px in
                    // detectBlocking.
                    if (bounds == null || bounds.width() < 28 || bounds.height() < 28) {
                        continue;
                    }
                    r.cx = bounds.exactCenterX();
                    r.cy = bounds.exactCenterY();
                    r.halfW = Math.max(4f, bounds.width() * 0.5f);
                    r.halfH = Math.max(4f, bounds.height() * 0.5f);
                    List<FaceMeshPoint> points = mesh.getAllPoints();
                    r.pointCount = points == null ? 0 : points.size();
                    if (r.pointCount < 100) {
                        continue;
                    }
                    // Each fill helper catches its own errors and leaves its fields NaN or null,
                    // so a later helper still runs after an earlier one fails.
                    fillRing(r, mesh, FaceMesh.LEFT_EYE, true);
                    fillRing(r, mesh, FaceMesh.RIGHT_EYE, false);
                    fillLips(r, mesh);
                    fillOval(r, mesh);
                    fillNose(r, mesh);

                    // A face is kept when both eye centers exist or the outer lip polygon has at
                    // least 6 points. For example, missing eyes with 20 lip points still keep it.
                    boolean hasEyes = !Float.isNaN(r.leftEyeX) && !Float.isNaN(r.rightEyeX);
                    boolean hasLips = r.lipOuterX != null && r.lipOuterX.length >= 6;
                    if (!(hasEyes || hasLips)) {
                        continue;
                    }
                    out.add(r);
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return out;
    }

    /**
     * Reduces one eye contour to its point mean, its bounding-box half extents and a lower-lid Y.
     * The flag selects whether the left or right fields are written.
     */
    private static void fillRing(MeshResult r, FaceMesh mesh, int contourType, boolean left) {
        try {
            List<FaceMeshPoint> points = mesh.getPoints(contourType);
            if (points == null || points.isEmpty()) {
                return;
            }
            // The min and max start at opposite extremes so that the first valid point sets both.
            float cx = 0f, cy = 0f, minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < points.size(); i++) {
                FaceMeshPoint point = points.get(i);
                if (point == null || point.getPosition() == null) {
                    continue;
                }
                float x = point.getPosition().getX();
                float y = point.getPosition().getY();
                cx += x;
                cy += y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            int count = points.size();
            if (count == 0) {
                return;
            }
            // The box middle is used, not the mean. For a Y range of 100..110, center is 105, and
            // only points with Y > 105 feed the lower-lid average.
            float centerY = (minY + maxY) * 0.5f;
            // Mean Y of the ring points below the vertical center (lower lid).
            float lowerY = 0f;
            int lowerCount = 0;
            for (int i = 0; i < points.size(); i++) {
                FaceMeshPoint point = points.get(i);
                if (point != null && point.getPosition() != null && point.getPosition().getY() > centerY) {
                    lowerY += point.getPosition().getY();
                    lowerCount++;
                }
            }
            float meshCX = cx / count;
            float meshCY = cy / count;
            // Example: x from 50 to 70 gives a half width of 10. A degenerate range gives the 1.5
            // floor.
            float eyeW = Math.max(1.5f, (maxX - minX) * 0.5f);
            float eyeH = Math.max(1.5f, (maxY - minY) * 0.5f);
            if (left) {
                r.leftEyeX = meshCX;
                r.leftEyeY = meshCY;
                r.leftEyeHalfW = eyeW;
                r.leftEyeHalfH = eyeH;
                r.leftEyeLowerY = lowerCount > 0 ? lowerY / lowerCount : meshCY + eyeH;
            } else {
                r.rightEyeX = meshCX;
                r.rightEyeY = meshCY;
                r.rightEyeHalfW = eyeW;
                r.rightEyeHalfH = eyeH;
                r.rightEyeLowerY = lowerCount > 0 ? lowerY / lowerCount : meshCY + eyeH;
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * The outer polygon comes from UPPER_LIP_TOP and LOWER_LIP_BOTTOM, the inner one from
     * UPPER_LIP_BOTTOM and LOWER_LIP_TOP. If a contour is missing, that polygon's arrays are null.
     */
    private static void fillLips(MeshResult r, FaceMesh mesh) {
        try {
            List<FaceMeshPoint> top = mesh.getPoints(FaceMesh.UPPER_LIP_TOP);
            List<FaceMeshPoint> bottom = mesh.getPoints(FaceMesh.LOWER_LIP_BOTTOM);
            List<FaceMeshPoint> innerTop = mesh.getPoints(FaceMesh.UPPER_LIP_BOTTOM);
            List<FaceMeshPoint> innerBottom = mesh.getPoints(FaceMesh.LOWER_LIP_TOP);

            // X and Y are built from the same lists in the same order, so index i of lipOuterX
            // pairs with index i of lipOuterY.
            r.lipOuterX = joinReversed(top, bottom);
            r.lipOuterY = joinReversedY(top, bottom);
            r.lipInnerX = joinReversed(innerTop, innerBottom);
            r.lipInnerY = joinReversedY(innerTop, innerBottom);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /** Closed polygon: top contour, then bottom contour reversed. */
    private static float[] joinReversed(List<FaceMeshPoint> top, List<FaceMeshPoint> bottom) {
        if (top == null || top.isEmpty() || bottom == null || bottom.isEmpty()) {
            return null;
        }
        // The length is the sum of both contours. With top a,b,c and bottom d,e,f, the order is
        // a,b,c,f,e,d.
        float[] out = new float[top.size() + bottom.size()];
        int k = 0;
        for (int i = 0; i < top.size(); i++) {
            out[k++] = top.get(i).getPosition().getX();
        }
        for (int i = bottom.size() - 1; i >= 0; i--) {
            out[k++] = bottom.get(i).getPosition().getX();
        }
        return out;
    }

    /** Same shape as joinReversed(), for the vertical coordinate. */
    private static float[] joinReversedY(List<FaceMeshPoint> top, List<FaceMeshPoint> bottom) {
        if (top == null || top.isEmpty() || bottom == null || bottom.isEmpty()) {
            return null;
        }
        // Must keep exactly the order used by joinReversed, or the X and Y arrays stop pairing up.
        float[] out = new float[top.size() + bottom.size()];
        int k = 0;
        for (int i = 0; i < top.size(); i++) {
            out[k++] = top.get(i).getPosition().getY();
        }
        for (int i = bottom.size() - 1; i >= 0; i--) {
            out[k++] = bottom.get(i).getPosition().getY();
        }
        return out;
    }
    private static void fillOval(MeshResult r, FaceMesh mesh) {
        try {
            List<FaceMeshPoint> oval = mesh.getPoints(FaceMesh.FACE_OVAL);
            // With fewer than 8 points, ovalX and ovalY stay null.
            if (oval != null && oval.size() >= 8) {
                r.ovalX = new float[oval.size()];
                r.ovalY = new float[oval.size()];
                for (int i = 0; i < oval.size(); i++) {
                    r.ovalX[i] = oval.get(i).getPosition().getX();
                    r.ovalY[i] = oval.get(i).getPosition().getY();
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /** Nose tip: the NOSE_BRIDGE contour point with the greatest Y (lowest on
     *  the frame). */
    private static void fillNose(MeshResult r, FaceMesh mesh) {
        try {
            List<FaceMeshPoint> bridge = mesh.getPoints(FaceMesh.NOSE_BRIDGE);
            if (bridge == null || bridge.isEmpty()) {
                return;
            }
            // Because the comparison is strict, a tie keeps the earlier point.
            float bestY = -Float.MAX_VALUE;
            float bestX = Float.NaN;
            for (int i = 0; i < bridge.size(); i++) {
                FaceMeshPoint point = bridge.get(i);
                if (point == null || point.getPosition() == null) {
                    continue;
                }
                if (point.getPosition().getY() > bestY) {
                    bestY = point.getPosition().getY();
                    bestX = point.getPosition().getX();
                }
            }
            r.noseX = bestX;
            r.noseY = bestY;
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Closes the shared mesh client and clears it under meshLock, so the next meshDetectBlocking
     * builds a new one. Errors from close are ignored.
     */
    public static void releaseMesh() {
        synchronized (meshLock) {
            if (meshDetector != null) {
                try {
                    meshDetector.close();
                } catch (Throwable ignored) {
                }
                meshDetector = null;
            }
        }
    }

    /**
     * Returns null when the detector did not report that landmark.
     */
    private static PointF landmarkPos(Face face, int type) {
        FaceLandmark lm = face.getLandmark(type);
        return lm == null ? null : lm.getPosition();
    }

    private static void attach(FaceResult r, Face face, int type, boolean nose, boolean left) {
        PointF p = landmarkPos(face, type);
        if (p == null) {
            return;
        }
        if (nose) {
            r.noseX = p.x;
            r.noseY = p.y;
        } else if (left) {
            r.leftEyeX = p.x;
            r.leftEyeY = p.y;
        } else {
            r.rightEyeX = p.x;
            r.rightEyeY = p.y;
        }
    }

    /**
     * Person silhouette (ML Kit subject segmentation). Returns an
     * ALPHA_8 mask of the input-frame size, or null when segmentation
     * fails or finds nothing. Blocking – calling thread must be a worker.
     */
    public static Bitmap personMaskBlocking(Bitmap source, long timeoutMs) {
        if (source == null || source.isRecycled() || source.getConfig() == null) {
            return null;
        }
        Bitmap mask = null;
        SubjectSegmenter segmenter = null;
        try {
            // With multiple subjects and subject bitmaps enabled, each subject comes with its own
            // mask bitmap and start offset. The loop below places these onto one full-frame
            // canvas.
            SubjectSegmenterOptions options = new SubjectSegmenterOptions.Builder()
                    .enableMultipleSubjects(new SubjectSegmenterOptions.SubjectResultOptions.Builder()
                            .enableSubjectBitmap()
                            .build())
                    .build();
            segmenter = SubjectSegmentation.getClient(options);
            SubjectSegmentationResult result = Tasks.await(
                    segmenter.process(InputImage.fromBitmap(source, 0)), timeoutMs, TimeUnit.MILLISECONDS);
            if (result == null || result.getSubjects().isEmpty()) {
                return null;
            }
            // ALPHA_8 at the source size, so each subject mask drawn at its start offset lands in
            // frame coordinates. Pixels outside every subject stay 0.
            mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(mask);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            boolean drew = false;
            for (int i = 0; i < result.getSubjects().size(); i++) {
                Subject subject = result.getSubjects().get(i);
                if (subject == null || subject.getBitmap() == null) {
                    continue;
                }
                canvas.drawBitmap(subject.getBitmap(), subject.getStartX(), subject.getStartY(), paint);
                drew = true;
            }
            // A mask onto which no subject was drawn is reported as no result.
            if (!drew) {
                return null;
            }
            return mask;
        } catch (Throwable e) {
            FileLog.e(e);
            // A partly drawn mask is recycled on failure, so the caller never receives it.
            if (mask != null && !mask.isRecycled()) {
                mask.recycle();
            }
            return null;
        } finally {
            if (segmenter != null) {
                try {
                    segmenter.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Closes the shared landmark client and clears it under faceLock; the next detectBlocking call
     * builds a new one.
     */
    public static void release() {
        synchronized (faceLock) {
            if (faceDetector != null) {
                try {
                    faceDetector.close();
                } catch (Throwable ignored) {
                }
                faceDetector = null;
            }
        }
    }
}
