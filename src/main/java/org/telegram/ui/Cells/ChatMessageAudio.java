/*
 * Lays out and draws the audio parts of a chat message bubble for a ChatMessageCell, reading and
 * writing that cell's shared layout fields directly. setVoiceContent and setMusicContent size the
 * bubble: they set name flags, background width and total height, including any reactions row.
 * layoutMusic then places the play button, seek bar and texts from those widths. drawMusic,
 * drawTranscribeButton and drawVoiceDuration paint from the positions computed there, so they
 * depend on the layout having run first for the current message.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.TranscribeButton;

/**
 * Helper that holds no message state of its own apart from the music text layouts, their offsets,
 * the seek-bar fade value and the last transcribe-button position; everything else lives on the
 * owning cell.
 */
class ChatMessageAudio {
	/**
	 * Owning cell; every method mutates its fields, so the methods must run on the thread that
	 * lays out and draws that view.
	 */
	private final ChatMessageCell cell;

	ChatMessageAudio(ChatMessageCell chatMessageCell) {
		this.cell = chatMessageCell;
	}

	/**
	 * Sizes a voice bubble: it decides name visibility, caps the width, builds the document
	 * layout, then adds 70dp plus the names offset and any reactions height to totalHeight.
	 */
	void setVoiceContent(MessageObject messageObject, boolean hasQuote) {
		// The forwarded name is shown in every chat except the replies chat, even when there is no
		// forward header.
		cell.drawForwardedName = !cell.isRepliesChat;
		// Names show in four cases: incoming saved-chat messages whose saved dialog id is negative
		// or equals the given constant, supergroup messages from a group, imported forwards with
		// no from_id, and incoming messages with the side menu in a forum or in a monoforum with
		// all chats shown.
		cell.drawName = cell.isSavedChat && !messageObject.isOutOwner() && (messageObject.getSavedDialogId() < 0 || messageObject.getSavedDialogId() == 2666000L) || messageObject.isFromGroup() && messageObject.isSupergroup() || messageObject.isImportedForward() && messageObject.messageOwner.fwd_from.from_id == null || (cell.isSideMenuEnabled && !messageObject.isOutOwner() && (cell.isForum || cell.isMonoForum && cell.isAllChats));

		int maxWidth;
		// The width is the smaller of 270dp and the available side minus 50dp, minus 71dp more
		// when side-menued or 52dp with a quote; e.g. a 360dp phone gives min(310, 270) = 270dp,
		// or 258dp with a quote.
		if (AndroidUtilities.isTablet()) {
			maxWidth = Math.min(AndroidUtilities.getMinTabletSide() - AndroidUtilities.dp(50 + (cell.isSideMenued ? 71 : (hasQuote ? 52 : 0))), AndroidUtilities.dp(270));
			cell.backgroundWidth = maxWidth;
		} else {
			maxWidth = Math.min(cell.getParentWidth() - AndroidUtilities.dp(50 + (cell.isSideMenued ? 71 : (hasQuote ? 52 : 0))), AndroidUtilities.dp(270));
			cell.backgroundWidth = maxWidth;
		}
		// The document layout is built from backgroundWidth before reactions can widen it, so it
		// reflects the capped width.
		cell.createDocumentLayout(cell.backgroundWidth, messageObject);

		// This runs after the width is known and before totalHeight is read, because namesOffset
		// used on the next line is filled in by it.
		cell.setMessageObjectInternal(messageObject);

		// totalHeight takes namesOffset before the pinned-top adjustment below, so that 1dp
		// reduction moves the content up without shrinking the bubble.
		cell.totalHeight = AndroidUtilities.dp(70) + cell.namesOffset;
		if (cell.drawPinnedTop) {
			cell.namesOffset -= AndroidUtilities.dp(1);
		}

		// Small reactions are laid out elsewhere; only the full in-bubble row adds height here.
		if (!cell.reactionsLayoutInBubble.isSmall) {
			// Reactions get the bubble width less 32dp for outgoing or 24dp for incoming messages.
			cell.reactionsLayoutInBubble.measure(maxWidth - AndroidUtilities.dp(messageObject.isOutOwner() ? 32 : 24), 3);
			if (!cell.reactionsLayoutInBubble.isEmpty) {
				cell.reactionsLayoutInBubble.totalHeight = cell.reactionsLayoutInBubble.height;
				// Padding under reactions is 12dp without a caption and 8dp with one.
				boolean isCaptionEmpty = TextUtils.isEmpty(messageObject.caption);
				if (isCaptionEmpty) {
					cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(12);
				} else {
					cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(8);
				}

				// A reactions row wider than the bubble widens the bubble to match.
				if (cell.reactionsLayoutInBubble.width > cell.backgroundWidth) {
					cell.backgroundWidth = cell.reactionsLayoutInBubble.width;
				}

				// Space the time label needs next to the last reactions line: timeWidth plus 6dp,
				// 3dp less for a quick reply that is not in error, or 20.5dp more for outgoing
				// messages, plus the cell's extra time offset.
				int reactionsLayoutTimeWidth = cell.timeWidth + AndroidUtilities.dp(6);
				if (messageObject.isQuickReply() && !messageObject.isSendError()) {
					reactionsLayoutTimeWidth -= AndroidUtilities.dp(3);
				} else if (messageObject.isOutOwner()) {
					reactionsLayoutTimeWidth += AndroidUtilities.dp(20.5f);
				}
				reactionsLayoutTimeWidth += cell.getExtraTimeX();

				// If the time would overlap the last reactions line, 12dp is added and the row is
				// shifted up by 12dp so the time gets a line of its own; e.g. lastLineX 200dp plus
				// a 60dp time on a 250dp bubble triggers this.
				if (!cell.isCompactTimeInName() && cell.reactionsLayoutInBubble.lastLineX + reactionsLayoutTimeWidth >= cell.backgroundWidth) {
					cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(12);
					cell.reactionsLayoutInBubble.positionOffsetY -= AndroidUtilities.dp(12);
				}

				cell.totalHeight += cell.reactionsLayoutInBubble.totalHeight;
			}
		}
	}

