/*
 * Shows a month of the Jalali (Persian) calendar as a seven-column grid, with a list below it of
 * that month's occasions from LuxGramOccasions. The fields jYear and jMonth hold the month on
 * screen. The previous, next and today buttons change them and then call rebuild(). rebuild() is
 * the only code that fills the month title, the day grid and the occasions text, so createView
 * must create those views before its first rebuild() call.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramJalaliDate;
import org.telegram.messenger.LuxGramOccasions;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramGlassKit;

public class LuxGramCalendarActivity extends BaseFragment {

    /**
     * Column headers, left to right in grid order. They must stay in the same order as the column
     * numbers from weekdayIndexOfMonthStart(), which puts Saturday at column 0.
     */
    private static final String[] WEEKDAYS = new String[]{"ش", "ی", "د", "س", "چ", "پ", "ج"};

    /**
     * Jalali year and month (1–12) currently shown. The navigation handlers wrap the month at both
     * ends, so monthNames[jMonth - 1] in rebuild() stays in bounds.
     */
    private int jYear;
    private int jMonth;

    private TextView monthTitle;
    /**
     * Holds one horizontal row per week. rebuild() clears and refills it every time.
     */
    private LinearLayout dayRows;
    private TextView occasionsText;

    /**
     * Starts on the current Jalali month. LuxGramJalaliDate.today() gives year and month in slots
     * 0 and 1, and rebuild() reads the day from slot 2.
     */
    public LuxGramCalendarActivity() {
        int[] t = LuxGramJalaliDate.today();
        jYear = t[0];
        jMonth = t[1];
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramCalendarTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's id.
                if (id == -1) finishFragment();
            }
        });

        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setBackground(LuxGramGlassKit.pageGradient());
        fragmentView = wrapper;

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        wrapper.addView(scroll, LayoutHelper.createFrame(-1, -1f));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content, LayoutHelper.createFrame(-1, -2f));

        // رکورد ماه با دکمه‌های قبلی/بعدی
        LinearLayout nav = new LinearLayout(context);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(nav, LayoutHelper.createLinear(-1, -2));

        TextView prev = navButton(context, "‹");
        nav.addView(prev, LayoutHelper.createLinear(48, 48));
        prev.setOnClickListener(v -> {
            // Stepping back from month 1 gives month 12 of the previous year, for example month 1
            // of 1403 becomes month 12 of 1402.
            jMonth--;
            if (jMonth < 1) {
                jMonth = 12;
                jYear--;
            }
            rebuild();
        });

        monthTitle = navTitle(context);
        // Zero width with weight 1 lets the title fill the space between the two 48dp arrow
        // buttons.
        nav.addView(monthTitle, LayoutHelper.createLinear(0, -2, 1f));

        TextView next = navButton(context, "›");
        nav.addView(next, LayoutHelper.createLinear(48, 48));
        next.setOnClickListener(v -> {
            // Stepping forward from month 12 gives month 1 of the next year.
            jMonth++;
            if (jMonth > 12) {
                jMonth = 1;
                jYear++;
            }
            rebuild();
        });

        // سربرگ روزهای هفته
        LinearLayout weekRow = new LinearLayout(context);
        weekRow.setOrientation(LinearLayout.HORIZONTAL);
        weekRow.setPadding(0, dp(14), 0, dp(4));
        content.addView(weekRow, LayoutHelper.createLinear(-1, -2));
        for (String w : WEEKDAYS) {
            TextView cell = gridCell(context, 13);
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            cell.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
            cell.setText(w);
            // Weight 1 with zero width gives each of the seven headers an equal share of the row,
            // so they line up with the day cells below.
            weekRow.addView(cell, LayoutHelper.createLinear(0, 36, 1f));
        }

        // Left empty here; rebuild() adds the week rows.
        dayRows = new LinearLayout(context);
        dayRows.setOrientation(LinearLayout.VERTICAL);
        content.addView(dayRows, LayoutHelper.createLinear(-1, -2));

        // دکمه امروز
        TextView today = navTitle(context);
        today.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        today.setText(LocaleController.getString(R.string.LuxGramCalendarToday));
        today.setTypeface(Typeface.DEFAULT_BOLD);
        today.setGravity(Gravity.CENTER);
        today.setBackground(todayBadge());
        // Returns the view to the real current month, wherever the user has navigated.
        today.setOnClickListener(v -> {
            int[] t = LuxGramJalaliDate.today();
            jYear = t[0];
            jMonth = t[1];
            rebuild();
        });
        LinearLayout.LayoutParams under = LayoutHelper.createLinear(-1, 44);
        under.topMargin = dp(14);
        content.addView(today, under);

        // فهرست مناسبت‌های ماه جاری
        occasionsText = new TextView(context);
        occasionsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.5f);
        occasionsText.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        occasionsText.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams oc = LayoutHelper.createLinear(-1, -2);
        oc.topMargin = dp(18);
        content.addView(occasionsText, oc);

        // Must come after monthTitle, dayRows and occasionsText exist, because rebuild() writes to
        // all three.
        rebuild();
        return fragmentView;
    }

    /**
     * بازسازی شبکه‌ی روزهای ماه و فهرست مناسبت‌ها برای ماه جاری.
     */
    private void rebuild() {
        // Any failure is logged and the method stops. If it stops after removeAllViews, the grid
        // can be left partly built.
        try {
            final String[] monthNames = new String[]{"فروردین", "اردیبهشت", "خرداد",
                    "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
            monthTitle.setText(monthNames[jMonth - 1] + " " + LuxGramJalaliDate.faDigits(String.valueOf(jYear)));

            // Old cells, and their click listeners, are dropped before the new month's cells are
            // built.
            dayRows.removeAllViews();

            int startColumn = weekdayIndexOfMonthStart();
            int daysInMonth = LuxGramJalaliDate.jalaliMonthLength(jYear, jMonth);
            int[] today = LuxGramJalaliDate.today();

            // The leading blank cells count toward the cell total. Dividing by 7 after adding 6
            // rounds up to whole weeks. Example: the month starts in column 5 and has 31 days, so
            // 36 cells and (36 + 6) / 7 = 6 week rows.
            int totalCells = startColumn + daysInMonth;
            int weeks = (totalCells + 6) / 7;
            StringBuilder occText = new StringBuilder();
            ArrayList<Integer> days = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();

            // Counts cells across all rows, so the day number keeps running from one week row into
            // the next.
            int dayCounter = 0;
            for (int w = 0; w < weeks; w++) {
                LinearLayout row = new LinearLayout(dayRows.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                dayRows.addView(row, LayoutHelper.createLinear(-1, -2));

                for (int c = 0; c < 7; c++) {
                    int cellIndex = dayCounter;
                    // Converts the cell position to a day of the month. With startColumn 5, cells
                    // 0 to 4 give day 0 or less and stay blank, and cell 5 gives day 1.
                    int day = cellIndex - startColumn + 1;
                    TextView cell = gridCell(row.getContext(), 15);
                    row.addView(cell, LayoutHelper.createLinear(0, 44, 1f));
                    dayCounter++;

                    // Blank cells fill the start of the first week and the end of the last, and
                    // get no listener.
                    if (day < 1 || day > daysInMonth) {
                        cell.setText("");
                        continue;
                    }

                    cell.setText(LuxGramJalaliDate.faDigits(String.valueOf(day)));
                    // Days are visited in ascending order, so the days and names lists fill in day
                    // order and stay paired by index.
                    String label = LuxGramOccasions.occasionFor(jMonth, day);
                    if (label != null) {
                        cell.setTextColor(0xFFE0502E);
                        cell.setTypeface(Typeface.DEFAULT_BOLD);
                        days.add(day);
                        names.add(label);
                    }

                    // Today is marked only when the shown month is the real current year and
                    // month. The occasion color keeps priority; the theme color is used only on a
                    // day with no occasion.
                    if (today[0] == jYear && today[1] == jMonth && today[2] == day) {
                        cell.setTypeface(Typeface.DEFAULT_BOLD);
                        if (label == null) {
                            cell.setTextColor(getThemedColor(Theme.key_chats_actionBackground));
                        }
                        cell.setBackground(todayBadge());
                    }

                    if (label != null) {
                        final String finalLabel = label;
                        final int finalDay = day;
                        // Only occasion days are clickable. Because each rebuild() creates new
                        // cells, this listener always belongs to the month it was made for.
                        cell.setOnClickListener(view -> {
                            try {
                                AlertDialog dialog = new AlertDialog(view.getContext(), 0);
                                dialog.setTitle("🎈 " + finalLabel);
                                dialog.setMessage(LuxGramJalaliDate.faDigits(finalDay + " " + monthNames[jMonth - 1]));
                                dialog.setPositiveButton(LocaleController.getString(R.string.OK), null);
                                dialog.show();
                            } catch (Throwable ignored) {}
                        });
                    }
                }
            }

            // One bullet line per occasion, for example "• 13 — label", with lines joined by
            // newlines and no trailing newline.
            for (int i = 0; i < days.size(); i++) {
                if (i > 0) {
                    occText.append("\n");
                }
                occText.append("• ").append(LuxGramJalaliDate.faDigits(String.valueOf(days.get(i)))).append(" — ").append(names.get(i));
            }

            // If the month has no occasions, a localized placeholder is shown instead of empty
            // text.
            occasionsText.setText(occText.length() == 0
                    ? LocaleController.getString(R.string.LuxGramCalendarNoOccasion)
                    : occText.toString());
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * اولین روز ماه جلالی جاری در کدام ستونِ شبکه قرار می‌گیرد (شنبه=۰ ... جمعه=۶).
     */
    private int weekdayIndexOfMonthStart() {
        // Converts day 1 of the shown month to Gregorian so that java.util.Calendar can give its
        // weekday.
        int[] g = LuxGramJalaliDate.jalaliToGregorian(jYear, jMonth, 1);
        Calendar cal = Calendar.getInstance();
        // clear() resets time and other fields, so only the date set next decides the weekday.
        cal.clear();
        // The Gregorian month is 1-based here, but Calendar months start at 0.
        cal.set(g[0], g[1] - 1, g[2]);
        // Calendar: ۱=یکشنبه ... ۷=شنبه → باقی‌مانده بر ۷ همان ستون شبکه است
        return cal.get(Calendar.DAY_OF_WEEK) % 7;
    }

    /**
     * Builds a fresh drawable on each call, because a single drawable instance cannot be shared
     * between several views' backgrounds. The fill keeps the accent color's RGB with alpha 0x22,
     * and the 1dp stroke uses alpha 0x55, so the badge is translucent. The fixed fallback color is
     * used if the theme lookup throws.
     */
    private GradientDrawable todayBadge() {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(10));
        int base = 0xFF3390EC;
        try {
            base = getThemedColor(Theme.key_chats_actionBackground);
        } catch (Throwable ignored) {}
        g.setColor((base & 0x00FFFFFF) | 0x22000000);
        g.setStroke(dp(1), (base & 0x00FFFFFF) | 0x55000000);
        return g;
    }

    private TextView navButton(Context context, String s) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        t.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        t.setGravity(Gravity.CENTER);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private TextView navTitle(Context context) {
        TextView t = new TextView(context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        t.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * Grid cells share one text color and centered gravity. Callers set the size: 13 for weekday
     * headers and 15 for day numbers.
     */
    private TextView gridCell(Context context, float size) {
        TextView t = new TextView(context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        t.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        t.setGravity(Gravity.CENTER);
        return t;
    }
}
