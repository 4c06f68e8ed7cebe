/*
 * Stand-in for ML Kit's Subject: its cut-out bitmap and where it starts in the image.
 */
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public class Subject {

    private final Bitmap bitmap;
    private final int startX;
    private final int startY;

    Subject(Bitmap bitmap, int startX, int startY) {
        this.bitmap = bitmap;
        this.startX = startX;
        this.startY = startY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }
}
