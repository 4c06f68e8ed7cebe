/*
 * Stacks up to three caption bubbles at the bottom of a vertical layout, keyed by message id. Each
 * bubble shows the speaker's avatar, their name in bold, and the caption text updated through
 * DictationTextAnimator. setCaption() creates or updates a bubble. Bubbles marked final are
 * removed by a cleanup task that reruns every 500 ms while any bubble exists. A LayoutTransition
 * animates bubbles appearing, disappearing and resizing. After each draw, the view measures how
 * far its visible bubbles reach up from its bottom and reports changes through a posted callback.
 * It ignores all touches.
 */
package org.telegram.ui.Components.voip;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TypefaceSpan;
import org.telegram.ui.Dictation.DictationTextAnimator;

public class LiveCaptionsView extends LinearLayout {

    /**
     * When a fourth bubble is added, the oldest is evicted whether or not it has ended.
     */
    private static final int MAX_BUBBLES = 3;
    /**
     * Milliseconds, compared against SystemClock.uptimeMillis().
     */
    private static final long KEEP_ENDED = 5000;

    /**
     * Kept in insertion order, matching child order, so index 0 is always the oldest bubble.
     */
    private final ArrayList<CaptionCell> cells = new ArrayList<>();
    private View blurRoot;
    private RenderNode renderNode;
    private float renderNodeScale;
    /**
     * Distance from the bottom of this view up to 6dp above the topmost visible bubble; 0 when
     * none is visible.
     */
    private int contentHeight;
    private Runnable onContentHeightChanged;

    /**
     * Iterates over a copy because removeCell() changes the list. It reschedules itself, and the
     * chain stops once the list is empty.
     */
    private final Runnable cleanup = () -> {
        long now = SystemClock.uptimeMillis();
        for (CaptionCell cell : new ArrayList<>(cells)) {
            // Only final captions expire here. A caption that never turns final stays until it is
            // evicted or cleared.
            if (cell.ended && now - cell.updated > KEEP_ENDED) {
                removeCell(cell);
            }
        }
        scheduleCleanup();
    };

    public LiveCaptionsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        setPadding(dp(22), 0, dp(22), 0);
        setClipToPadding(false);

