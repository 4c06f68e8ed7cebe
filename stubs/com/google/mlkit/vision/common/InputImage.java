/*
 * Stand-in for ML Kit's InputImage: the bitmap handed to a detector.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    public final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotation) {
        return new InputImage(bitmap);
    }
}
