/*
 * Stand-in for MediaPipe's BaseOptions: the model asset a task loads.
 */
package com.google.mediapipe.tasks.core;

/**
 * Keeps only the model asset path; the delegate set is ignored.
 */
public class BaseOptions {

    public String modelAssetPath;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final BaseOptions options = new BaseOptions();

        public Builder setModelAssetPath(String path) {
            options.modelAssetPath = path;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            return this;
        }

        public BaseOptions build() {
            return options;
        }
    }
}
