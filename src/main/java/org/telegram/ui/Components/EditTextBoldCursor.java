/*
 * A text field whose cursor size, width and colour and whose selection handles' colour are set
 * from code.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

public class EditTextBoldCursor extends EditText {

    private final GradientDrawable cursor = new GradientDrawable();

    public EditTextBoldCursor(Context context) {
        super(context);
        // The cursor starts 2 px wide and as tall as the text size in pixels.
        cursor.setSize(2, (int) getTextSize());
        setTextCursorDrawable(cursor);
    }

    public void setCursorSize(int height) {
        // Keeps the current width and changes only the height, in pixels.
        cursor.setSize(cursor.getIntrinsicWidth(), height);
        setTextCursorDrawable(cursor);
    }

    public void setCursorWidth(float width) {
        // The width is taken in dp, rounded to pixels and kept at least 1; 1.5 at density 2 gives
        // 3 px, and 0.2 at density 1 gives 1 px.
        cursor.setSize(Math.max(1, Math.round(width * getResources().getDisplayMetrics().density)), cursor.getIntrinsicHeight());
        setTextCursorDrawable(cursor);
    }

    public void setCursorColor(int color) {
        cursor.setColor(color);
        setTextCursorDrawable(cursor);
    }

    public void setHintText(String text) {
        setHint(text);
    }

    public void setHintColor(int color) {
        setHintTextColor(color);
    }

    public void setHandlesColor(int color) {
        for (Drawable handle : new Drawable[]{getTextSelectHandle(), getTextSelectHandleLeft(), getTextSelectHandleRight()}) {
            // Null handles are skipped; the tint is set on the drawables the getters return.
            if (handle != null) {
                handle.setTint(color);
            }
        }
    }
}
