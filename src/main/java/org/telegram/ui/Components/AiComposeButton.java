/*
 * The AI compose button of a chat's input. A long press picks the chat's AI setting (AiAlways);
 * a tap rewrites the text field with it through the server (or picks one first). It draws
 * AiAlways.SendFx: sparkles while a setting is on, the busy glow while the server composes.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.EditText;
import android.widget.ImageView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_aicompose;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * The chosen setting is not cached here; each tap reads it again from AiAlways by account and
 * dialogId, so a change made elsewhere for the same chat takes effect on the next tap.
 */
public class AiComposeButton extends ImageView {

    /**
     * Each code adds one "translate to" entry to the picker, in this order, after the tones.
     */
    private static final String[] LANGUAGES = {"de", "es"};

    private final BaseFragment fragment;
    private final int account;
    private final long dialogId;
    private final EditText field;
    private final AiAlways.SendFx fx;
    /**
     * This rect is reused by every onDraw call and recomputed from the view's size each time.
     */
    private final RectF rect = new RectF();

    public AiComposeButton(Context context, BaseFragment fragment, int account, long dialogId, EditText field) {
        super(context);
        this.fragment = fragment;
        this.account = account;
        this.dialogId = dialogId;
        this.field = field;
        fx = new AiAlways.SendFx(this);
        setImageResource(R.drawable.ic_ai_compose);
        setScaleType(ScaleType.CENTER);
        setContentDescription(LocaleController.getString(R.string.AICompose));
        // Sparkles start on only if a setting is already stored for this chat when the button is
        // built.
        fx.setSparkles(AiAlways.get(account, dialogId) != null);
        setOnClickListener(v -> compose());
        // Returning true consumes the long press, so the click listener does not also run compose.
        setOnLongClickListener(v -> {
            pick();
            return true;
        });
    }

    private void compose() {
        AiAlways.Setting setting = AiAlways.get(account, dialogId);
        // With no stored setting, a tap opens the picker instead of sending a request.
        if (setting == null) {
            pick();
            return;
        }
        // The busy flag serves both as the glow and as the guard, so a second tap during a request
        // is ignored.
        if (fx.isBusy()) {
            return;
        }
        fx.setBusy(true);
        // Busy is cleared before either branch so that a failed request does not leave the glow
        // running. On success the whole field text is replaced.
        AiAlways.request(account, field.getText(), setting, (text, error) -> {
            fx.setBusy(false);
            if (error != null) {
                BulletinFactory.of(fragment).makeForError(error).show();
            } else {
                field.setText(text);
            }
        });
    }

    /** The settings: proofread, emoji, each tone, each language, off. */
    private void pick() {
        // These two lists run in parallel: the dialog's `which` index selects from settings, so
        // every title must be added together with its setting.
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<AiAlways.Setting> settings = new ArrayList<>();
        AiAlways.Setting setting = new AiAlways.Setting();
        setting.proofread = true;
        // Proofread, emoji and tone entries set tab to 1; language entries leave it at its
        // default.
        setting.tab = 1;
        // Only the proofread entry stores its title in label; the assignment also yields the
        // string that is added to titles.
        titles.add(setting.label = LocaleController.getString(R.string.AIProofread));
        settings.add(setting);
        setting = new AiAlways.Setting();
        setting.emojify = true;
        setting.tab = 1;
        titles.add(LocaleController.getString(R.string.AIEmojify));
        settings.add(setting);
        for (TL_aicompose.AiComposeTone tone : MessagesController.getInstance(account).getTonesController().tones) {
            setting = new AiAlways.Setting();
            TL_aicompose.inputAiComposeToneDefault input = new TL_aicompose.inputAiComposeToneDefault();
            // The cast requires every tone from the tones controller to be a
            // TL_aiComposeToneDefault; any other subtype throws ClassCastException here.
            input.tone = ((TL_aicompose.TL_aiComposeToneDefault) tone).tone;
            setting.tone = input;
            setting.tab = 1;
            titles.add(tone.title);
            settings.add(setting);
        }
        for (String lang : LANGUAGES) {
            setting = new AiAlways.Setting();
            setting.lang = lang;
            titles.add(LocaleController.formatString(R.string.AITranslateTo, TranslateAlert2.languageName(lang)));
            settings.add(setting);
        }
        // The last entry maps to null, which is stored as the chat's setting and turns the
        // sparkles off.
        titles.add(LocaleController.getString(R.string.AIComposeOff));
        settings.add(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(LocaleController.getString(R.string.AICompose));
        builder.setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> {
            AiAlways.set(account, dialogId, settings.get(which));
            fx.setSparkles(settings.get(which) != null);
        });
        fragment.showDialog(builder.create());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 48, height 40 and left padding 6 give size 28 and a rect of (10, 6, 38,
        // 34), centred in the view. Only the left padding is used, doubled.
        float size = Math.min(getWidth(), getHeight()) - getPaddingLeft() * 2;
        rect.set((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f);
        int color = Theme.getColor(Theme.key_chat_messagePanelSend);
        // Layer order is glow, then under, then the icon, then over, so the effects sit both
        // beneath and above the plane icon.
        fx.drawGlow(canvas, rect, color);
        fx.drawUnder(canvas, rect, color);
        // save and restore confine the translate and rotate to the icon, so drawOver gets the
        // untransformed rect.
        canvas.save();
        canvas.translate(0, fx.planeDy());
        canvas.rotate(fx.planeRot(), rect.centerX(), rect.centerY());
        super.onDraw(canvas);
        canvas.restore();
        fx.drawOver(canvas, rect, 0xffffffff, color);
    }
}
