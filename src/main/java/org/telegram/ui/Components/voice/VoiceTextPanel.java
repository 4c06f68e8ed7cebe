/*
 * Draws a voice message's transcript bar: a rounded duration pill with a play/pause glyph and,
 * while transcription is pending, a faded label over a shimmering placeholder line, then an
 * editable field holding the transcript once setTranscript marks it ready. Callers set the state
 * with setTranscribing and setTranscript, the fade with setModeProgress, and shrinking with
 * setCollapsing. They pin the contents to the visible part of the view either with
 * setVisibleHeight or with the delegate's getVisibleTop. Each frame, dispatchDraw reads all of
 * this: readyT eases between the pending and ready layouts, the anchor offset shifts the field and
 * pill down, and the field's alpha follows how much of it is uncovered. Touches on the pill are
 * taken before the text field sees them and reported as onTagClick.
 */
package org.telegram.ui.Components.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PlayPauseDrawable;

public class VoiceTextPanel extends FrameLayout {

    /**
     * Host callbacks; every call site checks the delegate for null first, so the panel also runs
     * without one.
     */
    public interface Delegate {
        /**
         * Top offset of the visible bar within this panel. Return NaN to fall back
         * to {@link #setVisibleHeight(float)}. Read fresh on every anchor update.
         */
        float getVisibleTop(View panel);
        /** Whether the audio is currently playing. */
        boolean isAudioPlaying();
        /** The duration tag was tapped. */
        void onTagClick();
        /** Text edited. */
        void onTextChanged();
    }

    private final Delegate delegate;
    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Starts GONE and fully transparent; only setTranscript makes it visible, and dispatchDraw
     * sets its alpha on every frame.
     */
    public final EditTextBoldCursor editText;
    private final AnimatedTextView.AnimatedTextDrawable tagText;
    private final PlayPauseDrawable tagPlay;
    private final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built lazily in dispatchDraw from the current text colour; updateColors nulls it so the next
     * frame rebuilds it for the new theme.
     */
    private LinearGradient shimmerGradient;
    private final Matrix shimmerMatrix = new Matrix();

