/*
 * Stand-in for GMS Vision's Frame: the bitmap handed to a detector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    public Bitmap bitmap;

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
