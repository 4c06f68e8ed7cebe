/*
 * Decides when to show a rating dialog and builds it. maybeShow is called on each app open. It
 * records the open count and first-open time in its own preferences file, checks the gates, and
 * raises the shown counter before calling present. present builds a star row and a comment field
 * inside an AlertDialog. Both the send button and the never button set the "never" flag that
 * maybeShow checks, and send also reports through LuxGramStorePing.rating.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Soft, polite rating prompt. Shows only after 3 opens + 2 days since first open,
 * max 3x (30 days apart), and never again once answered or disabled. The stars and
 * optional comment are sent through LuxGramStorePing.rating.
 */
public final class LuxGramRatePrompt {

    /**
     * This preferences file holds the keys opens, first, shown, last and never.
     */
    private static final String PREFS = "luxgram_rate";
    /**
     * ARGB colors for selected and unselected stars.
     */
    private static final int STAR_FILLED = 0xFFF5C242;   // gold
    private static final int STAR_EMPTY = 0xFF9E9E9E;

    private LuxGramRatePrompt() {}

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Counts an app open and shows the prompt once its gates are met. */
    public static void maybeShow(final Activity a) {
        try {
            if (a == null || a.isFinishing()) return;
            if (!UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) return;
            SharedPreferences p = prefs();
            long now = System.currentTimeMillis();
            // Opens are counted before the "never" check, so the count keeps rising even after the
            // prompt is disabled.
            int opens = p.getInt("opens", 0) + 1;
            long first = p.getLong("first", 0);
            // The first-open time is stored once, on the first counted open, and is never reset.
            if (first == 0) first = now;
            p.edit().putInt("opens", opens).putLong("first", first).apply();
            if (p.getBoolean("never", false)) return;
            // Gates: 3 opens and >= 2 days since first seen
            if (opens < 3) return;
            // Example: three opens with the first seen 36 hours ago returns here, while an open
            // after 48 hours passes this gate.
            if (now - first < 2L * 24 * 60 * 60 * 1000) return;
            int shown = p.getInt("shown", 0);
            if (shown >= 3) return;
            long last = p.getLong("last", 0);
            // Requires a 30-day gap since the last showing, with at most three showings. A last
            // value of 0 means the prompt was never shown.
            if (last != 0 && now - last < 30L * 24 * 60 * 60 * 1000) return;
            // The counter and timestamp are saved before the dialog is built, so a failure inside
            // present still counts as one showing.
            p.edit().putInt("shown", shown + 1).putLong("last", now).apply();
            present(a);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    private static void present(final Activity a) {
        try {
            // A one-element array lets the click lambdas change the rating. The default of 5
            // matches the initial paint.
            final int[] rating = {5};
            LinearLayout wrap = new LinearLayout(a);
            wrap.setOrientation(LinearLayout.VERTICAL);
            int pad = AndroidUtilities.dp(22);
            wrap.setPadding(pad, AndroidUtilities.dp(8), pad, 0);

            TextView msg = new TextView(a);
            msg.setTextSize(14);
            msg.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
            msg.setText(LocaleController.getString(R.string.LuxGramRateText));
            wrap.addView(msg);

            final TextView[] stars = new TextView[5];
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, AndroidUtilities.dp(14), 0, AndroidUtilities.dp(6));
            for (int i = 0; i < 5; i++) {
                // Captured 1-based star value for this button's listener.
                final int v = i + 1;
                TextView star = new TextView(a);
                star.setTextSize(34);
                star.setTypeface(Typeface.DEFAULT_BOLD);
                star.setGravity(Gravity.CENTER);
                star.setPadding(AndroidUtilities.dp(7), 0, AndroidUtilities.dp(7), 0);
                star.setOnClickListener(vv -> {
                    try {
                        rating[0] = v;
                        paint(stars, v);
                    } catch (Throwable ignored) {}
                });
                stars[i] = star;
                row.addView(star);
            }
            // Star text and color are set only by paint, so this call is what first makes the row
            // visible.
            paint(stars, 5);
            wrap.addView(row, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

            final EditText cmt = new EditText(a);
            cmt.setHint(LocaleController.getString(R.string.LuxGramRateCommentHint));
            cmt.setTextSize(14);
            cmt.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            cmt.setHintTextColor(Theme.getColor(Theme.key_dialogTextGray3));
            cmt.setBackgroundDrawable(null);
            cmt.setPadding(0, AndroidUtilities.dp(8), 0, 0);
            cmt.setMinLines(1);
            cmt.setMaxLines(3);
            cmt.setSingleLine(false);
            cmt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            wrap.addView(cmt, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 10, 0, 0));

            AlertDialog.Builder b = new AlertDialog.Builder(a);
            b.setTitle(LocaleController.getString(R.string.LuxGramRateTitle));
            b.setView(wrap);
            b.setPositiveButton(LocaleController.getString(R.string.LuxGramRateSend), (d, w) -> {
                try {
                    String c = cmt.getText() == null ? "" : cmt.getText().toString();
                    // A comment that is blank after trimming is sent as null, while any other
                    // comment is sent untrimmed.
                    LuxGramStorePing.rating(rating[0], TextUtils.isEmpty(c.trim()) ? null : c);
                    prefs().edit().putBoolean("never", true).apply();
                    Toast.makeText(a, LocaleController.getString(R.string.LuxGramRateThanks), Toast.LENGTH_SHORT).show();
                } catch (Throwable e) { FileLog.e(e); }
            });
            // Later only closes the dialog. The gates stay in place, so the prompt may appear
            // again after 30 days.
            b.setNegativeButton(LocaleController.getString(R.string.LuxGramRateLater), null);
            b.setNeutralButton(LocaleController.getString(R.string.LuxGramRateNever), (d, w) -> {
                try { prefs().edit().putBoolean("never", true).apply(); } catch (Throwable ignored) {}
            });
            b.show();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Fills the stars whose index is below n: with n=3, indices 0–2 turn gold and 3–4 turn gray.
     * Every star gets the same glyph.
     */
    private static void paint(TextView[] stars, int n) {
        for (int i = 0; i < stars.length; i++) {
            if (stars[i] == null) continue;
            stars[i].setTextColor(i < n ? STAR_FILLED : STAR_EMPTY);
            stars[i].setText("\u2605");
        }
    }
}
