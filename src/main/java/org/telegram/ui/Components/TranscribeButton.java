/*
 * The transcribe button of a voice bubble: a rounded box with an arrow, pointing down while the
 * transcript is closed and up once it is open, a spinning arc while transcribing, or a lock.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;

public abstract class TranscribeButton {

    private final ChatMessageCell parent;
    private final Rect bounds = new Rect();
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius, color, grayColor;
    private float backgroundBack;
    private boolean open, loading, lock;

    /** A button of the cell, next to its waveform. */
    public TranscribeButton(ChatMessageCell parent, SeekBarWaveform waveform) {
        this.parent = parent;
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(dp(2));
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Fills the rectangle with the service background at the alpha (clipped to the button's round box). */
    public abstract void drawGradientBackground(Canvas canvas, Rect rect, float alpha);

    /** The transcript was opened. */
    protected void onOpen() {
    }

    public void setOpen(boolean open, boolean animated) {
        boolean opened = open && !this.open;
        this.open = open;
        if (opened) {
            onOpen();
        }
        parent.invalidate();
    }

    public void setLoading(boolean loading, boolean animated) {
        this.loading = loading;
        parent.invalidate();
    }

    public void setLock(boolean lock, boolean animated) {
        this.lock = lock;
        parent.invalidate();
    }

    public void setBounds(int x, int y, int width, int height, int radius) {
        bounds.set(x, y, x + width, y + height);
        this.radius = radius;
    }

    /**
     * The icon and box colour, the lock's colour, and how much of the box shows the service
     * background (1) instead of the colour (0).
     */
    public void setColor(int color, int grayColor, boolean isOut, float backgroundBack) {
        this.color = color;
        this.grayColor = grayColor;
        this.backgroundBack = backgroundBack;
    }

    public void draw(Canvas canvas, float alpha) {
        rect.set(bounds);
        canvas.save();
        clip.rewind();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        if (backgroundBack > 0) {
            drawGradientBackground(canvas, bounds, alpha * backgroundBack);
        }
        paint.setColor(Theme.multAlpha(color, 0.15f * (1 - backgroundBack) * alpha));
        canvas.drawRect(rect, paint);
        canvas.restore();
        float cx = rect.centerX(), cy = rect.centerY(), s = dp(4);
        iconPaint.setColor(Theme.multAlpha(lock ? grayColor : color, alpha));
        if (loading) {
            float start = SystemClock.uptimeMillis() % 1000 * 0.36f;
            canvas.drawArc(cx - s * 1.5f, cy - s * 1.5f, cx + s * 1.5f, cy + s * 1.5f, start, 270, false, iconPaint);
            parent.invalidate();
        } else if (lock) {
            canvas.drawRect(cx - s, cy - s / 2, cx + s, cy + s * 1.25f, iconPaint);
            canvas.drawArc(cx - s * 0.6f, cy - s * 1.6f, cx + s * 0.6f, cy - s * 0.4f, 180, 180, false, iconPaint);
        } else {
            float d = open ? -s / 2 : s / 2;
            canvas.drawLine(cx - s, cy - d, cx, cy + d, iconPaint);
            canvas.drawLine(cx, cy + d, cx + s, cy - d, iconPaint);
        }
    }

    /** A voice transcript opens in its bubble; only a round video's would open apart, and none is opened here. */
    public static boolean isVideoTranscriptionOpen(MessageObject messageObject) {
        return !messageObject.isRoundVideo();
    }

    /** The app asks no server for transcripts: a voice message's text is made on the phone before it is sent. */
    public static boolean isTranscribing(MessageObject messageObject) {
        return false;
    }

    /** Transcribing in the bubble is locked unless paid for, and the store here answers unpaid. */
    public static boolean showTranscribeLock(MessageObject messageObject) {
        return true;
    }
}
