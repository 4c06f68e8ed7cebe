/*
 * Where an image's file is: a photo and the size of it wanted.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Which fields are set tells the kind of location: photo with photoSize, document with photoSize
 * for its thumbnail, or document alone for the whole file.
 */
public class ImageLocation {

    public TLRPC.PhotoSize photoSize;
    public TLRPC.Photo photo;
    public TLRPC.Document document;

    /** A thumbnail of a document. */
    public static ImageLocation getForDocument(TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        // Each factory returns null rather than a partly filled location when an argument it needs
        // is null, so callers must check the result.
        if (photoSize == null || document == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.photoSize = photoSize;
        location.document = document;
        return location;
    }

    /** A whole document (its file). */
    public static ImageLocation getForDocument(TLRPC.Document document) {
        if (document == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.document = document;
        return location;
    }

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        if (photoSize == null || photo == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.photoSize = photoSize;
        location.photo = photo;
        return location;
    }
}
