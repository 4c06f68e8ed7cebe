/*
 * Stand-in for ML Kit's subject segmenter options (the stand-in always gives subject bitmaps).
 */
package com.google.mlkit.vision.segmentation.subject;

/**
 * Both builders ignore their settings; the built options carry nothing.
 */
public class SubjectSegmenterOptions {

    public static class Builder {
        public Builder enableMultipleSubjects(SubjectResultOptions options) {
            return this;
        }

        public SubjectSegmenterOptions build() {
            return new SubjectSegmenterOptions();
        }
    }

    public static class SubjectResultOptions {
        public static class Builder {
            public Builder enableSubjectBitmap() {
                return this;
            }

            public SubjectResultOptions build() {
                return new SubjectResultOptions();
            }
        }
    }
}
