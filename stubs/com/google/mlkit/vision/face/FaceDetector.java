/*
 * Stand-in for ML Kit's face detector: the faces are the skin-toned regions of the image
 * (Regions), at least minFaceSize of its width, with landmarks placed from the eyes found.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.Regions;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        return Task.of(() -> {
            List<Face> faces = new ArrayList<>();
            for (Rect box : Regions.faces(image.bitmap)) {
                if (box.width() >= options.minFaceSize * image.bitmap.getWidth()) {
                    faces.add(new Face(box, Regions.eye(image.bitmap, box, true), Regions.eye(image.bitmap, box, false)));
                }
            }
            return faces;
        });
    }

    public void close() {
    }
}
