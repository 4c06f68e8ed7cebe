/*
 * Stand-in for Play services' Task: the outcome of an engine call, which here is worked out at
 * once, so it holds either the result or the failure.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

public class Task<T> {

    final T result;
    final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Runs the work now and keeps what it gave or threw. */
    public static <T> Task<T> of(Callable<T> work) {
        try {
            return new Task<>(work.call(), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
