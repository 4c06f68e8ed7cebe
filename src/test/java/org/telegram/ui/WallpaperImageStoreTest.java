/*
 * The chat background's wallpaper image store: the first chat loads the pattern and keeps it there,
 * later chats draw what the store holds, and a stored file that is no picture is loaded again.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.Components.ChatWallpaperDrawable;
import org.telegram.utils.wallpaper.WallpaperImageStore;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperImageStoreTest {

    /**
     * If a chat is open, returns to the chat list first, so the row can be tapped again and a
     * fresh drawable is built; the background sits on the parent of the message list.
     */
    private static ChatWallpaperDrawable openChat() {
        if (!(LaunchActivity.getLastFragment() instanceof DialogsActivity)) {
            LaunchActivity.getLastFragment().finishFragment();
        }
        Ui.tapRow("Omid Karimi");
        return (ChatWallpaperDrawable) ((android.view.View) Ui.first(Ui.screen(), org.telegram.ui.Components.RecyclerListView.class).getParent()).getBackground();
    }

    @Test
    public void theChatBackgroundIsKeptInTheStoreAndDrawnFromIt() throws Exception {
        Ui.launch();
        // The store key comes from the hash of the current wallpaper slug.
        String name = WallpaperImageStore.photoName(ChatWallpaperDrawable.getSlug().hashCode());
        ChatWallpaperDrawable first = openChat();
        // Loading is asynchronous, so the first chat waits for the mask before the store is
        // checked.
        Ui.waitFor(() -> first.mask != null);
        assertTrue(WallpaperImageStore.contains(name));

        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        WallpaperImageStore.save(name, red);
        // Read without waiting, so a picture already in the store is expected to be drawn as soon
        // as the chat opens.
        assertEquals(Color.RED, openChat().mask.bitmap.getPixel(0, 0));

        // Overwrites the stored file with three bytes that decode as no picture.
        Files.write(new File(ApplicationLoader.applicationContext.getCacheDir(), "wallpaper/image/" + name).toPath(), new byte[]{1, 2, 3});
        ChatWallpaperDrawable reloaded = openChat();
        Ui.waitFor(() -> reloaded.mask != null);
        // The bad file is expected to be loaded again instead of drawn, so the mask is not red and
        // the store holds the name once more.
        assertNotEquals(Color.RED, reloaded.mask.bitmap.getPixel(0, 0));
        assertTrue(WallpaperImageStore.contains(name));
    }
}
