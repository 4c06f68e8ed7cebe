/*
 * Turns a replied-to photo or image document into a 512×512 WebP sticker, turns a static sticker
 * or image document back into a JPEG photo, and copies a replied message into the account's own
 * chat. Each public entry checks the reply and finds the media's local file. If the file is
 * missing, it starts a download and hands a retry of itself to poll, which re-checks every 500 ms
 * on the UI thread. Decoding and encoding run on Utilities.globalQueue, and sending goes back
 * through the UI thread. Every failure is logged and reported to the source dialog through notice.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * «ساختِ استیکر»:
 * • عکس یا فایل تصویریِ ریپلای‌شده → استیکر وب‌پی ۵۱۲×۵۱۲.
 * • بازگشت از استیکر به عکس → فایل jpg (کیفیت بالا).
 * • ذخیره در پیام‌های ذخیره‌شده (Saved Messages).
 * اگر رسانه هنوز دانلود نشده باشد، دانلود آغاز می‌شود و پس از آماده شدن
 * فایل، عملیات خودکار دوباره اجرا می‌شود؛ هر عملیات فقط پس از ریپلای ممکن است.
 */
public class LuxGramStickerTools {

    /** حداکثر تعداد بررسی فایل در حال دانلود (هر ۵۰۰ میلی‌ثانیه یک بار). */
    private static final int MAX_ATTEMPTS = 30;

