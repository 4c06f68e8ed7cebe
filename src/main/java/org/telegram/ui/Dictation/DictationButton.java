/*
 * The composer's dictation button: a tap starts a DictationRecognizer on the microphone
 * (DictationAudio) and the recognised words appear live in the message field through
 * DictationTextAnimator; another tap stops, and the final text stays in the field. A failure is
 * shown as an error bulletin; the first dictation also shows the privacy sheet. Made when a chat
 * opens, it also asks for the chat's speech languages.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;

public class DictationButton extends ImageView {

    private final BaseFragment fragment;
    private final int account;
    private final long dialogId;
    private final EditText field;
    private final DictationTextAnimator animator;
    private DictationRecognizer recognizer;

    public DictationButton(Context context, BaseFragment fragment, int account, long dialogId, EditText field) {
        super(context);
        this.fragment = fragment;
        this.account = account;
        this.dialogId = dialogId;
        this.field = field;
        animator = new DictationTextAnimator(field);
        animator.setColors(Theme.getColor(Theme.key_chat_messagePanelSend), Theme.getColor(Theme.key_chat_messagePanelText),
                android.graphics.Color.luminance(Theme.getColor(Theme.key_windowBackgroundWhite)) < 0.5f);
        setImageResource(R.drawable.input_mic_pressed);
        setScaleType(ScaleType.CENTER);
        setContentDescription(LocaleController.getString(R.string.LuxGramDictate));
        setOnClickListener(v -> toggle());
        DictationLanguages.request(account, dialogId);
        DictationAsr.isUsable();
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
                animator.setRegionText(start, (start > 0 ? " " : "") + text);
            }

            @Override
            public void onLevel(float rms) {
                setAlpha(0.5f + rms / 2);
            }

            @Override
            public void onStopped(String transcript, String error) {
                recognizer = null;
                setAlpha(1f);
                if (error != null) {
                    BulletinFactory.of(fragment).createErrorBulletin(error).show();
                } else if (!transcript.isEmpty()) {
                    animator.setRegionText(start, (start > 0 ? " " : "") + transcript);
                }
                animator.settleDraft();
            }
        });
        DictationAudio audio = new DictationAudio();
        if (audio.start(null)) {
            recognizer.useExternalAudio(audio);
        }
        recognizer.prepareCapture();
        recognizer.start();
    }
}
