/*
 * Keeps a reduced-size copy of a SurfaceView's pixels, taken with PixelCopy, that draw() paints
 * onto an ordinary canvas. Two bitmaps alternate: each copy fills the spare one, and only a
 * successful copy swaps it into view and runs onUpdated. A tick copies and then reschedules
 * itself. For 1.5 s after poke() it runs on every Choreographer frame, and after that every 400 ms
 * on the main-thread handler. Nothing runs until setRunning(true) is called with a surface set.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;

import org.telegram.messenger.FileLog;

/**
 * Repeatedly copies a {@link SurfaceView} into a downscaled offscreen {@link Bitmap} that can be
 * drawn onto an ordinary canvas.
 */
public class MapGlassSnapshot {
    /**
     * Each side is divided by this, so a 1080×1920 surface is copied at 270×480.
     */
    private static final int SCALE = 4;
    private static final long IDLE_INTERVAL_MS = 400;
    private static final long ACTIVE_MS = 1500;

    private SurfaceView surface;
    private final Runnable onUpdated;
    private Bitmap shown;
    private Bitmap spare;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean running;
    private boolean released;
    /**
     * This is true while a PixelCopy request is outstanding. A tick during that time skips the
     * copy but still reschedules.
     */
    private boolean copying;
    private boolean scheduledFrame;
    private boolean scheduledIdle;
    private long activeUntil;

    /**
     * Each callback clears its own flag before calling tick, because schedule() refuses to post
     * while either flag is set.
     */
    private final Choreographer.FrameCallback frameCallback = frameTimeNanos -> {
        scheduledFrame = false;
        tick();
    };

    private final Runnable idleCallback = () -> {
        scheduledIdle = false;
        tick();
    };

    public MapGlassSnapshot(Runnable onUpdated) {
        this.onUpdated = onUpdated;
    }

    public void setSurface(SurfaceView surface) {
        if (this.surface == surface) {
            return;
        }
        this.surface = surface;
        // This schedules only if the snapshot is running. A null surface stops any further
        // scheduling.
        poke();
    }

    public void setRunning(boolean running) {
        if (this.running == running) {
            return;
        }
        this.running = running;
        if (running) {
            poke();
        } else {
            unschedule();
        }
    }

    /** Copies on every frame for the next {@link #ACTIVE_MS} milliseconds. */
    public void poke() {
        activeUntil = SystemClock.uptimeMillis() + ACTIVE_MS;
        // The pending idle tick is cancelled so schedule() can switch to per-frame copying at
        // once.
        if (scheduledIdle) {
            handler.removeCallbacks(idleCallback);
            scheduledIdle = false;
        }
        schedule();
    }

    public boolean hasSurface() {
        return surface != null && surface.isAttachedToWindow();
    }

    /**
     * Draws nothing until the first copy has landed.
     */
    public void draw(Canvas canvas, RectF dst, float alpha) {
        Bitmap bitmap = shown;
        if (bitmap == null || bitmap.isRecycled() || alpha <= 0) {
            return;
        }
        paint.setAlpha((int) (Math.min(1f, alpha) * 255));
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    public void release() {
        // A PixelCopy result that arrives later is ignored because of this flag. The bitmaps are
        // dropped here, not recycled.
        released = true;
        running = false;
        unschedule();
        surface = null;
        shown = null;
        spare = null;
    }

    private void unschedule() {
        if (scheduledFrame) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            scheduledFrame = false;
        }
        if (scheduledIdle) {
            handler.removeCallbacks(idleCallback);
            scheduledIdle = false;
        }
    }

    private void schedule() {
        // These checks keep at most one callback pending at any time.
        if (!running || released || surface == null || scheduledFrame || scheduledIdle) {
            return;
        }
        if (SystemClock.uptimeMillis() < activeUntil) {
            // While active, copy on every display frame.
            scheduledFrame = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        } else {
            // Otherwise fall back to a slower periodic copy.
            scheduledIdle = true;
            handler.postDelayed(idleCallback, IDLE_INTERVAL_MS);
        }
    }

    private void tick() {
        if (!running || released) {
            return;
        }
        if (!copying) {
            copy();
        }
        schedule();
    }

    private void copy() {
        SurfaceView surface = this.surface;
        // PixelCopy requires API 24 (Build.VERSION_CODES.N), so older devices never get a copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || surface == null || !surface.isAttachedToWindow()
                || surface.getWidth() <= 0 || surface.getHeight() <= 0) {
            return;
        }
        Surface output = surface.getHolder().getSurface();
        if (output == null || !output.isValid()) {
            return;
        }

        // Taking the max with 1 keeps the size valid for surfaces narrower or shorter than SCALE.
        int w = Math.max(1, surface.getWidth() / SCALE);
        int h = Math.max(1, surface.getHeight() / SCALE);
        // The spare bitmap is reallocated only when the size changes. After a resize, shown keeps
        // its old size until a copy succeeds, and draw stretches it into dst.
        if (spare == null || spare.getWidth() != w || spare.getHeight() != h) {
            spare = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Bitmap dest = spare;
        copying = true;
        try {
            // The result is delivered on the main-looper handler. On failure, dest stays as the
            // spare and is reused for the next attempt.
            PixelCopy.request(surface, dest, result -> {
                copying = false;
                if (released || result != PixelCopy.SUCCESS) {
                    return;
                }
                // The old shown bitmap becomes the next target. After the first success spare is
                // null, so the next copy allocates a new one.
                spare = shown;
                shown = dest;
                onUpdated.run();
            }, handler);
        } catch (Exception e) {
            // Clearing the flag on a thrown error lets the next tick try again.
            copying = false;
            FileLog.e(e);
        }
    }
}
