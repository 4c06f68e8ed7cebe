/*
 * The account's media files: where each photo size and document is kept on disk, and their
 * download from the server (upload.getFile by the photo's or document's id).
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FileLoader extends BaseController {

    private static final FileLoader[] Instance = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];

    public static synchronized FileLoader getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new FileLoader(num);
        }
        return Instance[num];
    }

    private FileLoader(int num) {
        super(num);
    }

    /** The size whose longer side is closest to side, or null when there is none. */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        TLRPC.PhotoSize closest = null;
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            TLRPC.PhotoSize size = sizes.get(i);
            if (size != null && (closest == null || Math.abs(Math.max(size.w, size.h) - side) < Math.abs(Math.max(closest.w, closest.h) - side))) {
                closest = size;
            }
        }
        return closest;
    }

    public static final int MEDIA_DIR_IMAGE = 0;
    public static final int MEDIA_DIR_AUDIO = 1;
    public static final int MEDIA_DIR_VIDEO = 2;
    public static final int MEDIA_DIR_DOCUMENT = 3;
    public static final int MEDIA_DIR_CACHE = 4;
    private static final String[] MEDIA_DIR_NAMES = {"images", "audio", "video", "documents", "cache"};

    /** The folder (in the app's cache) where files of that kind are kept. */
    public static File getDirectory(int type) {
        File directory = new File(ApplicationLoader.applicationContext.getCacheDir(), MEDIA_DIR_NAMES[type]);
        directory.mkdirs();
        return directory;
    }

    public File getPathToAttach(TLObject attach) {
        return getPathToAttach(attach, false);
    }

    /** The document's file name (its file name attribute), or "". */
    public static String getDocumentFileName(TLRPC.Document document) {
        for (int i = 0; document != null && i < document.attributes.size(); i++) {
            if (document.attributes.get(i) instanceof TLRPC.TL_documentAttributeFilename) {
                return document.attributes.get(i).file_name;
            }
        }
        return "";
    }

    /** Where the file of a photo size or a document is (or will be, once loaded); null for other objects. */
    public File getPathToAttach(TLObject attach, boolean saveAsFile) {
        String mime = attach instanceof TLRPC.Document && ((TLRPC.Document) attach).mime_type != null ? ((TLRPC.Document) attach).mime_type : "";
        File directory = getDirectory(!(attach instanceof TLRPC.Document) ? MEDIA_DIR_IMAGE : mime.startsWith("video/") ? MEDIA_DIR_VIDEO
                : mime.startsWith("audio/") ? MEDIA_DIR_AUDIO : MEDIA_DIR_DOCUMENT);
        if (attach instanceof TLRPC.PhotoSize && ((TLRPC.PhotoSize) attach).location != null) {
            TLRPC.PhotoSize size = (TLRPC.PhotoSize) attach;
            return new File(directory, "photo_" + size.location.volume_id + "_" + size.location.local_id + "_" + size.type + ".jpg");
        } else if (attach instanceof TLRPC.Document) {
            return new File(directory, "doc_" + ((TLRPC.Document) attach).id);
        }
        return null;
    }

    /** Where the message's document or (largest) photo is kept; null for other messages. */
    public File getPathToMessage(TLRPC.Message message) {
        TLRPC.MessageMedia media = message != null ? message.media : null;
        if (media != null && media.document != null) {
            return getPathToAttach(media.document);
        }
        return media != null && media.photo != null ? getPathToAttach(getClosestPhotoSizeWithSize(media.photo.sizes, Integer.MAX_VALUE)) : null;
    }

    /** The name a file's load notifications carry (its file's name). */
    public static String getAttachFileName(TLRPC.Document document) {
        return "doc_" + document.id;
    }

    public void loadFile(ImageLocation location, Object parentObject, String ext, int priority, int cacheType) {
        if (location != null && location.photo == null && location.photoSize == null) {
            loadFile(location.document, parentObject, priority, cacheType);
        } else if (location != null) {
            download(location.photo.id, getPathToAttach(location.photoSize, true));
        }
    }

    public void loadFile(TLRPC.Document document, Object parentObject, int priority, int cacheType) {
        if (document != null) {
            download(document.id, getPathToAttach(document, true));
        }
    }

    /** Asks the server for the file's bytes and writes them to path (whole, under a temporary name first). */
    private void download(long id, File path) {
        TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        req.id = id;
        getConnectionsManager().sendRequest(req, (response, error) -> {
            if (!(response instanceof TLRPC.TL_upload_file)) {
                FileLog.e("load failed: " + (error != null ? error.text : "no file"));
                getNotificationCenter().postNotificationName(NotificationCenter.fileLoadFailed, path.getName(), error != null ? error.text : "");
                return;
            }
            File temp = new File(path.getPath() + ".temp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                org.telegram.tgnet.NativeByteBuffer bytes = ((TLRPC.TL_upload_file) response).bytes;
                byte[] data = new byte[bytes.limit()];
                bytes.position(0);
                bytes.readBytes(data, false);
                out.write(data);
            } catch (Exception e) {
                FileLog.e(e);
                temp.delete();
                getNotificationCenter().postNotificationName(NotificationCenter.fileLoadFailed, path.getName(), "");
                return;
            }
            temp.renameTo(path);
            getNotificationCenter().postNotificationName(NotificationCenter.fileLoaded, path.getName(), path);
        });
    }
}
