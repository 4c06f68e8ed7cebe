/*
 * Stand-in for MediaPipe's RunningMode.
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE, VIDEO
}
