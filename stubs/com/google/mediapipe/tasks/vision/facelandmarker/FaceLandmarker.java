/*
 * Stand-in for MediaPipe's FaceLandmarker. Its answers come from the model file it is built from
 * (models/face_landmarker.task in the app's assets), and no engine to run that model can be had
 * here: building one fails, with the model's absence when it is missing, so the app's fail-soft
 * path (no MediaPipe mesh) is what runs.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.IOException;

public class FaceLandmarker {

    private FaceLandmarker() {
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) throws IOException {
        context.getAssets().open(options.baseOptions.modelAssetPath).close();
        throw new IllegalStateException("no engine here to run " + options.baseOptions.modelAssetPath);
    }

    public FaceLandmarkerResult detect(MPImage image) {
        throw new IllegalStateException("not built");
    }

    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        throw new IllegalStateException("not built");
    }

    public void close() {
    }

    public static class FaceLandmarkerOptions {
        BaseOptions baseOptions;

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final FaceLandmarkerOptions options = new FaceLandmarkerOptions();

            public Builder setBaseOptions(BaseOptions baseOptions) {
                options.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode mode) {
                return this;
            }

            public Builder setNumFaces(int n) {
                return this;
            }

            public Builder setMinFaceDetectionConfidence(float v) {
                return this;
            }

            public Builder setMinFacePresenceConfidence(float v) {
                return this;
            }

            public Builder setMinTrackingConfidence(float v) {
                return this;
            }

            public Builder setOutputFaceBlendshapes(boolean v) {
                return this;
            }

            public FaceLandmarkerOptions build() {
                return options;
            }
        }
    }
}
