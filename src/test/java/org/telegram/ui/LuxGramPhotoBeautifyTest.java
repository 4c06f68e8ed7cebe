/*
 * Checks the camera looks and face edits applied to photos sent from a chat. Each test writes a
 * generated bitmap to a file and answers the chat menu's picker with it. It then waits until
 * account 1 receives the photo, downloads the bytes back and compares pixels with the source.
 * Native graphics mode makes Bitmap, Canvas and PNG encoding do real pixel work. Every test calls
 * start first to register the observer that fills received.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuxGramPhotoBeautifyTest {

    /**
     * Messages account 1 receives, in arrival order; the last one is taken as the photo just sent.
     */
    private final ArrayList<MessageObject> received = new ArrayList<>();
    private LaunchActivity activity;

    private void start() {
        // The launched activity is kept so that picker results can be delivered to it.
        activity = Ui.launch();
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> received.addAll((ArrayList<MessageObject>) args[1]), NotificationCenter.didReceiveNewMessages);
    }

    private static void pickLook(String look) {
        Ui.openMenu("Settings");
        // Opens the Camera look row's dialog, picks the named look, and returns to the chat list.
        Ui.find(Ui.screen(), "Camera look:").performClick();
        Ui.tapInDialog(look);
        LaunchActivity.getLastFragment().finishFragment();
        Ui.waitFor(() -> true);
    }

    /** Taps the chat's menu item and answers its picker with the file. */
    private void pick(String item, File file, int result) {
        // Answers the first picker the activity started, which must be GET_CONTENT, with the
        // file's URI and the given result code, so a cancel can be sent too.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog(item);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, result, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks the image in the chat's menu item; what reaches Omid's account. */
    private Bitmap attach(String item, Bitmap image) throws Exception {
        // Written as PNG, which is lossless, so any pixel difference in the download does not come
        // from the file format.
        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The count is taken before the pick so that the wait ends only on a new arrival.
        int before = received.size();
        pick(item, file, Activity.RESULT_OK);
        Ui.waitFor(() -> received.size() > before);
        MessageObject photo = received.get(received.size() - 1);
        assertTrue(photo.isPhoto());
        return download(photo);
    }

    private static Bitmap download(MessageObject message) {
        TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        // Asks account 1's connection for the file by the photo's id and waits until the callback
        // sets the answer.
        req.id = message.messageOwner.media.photo.id;
        AtomicReference<TLObject> answer = new AtomicReference<>();
        ConnectionsManager.getInstance(1).sendRequest(req, (response, error) -> answer.set(response));
        Ui.waitFor(() -> answer.get() != null);
        org.telegram.tgnet.NativeByteBuffer buffer = ((TLRPC.TL_upload_file) answer.get()).bytes;
        // Copies the buffer from position 0 up to its limit into a byte array, then decodes that
        // as a bitmap.
        byte[] bytes = new byte[buffer.limit()];
        buffer.position(0);
        buffer.readBytes(bytes, false);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A blue-green scene with no skin tones. */
    private static Bitmap scene() {
        // 120 by 90 pixels: red fixed at 30, green rising with x from 100 to 159, blue rising with
        // y from 160 to 189; the centre pixel (60,45) is (30,130,175).
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                bitmap.setPixel(x, y, Color.rgb(30, 100 + x / 2, 160 + y / 3));
            }
        }
        return bitmap;
    }

    /** A face (textured skin, dark eyes, red mouth) on a plain background, or a person on stripes. */
    private static Bitmap portrait(boolean stripes) {
        // 200 by 200; pixels inside the ellipse centred at (100,95) with half-widths 50 and 65 get
        // skin colours, the rest the background.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Stripes are 4 pixels wide and alternate yellow and green by (x/4)%2; the plain
                // background is solid blue.
                int background = !stripes ? Color.rgb(40, 80, 200) : (x / 4) % 2 == 0 ? Color.rgb(230, 230, 60) : Color.rgb(40, 160, 60);
                float dx = (x - 100) / 50f, dy = (y - 95) / 65f;
                // The noise cycles through -12, -6, 0, 6, 12 along x*7+y*13 to texture the skin;
                // red shifts by half of it, green and blue by all of it.
                int noise = ((x * 7 + y * 13) % 5 - 2) * 6;
                bitmap.setPixel(x, y, dx * dx + dy * dy <= 1 ? Color.rgb(220 + noise / 2, 170 + noise, 140 + noise) : background);
            }
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 30, 30));
        // Dark eyes at (80,80) and (120,80) and a red oval mouth spanning x 88 to 112 and y 122 to
        // 132, all inside the face ellipse.
        canvas.drawCircle(80, 80, 5, paint);
        canvas.drawCircle(120, 80, 5, paint);
        paint.setColor(Color.rgb(200, 60, 70));
        canvas.drawOval(88, 122, 112, 132, paint);
        if (stripes) {
            paint.setColor(Color.rgb(90, 40, 120));
            // With stripes, a purple block at x 60 to 140 and y 160 to 190 sits just below the
            // face ellipse, whose bottom edge is at y 160.
            canvas.drawRect(60, 160, 140, 190, paint);
        }
        return bitmap;
    }

    @Test
    public void cameraLooksChangeTheSentPhoto() throws Exception {
        start();
        pickLook("Warm");
        Ui.tapRow("Omid Karimi");
        Bitmap warm = attach("Attach photo", scene());
        LaunchActivity.getLastFragment().finishFragment();
        pickLook("Mono");
        Ui.tapRow("Omid Karimi");
        Bitmap mono = attach("Attach photo", scene());
        // Compares the centre pixel: warm must raise red minus blue above the original 30 - 175 =
        // -145, and mono must bring red, green and blue within 2 of each other.
        int original = scene().getPixel(60, 45), w = warm.getPixel(60, 45), m = mono.getPixel(60, 45);
        assertTrue(Color.red(w) - Color.blue(w) > Color.red(original) - Color.blue(original));
        assertEquals(Color.red(m), Color.green(m), 2);
        assertEquals(Color.green(m), Color.blue(m), 2);
        // The two results must also differ at that pixel.
        assertNotEquals(w, m);
    }

    @Test
    public void faceEditsOnlyWhereThereIsAFace() throws Exception {
        start();
        Ui.tapRow("Omid Karimi");
        Bitmap face = portrait(false), sent = attach("Attach photo", face);
        int changed = 0;
        // Row 110 from x 70 to 129 lies entirely on skin, and more than 30 of those 60 pixels must
        // change.
        for (int x = 70; x < 130; x++) {
            changed += sent.getPixel(x, 110) != face.getPixel(x, 110) ? 1 : 0;
        }
        assertTrue("changed " + changed, changed > 30);
        // Corner (5,5) is background and must come back unchanged.
        assertEquals(face.getPixel(5, 5), sent.getPixel(5, 5));
        // A scene with no skin tones must come back identical, sameAs comparing size, config and
        // every pixel.
        assertTrue(scene().sameAs(attach("Attach photo", scene())));

        // With the settings' face strengths at 0 the face is left as it is.
        LaunchActivity.getLastFragment().finishFragment();
        Ui.openMenu("Settings");
        // The rows are found by exact labels, so the sliders must start at 38% and 18%; each is
        // set to 0 through its dialog.
        for (String slider : new String[] {"Skin smoothing: 38%", "Whiten teeth: 18%"}) {
            Ui.find(Ui.screen(), slider).performClick();
            Ui.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("0");
            Ui.tapInDialog("OK");
        }
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Omid Karimi");
        // With both strengths at 0, the portrait must return pixel for pixel.
        assertTrue(face.sameAs(attach("Attach photo", face)));
    }

    @Test
    public void portraitBlurKeepsThePersonAndBlursTheRest() throws Exception {
        start();
        Ui.tapRow("Omid Karimi");
        Bitmap person = portrait(true), sent = attach("Portrait photo", person);
        // (100,180) lies on the purple body block, which must be kept exactly.
        assertEquals(person.getPixel(100, 180), sent.getPixel(100, 180));
        // x 10 and 14 at y 20 fall on different stripes, green 230 against 160, a difference of
        // 70; after the blur it must be below 70/3, so under 24.
        int before = Math.abs(Color.green(person.getPixel(10, 20)) - Color.green(person.getPixel(14, 20)));
        int after = Math.abs(Color.green(sent.getPixel(10, 20)) - Color.green(sent.getPixel(14, 20)));
        assertTrue(before + " -> " + after, after < before / 3);
    }

    @Test
    public void aCancelledPickOrAFileThatIsNoImageSendsNothingAndLaterPicksStillGo() throws Exception {
        start();
        Ui.tapRow("Omid Karimi");
        File notes = new File(ApplicationLoader.applicationContext.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a photo".getBytes());
        }
        // A text file answered with OK and a cancelled pick must both send nothing, and a normal
        // pick after them must still arrive unchanged, giving one received message in all.
        pick("Attach photo", notes, Activity.RESULT_OK);
        pick("Portrait photo", notes, Activity.RESULT_CANCELED);
        assertTrue(scene().sameAs(attach("Attach photo", scene())));
        assertEquals(1, received.size());
    }
}
