/*
 * Stand-in for ML Kit's SubjectSegmentationResult.
 */
package com.google.mlkit.vision.segmentation.subject;

import java.util.List;

/**
 * No foreground mask or bitmap here.
 */
public class SubjectSegmentationResult {

    private final List<Subject> subjects;

    SubjectSegmentationResult(List<Subject> subjects) {
        this.subjects = subjects;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }
}