        LayoutTransition tr = new LayoutTransition();
        // CHANGING is enabled so size changes of bubbles that stay in place are animated too, not
        // just additions and removals.
        tr.enableTransitionType(LayoutTransition.CHANGING);
        tr.setDuration(320);
        tr.setInterpolator(LayoutTransition.CHANGING, CubicBezierInterpolator.EASE_OUT_QUINT);
        tr.setInterpolator(LayoutTransition.CHANGE_APPEARING, CubicBezierInterpolator.EASE_OUT_QUINT);
        tr.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, CubicBezierInterpolator.EASE_OUT_QUINT);
        // New bubbles fade in and grow from 60%. The growth centers on the bottom-left pivot set
        // in CaptionCell.onLayout().
        // The target is cast so ObjectAnimator's (target, holders...) form is chosen, not the
        // inherited (holders...) one that took null as a holder.
        tr.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofPropertyValuesHolder((Object) null,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1f)));
        tr.setInterpolator(LayoutTransition.APPEARING, CubicBezierInterpolator.EASE_OUT_QUINT);
        tr.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(null, View.ALPHA, 1f, 0f));
        // With zero delays, the appearing, disappearing and shifting animations all run together
        // rather than one after another.
        tr.setStartDelay(LayoutTransition.APPEARING, 0);
        tr.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        tr.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        tr.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        setLayoutTransition(tr);
    }

    /**
     * Stored only for use at draw time. The node is drawn inside each bubble, offset by the
     * bubble's position within blurRoot and scaled by scale.
     */
    public void setRenderNode(View blurRoot, RenderNode renderNode, float scale) {
        this.blurRoot = blurRoot;
        this.renderNode = renderNode;
        this.renderNodeScale = scale;
    }

    public void setOnContentHeightChanged(Runnable onContentHeightChanged) {
        this.onContentHeightChanged = onContentHeightChanged;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    /** Sets (or updates) the caption bubble with the given id. */
    public void setCaption(int account, long peerId, long messageId, String text, boolean isFinal) {
        // Linear search is enough because the list never holds more than three bubbles after
        // eviction.
        CaptionCell cell = null;
        for (CaptionCell c : cells) {
            if (c.id == messageId) {
                cell = c;
                break;
            }
        }
        if (cell == null) {
            // Blank text never creates a bubble. Blank text for an existing bubble is still
            // applied and empties its caption.
            if (text == null || text.trim().isEmpty()) {
                return;
            }
            cell = new CaptionCell(getContext(), messageId);
            cell.setPeer(account, peerId);
            cells.add(cell);
            addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));
            while (cells.size() > MAX_BUBBLES) {
                removeCell(cells.get(0));
            }
        }
        cell.setText(text);
        // A later non-final update can set ended back to false and keep the bubble alive.
        cell.ended = isFinal;
        cell.updated = SystemClock.uptimeMillis();
        // Each call pushes the pending cleanup 500 ms later, so cleanup does not run while updates
        // keep arriving faster than that.
        scheduleCleanup();
    }

    public void clear() {
        for (CaptionCell cell : new ArrayList<>(cells)) {
            removeCell(cell);
        }
    }

    private void removeCell(CaptionCell cell) {
        cells.remove(cell);
        // Removing the child starts the DISAPPEARING fade.
        removeView(cell);
    }

    private void scheduleCleanup() {
        // Cancelling first keeps at most one cleanup pending.
        removeCallbacks(cleanup);
        if (!cells.isEmpty()) {
            postDelayed(cleanup, 500);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Starts at the full height, so with no visible child the content height works out to 0.
        float top = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // alpha > 0 skips bubbles that have fully faded out but are still attached during
            // their disappear animation.
            if (child.getVisibility() == View.VISIBLE && child.getAlpha() > 0) {
                top = Math.min(top, child.getY() - AndroidUtilities.dp(6));
            }
        }
        // Example: height 300 px, topmost bubble at y = 220, and dp(6) = 18 px give top = 202, so
        // the content height is 98.
        int height = Math.max(0, Math.round(getHeight() - top));
        if (height != contentHeight) {
            contentHeight = height;
            if (onContentHeightChanged != null) {
                // Posted instead of run inline because this happens mid-draw, and the listener may
                // change layout.
                post(onContentHeightChanged);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the cleanup chain; the bubbles themselves stay.
        removeCallbacks(cleanup);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false lets touches fall through to views beneath. The bubbles never receive
        // them.
        return false;
    }

    /**
     * A single-child layout whose rounded background animates toward the measured text size, while
     * the cell itself always spans the full width.
     */
    private class CaptionCell extends ViewGroup {

        // bubble metrics, in dp
        private static final int AVATAR_SIZE = 22;
        private static final int AVATAR_X = 4;
        private static final int AVATAR_Y = 3;
        private static final int AVATAR_RADIUS = 11;
        private static final int TEXT_MARGIN_START = 32;
        private static final int TEXT_MARGIN_VERTICAL = 4;
        private static final int MINIMAL_HEIGHT = 28;
        private static final int TEXT_BASELINE = 19;
        private static final int BUBBLE_RADIUS = 14;
        private static final int TEXT_MARGIN_END = 12;

        final long id;
        boolean ended;
        /**
         * uptimeMillis of the last setCaption() for this id, used by the cleanup expiry.
         */
        long updated;

        private final TextView textView;
        private final DictationTextAnimator animator;
        private final ImageReceiver avatar = new ImageReceiver(this);
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final AnimatedFloat bubbleWidth = new AnimatedFloat(this, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final AnimatedFloat bubbleHeight = new AnimatedFloat(this, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final RectF bubble = new RectF();
        private final Path bubblePath = new Path();
        /**
         * nameLength is the length of the bold name plus two spaces. Caption text always lives
         * after it.
         */
        private int targetWidth, targetHeight, nameLength;
        /**
         * The first measure snaps the bubble size; later measures animate it.
         */
        private boolean measured;

        CaptionCell(Context context, long id) {
            super(context);
            this.id = id;
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(0xFFFFFFFF);
            textView.setIncludeFontPadding(false);
            addView(textView);
            animator = new DictationTextAnimator(textView);
            animator.setColors(0xFF6BB9FF, 0xFFFFFFFF, true);
            avatar.setRoundRadius(dp(AVATAR_RADIUS));
            bgPaint.setColor(0xFF2B333B);
            setWillNotDraw(false);
        }

        void setPeer(int account, long peerId) {
            // A peer that is neither a user nor a chat leaves the name empty, but the avatar is
            // still bound to the lookup result.
            TLObject peerObject = MessagesController.getInstance(account).getUserOrChat(peerId);
            String nameText = "";
            if (peerObject instanceof TLRPC.User) {
                TLRPC.User user = (TLRPC.User) peerObject;
                nameText = UserObject.getFirstName(user);
            } else if (peerObject instanceof TLRPC.Chat) {
                nameText = ((TLRPC.Chat) peerObject).title;
            }
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setInfo(account, peerObject);
            avatar.setForUserOrChat(peerObject, avatarDrawable);
            SpannableStringBuilder ssb = new SpannableStringBuilder(nameText);
            ssb.setSpan(new TypefaceSpan(AndroidUtilities.bold()), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("  ");
            nameLength = ssb.length();
            // An editable buffer lets the text be changed in place after the name.
            textView.setText(ssb, TextView.BufferType.EDITABLE);
        }

        void setText(String text) {
            // Replaces everything from nameLength to the end, trimmed, with null treated as empty.
            animator.setRegionText(nameLength, text == null ? "" : text.trim());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int padding = dp(TEXT_MARGIN_START + TEXT_MARGIN_END);
            // The text gets at most the width minus 44dp. A height spec of 0 is UNSPECIFIED, so
            // the text may be as tall as it needs.
            textView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - padding), MeasureSpec.AT_MOST), 0);
            // Example at 1 px per dp: text 200 wide gives a 244-wide bubble.
            targetWidth = textView.getMeasuredWidth() + dp(TEXT_MARGIN_START + TEXT_MARGIN_END);
            // Never shorter than 28dp. A 17-high single line plus 8dp of margins gives 25, which
            // is raised to 28.
            targetHeight = Math.max(dp(MINIMAL_HEIGHT), textView.getMeasuredHeight() + dp(TEXT_MARGIN_VERTICAL * 2));
            setMeasuredDimension(width, targetHeight);
            if (!measured) {
                measured = true;
                bubbleWidth.set(targetWidth, true);
                bubbleHeight.set(targetHeight, true);
            }
            // Redraws so dispatchDraw() moves the animated size toward the new targets.
            invalidate();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            Layout layout = textView.getLayout();
            // Places the text so its first-line baseline lands at 19dp, whatever the font's ascent
            // is.
            int baseline = dp(TEXT_BASELINE) - (layout != null && layout.getLineCount() > 0 ? layout.getLineBaseline(0) : 0);
            textView.layout(dp(TEXT_MARGIN_START), baseline, dp(TEXT_MARGIN_START) + textView.getMeasuredWidth(), baseline + textView.getMeasuredHeight());
            avatar.setImageCoords(dp(AVATAR_X), dp(AVATAR_Y), dp(AVATAR_SIZE), dp(AVATAR_SIZE));
            // Bottom-left pivot for the layout transition's appear scale.
            setPivotX(0);
            setPivotY(b - t);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // set(target) returns the current animated value, so the bubble can briefly differ
            // from the measured size.
            float width = bubbleWidth.set(targetWidth);
            float height = bubbleHeight.set(targetHeight);
            bubble.set(0, 0, width, height);
            bubblePath.rewind();
            bubblePath.addRoundRect(bubble, dp(BUBBLE_RADIUS), dp(BUBBLE_RADIUS), Path.Direction.CW);
            canvas.drawPath(bubblePath, bgPaint);
            // drawRenderNode requires API 29 and a hardware-accelerated canvas. Otherwise only the
            // flat background is drawn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && renderNode != null && canvas.isHardwareAccelerated()) {
                // offset of this cell within blurRoot; the blur is drawn only if blurRoot is an ancestor
                float dx = 0, dy = 0;
                View v = this;
                while (v != null && v != blurRoot) {
                    dx += v.getX();
                    dy += v.getY();
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                // A null v means the walk reached the top without meeting blurRoot, so nothing is
                // drawn.
                if (v != null) {
                    canvas.save();
                    canvas.clipPath(bubblePath);
                    // Shifts the canvas back by this cell's offset in blurRoot so the node lines
                    // up with what lies behind the bubble.
                    canvas.translate(-dx, -dy);
                    canvas.scale(renderNodeScale, renderNodeScale);
                    canvas.drawRenderNode(renderNode);
                    canvas.restore();
                }
            }
            // The text is clipped to the animated bubble, so text outside it stays hidden while
            // the bubble grows.
            canvas.save();
            canvas.clipPath(bubblePath);
            super.dispatchDraw(canvas);
            canvas.restore();
            // Drawn last and outside the clip, so the avatar sits above both the bubble and the
            // text.
            avatar.draw(canvas);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The ImageReceiver needs the attach and detach events forwarded to load and release
            // its image.
            avatar.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            avatar.onDetachedFromWindow();
        }
    }
}
