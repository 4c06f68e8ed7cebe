/*
 * Stand-in for ML Kit's Face: the box, and landmarks set from the two eyes (nose and mouth below
 * their midpoint, as far down as the eyes are apart). Classification is not worked out here.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

public class Face {

    private final Rect box;
    private final SparseArray<FaceLandmark> landmarks = new SparseArray<>();

    Face(Rect box, PointF leftEye, PointF rightEye) {
        this.box = box;
        float mx = (leftEye.x + rightEye.x) / 2, my = (leftEye.y + rightEye.y) / 2, d = rightEye.x - leftEye.x;
        landmarks.put(FaceLandmark.LEFT_EYE, new FaceLandmark(leftEye));
        landmarks.put(FaceLandmark.RIGHT_EYE, new FaceLandmark(rightEye));
        landmarks.put(FaceLandmark.NOSE_BASE, new FaceLandmark(new PointF(mx, my + d * 0.6f)));
        landmarks.put(FaceLandmark.MOUTH_LEFT, new FaceLandmark(new PointF(mx - d * 0.4f, my + d * 1.05f)));
        landmarks.put(FaceLandmark.MOUTH_RIGHT, new FaceLandmark(new PointF(mx + d * 0.4f, my + d * 1.05f)));
        landmarks.put(FaceLandmark.MOUTH_BOTTOM, new FaceLandmark(new PointF(mx, my + d * 1.2f)));
    }

    public Rect getBoundingBox() {
        return box;
    }

    public FaceLandmark getLandmark(int type) {
        return landmarks.get(type);
    }

    public Float getSmilingProbability() {
        return null;
    }

    public Float getLeftEyeOpenProbability() {
        return null;
    }

    public Float getRightEyeOpenProbability() {
        return null;
    }
}
