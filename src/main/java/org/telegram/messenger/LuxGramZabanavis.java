/*
 * Builds the message-styling features: a picker dialog of styles, an auto mode that restyles
 * outgoing text, and the conversion of plain text into styled text. Each style is an int id that
 * styleIds lists in a fixed order, and the labels, previews and dialog rows all line up with that
 * order by index. apply turns a style into either message entities covering the whole text or
 * ornament strings wrapped around the trimmed text. The auto style is saved in SharedPreferences,
 * and getAutoStyle, showAutoPicker and autoApply all read it back from there.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Switch;

/**
 * Text styling: a picker of message styles (native entities or Unicode
 * decorations) and an optional auto mode that styles outgoing text.
 */
public class LuxGramZabanavis {

    /**
     * Callback for showPicker, called once with the chosen style id just before the dialog closes.
     */
    public interface Listener {
        void onStylePicked(int style);
    }

    /**
     * Prefix and suffix pairs shared by previewText and apply, so the picker preview shows the
     * same decoration that gets sent.
     */
    private static final String ORN_1_A = "\u2726 ";
    private static final String ORN_1_B = " \u2726";
    private static final String ORN_2_A = "\ufd3f ";
    private static final String ORN_2_B = " \ufd3e";
    /**
     * Goes both before the text and, after a newline, below it. It is 12 chars long, which matches
     * the literal 12 used for the preview spans in previewText.
     */
    private static final String ORN_3 = "\u2605\u00b7.\u00b7\u00b4\u00af`\u00b7.\u00b7\u2605 ";
    private static final String ORN_4_A = "\u273f ";
    private static final String ORN_4_B = " \u273f";

    /**
     * Style ids are saved as ints in preferences, so changing a value would remap styles that
     * users already saved.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_STRIKE = 3;
    public static final int STYLE_UNDERLINE = 4;
    public static final int STYLE_ORN_1 = 5;
    public static final int STYLE_ORN_2 = 6;
    public static final int STYLE_ORN_3 = 7;
    public static final int STYLE_ORN_4 = 8;
    public static final int STYLE_BOLD_ITALIC = 9;
    public static final int STYLE_BOLD_UNDER = 10;
    public static final int STYLE_MONO = 11;
    public static final int STYLE_STRIKE_BOLD = 12;
    public static final int STYLE_SPOILER = 13;

    /**
     * A new array on each call. Its order sets the order of rows in both dialogs, and that order
     * must stay in step with styleNames, because rows pair labels[idx] with ids[idx].
     */
    private static int[] styleIds() {
        return new int[] {
            STYLE_NORMAL, STYLE_BOLD, STYLE_ITALIC, STYLE_STRIKE, STYLE_UNDERLINE,
            STYLE_ORN_1, STYLE_ORN_2, STYLE_ORN_3, STYLE_ORN_4,
            STYLE_BOLD_ITALIC, STYLE_BOLD_UNDER, STYLE_MONO, STYLE_STRIKE_BOLD, STYLE_SPOILER
        };
    }

