/*
 * The quick replies (LuxGramQuickReplies): a row to add one, then each reply by title and text; a
 * tap edits or deletes it. Opened from the settings screen and by the quick chat widget.
 */
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramQuickReplies;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class LuxGramQuickRepliesActivity extends BaseFragment {

    /**
     * The parent of the rows; updateRows empties and refills it.
     */
    private LinearLayout list;

    @Override
    public View createView(Context context) {
        setUpBackBar(LocaleController.getString(R.string.LuxGramQuickReplies));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        fragmentView = scrollView;
        // The rows are built only once list exists, because addRow adds to it.
        updateRows();
        return fragmentView;
    }

    private void updateRows() {
        // Each change rebuilds every row from LuxGramQuickReplies, so the rows always match the
        // stored replies.
        list.removeAllViews();
        // The add row always comes first; edit(null) means a new reply.
        addRow(LocaleController.getString(R.string.LuxGramQuickReplyAdd), Theme.key_windowBackgroundWhiteBlueText4, () -> edit(null));
        for (LuxGramQuickReplies.Item item : LuxGramQuickReplies.getAll()) {
            // Title and text are on two lines. With setMaxLines(3), a long text is cut after its
            // second line.
            addRow(item.title + "\n" + item.text, Theme.key_windowBackgroundWhiteBlackText, () -> edit(item));
        }
        // With no replies, a grey hint row follows. Its null action leaves it untappable.
        if (LuxGramQuickReplies.getCount() == 0) {
            addRow(LocaleController.getString(R.string.LuxGramQuickRepliesEmpty), Theme.key_windowBackgroundWhiteGrayText, null);
        }
    }

    private void addRow(CharSequence text, int colorKey, Runnable action) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setMaxLines(3);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(Theme.getColor(colorKey));
        row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(12), AndroidUtilities.dp(20), AndroidUtilities.dp(12));
        // Only rows with an action get the pressed selector and a click handler.
        if (action != null) {
            row.setBackground(Theme.getSelectorDrawable(false));
            row.setOnClickListener(v -> action.run());
        }
        list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** Asks for the title and text of a new reply (item null) or of the item; an item can be deleted here too. */
    private void edit(LuxGramQuickReplies.Item item) {
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        EditText title = new EditText(getContext());
        title.setHint(LocaleController.getString(R.string.LuxGramQuickReplyTitle));
        EditText text = new EditText(getContext());
        text.setHint(LocaleController.getString(R.string.LuxGramQuickReplyText));
        // An existing item fills the fields; a new reply starts with empty fields that show only
        // hints.
        if (item != null) {
            title.setText(item.title);
            text.setText(item.text);
        }
        fields.addView(title);
        fields.addView(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(LocaleController.getString(R.string.LuxGramQuickReplies));
        builder.setView(fields);
        builder.setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> {
            // Both fields are trimmed before they are saved.
            String t = title.getText().toString().trim(), body = text.getText().toString().trim();
            // add is used for a new reply and update by id for an existing one. If either returns
            // false, the no-text toast is the only feedback.
            boolean done = item == null ? LuxGramQuickReplies.add(t, body) : LuxGramQuickReplies.update(item.id, t, body);
            if (!done) {
                Toast.makeText(getContext(), LocaleController.getString(R.string.LuxGramQuickReplyNoText), Toast.LENGTH_SHORT).show();
            }
            // The rows are rebuilt even when saving failed.
            updateRows();
        });
        if (item != null) {
            // Delete is offered only for an existing item.
            builder.setNeutralButton(LocaleController.getString(R.string.Delete), (dialog, which) -> {
                LuxGramQuickReplies.remove(item.id);
                updateRows();
            });
        }
        // Cancel changes nothing.
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(builder.create());
    }
}