	/**
	 * Sizes a music bubble; unlike voice it allows grouped albums, where the bubble takes the full
	 * available width.
	 */
	void setMusicContent(MessageObject messageObject, boolean hasQuote) {
		cell.drawForwardedName = !cell.isRepliesChat && messageObject.messageOwner.fwd_from != null;
		// Same name rules as voice, except there is no side-menu case, and group and
		// imported-forward names only show on the top item of an album or on an ungrouped message.
		cell.drawName = cell.isSavedChat && !messageObject.isOutOwner() && (messageObject.getSavedDialogId() < 0 || messageObject.getSavedDialogId() == 2666000L) || ((messageObject.isFromGroup() && messageObject.isSupergroup()) || (messageObject.isImportedForward() && messageObject.messageOwner.fwd_from.from_id == null)) && (cell.currentPosition == null || (cell.currentPosition.flags & MessageObject.POSITION_FLAG_TOP) != 0);

		int maxWidth;
		if (AndroidUtilities.isTablet()) {
			// maxWidth stays uncapped here; only backgroundWidth is limited to 270dp, and grouped
			// messages use the uncapped value below.
			maxWidth = AndroidUtilities.getMinTabletSide() - AndroidUtilities.dp(50 + (cell.isSideMenued ? 71 : (hasQuote ? 52 : 0)));
			cell.backgroundWidth = Math.min(AndroidUtilities.dp(270), maxWidth);
		} else {
			maxWidth = cell.getParentWidth() - AndroidUtilities.dp(50 + (cell.isSideMenued ? 71 : (hasQuote ? 52 : 0)));
			cell.backgroundWidth = Math.min(AndroidUtilities.dp(270), maxWidth);
		}
		if (cell.currentPosition != null) {
			cell.backgroundWidth = maxWidth;
		}
		// The returned width of the loading/size text drives the extra-row check below.
		int loadWidth = cell.createDocumentLayout(maxWidth, messageObject);

		cell.setMessageObjectInternal(messageObject);

		// Music bubbles start at 82dp plus the names offset.
		cell.totalHeight = AndroidUtilities.dp(82) + cell.namesOffset;

		// When the 76dp left area plus the load text reaches into the space left after the time
		// and 12dp, 14dp is added for a second line; e.g. a 270dp bubble with a 40dp time gives a
		// 218dp limit, so a load width of 142dp or more wraps.
		if (AndroidUtilities.dp(76) + loadWidth >= cell.backgroundWidth - cell.timeWidth - AndroidUtilities.dp(12)) {
			cell.totalHeight += AndroidUtilities.dp(14);
		}
		// In albums of two or more, items not at the top lose 6dp and are moved up 6dp, and items
		// not at the bottom lose 6dp, so the stacked tracks sit tight.
		if (cell.currentPosition != null && cell.currentMessagesGroup != null && cell.currentMessagesGroup.messages.size() > 1) {
			if ((cell.currentPosition.flags & MessageObject.POSITION_FLAG_TOP) == 0) {
				cell.totalHeight -= AndroidUtilities.dp(6);
				cell.mediaOffsetY -= AndroidUtilities.dp(6);
			}
			if ((cell.currentPosition.flags & MessageObject.POSITION_FLAG_BOTTOM) == 0) {
				cell.totalHeight -= AndroidUtilities.dp(6);
			}
		}

		if (cell.drawPinnedTop) {
			cell.namesOffset -= AndroidUtilities.dp(1);
		}

		// Music reactions always use 24dp of padding and a fixed 12dp gap under them, whatever the
		// caption.
		if (!cell.reactionsLayoutInBubble.isSmall) {
			cell.reactionsLayoutInBubble.measure(maxWidth - AndroidUtilities.dp(24), 3);
			if (!cell.reactionsLayoutInBubble.isEmpty) {
				cell.reactionsLayoutInBubble.totalHeight = cell.reactionsLayoutInBubble.height + AndroidUtilities.dp(12);
				// Time is measured again here so that the overlap test below uses the current
				// timeWidth.
				cell.measureTime(messageObject);

				if (cell.reactionsLayoutInBubble.width > cell.backgroundWidth) {
					cell.backgroundWidth = cell.reactionsLayoutInBubble.width;
				}
				// Overlap with the time pushes reactions onto an extra 12dp line, as in the voice
				// layout, but with a fixed 24dp margin and a strict comparison.
				if (cell.reactionsLayoutInBubble.lastLineX + cell.timeWidth + AndroidUtilities.dp(24) > cell.backgroundWidth) {
					cell.reactionsLayoutInBubble.totalHeight += AndroidUtilities.dp(12);
					cell.reactionsLayoutInBubble.positionOffsetY -= AndroidUtilities.dp(12);
				}

				// A visible caption moves the reactions 14dp further down inside the added height.
				if (!messageObject.isRestrictedMessage && messageObject.caption != null) {
					cell.reactionsLayoutInBubble.positionOffsetY += AndroidUtilities.dp(14);
				}
				cell.totalHeight += cell.reactionsLayoutInBubble.totalHeight;
			}
		}
	}

