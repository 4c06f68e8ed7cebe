/*
 * Formats one JSON request into a string using Android's ICU classes. format reads kind, locale,
 * value and opts, and dispatches on kind to numbers, plural categories, relative times, collation,
 * lists, case mapping or dates. Relative times may first try a named phrase, and dates are built
 * either from explicit styles or from a field skeleton. Every unknown kind, failure or too-old
 * platform gives an empty string, never an exception.
 */
package org.telegram.utils.twidget;

import android.icu.text.Collator;
import android.icu.text.DateFormat;
import android.icu.text.ListFormatter;
import android.icu.text.NumberFormat;
import android.icu.text.PluralRules;
import android.icu.text.RelativeDateTimeFormatter;
import android.icu.util.Currency;
import android.icu.util.TimeZone;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Platform {@code host.intl}: formats numbers, plurals, relative times, lists,
 * dates, case mapping and collation with the platform's ICU classes
 * ({@link android.icu.text.RelativeDateTimeFormatter},
 * {@link android.icu.text.PluralRules}, {@link android.icu.text.Collator},
 * {@link android.icu.text.ListFormatter}, {@link android.icu.text.DateFormat}
 * …). Returns an empty string where the platform lacks the API or the
 * request fails.
 */
final class WidgetSandboxIntl {

    private WidgetSandboxIntl() {}

    /**
     * Besides kind, value is usually a number (default 0), but upper and lower read it as a string
     * and list reads it as an array.
     */
    static String format(String request) {
        // The ICU classes used here need API 24, so older devices always get "".
        if (Build.VERSION.SDK_INT < 24) return "";
        try {
            JSONObject req = new JSONObject(request);
            JSONObject o = req.optJSONObject("opts");
            if (o == null) o = new JSONObject();
            Object localeValue = req.opt("locale");
            // The locale may be a string or an array, of which only the first element is used;
            // ["de-DE","en"] gives de-DE, and anything else falls back to the default locale.
            String tag = localeValue instanceof String ? (String) localeValue : localeValue instanceof JSONArray ? ((JSONArray) localeValue).optString(0, "") : "";
            Locale locale = tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
            double value = req.optDouble("value", 0);

            switch (req.optString("kind")) {
                case "number": {
                    NumberFormat nf;
                    String style = o.optString("style");
                    if (style.equals("currency")) {
                        nf = NumberFormat.getCurrencyInstance(locale);
                        String code = o.optString("currency");
                        // An unknown currency code is ignored, so the locale's own currency stays.
                        if (!code.isEmpty()) try {
                            nf.setCurrency(Currency.getInstance(code));
                        } catch (Exception ignored) {
                        }
                    } else if (style.equals("percent")) nf = NumberFormat.getPercentInstance(locale);
                    else nf = NumberFormat.getNumberInstance(locale);
                    // Only options present in opts are applied; the rest keep the instance's
                    // locale defaults.
                    if (o.has("minimumFractionDigits")) nf.setMinimumFractionDigits(o.optInt("minimumFractionDigits"));
                    if (o.has("maximumFractionDigits")) nf.setMaximumFractionDigits(o.optInt("maximumFractionDigits"));
                    if (o.has("useGrouping")) nf.setGroupingUsed(o.optBoolean("useGrouping"));
                    return nf.format(value);
                }
                case "plural":
                    // Returns the category keyword, e.g. "one" for 1 and "other" for 2 in English.
                    return PluralRules.forLocale(locale).select(value);
                case "relative": {
                    String unit = req.optString("unit", "second");
                    // One trailing s is dropped, so "days" becomes "day"; an unknown unit falls to
                    // seconds.
                    if (unit.endsWith("s")) unit = unit.substring(0, unit.length() - 1);
                    RelativeDateTimeFormatter.RelativeUnit ru = switch (unit) {
                        case "year" -> RelativeDateTimeFormatter.RelativeUnit.YEARS;
                        case "month" -> RelativeDateTimeFormatter.RelativeUnit.MONTHS;
                        case "week" -> RelativeDateTimeFormatter.RelativeUnit.WEEKS;
                        case "day" -> RelativeDateTimeFormatter.RelativeUnit.DAYS;
                        case "hour" -> RelativeDateTimeFormatter.RelativeUnit.HOURS;
                        case "minute" -> RelativeDateTimeFormatter.RelativeUnit.MINUTES;
                        default -> RelativeDateTimeFormatter.RelativeUnit.SECONDS;
                    };
                    RelativeDateTimeFormatter rdtf = RelativeDateTimeFormatter.getInstance(locale);
                    // With numeric "auto" a named phrase is tried first, e.g. -1 day as
                    // "yesterday" in English.
                    if (o.optString("numeric").equals("auto")) {
                        String named = namedRelative(rdtf, value, unit);
                        if (named != null) return named;
                    }
                    // Otherwise the sign picks the direction and the magnitude is formatted: -3
                    // hours becomes "3 hours ago" in English, and 0 goes forward.
                    return rdtf.format(Math.abs(value), value < 0 ? RelativeDateTimeFormatter.Direction.LAST : RelativeDateTimeFormatter.Direction.NEXT, ru);
                }
                case "compare":
                    // The collator result is reduced to "-1", "0" or "1".
                    return Integer.toString(Integer.signum(Collator.getInstance(locale).compare(req.optString("a"), req.optString("b"))));
                case "list": {
                    // ListFormatter needs API 26, above the general check.
                    if (Build.VERSION.SDK_INT < 26) return "";
                    JSONArray items = req.optJSONArray("value");
                    ArrayList<String> list = new ArrayList<>();
                    // A missing value gives an empty list, and JSON null items become the text
                    // "null".
                    if (items != null) for (int i = 0; i < items.length(); i++) list.add(String.valueOf(items.opt(i)));
                    return ListFormatter.getInstance(locale).format(list);
                }
                case "upper":
                    return req.optString("value").toUpperCase(locale);
                case "lower":
                    return req.optString("value").toLowerCase(locale);
                case "dateMethod":
                case "date": {
                    DateFormat df = dateFormat(o, req.optString("method"), locale);
                    // The value is read as epoch milliseconds, with any fraction truncated.
                    return df.format(new Date((long) value));
                }
            }
        } catch (Exception ignored) {
        }
        // Reached for unknown kinds and after any caught exception.
        return "";
    }

