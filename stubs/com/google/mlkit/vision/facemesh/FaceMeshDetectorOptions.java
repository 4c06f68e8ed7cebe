/*
 * Stand-in for ML Kit's face mesh options (the stand-in always gives the full mesh).
 */
package com.google.mlkit.vision.facemesh;

public class FaceMeshDetectorOptions {

    public static class Builder {
        public Builder setUseCase(int useCase) {
            return this;
        }

        public FaceMeshDetectorOptions build() {
            return new FaceMeshDetectorOptions();
        }
    }
}
