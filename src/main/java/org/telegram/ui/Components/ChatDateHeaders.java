/*
 * The chat's date headers: above the first message of each day, the day (LocaleController's chat
 * date, Jalali when that switch is on) in a dark pill at the middle of the message list.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.Theme;

import java.util.List;

public class ChatDateHeaders extends RecyclerView.ItemDecoration {

    /**
     * Indexed by adapter position, so it must hold the messages in the adapter's order and count;
     * positions outside it get no header.
     */
    private final List<MessageObject> messages;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for each pill so no rectangle is allocated per header while drawing.
     */
    private final RectF pill = new RectF();

    public ChatDateHeaders(List<MessageObject> messages) {
        this.messages = messages;
        textPaint.setTextSize(AndroidUtilities.dp(13));
        textPaint.setTypeface(AndroidUtilities.bold());
        // Black at about 40% alpha behind the date text.
        pillPaint.setColor(0x66000000);
    }

    /** The header above the child's message: its day when the message before it is of another day, else null. */
    private String header(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        // Children with no adapter position (RecyclerView.NO_POSITION, -1) or past the list's end
        // get no header.
        if (position < 0 || position >= messages.size()) {
            return null;
        }
        String day = LocaleController.formatChatDate(messages.get(position).messageOwner.date);
        // Days are compared as formatted strings, so messages whose dates format alike share one
        // header; position 0 always gets one.
        return position > 0 && day.equals(LocaleController.formatChatDate(messages.get(position - 1).messageOwner.date)) ? null : day;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves 36 dp above a child that starts a day; the pill is drawn in that gap.
        outRect.set(0, header(view, parent) != null ? AndroidUtilities.dp(36) : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Read on every draw so a theme change shows on the next frame.
        textPaint.setColor(Theme.getColor(Theme.key_chat_serviceText));
        // Only attached children are visited, so headers above messages outside the list's
        // children are not drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            String day = header(child, parent);
            if (day == null) {
                continue;
            }
            // The middle sits 18 dp above the child's top, which is the centre of the 36 dp gap.
            float width = textPaint.measureText(day), middle = child.getTop() - AndroidUtilities.dp(18);
            // The pill is 24 dp tall and 20 dp wider than the text; with a 300 px wide list and
            // 100 px of text at density 1 it spans x 90 to 210.
            pill.set((parent.getWidth() - width) / 2 - AndroidUtilities.dp(10), middle - AndroidUtilities.dp(12),
                    (parent.getWidth() + width) / 2 + AndroidUtilities.dp(10), middle + AndroidUtilities.dp(12));
            c.drawRoundRect(pill, AndroidUtilities.dp(12), AndroidUtilities.dp(12), pillPaint);
            // The text starts at the left edge of the centred span; subtracting half of ascent
            // plus descent centres it vertically on the middle.
            c.drawText(day, (parent.getWidth() - width) / 2, middle - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
