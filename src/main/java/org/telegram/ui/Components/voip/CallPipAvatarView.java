/*
 * The call PiP's avatar of the other party: their picture (initials) in a circle at the middle.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;

/**
 * Draws one avatar centered in the view; onDraw sizes it again from the current width and height
 * on every frame, so a resize needs no extra call.
 */
public class CallPipAvatarView extends View {

    private final ImageReceiver image = new ImageReceiver(this);

    public CallPipAvatarView(Context context) {
        super(context);
    }

    public void setPeer(int account, TLRPC.User user) {
        AvatarDrawable avatar = new AvatarDrawable();
        avatar.setInfo(account, user);
        image.setForUserOrChat(user, avatar);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The side is half the smaller dimension, capped at 72dp: a 300x200 px view at density 2
        // gives min(144, 100) = 100, a round radius of 50 and a top-left corner at (100, 50).
        int size = Math.min(AndroidUtilities.dp(72), Math.min(getWidth(), getHeight()) / 2);
        image.setRoundRadius(size / 2);
        image.setImageCoords((getWidth() - size) / 2f, (getHeight() - size) / 2f, size, size);
        image.draw(canvas);
    }
}