	/**
	 * Fade between performer text (0) and seek bar (1), moved 0.16 per drawn frame by drawMusic.
	 */
	float toSeekBarProgress;
	/**
	 * Title and performer layouts drawn by drawMusic; they are not null-checked there, so they
	 * must be set before the first draw.
	 */
	StaticLayout songLayout;
	StaticLayout performerLayout;
	/**
	 * Horizontal offsets of the song and performer texts, added to timeAudioX when drawing.
	 */
	int songX, performerX;
	/**
	 * Last transcribe button position, recomputed on every drawTranscribeButton call.
	 */
	float transcribeX, transcribeY;

	/**
	 * Sets the play button, seek bar and time positions for a music message from layoutWidth and
	 * backgroundWidth, so it must run after the content sizing.
	 */
	void layoutMusic() {
		// Outgoing bubbles hug the right edge, so positions are measured from where the bubble
		// starts, layoutWidth minus backgroundWidth.
		if (cell.currentMessageObject.isOutOwner()) {
			cell.seekBarX = cell.layoutWidth - cell.backgroundWidth + AndroidUtilities.dp(56);
			cell.buttonX = cell.layoutWidth - cell.backgroundWidth + AndroidUtilities.dp(14);
			cell.timeAudioX = cell.layoutWidth - cell.backgroundWidth + AndroidUtilities.dp(67);
		} else {
			// Incoming positions are fixed from the left and then shifted right by 71dp for the
			// side-menu margin, or otherwise by 48dp when an avatar is drawn.
			cell.seekBarX = AndroidUtilities.dp(65);
			cell.buttonX = AndroidUtilities.dp(23);
			cell.timeAudioX = AndroidUtilities.dp(76);
			boolean leftMargin = cell.isSideMenuLeftMargin();
			if (leftMargin) {
				cell.seekBarX += AndroidUtilities.dp(71);
				cell.buttonX += AndroidUtilities.dp(71);
				cell.timeAudioX += AndroidUtilities.dp(71);
			} else {
				if (cell.needDrawAvatar()) {
					cell.seekBarX += AndroidUtilities.dp(48);
					cell.buttonX += AndroidUtilities.dp(48);
					cell.timeAudioX += AndroidUtilities.dp(48);
				}
			}
		}
		// Inside a link preview every element moves 10dp right.
		if (cell.hasLinkPreview) {
			cell.seekBarX += AndroidUtilities.dp(10);
			cell.buttonX += AndroidUtilities.dp(10);
			cell.timeAudioX += AndroidUtilities.dp(10);
		}

		// The waveform width is updated before the Y positions and progress rectangle are set.
		cell.updateSeekBarWaveformWidth(null);
		// Seek bar and button sit 29dp and 13dp below the names and media offsets, pushed further
		// down by the caption height when the caption is drawn above.
		cell.seekBarY = AndroidUtilities.dp(29) + cell.namesOffset + cell.mediaOffsetY + (cell.captionAbove && cell.captionLayout != null ? cell.captionLayout.textHeight(cell.transitionParams) : 0);
		cell.buttonY = AndroidUtilities.dp(13) + cell.namesOffset + cell.mediaOffsetY + (cell.captionAbove && cell.captionLayout != null ? cell.captionLayout.textHeight(cell.transitionParams) : 0);
		// The radial progress fills a 44dp square at the button position.
		cell.radialProgress.setProgressRect(cell.buttonX, cell.buttonY, cell.buttonX + AndroidUtilities.dp(44), cell.buttonY + AndroidUtilities.dp(44));
		// Progress is refreshed after the positions change, so the bar reflects the current
		// playback straight away.
		cell.updatePlayingMessageProgress();
	}

