/*
 * Stand-in for ML Kit's SubjectSegmentation entry point.
 */
package com.google.mlkit.vision.segmentation.subject;

public final class SubjectSegmentation {

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return new SubjectSegmenter();
    }
}
