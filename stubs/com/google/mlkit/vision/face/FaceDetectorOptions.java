/*
 * Stand-in for ML Kit's face detector options (the stand-in detector always finds landmarks).
 */
package com.google.mlkit.vision.face;

/**
 * Only minFaceSize is kept; the mode setters ignore their argument.
 */
public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    float minFaceSize = 0.1f;

    public static class Builder {
        private final FaceDetectorOptions options = new FaceDetectorOptions();

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            return this;
        }

        public Builder setContourMode(int mode) {
            return this;
        }

        public Builder setClassificationMode(int mode) {
            return this;
        }

        public Builder setMinFaceSize(float size) {
            options.minFaceSize = size;
            return this;
        }

        public FaceDetectorOptions build() {
            return options;
        }
    }
}
