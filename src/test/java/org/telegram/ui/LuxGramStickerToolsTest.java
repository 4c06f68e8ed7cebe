/*
 * Checks the smart-reply media tools: a replied photo becomes a sticker, a photo is saved to Saved
 * Messages, and a sticker turns back into a photo. Account 1 sends a generated 640x480 JPEG into
 * its chat with account 0, and account 0 replies to it with commands; results are read from both
 * accounts' last messages. A command sent without a reply, or aimed at media already in the target
 * form, gets a notice instead. The await helper advances the main looper 50 ms per poll so the 500
 * ms download retry gets to run.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.LuxGramSmartReply;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.tgnet.TLRPC;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LuxGramStickerToolsTest {

    /**
     * Returns the whole MessageObject, or null while the dialog has no last message, which the
     * Saved Messages wait checks for.
     */
    private static MessageObject last(int account, long dialogId) {
        return MessagesController.getInstance(account).dialogMessage.get(dialogId);
    }

    /** Waits while the app's clock runs: a file not yet downloaded is polled every 500 ms. */
    private static void await(java.util.function.BooleanSupplier condition) {
        Ui.waitFor(() -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static void replyWith(String message, String command) {
        Ui.longPressRow(message);
        Ui.tapInDialog("Reply");
        Ui.send(command);
    }

    @Test
    public void repliedPhotoBecomesStickerAndSavedCopy() throws Exception {
        Ui.launch();
        LuxGramSmartReply.getInstance(0).setPvEnabled(true);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lake.jpg");
        // A blank 640x480 image written to the cache dir is enough to be sent as a photo.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Sent by account 1 to dialog 1001 with the caption "The lake", the text the reply helper
        // long-presses later.
        SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(1), file.getPath(), null, 1001, null, null, null, "The lake", null, null, null, 0,
                null, true, 0, 0, null);
        Ui.waitFor(() -> last(0, 1002).isPhoto());

        LuxGramSmartReplyGroupTest.open("Omid Karimi");
        Ui.send("استیکر شو");
        // Without a reply the sticker command answers with a request to reply to a message.
        Ui.waitFor(() -> last(0, 1002).messageOwner.message.contains("Reply to a message"));
        replyWith("The lake", "عکس شو");
        // The photo command on a photo only answers that it already is one.
        Ui.waitFor(() -> last(0, 1002).messageOwner.message.equals("🙂 این از قبل عکس است"));

        Thread.sleep(800); // past the 700 ms echo guard of the first "استیکر شو"
        replyWith("The lake", "استیکر شو");
        // The sticker reaches account 1 as a document with MIME type image/webp, and its second
        // attribute marks it as a sticker.
        await(() -> last(1, 1001).messageOwner.media instanceof TLRPC.TL_messageMediaDocument);
        TLRPC.Document sticker = last(1, 1001).messageOwner.media.document;
        assertEquals("image/webp", sticker.mime_type);
        assertTrue(sticker.attributes.get(1) instanceof TLRPC.TL_documentAttributeSticker);
        Ui.waitFor(() -> last(0, 1002).isSticker());
        // Kept for the reverse conversion at the end.
        MessageObject stickerMessage = last(0, 1002);

        // A tool run by account 1 (not the selected account) tells its notice from account 1.
        LuxGramSmartReply.getInstance(1).setPvEnabled(true);
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("ذخیره", 1001));
        // The notice for account 1's reply-less save is sent from account 1, so account 0 sees it
        // as incoming.
        Ui.waitFor(() -> !last(0, 1002).isOut() && last(0, 1002).messageOwner.message.contains("Reply to a message"));

        replyWith("The lake", "ذخیره");
        // Dialog 1001 is account 0's own user id, so its last message is the saved photo.
        await(() -> last(0, 1001) != null && last(0, 1001).isPhoto());
        Ui.waitFor(() -> last(0, 1002).messageOwner.message.equals("✅ در پیام‌های ذخیره‌شده ذخیره شد"));

        // The sticker made above, replied to, comes back as a photo.
        SendMessagesHelper.SendMessageParams toPhoto = SendMessagesHelper.SendMessageParams.of("عکس شو", 1002);
        // Setting replyToMsg on the params makes the command a reply without going through the
        // message menu.
        toPhoto.replyToMsg = stickerMessage;
        SendMessagesHelper.getInstance(0).sendMessage(toPhoto);
        await(() -> last(1, 1001).isPhoto());
    }
}
