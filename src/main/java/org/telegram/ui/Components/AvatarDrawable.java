/*
 * A round avatar with the initials of a user or chat on a colour chosen by its id.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;

public class AvatarDrawable extends Drawable {

    /**
     * Background colours; setInfo picks one by the id's absolute value modulo the table's length,
     * so the same id always gets the same colour.
     */
    private static final int[] colors = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Up to two upper-cased initials drawn in the circle; they are set only by a setInfo call with
     * a non-null user or chat.
     */
    private String initials = "";

    public AvatarDrawable() {
        // Until setInfo runs, the circle uses the first colour of the table.
        backgroundPaint.setColor(colors[0]);
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AvatarDrawable(TLRPC.User user) {
        this();
        setInfo(user);
    }

    public AvatarDrawable(TLRPC.Chat chat) {
        this();
        setInfo(chat);
    }

    /**
     * Dispatches by runtime type; a peer that is neither a user nor a chat leaves the drawable as
     * it was.
     */
    public void setInfo(int account, org.telegram.tgnet.TLObject peer) {
        if (peer instanceof TLRPC.User) {
            setInfo((TLRPC.User) peer);
        } else if (peer instanceof TLRPC.Chat) {
            setInfo((TLRPC.Chat) peer);
        }
    }

    public void setInfo(TLRPC.User user) {
        if (user != null) {
            setInfo(user.id, UserObject.getUserName(user));
        }
    }

    public void setInfo(TLRPC.Chat chat) {
        if (chat != null) {
            setInfo(chat.id, chat.title);
        }
    }

    private void setInfo(long id, String name) {
        // Example: id 12 gives 12 % 7 = 5, so the sixth colour is used.
        backgroundPaint.setColor(colors[(int) (Math.abs(id) % colors.length)]);
        StringBuilder builder = new StringBuilder();
        // Trimming first keeps leading or trailing spaces from producing empty words; any word
        // with no characters is skipped by the check below anyway.
        for (String word : (name != null ? name.trim() : "").split("\\s+")) {
            // builder.length() counts UTF-16 units, so an initial outside the Basic Multilingual
            // Plane fills the two-unit limit on its own. Example: "john ronald smith" gives "JR".
            if (word.length() > 0 && builder.length() < 2) {
                builder.appendCodePoint(word.codePointAt(0));
            }
        }
        initials = builder.toString().toUpperCase();
        // Asks the host to redraw with the new colour and initials.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side, so bounds of 120x100 px draw a circle of diameter 100
        // centred in them, with text 40 px high.
        float size = Math.min(bounds.width(), bounds.height());
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2, backgroundPaint);
        textPaint.setTextSize(size * 0.4f);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // by half the glyph height and centres the text vertically on the circle.
        canvas.drawText(initials, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The drawable is 50 dp square unless the host gives it other bounds.
        return AndroidUtilities.dp(50);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(50);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to both paints so the circle and the initials fade together.
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
