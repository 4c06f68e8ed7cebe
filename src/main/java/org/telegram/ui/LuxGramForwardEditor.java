/*
 * Builds a screen for editing a batch of messages before sending them to other chats, then sends
 * each edited copy. createView lays out one collapsible box per message and records its text and
 * file-name editors in maps keyed by the message's position in the batch. Toolbar chips set strip
 * flags and find/replace rules, which applyOps writes into every editor. The send button opens the
 * chat picker, and its answer arrives in didSelectDialogs, which turns the editors into
 * deep-copied items through buildSendItems and asks for confirmation. luxgramSendEditedBatch then
 * sends each item to each chosen chat as plain text, a renamed file, a re-posted medium with a new
 * caption, or a forward.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.LayoutHelper;

/**
 * LuxGram Advanced Forwarding: one expandable, editable box per message (text/caption and
 * document file name), a toolbar to remove links / hashtags / IDs or find-and-replace, an
 * optional brand prefix and schedule, and a confirm step before the batch is sent to the
 * chats picked in the Telegram chat picker.
 */
public class LuxGramForwardEditor extends BaseFragment implements DialogsActivity.DialogsActivityDelegate {

    /**
     * Fixed ARGB accents used in place of theme keys: GOLD outlines chips, boxes and fields and
     * colours the hints, and RED starts the send button's gradient.
     */
    private static final int GOLD = 0xFFF5B90D;
    private static final int RED = 0xFFE63B52;
    private static final int DARK_ON_GOLD = 0xFF2A1F04;
    private static final java.util.regex.Pattern LINKS = java.util.regex.Pattern.compile("(?i)(https?://\\S+|www\\.\\S+|t\\.me/\\S+)");
    /**
     * A # followed by one or more characters that are neither whitespace nor #. "#a#b" therefore
     * gives two matches and a lone "#" gives none.
     */
    private static final java.util.regex.Pattern HASHTAGS = java.util.regex.Pattern.compile("#[^\\s#]+");
    private static final java.util.regex.Pattern IDS = java.util.regex.Pattern.compile("(?<![A-Za-z0-9._%+-])@[A-Za-z0-9_]{4,32}");

    /**
     * The batch in its original order. Its indices are the keys of every map and SparseArray
     * below, and the constructor makes sure it is never null.
     */
    private final ArrayList<MessageObject> messages;

    // Editable text or caption per message index.
    private final HashMap<Integer, EditText> textEditors = new HashMap<>();
    // Editable file name per document message index.
    private final HashMap<Integer, EditText> fileNameEditors = new HashMap<>();
    // Multiple expandable boxes: only one can be open at a time.
    private int expandedIndex = -1; // currently open box index (-1 = none)
    /**
     * Body and arrow of each message box, keyed by batch index. Null and service messages get no
     * entry, so the keys can have gaps, and luxgramToggleExpand ignores an index without a box.
     */
    private final android.util.SparseArray<LinearLayout> expandContainers = new android.util.SparseArray<>();
    private final android.util.SparseArray<TextView> expandArrows = new android.util.SparseArray<>();
    // Toolbar state.
    private boolean stripLinks, stripHashtags, stripIds;
    /**
     * Rules are kept for the fragment's lifetime and run in insertion order. The editors get each
     * rule once, when it is added; a text without an editor gets them all. The third element is
     * "1" for a case-sensitive replace and "0" otherwise.
     */
    private final ArrayList<String[]> replaces = new ArrayList<>(); // {find, with, caseSensitive}
    /** How many of the rules the editors' text has had already. */
    private int editorRules;

    // Schedule date chosen via the schedule chip (0 = none).
    private int pendingScheduleDate;
    // UI refs used outside createView.
    private android.widget.TextView statusLine;
    private LinearLayout textSection;
    private android.widget.TextView noTextHint;

    /**
     * Read only by buildSendItems. Once trimmed, a non-empty value is put in bold ahead of the
     * caption of caption-capable media items.
     */
    private EditText brandInput;

    /**
     * A null list becomes an empty one so later loops need no null checks; a non-null list is kept
     * by reference, not copied.
     */
    public LuxGramForwardEditor(ArrayList<MessageObject> messages) {
        this.messages = messages == null ? new ArrayList<MessageObject>() : messages;
    }

