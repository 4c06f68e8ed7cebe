/*
 * The composer's voice button: a tap starts recording a voice message (MediaController), the next
 * tap stops into a preview that shows a VoiceTextPanel with the recording's transcript
 * (VoiceTranscriber, in the chat's speech languages; a not-real one shows as no text) above the
 * input, and a third tap sends the recording with that text. With voice confirmation off
 * (LuxGramSendGuard) the second tap sends at once, without the preview.
 * When the chat closes, cancel drops a recording or preview. While it records, the other user of a
 * private chat is told so every five seconds (shown there as the "recording" status).
 */
package org.telegram.ui.Components.voice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramSendGuard;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Dictation.DictationLanguages;

import java.io.File;

public class VoiceRecordButton extends ImageView implements MediaController.VoiceRecordDelegate {

    private final int account;
    private final long dialogId;
    private final ViewGroup container;
    private VoiceTextPanel panel;
    private VoiceTranscriber transcriber;
    /** 0 idle, 1 recording, 2 previewing. */
    private int state;

    public VoiceRecordButton(Context context, int account, long dialogId, ViewGroup container) {
        super(context);
        this.account = account;
        this.dialogId = dialogId;
        this.container = container;
        setImageResource(R.drawable.ic_voice);
        setScaleType(ScaleType.CENTER);
        setContentDescription(LocaleController.getString(R.string.LuxGramRecordVoice));
        setOnClickListener(v -> {
            if (state == 0 && MediaController.getInstance().startVoiceRecording(getContext(), this)) {
                state = 1;
                setImageResource(R.drawable.ic_voice_stop);
                tellRecording();
            } else if (state == 2 || state == 1 && !LuxGramSendGuard.voiceConfirmEnabled()) {
                MediaController.getInstance().finishVoiceRecording();
            } else if (state == 1) {
                MediaController.getInstance().toggleVoiceRecordingPause();
            }
        });
    }

    @Override
    public void onPreview(File file, long durationMs) {
        state = 2;
        setImageResource(R.drawable.ic_send);
        panel = new VoiceTextPanel(getContext(), null, new VoiceTextPanel.Delegate() {
            @Override
            public float getVisibleTop(View p) {
                return Float.NaN;
            }

            @Override
            public boolean isAudioPlaying() {
                return false;
            }

            @Override
            public void onTagClick() {
            }

            @Override
            public void onTextChanged() {
            }
        });
        container.addView(panel, container.getChildCount() - 1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        panel.setDuration((int) (durationMs / 1000), false);
        panel.setTranscribing();
        transcriber = new VoiceTranscriber(getContext(), file.getPath(), 0, durationMs, new VoiceTranscriber.Callback() {
            @Override
            public void onPartial(String text) {
            }

            @Override
            public void onDone(String text, boolean ready) {
                panel.setTranscript(ready ? text : "", true);
            }
        });
        transcriber.setLanguages(DictationLanguages.collect(getContext(), account, dialogId));
        transcriber.start();
    }

    @Override
    public void onRecorded(File file, long durationMs) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "audio/wav";
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = file.getName();
        document.attributes.add(name);
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.voice = true;
        audio.duration = durationMs / 1000.0;
        document.attributes.add(audio);
        String caption = panel != null ? panel.getText() : "";
        SendMessagesHelper.getInstance(account).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, file.getPath(), dialogId,
                null, null, caption, null, null, null, true, 0, 0, 0, null, null, false));
        reset();
    }

    @Override
    public void onFailed(String reason) {
        BulletinFactory.of(container, null).createErrorBulletin(reason).show();
        reset();
    }

    private final Runnable tellRecording = this::tellRecording;

    private void tellRecording() {
        AndroidUtilities.cancelRunOnUIThread(tellRecording);
        if (state == 1 && dialogId > 0) {
            TLRPC.TL_messages_setTyping req = new TLRPC.TL_messages_setTyping();
            req.peer = MessagesController.getInstance(account).getInputPeer(dialogId);
            req.action = new TLRPC.TL_sendMessageRecordAudioAction();
            ConnectionsManager.getInstance(account).sendRequest(req, null);
            AndroidUtilities.runOnUIThread(tellRecording, 5000);
        }
    }

    /** Drops the recording or preview going on here, and its transcript (the chat closes). */
    public void cancel() {
        if (state != 0) {
            MediaController.getInstance().cancelVoiceRecording();
            reset();
        }
    }

    private void reset() {
        state = 0;
        setImageResource(R.drawable.ic_voice);
        if (transcriber != null) {
            transcriber.cancel();
            transcriber = null;
        }
        if (panel != null) {
            container.removeView(panel);
            panel = null;
        }
    }
}
