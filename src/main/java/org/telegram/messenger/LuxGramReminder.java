/*
 * Turns a free-text Persian (or English "remind me") request into a target time and a note, stores
 * each scheduled reminder as a JSON record in private SharedPreferences, and arms an AlarmManager
 * broadcast for it. tryParse only handles text that holds a reminder trigger phrase. It tries a
 * relative duration first and an absolute clock time second, and describe renders the chosen time
 * for display. schedule appends the record and sets the alarm under an id that is also the
 * PendingIntent request code, so cancelAll and the receiver can later find the same PendingIntent
 * and record. Records are pruned by removeById after firing and by rescheduleAll, which rearms
 * only future reminders.
 */
package org.telegram.messenger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * «یادآوری‌های لوکس‌گرام».
 *
 * پیاده‌سازی: تجزیهٔ محلی جملات فارسی یادآوری (تایمر نسبی «۳۰ دقیقه دیگه» و ساعت
 * مطلق «ساعت ۸ شب») ➜ زمان‌بندی با AlarmManager ➜ رسیدن = اعلان.
 */
public class LuxGramReminder {

    /**
     * Action set on every alarm intent. Intents that differ only in extras compare equal, so this
     * action plus the request code identify a reminder's PendingIntent.
     */
    public static final String ACTION_ALARM = "org.telegram.messenger.LUXGRAM_REMINDER_FIRE";

    /**
     * The preference file name and list key are repeated as literals in LuxGramReminderReceiver,
     * so renaming either here breaks the note lookup when an alarm fires.
     */
    private static final String PREFS = "luxgram_reminders";
    private static final String KEY_LIST = "list"; // JSON array: [{id, at, note}]

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Outcome of tryParse. On success atMs and note are set and error is null; on failure only
     * error is set and atMs stays 0.
     */
    public static class Result {
        public long atMs;       // زمان هدف
        public String note;     // متن یادآوری
        public String error;    // خطای قابل‌نمایش؛ اگر نال نبود يعنی ناموفق
    }

