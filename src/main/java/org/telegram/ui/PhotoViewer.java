/*
 * The full-screen media viewer: shows one post of a list at a time with its caption and position,
 * and moves through the list with a swipe (up and down when vertical navigation is on, sideways
 * otherwise). The screen that opens it hears through its provider where each item sits on screen,
 * when the viewer leaves an item and when it closes.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/**
 * A single shared viewer. openPhoto builds a full-screen dialog around a MediaView, with a counter
 * at the top and a caption at the bottom, and showCurrent fills them for the item at currentIndex.
 * Swipes on the MediaView call switchBy, which calls showCurrent again.
 */
public class PhotoViewer {

    /** Where an item of the list is shown by the opening screen, for the viewer to start from. */
    public static class PlaceProviderObject {
        public ImageReceiver imageReceiver;
        public int viewX;
        public int viewY;
        public View parentView;
        /**
         * Of these fields, only thumb is read here. When it is set, showCurrent shows its bitmap
         * instead of loading the message's own image.
         */
        public ImageReceiver.BitmapHolder thumb;
        public int[] radius;
        public int clipTopAddition;
        public int clipBottomAddition;
    }

    /**
     * showCurrent calls getPlaceForPhoto for each item it shows, always with a null file location
     * and needPreview and provide both true. switchBy calls willSwitchFromPhoto before it changes
     * the index. The dialog's dismiss listener calls onClose.
     */
    public interface PhotoViewerProvider {
        PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean provide);

        void willSwitchFromPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index);

        void onClose();
    }

    /**
     * openPhoto puts this in when it is given no provider, so the rest of the viewer can call the
     * provider without null checks. Because it returns null, showCurrent loads each message's
     * image itself.
     */
    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
        @Override
        public PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean provide) {
            return null;
        }

        @Override
        public void willSwitchFromPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index) {
        }

        @Override
        public void onClose() {
        }
    }

    /**
     * Created on the first getInstance call. Every field below belongs to whichever openPhoto ran
     * last.
     */
    private static PhotoViewer Instance;

    private Activity parentActivity;
    /**
     * Read at each touch release, so a change takes effect on the next swipe, even while the
     * viewer is open.
     */
    private boolean verticalNav;
    /**
     * A copy of the caller's list, so later changes to that list cannot shift the indexes used
     * here.
     */
    private ArrayList<MessageObject> messages;
    /**
     * Kept within 0 to messages.size() - 1 by openPhoto's check and by switchBy's bounds check.
     */
    private int currentIndex;
    private PhotoViewerProvider provider;
    /**
     * Set to null by the dismiss listener, but only while it still holds the dialog being
     * dismissed.
     */
    private Dialog dialog;
    private MediaView mediaView;
    private TextView captionView;
    private TextView counterView;

    public static PhotoViewer getInstance() {
        if (Instance == null) {
            Instance = new PhotoViewer();
        }
        return Instance;
    }

    public void setParentActivity(Activity activity, BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        // The activity wins when given. When it is null, the fragment must not be null, because
        // its activity is taken instead.
        parentActivity = activity != null ? activity : fragment.getParentActivity();
    }

    public void setLuxGramVerticalNav(boolean value) {
        verticalNav = value;
    }

    public boolean openPhoto(ArrayList<MessageObject> list, int index, long dialogId, long mergeDialogId, long topicId, PhotoViewerProvider viewerProvider) {
        // Returns false with nothing changed. For example, index 3 of a three-item list is
        // rejected, since the last valid index is 2.
        if (parentActivity == null || list == null || index < 0 || index >= list.size()) {
            return false;
        }
        // Dismisses any dialog already open first. Its listener then reports onClose to the
        // provider of that earlier opening.
        closePhoto();
        messages = new ArrayList<>(list);
        currentIndex = index;
        provider = viewerProvider != null ? viewerProvider : new EmptyPhotoViewerProvider();
        Context context = parentActivity;
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(0xff000000);
        mediaView = new MediaView(context);
        layout.addView(mediaView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        counterView = new TextView(context);
        counterView.setTextColor(0xffffffff);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        layout.addView(counterView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0));
        captionView = new TextView(context);
        captionView.setTextColor(0xffffffff);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        captionView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        captionView.setBackgroundColor(0x99000000);
        layout.addView(captionView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Captured so that onClose reaches the provider of this opening, even if a later openPhoto
        // has replaced the provider field by then.
        final PhotoViewerProvider dialogProvider = provider;
        dialog.setOnDismissListener(d -> {
            // Without this check, a late dismissal of an earlier dialog could clear the field
            // after a newer dialog has been stored in it.
            if (dialog == d) {
                dialog = null;
            }
            dialogProvider.onClose();
        });
        // Fills the views before show, so the first frame already has the item, counter and
        // caption.
        showCurrent(true);
        dialog.show();
        return true;
    }

    public void closePhoto() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Moves by one item (+1 next, -1 previous) when there is one; the provider hears of the switch. */
    private void switchBy(int delta) {
        // Moving past either end is ignored, and there is no wrap-around. On the last of five
        // items, +1 gives 5, which is rejected.
        int next = currentIndex + delta;
        if (next < 0 || next >= messages.size()) {
            return;
        }
        // The provider hears the old item and index before currentIndex changes.
        provider.willSwitchFromPhoto(messages.get(currentIndex), null, currentIndex);
        currentIndex = next;
        showCurrent(false);
    }

    private void showCurrent(boolean opening) {
        MessageObject message = messages.get(currentIndex);
        // The provider is asked again on every item shown, so its answer can follow what it
        // currently has on screen.
        PlaceProviderObject place = provider.getPlaceForPhoto(message, null, currentIndex, true, true);
        if (place != null && place.thumb != null) {
            mediaView.imageReceiver.setImageBitmap(place.thumb.bitmap);
        } else {
            mediaView.imageReceiver.setImage(message);
        }
        // Shown 1-based. Index 0 of five items reads "1 / 5".
        counterView.setText((currentIndex + 1) + " / " + messages.size());
        captionView.setText(message.messageText);
        // An empty caption hides the strip entirely, so no dark band is left at the bottom.
        captionView.setVisibility(message.messageText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Draws the current item and turns a swipe into a move through the list. */
    private class MediaView extends View {

        final ImageReceiver imageReceiver = new ImageReceiver(this);
        private float startX, startY;

        MediaView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The distance is positive when the finger moved up (vertical mode) or left
                // (horizontal mode), and that moves to the next item. For example, pressing at y
                // 900 and lifting at y 700 gives 200 px. With a 60 dp threshold of 120 px on a 2x
                // screen, that moves forward.
                float distance = verticalNav ? startY - event.getY() : startX - event.getX();
                if (Math.abs(distance) > AndroidUtilities.dp(60)) {
                    switchBy(distance > 0 ? 1 : -1);
                }
            }
            // Taking every event keeps the view receiving the ACTION_UP that follows its
            // ACTION_DOWN.
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Lets the receiver release its image once the dialog's view leaves the window.
            imageReceiver.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws into the largest centred square. On a 1080×1920 view, the size is 1080 and the
            // image starts at y = (1920 - 1080) / 2 = 420.
            float size = Math.min(getWidth(), getHeight());
            imageReceiver.setImageCoords((getWidth() - size) / 2, (getHeight() - size) / 2, size, size);
            imageReceiver.draw(canvas);
        }
    }
}
