/*
 * One square tile of the Explore grid: the post's photo cropped to fill it, and on videos a play
 * mark with the video's length.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

/**
 * A square view that draws one message's preview through its ImageReceiver, fills itself with a
 * flat placeholder when the receiver draws nothing, and for videos prints a duration label in the
 * lower left corner.
 */
public class LuxGramExploreMediaCell extends View {

    /**
     * Built with this view as its parent; the window attach and detach callbacks below are passed
     * on to it, so it follows the view's life in a recycled grid.
     */
    private final ImageReceiver imageReceiver = new ImageReceiver(this);
    private final Paint placeholderPaint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private MessageObject messageObject;
    /**
     * Null for anything that isn't a video; it is reset on every bind, so a recycled tile never
     * keeps the label of the post it showed before.
     */
    private String videoLabel;

    public LuxGramExploreMediaCell(Context context) {
        super(context);
        placeholderPaint.setColor(0xff3a3f47);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(AndroidUtilities.dp(12));
        textPaint.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0xaa000000);
    }

    public void setMessageObject(MessageObject message) {
        messageObject = message;
        videoLabel = null;
        if (message.isVideo()) {
            // The loop has no break, so when a document carries more than one video attribute the
            // last one decides the label.
            for (TLRPC.DocumentAttribute attribute : message.messageOwner.media.document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                    int seconds = (int) attribute.duration;
                    // The duration is truncated to whole seconds and split into minutes and
                    // zero-padded seconds: 125 seconds gives "▶ 2:05" and 3725 seconds gives "▶
                    // 62:05", since hours are not split out.
                    videoLabel = String.format("\u25B6 %d:%02d", seconds / 60, seconds % 60);
                }
            }
        }
        imageReceiver.setImage(message);
        invalidate();
    }

    public MessageObject getMessageObject() {
        return messageObject;
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Only the width spec is read: the height always equals the width, which keeps every tile
        // square whatever height the grid offers.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The coordinates are set again on each draw, so the image follows any size change after
        // layout.
        imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
        // A false return means nothing was drawn, for example while the image is still loading;
        // the placeholder then covers the whole tile.
        if (!imageReceiver.draw(canvas)) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), placeholderPaint);
        }
        if (videoLabel != null) {
            // The baseline sits 6dp above the bottom edge and 6dp from the left; the shadow set in
            // the constructor keeps the white text readable on light photos.
            canvas.drawText(videoLabel, AndroidUtilities.dp(6), getHeight() - AndroidUtilities.dp(6), textPaint);
        }
    }
}
