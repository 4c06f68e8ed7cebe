/*
 * A named background thread that runs posted tasks one after another, optionally after a delay.
 */
package org.telegram.messenger;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one daemon thread owned by a single-thread scheduled executor, so tasks run one at
 * a time in order of their due time and do not keep the process alive. Each scheduled task is
 * tracked under its Runnable so that it can be cancelled before it starts.
 */
public class DispatchQueue {

    private final ScheduledThreadPoolExecutor executor;
    private final HashMap<Runnable, ScheduledFuture<?>> pending = new HashMap<>();

    public DispatchQueue(String name) {
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    public void postRunnable(Runnable runnable, long delay) {
        synchronized (pending) {
            // Keyed by the Runnable, so posting the same one again replaces its map entry, and
            // only the latest post can then be cancelled here. The entry is removed before the
            // task runs, and exceptions are logged rather than left unseen inside the future.
            pending.put(runnable, executor.schedule(() -> {
                synchronized (pending) {
                    pending.remove(runnable);
                }
                try {
                    runnable.run();
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            }, delay, TimeUnit.MILLISECONDS));
        }
    }

    public void cancelRunnable(Runnable runnable) {
        synchronized (pending) {
            ScheduledFuture<?> future = pending.remove(runnable);
            if (future != null) {
                // cancel(false) stops a task that has not started but does not interrupt one
                // already running.
                future.cancel(false);
            }
        }
    }
}
