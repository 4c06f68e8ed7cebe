/*
 * Stand-in for ML Kit's FaceDetection entry point.
 */
package com.google.mlkit.vision.face;

public final class FaceDetection {

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
