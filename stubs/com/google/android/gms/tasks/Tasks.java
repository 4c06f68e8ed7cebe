/*
 * Stand-in for Play services' Tasks.await: gives a task's result, or throws its failure.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException {
        if (task.failure != null) {
            throw new ExecutionException(task.failure);
        }
        return task.result;
    }
}
