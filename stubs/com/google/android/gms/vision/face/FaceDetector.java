/*
 * Stand-in for GMS Vision's face detector: the faces are the skin-toned regions of the frame
 * (Regions), keyed by their order.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.common.Regions;

/**
 * Builder settings are ignored here; every region found is returned.
 */
public class FaceDetector {

    public static final int ALL_LANDMARKS = 1;
    public static final int ACCURATE_MODE = 1;

    public boolean isOperational() {
        // Always true here, unlike GMS Vision before its detector is ready.
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        for (Rect box : Regions.faces(frame.bitmap)) {
            faces.put(faces.size(), new Face(box, Regions.eye(frame.bitmap, box, true), Regions.eye(frame.bitmap, box, false)));
        }
        return faces;
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setLandmarkType(int type) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentOnly) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
