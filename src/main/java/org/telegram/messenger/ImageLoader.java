/*
 * The app's image memory. Images here are decoded by each view that shows them and kept by
 * nothing else, so clearing the memory leaves nothing to free.
 */
package org.telegram.messenger;

public class ImageLoader {

    private static final ImageLoader Instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return Instance;
    }

    public void clearMemory() {
    }
}