    /**
     * readyT eases toward 1 over 420 ms while ready is true and back toward 0 when it is cleared;
     * tagPressT gives the pill its 200 ms press shrink.
     */
    private final AnimatedFloat readyT = new AnimatedFloat(this, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat tagPressT = new AnimatedFloat(this, 0, 200, CubicBezierInterpolator.EASE_OUT_QUINT);
    private boolean ready;
    private boolean tagPressed;
    /**
     * Shown in the pill until setDuration replaces it.
     */
    private String tagString = "0:01";
    private final TextPaint tagTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private boolean collapsing;
    /**
     * A value of -1 (or anything not above 0) means no visible height was given, and anchorOffset
     * then returns 0 unless the delegate supplies a top.
     */
    private float visibleHeight = -1;
    /**
     * Defaults to 1, so the panel is fully shown even if setModeProgress is never called.
     */
    private float modeProgress = 1f;
    private final RectF tagRect = new RectF();

    private final String transcribingText = "Transcribing…";

    public VoiceTextPanel(Context context, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        // Keeps the view's own draw pass, and turns off clipping so the translated text field and
        // the pill can draw outside child and padding bounds.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        tagText = new AnimatedTextView.AnimatedTextDrawable();
        tagText.setAnimationProperties(.35f, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        // The drawables' callbacks point here so they can request redraws, and verifyDrawable
        // accepts them.
        tagText.setCallback(this);
        tagText.setTextSize(AndroidUtilities.dp(14));
        tagText.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        tagText.setOverrideFullWidth(AndroidUtilities.displaySize.x);

        tagPlay = new PlayPauseDrawable(10);
        tagPlay.setParent(this);
        tagPlay.setCallback(this);
        tagPlay.setDuration(260);

        labelPaint.setTextSize(AndroidUtilities.dp(15));
        tagTextPaint.setTextSize(AndroidUtilities.dp(14));
        tagTextPaint.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));

        // Every text change is forwarded to the delegate, including the programmatic setText in
        // setTranscript.
        editText = new EditTextBoldCursor(context) {
            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
                if (delegate != null) delegate.onTextChanged();
            }
        };
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SharedConfig.fontSize);
        editText.setMaxLines(6);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setCursorSize(AndroidUtilities.dp(20));
        editText.setCursorWidth(1.5f);
        editText.setHint("Nothing recognised — type here");
        editText.setVisibility(GONE);
        editText.setAlpha(0f);
        // The 40dp top margin places the field below the pill; the 11dp bottom margin matches the
        // 11dp that dispatchDraw adds to the field's bottom when computing the full height.
        addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 10, 40, 6, 11));

        updateColors();
        setMinimumHeight(AndroidUtilities.dp(44));
    }

    /**
     * Call after a theme change; colours for the pill and shimmer are read at draw time, so only
     * the field, label and cached gradient need refreshing here.
     */
    public void updateColors() {
        int accent = Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider);
        editText.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider));
        editText.setHintTextColor(Theme.getColor(Theme.key_chat_messagePanelHint, resourcesProvider));
        editText.setCursorColor(accent);
        editText.setHandlesColor(accent);
        editText.setHighlightColor(Theme.multAlpha(accent, .25f));
        labelPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider), .5f));
        shimmerGradient = null;
        invalidate();
    }

    public void setDuration(int duration, boolean animated) {
        // Durations below 1 are clamped to 1, so 0 shows the same as 1. dispatchDraw measures the
        // pill width from tagString on every frame, so a longer string widens the pill.
        tagString = AndroidUtilities.formatDuration(Math.max(1, duration), false);
        invalidate();
    }

    /**
     * Hides the field and clears ready; onMeasure then clamps the height to 44dp, and readyT eases
     * back to the pending layout.
     */
    public void setTranscribing() {
        ready = false;
        editText.setVisibility(GONE);
        editText.setAlpha(0f);
        requestLayout();
        invalidate();
    }

    /**
     * Marks the transcript ready and places the caret after the text. With animated false, readyT
     * jumps to 1 so the pending label and shimmer vanish at once instead of fading out.
     */
    public void setTranscript(String text, boolean animated) {
        ready = true;
        editText.setText(text);
        try { editText.setSelection(editText.length()); } catch (Exception ignored) {}
        editText.setVisibility(VISIBLE);
        if (!animated) readyT.set(1f, true);
        requestLayout();
        invalidate();
    }

    public boolean isReady() {
        return ready;
    }

    public String getText() {
        // Never returns null; an absent Editable gives "".
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    /** While collapsing, the panel keeps the bar height and its contents fade out faster. */
    public void setCollapsing(boolean collapsing) {
        // Returns early when the value is unchanged, so repeated calls cause no extra layout pass.
        if (this.collapsing == collapsing) return;
        this.collapsing = collapsing;
        requestLayout();
    }

    /** 0 = hidden, 1 = shown. Drives the reveal fade. */
    public void setModeProgress(float progress) {
        this.modeProgress = progress;
        invalidate();
    }

    /** Bottom-anchored height of the actually visible bar, excluding any hidden (padded) space. */
    public void setVisibleHeight(float h) {
        // Unchanged heights are ignored; otherwise the field is re-anchored immediately, not only
        // on the next frame.
        if (this.visibleHeight == h) return;
        this.visibleHeight = h;
        updateAnchor();
        invalidate();
    }

    /**
     * The delegate's top wins unless it is NaN. Otherwise the content is pushed to the bottom:
     * height 120 with visibleHeight 44 gives an offset of 76.
     */
    private float anchorOffset() {
        if (delegate != null) {
            float screenY = delegate.getVisibleTop(this);
            if (!Float.isNaN(screenY)) return screenY;
        }
        return visibleHeight <= 0 ? 0 : getHeight() - visibleHeight;
    }

    private void updateAnchor() {
        editText.setTranslationY(anchorOffset());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only a ready, non-collapsing panel grows to fit the transcript; otherwise it keeps the bar height.
        if (collapsing || !ready) {
            // Collapsing or pending panels keep the 44dp bar height even though the child was
            // measured larger.
            setMeasuredDimension(getMeasuredWidth(), AndroidUtilities.dp(44));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The height may have changed, so the bottom-anchored offset is recomputed.
        updateAnchor();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == tagText || who == tagPlay || super.verifyDrawable(who);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int ac = Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider);
        // Feeds the target and returns the current eased value r, from 0 (pending) to 1 (ready).
        float r = readyT.set(ready);
        float aDy = anchorOffset();
        float press = tagPressT.set(tagPressed);

        // Reapplied every frame because the delegate's top is read fresh and may move without a
        // layout.
        editText.setTranslationY(aDy);

        // fullH is the height a fully shown ready panel needs: the field's bottom plus 11dp, or
        // just the bar height while the field is hidden.
        float fullH = editText.getVisibility() == VISIBLE ?
            (editText.getBottom() + AndroidUtilities.dp(11)) :
            AndroidUtilities.dp(44);
        float revealFrac = 1f;
        // revealFrac is the share of the extra height above 44dp that lies below the anchor.
        // Example with 1px per dp: height 200, aDy 100, fullH 144 gives (200-100-44)/(144-44) =
        // 0.56. The 1px margin avoids dividing by a near-zero span.
        if (fullH > AndroidUtilities.dp(44) + 1) {
            revealFrac = Math.max(0, Math.min(1, (getHeight() - aDy - AndroidUtilities.dp(44)) / (fullH - AndroidUtilities.dp(44))));
        }
        // When collapsing, modeProgress is cubed so the field fades faster (0.5 gives 0.125), and
        // squaring revealFrac keeps a partly covered field faint.
        float editAlpha = (collapsing ? modeProgress * modeProgress * modeProgress : modeProgress) * Math.min(r, revealFrac * revealFrac);
        editText.setAlpha(editAlpha);

        float pillH = AndroidUtilities.dp(26);
        // The width is 36dp plus the text width: the glyph sits 10dp in and the text starts 26dp
        // in.
        float pillW = AndroidUtilities.dp(36) + tagTextPaint.measureText(tagString);
        float baseX = AndroidUtilities.dp(8);
        float beforeY = AndroidUtilities.dp(22);
        float afterY = AndroidUtilities.dp(8) + pillH / 2f;
        // The pill centre moves from 22dp (the middle of the 44dp bar) up to 21dp (8dp plus half
        // of 26dp) as r goes from 0 to 1, and then shifts by the anchor offset.
        float pillTop = AndroidUtilities.lerp(beforeY, afterY, r) + aDy;
        tagRect.set(baseX, pillTop - pillH / 2f, baseX + pillW, pillTop + pillH / 2f);

        // The pill scales from 0.7 to 1 with modeProgress and shrinks up to 6% more while pressed,
        // pivoting on its left-centre edge.
        float tagModeScale = AndroidUtilities.lerp(.7f, 1f, modeProgress) * (1f - press * .06f);
        canvas.save();
        canvas.scale(tagModeScale, tagModeScale, tagRect.left, tagRect.centerY());
        // Squared while collapsing so the pill fades ahead of the progress, but more slowly than
        // the cubed field.
        float tagAlpha = (collapsing ? modeProgress * modeProgress : modeProgress);
        tagPaint.setColor(Theme.multAlpha(ac, .12f * tagAlpha));
        canvas.drawRoundRect(tagRect, pillH / 2f, pillH / 2f, tagPaint);
        float playH = AndroidUtilities.dp(10);
        // Shows the pause shape while the delegate reports playback; the drawable animates the
        // change itself.
        tagPlay.setPause(delegate != null && delegate.isAudioPlaying());
        tagPlay.setColor(ac);
        tagPlay.setAlpha((int) (255 * tagAlpha));
        tagPlay.setBounds((int) (tagRect.left + AndroidUtilities.dp(10)), (int) (pillTop - playH / 2), (int) (tagRect.left + AndroidUtilities.dp(10) + playH), (int) (pillTop + playH / 2));
        tagPlay.draw(canvas);
        tagTextPaint.setColor(Theme.multAlpha(ac, tagAlpha));
        // Subtracting half of ascent plus descent centres the text baseline on pillTop.
        canvas.drawText(tagString, tagRect.left + AndroidUtilities.dp(26), pillTop - (tagTextPaint.descent() + tagTextPaint.ascent()) / 2f, tagTextPaint);
        canvas.restore();

        // shown fades the pending label and placeholder as r rises and with modeProgress; once r
        // reaches 1 none of them is drawn and the redraw loop below stops.
        float shown = (1 - r) * modeProgress;
        if (shown > 0) {
            float labelX = tagRect.right + AndroidUtilities.dp(12);
            float labelW = getWidth() - labelX - AndroidUtilities.dp(12);
            float labelY = aDy + AndroidUtilities.dp(19) - AndroidUtilities.dp(6) * r;
            labelPaint.setAlpha((int) (127.5f * shown));
            labelPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider), .5f * shown));
            canvas.drawText(transcribingText, labelX, labelY, labelPaint);

            // The 6dp placeholder bar sits below the label, and both rise 6dp as r approaches 1.
            float sy = aDy + AndroidUtilities.dp(28) - AndroidUtilities.dp(6) * r;
            int tc = Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider);
            shimmerPaint.setColor(Theme.multAlpha(tc, .08f * shown));
            AndroidUtilities.rectTmp.set(labelX, sy, labelX + labelW, sy + AndroidUtilities.dp(6));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(3), AndroidUtilities.dp(3), shimmerPaint);
            if (labelW > 0) {
                if (shimmerGradient == null) {
                    // The gradient is a 90dp band going from transparent to the highlight and
                    // back; CLAMP keeps the area outside the band transparent.
                    shimmerGradient = new LinearGradient(0, 0, AndroidUtilities.dp(90), 0, new int[]{0, Theme.multAlpha(tc, .14f), 0}, null, Shader.TileMode.CLAMP);
                    shimmerHighlightPaint.setShader(shimmerGradient);
                }
                long T = 1300;
                // The phase comes from the clock modulo 1300 ms, so the sweep continues smoothly
                // across frames. off runs from 90dp before the bar's left edge to its right edge.
                float phase = (SystemClock.elapsedRealtime() % T) / (float) T;
                float edge = AndroidUtilities.dp(90);
                float off = labelX - edge + (labelW + edge) * CubicBezierInterpolator.EASE_BOTH.getInterpolation(phase);
                shimmerMatrix.setTranslate(off, 0);
                shimmerGradient.setLocalMatrix(shimmerMatrix);
                shimmerHighlightPaint.setAlpha((int) (255 * shown));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(3), AndroidUtilities.dp(3), shimmerHighlightPaint);
                // Keeps redrawing while the placeholder shows, which drives the shimmer.
                invalidate();
            }
        }

        // Children are drawn last, so the field sits above the pill and shimmer.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN on the pill keeps the field from taking the gesture; the rest of
        // the gesture goes to onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN && hitTag(event)) return true;
        return super.onInterceptTouchEvent(event);
    }

    private boolean hitTag(MotionEvent event) {
        AndroidUtilities.rectTmp.set(tagRect);
        // The hit area is the unscaled pill grown by 6dp left and right and 8dp top and bottom.
        AndroidUtilities.rectTmp.inset(-AndroidUtilities.dp(6), -AndroidUtilities.dp(8));
        return AndroidUtilities.rectTmp.contains(event.getX(), event.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (hitTag(event)) {
                    tagPressed = true;
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel clears the press without reporting a click.
                if (!tagPressed) return false;
                tagPressed = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && delegate != null) {
                    delegate.onTagClick();
                }
                invalidate();
                return true;
            default:
                // Move events are consumed only while the pill is held.
                return tagPressed;
        }
    }
}
