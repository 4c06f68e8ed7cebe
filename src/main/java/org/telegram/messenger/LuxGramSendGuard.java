/*
 * Asks for confirmation before a sticker or GIF is sent, using flags in one preferences file that
 * default to on. confirmDocument either calls onConfirm at once or shows a dialog with a thumbnail
 * and prompt, and then calls onConfirm only from the Send button. On bad input or any error it
 * calls onConfirm directly, so sending is never blocked. The voice flag is stored here but
 * confirmDocument does not read it.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class LuxGramSendGuard {

    private static final String PREF_VOICE = "guard_voice";
    private static final String PREF_STICKER = "guard_sticker";
    private static final String PREF_GIF = "guard_gif";

    /**
     * Looked up on every call rather than held in a field.
     */
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext
                .getSharedPreferences("luxgram_send_guard", Context.MODE_PRIVATE);
    }

    public static boolean voiceConfirmEnabled() {
        try {
            // Both a missing key and a read error give true, so confirmation stays on by default.
            return prefs().getBoolean(PREF_VOICE, true);
        } catch (Throwable e) {
            return true;
        }
    }

    public static void setVoiceConfirmEnabled(boolean value) {
        try {
            prefs().edit().putBoolean(PREF_VOICE, value).apply();
        } catch (Throwable e) {
            // A failed write is only logged, and the earlier value stays in effect.
            FileLog.e(e);
        }
    }

    public static boolean stickerConfirmEnabled() {
        try {
            return prefs().getBoolean(PREF_STICKER, true);
        } catch (Throwable e) {
            return true;
        }
    }

    public static void setStickerConfirmEnabled(boolean value) {
        try {
            prefs().edit().putBoolean(PREF_STICKER, value).apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public static boolean gifConfirmEnabled() {
        try {
            return prefs().getBoolean(PREF_GIF, true);
        } catch (Throwable e) {
            return true;
        }
    }

    public static void setGifConfirmEnabled(boolean value) {
        try {
            prefs().edit().putBoolean(PREF_GIF, value).apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public static void confirmDocument(Context context, Theme.ResourcesProvider resourcesProvider,
                                       TLRPC.Document document, boolean isGif, Runnable onConfirm) {
        try {
            // If context or document is missing, the send goes ahead without asking; with a null
            // onConfirm nothing happens.
            if (context == null || document == null || onConfirm == null) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
                return;
            }
            // isGif decides which flag applies; stickers and GIFs are controlled separately.
            boolean enabled = isGif ? gifConfirmEnabled() : stickerConfirmEnabled();
            if (!enabled) {
                onConfirm.run();
                return;
            }

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = AndroidUtilities.dp(20);
            layout.setPadding(pad, pad, pad, AndroidUtilities.dp(4));

            BackupImageView preview = new BackupImageView(context);
            // Picks the thumbnail nearest 180; if the document has none, size is null and no
            // preview is shown.
            TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, 180);
            boolean hasPreview = false;
            if (size != null) {
                try {
                    preview.setImage(ImageLocation.getForDocument(size, document), "180_180", (Drawable) null, (Object) null);
                    hasPreview = true;
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            }
            // The 160dp preview box is added only when setImage succeeded, so a failed load leaves
            // a text-only dialog.
            if (hasPreview) {
                int box = AndroidUtilities.dp(160);
                FrameLayout frame = new FrameLayout(context);
                frame.addView(preview, new FrameLayout.LayoutParams(box, box, Gravity.CENTER));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(box, box);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.bottomMargin = AndroidUtilities.dp(10);
                layout.addView(frame, lp);
            }

            TextView text = new TextView(context);
            String fileName = FileLoader.getDocumentFileName(document);
            String prompt = isGif
                    ? LocaleController.getString(R.string.LuxGramSgGifAsk)
                    : LocaleController.getString(R.string.LuxGramSgStickerAsk);
            // The file name is added on a new line for stickers only, and only when it is
            // non-empty; GIFs show just the prompt.
            text.setText(prompt + (fileName != null && fileName.length() > 0 && !isGif ? "\n" + fileName : ""));
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
            text.setLineSpacing(AndroidUtilities.dp(2), 1.0f);
            layout.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

            // Only the positive button runs onConfirm; Cancel has no listener and simply closes
            // the dialog, so nothing is sent.
            new AlertDialog.Builder(context, resourcesProvider)
                    .setTitle(LocaleController.getString(isGif ? R.string.LuxGramSgGifTitle : R.string.LuxGramSgStickerTitle))
                    .setView(layout)
                    .setPositiveButton(LocaleController.getString(R.string.LuxGramSgSend), (d, w) -> onConfirm.run())
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .create()
                    .show();
        } catch (Throwable e) {
            // An error while building or showing the dialog sends without asking instead of
            // dropping the send.
            FileLog.e(e);
            if (onConfirm != null) {
                onConfirm.run();
            }
        }
    }
}