	/**
	 * Draws a music message: colours, play button, title, a cross-fade between performer text and
	 * seek bar, duration and the optional menu icon. alpha and scale are added to the menu icon's
	 * x and y.
	 */
	void drawMusic(Canvas canvas, float alpha, float scale) {
		if (cell.currentMessageObject.isOutOwner()) {
			Theme.chat_audioTitlePaint.setColor(cell.getThemedColor(Theme.key_chat_outAudioTitleText));
			Theme.chat_audioPerformerPaint.setColor(cell.getThemedColor(cell.isDrawSelectionBackground() ? Theme.key_chat_outAudioPerformerSelectedText : Theme.key_chat_outAudioPerformerText));
			Theme.chat_audioTimePaint.setColor(cell.getThemedColor(cell.isDrawSelectionBackground() ? Theme.key_chat_outAudioDurationSelectedText : Theme.key_chat_outAudioDurationText));
			cell.radialProgress.setProgressColor(cell.getThemedColor(cell.isDrawSelectionBackground() || cell.buttonPressed != 0 ? Theme.key_chat_outAudioSelectedProgress : Theme.key_chat_outAudioProgress));
		} else {
			// Incoming music inside a link preview takes its title colour from the link line, and
			// the other colours have their hue shifted towards it.
			if (cell.linkLine != null && cell.hasLinkPreview) {
				Theme.chat_audioTitlePaint.setColor(cell.linkLine.getColor());
				Theme.chat_audioPerformerPaint.setColor(Theme.adaptHue(cell.getThemedColor(cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioPerformerSelectedText : Theme.key_chat_inAudioPerformerText), cell.linkLine.getColor()));
				Theme.chat_audioTimePaint.setColor(Theme.adaptHue(cell.getThemedColor(cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioDurationSelectedText : Theme.key_chat_inAudioDurationText), cell.linkLine.getColor()));
				cell.radialProgress.setProgressColor(Theme.adaptHue(cell.getThemedColor(cell.isDrawSelectionBackground() || cell.buttonPressed != 0 ? Theme.key_chat_inAudioSelectedProgress : Theme.key_chat_inAudioProgress), cell.linkLine.getColor()));

				cell.seekBar.setColors(Theme.adaptHue(cell.getThemedColor(Theme.key_chat_inAudioSeekbar), cell.linkLine.getColor()),
						Theme.adaptHue(cell.getThemedColor(Theme.key_chat_inAudioCacheSeekbar), cell.linkLine.getColor()),
						Theme.adaptHue(cell.getThemedColor(Theme.key_chat_inAudioSeekbarFill), cell.linkLine.getColor()),
						Theme.adaptHue(cell.getThemedColor(Theme.key_chat_inAudioSeekbarFill), cell.linkLine.getColor()),
						Theme.adaptHue(cell.getThemedColor(Theme.key_chat_inAudioSeekbarSelected), cell.linkLine.getColor()));
			} else {
				Theme.chat_audioTitlePaint.setColor(cell.getThemedColor(Theme.key_chat_inAudioTitleText));
				Theme.chat_audioPerformerPaint.setColor(cell.getThemedColor(cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioPerformerSelectedText : Theme.key_chat_inAudioPerformerText));
				Theme.chat_audioTimePaint.setColor(cell.getThemedColor(cell.isDrawSelectionBackground() ? Theme.key_chat_inAudioDurationSelectedText : Theme.key_chat_inAudioDurationText));
				cell.radialProgress.setProgressColor(cell.getThemedColor(cell.isDrawSelectionBackground() || cell.buttonPressed != 0 ? Theme.key_chat_inAudioSelectedProgress : Theme.key_chat_inAudioProgress));
			}
		}

		// During a bubble-bounds animation every x is offset by the animation's deltaLeft so the
		// content moves with the background.
		float deltaLeft = cell.transitionParams.animateBackgroundBoundsInner ? cell.transitionParams.deltaLeft : 0;

		// The button background follows the bubble's selected or normal drawable so it blends with
		// the bubble.
		cell.radialProgress.setBackgroundDrawable(cell.isDrawSelectionBackground() ? cell.currentBackgroundSelectedDrawable : cell.currentBackgroundDrawable);
		cell.radialProgress.iconScale = 1f;

		if (cell.drawPhotoImage && cell.currentMessageObject != null) {
			// For sensitive spoilered media that is hidden or part-way revealed, the icon scale
			// follows the reveal progress, e.g. 0.5 halfway.
			if (cell.currentMessageObject.hasMediaSpoilers() && cell.currentMessageObject.isSensitive() && (!cell.currentMessageObject.isMediaSpoilersRevealed || cell.mediaSpoilerRevealProgress != 0f && cell.mediaSpoilerRevealProgress < 1)) {
				cell.radialProgress.iconScale *= cell.mediaSpoilerRevealProgress;
			}
		}

		cell.radialProgress.draw(canvas);

		canvas.save();
		canvas.translate(cell.timeAudioX + deltaLeft + songX, AndroidUtilities.dp(13) + cell.namesOffset + cell.getMediaOffsetY());
		songLayout.draw(canvas);
		canvas.restore();

		// Playing state drives the fade: 0.16 per frame reaches 1 from 0 in seven frames (0.96
		// then 1.12 clamped to 1), invalidating each time so the next frame continues the step.
		boolean playing = MediaController.getInstance().isPlayingMessage(cell.currentMessageObject);
		if (playing) {
			if (toSeekBarProgress != 1.0f) {
				toSeekBarProgress += 0.16f;
				if (toSeekBarProgress > 1.0f) {
					toSeekBarProgress = 1.0f;
				}
				cell.invalidate();
			}
		} else {
			if (toSeekBarProgress != 0.0f) {
				toSeekBarProgress -= 0.16f;
				if (toSeekBarProgress < 0.0f) {
					toSeekBarProgress = 0.0f;
				}
				cell.invalidate();
			}
		}

		if (toSeekBarProgress > 0) {
			float tY = cell.seekBarY;
			if (cell.transitionParams.animateBackgroundBoundsInner) {
				tY += cell.transitionParams.deltaTop;
			}
			// Part-way through the fade the seek bar goes into an alpha layer of 255 times the
			// progress, e.g. 127 at 0.5; at full progress a plain save avoids the layer cost.
			if (toSeekBarProgress != 1.0f) {
				canvas.saveLayerAlpha(cell.seekBarX + deltaLeft, tY, cell.seekBarX + deltaLeft + cell.seekBar.getWidth() + AndroidUtilities.dp(24), AndroidUtilities.dp(24) + tY, (int) (255 * toSeekBarProgress), Canvas.ALL_SAVE_FLAG);
			} else {
				canvas.save();
			}
			canvas.translate(cell.seekBarX + deltaLeft, tY);
			cell.seekBar.draw(canvas);
			canvas.restore();
		}
		// The performer fades out as the seek bar fades in, and it also shrinks around its
		// left-centre from scale 1 down to 0.7, e.g. 0.85 at progress 0.5.
		if (toSeekBarProgress < 1) {
			float tX = cell.timeAudioX + deltaLeft + performerX;
			float tY = AndroidUtilities.dp(35) + cell.namesOffset + cell.getMediaOffsetY();
			if (toSeekBarProgress != 0.0f) {
				canvas.saveLayerAlpha(tX, tY, performerLayout.getWidth() + tX, performerLayout.getHeight() + tY, (int) (255 * (1.0f - toSeekBarProgress)), Canvas.ALL_SAVE_FLAG);
			} else {
				canvas.save();
			}

			if (toSeekBarProgress != 0.0f) {
				float s = 0.7f + 0.3f * (1.0f - toSeekBarProgress);
				canvas.scale(s, s, tX, tY + performerLayout.getHeight() / 2f);
			}
			canvas.translate(tX, tY);
			performerLayout.draw(canvas);
			canvas.restore();
		}

		// The duration line sits 57dp below the names and media offsets, under the title,
		// performer and seek bar.
		canvas.save();
		canvas.translate(cell.timeAudioX + deltaLeft, AndroidUtilities.dp(57) + cell.namesOffset + cell.getMediaOffsetY());
		cell.durationLayout.draw(canvas);
		canvas.restore();

		if (cell.shouldDrawMenuDrawable()) {
			Drawable menuDrawable;
			if (cell.currentMessageObject.isOutOwner()) {
				menuDrawable = cell.getThemedDrawable(cell.isDrawSelectionBackground() ? "drawableMsgOutMenuSelected" : "drawableMsgOutMenu");
			} else {
				menuDrawable = cell.isDrawSelectionBackground() ? Theme.chat_msgInMenuSelectedDrawable : Theme.chat_msgInMenuDrawable;
			}
			// The menu icon is placed 58dp from the bubble's right edge for message type 0 and
			// 48dp otherwise, 18dp further left inside a link preview, and the result is also
			// stored as otherX and otherY for touch handling.
			ChatMessageCell.setDrawableBounds(menuDrawable, cell.otherX = (int) alpha + cell.backgroundWidth - AndroidUtilities.dp(cell.currentMessageObject.type == 0 ? 58 : 48) - (cell.hasLinkPreview ? AndroidUtilities.dp(18) : 0), cell.otherY = (int) scale - AndroidUtilities.dp(2));
			// While the menu icon animates its alpha follows the change progress, and it is reset
			// to 255 afterwards because the drawable is shared with other cells.
			if (cell.transitionParams.animateChangeProgress != 1.0f && cell.transitionParams.animateShouldDrawMenuDrawable) {
				menuDrawable.setAlpha((int) (cell.transitionParams.animateChangeProgress * 255));
			}
			menuDrawable.draw(canvas);
			if (cell.transitionParams.animateChangeProgress != 1.0f && cell.transitionParams.animateShouldDrawMenuDrawable) {
				menuDrawable.setAlpha(255);
			}
		}
	}

