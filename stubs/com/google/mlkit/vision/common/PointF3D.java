/*
 * Stand-in for ML Kit's PointF3D: a mesh point's position (depth is not worked out here).
 */
package com.google.mlkit.vision.common;

public class PointF3D {

    private final float x;
    private final float y;

    public PointF3D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
