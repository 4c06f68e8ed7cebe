/*
 * Stand-in for ML Kit's subject segmenter: the subject is what stands out from the colours of the
 * image's border (Regions.subject); none when nothing does.
 */
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.Regions;

import java.util.ArrayList;
import java.util.List;

public class SubjectSegmenter {

    public Task<SubjectSegmentationResult> process(InputImage image) {
        return Task.of(() -> {
            List<Subject> subjects = new ArrayList<>();
            int[] start = new int[2];
            Bitmap bitmap = Regions.subject(image.bitmap, start);
            if (bitmap != null) {
                subjects.add(new Subject(bitmap, start[0], start[1]));
            }
            return new SubjectSegmentationResult(subjects);
        });
    }

    public void close() {
    }
}
