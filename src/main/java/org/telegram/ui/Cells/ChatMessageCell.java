/*
 * A chat row drawn by hand: the bubble of a voice or music message with the sender's name, the
 * forward header, the caption and the time. ChatMessageAudio sizes and draws the audio part and
 * lays out the music part through this cell's layout fields; the cell lays out a voice message.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RadialProgress2;
import org.telegram.ui.Components.SeekBar;
import org.telegram.ui.Components.SeekBarWaveform;
import org.telegram.ui.Components.TranscribeButton;

/**
 * ChatMessageAudio reads and writes this cell's package-private fields. setMessageObject must run
 * before the cell is measured or drawn, because onMeasure and onDraw read the layout it computes.
 */
public class ChatMessageCell extends View {

    /** documentAttachType of a voice message and of a music file. */
    public static final int DOCUMENT_ATTACH_TYPE_AUDIO = 3, DOCUMENT_ATTACH_TYPE_MUSIC = 5;

    /**
     * These paints are shared by all cells. onDraw sets their colours on each draw, so the current
     * theme's colours are used.
     */
    private static final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG), timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG),
            captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    static {
        namePaint.setTextSize(dp(14));
        namePaint.setTypeface(AndroidUtilities.bold());
        timePaint.setTextSize(dp(12));
        captionPaint.setTextSize(dp(16));
    }

    /**
     * Holds this cell so it can read and set the layout fields below.
     */
    private final ChatMessageAudio audio = new ChatMessageAudio(this);

    /**
     * All values are pixels relative to the cell. totalHeight is the measured height and
     * layoutHeight is the bubble's height; setMessageObject makes them equal.
     */
    int backgroundWidth, totalHeight, namesOffset, timeWidth, timeWidthAudio, mediaOffsetY, seekBarX, seekBarY, buttonX, buttonY,
            timeAudioX, layoutWidth, layoutHeight, buttonPressed, otherX, otherY, drawSideButton, documentAttachType;
    /** drawName and drawForwardedName are set by ChatMessageAudio; the chats here have no replies chat, forums, side menu, albums or link previews. */
    boolean drawForwardedName, drawName, isRepliesChat, isSavedChat, isSideMenuEnabled, isSideMenued, isForum, isMonoForum, isAllChats,
            drawPinnedTop, drawPinnedBottom, pinnedBottom, hasLinkPreview, captionAbove, drawPhotoImage, wasTranscriptionOpen;
    float mediaSpoilerRevealProgress, sideStartX, sideStartY;
    MessageObject currentMessageObject;
    MessageObject.GroupedMessagePosition currentPosition;
    MessageObject.GroupedMessages currentMessagesGroup;
    /**
     * Exists for ChatMessageAudio to read and to measure.
     */
    final ReactionsLayoutInBubble reactionsLayoutInBubble = new ReactionsLayoutInBubble();
    final RadialProgress2 radialProgress = new RadialProgress2(this);
    final SeekBar seekBar = new SeekBar();
    final SeekBarWaveform seekBarWaveform = new SeekBarWaveform();
    /**
     * Stays at its resting values: animateChangeProgress is 1 and all deltas are 0.
     */
    final TransitionParams transitionParams = new TransitionParams();
    private final ImageReceiver photoImage = new ImageReceiver(this);
    /**
     * Cleared on each bind; the audio layout may set it again.
     */
    TranscribeButton transcribeButton;
    StaticLayout durationLayout;
    /**
     * Null when the message has no caption.
     */
    CaptionLayout captionLayout;
    /** The side line of a link preview (the app's bubbles show none). */
    Paint linkLine;
    /**
     * The selected drawable is drawn while the view is pressed.
     */
    Drawable currentBackgroundDrawable, currentBackgroundSelectedDrawable;
    private StaticLayout nameLayout, forwardedLayout;
    private String timeText;

    /** The reactions row under a bubble; the app's messages carry no reactions, so it measures empty. */
    static class ReactionsLayoutInBubble {
        boolean isSmall, isEmpty = true;
        int width, height, totalHeight, lastLineX, positionOffsetY;

        /**
         * Ignores both arguments and resets the row to empty, with zero width, height, last line x
         * and offset. totalHeight keeps its value.
         */
        void measure(int availableWidth, int gravity) {
            isEmpty = true;
            width = height = lastLineX = positionOffsetY = 0;
        }

        /**
         * Scales totalHeight by progress. For example, a totalHeight of 40 at progress 0.5 gives
         * 20.
         */
        float getCurrentTotalHeight(float progress) {
            return totalHeight * progress;
        }
    }

    /** The bubble's change animation; the app animates no bubble changes, so it stays at rest. */
    static class TransitionParams {
        boolean animateBackgroundBoundsInner, animateShouldDrawMenuDrawable;
        float deltaLeft, deltaTop, deltaBottom, animateChangeProgress = 1f;
    }

    static class CaptionLayout {
        final StaticLayout layout;

        CaptionLayout(StaticLayout layout) {
            this.layout = layout;
        }

        /**
         * Ignores params. The caption's height is always the layout's full height.
         */
        int textHeight(TransitionParams params) {
            return layout.getHeight();
        }
    }

    public ChatMessageCell(Context context) {
        super(context);
    }

    /** Shows a voice message or a music file. */
    public void setMessageObject(MessageObject messageObject) {
        // The message is stored first because getCurrentBackgroundLeft and peerName read it during
        // layout.
        currentMessageObject = messageObject;
        boolean out = messageObject.isOutOwner();
        // A chat counts as saved messages when its dialog id equals the signed-in user's id.
        isSavedChat = messageObject.getDialogId() == UserConfig.getInstance(messageObject.currentAccount).getClientUserId();
        // Any message that is not voice is laid out as music.
        documentAttachType = messageObject.isVoice() ? DOCUMENT_ATTACH_TYPE_AUDIO : DOCUMENT_ATTACH_TYPE_MUSIC;
        // These are reset before the audio layout runs, and it reads layoutWidth as the width
        // available.
        mediaOffsetY = 0;
        transcribeButton = null;
        layoutWidth = getParentWidth();
        if (documentAttachType == DOCUMENT_ATTACH_TYPE_AUDIO) {
            // After this call, backgroundWidth and totalHeight must hold the audio part's size,
            // because the caption below is wrapped to backgroundWidth and added to totalHeight.
            audio.setVoiceContent(messageObject, messageObject.hasQuote);
        } else {
            audio.setMusicContent(messageObject, messageObject.hasQuote);
        }
        // The caption wraps at the bubble width minus 24dp. For example, a 300px bubble at density
        // 3 wraps at 300 - 72 = 228px.
        captionLayout = messageObject.caption == null ? null : new CaptionLayout(layout(messageObject.caption, captionPaint, backgroundWidth - dp(24)));
        if (captionLayout != null) {
            // The caption adds its own height plus a 10dp gap.
            totalHeight += captionLayout.textHeight(transitionParams) + dp(10);
        }
        // The bubble's height equals the cell's height, caption included.
        layoutHeight = totalHeight;
        // One fill colour serves the play circle and both seek bars. The unplayed track is the
        // same colour at 40% alpha.
        int fill = getThemedColor(out ? Theme.key_chat_outVoiceSeekbarFill : Theme.key_chat_inVoiceSeekbarFill);
        radialProgress.setCircleColor(fill);
        seekBar.setColors(Theme.multAlpha(fill, 0.4f), 0, fill, fill, fill);
        seekBarWaveform.setColors(Theme.multAlpha(fill, 0.4f), fill);
        // The normal and pressed bubbles are 12dp rounded rectangles in the outgoing or incoming
        // colours.
        currentBackgroundDrawable = Theme.createRoundRectDrawable(dp(12), getThemedColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble));
        currentBackgroundSelectedDrawable = Theme.createRoundRectDrawable(dp(12), getThemedColor(out ? Theme.key_chat_outBubbleSelected : Theme.key_chat_inBubbleSelected));
        if (documentAttachType == DOCUMENT_ATTACH_TYPE_AUDIO) {
            // In a voice layout the play button sits 10dp in from the bubble's left edge and 13dp
            // below the header lines. The seek bar starts 53dp to its right, past the 44dp
            // progress circle. At density 3 with a left edge of 39px, buttonX is 69 and seekBarX
            // is 228.
            buttonX = getCurrentBackgroundLeft() + dp(10);
            buttonY = seekBarY = dp(13) + namesOffset + mediaOffsetY;
            seekBarX = buttonX + dp(53);
            // Must come after seekBarX is set, because the bar widths are measured from it.
            updateSeekBarWaveformWidth(null);
            radialProgress.setProgressRect(buttonX, buttonY, buttonX + dp(44), buttonY + dp(44));
            // Shows the current playback position right away.
            updatePlayingMessageProgress();
        } else {
            audio.layoutMusic();
        }
        // totalHeight may have changed, so the cell asks to be measured again.
        requestLayout();
    }

    /** Lays out the audio texts: the duration, and a music file's title and performer; returns the duration's width. */
    int createDocumentLayout(int width, MessageObject messageObject) {
        // The duration is cut to whole seconds before it is formatted.
        String duration = AndroidUtilities.formatDuration((int) messageObject.getDuration(), false);
        // Rounded up so the layout is at least as wide as the measured text.
        timeWidthAudio = (int) Math.ceil(Theme.chat_audioTimePaint.measureText(duration));
        durationLayout = layout(duration, Theme.chat_audioTimePaint, timeWidthAudio);
        if (documentAttachType == DOCUMENT_ATTACH_TYPE_MUSIC) {
            TLRPC.TL_documentAttributeAudio attribute = messageObject.getAudioAttribute();
            // Title and performer get the smaller of the given width and the bubble width, minus
            // 87dp. For example, width 600 and backgroundWidth 500 at density 3 give 500 - 261 =
            // 239px.
            int textWidth = Math.min(width, backgroundWidth) - dp(87);
            // A missing title or performer becomes an empty string. Long text is cut at the end
            // with an ellipsis.
            audio.songLayout = layout(TextUtils.ellipsize(attribute.title != null ? attribute.title : "", Theme.chat_audioTitlePaint, textWidth, TextUtils.TruncateAt.END), Theme.chat_audioTitlePaint, textWidth);
            audio.performerLayout = layout(TextUtils.ellipsize(attribute.performer != null ? attribute.performer : "", Theme.chat_audioPerformerPaint, textWidth, TextUtils.TruncateAt.END), Theme.chat_audioPerformerPaint, textWidth);
        }
        return timeWidthAudio;
    }

    /** Measures the time and lays out the sender's name and the forward header, one 20dp line each. */
    void setMessageObjectInternal(MessageObject messageObject) {
        measureTime(messageObject);
        // Reset so a reused cell starts with no header lines.
        namesOffset = 0;
        nameLayout = forwardedLayout = null;
        if (drawName) {
            nameLayout = layout(TextUtils.ellipsize(peerName(messageObject.getSenderId()), namePaint, backgroundWidth - dp(24), TextUtils.TruncateAt.END), namePaint, backgroundWidth - dp(24));
            // Each header line adds 20dp to namesOffset, which pushes the voice button and seek
            // bar down. A name plus a forward header gives 40dp.
            namesOffset += dp(20);
        }
        // The forward header is laid out only when its flag is set and the message really has
        // forward info.
        if (drawForwardedName && messageObject.messageOwner.fwd_from != null) {
            String from = LocaleController.formatString(R.string.ForwardedFrom, peerName(MessageObject.getPeerId(messageObject.messageOwner.fwd_from.from_id)));
            forwardedLayout = layout(TextUtils.ellipsize(from, timePaint, backgroundWidth - dp(24), TextUtils.TruncateAt.END), timePaint, backgroundWidth - dp(24));
            namesOffset += dp(20);
        }
    }

    void measureTime(MessageObject messageObject) {
        // The message date is in seconds, so it is multiplied by 1000 for the formatter.
        timeText = LocaleController.getInstance().getFormatterDay().format(messageObject.messageOwner.date * 1000L);
        timeWidth = (int) Math.ceil(timePaint.measureText(timeText));
    }

    private String peerName(long id) {
        // A negative id is a chat, looked up by its positive id, and a positive id is a user.
        // Zero, or a chat that is not found, gives an empty name.
        TLRPC.Chat chat = id < 0 ? MessagesController.getInstance(currentMessageObject.currentAccount).getChat(-id) : null;
        return id > 0 ? UserObject.getUserName(MessagesController.getInstance(currentMessageObject.currentAccount).getUser(id)) : chat != null ? chat.title : "";
    }

    private static StaticLayout layout(CharSequence text, TextPaint paint, int width) {
        // The width is clamped to at least 1px, so a layout is still built when the room left is
        // zero or negative.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width)).build();
    }

    /** The list's width, or the screen's while the cell is not in the list (as when it is bound). */
    int getParentWidth() {
        View parent = (View) getParent();
        // Falls back to the display width until the parent has a measured width.
        return parent != null && parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() : AndroidUtilities.displaySize.x;
    }

    /** Nothing (an edited mark, views) is drawn beside the time. */
    int getExtraTimeX() {
        return 0;
    }

    boolean isCompactTimeInName() {
        return false;
    }

    boolean isCompactLayout() {
        return false;
    }

    boolean isSideMenuLeftMargin() {
        return false;
    }

    /** The chat's list draws no avatars next to bubbles. */
    boolean needDrawAvatar() {
        return false;
    }

    /** The waveform runs up to the inline transcribe button, the music seek bar to the bubble's right padding. */
    void updateSeekBarWaveformWidth(Object animation) {
        // At density 3 with a right edge of 900 and seekBarX 228, the waveform gets 900 - 156 -
        // 228 = 516px and the music bar gets 900 - 42 - 228 = 630px.
        seekBarWaveform.setSize(getCurrentBackgroundRight() - dp(52) - seekBarX, dp(26));
        seekBar.setSize(getCurrentBackgroundRight() - dp(14) - seekBarX, dp(24));
    }

    void updatePlayingMessageProgress() {
        // Both bars get the same progress; only the one for this message type is drawn.
        seekBar.setProgress(currentMessageObject.audioProgress);
        seekBarWaveform.setProgress(currentMessageObject.audioProgress);
        invalidate();
    }

    boolean isDrawSelectionBackground() {
        return isPressed();
    }

    float getMediaOffsetY() {
        return mediaOffsetY;
    }

    /** Message options open on a long press; bubbles draw no menu button. */
    boolean shouldDrawMenuDrawable() {
        return false;
    }

    int getThemedColor(int key) {
        return Theme.getColor(key);
    }

    Drawable getThemedDrawable(String key) {
        return Theme.getThemeDrawable(key);
    }

    Paint getThemedPaint(String key) {
        return Theme.getThemePaint(key);
    }

    /** The service background is a plain colour: there is no shader to place. */
    void applyServiceShaderMatrix() {
    }

    boolean hasGradientService() {
        return false;
    }

    int getCurrentBackgroundLeft() {
        // Outgoing bubbles are aligned to the right: layoutWidth - backgroundWidth + 4dp. At
        // density 3, 1080 - 600 + 12 = 492. Incoming bubbles start at 13dp.
        return currentMessageObject.isOutOwner() ? layoutWidth - backgroundWidth + dp(4) : dp(13);
    }

    int getCurrentBackgroundRight() {
        // The right edge is 10dp short of left + backgroundWidth. Continuing the example: 492 +
        // 600 - 30 = 1062.
        return getCurrentBackgroundLeft() + backgroundWidth - dp(10);
    }

    int getCompactRight() {
        return getCurrentBackgroundRight();
    }

    ImageReceiver getPhotoImage() {
        return photoImage;
    }

    /** Voice transcripts open inside the bubble: the button stays inline. */
    float getVideoTranscriptionProgress() {
        return 1f;
    }

    static void setDrawableBounds(Drawable drawable, int x, int y) {
        drawable.setBounds(x, y, x + drawable.getIntrinsicWidth(), y + drawable.getIntrinsicHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent's spec. The height is the totalHeight from the last
        // bind, whatever the spec says.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean out = currentMessageObject.isOutOwner();
        int left = getCurrentBackgroundLeft(), right = getCurrentBackgroundRight(), durationColor = getThemedColor(out ? Theme.key_chat_outAudioDurationText : Theme.key_chat_inAudioDurationText);
        Drawable background = isDrawSelectionBackground() ? currentBackgroundSelectedDrawable : currentBackgroundDrawable;
        // The bubble is inset 2dp at the top and bottom of the cell.
        background.setBounds(left, dp(2), right, layoutHeight - dp(2));
        background.draw(canvas);
        namePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteBlueText));
        timePaint.setColor(durationColor);
        for (StaticLayout line : new StaticLayout[]{nameLayout, forwardedLayout}) {
            if (line != null) {
                canvas.save();
                // The forward header sits 20dp below the name when both are shown; otherwise it
                // takes the name's place.
                canvas.translate(left + dp(10), dp(6) + (line == forwardedLayout && nameLayout != null ? dp(20) : 0));
                line.draw(canvas);
                canvas.restore();
            }
        }
        if (documentAttachType == DOCUMENT_ATTACH_TYPE_MUSIC) {
            // Music parts are drawn by the helper, starting at the button row.
            audio.drawMusic(canvas, left, buttonY);
        } else {
            Theme.chat_audioTimePaint.setColor(durationColor);
            radialProgress.setProgressColor(getThemedColor(out ? Theme.key_chat_outAudioProgress : Theme.key_chat_inAudioProgress));
            radialProgress.draw(canvas);
            canvas.save();
            canvas.translate(seekBarX, seekBarY);
            seekBarWaveform.draw(canvas);
            canvas.restore();
            audio.drawVoiceDuration(canvas, seekBarX, 0);
            audio.drawTranscribeButton(canvas, 1f, 0, seekBarX);
        }
        if (captionLayout != null) {
            captionPaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            canvas.save();
            // The caption's bottom sits 22dp above the cell's bottom edge.
            canvas.translate(left + dp(10), layoutHeight - captionLayout.textHeight(transitionParams) - dp(22));
            captionLayout.layout.draw(canvas);
            canvas.restore();
        }
        // The time is right-aligned 10dp in from the bubble's edge. On outgoing bubbles it moves
        // left by the width of the check mark.
        int timeX = right - dp(10) - timeWidth;
        if (out) {
            // The half check is shown while the message is sending, the full check after that.
            Drawable check = currentMessageObject.isSending() ? Theme.chat_msgOutHalfCheckDrawable : Theme.chat_msgOutCheckDrawable;
            setDrawableBounds(check, right - dp(8) - check.getIntrinsicWidth(), layoutHeight - dp(10) - check.getIntrinsicHeight());
            check.draw(canvas);
            timeX -= check.getIntrinsicWidth();
        }
        // The time's baseline is 10dp above the bottom, level with the bottom of the check mark.
        canvas.drawText(timeText, timeX, layoutHeight - dp(10), timePaint);
    }
}