    /**
     * Maps Extended Arabic-Indic (U+06F0..) and Arabic-Indic (U+0660..) digits to ASCII by offset,
     * e.g. U+06F3 becomes '3', so the \d patterns and Integer.parseInt below see ASCII digits;
     * Java's \d matches only ASCII by default.
     */
    private static String faToEnDigits(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns the smallest index at which any needle occurs, or -1 when none does; with a single
     * needle it acts like indexOf.
     */
    private static int findFirst(String hay, String... needles) {
        int best = -1;
        for (String n : needles) {
            int i = hay.indexOf(n);
            if (i >= 0 && (best == -1 || i < best)) best = i;
        }
        return best;
    }

    /** اگر ورودی یک درخواست یادآوری فارسی باشد نتیجه (یا خطا) برمی‌گرداند؛ وگرنه null. */
    public static Result tryParse(String text) {
        // Null or empty text is not a reminder request, so null is returned rather than an error
        // Result.
        if (TextUtils.isEmpty(text)) return null;
        // ZWNJ and no-break space become plain spaces, so the trigger phrases and the \s* gaps in
        // the patterns match however the user joined the words.
        String t = text.replace('\u200C', ' ').replace('\u00A0', ' ');
        t = faToEnDigits(t);
        String lower = t.toLowerCase();
        // Only these trigger phrases mark the text as a reminder request; any other text returns
        // null before any time parsing.
        boolean looks = lower.contains("یادآوری") || lower.contains("یاد آوری")
                || lower.contains("یادم بنداز") || lower.contains("یادم باشه")
                || lower.contains("remind me");
        if (!looks) return null;

        Result r = new Result();
        // target stays -1 until one of the two parsers succeeds; the later target < 0 checks
        // decide whether to try the next form or return the error.
        long now = System.currentTimeMillis();
        long target = -1L;

        // ۱) تایمر نسبی: «۳۰ دقیقه دیگه»
        java.util.regex.Matcher rel = Pattern.compile("(\\d{1,3})\\s*(دقیقه|دیقه|دقیققه|ساعت|روز)\\s*(دیگه|دیگر|بعد|دیقه دیگه)").matcher(t);
        // The relative form wins when present. For example, a two-hours-later phrase is read as
        // now plus two hours, even though it also contains the hour word that the absolute branch
        // searches for.
        if (rel.find()) {
            try {
                long n = Long.parseLong(rel.group(1));
                String u = rel.group(2);
                // Any minute spelling (standard or colloquial) is 60,000 ms, the hour word is 3,600,000 ms,
                // and anything else is a day of 86,400,000 ms; e.g. 30 minutes gives now +
                // 1,800,000.
                long mul = (u.contains("دقیق") || u.contains("دیقه")) ? 60_000L : (u.contains("ساعت") ? 3_600_000L : 86_400_000L);
                target = now + n * mul;
            } catch (Exception ignore) {}
        }

        // ۲) ساعت مطلق: «ساعت ۸» / «ساعت ۲۰:۳۰» / «(فردا) ساعت ۷ صبح»
        if (target < 0) {
            // For the absolute form, numbers are read only after the first occurrence of the hour
            // word, so digits earlier in the text are ignored.
            int idx = findFirst(t, "ساعت");
            if (idx >= 0) {
                // The first number after that word is the hour, with an optional :mm minute;
                // '20:30' gives hour 20, minute 30, and '8' gives 8:00.
                java.util.regex.Matcher hm = Pattern.compile("(\\d{1,2})(?::(\\d{1,2}))?").matcher(t.substring(idx));
                if (hm.find()) {
                    int hour = Integer.parseInt(hm.group(1));
                    int minute = hm.group(2) != null ? Integer.parseInt(hm.group(2)) : 0;
                    // The tomorrow word counts anywhere in the text, while the day-part words
                    // below count only after the hour word.
                    boolean next = t.contains("فردا"); // «فردا»
                    String tail = t.substring(idx);
                    boolean evening = tail.contains("شب") || tail.contains("عصر") || tail.contains("شام");
                    boolean morning = tail.contains("صبح") || tail.contains("بامداد");
                    boolean noon = tail.contains("ظهر");
                    // Evening words add 12 to hours below 12 (8 becomes 20) and turn 12 into
                    // midnight. Noon adds 12 below 12. A bare 1..6 with no morning word is taken
                    // as afternoon (3 becomes 15). Hours 13 and above are kept as written.
                    if (evening) {
                        if (hour < 12) hour += 12; else if (hour == 12) hour = 0;
                    } else if (noon) {
                        if (hour < 12) hour += 12;
                    } else if (!morning && hour >= 1 && hour <= 6) {
                        // تفسیر ایرانی: «ساعت ۳ (دارو)» بدون پسوند = ۳ بعدازظهر
                        hour += 12;
                    } else if (morning && hour == 12) {
                        // Twelve in the morning means 00:mm.
                        hour = 0;
                    }
                    // Out-of-range values, such as hour 25 or minute 75, leave target at -1 and
                    // lead to the error Result.
                    if (hour <= 23 && minute <= 59) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(now);
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        // One day is added when tomorrow is mentioned or when today's time has
                        // already passed, and both together still add only one day. For example, 8
                        // in the morning asked at 09:00 gives 08:00 the next day.
                        if (next || c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_YEAR, 1);
                        target = c.getTimeInMillis();
                    }
                }
            }
        }

        if (target < 0) {
            // The text was recognised as a reminder request, so a Result with usage examples is
            // returned instead of null.
            r.error = "⏰ ساعت یادآوری را نفهمیدم.\nاین‌طوری بنویس:\n• یادآوری ۳۰ دقیقه دیگه تماس\n• یادآوری ساعت ۸ شب دارو\n• یادآوری فردا ساعت ۷ صبح جلسه";
            return r;
        }

        // یادداشت: درخواست خام را تمیز کن.
        String note = t
                .replaceAll("(?i)یادم\\s*بنداز|یادم\\s*باشه|یاد\\s*آوری|یادآوری|remind\\s*me", " ")
                .replaceAll("(?i)\\d{1,3}\\s*(دقیقه|دیقه|دقیققه|ساعت|روز)\\s*(دیگه|دیگر|بعد)", " ")
                .replaceAll("(?i)ساعت\\s*\\d{1,2}(:\\d{1,2})?\\s*(صبح|بامداد|ظهر|عصر|شب|شام)?", " ")
                .replaceAll("(?i)فردا|امروز", " ")
                .replaceAll("[؟?!.]+", " ")
                .trim();
        // حروف ربط ابتدایی
        if (note.startsWith("که ")) note = note.substring(3).trim();
        // The note is what remains after the replaceAll chain removes the trigger phrase, the
        // duration or clock phrase with its day-part word, the today and tomorrow words, and
        // punctuation.
        r.atMs = target;
        // When nothing is left, e.g. for a bare trigger plus clock time, the trigger word itself
        // becomes the note.
        r.note = TextUtils.isEmpty(note) ? "یادآوری" : note;
        return r;
    }

