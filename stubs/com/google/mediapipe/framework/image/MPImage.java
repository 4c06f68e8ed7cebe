/*
 * Stand-in for MediaPipe's MPImage: the bitmap handed to a task.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {

    public final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
