/*
 * Stand-in for ML Kit's face mesh detector: one mesh per skin-toned face region (Regions), laid
 * out from the eyes found in it.
 */
package com.google.mlkit.vision.facemesh;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.Regions;

import java.util.ArrayList;
import java.util.List;

public class FaceMeshDetector {

    public Task<List<FaceMesh>> process(InputImage image) {
        return Task.of(() -> {
            List<FaceMesh> meshes = new ArrayList<>();
            for (Rect box : Regions.faces(image.bitmap)) {
                meshes.add(new FaceMesh(box, Regions.eye(image.bitmap, box, true), Regions.eye(image.bitmap, box, false)));
            }
            return meshes;
        });
    }

    public void close() {
    }
}
