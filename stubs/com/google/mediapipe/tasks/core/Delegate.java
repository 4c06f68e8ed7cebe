/*
 * Stand-in for MediaPipe's Delegate (where a model runs).
 */
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU
}
