/*
 * The decoy screen: a plain chat list of LuxGramDecoy.fakeChats() (coloured letter, name, time,
 * last line). Tapping a row shows that fake chat's lines; goBackToList returns to the list.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LuxGramDecoy;
import org.telegram.ui.Components.LayoutHelper;

public class LuxGramDecoyView extends ScrollView {

    private final LinearLayout content;
    /**
     * True while a fake chat is shown. isInChatState lets the host decide whether back should
     * return to the list.
     */
    private boolean inChat;

    public LuxGramDecoyView(Context context) {
        super(context);
        setBackgroundColor(0xFF17212B);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
        // The view starts on the list.
        goBackToList();
    }

    public boolean isInChatState() {
        return inChat;
    }

    public void goBackToList() {
        inChat = false;
        // Every call rebuilds all rows from fakeChats(), so the list shows whatever that method
        // returns now.
        content.removeAllViews();
        for (LuxGramDecoy.FakeChat chat : LuxGramDecoy.fakeChats()) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            // The avatar is the first character of the name, on a circle in the chat's colour.
            TextView letter = text(chat.name.substring(0, 1), 20, 0xFFFFFFFF);
            letter.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(chat.color);
            letter.setBackground(circle);
            row.addView(letter, LayoutHelper.createLinear(50, 50));
            LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(chat.name, 16, 0xFFFFFFFF));
            // The last line of the chat's thread serves as the preview under the name.
            texts.addView(text(chat.thread[chat.thread.length - 1], 14, 0xFF8D9BA8));
            // Width 0 with weight 1 makes the texts take the room between the 50 dp letter and the
            // time, with 12 dp of margin on the left and 8 dp on the right.
            row.addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 12, 0, 8, 0));
            row.addView(text(chat.time, 13, 0xFF8D9BA8));
            // chat is captured per row, so each row opens its own chat.
            row.setOnClickListener(v -> showChat(chat));
            content.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 66));
        }
    }

    private void showChat(LuxGramDecoy.FakeChat chat) {
        inChat = true;
        // The list is replaced, not covered, and goBackToList builds it again.
        content.removeAllViews();
        TextView title = text(chat.name, 18, 0xFFFFFFFF);
        title.setTypeface(AndroidUtilities.bold());
        title.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
        content.addView(title);
        for (int i = 0; i < chat.thread.length; i++) {
            TextView bubble = text(chat.thread[i], 15, 0xFFFFFFFF);
            bubble.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(AndroidUtilities.dp(12));
            // Lines alternate: indexes 0, 2, 4 sit at the start in the first colour, and 1, 3, 5
            // sit at the end in the second, so the thread shows as two sides.
            bg.setColor(i % 2 == 0 ? 0xFF2B5278 : 0xFF182533);
            bubble.setBackground(bg);
            content.addView(bubble, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                    i % 2 == 0 ? Gravity.START : Gravity.END, 12, 4, 12, 4));
        }
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setTextColor(color);
        // Multi-line, so long names and lines wrap instead of being cut.
        view.setSingleLine(false);
        return view;
    }
}
