/*
 * Stand-in for ML Kit's FaceMeshPoint.
 */
package com.google.mlkit.vision.facemesh;

import com.google.mlkit.vision.common.PointF3D;

/**
 * No point index or depth here.
 */
public class FaceMeshPoint {

    private final PointF3D position;

    FaceMeshPoint(float x, float y) {
        position = new PointF3D(x, y);
    }

    public PointF3D getPosition() {
        return position;
    }
}
