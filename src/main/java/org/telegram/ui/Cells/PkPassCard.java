/*
 * The card a wallet pass (.pkpass document) shows in a chat, in place of the message's bubble: the
 * logo, the pass's title and description, then each field, in the pass's colours over its
 * blurred background. The file is downloaded first; a file that can't be read leaves the bubble.
 */
package org.telegram.ui.Cells;

import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.utils.file.pkpass.PkPass;
import org.telegram.utils.file.pkpass.PkPassLoader;

import java.io.File;
import java.util.WeakHashMap;

/**
 * A vertical stack of views built fresh for one pass; it is only created by bind, which also
 * decides whether the card or the message's bubble is visible.
 */
public class PkPassCard extends LinearLayout {

    /**
     * For each cell, the Runnable that unregisters a download observer still waiting for that
     * cell's file; it is static, so it is shared by every cell, and its weak keys keep a cell
     * dropped by its list from staying reachable through the map.
     */
    private static final WeakHashMap<FrameLayout, Runnable> pending = new WeakHashMap<>();

    /**
     * The pass's text colour, read by addText, so show must set it before any text is added.
     */
    private int foreground;

    /**
     * The cell is used only for its context; bind adds the card to the cell afterwards.
     */
    private PkPassCard(FrameLayout cell) {
        super(cell.getContext());
        setOrientation(VERTICAL);
        int pad = AndroidUtilities.dp(12);
        setPadding(pad, pad, pad, pad);
    }

    /**
     * Shows the pass of the message's document in the cell (beside its bubble) once it is loaded;
     * starts the download and the parse when needed and calls {@code changed} when they are done.
     */
    public static void bind(FrameLayout cell, View bubble, int account, MessageObject message, Runnable changed) {
        // A recycled cell may still have an observer from its previous message. Running its
        // Runnable unregisters that observer, so a late download of the old file can no longer
        // load the old pass or call the old callback.
        Runnable previous = pending.remove(cell);
        if (previous != null) {
            previous.run();
        }
        // The tag PkPassCard.class is how a rebind finds the card added before. The bubble is made
        // visible again before any checks, so every message that returns early keeps its bubble.
        View old = cell.findViewWithTag(PkPassCard.class);
        if (old != null) {
            cell.removeView(old);
        }
        bubble.setVisibility(VISIBLE);
        TLRPC.Document document = message.getDocument();
        if (!PkPassLoader.isPkPass(document)) {
            return;
        }
        // Passes already parsed are looked up by document id. A hit builds the card at once and
        // hides the bubble, with no download or callback.
        PkPass pass = PkPassLoader.get(document.id);
        if (pass != null) {
            PkPassCard card = new PkPassCard(cell);
            card.setTag(PkPassCard.class);
            card.show(pass);
            bubble.setVisibility(GONE);
            // The card is 260dp wide and copies the bubble's gravity, so it sits on the same side
            // the bubble would.
            cell.addView(card, new FrameLayout.LayoutParams(AndroidUtilities.dp(260), FrameLayout.LayoutParams.WRAP_CONTENT, ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity));
            ((FrameLayout.LayoutParams) card.getLayoutParams()).setMargins(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
            return;
        }
        // When canPreview refuses the document, nothing is downloaded and the bubble stays.
        if (!PkPassLoader.canPreview(account, document)) {
            return;
        }
        File path = FileLoader.getInstance(account).getPathToMessage(message.messageOwner);
        // The file is already on disk, so it is only parsed. The callback is run when that is
        // done; the rebind it triggers then finds the pass through PkPassLoader.get.
        if (path.exists()) {
            PkPassLoader.load(account, message, changed);
            return;
        }
        NotificationCenter center = NotificationCenter.getInstance(account);
        NotificationCenter.NotificationCenterDelegate observer = new NotificationCenter.NotificationCenterDelegate() {
            @Override
            public void didReceivedNotification(int id, int acc, Object... args) {
                // Notifications are matched by file name: args[0] is compared with the expected
                // file's name, and any other file's notification is ignored. On a match, the
                // observer removes itself from both events and drops its pending entry before it
                // parses or records the failure.
                if (path.getName().equals(args[0])) {
                    center.removeObserver(this, NotificationCenter.fileLoaded);
                    center.removeObserver(this, NotificationCenter.fileLoadFailed);
                    pending.remove(cell);
                    if (id == NotificationCenter.fileLoaded) {
                        PkPassLoader.load(account, message, changed);
                    } else {
                        PkPassLoader.markFailed(document.id);
                    }
                }
            }
        };
        // Both observers are added before loadFile starts the download, so the completion
        // notification cannot come before anyone is listening.
        center.addObserver(observer, NotificationCenter.fileLoaded);
        center.addObserver(observer, NotificationCenter.fileLoadFailed);
        // This Runnable only unregisters the observer, so a rebind stops listening but does not
        // stop the download itself.
        pending.put(cell, () -> {
            center.removeObserver(observer, NotificationCenter.fileLoaded);
            center.removeObserver(observer, NotificationCenter.fileLoadFailed);
        });
        FileLoader.getInstance(account).loadFile(document, message, 0, 0);
    }

    private void show(PkPass pass) {
        foreground = pass.foregroundColor;
        // The pass's background image takes precedence; the plain background colour is used only
        // when there is no image.
        if (pass.background != null) {
            setBackground(new BitmapDrawable(getResources(), pass.background));
        } else {
            setBackgroundColor(pass.backgroundColor);
        }
        if (pass.logo != null) {
            ImageView logo = new ImageView(getContext());
            logo.setImageBitmap(pass.logo);
            logo.setAdjustViewBounds(true);
            addView(logo, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 32));
        }
        // The title is logoText, with organizationName as the fallback. addText skips null or
        // empty text, so a pass with neither shows no title line.
        addText(pass.logoText != null ? pass.logoText : pass.organizationName, 18, true);
        addText(pass.description, 14, false);
        for (PkPass.Field field : pass.fields) {
            // A field with label "Gate" and value "B12" reads "Gate: B12"; without a label only
            // the value is shown.
            addText(field.label != null ? field.label + ": " + field.value : field.value, 15, false);
        }
    }

    private void addText(String text, int size, boolean bold) {
        // A null or empty text adds no view, so missing pass entries leave no blank rows in the
        // card.
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setTextColor(foreground);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        // Each line gets 2dp above and below, and the lines stack in the order show adds them.
        addView(view, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 2));
    }
}
