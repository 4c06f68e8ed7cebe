/*
 * Tests draw-and-send. drawAndSend opens the drawing screen from the chat menu and checks that an
 * empty canvas is refused. It draws and undoes one stroke, can pick a colour dot, draws a second
 * stroke and sends it. Account 1 collects new messages, and download fetches the photo through
 * account 1 so pixel colours can be checked. The second test switches the feature off and checks
 * the menu item is gone.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuxGramDrawTest {

    private static void tapMenu() {
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.waitFor(() -> true);
    }

    /**
     * Three touch events draw a horizontal line at height y from x 20 to x 280, 20 ms apart.
     */
    private static void stroke(View canvas, float y) {
        long time = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 280, y, 0));
    }

    /** Omid's copy of the photo, fetched from the server. */
    private static Bitmap download(MessageObject message) {
        TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        req.id = message.messageOwner.media.photo.id;
        AtomicReference<TLObject> answer = new AtomicReference<>();
        ConnectionsManager.getInstance(1).sendRequest(req, (response, error) -> answer.set(response));
        Ui.waitFor(() -> answer.get() != null);
        // The bytes are read from position 0 up to the limit and decoded as an image.
        org.telegram.tgnet.NativeByteBuffer buffer = ((TLRPC.TL_upload_file) answer.get()).bytes;
        byte[] bytes = new byte[buffer.limit()];
        buffer.position(0);
        buffer.readBytes(bytes, false);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private MessageObject drawAndSend(ArrayList<MessageObject> received, String color, float y) {
        tapMenu();
        Ui.tapInDialog("Draw and send");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramDrawActivity);
        View undo = Ui.find(Ui.screen(), "Undo");
        // The canvas is the first child of Undo's third ancestor. The colour dots are the first
        // child of Undo's grandparent, so both depend on this layout.
        ViewGroup frame = (ViewGroup) undo.getParent().getParent().getParent();
        View canvas = frame.getChildAt(0);
        // Sending an empty canvas shows a toast and stays on the drawing screen.
        tapMenu();
        assertEquals("Draw something first", ShadowToast.getTextOfLatestToast());
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramDrawActivity);

        // This stroke sits 40 px below the kept one and is undone, so that spot must come out
        // white.
        stroke(canvas, y + 40);
        undo.performClick();
        if (color != null) {
            ViewGroup dots = (ViewGroup) ((ViewGroup) undo.getParent().getParent()).getChildAt(0);
            // The colour argument is parsed as the index of the dot to click.
            dots.getChildAt(Integer.parseInt(color)).performClick();
        }
        stroke(canvas, y);
        // The size is taken before sending, so the wait ends only when a new message arrives.
        int before = received.size();
        tapMenu();
        Ui.waitFor(() -> received.size() > before);
        assertFalse(LaunchActivity.getLastFragment() instanceof LuxGramDrawActivity);
        assertEquals("Drawing sent", ShadowToast.getTextOfLatestToast());
        MessageObject photo = received.get(received.size() - 1);
        assertTrue(photo.isPhoto());
        // On account 1 the message belongs to dialog 1001.
        assertEquals(1001L, photo.getDialogId());
        return photo;
    }

    @Test
    public void drawingArrivesAsAPhotoOnTheOtherAccount() {
        Ui.launch();
        ArrayList<MessageObject> received = new ArrayList<>();
        // Account 1's observer adds the list of messages passed as the second argument of each
        // new-message notification.
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> received.addAll((ArrayList<MessageObject>) args[1]), NotificationCenter.didReceiveNewMessages);
        Ui.tapRow("Omid Karimi");

        Bitmap first = download(drawAndSend(received, null, 100));
        // With no colour picked, the stroke at y 100 has the default colour, and y 140, where the
        // undone stroke was, is white.
        assertEquals(0xFFF2B33C, first.getPixel(150, 100));
        assertEquals(0xFFFFFFFF, first.getPixel(150, 140));

        // Dot index 2 colours the stroke at y 60, and y 100 stays white.
        Bitmap second = download(drawAndSend(received, "2", 60));
        assertEquals(0xFF7B4BD6, second.getPixel(150, 60));
        assertEquals(0xFFFFFFFF, second.getPixel(150, 100));
    }

    @Test
    public void drawItemShowsOnlyWhileItsSwitchIsOn() {
        Ui.launch();
        Ui.openMenu("Settings");
        // The "Draw and send" switch starts on, so this click turns it off.
        Ui.find(Ui.screen(), "Draw and send").performClick();
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Omid Karimi");
        tapMenu();
        // The overflow still lists "AI summary" but no longer "Draw and send".
        View menu = Ui.openOverlayMenu(Ui.screen());
        assertNotNull(Ui.find(menu, "AI summary"));
        assertNull(Ui.find(menu, "Draw and send"));
    }
}
