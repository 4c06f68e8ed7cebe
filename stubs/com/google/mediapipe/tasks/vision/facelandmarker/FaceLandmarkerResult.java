/*
 * Stand-in for MediaPipe's FaceLandmarkerResult: the landmarks of each face found.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

public class FaceLandmarkerResult {

    private final List<List<NormalizedLandmark>> faces;

    FaceLandmarkerResult(List<List<NormalizedLandmark>> faces) {
        this.faces = faces;
    }

    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faces;
    }
}
