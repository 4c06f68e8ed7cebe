/*
 * Checks where a chat's background pattern comes from. The default wallpaper draws a visible
 * pattern, a slug chosen in Settings ends up as a saved picture file, and an unknown slug is
 * recorded as rejected and leaves the drawable without a mask. choose() leaves the chat, sets the
 * slug through the Settings dialog and returns to the chat list; openChat() then reopens the chat
 * to get a fresh drawable.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.Components.ChatWallpaperDrawable;
import org.telegram.utils.wallpaper.WallpaperFiles;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperMaskLoaderTest {

    /** Opens the chat with Omid and waits for its background's pattern (or the end of the wait). */
    private static ChatWallpaperDrawable openChat() {
        Ui.tapRow("Omid Karimi");
        // The background sits on the parent of the message list, not on the list itself.
        return (ChatWallpaperDrawable) ((android.view.View) Ui.first(Ui.screen(), org.telegram.ui.Components.RecyclerListView.class).getParent()).getBackground();
    }

    private static void choose(String slug) {
        // Closes the open chat first, since the menu is on the chat list.
        LaunchActivity.getLastFragment().finishFragment();
        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Chat wallpaper").performClick();
        Ui.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class).setText(slug);
        // OK confirms the typed slug; finishing the Settings screen then returns to the chat list.
        Ui.tapButton("OK");
        LaunchActivity.getLastFragment().finishFragment();
    }

    @Test
    public void theChatShowsTheBundledOrTheServersPatternAndAnUnknownSlugIsRejected() {
        Ui.launch();
        ChatWallpaperDrawable background = openChat();
        Ui.waitFor(() -> background.mask != null);
        Bitmap shown = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 96, 96);
        background.draw(new Canvas(shown));
        // A flat colour would give equal corner and centre pixels in the 96 by 96 drawing, so
        // differing pixels show a pattern was drawn.
        assertNotEquals(shown.getPixel(0, 0), shown.getPixel(48, 48));

        choose("mountains");
        ChatWallpaperDrawable mountains = openChat();
        Ui.waitFor(() -> mountains.mask != null);
        // The chosen pattern is expected among the user pictures as pattern_ plus the slug plus
        // .png.
        assertTrue(WallpaperFiles.userPicture("pattern_mountains.png").exists());

        choose("nosuch");
        ChatWallpaperDrawable unknown = openChat();
        Ui.waitFor(() -> ApplicationLoader.applicationContext.getSharedPreferences("wallpaper_patterns", Context.MODE_PRIVATE).contains("rejected_nosuch"));
        // Once the rejection is recorded, settling lets any late load finish before the test
        // checks that no mask was set.
        Ui.settle();
        assertNull(unknown.mask);
    }
}