    /**
     * Returns null so the caller falls back to a numeric phrase. Only 0 seconds ("now") and -1, 0
     * or 1 of day, week, month or year have names; hours, minutes and other amounts get null.
     */
    private static String namedRelative(RelativeDateTimeFormatter f, double value, String unit) {
        if (value == 0 && unit.equals("second"))
            return f.format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW);
        RelativeDateTimeFormatter.AbsoluteUnit au = switch (unit) {
            case "day" -> RelativeDateTimeFormatter.AbsoluteUnit.DAY;
            case "week" -> RelativeDateTimeFormatter.AbsoluteUnit.WEEK;
            case "month" -> RelativeDateTimeFormatter.AbsoluteUnit.MONTH;
            case "year" -> RelativeDateTimeFormatter.AbsoluteUnit.YEAR;
            default -> null;
        };
        if (au == null) return null;
        RelativeDateTimeFormatter.Direction dir;
        if (value == -1) dir = RelativeDateTimeFormatter.Direction.LAST;
        else if (value == 0) dir = RelativeDateTimeFormatter.Direction.THIS;
        else if (value == 1) dir = RelativeDateTimeFormatter.Direction.NEXT;
        else return null;
        return f.format(dir, au);
    }

    /**
     * dateStyle or timeStyle take precedence, and the field options are then ignored. Otherwise a
     * skeleton is built from the fields in a fixed order, and getInstanceForSkeleton picks the
     * locale's order and punctuation. timeZone applies in both cases.
     */
    private static DateFormat dateFormat(JSONObject o, String method, Locale locale) {
        int dateStyle = style(o.optString("dateStyle"));
        int timeStyle = style(o.optString("timeStyle"));
        DateFormat df = null;
        if (dateStyle >= 0) df = timeStyle >= 0 ? DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale) : DateFormat.getDateInstance(dateStyle, locale);
        else if (timeStyle >= 0) df = DateFormat.getTimeInstance(timeStyle, locale);

        if (df == null) {
            StringBuilder skel = new StringBuilder();
            String era = o.optString("era");
            if (!era.isEmpty()) skel.append(era.equals("long") ? "GGGG" : era.equals("narrow") ? "GGGGG" : "G");
            String year = o.optString("year");
            if (!year.isEmpty()) skel.append(year.equals("2-digit") ? "yy" : "y");
            String month = o.optString("month");
            // e.g. year "numeric", month "short", day "numeric" give the skeleton "yMMMd".
            if (!month.isEmpty()) skel.append(month.equals("long") ? "MMMM" : month.equals("short") ? "MMM" : month.equals("narrow") ? "MMMMM" : month.equals("2-digit") ? "MM" : "M");
            String weekday = o.optString("weekday");
            if (!weekday.isEmpty()) skel.append(weekday.equals("long") ? "EEEE" : weekday.equals("narrow") ? "EEEEE" : "EEE");
            String day = o.optString("day");
            if (!day.isEmpty()) skel.append(day.equals("2-digit") ? "dd" : "d");
            String hour = o.optString("hour");
            if (!hour.isEmpty()) skel.append(hourField(o, hour.equals("2-digit")));
            // Minute and second are added as two-digit fields whenever the key is present,
            // whatever its value.
            if (o.has("minute")) skel.append("mm");
            if (o.has("second")) skel.append("ss");
            if (skel.length() == 0) {
                // No fields requested: numeric date and/or time depending on
                // the calling method.
                boolean wantDate = !method.equals("toLocaleTimeString");
                boolean wantTime = method.equals("toLocaleTimeString") || method.equals("toLocaleString");
                if (wantDate) skel.append("yMd");
                if (wantTime) skel.append(hourField(o, false)).append("mmss");
            }
            String tzn = o.optString("timeZoneName");
            // The zone name is appended to the default skeleton too.
            if (!tzn.isEmpty()) skel.append(tzn.equals("long") ? "zzzz" : "z");
            df = DateFormat.getInstanceForSkeleton(skel.toString(), locale);
        }
        String tz = o.optString("timeZone");
        if (!tz.isEmpty()) df.setTimeZone(TimeZone.getTimeZone(tz));
        return df;
    }

    /**
     * hour12 wins over hourCycle: h11 or h12 give "h", h23 or h24 give "H", anything else gives
     * "j" so the locale chooses; two digits double the letter, e.g. "hh".
     */
    private static String hourField(JSONObject o, boolean twoDigit) {
        String pat;
        if (o.has("hour12")) pat = o.optBoolean("hour12") ? "h" : "H";
        else {
            String cycle = o.optString("hourCycle");
            pat = cycle.equals("h11") || cycle.equals("h12") ? "h" : cycle.equals("h23") || cycle.equals("h24") ? "H" : "j";
        }
        return twoDigit ? pat + pat : pat;
    }

    /**
     * -1 marks an empty or unknown style name as not requested.
     */
    private static int style(String style) {
        return switch (style) {
            case "full" -> DateFormat.FULL;
            case "long" -> DateFormat.LONG;
            case "medium" -> DateFormat.MEDIUM;
            case "short" -> DateFormat.SHORT;
            default -> -1;
        };
    }
}