    /**
     * Maps each id in styleIds order to its localized label, so out[i] is always the name of
     * styleIds()[i].
     */
    public static String[] styleNames() {
        int[] ids = styleIds();
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = styleName(ids[i]);
        }
        return out;
    }

    /**
     * Any unknown id falls through to the Normal label, the same fallback that previewText and
     * apply use.
     */
    private static String styleName(int style) {
        switch (style) {
            case STYLE_BOLD:
                return LocaleController.getString(R.string.LuxGramZabBold);
            case STYLE_ITALIC:
                return LocaleController.getString(R.string.LuxGramZabItalic);
            case STYLE_STRIKE:
                return LocaleController.getString(R.string.LuxGramZabStrike);
            case STYLE_UNDERLINE:
                return LocaleController.getString(R.string.LuxGramZabUnderline);
            case STYLE_ORN_1:
                return LocaleController.getString(R.string.LuxGramZabOne);
            case STYLE_ORN_2:
                return LocaleController.getString(R.string.LuxGramZabTwo);
            case STYLE_ORN_3:
                return LocaleController.getString(R.string.LuxGramZabThree);
            case STYLE_ORN_4:
                return LocaleController.getString(R.string.LuxGramZabFour);
            case STYLE_BOLD_ITALIC:
                return LocaleController.getString(R.string.LuxGramZabFive);
            case STYLE_BOLD_UNDER:
                return LocaleController.getString(R.string.LuxGramZabSix);
            case STYLE_MONO:
                return LocaleController.getString(R.string.LuxGramZabSeven);
            case STYLE_STRIKE_BOLD:
                return LocaleController.getString(R.string.LuxGramZabEight);
            case STYLE_SPOILER:
                return LocaleController.getString(R.string.LuxGramZabNine);
            case STYLE_NORMAL:
            default:
                return LocaleController.getString(R.string.LuxGramZabNormal);
        }
    }

    /**
     * Does nothing when there is no fragment or activity. It builds one row per style inside a
     * scrolling vertical list and shows it as a dialog. The row whose id equals current starts
     * checked; if current matches no id, no row is checked.
     */
    public static void showPicker(BaseFragment fragment, int current, Listener listener) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        Activity activity = fragment.getParentActivity();
        String[] labels = styleNames();
        int[] ids = styleIds();

        ScrollView scrollView = new ScrollView(activity);
        final LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);
        final int accent = accentColor();
        // The array slot lets the row lambdas, which are created before the dialog exists, reach
        // the dialog later to dismiss it. It is filled before show(), so clicks always find it
        // set.
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        final ArrayList<RadioButton> buttons = new ArrayList<>();
        for (int idx = 0; idx < ids.length; idx++) {
            final int style = ids[idx];
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(9), AndroidUtilities.dp(16), AndroidUtilities.dp(9));
            row.setBackground(Theme.getSelectorDrawable(false));

            final RadioButton button = new RadioButton(activity);
            button.setChecked(ids[idx] == current);
            // The button only shows state and takes no input; the whole row receives the click, so
            // taps anywhere on the row behave the same.
            button.setHighlightColor(0);
            button.setClickable(false);
            button.setFocusable(false);
            // Tinting can throw on some platform levels. If it fails, the button keeps its default
            // tint and the dialog is still built.
            try {
                button.setButtonTintList(new android.content.res.ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
                    new int[] { accent, 0x66888888 }));
            } catch (Throwable ignored) {}
            row.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);

            TextView name = new TextView(activity);
            name.setText(labels[idx]);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            // nameColor and textColor use a fixed fallback if the theme lookup throws, so a failed
            // theme lookup does not stop the dialog from being built.
            name.setTextColor(nameColor(fragment.getResourceProvider()));
            name.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(name);

            TextView preview = new TextView(activity);
            preview.setText(previewText(style, fragment.getResourceProvider()));
            preview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            preview.setTextColor(textColor(fragment.getResourceProvider()));
            preview.setLineSpacing(AndroidUtilities.dp(1), 1.0f);
            texts.addView(preview);

            row.addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons.add(button);

            // Checks only this row's button, reports the style to the listener if one was given,
            // then closes the dialog. Nothing is saved here; keeping the choice is up to the
            // listener.
            row.setOnClickListener(v -> {
                LuxGramHaptics.tick(v);
                for (int j = 0; j < buttons.size(); j++) {
                    buttons.get(j).setChecked(buttons.get(j) == button);
                }
                if (listener != null) {
                    listener.onStylePicked(style);
                }
                if (dialogHolder[0] != null) {
                    dialogHolder[0].dismiss();
                }
            });
            container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The same resources provider that was used for the row colors themes the dialog, so the
        // frame and the rows match.
        Theme.ResourcesProvider resourcesProvider = fragment.getResourceProvider();
        dialogHolder[0] = new AlertDialog.Builder(activity, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.LuxGramZabanavisTitle))
            .setView(scrollView)
            .setNegativeButton(LocaleController.getString(R.string.Close), null)
            .create();
        dialogHolder[0].show();
    }

    /**
     * Returns the theme's secondary dialog text color, or a fixed mid gray if the lookup throws.
     */
    private static int nameColor(Theme.ResourcesProvider resourcesProvider) {
        try {
            return Theme.getColor(Theme.key_dialogTextGray2, resourcesProvider);
        } catch (Throwable error) {
            return 0xFF8A8A8A;
        }
    }

    /**
     * Returns the theme's main dialog text color, or a fixed dark gray if the lookup throws.
     */
    private static int textColor(Theme.ResourcesProvider resourcesProvider) {
        try {
            return Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider);
        } catch (Throwable error) {
            return 0xFF222222;
        }
    }

    /**
     * Renders the localized sample sentence with local spans that imitate each style on screen.
     * Nothing here builds message entities; that happens in apply. The resourcesProvider argument
     * is not read.
     */
    private static CharSequence previewText(int style, Theme.ResourcesProvider resourcesProvider) {
        String sample = LocaleController.getString(R.string.LuxGramZabSample);
        int accent = accentColor();
        switch (style) {
            case STYLE_BOLD:
                return wrap(sample, new StyleSpan(Typeface.BOLD));
            case STYLE_ITALIC:
                // Italics come from SkewSpan, a horizontal skew of the text, rather than from
                // StyleSpan(ITALIC).
                return wrap(sample, new SkewSpan());
            case STYLE_STRIKE:
                return wrap(sample, new StrikethroughSpan());
            case STYLE_UNDERLINE:
                return wrap(sample, new UnderlineSpan());
            case STYLE_ORN_1:
                return ornamentPreview(ORN_1_A, ORN_1_B, sample, accent);
            case STYLE_ORN_2:
                return ornamentPreview(ORN_2_A, ORN_2_B, sample, accent);
            case STYLE_ORN_3: {
                SpannableString preview = new SpannableString(ORN_3 + sample + "\n" + ORN_3);
                // The accent covers chars 0 to 12, exactly the leading ORN_3. The second span
                // covers the last 12 chars, the trailing copy. The sample and the newline keep the
                // normal text color.
                preview.setSpan(new ForegroundColorSpan(accent), 0, 12, 0);
                preview.setSpan(new ForegroundColorSpan(accent), preview.length() - 12, preview.length(), 0);
                return preview;
            }
            case STYLE_ORN_4:
                return ornamentPreview(ORN_4_A, ORN_4_B, sample, accent);
            case STYLE_BOLD_ITALIC:
                // SpannableString.valueOf returns its argument unchanged when it is already a
                // SpannableString. The outer wrap therefore adds a second span to the same object,
                // and both spans cover the full text.
                return wrap(wrap(sample, new StyleSpan(Typeface.BOLD)), new SkewSpan());
            case STYLE_BOLD_UNDER:
                return wrap(wrap(sample, new StyleSpan(Typeface.BOLD)), new UnderlineSpan());
            case STYLE_MONO: {
                SpannableString out = wrap(sample, new TypefaceSpan("monospace"));
                // A translucent gray background is added on top of the monospace span so the
                // preview looks like a code block.
                out.setSpan(new BackgroundColorSpan(0x33888888), 0, out.length(), 0);
                return out;
            }
            case STYLE_STRIKE_BOLD:
                return wrap(wrap(sample, new StyleSpan(Typeface.BOLD)), new StrikethroughSpan());
            case STYLE_SPOILER: {
                // Shows a fixed row of nine mask characters in gray and ignores the sample
                // entirely.
                SpannableString out = new SpannableString("\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf"); // spoiler-like preview
                out.setSpan(new ForegroundColorSpan(0xFF8A8A8A), 0, out.length(), 0);
                return out;
            }
            case STYLE_NORMAL:
            default:
                return SpannableString.valueOf(sample);
        }
    }

    /**
     * Colors only the ornament parts. With a 2-char prefix, a 5-char sample and a 2-char suffix,
     * the total is 9, so chars 0 to 2 and 7 to 9 get the accent and chars 2 to 7 stay plain.
     */
    private static SpannableString ornamentPreview(String prefix, String suffix, String sample, int accent) {
        SpannableString out = new SpannableString(prefix + sample + suffix);
        out.setSpan(new ForegroundColorSpan(accent), 0, prefix.length(), 0);
        out.setSpan(new ForegroundColorSpan(accent), out.length() - suffix.length(), out.length(), 0);
        return out;
    }

    /**
     * Puts one span over the whole text with flags 0. An empty text gives a zero-length span from
     * 0 to 0.
     */
    private static SpannableString wrap(CharSequence text, Object span) {
        SpannableString out = SpannableString.valueOf(text);
        out.setSpan(span, 0, out.length(), 0);
        return out;
    }

    /**
     * Extends MetricAffectingSpan, so the skew is applied both when measuring and when drawing.
     * Setting it in only one of the two would give layout widths that don't match the drawn
     * glyphs.
     */
    private static class SkewSpan extends android.text.style.MetricAffectingSpan {
        @Override
        public void updateMeasureState(android.text.TextPaint paint) {
            // A negative skewX makes the glyph tops lean right, as italics do.
            paint.setTextSkewX(-0.25f);
        }

        @Override
        public void updateDrawState(android.text.TextPaint ds) {
            ds.setTextSkewX(-0.25f);
        }
    }

    /**
     * Fixed opaque gold used for checked radio buttons and ornament previews. It does not follow
     * the theme.
     */
    public static int accentColor() {
        return 0xFFF5B90D;
    }

    // ---------------------------------------------------------------- auto / apply

    public static class Result {
        /**
         * The text to send; for ornament styles it is the decorated, trimmed version.
         */
        public String text;
        /**
         * Null for Normal and for ornament styles; otherwise one or two entities that each run
         * from offset 0 over the text's full length.
         */
        public ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> entities;
    }

    /**
     * Like showPicker, but the choice is saved as the auto style and a master switch row sits on
     * top. Rows start checked from the saved style, not from a caller-given value. onChanged runs
     * after each save so the caller can refresh.
     */
    public static void showAutoPicker(BaseFragment fragment, Runnable onChanged) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        Activity activity = fragment.getParentActivity();
        final String[] labels = styleNames();
        final int[] ids = styleIds();
        final int accent = accentColor();

        ScrollView scrollView = new ScrollView(activity);
        final LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        final AlertDialog[] dialogHolder = new AlertDialog[1];
        final ArrayList<RadioButton> buttons = new ArrayList<>();

        // Master on/off row (selects "normal" -> auto off, otherwise a style).
        LinearLayout masterRow = new LinearLayout(activity);
        masterRow.setOrientation(LinearLayout.HORIZONTAL);
        masterRow.setGravity(Gravity.CENTER_VERTICAL);
        masterRow.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(6));
        LinearLayout masterTexts = new LinearLayout(activity);
        masterTexts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("\u0632\u06cc\u0628\u0627\u0633\u0627\u0632\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631 \u067e\u06cc\u0627\u0645");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, fragment.getResourceProvider()));
        masterTexts.addView(title);
        TextView subtitle = new TextView(activity);
        subtitle.setText("\u0647\u0631 \u067e\u06cc\u0627\u0645\u06cc \u0628\u0641\u0631\u0633\u062a\u06cc\u062f\u060c \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0627 \u0627\u0633\u062a\u0627\u06cc\u0644 \u0627\u0646\u062a\u062e\u0627\u0628\u06cc \u0632\u06cc\u0628\u0627 \u0645\u06cc\u200c\u0634\u0648\u062f");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subtitle.setTextColor(Theme.getColor(Theme.key_dialogTextGray2, fragment.getResourceProvider()));
        masterTexts.addView(subtitle);
        masterRow.addView(masterTexts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final Switch masterSwitch = new Switch(activity, fragment.getResourceProvider());
        // The switch shows whether auto mode is on, which means the saved style is anything other
        // than Normal. Passing false turns off the switch animation for this first state.
        masterSwitch.setChecked(getAutoStyle() != STYLE_NORMAL, false);
        // The row handles the click, as the radio buttons do; if the switch took touches itself,
        // its state and the saved style could drift apart.
        masterSwitch.setClickable(false);
        masterRow.addView(masterSwitch);
        container.addView(masterRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Flips the switch. Turning on restores the saved style if it is not Normal, otherwise it
        // uses ORN_1; turning off saves Normal. The dialog then closes, and onChanged runs.
        masterRow.setOnClickListener(v -> {
            LuxGramHaptics.tick(v);
            boolean nowOn = !masterSwitch.isChecked();
            masterSwitch.setChecked(nowOn, false);
            // From off with Normal saved, newStyle becomes STYLE_ORN_1 (5). From off with a
            // non-Normal style saved, such as 9, newStyle stays 9. From on, newStyle becomes 0.
            int newStyle = nowOn ? (getAutoStyle() != STYLE_NORMAL ? getAutoStyle() : STYLE_ORN_1) : STYLE_NORMAL;
            // Indexing ids by j works because buttons is filled in ids order by the loop below.
            // Before that loop runs the list is empty, but the row cannot be clicked until the
            // dialog is shown.
            for (int j = 0; j < buttons.size(); j++) {
                buttons.get(j).setChecked(ids[j] == newStyle);
            }
            setAutoStyle(newStyle);
            if (dialogHolder[0] != null) {
                dialogHolder[0].dismiss();
            }
            if (onChanged != null) {
                onChanged.run();
            }
        });

        for (int idx = 0; idx < ids.length; idx++) {
            final int style = ids[idx];
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(9), AndroidUtilities.dp(16), AndroidUtilities.dp(9));
            row.setBackground(Theme.getSelectorDrawable(false));

            final RadioButton button = new RadioButton(activity);
            // Reads preferences once per row. Each read goes through validation, so a stored id
            // that is no longer listed checks the Normal row instead.
            button.setChecked(ids[idx] == getAutoStyle());
            button.setHighlightColor(0);
            button.setClickable(false);
            button.setFocusable(false);
            try {
                button.setButtonTintList(new android.content.res.ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
                    new int[] { accent, 0x66888888 }));
            } catch (Throwable ignored) {}
            row.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(activity);
            name.setText(labels[idx]);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            name.setTextColor(Theme.getColor(Theme.key_dialogTextGray2, fragment.getResourceProvider()));
            name.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(name);
            TextView preview = new TextView(activity);
            preview.setText(previewText(style, fragment.getResourceProvider()));
            preview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            preview.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, fragment.getResourceProvider()));
            preview.setLineSpacing(AndroidUtilities.dp(1), 1.0f);
            texts.addView(preview);
            row.addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            buttons.add(button);

            // Checks this row, sets the master switch to on for any style except Normal, saves the
            // style, closes the dialog and notifies the caller.
            row.setOnClickListener(v -> {
                LuxGramHaptics.tick(v);
                for (int j = 0; j < buttons.size(); j++) {
                    buttons.get(j).setChecked(buttons.get(j) == button);
                }
                masterSwitch.setChecked(style != STYLE_NORMAL, false);
                setAutoStyle(style);
                if (dialogHolder[0] != null) {
                    dialogHolder[0].dismiss();
                }
                if (onChanged != null) {
                    onChanged.run();
                }
            });
            container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Assigned before show(), so the dismiss calls in the click lambdas always find a dialog.
        dialogHolder[0] = new AlertDialog.Builder(activity, fragment.getResourceProvider())
            .setTitle(LocaleController.getString(R.string.LuxGramAutoStyleMenu))
            .setView(scrollView)
            .setNegativeButton(LocaleController.getString(R.string.Close), null)
            .create();
        dialogHolder[0].show();
    }

    /** Apply a style to plain text -> styled text + entities (or plain fallback). */
    public static Result apply(int style, String text, ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> existing) {
        Result out = new Result();
        // Null text is treated as empty, so the entity styles get one entity of length 0 and the
        // ornament styles return only the decorations.
        String src = text == null ? "" : text;
        // Stays null for Normal and for the ornament styles, which change only the text.
        ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> entities = null;
        switch (style) {
            case STYLE_BOLD:
                // The entity length is the untrimmed length. The text is not changed for entity
                // styles, so the entity covers it exactly.
                entities = single(new org.telegram.tgnet.TLRPC.TL_messageEntityBold(), src.length());
                break;
            case STYLE_ITALIC:
                entities = single(new org.telegram.tgnet.TLRPC.TL_messageEntityItalic(), src.length());
                break;
            case STYLE_STRIKE:
                entities = single(new org.telegram.tgnet.TLRPC.TL_messageEntityStrike(), src.length());
                break;
            case STYLE_UNDERLINE:
                entities = single(new org.telegram.tgnet.TLRPC.TL_messageEntityUnderline(), src.length());
                break;
            case STYLE_ORN_1:
                // Trimming drops outer whitespace before decorating, so an input of "  hi "
                // becomes ORN_1_A + "hi" + ORN_1_B.
                src = ORN_1_A + src.trim() + ORN_1_B;
                break;
            case STYLE_ORN_2:
                src = ORN_2_A + src.trim() + ORN_2_B;
                break;
            case STYLE_ORN_3:
                // The same ornament goes above and below, with the trimmed text on its own line
                // between them.
                src = ORN_3 + src.trim() + "\n" + ORN_3;
                break;
            case STYLE_ORN_4:
                src = ORN_4_A + src.trim() + ORN_4_B;
                break;
            case STYLE_BOLD_ITALIC:
                entities = pair(new org.telegram.tgnet.TLRPC.TL_messageEntityBold(),
                                new org.telegram.tgnet.TLRPC.TL_messageEntityItalic(), src.length());
                break;
            case STYLE_BOLD_UNDER:
                entities = pair(new org.telegram.tgnet.TLRPC.TL_messageEntityBold(),
                                new org.telegram.tgnet.TLRPC.TL_messageEntityUnderline(), src.length());
                break;
            case STYLE_MONO:
                // Mono maps to a code entity over the full text, which matches the monospace
                // preview.
                entities = single(new org.telegram.tgnet.TLRPC.TL_messageEntityCode(), src.length());
                break;
            case STYLE_STRIKE_BOLD:
                entities = pair(new org.telegram.tgnet.TLRPC.TL_messageEntityStrike(),
                                new org.telegram.tgnet.TLRPC.TL_messageEntityBold(), src.length());
                break;
            case STYLE_SPOILER:
                entities = single(new org.telegram.tgnet.TLRPC.TL_messageEntitySpoiler(), src.length());
                break;
            case STYLE_NORMAL:
            default:
                break;
        }
        // For the ornament styles, src has already been replaced by the decorated string.
        out.text = src;
        out.entities = entities;
        return out;
    }

    /**
     * Sets the entity in place to offset 0 with the given length, clamped to at least 0, and wraps
     * it in a new one-element list.
     */
    private static ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> single(org.telegram.tgnet.TLRPC.MessageEntity entity, int length) {
        entity.offset = 0;
        entity.length = Math.max(0, length);
        ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> list = new ArrayList<>();
        list.add(entity);
        return list;
    }

    /**
     * Same as single, but for two entities that share one range. The order matches the arguments,
     * for example Strike and then Bold for STYLE_STRIKE_BOLD.
     */
    private static ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> pair(org.telegram.tgnet.TLRPC.MessageEntity a,
                                                                          org.telegram.tgnet.TLRPC.MessageEntity b, int length) {
        a.offset = 0; a.length = Math.max(0, length);
        b.offset = 0; b.length = Math.max(0, length);
        ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> list = new ArrayList<>();
        list.add(a);
        list.add(b);
        return list;
    }

    /**
     * Copies message text (+ style decoration) to clipboard in a given style.
     * Entities are dropped when copied (plain styled text only).
     */
    public static String copyStyled(android.content.Context context, int style, String text,
                                    ArrayList<org.telegram.tgnet.TLRPC.MessageEntity> entities) {
        // Only styled.text is used, so entity-based styles copy the unchanged text and only the
        // ornament styles change what lands on the clipboard.
        Result styled = apply(style, text, entities);
        try {
            // The label "message" is only the clip's description; the content is plain text with
            // no spans.
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("message", styled.text));
            return styled.text;
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    // ---------------------------------------------------------------- auto mode prefs

    private static android.content.SharedPreferences autoPrefs() {
        // A private preferences file used only for the auto style key.
        return ApplicationLoader.applicationContext.getSharedPreferences("luxgram_zabanavis", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored style only if it is still one of the ids in styleIds. Unknown values, a
     * missing key and read errors all give Normal, so callers never get an id that apply and the
     * pickers do not know.
     */
    public static int getAutoStyle() {
        try {
            int style = autoPrefs().getInt("auto_style", STYLE_NORMAL);
            for (int id : styleIds()) {
                if (id == style) return style;
            }
            return STYLE_NORMAL;
        } catch (Throwable t) {
            return STYLE_NORMAL;
        }
    }

    public static void setAutoStyle(int style) {
        // apply() writes asynchronously, but the in-memory preferences update at once, so a
        // getAutoStyle call right after sees the new value.
        autoPrefs().edit().putInt("auto_style", style).apply();
    }

    public static boolean isAutoEnabled() {
        // Normal stands for off; no separate on/off flag exists.
        return getAutoStyle() != STYLE_NORMAL;
    }

    /**
     * Public access to the private label lookup, with the same Normal fallback for unknown ids.
     */
    public static String styleNameOf(int style) {
        return styleName(style);
    }

    /**
     * Applies the currently selected auto style to outgoing text, or null if
     * auto mode is off. Skips commands, links, very short and very long text.
     */
    public static Result autoApply(String text) {
        try {
            // Reads the saved style on every call, so a change made in showAutoPicker takes effect
            // on the next message without restarting anything.
            int style = getAutoStyle();
            if (style == STYLE_NORMAL || text == null) return null;
            if (text.trim().length() < 2 || text.trim().startsWith("/") || text.contains("://")) {
                return null;
            }
            // The limit checks the untrimmed length, so 2001 chars made up mostly of spaces is
            // still skipped.
            if (text.length() > 2000) return null;
            // Passes the original text, not a trimmed copy, so entity lengths cover the text
            // exactly as typed. Ornament styles trim inside apply.
            return apply(style, text, null);
        } catch (Throwable t) {
            return null;
        }
    }
}
