/*
 * Converts dates between the Gregorian and Jalali calendars with integer day counts, and formats
 * Unix-second timestamps as a Jalali day, a Persian month name and an optional year, written in
 * Persian digits. gregorianToJalali and jalaliToGregorian both take and return [year, month, day]
 * with 1-based months. jalaliMonthLength runs a date through both conversions to learn whether
 * month 12 has a 30th day. Each formatter converts the timestamp and the current time with the
 * device's default Calendar, then compares the two to decide which parts to show.
 */
package org.telegram.messenger;

import java.util.Calendar;
import java.util.Date;

public final class LuxGramJalaliDate {

    /**
     * Indexed by Jalali month minus one, so month 1 is index 0.
     */
    private static final String[] MONTHS = {
            "فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور",
            "مهر","آبان","آذر","دی","بهمن","اسفند"
    };

    /**
     * Indexed by the ASCII digit's value; faDigits uses it to map '0'..'9'.
     */
    private static final String[] DIGITS = {"۰","۱","۲","۳","۴","۵","۶","۷","۸","۹"};

    private LuxGramJalaliDate() {}

    /* ============ core conversion (jalaali algorithm) ============ */

    public static int[] gregorianToJalali(int gy, int gm, int gd) {
        // Days before each month in a common year; the leap day is counted through the leap terms
        // that use gy2.
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // For dates after February the next year is used, so that this year's leap day is counted
        // in the leap terms.
        int gy2 = (gm > 2) ? (gy + 1) : gy;
        int days = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100)
                + ((gy2 + 399) / 400) + gd + gdm[gm - 1];
        // 12053 days is a 33-year cycle (33*365+8) and 1461 is four years; whole spans are removed
        // before the day of the year is split off.
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        // Inside a four-year span the first year takes slots 0..365; for example, days 366 gives
        // jy+1 with day-of-year 0.
        if (days > 365) {
            jy += ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        int jm;
        int jd;
        // Days 0..185 fall in the six 31-day months (6*31=186): days 40 gives month 2 day 10, and
        // days 200 gives month 7 day 15.
        if (days < 186) {
            jm = 1 + (days / 31);
            jd = 1 + (days % 31);
        } else {
            jm = 7 + ((days - 186) / 30);
            jd = 1 + ((days - 186) % 30);
        }
        return new int[]{jy, jm, jd};
    }

    public static int[] jalaliToGregorian(int jy, int jm, int jd) {
        jy += 1595;
        // Months 1..6 add 31 days each and later months 186 plus 30 each; every full 33-year cycle
        // adds 8 leap days ((jy/33)<<3).
        int days = -355668 + 365 * jy + ((jy / 33) << 3) + (((jy % 33) + 3) / 4)
                + jd + ((jm < 7) ? ((jm - 1) * 31) : ((jm - 7) * 30 + 186));
        // 146097 days is 400 Gregorian years and 36524 is one century; each level removes whole
        // spans before the next level.
        int gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            gy += 100 * ((--days) / 36524);
            days %= 36524;
            if (days >= 365) days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        int gd = days + 1;
        int[] sal_a = {0, 31, ((gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0) ? 29 : 28,
                31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        // Subtracts month lengths until the rest fits: day-of-year 45 passes January's 31 and
        // stops at February day 14.
        for (gm = 0; gm < 12; gm++) {
            if (gd <= sal_a[gm + 1]) break;
            gd -= sal_a[gm + 1];
        }
        return new int[]{gy, gm + 1, gd};
    }

    /* ============ month length (29/30 rule) ============ */

    public static int jalaliMonthLength(int jy, int jm) {
        // Only month 12 depends on the year.
        if (jm <= 6) return 31;
        if (jm <= 11) return 30;
        // month 12: leap (30) vs common (29) — convert day 30 to gregorian and back; if it
        // does not come back as 12/30, that day doesn't exist => 29.
        int[] g = jalaliToGregorian(jy, 12, 30);
        int[] j2 = gregorianToJalali(g[0], g[1], g[2]);
        return (j2[1] == 12 && j2[2] == 30) ? 30 : 29;
    }

    /* ============ digits ============ */

    public static String faDigits(String in) {
        // Null gives an empty string; characters other than ASCII digits pass through, so "12:05"
        // keeps its colon.
        if (in == null) return "";
        StringBuilder sb = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c >= '0' && c <= '9') sb.append(DIGITS[c - '0']);
            else sb.append(c);
        }
        return sb.toString();
    }

