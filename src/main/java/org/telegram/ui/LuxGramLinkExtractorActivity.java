/*
 * Scans pasted text for links, email addresses, @usernames, phone numbers and hashtags, and lists
 * each hit as a row that copies it to the clipboard when tapped. createView builds a scrolling
 * column with a hint, a multi-line input, Paste and Extract buttons, and a results container. The
 * input field and the results container are the only state the builder shares with the handlers.
 * Extract runs the five patterns in a fixed order through addMatches into one insertion-ordered
 * map, then rebuilds the results container from that map, or shows the empty message when nothing
 * matched. onInsets later pads the column so the last rows clear the bottom inset.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LuxGramGlassKit;

public class LuxGramLinkExtractorActivity extends BaseFragment {

    private static final Pattern URL_PATTERN = Pattern.compile("(?i)(?:https?://|tg://)[^\\s<>\"']+|(?:www\\.)[^\\s<>\"']+|(?:t\\.me|telegram\\.me)/[^\\s<>\"']+");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("(?i)[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}");
    private static final Pattern USERNAME_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}_])@[a-zA-Z][a-zA-Z0-9_]{4,31}");
    /**
     * A match is at least seven characters: an optional plus, a digit, five or more digits,
     * spaces, brackets, dashes or dots, then a closing digit. So "+1 (555) 123-4567" matches but
     * "12345" does not, and the lookarounds keep a match from starting or ending inside a word.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}])\\+?\\d[\\d ()\\-.]{5,}\\d(?![\\p{L}\\p{N}])");
    /**
     * Needs at least two letters, digits or underscores after the #, so "#ab" is found and "#a" is
     * not.
     */
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}_])#[\\p{L}\\p{N}_]{2,}");

    /**
     * Written by pasteFromClipboard and read by extract; both handlers check it for null.
     */
    private EditText inputField;
    /**
     * Holds either the single empty-state label, or a count header followed by one row per found
     * item; every refresh removes all of its children first.
     */
    private LinearLayout resultsContainer;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramLinkExtractorTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only item id -1 is handled, and it closes this screen.
                if (id == -1) finishFragment();
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(24));
        root.setBackground(LuxGramGlassKit.pageGradient());

        TextView help = new TextView(context);
        help.setText(LocaleController.getString(R.string.LuxGramLinkExtractorHint));
        help.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        help.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        root.addView(help, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        inputField = new EditText(context);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setMinLines(5);
        inputField.setGravity(Gravity.TOP | Gravity.START);
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        inputField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        inputField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        inputField.setHint(LocaleController.getString(R.string.LuxGramLinkExtractorInputHint));
        inputField.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setCornerRadius(dp(12));
        inputBg.setColor(getThemedColor(Theme.key_dialogBackground));
        inputBg.setStroke(dp(1), getThemedColor(Theme.key_divider));
        inputField.setBackground(inputBg);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(-1, -2);
        inputLp.setMargins(0, dp(12), 0, dp(8));
        root.addView(inputField, inputLp);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button paste = makeButton(context, LocaleController.getString(R.string.LuxGramLinkExtractorPaste), false);
        paste.setOnClickListener(v -> pasteFromClipboard());
        Button extract = makeButton(context, LocaleController.getString(R.string.LuxGramLinkExtractorExtract), true);
        extract.setOnClickListener(v -> extract());
        // Zero width with weight 1 gives both buttons an equal share of the row.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2, 1f);
        bp.setMargins(dp(3), 0, dp(3), 0);
        buttons.addView(paste, bp);
        buttons.addView(extract, bp);
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));

        // Must be assigned before showEmpty runs, since showEmpty returns early while this field
        // is null.
        resultsContainer = new LinearLayout(context);
        resultsContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.setMargins(0, dp(14), 0, 0);
        root.addView(resultsContainer, rlp);
        showEmpty();

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        // The column becomes the scroll view's only child, which onInsets relies on when it looks
        // up the view to pad.
        scrollView.addView(root, new FrameLayout.LayoutParams(-1, -2));

        fragmentView = scrollView;
        return fragmentView;
    }

    /**
     * Builds a rounded button: a primary one is filled with the accent color, and a secondary one
     * uses the dialog background with a one-dp accent outline.
     */
    private Button makeButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        int accent = LuxGramThemeInstaller.accentColor();
        // Text is white, except on a primary button outside love mode, where a fixed color
        // constant is used.
        button.setTextColor(primary && !LuxGramThemeInstaller.isLoveMode() ? 0xFF16120A : Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(primary ? accent : getThemedColor(Theme.key_dialogBackground));
        if (!primary) bg.setStroke(dp(1), accent);
        button.setBackground(bg);
        return button;
    }

    /**
     * Replaces the input, rather than appending to it, with the first clipboard item coerced to
     * text; a null result clears the field. Nothing changes when there is no activity, no clip or
     * an empty clip.
     */
    private void pasteFromClipboard() {
        if (getParentActivity() == null || inputField == null) return;
        ClipboardManager clipboardManager = (ClipboardManager) getParentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip() || clipboardManager.getPrimaryClip().getItemCount() <= 0) return;
        CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(getParentActivity());
        inputField.setText(text == null ? "" : text);
    }

    /**
     * Results are keyed by type plus the lowercased item and kept in insertion order. Rows
     * therefore appear grouped by pattern in the order of the calls below, and in text order
     * within each group.
     */
    private void extract() {
        String source = inputField == null ? "" : inputField.getText().toString();
        LinkedHashMap<String, String> found = new LinkedHashMap<>();
        // Only the URL pass strips trailing punctuation. It runs first, so an item that a later
        // pattern also matches keeps the URL label, because later duplicates are skipped.
        addMatches(found, URL_PATTERN, LocaleController.getString(R.string.LuxGramLinkTypeUrl), source, true);
        addMatches(found, EMAIL_PATTERN, LocaleController.getString(R.string.LuxGramLinkTypeEmail), source, false);
        addMatches(found, USERNAME_PATTERN, LocaleController.getString(R.string.LuxGramLinkTypeUsername), source, false);
        addMatches(found, PHONE_PATTERN, LocaleController.getString(R.string.LuxGramLinkTypePhone), source, false);
        addMatches(found, HASHTAG_PATTERN, LocaleController.getString(R.string.LuxGramLinkTypeHashtag), source, false);

        resultsContainer.removeAllViews();
        if (found.isEmpty()) {
            showEmpty();
            return;
        }

        TextView count = new TextView(getParentActivity());
        // The count is the number of distinct items after deduplication, at most 250.
        count.setText(LocaleController.getString(R.string.LuxGramLinkExtractorCount) + ": " + found.size());
        count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        count.setTypeface(AndroidUtilities.bold());
        count.setTextColor(LuxGramThemeInstaller.accentColor());
        count.setPadding(0, dp(4), 0, dp(8));
        resultsContainer.addView(count);

        for (Map.Entry<String, String> entry : found.entrySet()) {
            TextView row = new TextView(getParentActivity());
            // Map keys look like "type::item"; the label shown is everything before the first
            // "::", or the whole key if there is none.
            int split = entry.getKey().indexOf("::");
            String type = split < 0 ? entry.getKey() : entry.getKey().substring(0, split);
            row.setText(type + "  ·  " + entry.getValue());
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            row.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            // Selectable text lets the user copy part of a value, while a plain tap copies the
            // whole stored value through copyItem.
            row.setTextIsSelectable(true);
            // In touch mode a first tap would only take focus; taking it as the finger lifts lets
            // that tap click too.
            row.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP && !v.isFocused()) v.requestFocus();
                return false;
            });
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(12));
            bg.setColor(getThemedColor(Theme.key_dialogBackground));
            bg.setStroke(dp(1), getThemedColor(Theme.key_divider));
            row.setBackground(bg);
            // The stored value keeps its original case; only the map key is lowercased.
            row.setOnClickListener(v -> copyItem(entry.getValue()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, dp(5));
            resultsContainer.addView(row, lp);
        }
    }

    /**
     * Adds each match of pattern to out under the key type::lowercased item. An item is skipped
     * when its lowercase form equals any value already stored, whatever that value's type, so the
     * earlier pass in extract keeps it. Once out holds 250 entries, the next new item ends this
     * scan, and every later call stops at its first new item, so the map never grows past 250.
     */
    private void addMatches(LinkedHashMap<String, String> out, Pattern pattern, String type, String source, boolean cleanupUrl) {
        Matcher matcher = pattern.matcher(source == null ? "" : source);
        while (matcher.find()) {
            String item = matcher.group().trim();
            if (cleanupUrl) {
                while (!item.isEmpty() && ".,!?;:)]}".indexOf(item.charAt(item.length() - 1)) >= 0) {
                    item = item.substring(0, item.length() - 1);
                }
            }
            if (item.isEmpty()) continue;
            String normalized = item.toLowerCase(Locale.ROOT);
            boolean duplicate = false;
            // Compares case-insensitively against every stored value, across all types, not just
            // this one.
            for (String value : out.values()) {
                if (value.toLowerCase(Locale.ROOT).equals(normalized)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) continue;
            String key = type + "::" + normalized;
            if (!out.containsKey(key)) {
                if (out.size() >= 250) return;
                out.put(key, item);
            }
        }
    }

    /**
     * Puts the full value on the clipboard as plain text and shows a short toast; nothing happens
     * without an activity or a clipboard service.
     */
    private void copyItem(String value) {
        if (getParentActivity() == null) return;
        ClipboardManager clipboardManager = (ClipboardManager) getParentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("LuxGram extracted item", value));
            Toast.makeText(getParentActivity(), LocaleController.getString(R.string.LuxGramLinkExtractorCopied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the results with a single grey label. It is skipped when the container or the
     * activity is unavailable, so the first call in createView shows the label only if the
     * activity is already attached.
     */
    private void showEmpty() {
        if (resultsContainer == null || getParentActivity() == null) return;
        resultsContainer.removeAllViews();
        TextView empty = new TextView(getParentActivity());
        empty.setText(LocaleController.getString(R.string.LuxGramLinkExtractorEmpty));
        empty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        empty.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        empty.setPadding(0, dp(6), 0, dp(6));
        resultsContainer.addView(empty);
    }

    /**
     * Pads the scroll view's child column rather than the scroll view itself, so content can
     * scroll under the bottom inset yet end above it.
     */
    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);
        if (fragmentView instanceof ViewGroup) {
            ViewGroup content = (ViewGroup) fragmentView;
            if (content instanceof ScrollView && content.getChildCount() > 0 && content.getChildAt(0) instanceof ViewGroup) {
                content = (ViewGroup) content.getChildAt(0);
            }
            // Takes the larger of the current padding and the inset plus 16 dp: with the initial
            // 24 dp padding and a 20 dp inset, 36 dp is used. Because the current value is part of
            // the max, a smaller inset on a later call never shrinks the padding.
            int extraBottom = Math.max(content.getPaddingBottom(), bottom + dp(16));
            content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), extraBottom);
            // Lets children draw into the padded area while scrolling instead of being cut at the
            // padding edge.
            content.setClipToPadding(false);
        }
    }

    /**
     * Returns true to opt this screen into edge-to-edge layout; onInsets supplies the matching
     * bottom padding.
     */
    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }
}