    @Override
    public View createView(Context context) {
        // The back button reports item id -1, which the listener below handles by closing the
        // fragment.
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramAdvFwdTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });

        // setFillViewport lets the root stretch to full height when the content is short. The
        // ScrollView becomes fragmentView, which this method returns.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(32));
        root.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        scrollView.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fragmentView = scrollView;

        // Title + summary.
        TextView title = new TextView(context);
        // Counts every entry in messages, null and service entries included, so the number in the
        // title can be higher than the number of boxes shown.
        title.setText(LocaleController.formatString(R.string.LuxGramAdvFwdCount, messages.size()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(12), AndroidUtilities.dp(4), AndroidUtilities.dp(2));
        root.addView(title);

        TextView summary = new TextView(context);
        summary.setText(describeBatch());
        summary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        summary.setTextColor(GOLD);
        summary.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), AndroidUtilities.dp(6));
        root.addView(summary);

        TextView hint = new TextView(context);
        hint.setText(LocaleController.getString(R.string.LuxGramAdvFwdHint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hint.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        hint.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), AndroidUtilities.dp(10));
        root.addView(hint);
        TextView editableHint = new TextView(context);
        editableHint.setText(LocaleController.getString(R.string.LuxGramAdvFwdEditable));
        editableHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        editableHint.setTextColor(GOLD);
        editableHint.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), AndroidUtilities.dp(10));
        root.addView(editableHint);

        // ── One expandable box per message (only one open at a time). ──
        textSection = new LinearLayout(context);
        textSection.setOrientation(LinearLayout.VERTICAL);
        root.addView(textSection);
        noTextHint = new TextView(context);
        noTextHint.setText(LocaleController.getString(R.string.LuxGramAdvFwdNoText));
        noTextHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        noTextHint.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        noTextHint.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(6), AndroidUtilities.dp(4), AndroidUtilities.dp(6));
        noTextHint.setVisibility(View.GONE);
        root.addView(noTextHint);
        // One header and one hidden body per usable message. i is the batch index, not a count of
        // boxes, so the header number follows the batch position: if entry 0 is a service message,
        // the first box is labelled 2.
        for (int i = 0; i < messages.size(); i++) {
            final MessageObject mo = messages.get(i);
            // Null entries and service messages get no editors. buildSendItems then runs applyOps
            // on their original text instead.
            if (mo == null || mo.messageOwner == null || mo.messageOwner.action != null) continue;
            String text = mo.messageOwner.message == null ? "" : mo.messageOwner.message;
            // noText picks the layout. With text, the header previews it and the body holds a
            // prefilled editor. Without text, the header shows only the type and the body offers
            // an empty caption field or a notice.
            final boolean noText = TextUtils.isEmpty(text);

            // Collapsed header row (tap to expand).
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(10), AndroidUtilities.dp(10), AndroidUtilities.dp(10));
            GradientDrawable hDrawable = new GradientDrawable();
            hDrawable.setCornerRadius(AndroidUtilities.dp(12));
            hDrawable.setColor(0);
            hDrawable.setStroke(AndroidUtilities.dp(1), 0x40F5B90D);
            header.setBackground(hDrawable);
            // A final copy of i for the click lambda, which toggles this box in the accordion.
            final int idx = i;
            header.setOnClickListener(v -> luxgramToggleExpand(idx));

            TextView preview = new TextView(context);
            // The preview keeps the first 60 characters plus an ellipsis, so a 100-character text
            // shows characters 0 to 59 and "…". Newlines become spaces, and setMaxLines(3) caps
            // the header further.
            String shown = noText ? luxgramTypeLabel(mo) : (text.length() > 60 ? text.substring(0, 60) + "…" : text);
            preview.setText(LocaleController.formatString(R.string.LuxGramAdvFwdMsgHeader, i + 1, luxgramTypeLabel(mo)) + (noText ? "" : ("\n" + shown.replace('\n', ' '))));
            preview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            preview.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            preview.setSingleLine(false);
            preview.setMaxLines(3);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            header.addView(preview, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView arrow = new TextView(context);
            arrow.setText("▾");
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            arrow.setTextColor(GOLD);
            arrow.setPadding(AndroidUtilities.dp(8), 0, 0, 0);
            header.addView(arrow, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            expandArrows.put(i, arrow);

            // Stage hint chip at the end of the header row.
            TextView preChip = new TextView(context);
            // A single space instead of the hint keeps the chip's place in the row while showing
            // nothing for messages without text.
            preChip.setText(noText ? " " : LocaleController.getString(R.string.LuxGramAdvFwdStageHint));
            preChip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            preChip.setTextColor(GOLD);
            preChip.setPadding(AndroidUtilities.dp(8), 0, 0, 0);
            header.addView(preChip, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textSection.addView(header, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 10, 4, 0));

            // Expandable body (hidden until tapped) — all editors of this box.
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            // Every body starts hidden, and luxgramToggleExpand is the only code that shows one.
            box.setVisibility(View.GONE);
            textSection.addView(box, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 2, 4, 0));
            expandContainers.put(i, box);

            if (!noText) {
                EditText editor = new EditText(context);
                editor.setText(text);
                editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                editor.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
                editor.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
                editor.setGravity(Gravity.TOP | Gravity.START);
                editor.setMinLines(2);
                editor.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
                editor.setBackground(roundedWithStroke());
                box.addView(editor, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 2));
                // Registering the editor makes it a target of the toolbar transforms and the
                // source of this message's text in buildSendItems.
                textEditors.put(i, editor);
            } else if (luxgramCaptionAllowed(mo)) {
                // No text yet: an empty field with an "Add caption" hint lets the user add one
                // (only for caption-able media, not stickers/voice/…).
                EditText add = new EditText(context);
                add.setHint(LocaleController.getString(R.string.LuxGramAdvFwdAddCaption));
                add.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                add.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
                add.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
                add.setGravity(Gravity.TOP | Gravity.START);
                add.setMinLines(1);
                add.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
                add.setBackground(roundedWithStroke());
                box.addView(add, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 2));
                // Unless the user types, buildSendItems reads "" from this field. That equals the
                // empty original caption, so the item counts as unchanged by default.
                textEditors.put(i, add);
            } else {
                // Captions don't apply (stickers, voice, …).
                TextView warn = new TextView(context);
                warn.setText(luxgramTypeLabel(mo) + " — " + LocaleController.getString(R.string.LuxGramAdvFwdNoText));
                warn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                warn.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
                warn.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
                warn.setBackground(roundedWithStroke());
                box.addView(warn, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 2));
            }
            // File name editor for documents.
            TLRPC.Document doc = luxgramDocOf(mo);
            if (doc != null) {
                TextView fnLabel = new TextView(context);
                fnLabel.setText(LocaleController.getString(R.string.LuxGramAdvFwdFileName));
                fnLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                fnLabel.setTypeface(AndroidUtilities.bold());
                fnLabel.setTextColor(GOLD);
                fnLabel.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(2));
                box.addView(fnLabel);
                EditText fnEdit = new EditText(context);
                fnEdit.setSingleLine(true);
                // Prefilled with the current name, or "" when the document has no filename
                // attribute. buildSendItems treats a blank or unchanged field as no rename.
                fnEdit.setText(luxgramDocFileName(doc));
                fnEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                fnEdit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
                fnEdit.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
                fnEdit.setBackground(roundedWithStroke());
                box.addView(fnEdit, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 2));
                fileNameEditors.put(i, fnEdit);
            }
        }
        // The no-text notice appears only when not a single editor was created across the whole
        // batch.
        if (textEditors.isEmpty()) noTextHint.setVisibility(View.VISIBLE);

        // ── LuxGram: removal/replace toolbar ──
        LinearLayout toolbarRow = new LinearLayout(context);
        toolbarRow.setOrientation(LinearLayout.HORIZONTAL);
        toolbarRow.setPadding(0, AndroidUtilities.dp(10), 0, 0);
        root.addView(toolbarRow);
        TextView chipLinks = makeChip(context, LocaleController.getString(R.string.LuxGramAdvFwdRemoveLinks));
        // The strip flags are only ever set to true. Each tap runs the whole transform again,
        // earlier flags and replace rules included, over the editors' current text.
        chipLinks.setOnClickListener(v -> { stripLinks = true; applyOpsToAllEditors(); flashStatus(LocaleController.getString(R.string.LuxGramAdvFwdRemoveLinks)); });
        toolbarRow.addView(chipLinks, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 4, 0));
        TextView chipTags = makeChip(context, LocaleController.getString(R.string.LuxGramAdvFwdRemoveHashtags));
        chipTags.setOnClickListener(v -> { stripHashtags = true; applyOpsToAllEditors(); flashStatus(LocaleController.getString(R.string.LuxGramAdvFwdRemoveHashtags)); });
        toolbarRow.addView(chipTags, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 4, 0));

        LinearLayout toolbarRow2 = new LinearLayout(context);
        toolbarRow2.setOrientation(LinearLayout.HORIZONTAL);
        toolbarRow2.setPadding(0, AndroidUtilities.dp(8), 0, 0);
        root.addView(toolbarRow2);
        TextView chipIds = makeChip(context, LocaleController.getString(R.string.LuxGramAdvFwdRemoveIds));
        chipIds.setOnClickListener(v -> { stripIds = true; applyOpsToAllEditors(); flashStatus(LocaleController.getString(R.string.LuxGramAdvFwdRemoveIds)); });
        toolbarRow2.addView(chipIds, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 4, 0));
        TextView chipReplace = makeChip(context, LocaleController.getString(R.string.LuxGramAdvFwdReplace));
        chipReplace.setOnClickListener(v -> showReplaceDialog());
        toolbarRow2.addView(chipReplace, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 4, 0));

        statusLine = new TextView(context);
        statusLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        statusLine.setTextColor(GOLD);
        statusLine.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4), 0);
        root.addView(statusLine);

        // Optional brand prefix.
        TextView brandLabel = new TextView(context);
        brandLabel.setText(LocaleController.getString(R.string.LuxGramAdvFwdBrandLabel));
        brandLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        brandLabel.setTypeface(AndroidUtilities.bold());
        brandLabel.setTextColor(GOLD);
        brandLabel.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(14), AndroidUtilities.dp(4), AndroidUtilities.dp(6));
        root.addView(brandLabel);
        brandInput = new EditText(context);
        brandInput.setSingleLine(true);
        brandInput.setHint(LocaleController.getString(R.string.LuxGramAdvFwdBrandHint));
        brandInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        brandInput.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        brandInput.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
        brandInput.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        brandInput.setBackground(roundedWithStroke());
        root.addView(brandInput, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 4, 0));

        TextView noQuoteNote = new TextView(context);
        noQuoteNote.setText(LocaleController.getString(R.string.LuxGramAdvFwdNoQuoteNote));
        noQuoteNote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        noQuoteNote.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        noQuoteNote.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(8));
        root.addView(noQuoteNote);

        TextView pick = new TextView(context);
        pick.setText(LocaleController.getString(R.string.LuxGramAdvFwdPick));
        pick.setGravity(Gravity.CENTER);
        pick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        pick.setTypeface(AndroidUtilities.bold());
        pick.setTextColor(0xFFFFFFFF);
        GradientDrawable pickBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{RED, 0xFFB01E33});
        pickBg.setCornerRadius(AndroidUtilities.dp(18));
        pick.setBackground(pickBg);
        pick.setPadding(0, AndroidUtilities.dp(14), 0, AndroidUtilities.dp(14));
        // The picker answers later in didSelectDialogs, which reads the editors as they are at
        // that moment.
        pick.setOnClickListener(v -> openDestinationPicker());
        root.addView(pick, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 18, 4, 0));

        // Optional schedule, applied to the confirmed send.
        TextView schedule = makeChip(context, LocaleController.getString(R.string.LuxGramAdvFwdSchedule));
        schedule.setOnClickListener(v -> {
            Activity parent = getParentActivity();
            if (parent == null) return;
            // The callback's enabled and repeat values are ignored and only the date is stored.
            // luxgramSendEditedBatch uses it only when the picker gives no schedule of its own.
            AlertsCreator.createScheduleDatePickerDialog(parent, 0, (enabled, date, rep) -> {
                pendingScheduleDate = date;
                flashStatus(LocaleController.getString(R.string.LuxGramAdvFwdScheduledSet));
            }).show();
        });
        root.addView(schedule, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 10, 4, 0));

        return fragmentView;
    }

    /**
     * Works as an accordion. wasOpen is taken before every body is hidden, so tapping the open box
     * closes it. For example, with box 2 open, tapping 5 hides 2, resets arrow 2, shows 5 and sets
     * expandedIndex to 5; tapping 5 again hides everything and sets it to -1.
     */
    private void luxgramToggleExpand(int idx) {
        LinearLayout box = expandContainers.get(idx);
        if (box == null) return;
        boolean wasOpen = (expandedIndex == idx);
        // Accordion: only the tapped box may be open.
        for (int j = 0; j < expandContainers.size(); j++) {
            LinearLayout b = expandContainers.valueAt(j);
            if (b != null) b.setVisibility(View.GONE);
        }
        // Resetting only the previous arrow is enough, because at most one arrow ever shows the
        // open glyph.
        TextView prev = expandedIndex >= 0 ? expandArrows.get(expandedIndex) : null;
        if (prev != null) prev.setText("▾");
        if (!wasOpen) {
            box.setVisibility(View.VISIBLE);
            TextView a = expandArrows.get(idx);
            if (a != null) a.setText("▴");
            expandedIndex = idx;
            final EditText ed = textEditors.get(idx);
            if (ed != null && getParentActivity() != null) {
                // The 200 ms delay lets the body become visible before focus and the keyboard are
                // requested. The parent activity is checked again because the fragment may have
                // closed in the meantime.
                ed.postDelayed(() -> { if (ed != null && getParentActivity() != null) { ed.requestFocus(); AndroidUtilities.showKeyboard(ed); } }, 200);
            }
        } else expandedIndex = -1;
    }

    /** Opens the Telegram chat picker with multi-select; the choice returns via didSelectDialogs. */
    private void openDestinationPicker() {
        // These keys are handed to DialogsActivity as its arguments. messagesCount passes the
        // batch size, null and service entries included.
        Bundle args = new Bundle();
        args.putBoolean("onlySelect", true);
        args.putInt("dialogsType", 3);
        args.putInt("messagesCount", messages.size());
        args.putBoolean("canSelectTopics", true);
        args.putBoolean("luxgramAllowMultiSelect", true);
        DialogsActivity dialogsActivity = new DialogsActivity(args);
        // With this fragment as delegate, the picker's selection comes back through
        // didSelectDialogs.
        dialogsActivity.setDelegate(this);
        presentFragment(dialogsActivity);
    }

    @Override
    public boolean didSelectDialogs(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dids, CharSequence message, boolean param, boolean notify, int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment) {
        // Returns true on every path and sends nothing itself. A detached fragment or an empty
        // selection ends here. message, param, scheduleRepeatPeriod and topicsFragment are not
        // used.
        if (getParentActivity() == null || dids == null || dids.isEmpty()) return true;

        // Build the items (with any renames applied), then show the confirm first.
        final ArrayList<LuxgramSendItem> sendList = buildSendItems();
        AlertDialog.Builder b = new AlertDialog.Builder(getParentActivity(), getResourceProvider());
        b.setTitle(LocaleController.getString(R.string.LuxGramFwdConfirmTitle));
        // The confirm text counts items and chats, for example 3 items to 2 chats. Items that the
        // send loop later skips, such as cleared texts, are still counted.
        b.setMessage(LocaleController.formatString(R.string.LuxGramFwdConfirmText, sendList.size(), dids.size()));
        b.setPositiveButton(LocaleController.getString(R.string.Send), (d, w) -> luxgramSendEditedBatch(fragment, dids, notify, scheduleDate, sendList));
        b.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(b.create());
        return true;
    }

    /**
     * Sends the confirmed batch to every chosen chat: text-only items as plain messages with the
     * edited text, renamed documents under their new name, edited or branded media as a re-post
     * with the new caption, and everything else through the forward path.
     */
    private void luxgramSendEditedBatch(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dids, boolean notify, int scheduleDate, ArrayList<LuxgramSendItem> sendList) {
        // A schedule from the picker overrides the chip's. The chip value is cleared before
        // sending so a later batch is not scheduled by accident, and finalSched carries the chosen
        // date into the callbacks.
        int sched = scheduleDate != 0 ? scheduleDate : pendingScheduleDate;
        pendingScheduleDate = 0;
        for (int s = 0; s < dids.size(); s++) {
            long peer = dids.get(s).dialogId;
            final SendMessagesHelper helper = SendMessagesHelper.getInstance(currentAccount);
            final int finalSched = sched;
            // Each chat gets its own paid-message check, sized to the whole batch. The item loop
            // runs only when that check calls back, and payStars is attached to every send for
            // that chat.
            AlertsCreator.ensurePaidMessageConfirmation(currentAccount, peer, sendList.size(), payStars -> {
                for (int i = 0; i < sendList.size(); i++) {
                    LuxgramSendItem item = sendList.get(i);
                    MessageObject mo = item.mo;
                    if (mo == null || mo.messageOwner == null) continue;
                    TLRPC.Message original = mo.messageOwner;
                    // Unlike buildSendItems, this check counts a web page preview as media. An
                    // item with empty text and only a preview passes here, matches none of the
                    // branches above the last one, and is forwarded.
                    boolean hasMedia = (original.media != null && !(original.media instanceof TLRPC.TL_messageMediaEmpty));
                    // An item with neither media nor text, such as a text message cleared in its
                    // editor, is dropped instead of being sent empty.
                    if (!hasMedia && TextUtils.isEmpty(original.message)) continue;
                    // Text-only / non-media → sent as a plain text message.
                    if (original.action == null && !TextUtils.isEmpty(original.message)
                            && (original.media == null || original.media instanceof TLRPC.TL_messageMediaEmpty
                            || original.media instanceof TLRPC.TL_messageMediaWebPage)) {
                        SendMessagesHelper.SendMessageParams p = SendMessagesHelper.SendMessageParams.of(
                                original.message, peer, null, null, null, false,
                                original.entities != null ? original.entities : new ArrayList<TLRPC.MessageEntity>(),
                                null, null, notify, finalSched, 0, null, false);
                        p.payStars = payStars;
                        helper.sendMessage(p);
                    } else if (item.renamed) {
                        // A renamed document → send the file under the edited name.
                        TLRPC.Document doc = luxgramDocOf(mo);
                        // Only a TL_document can be re-sent from its file. Any other document
                        // subtype is forwarded and keeps its original name.
                        if (doc instanceof TLRPC.TL_document) {
                            luxgramSendRenamedDocument((TLRPC.TL_document) doc, original.message, original.entities, mo, peer, notify, finalSched, payStars);
                        } else {
                            luxgramForwardOne(helper, mo, peer, notify, finalSched, payStars);
                        }
                    } else if (item.repost) {
                        // Text edited / brand added / stripped → re-post the media with the edited caption.
                        luxgramRepostMedia(helper, original, peer, notify, finalSched, payStars);
                    } else {
                        // Unchanged media → delivered through the forward path.
                        luxgramForwardOne(helper, mo, peer, notify, finalSched, payStars);
                    }
                }
            });
        }
        // Both the picker and this editor close right after the checks are started. The callbacks
        // work only from their captured values, not from this fragment's editors.
        fragment.finishFragment();
        finishFragment();
    }

    /** Forward one message via the normal forward path, sent under the own name. */
    private void luxgramForwardOne(SendMessagesHelper helper, MessageObject mo, long peer, boolean notify, int sched, long payStars) {
        // This sendMessage overload takes a list, so the single message is wrapped. The flags and
        // -1 are the same for every item.
        ArrayList<MessageObject> one = new ArrayList<>();
        one.add(mo);
        helper.sendMessage(one, peer, true, false, notify, sched, null, -1, payStars);
    }

    /**
     * Send the message's own media with the edited caption, re-using its {@link TLRPC.Photo} or
     * {@link TLRPC.Document}; anything else is forwarded.
     */
    private void luxgramRepostMedia(SendMessagesHelper helper, TLRPC.Message m, long peer, boolean notify, int sched, long payStars) {
        // Caption and entities come from the edited copy: a null text becomes "" and null entities
        // become an empty list.
        String caption = m.message == null ? "" : m.message;
        ArrayList<TLRPC.MessageEntity> ents = m.entities != null ? m.entities : new ArrayList<TLRPC.MessageEntity>();
        // A TL_photo is sent again by reference to the existing photo object. Other photo subtypes
        // fall through to the document check and then to forwarding.
        if (m.media instanceof TLRPC.TL_messageMediaPhoto) {
            TLRPC.Photo photo = ((TLRPC.TL_messageMediaPhoto) m.media).photo;
            if (photo instanceof TLRPC.TL_photo) {
                SendMessagesHelper.SendMessageParams p = SendMessagesHelper.SendMessageParams.of(
                        (TLRPC.TL_photo) photo, null, peer, null, null, caption, ents, null, null,
                        notify, sched, 0, 0, null, false, false);
                p.payStars = payStars;
                helper.sendMessage(p);
                return;
            }
        }
        // luxgramDocOf needs a MessageObject for its type checks, so the raw message is wrapped.
        // Stickers, voice and GIFs get null here and are forwarded like any other unmatched media.
        TLRPC.Document doc = luxgramDocOf(new MessageObject(currentAccount, m, false, false));
        if (doc instanceof TLRPC.TL_document) {
            SendMessagesHelper.SendMessageParams p = SendMessagesHelper.SendMessageParams.of(
                    (TLRPC.TL_document) doc, null, null, peer, null, null, caption, ents, null, null,
                    notify, sched, 0, 0, null, null, false, false);
            p.payStars = payStars;
            helper.sendMessage(p);
            return;
        }
        // Unknown visual type → forward so nothing is ever lost.
        luxgramForwardOne(helper, new MessageObject(currentAccount, m, false, false), peer, notify, sched, payStars);
    }

    /**
     * Send a renamed document as a file with the new name, using the copy already on disk as the
     * upload path. If it isn't cached yet, the download is started and polled for up to two
     * minutes; if it still isn't there, the original is forwarded instead.
     */
    private void luxgramSendRenamedDocument(TLRPC.TL_document doc, String caption, ArrayList<TLRPC.MessageEntity> ents,
                                             MessageObject original, long peer, boolean notify, int sched, long payStars) {
        final SendMessagesHelper helper = SendMessagesHelper.getInstance(currentAccount);
        // doc belongs to the edited copy and already carries the new name from renameDocument. A
        // file already on disk is used straight away as the upload path.
        File existing = FileLoader.getInstance(currentAccount).getPathToAttach(doc);
        if (existing != null && existing.exists()) {
            SendMessagesHelper.SendMessageParams p = SendMessagesHelper.SendMessageParams.of(
                    doc, null, existing.getAbsolutePath(), peer, null, null, caption, ents, null, null,
                    notify, sched, 0, 0, null, null, false, false);
            p.payStars = payStars;
            helper.sendMessage(p);
            return;
        }
        // A failure to start the download is swallowed. The poll below then times out and the
        // original message is forwarded.
        try { FileLoader.getInstance(currentAccount).loadFile(doc, null, 1, 0); } catch (Throwable ignore) { }
        final long start = System.currentTimeMillis();
        // Polling runs off the UI thread, checking every 900 ms for up to 120000 ms (about 133
        // checks), and stops as soon as the file exists. The result goes back to the UI thread,
        // where the renamed send or the fallback forward happens.
        new Thread(() -> {
            File f = null;
            while (System.currentTimeMillis() - start < 120000) {
                f = FileLoader.getInstance(currentAccount).getPathToAttach(doc);
                if (f != null && f.exists()) break;
                // Cleared so that a File object whose path does not exist yet is not taken as
                // ready when the timeout ends the loop.
                f = null;
                try { Thread.sleep(900); } catch (Exception ignored) { }
            }
            final File ready = f;
            AndroidUtilities.runOnUIThread(() -> {
                if (ready != null) {
                    SendMessagesHelper.SendMessageParams p = SendMessagesHelper.SendMessageParams.of(
                            doc, null, ready.getAbsolutePath(), peer, null, null, caption, ents, null, null,
                            notify, sched, 0, 0, null, null, false, false);
                    p.payStars = payStars;
                    helper.sendMessage(p);
                } else {
                    // File unavailable → forward the original so the item is still delivered.
                    luxgramForwardOne(helper, original, peer, notify, sched, payStars);
                }
            });
        }, "luxgram-fwd-dl").start();
    }

    /**
     * One send item per message, built from a deep copy that carries the edited text, the edited
     * file name and the brand prefix; the original is used as is if copying fails.
     */
    private ArrayList<LuxgramSendItem> buildSendItems() {
        ArrayList<LuxgramSendItem> items = new ArrayList<>();
        // Read once for the whole batch. With no input field, because createView never ran, there
        // is no brand.
        String brand = brandInput != null ? brandInput.getText().toString().trim() : "";
        for (int i = 0; i < messages.size(); i++) {
            MessageObject mo = messages.get(i);
            if (mo == null || mo.messageOwner == null) continue;
            // All edits go to this copy, so the MessageObject in messages and its message object
            // stay as they were.
            TLRPC.Message copy = deepCopyMessage(mo.messageOwner);
            if (copy == null) {
                // Copying failed, so the original is used with renamed and repost both false. The
                // send loop then sends it as plain text or forwards it, without any of the edits.
                LuxgramSendItem item = new LuxgramSendItem();
                item.mo = mo;
                items.add(item);
                continue;
            }
            String oldText = copy.message == null ? "" : copy.message;
            EditText editor = textEditors.get(i);
            // Messages with an editor take its trimmed text. The others get the toolbar transform
            // applied to their original text, so strip flags and replace rules still reach them.
            String newText = editor != null ? editor.getText().toString().trim() : applyOps(oldText, 0);
            // Any difference counts as an edit. For example, removing one hashtag from a photo
            // caption marks the item changed and, since photos take captions, leads to a re-post.
            boolean unchanged = newText.equals(oldText);
            copy.message = newText;
            // Old entities no longer match edited text.
            if (!unchanged) copy.entities = new ArrayList<>();
            LuxgramSendItem item = new LuxgramSendItem();
            item.mo = new MessageObject(currentAccount, copy, false, false);
            TLRPC.Document doc = luxgramDocOf(mo);
            if (doc != null) {
                EditText fnEdit = fileNameEditors.get(i);
                if (fnEdit != null) {
                    String newName = fnEdit.getText().toString().trim();
                    String oldName = luxgramDocFileName(doc);
                    // A blank field or the current name is not a rename. Otherwise the copy's
                    // filename attribute is rewritten and the item takes the renamed-file path.
                    if (!TextUtils.isEmpty(newName) && !newName.equals(oldName)) {
                        renameDocument(copy, newName);
                        item.renamed = true;
                    }
                }
            }
            // Here web page previews do not count as media, so a text message with a link preview
            // never gets a brand or the repost flag.
            boolean hasMedia = copy.media != null && !(copy.media instanceof TLRPC.TL_messageMediaEmpty)
                    && !(copy.media instanceof TLRPC.TL_messageMediaWebPage);
            // The brand applies only to caption-capable media. Brand "Brand" with text "hello"
            // gives "Brand\n\nhello" with one bold entity at offset 0, length 5; empty text gives
            // just "Brand". Earlier entities are replaced by this single one.
            if (brand.length() > 0 && hasMedia && luxgramCaptionAllowed(mo)) {
                // Brand goes in bold on top of the caption.
                copy.message = TextUtils.isEmpty(newText) ? brand : brand + "\n\n" + newText;
                ArrayList<TLRPC.MessageEntity> ents = new ArrayList<>();
                TLRPC.TL_messageEntityBold bold = new TLRPC.TL_messageEntityBold();
                bold.offset = 0;
                bold.length = brand.length();
                ents.add(bold);
                copy.entities = ents;
                // A renamed item goes through the rename path, which already sends this branded
                // caption, so repost is set only when there is no rename.
                item.repost = !item.renamed;
            } else if (!unchanged && hasMedia && luxgramCaptionAllowed(mo)) {
                item.repost = true;
            }
            items.add(item);
        }
        return items;
    }

    /** One destination copy: the (possibly renamed + captioned) message + whether it was renamed/edited. */
    private static class LuxgramSendItem {
        /**
         * The MessageObject around the edited deep copy, or the untouched original when copying
         * failed.
         */
        MessageObject mo;
        boolean renamed; // file name changed → send the file renamed
        boolean repost;  // caption/text edited or branded → re-post the media with the new caption
    }

    /** Whether the message is a medium that can carry a caption. */
    private static boolean luxgramCaptionAllowed(MessageObject mo) {
        // Stickers and voice are ruled out before the isDocument test, so they never qualify
        // through it.
        if (mo == null || mo.messageOwner == null) return false;
        if (mo.isSticker() || mo.isVoice()) return false; // no caption / no real caption field
        return mo.isPhoto() || mo.isVideo() || mo.isGif() || mo.isDocument();
    }

    /** The message's document (stickers/voice/gif excluded), or null. */
    private static TLRPC.Document luxgramDocOf(MessageObject mo) {
        // Needs document media, then leaves out stickers, voice and GIFs. The result is what gets
        // a file-name field and can be renamed or re-sent as a file.
        if (mo == null || mo.messageOwner == null) return null;
        if (!(mo.messageOwner.media instanceof TLRPC.TL_messageMediaDocument)) return null;
        if (mo.isSticker() || mo.isVoice() || mo.isGif()) return null;
        return ((TLRPC.TL_messageMediaDocument) mo.messageOwner.media).document;
    }

    /** The document's current file name (documentAttributeFilename), "" if none. */
    private static String luxgramDocFileName(TLRPC.Document doc) {
        // Returns the first filename attribute found. "" covers a null document, a missing
        // attribute list and a list without a filename attribute.
        if (doc == null || doc.attributes == null) return "";
        for (int i = 0; i < doc.attributes.size(); i++) {
            TLRPC.DocumentAttribute a = doc.attributes.get(i);
            if (a instanceof TLRPC.TL_documentAttributeFilename) {
                return ((TLRPC.TL_documentAttributeFilename) a).file_name;
            }
        }
        return "";
    }

    /** Deep-copy a TLRPC.Message via its own (de)serialization so per-message edits never leak to shared state. */
    private static TLRPC.Message deepCopyMessage(TLRPC.Message src) {
        try {
            // The buffer is sized by getObjectSize; the message is written in, rewound and read
            // back. readInt32 takes the leading constructor id, and TLdeserialize builds new
            // objects from the bytes, so changes to the copy cannot reach the source. Any
            // exception returns null.
            NativeByteBuffer buffer = new NativeByteBuffer(src.getObjectSize());
            src.serializeToStream(buffer);
            buffer.position(0);
            return TLRPC.Message.TLdeserialize(buffer, buffer.readInt32(true), true);
        } catch (Exception e) {
            return null;
        }
    }

    /** Set the file name on the copy's documentAttributeFilename (the destination copy only). */
    private static void renameDocument(TLRPC.Message copy, String newName) {
        // Only document media are changed. The first filename attribute is updated in place, or a
        // new one is appended when there is none, so an unnamed document gains a name.
        TLRPC.Document doc = null;
        if (copy.media instanceof TLRPC.TL_messageMediaDocument) {
            doc = ((TLRPC.TL_messageMediaDocument) copy.media).document;
        }
        if (doc == null) return;
        if (doc.attributes == null) doc.attributes = new ArrayList<>();
        for (int i = 0; i < doc.attributes.size(); i++) {
            TLRPC.DocumentAttribute a = doc.attributes.get(i);
            if (a instanceof TLRPC.TL_documentAttributeFilename) {
                ((TLRPC.TL_documentAttributeFilename) a).file_name = newName;
                return;
            }
        }
        TLRPC.TL_documentAttributeFilename attr = new TLRPC.TL_documentAttributeFilename();
        attr.file_name = newName;
        doc.attributes.add(attr);
    }

    // ── LuxGram: editing + removal helpers ──

    /** The LuxGram removal/replace transform (links/hashtags/IDs + find/replace + whitespace cleanup). */
    private String applyOps(String t, int firstRule) {
        // null and "" are returned as given. Order is links, hashtags, IDs, then replace rules in
        // insertion order, from firstRule on. Each removal leaves a space so the words on either
        // side stay apart.
        if (t == null || t.isEmpty()) return t;
        if (stripLinks) t = LINKS.matcher(t).replaceAll(" ");
        if (stripHashtags) t = HASHTAGS.matcher(t).replaceAll(" ");
        if (stripIds) t = IDS.matcher(t).replaceAll(" ");
        for (String[] r : replaces.subList(firstRule, replaces.size())) {
            // Case-sensitive rules use String.replace, which is literal. The other branch compiles
            // the find text as a literal, Unicode case-insensitive pattern and quotes the
            // replacement so $ and backslash are not special: find "abc", with "X" turns "ABC abc"
            // into "X X".
            if ("1".equals(r[2])) t = t.replace(r[0], r[1]);
            else t = java.util.regex.Pattern.compile(r[0], java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.LITERAL).matcher(t).replaceAll(java.util.regex.Matcher.quoteReplacement(r[1]));
        }
        return t.replaceAll("[ \\t]{2,}", " ").replaceAll(" +\\n", "\n").trim();
    }

    /** (Re)apply the removal/replace transform to every editor (called immediately on each tool use). */
    private void applyOpsToAllEditors() {
        // Each editor's text is rewritten in place, so the result shows at once and can still be
        // edited by hand. The removals run again on every tool use; a replace rule runs once, so
        // a replacement that holds its find text is not replaced again.
        for (EditText ed : textEditors.values()) {
            if (ed != null) ed.setText(applyOps(ed.getText().toString(), editorRules));
        }
        editorRules = replaces.size();
    }

    /**
     * Checks run from most to least specific: GIFs share the video label and are tested before
     * photos, and anything unmatched gets the text label.
     */
    private String luxgramTypeLabel(MessageObject mo) {
        if (mo == null || mo.messageOwner == null) return LocaleController.getString(R.string.LuxGramAdvFwdTypeOther);
        if (mo.messageOwner.action != null) return LocaleController.getString(R.string.LuxGramAdvFwdTypeOther); // service
        if (mo.isSticker()) return LocaleController.getString(R.string.LuxGramAdvFwdTypeSticker);
        if (mo.isVoice()) return LocaleController.getString(R.string.LuxGramAdvFwdTypeVoice);
        if (mo.isGif() || mo.isVideo()) return LocaleController.getString(R.string.LuxGramAdvFwdTypeVideo);
        if (mo.isPhoto()) return LocaleController.getString(R.string.LuxGramAdvFwdTypePhoto);
        if (mo.isDocument()) return LocaleController.getString(R.string.LuxGramAdvFwdTypeFile);
        return LocaleController.getString(R.string.LuxGramAdvFwdTypeText);
    }

    /** "Find / Replace / case-sensitive" dialog; replaces are applied to all editors. */
    private void showReplaceDialog() {
        // Builds the dialog with the platform AlertDialog and a plain column of two single-line
        // fields and a checkbox.
        Activity a = getParentActivity();
        if (a == null) return;
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = AndroidUtilities.dp(20);
        col.setPadding(pad, pad / 2, pad, 0);
        final EditText find = new EditText(a);
        find.setSingleLine(true);
        find.setHint(LocaleController.getString(R.string.LuxGramAdvFwdReplaceFind));
        col.addView(find);
        final EditText with = new EditText(a);
        with.setSingleLine(true);
        with.setHint(LocaleController.getString(R.string.LuxGramAdvFwdReplaceWith));
        col.addView(with);
        final CheckBox cs = new CheckBox(a);
        cs.setText(LocaleController.getString(R.string.LuxGramAdvFwdCaseSensitive));
        cs.setButtonTintList(android.content.res.ColorStateList.valueOf(GOLD));
        cs.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        col.addView(cs);
        new android.app.AlertDialog.Builder(a)
                .setTitle(LocaleController.getString(R.string.LuxGramAdvFwdReplace))
                .setView(col)
                .setPositiveButton(R.string.LuxGramAdvFwdReplace, (d, w) -> {
                    String f = find.getText().toString();
                    String rep = with.getText().toString();
                    // An empty find text adds no rule. An empty replacement is allowed and deletes
                    // every match.
                    if (TextUtils.isEmpty(f)) return;
                    // The checkbox state is stored as "1" or "0", the values applyOps tests.
                    replaces.add(new String[]{f, rep, cs.isChecked() ? "1" : "0"});
                    applyOpsToAllEditors();
                    flashStatus(LocaleController.getString(R.string.LuxGramAdvFwdReplaced));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Briefly flash a status line under the toolbar so each toggle gives visible feedback. */
    private void flashStatus(String msg) {
        // Guards against calls made before createView built the status line.
        if (statusLine == null) return;
        statusLine.setText(msg);
        // Cancelling a running fade and restoring full opacity lets a new message show even in the
        // middle of a fade. The fade-out starts 1400 ms later and lasts 600 ms.
        statusLine.animate().cancel();
        statusLine.setAlpha(1f);
        statusLine.postDelayed(() -> { if (statusLine != null) statusLine.animate().alpha(0f).setDuration(600).start(); }, 1400);
    }

    /**
     * Counts usable messages with the same checks, in the same order, as luxgramTypeLabel, so each
     * one lands in exactly one bucket. Two photos and one text give "2 <photo label> · 1 <text
     * label>". An empty batch, or one with only service messages, gives the other label.
     */
    private String describeBatch() {
        int photos = 0, videos = 0, files = 0, voices = 0, stickers = 0, texts = 0;
        for (int i = 0; i < messages.size(); i++) {
            MessageObject mo = messages.get(i);
            if (mo == null || mo.messageOwner == null || mo.messageOwner.action != null) continue;
            if (mo.isSticker()) stickers++;
            else if (mo.isVoice()) voices++;
            else if (mo.isGif() || mo.isVideo()) videos++;
            else if (mo.isPhoto()) photos++;
            else if (mo.isDocument()) files++;
            else texts++;
        }
        StringBuilder sb = new StringBuilder();
        appendType(sb, photos, R.string.LuxGramAdvFwdTypePhoto);
        appendType(sb, videos, R.string.LuxGramAdvFwdTypeVideo);
        appendType(sb, files, R.string.LuxGramAdvFwdTypeFile);
        appendType(sb, voices, R.string.LuxGramAdvFwdTypeVoice);
        appendType(sb, stickers, R.string.LuxGramAdvFwdTypeSticker);
        appendType(sb, texts, R.string.LuxGramAdvFwdTypeText);
        if (sb.length() == 0) return LocaleController.getString(R.string.LuxGramAdvFwdTypeOther);
        return sb.toString();
    }

    private void appendType(StringBuilder sb, int count, int resId) {
        // Zero counts are left out, and the separator goes only between entries.
        if (count <= 0) return;
        if (sb.length() > 0) sb.append(" · ");
        sb.append(count).append(' ').append(LocaleController.getString(resId));
    }

    /**
     * Shared look for the toolbar and schedule chips: centred bold GOLD text with a transparent
     * fill and a GOLD outline. Callers attach the click action.
     */
    private TextView makeChip(Context context, String text) {
        TextView chip = new TextView(context);
        chip.setText(text);
        chip.setGravity(Gravity.CENTER);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        chip.setTypeface(AndroidUtilities.bold());
        chip.setTextColor(GOLD);
        chip.setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(10), AndroidUtilities.dp(6), AndroidUtilities.dp(10));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(AndroidUtilities.dp(16));
        gd.setColor(0);
        gd.setStroke(AndroidUtilities.dp(1), GOLD);
        chip.setBackground(gd);
        return chip;
    }

    /**
     * Returns a new drawable on each call, so every field or notice gets its own background
     * instance.
     */
    private GradientDrawable roundedWithStroke() {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(AndroidUtilities.dp(12));
        gd.setColor(0x00000000);
        gd.setStroke(AndroidUtilities.dp(1), GOLD);
        return gd;
    }
}