    /* ============ public formatters (epoch = unix seconds) ============ */

    private static int[] fromMillis(long ms) {
        // Uses the default time zone; Calendar.MONTH is 0-based, hence the +1.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return gregorianToJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Chat date as day and month name, with the year appended when it is not considered recent. */
    public static String formatChat(long dateSeconds, boolean showYear) {
        try {
            long t = dateSeconds * 1000L;
            int[] now = fromMillis(System.currentTimeMillis());
            int[] d = fromMillis(t);
            // With showYear the year is left out only in the same Jalali year; without it, for any
            // time within 365 days (31536000000 ms) either way.
            boolean sameYear = showYear ? (now[0] == d[0]) : (Math.abs(System.currentTimeMillis() - t) < 31536000000L);
            String s;
            if (sameYear) s = d[2] + " " + MONTHS[d[1] - 1];
            else s = d[2] + " " + MONTHS[d[1] - 1] + " " + d[0];
            return faDigits(s);
        } catch (Throwable e) {
            FileLog.e(e);
            return "";
        }
    }

    /** Dialog-list date: today (label or time), yesterday, or day and month (plus year if older than a year). */
    public static String formatDialog(long dateSeconds, boolean isToday) {
        try {
            long t = dateSeconds * 1000L;
            int[] now = fromMillis(System.currentTimeMillis());
            int[] d = fromMillis(t);
            // Same Jalali date as now: isToday gives the short label, otherwise the time of day.
            if (now[0] == d[0] && now[1] == d[1] && now[2] == d[2]) {
                if (isToday) return LocaleController.getString(R.string.ShortToday);
                return LocaleController.getInstance().getFormatterDay().format(new Date(t));
            }
            // Converting now minus 24 hours makes this a calendar-day check, not a time window.
            int[] yest = fromMillis(System.currentTimeMillis() - 86400000L);
            if (yest[0] == d[0] && yest[1] == d[1] && yest[2] == d[2]) {
                return LocaleController.getString("Yesterday", R.string.Yesterday);
            }
            boolean sameYear = Math.abs(System.currentTimeMillis() - t) < 31536000000L;
            String s = sameYear ? (d[2] + " " + MONTHS[d[1] - 1]) : (d[2] + " " + MONTHS[d[1] - 1] + " " + d[0]);
            return faDigits(s);
        } catch (Throwable e) {
            FileLog.e(e);
            return "";
        }
    }

    /** Compact date for small labels; the year is always shown when the flag is set. */
    public static String formatSmall(long dateSeconds, boolean showTimeHint) {
        try {
            long t = dateSeconds * 1000L;
            int[] now = fromMillis(System.currentTimeMillis());
            int[] d = fromMillis(t);
            // showTimeHint always adds the year; otherwise it appears only when the Jalali years
            // differ.
            boolean sameYear = !showTimeHint && (now[0] == d[0]);
            String s;
            if (sameYear) s = d[2] + " " + MONTHS[d[1] - 1];
            else s = d[2] + " " + MONTHS[d[1] - 1] + " " + d[0];
            return faDigits(s);
        } catch (Throwable e) {
            FileLog.e(e);
            return "";
        }
    }

    /** Today's jalali date as [y,m,d] */
    public static int[] today() {
        Calendar c = Calendar.getInstance();
        return gregorianToJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

}
