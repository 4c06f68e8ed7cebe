/*
 * Draws a "typing"-style status indicator made of three small hearts that pulse in turn. Each call
 * to draw paints the hearts at their current scale and then calls checkUpdate, which moves the
 * animation forward and asks for another redraw, so drawing itself keeps the loop running. start()
 * must be called before the hearts move, and stop() resets every heart to its resting scale. Paint
 * either comes from the drawable's own instance or from the shared Theme.chat_statusPaint.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.view.animation.DecelerateInterpolator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.Theme;

public class LuxGramHeartDotsDrawable extends StatusDrawable {

    private Paint currentPaint;
    private int currentAccount = UserConfig.selectedAccount;
    private boolean isChat = false;

    private float scales[] = new float[3];
    /**
     * Start offsets in ms that stagger the three hearts 150 ms apart.
     */
    private float startTimes[] = new float[]{0, 150, 300};
    private float elapsedTimes[] = new float[]{0, 0, 0};
    private long lastUpdateTime = 0;
    private boolean started = false;
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    private final Path heartPath = new Path();

    public LuxGramHeartDotsDrawable(boolean usePaint) {
        if (usePaint) {
            currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    @Override
    public void setColor(int color) {
        if (currentPaint != null) {
            currentPaint.setColor(color);
        }
    }

    @Override
    public void setIsChat(boolean value) {
        isChat = value;
    }

    /**
     * The step is capped at 50 ms. Each heart grows from scale 1.33 to 2.33 with deceleration over
     * 320 ms, shrinks back over the next 320 ms, and holds until 800 ms. Its clock is then reset
     * to 0; each heart resets at a different moment (800, 950 and 1100 ms), so the 150 ms stagger
     * carries over into the next cycles.
     */
    private void update() {
        long newTime = System.currentTimeMillis();
        long dt = (newTime - lastUpdateTime);
        lastUpdateTime = newTime;
        if (dt > 50) {
            dt = 50;
        }
        for (int a = 0; a < 3; a++) {
            elapsedTimes[a] += dt;
            if (elapsedTimes[a] - startTimes[a] > 0) {
                if (elapsedTimes[a] - startTimes[a] <= 320) {
                    float scale = decelerateInterpolator.getInterpolation((elapsedTimes[a] - startTimes[a]) / 320.0f);
                    scales[a] = 1.33f + scale;
                } else if (elapsedTimes[a] - startTimes[a] <= 640) {
                    float scale = decelerateInterpolator.getInterpolation((elapsedTimes[a] - startTimes[a] - 320) / 320.0f);
                    scales[a] = 1.33f + (1.0f - scale);
                } else {
                    if (elapsedTimes[a] - startTimes[a] < 800) {
                        scales[a] = 1.33f;
                    } else {
                        startTimes[a] = 0;
                        elapsedTimes[a] = 0;
                        scales[a] = 1.33f;
                    }
                }
            } else {
                scales[a] = 1.33f;
            }
        }
        invalidateLimited();
    }

    @Override
    public void start() {
        // Resetting the clock here keeps the first step from counting the time the drawable spent
        // idle.
        lastUpdateTime = System.currentTimeMillis();
        started = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        // Restores the original stagger but does not request a redraw; the hearts show their
        // resting size on the next draw.
        for (int a = 0; a < 3; a++) {
            elapsedTimes[a] = 0;
            scales[a] = 1.33f;
        }
        startTimes[0] = 0;
        startTimes[1] = 150;
        startTimes[2] = 300;
        started = false;
    }

    @Override
    public void draw(Canvas canvas) {
        int x = getBounds().left;
        int y = isChat ? getBounds().top + AndroidUtilities.dp(8.5f) : getBounds().top + AndroidUtilities.dp(9.3f);
        // Without its own paint, the drawable uses the shared status paint and forces it to full
        // alpha; setColor and setColorFilter then have no effect.
        Paint paint = currentPaint != null ? currentPaint : Theme.chat_statusPaint;
        if (currentPaint == null) paint.setAlpha(255);
        drawHeart(canvas, paint, x + AndroidUtilities.dp(4), y, scales[0] * AndroidUtilities.density);
        drawHeart(canvas, paint, x + AndroidUtilities.dp(10), y, scales[1] * AndroidUtilities.density);
        drawHeart(canvas, paint, x + AndroidUtilities.dp(16), y, scales[2] * AndroidUtilities.density);
        checkUpdate();
    }

    /**
     * The heart is built around the origin, with its point at 0.62 × s below and its top dip at
     * 0.32 × s above, and is then translated to (cx, cy). s already includes screen density.
     */
    private void drawHeart(Canvas canvas, Paint paint, float cx, float cy, float s) {
        heartPath.reset();
        heartPath.moveTo(0, 0.62f * s);
        heartPath.cubicTo(-1.1f * s, -0.10f * s, -0.62f * s, -0.95f * s, 0, -0.32f * s);
        heartPath.cubicTo(0.62f * s, -0.95f * s, 1.1f * s, -0.10f * s, 0, 0.62f * s);
        heartPath.close();
        int save = canvas.save();
        canvas.translate(cx, cy);
        canvas.drawPath(heartPath, paint);
        canvas.restoreToCount(save);
    }

    /**
     * While a NotificationCenter animation is running, the frame is not advanced; the check is
     * retried every 100 ms instead.
     */
    private void checkUpdate() {
        if (!started) {
            return;
        }
        if (!NotificationCenter.getInstance(currentAccount).isAnimationInProgress()) {
            update();
        } else {
            AndroidUtilities.runOnUIThread(this::checkUpdate, 100);
        }
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (currentPaint != null) {
            currentPaint.setColorFilter(colorFilter);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(20);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(18);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
