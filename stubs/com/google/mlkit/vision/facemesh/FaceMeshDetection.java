/*
 * Stand-in for ML Kit's FaceMeshDetection entry point.
 */
package com.google.mlkit.vision.facemesh;

public final class FaceMeshDetection {

    public static FaceMeshDetector getClient(FaceMeshDetectorOptions options) {
        return new FaceMeshDetector();
    }
}
