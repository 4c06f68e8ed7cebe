/*
 * Stand-in for GMS Vision's Face: position (top left), size and landmarks set from the two eyes
 * (nose and mouth below their midpoint, as far down as the eyes are apart).
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Face {

    private final Rect box;
    private final List<Landmark> landmarks = new ArrayList<>();

    Face(Rect box, PointF leftEye, PointF rightEye) {
        this.box = box;
        float mx = (leftEye.x + rightEye.x) / 2, my = (leftEye.y + rightEye.y) / 2, d = rightEye.x - leftEye.x;
        landmarks.add(new Landmark(leftEye, Landmark.LEFT_EYE));
        landmarks.add(new Landmark(rightEye, Landmark.RIGHT_EYE));
        landmarks.add(new Landmark(new PointF(mx, my + d * 0.6f), Landmark.NOSE_BASE));
        landmarks.add(new Landmark(new PointF(mx - d * 0.4f, my + d * 1.05f), Landmark.LEFT_MOUTH));
        landmarks.add(new Landmark(new PointF(mx + d * 0.4f, my + d * 1.05f), Landmark.RIGHT_MOUTH));
        landmarks.add(new Landmark(new PointF(mx, my + d * 1.2f), Landmark.BOTTOM_MOUTH));
    }

    public float getWidth() {
        return box.width();
    }

    public float getHeight() {
        return box.height();
    }

    public PointF getPosition() {
        return new PointF(box.left, box.top);
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
