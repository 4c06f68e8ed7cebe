/*
 * The composer's dictation button: a tap starts a DictationRecognizer on the microphone
 * (DictationAudio) and the recognised words appear live in the message field through
 * DictationTextAnimator; another tap stops, and the final text stays in the field. While it
 * listens the field glows (DictationGlow, drawn from the field's onDraw through drawField), revised
 * words dissolve into the new ones, and a privacy note above the field links to the privacy sheet.
 * A failure is shown as an error bulletin; the first dictation also shows the privacy sheet. Made
 * when a chat opens, it also asks for the chat's speech languages; cancel ends a dictation without
 * its text when the chat closes.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.graphics.Canvas;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;

public class DictationButton extends ImageView {

    private final BaseFragment fragment;
    private final int account;
    private final long dialogId;
    private final EditText field;
    private final DictationTextAnimator animator;
    private final DictationGlow glow;
    private DictationRecognizer recognizer;
    private TextView privacyNote;

    public DictationButton(Context context, BaseFragment fragment, int account, long dialogId, EditText field) {
        super(context);
        this.fragment = fragment;
        this.account = account;
        this.dialogId = dialogId;
        this.field = field;
        animator = new DictationTextAnimator(field);
        glow = new DictationGlow(field);
        animator.setColors(Theme.getColor(Theme.key_chat_messagePanelSend), Theme.getColor(Theme.key_chat_messagePanelText),
                android.graphics.Color.luminance(Theme.getColor(Theme.key_windowBackgroundWhite)) < 0.5f);
        setImageResource(R.drawable.ic_dictate);
        setScaleType(ScaleType.CENTER);
        setContentDescription(LocaleController.getString(R.string.LuxGramDictate));
        setOnClickListener(v -> toggle());
        DictationLanguages.request(account, dialogId);
        DictationAsr.isUsable();
    }

    /** Draws the field's text (drawText) with the dictation's glow; for the field's onDraw. */
    public void drawField(Canvas canvas, Runnable drawText) {
        glow.draw(canvas, drawText);
    }

    /** Ends a dictation at once, microphone included, keeping no text (the chat closes). */
    public void cancel() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer = null;
        }
    }

    private void toggle() {
        if (recognizer != null) {
            recognizer.stop();
            return;
        }
        if (!org.telegram.messenger.MessagesController.getGlobalMainSettings().getBoolean("speech_privacy_shown", false)) {
            org.telegram.messenger.MessagesController.getGlobalMainSettings().edit().putBoolean("speech_privacy_shown", true).apply();
            SpeechPrivacySheet.show(getContext(), null);
        }
        int start = field.length();
        recognizer = new DictationRecognizer(getContext(), account, dialogId, false, new DictationRecognizer.Listener() {
            @Override
            public void onText(String text) {
                String region = field.getText().toString().substring(Math.min(start, field.length()));
                String now = (start > 0 ? " " : "") + text;
                if (now.startsWith(region)) {
                    animator.setRegionText(start, now);
                } else {
                    glow.revise(start, () -> animator.setRegionText(start, now));
                }
            }

            @Override
            public void onLevel(float rms) {
                setAlpha(0.5f + rms / 2);
                glow.setLevel(rms);
            }

            @Override
            public void onStopped(String transcript, String error) {
                recognizer = null;
                setAlpha(1f);
                setImageResource(R.drawable.ic_dictate);
                glow.setActive(false, null);
                AndroidUtilities.removeFromParent(privacyNote);
                if (error != null) {
                    BulletinFactory.of(fragment).createErrorBulletin(error).show();
                } else if (!transcript.isEmpty()) {
                    animator.setRegionText(start, (start > 0 ? " " : "") + transcript);
                }
                animator.settleDraft();
            }
        });
        setImageResource(R.drawable.ic_dictate_stop);
        glow.setActive(true, LocaleController.getString(R.string.LuxGramDictationListening));
        privacyNote = new TextView(getContext());
        privacyNote.setText(SpeechPrivacySheet.learnMore(() -> SpeechPrivacySheet.show(getContext(), null)));
        privacyNote.setMovementMethod(LinkMovementMethod.getInstance());
        privacyNote.setGravity(Gravity.CENTER);
        privacyNote.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        ViewGroup page = (ViewGroup) ((View) getParent()).getParent();
        page.addView(privacyNote, page.indexOfChild((View) getParent()), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        DictationAudio audio = new DictationAudio();
        if (audio.start(null)) {
            recognizer.useExternalAudio(audio);
        }
        recognizer.prepareCapture();
        recognizer.start();
    }
}