	/**
	 * Draws the transcribe button, moving it between an inline spot next to the waveform and a
	 * side or bottom spot as the video transcription progress goes from 1 to 0.
	 */
	void drawTranscribeButton(Canvas canvas, float alpha, float shiftProgress, int audioL) {
		canvas.save();
		boolean compact = cell.isCompactLayout();

		// The inline x is the bubble width, 6dp wider when pinned to the bottom, minus 128dp, or
		// 138dp inside a link preview.
		int w = cell.getCurrentBackgroundRight() - cell.getCurrentBackgroundLeft() + dp(cell.pinnedBottom ? 6 : 0);
		int rightPad = 128 + (cell.hasLinkPreview ? 10 : 0);
		int x = w - dp(rightPad);
		// The button is created once per cell and given its open, loading and lock state without
		// animation, which is passed as false.
		if (cell.transcribeButton == null) {
			cell.transcribeButton = new TranscribeButton(cell, cell.seekBarWaveform) {
				@Override
				public void drawGradientBackground(Canvas canvas, Rect rect, float alpha) {
					Paint paint;
					if (cell.currentMessageObject.shouldDrawWithoutBackground()) {
						paint = cell.getThemedPaint("paintChatActionBackground");
					} else {
						paint = cell.getThemedPaint("paintChatTimeBackground");
					}
					// The themed paints are shared, so their alpha is scaled for this draw and
					// restored afterwards.
					int wasAlpha = paint.getAlpha();
					paint.setAlpha((int) (wasAlpha * alpha));
					cell.applyServiceShaderMatrix();
					canvas.drawRect(rect, paint);
					// The extra darkening pass runs only for the action background paint when the
					// service background uses a gradient.
					if (paint == cell.getThemedPaint("paintChatActionBackground") && cell.hasGradientService()) {
						int wasAlpha2 = Theme.chat_actionBackgroundGradientDarkenPaint.getAlpha();
						Theme.chat_actionBackgroundGradientDarkenPaint.setAlpha((int) (wasAlpha2 * alpha));
						canvas.drawRect(rect, Theme.chat_actionBackgroundGradientDarkenPaint);
						Theme.chat_actionBackgroundGradientDarkenPaint.setAlpha(wasAlpha2);
					}
					paint.setAlpha(wasAlpha);
				}
				@Override
				protected void onOpen() {
					cell.wasTranscriptionOpen = true;
				}
			};
			cell.transcribeButton.setOpen(
				cell.currentMessageObject.messageOwner != null &&
					cell.currentMessageObject.messageOwner.voiceTranscriptionOpen &&
					cell.currentMessageObject.messageOwner.voiceTranscriptionFinal &&
					TranscribeButton.isVideoTranscriptionOpen(cell.currentMessageObject),
				false
			);
			cell.transcribeButton.setLoading(TranscribeButton.isTranscribing(cell.currentMessageObject), false);
			cell.transcribeButton.setLock(TranscribeButton.showTranscribeLock(cell.currentMessageObject), false);
		}
		// Lerp weight is 1 minus the transcription progress: at progress 1 the button is inline at
		// audioL + 21dp + x, and at 0 it is at the side position.
		if (cell.drawSideButton != 0) {
			transcribeX = AndroidUtilities.lerp(audioL + dp(21) + x, cell.sideStartX, 1f - cell.getVideoTranscriptionProgress());
			transcribeY = AndroidUtilities.lerp(cell.seekBarY + dp(3), cell.sideStartY - dp(40), 1f - cell.getVideoTranscriptionProgress());
		} else {
			// Without a side button the outer position is left of outgoing bubbles, next to the
			// photo in compact layouts but no further right than 32dp before the compact edge, and
			// otherwise right of the bubble; shiftProgress slides it 28dp or 40dp.
			transcribeX = AndroidUtilities.lerp(
				audioL + dp(21) + x,
				cell.currentMessageObject != null && cell.currentMessageObject.isOutOwner() ?
					cell.getCurrentBackgroundLeft() - dp(40) + dp(28) * shiftProgress :
					compact ? Math.min(cell.getPhotoImage().getImageX2() + dp(8), cell.getCompactRight() - dp(32)) : (cell.getCurrentBackgroundRight() + dp(8) - dp(40) * shiftProgress),
				1f - cell.getVideoTranscriptionProgress()
			);
			// The bottom anchor is 28dp above the layout bottom, or 26dp when pinned to the
			// bottom, and it rises by the reactions height as it animates.
			float bottomY = cell.layoutHeight + (cell.transitionParams.deltaBottom) - dp(28 - (cell.drawPinnedBottom ? 2 : 0));
			if (!cell.reactionsLayoutInBubble.isEmpty)
				bottomY -= cell.reactionsLayoutInBubble.getCurrentTotalHeight(cell.transitionParams.animateChangeProgress);
			float startY = cell.seekBarY + dp(3);
			float endY = AndroidUtilities.dp(44) + cell.namesOffset + cell.getMediaOffsetY() - dp(1.7f);
			transcribeY = AndroidUtilities.lerp(startY, AndroidUtilities.lerp(bottomY, endY, cell.getVideoTranscriptionProgress()) + dp(1.7f) - dp(12) - (cell.currentMessageObject.isOutOwner() ? 0 : dp(28) * shiftProgress), 1f - cell.getVideoTranscriptionProgress());
		}
		// The size also lerps: 30×24dp with an 8dp radius when inline, 32×32dp with a 16dp radius
		// at the side.
		cell.transcribeButton.setBounds((int) transcribeX, (int) transcribeY, AndroidUtilities.lerp(dp(30), dp(32), 1f - cell.getVideoTranscriptionProgress()), AndroidUtilities.lerp(dp(24), dp(32), 1f - cell.getVideoTranscriptionProgress()), AndroidUtilities.lerp(dp(8), dp(16), 1f - cell.getVideoTranscriptionProgress()));
		int mainColor = cell.getThemedColor(cell.isCompactLayout() ?
			Theme.key_chat_compact_sideButtonIcon :
			Theme.key_chat_serviceText);
		int userColor = cell.getThemedColor(cell.currentMessageObject.isOutOwner() ? Theme.key_chat_outReactionButtonBackground : Theme.key_chat_inReactionButtonBackground);
		// When documentAttachType is 3 the colour is always the reaction-button colour and the
		// last colour weight is 0; otherwise both follow the transcription progress.
		int mixColor = ColorUtils.blendARGB(mainColor, userColor, cell.documentAttachType == 3 ? 1f : cell.getVideoTranscriptionProgress());
		cell.transcribeButton.setColor(
			mixColor,
			cell.getThemedColor(Theme.key_windowBackgroundWhiteGrayText),
			cell.currentMessageObject.isOut(),
			cell.documentAttachType == 3 ? 0 : 1f - cell.getVideoTranscriptionProgress()
		);
		cell.transcribeButton.draw(canvas, alpha);
		canvas.restore();
	}

	/**
	 * Draws the voice duration at audioL, 44dp below the names and media offsets plus
	 * extraDurationLeft.
	 */
	void drawVoiceDuration(Canvas canvas, int audioL, float extraDurationLeft) {
		canvas.save();
		canvas.translate(audioL, AndroidUtilities.dp(44) + cell.namesOffset + cell.getMediaOffsetY() + extraDurationLeft);
		cell.durationLayout.draw(canvas);
		canvas.restore();

		// An unread dot of radius 3dp in the seek-bar fill colour is drawn 6dp after the duration
		// text for unread content whose message type is not 0.
		if (cell.currentMessageObject.type != 0 && cell.currentMessageObject.isContentUnread()) {
			Theme.chat_docBackPaint.setColor(cell.getThemedColor(cell.currentMessageObject.isOutOwner() ? Theme.key_chat_outVoiceSeekbarFill : Theme.key_chat_inVoiceSeekbarFill));
			canvas.drawCircle(audioL + cell.timeWidthAudio + AndroidUtilities.dp(6), AndroidUtilities.dp(51) + cell.namesOffset + cell.getMediaOffsetY(), AndroidUtilities.dp(3), Theme.chat_docBackPaint);
		}
	}
}
