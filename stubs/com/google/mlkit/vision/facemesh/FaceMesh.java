/*
 * Stand-in for ML Kit's FaceMesh: contours laid out from a face box and its two eyes: the oval
 * inside the box, a ring round each eye, the lips below the nose and the nose bridge.
 */
package com.google.mlkit.vision.facemesh;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class FaceMesh {

    public static final int FACE_OVAL = 1;
    public static final int LEFT_EYE = 6;
    public static final int RIGHT_EYE = 11;
    public static final int UPPER_LIP_TOP = 7;
    public static final int UPPER_LIP_BOTTOM = 8;
    public static final int LOWER_LIP_TOP = 9;
    public static final int LOWER_LIP_BOTTOM = 10;
    public static final int NOSE_BRIDGE = 12;

    private final Rect box;
    private final SparseArray<List<FaceMeshPoint>> contours = new SparseArray<>();
    private final List<FaceMeshPoint> all = new ArrayList<>();

    FaceMesh(Rect box, PointF leftEye, PointF rightEye) {
        this.box = box;
        float d = rightEye.x - leftEye.x, mx = (leftEye.x + rightEye.x) / 2, my = (leftEye.y + rightEye.y) / 2;
        arc(FACE_OVAL, box.exactCenterX(), box.exactCenterY(), box.width() / 2f, box.height() / 2f, 0, 2 * Math.PI, 36);
        arc(LEFT_EYE, leftEye.x, leftEye.y, d * 0.18f, d * 0.08f, 0, 2 * Math.PI, 16);
        arc(RIGHT_EYE, rightEye.x, rightEye.y, d * 0.18f, d * 0.08f, 0, 2 * Math.PI, 16);
        float lipY = my + d * 1.05f;
        arc(UPPER_LIP_TOP, mx, lipY, d * 0.4f, d * 0.14f, Math.PI, 2 * Math.PI, 11);
        arc(UPPER_LIP_BOTTOM, mx, lipY, d * 0.36f, d * 0.03f, Math.PI, 2 * Math.PI, 11);
        arc(LOWER_LIP_TOP, mx, lipY, d * 0.36f, d * 0.03f, Math.PI, 0, 11);
        arc(LOWER_LIP_BOTTOM, mx, lipY, d * 0.4f, d * 0.16f, Math.PI, 0, 11);
        arc(NOSE_BRIDGE, mx, my, 0, d * 0.6f, 0, Math.PI / 2, 4);
    }

    /** n points along the ellipse round (cx, cy) from angle a0 to a1 (a full turn is not closed). */
    private void arc(int contour, float cx, float cy, float rx, float ry, double a0, double a1, int n) {
        List<FaceMeshPoint> points = new ArrayList<>();
        boolean full = Math.abs(a1 - a0) >= 2 * Math.PI;
        for (int i = 0; i < n; i++) {
            double a = a0 + (a1 - a0) * i / (full ? n : n - 1);
            points.add(new FaceMeshPoint(cx + rx * (float) Math.cos(a), cy + ry * (float) Math.sin(a)));
        }
        contours.put(contour, points);
        all.addAll(points);
    }

    public Rect getBoundingBox() {
        return box;
    }

    public List<FaceMeshPoint> getAllPoints() {
        return all;
    }

    public List<FaceMeshPoint> getPoints(int contour) {
        return contours.get(contour);
    }
}