    // ================= تبدیل به استیکر =================
    public static void toSticker(int currentAccount, long dialogId, MessageObject reply) {
        // Any exception, including one from the file lookups, is logged and reported as a
        // conversion failure instead of reaching the caller.
        try {
            if (reply == null || reply.messageOwner == null || reply.messageOwner.media == null) {
                notice(currentAccount, dialogId, "↩️ " + LocaleController.getString(R.string.LuxGramSmartNeedReply));
                return;
            }
            TLRPC.MessageMedia media = reply.messageOwner.media;
            // Photos win over documents. Only a TL_document is accepted as the other source, so
            // every other media kind ends at the final notice.
            if (media.photo != null) {
                // Picks the stored size closest to 1280 px, and the download below requests that
                // same size, so the polled path and the later decode refer to one file.
                TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, 1280);
                if (size == null || size.location == null) {
                    notice(currentAccount, dialogId, "⛔️ عکسی برای تبدیل پیدا نشد");
                    return;
                }
                // A null path, a missing file and an empty file all count as not yet downloaded.
                File file = FileLoader.getInstance(currentAccount).getPathToAttach(size, true);
                if (file == null || !file.exists() || file.length() == 0) {
                    FileLoader.getInstance(currentAccount).loadFile(ImageLocation.getForPhoto(size, media.photo), media.photo, null, 0, 0);
                    notice(currentAccount, dialogId, "⏳ عکس در حال دانلود است، چند لحظه بعد دوباره بفرست");
                    // The retry re-enters toSticker with the same reply, so once the file is
                    // present it reaches processSticker.
                    poll(currentAccount, file, () -> toSticker(currentAccount, dialogId, reply), dialogId);
                    return;
                }
                processSticker(currentAccount, dialogId, file);
            } else if (media.document instanceof TLRPC.TL_document) {
                TLRPC.TL_document doc = (TLRPC.TL_document) media.document;
                File file = FileLoader.getInstance(currentAccount).getPathToAttach(doc, true);
                if (file == null || !file.exists() || file.length() == 0) {
                    FileLoader.getInstance(currentAccount).loadFile(doc, null, 0, 0);
                    notice(currentAccount, dialogId, "⏳ فایل در حال دانلود است، چند لحظه بعد دوباره بفرست");
                    poll(currentAccount, file, () -> toSticker(currentAccount, dialogId, reply), dialogId);
                    return;
                }
                processSticker(currentAccount, dialogId, file);
            } else {
                notice(currentAccount, dialogId, "⛔️ روی یک عکس ریپلای کن تا استیکر شود");
            }
        } catch (Throwable e) {
            FileLog.e(e);
            notice(currentAccount, dialogId, "⛔️ تبدیل به استیکر ناموفق بود");
        }
    }

    /**
     * The whole job runs on the global queue, so decoding, scaling and file writing stay off the
     * caller's thread and this method returns at once.
     */
    private static void processSticker(final int currentAccount, final long dialogId, final File file) {
        Utilities.globalQueue.postRunnable(() -> {
            try {
                Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (src == null) {
                    notice(currentAccount, dialogId, "⛔️ فایل تصویری قابل خواندن نبود");
                    return;
                }
                // Centre crop to a square. For a 1280×720 image, min is 720, x is (1280−720)/2 =
                // 280 and y is 0, so the middle 720×720 is kept and then scaled to 512×512.
                int min = Math.min(src.getWidth(), src.getHeight());
                int x = (src.getWidth() - min) / 2;
                int y = (src.getHeight() - min) / 2;
                Bitmap cropped = Bitmap.createBitmap(src, x, y, min, min);
                Bitmap resized = Bitmap.createScaledBitmap(cropped, 512, 512, true);
                // createBitmap and createScaledBitmap may hand back their input unchanged, so an
                // intermediate bitmap is recycled only when it is a separate object from the one
                // still in use.
                if (resized != cropped && cropped != src) {
                    cropped.recycle();
                }
                if (resized != src) {
                    src.recycle();
                }
                // A timestamped name in the cache directory keeps repeated conversions from
                // writing to the same file.
                File out = new File(ApplicationLoader.applicationContext.getCacheDir(), "luxgram_sticker_" + System.currentTimeMillis() + ".webp");
                Bitmap.CompressFormat format;
                // From API 30, WEBP_LOSSY replaces the deprecated WEBP constant; both encode at
                // quality 90 here.
                if (Build.VERSION.SDK_INT >= 30) {
                    format = Bitmap.CompressFormat.WEBP_LOSSY;
                } else {
                    format = Bitmap.CompressFormat.WEBP;
                }
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    resized.compress(format, 90, fos);
                }

                // Builds a document that exists only locally: zero id and dc_id and an empty file
                // reference, with the upload coming from the path handed to sendMessage below.
                TLRPC.TL_document document = new TLRPC.TL_document();
                document.id = 0;
                document.dc_id = 0;
                document.mime_type = "image/webp";
                document.file_reference = new byte[0];
                document.date = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
                document.size = out.length();
                TLRPC.TL_documentAttributeFilename filename = new TLRPC.TL_documentAttributeFilename();
                filename.file_name = "luxsticker.webp";
                document.attributes.add(filename);
                // The sticker attribute has an empty set and mask off, which marks the document as
                // a standalone sticker rather than a plain file.
                TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
                sticker.alt = "";
                sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty();
                sticker.mask = false;
                document.attributes.add(sticker);
                // A 72×72 JPEG at quality 60 goes into the document's thumbs as a small preview.
                Bitmap thumb = Bitmap.createScaledBitmap(resized, 72, 72, true);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                thumb.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                TLRPC.TL_photoCachedSize cached = new TLRPC.TL_photoCachedSize();
                cached.type = "s";
                cached.w = 72;
                cached.h = 72;
                cached.bytes = bos.toByteArray();
                document.thumbs.add(cached);

                SendMessagesHelper.getInstance(currentAccount).sendMessage(
                    SendMessagesHelper.SendMessageParams.of(document, null, out.getAbsolutePath(), dialogId,
                        null, null, null, null, null, null, true, 0, 0, 0, null, null, false));
                // Both bitmaps are freed only after their bytes are in the output file and the
                // thumbnail array.
                resized.recycle();
                thumb.recycle();
            } catch (Throwable e) {
                FileLog.e(e);
                notice(currentAccount, dialogId, "⛔️ تبدیل به استیکر ناموفق بود");
            }
        });
    }

    // ================= بازگشت از استیکر به عکس =================
    public static void toPhoto(int currentAccount, long dialogId, MessageObject reply) {
        // Uses the same reply check and download-then-retry flow as toSticker, but only documents
        // are accepted, and their MIME type decides whether a still image can be decoded.
        try {
            if (reply == null || reply.messageOwner == null || reply.messageOwner.media == null) {
                notice(currentAccount, dialogId, "↩️ " + LocaleController.getString(R.string.LuxGramSmartNeedReply));
                return;
            }
            TLRPC.MessageMedia media = reply.messageOwner.media;
            if (media.photo != null) {
                notice(currentAccount, dialogId, "🙂 این از قبل عکس است");
                return;
            }
            if (!(media.document instanceof TLRPC.TL_document)) {
                notice(currentAccount, dialogId, "⛔️ روی یک استیکر یا فایل وب‌پی ریپلای کن");
                return;
            }
            TLRPC.TL_document doc = (TLRPC.TL_document) media.document;
            // A null MIME type becomes empty, which matches none of the checks below and ends at
            // the not-an-image notice.
            String mime = doc.mime_type == null ? "" : doc.mime_type;
            boolean isWebp = mime.contains("webp");
            // Animated and video stickers are turned away before the image check. For example,
            // video/webm matches the second test.
            if (mime.contains("tgs") || "application/x-tgsticker".equals(mime)) {
                notice(currentAccount, dialogId, "⛔️ استیکرهای انیمیشنی (TGS) پشتیبانی نمی‌شوند");
                return;
            }
            if (mime.contains("webm") || mime.contains("video")) {
                notice(currentAccount, dialogId, "⛔️ استیکرهای ویدیویی (WEBM) پشتیبانی نمی‌شوند");
                return;
            }
            // Anything else passes if it is WebP or its MIME type contains "image", such as
            // image/png.
            if (!isWebp && !mime.contains("image")) {
                notice(currentAccount, dialogId, "⛔️ این فایل تصویر نیست");
                return;
            }
            File file = FileLoader.getInstance(currentAccount).getPathToAttach(doc, true);
            if (file == null || !file.exists() || file.length() == 0) {
                FileLoader.getInstance(currentAccount).loadFile(doc, null, 0, 0);
                notice(currentAccount, dialogId, "⏳ استیکر در حال دانلود است، چند لحظه بعد دوباره بفرست");
                poll(currentAccount, file, () -> toPhoto(currentAccount, dialogId, reply), dialogId);
                return;
            }
            processPhoto(currentAccount, dialogId, file);
        } catch (Throwable e) {
            FileLog.e(e);
            notice(currentAccount, dialogId, "⛔️ تبدیل به عکس ناموفق بود");
        }
    }

    /**
     * Decoding and writing run on the global queue; only the final send is posted back to the UI
     * thread.
     */
    private static void processPhoto(final int currentAccount, final long dialogId, final File file) {
        Utilities.globalQueue.postRunnable(() -> {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                // The first attempt decodes at full size, since inSampleSize 1 means no
                // downscaling.
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                if (bmp == null) {
                    // If the first decode fails, this reads only the bounds and subsamples so the
                    // shorter side lands near 640 px. For 2048×1536, base is 1536 and 1536/640 is
                    // 2, so every second pixel is kept. Sides under 640 or unreadable bounds give
                    // the minimum sample of 1.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    opts.inJustDecodeBounds = false;
                    int base = Math.min(opts.outWidth, opts.outHeight);
                    opts.inSampleSize = Math.max(1, base / 640);
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                }
                if (bmp == null) {
                    notice(currentAccount, dialogId, "⛔️ استیکر قابل تبدیل نبود");
                    return;
                }
                // Writes the decoded bitmap as a quality-92 JPEG to a timestamped cache file, then
                // frees the bitmap.
                File out = new File(ApplicationLoader.applicationContext.getCacheDir(), "luxgram_photo_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                }
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
                // prepareSendingPhoto runs on the UI thread and sends the new JPEG as an ordinary
                // photo to the dialog the command came from; errors there are only logged.
                AndroidUtilities.runOnUIThread(() -> {
                    try {
                        SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(currentAccount),
                            out.getAbsolutePath(), null, null, dialogId, null, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0, false, null, null, 0, 0, 0, null);
                    } catch (Throwable e2) {
                        FileLog.e(e2);
                    }
                });
            } catch (Throwable e) {
                FileLog.e(e);
                notice(currentAccount, dialogId, "⛔️ تبدیل به عکس ناموفق بود");
            }
        });
    }

    // ================= ذخیره در پیام‌های ذخیره‌شده =================
    public static void saveToPv(int currentAccount, long dialogId, MessageObject reply) {
        // Copies the replied message into the chat whose dialog id is the client's own user id,
        // while status notices still go to the original dialog.
        try {
            if (reply == null || reply.messageOwner == null) {
                notice(currentAccount, dialogId, "↩️ " + LocaleController.getString(R.string.LuxGramSmartNeedReply));
                return;
            }
            final long selfId = UserConfig.getInstance(currentAccount).getClientUserId();
            // A zero user id is treated as no own chat being available, so nothing is sent.
            if (selfId == 0) {
                notice(currentAccount, dialogId, "⛔️ پیام‌های ذخیره‌شده در دسترس نیست");
                return;
            }
            TLRPC.MessageMedia media = reply.messageOwner.media;
            // A message with a photo or document takes the media path and always returns from it.
            // Only messages without such media fall through to sending their text.
            if (media != null && !(media instanceof TLRPC.TL_messageMediaEmpty)
                    && (media.photo != null || media.document != null)) {
                // تلاش برای ارسال مستقیم اگر رسانه در دسترس است
                if (media.photo != null) {
                    TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, 1280);
                    if (size == null || size.location == null) {
                        notice(currentAccount, dialogId, "⛔️ عکس پست پیدا نشد");
                        return;
                    }
                    File file = FileLoader.getInstance(currentAccount).getPathToAttach(size, true);
                    if (file == null || !file.exists() || file.length() == 0) {
                        FileLoader.getInstance(currentAccount).loadFile(ImageLocation.getForPhoto(size, media.photo), media.photo, null, 0, 0);
                        notice(currentAccount, dialogId, "⏳ در حال دانلود عکس…");
                        // The retry sends the same photo file once it exists, rather than running
                        // saveToPv again.
                        poll(currentAccount, file, () -> sendSavedPhoto(currentAccount, selfId, file, dialogId), dialogId);
                        return;
                    }
                    sendSavedPhoto(currentAccount, selfId, file, dialogId);
                } else if (media.document instanceof TLRPC.TL_document) {
                    TLRPC.TL_document doc = (TLRPC.TL_document) media.document;
                    File file = FileLoader.getInstance(currentAccount).getPathToAttach(doc, true);
                    if (file == null || !file.exists() || file.length() == 0) {
                        FileLoader.getInstance(currentAccount).loadFile(doc, null, 0, 0);
                        notice(currentAccount, dialogId, "⏳ در حال دانلود فایل…");
                        // The retry passes the original document object and its downloaded path to
                        // sendSavedDocument.
                        poll(currentAccount, file, () -> sendSavedDocument(currentAccount, selfId, doc, file, dialogId), dialogId);
                        return;
                    }
                    sendSavedDocument(currentAccount, selfId, doc, file, dialogId);
                } else {
                    notice(currentAccount, dialogId, "⛔️ این نوع پست قابل ذخیره نیست");
                }
                return;
            }
            // Text-only path: a null or empty message body leaves nothing to save.
            String text = reply.messageOwner.message;
            if (text == null || text.length() == 0) {
                notice(currentAccount, dialogId, "⛔️ این پست قابل ذخیره نیست");
                return;
            }
            SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(text, selfId));
            notice(currentAccount, dialogId, "✅ در پیام‌های ذخیره‌شده ذخیره شد");
        } catch (Throwable e) {
            FileLog.e(e);
            notice(currentAccount, dialogId, "⛔️ ذخیره‌سازی ناموفق بود");
        }
    }

    /**
     * Sends the downloaded photo file to the own chat on the UI thread. The success notice is
     * posted only if prepareSendingPhoto does not throw.
     */
    private static void sendSavedPhoto(final int currentAccount, final long selfId, final File file, final long dialogId) {
        AndroidUtilities.runOnUIThread(() -> {
            try {
                SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(currentAccount),
                    file.getAbsolutePath(), null, null, selfId, null, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0, false, null, null, 0, 0, 0, null);
                notice(currentAccount, dialogId, "✅ در پیام‌های ذخیره‌شده ذخیره شد");
            } catch (Throwable e) {
                FileLog.e(e);
            }
        });
    }

    /**
     * Sends the original document with its local path to the own chat on the UI thread. Success is
     * reported to the source dialog only when sendMessage returns normally.
     */
    private static void sendSavedDocument(final int currentAccount, final long selfId, final TLRPC.TL_document doc,
                                          final File file, final long dialogId) {
        AndroidUtilities.runOnUIThread(() -> {
            try {
                SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(
                    doc, null, file.getAbsolutePath(), selfId, null, null, null, null, null, null, true, 0, 0, 0, null, null, false));
                notice(currentAccount, dialogId, "✅ در پیام‌های ذخیره‌شده ذخیره شد");
            } catch (Throwable e) {
                FileLog.e(e);
            }
        });
    }

    // ================= ابزارهای کمکی =================
    /** منتظر آماده شدن فایل رسانه می‌ماند و سپس Runnable را اجرا می‌کند. */
    private static void poll(final int currentAccount, final File file, final Runnable action, final long dialogId) {
        // Starts at attempt 0, which checks the file right away on the caller's thread before any
        // delay.
        pollOnce(currentAccount, file, action, dialogId, 0);
    }

    /**
     * Each attempt either runs the action on the UI thread once the file is non-empty, or
     * reschedules itself 500 ms later. With MAX_ATTEMPTS at 30, it gives up after about 15 seconds
     * with a timeout notice. A null file never becomes ready, so that case always ends at the
     * timeout.
     */
    private static void pollOnce(final int currentAccount, final File file, final Runnable action, final long dialogId, final int attempt) {
        if (file != null && file.exists() && file.length() > 0) {
            AndroidUtilities.runOnUIThread(action);
            return;
        }
        if (attempt >= MAX_ATTEMPTS) {
            notice(currentAccount, dialogId, "⌛️ دانلود طول کشید؛ لطفاً دوباره امتحان کن");
            return;
        }
        AndroidUtilities.runOnUIThread(() -> pollOnce(currentAccount, file, action, dialogId, attempt + 1), 500);
    }

    /**
     * Posts text as an ordinary message into dialogId on the UI thread through the account the
     * work is for. Any failure is swallowed, so a notice can never throw into its caller.
     */
    private static void notice(final int currentAccount, final long dialogId, final String text) {
        AndroidUtilities.runOnUIThread(() -> {
            try {
                SendMessagesHelper.getInstance(currentAccount)
                    .sendMessage(SendMessagesHelper.SendMessageParams.of(text, dialogId));
            } catch (Throwable ignore) {
            }
        });
    }
}