    /** فرمت خوانای زمان هدف به فارسی (ساعت). */
    public static String describe(long atMs) {
        try {
            Calendar now = Calendar.getInstance();
            Calendar t = Calendar.getInstance();
            t.setTimeInMillis(atMs);
            // US locale guarantees ASCII digits, which the loop then shifts into Persian digits by
            // offset, e.g. 08:30 becomes ۰۸:۳۰.
            SimpleDateFormat h = new SimpleDateFormat("HH:mm", Locale.US);
            String time = h.format(t.getTime());
            StringBuilder fa = new StringBuilder();
            for (int i = 0; i < time.length(); i++) {
                char c = time.charAt(i);
                if (c >= '0' && c <= '9') c = (char) ('\u06F0' + (c - '0'));
                fa.append(c);
            }
            String time2 = fa.toString();
            // Calendar-day difference between the target and today. 0 shows the today word, 1 the
            // tomorrow word, and anything else the weekday, day and month name in Persian. Each
            // year between them counts its own length, 366 in a leap year.
            int d = t.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
            for (Calendar y = (Calendar) now.clone(); y.get(Calendar.YEAR) < t.get(Calendar.YEAR); y.add(Calendar.YEAR, 1)) {
                d += y.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            for (Calendar y = (Calendar) t.clone(); y.get(Calendar.YEAR) < now.get(Calendar.YEAR); y.add(Calendar.YEAR, 1)) {
                d -= y.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            String day = d == 0 ? "امروز" : (d == 1 ? "فردا" : new SimpleDateFormat("EEEE d MMMM", new Locale("fa")).format(t.getTime()));
            return day + " ساعت " + time2;
        } catch (Throwable e) {
            // Any failure yields an empty string instead of an exception.
            return "";
        }
    }

    /**
     * A missing or unparsable stored value is read as an empty list, so the next write replaces
     * it.
     */
    private static org.json.JSONArray readList() {
        try {
            return new org.json.JSONArray(prefs().getString(KEY_LIST, "[]"));
        } catch (Exception e) {
            return new org.json.JSONArray();
        }
    }

    private static void writeList(org.json.JSONArray arr) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs().edit().putString(KEY_LIST, arr.toString()).apply();
    }

    /** زمان‌بندی یک یادآوری. */
    public static void schedule(long atMs, String note) {
        try {
            Context ctx = ApplicationLoader.applicationContext;
            // The id is the target time in whole seconds, cast to int, XOR the note's hash. The
            // same time and note always give the same id and so the same PendingIntent.
            int id = (int) (atMs / 1000L) ^ (note != null ? note.hashCode() : 0);
            org.json.JSONObject it = new org.json.JSONObject();
            it.put("id", id);
            it.put("at", atMs);
            it.put("note", note != null ? note : "");
            // The record is stored before the alarm is set. All errors are swallowed, so the
            // caller gets no failure signal.
            org.json.JSONArray arr = readList();
            arr.put(it);
            writeList(arr);
            setAlarm(ctx, atMs, id);
        } catch (Throwable e) { }
    }

    private static void setAlarm(Context ctx, long atMs, int id) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = pending(ctx, id);
            // From Android 12, exact alarms need a permission the user can deny. Without it, the
            // inexact while-idle variant is used, which the system may deliver later than atMs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
            }
        } catch (Throwable ignore) { }
    }

    private static PendingIntent pending(Context ctx, int id) {
        Intent intent = new Intent(ctx, LuxGramReminderReceiver.class);
        intent.setAction(ACTION_ALARM);
        intent.putExtra("id", id);
        // The request code is the reminder id, and cancelAll rebuilds the same intent with the
        // same id so AlarmManager.cancel matches this PendingIntent. A mutability flag is
        // mandatory on Android 12 and later.
        return PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** پس از شلیک، رکورد آن را حذف کن. */
    public static void removeById(int id) {
        try {
            org.json.JSONArray arr = readList();
            org.json.JSONArray kept = new org.json.JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject it = arr.optJSONObject(i);
                // Every record with this id is dropped, so records sharing an id go together;
                // entries that are not JSON objects are dropped too.
                if (it != null && it.optInt("id", -1) != id) kept.put(it);
            }
            writeList(kept);
        } catch (Throwable ignore) { }
    }

    /** لغو همهٔ یادآوری‌ها (AlarmManager + لیست); تعداد لغوشده را برمی‌گرداند. */
    public static int cancelAll() {
        try {
            Context ctx = ApplicationLoader.applicationContext;
            org.json.JSONArray arr = readList();
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // The returned count covers all stored entries, including those skipped below. The
            // list is cleared even when no AlarmManager is available.
            int n = arr.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject it = arr.optJSONObject(i);
                if (it == null || am == null) continue;
                // Ids are often negative (time XOR the note's hash), so only a missing id is skipped.
                if (!it.has("id")) continue;
                int id = it.optInt("id");
                try {
                    am.cancel(pending(ctx, id));
                } catch (Exception ignore) { }
            }
            writeList(new org.json.JSONArray());
            return n;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** پس از بوت، همهٔ یادآوری‌های هنوز در آینده را دوباره بسپار. */
    public static void rescheduleAll() {
        try {
            Context ctx = ApplicationLoader.applicationContext;
            org.json.JSONArray arr = readList();
            long now = System.currentTimeMillis();
            org.json.JSONArray kept = new org.json.JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                long at = it.optLong("at", 0);
                // Past reminders are dropped without a notification. Future ones keep their stored
                // id, so the receiver can still find their note.
                if (at > now) {
                    kept.put(it);
                    setAlarm(ctx, at, it.optInt("id", -1));
                }
            }
            writeList(kept);
        } catch (Throwable ignore) { }
    }
}
