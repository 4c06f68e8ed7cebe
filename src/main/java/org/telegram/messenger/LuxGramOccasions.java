/*
 * Maps Jalali month/day pairs to fixed occasion labels in a static table filled once when the
 * class loads, keyed as month * 100 + day. todayOccasion looks up the current date from
 * LuxGramJalaliDate.today(). maybeGreet uses that label to show a dialog at most once per date,
 * keeping the last greeted date in its own preferences file.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.telegram.ui.ActionBar.AlertDialog;

/**
 * Jalali occasion catalog. On a matching day a greeting dialog is shown
 * once per day.
 */
public final class LuxGramOccasions {

    // key = month * 100 + day
    private static final Map<Integer, String> OCCASIONS = new HashMap<>();

    static {
        // Every entry goes through put, so this block is the only place the map is filled; a
        // repeated month/day would replace the earlier label.
        put(1, 1, "نوروز");
        put(1, 2, "عید نوروز");
        put(1, 3, "عید نوروز");
        put(1, 4, "عید نوروز");
        put(1, 12, "روز جمهوری اسلامی");
        put(1, 13, "روز طبیعت (سیزده‌بدر)");
        put(2, 11, "روز کار و کارگر");
        put(2, 25, "بزرگداشت فردوسی و روز پاسداشت زبان فارسی");
        put(3, 14, "رحلت امام خمینی");
        put(3, 15, "قیام ۱۵ خرداد");
        put(4, 1, "اصلاح تقویم و بزرگداشت خیام");
        put(4, 12, "روز معلم");
        put(5, 25, "روز خبرنگار");
        put(6, 1, "روز پزشک");
        put(6, 5, "بزرگداشت محمدبن‌زکریای رازی (روز داروسازی)");
        put(6, 27, "روز شعر و ادب (بزرگداشت شهریار)");
        put(6, 31, "آغاز هفته دفاع مقدس");
        put(7, 8, "روز بزرگداشت مولانا");
        put(7, 13, "روز نیروی انتظامی");
        put(7, 20, "بزرگداشت حافظ");
        put(7, 24, "روز پیوند اقتصاد، صنعت و مدیریت");
        put(8, 13, "روز ملی مبارزه با استکبار جهانی");
        put(8, 24, "روز کتاب، کتاب‌خوانی و کتابدار");
        put(9, 5, "روز بسیج مستضعفین");
        put(9, 13, "روز بیمه");
        put(9, 16, "روز دانشجو");
        put(9, 30, "شب یلدا (چله)");
        put(10, 5, "روز ایمنی برابر زلزله");
        put(10, 9, "روز بصیرت و ملت آگاه");
        put(10, 12, "روز سپاه پاسداران");
        put(10, 19, "قیام مردم قم");
        put(11, 12, "بازگشت امام خمینی به ایران");
        put(11, 22, "پیروزی انقلاب اسلامی");
        put(12, 5, "روز مهندسی (بزرگداشت خواجه نصیرالدین طوسی)");
        put(12, 14, "روز احسان و نیکوکاری");
        put(12, 25, "روز بزرگداشت صنعت و معدن");
        put(12, 29, "روز ملی شدن صنعت نفت");
    }

    private LuxGramOccasions() {
    }

    private static void put(int m, int d, String s) {
        // Keys stay distinct because day is below 100; for example, month 9 day 30 gives 930 and
        // month 1 day 13 gives 113.
        OCCASIONS.put(m * 100 + d, s);
    }

    /** Occasion label for a Jalali month/day, or null if none. */
    public static String occasionFor(int jMonth, int jDay) {
        // No range check: a pair with no entry, or input such as month 0, simply returns null.
        return OCCASIONS.get(jMonth * 100 + jDay);
    }

    /** Today's occasion label (Jalali) or null. */
    public static String todayOccasion() {
        try {
            int[] d = LuxGramJalaliDate.today();
            // Entries 1 and 2 of the array are passed as month and day, and any failure in the
            // date code yields null.
            return occasionFor(d[1], d[2]);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * If today has an occasion and we haven't greeted for it yet, pop a gentle
     * dialog wishing the user. Best-effort, never throws.
     */
    public static void maybeGreet(Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) return;
            String occ = todayOccasion();
            if (occ == null) return;
            int[] today = LuxGramJalaliDate.today();
            // The date is read again, and all three entries are joined with hyphens to form the
            // value compared with and stored under greeted.
            String todayStr = today[0] + "-" + today[1] + "-" + today[2];
            SharedPreferences sp = ApplicationLoader.applicationContext
                    .getSharedPreferences("luxgram_occasions", Context.MODE_PRIVATE);
            if (todayStr.equals(sp.getString("greeted", null))) return; // once/day
            // The date is saved before the dialog is built, so if showing it fails the day still
            // counts as greeted and no retry follows.
            sp.edit().putString("greeted", todayStr).apply();

            AlertDialog dialog = new AlertDialog(activity, 0);
            dialog.setTitle("🎈 " + occ);
            dialog.setMessage("امروز «" + occ + "» است!\nروزت خوش و مرتب بگذره 🌟");
            dialog.setPositiveButton(LocaleController.getString(R.string.LuxGramWhatsNewGotIt), null);
            dialog.show();
        } catch (Throwable e) {
            // Failures are only logged, so callers such as activity startup never see an exception
            // from here.
            FileLog.e(e);
        }
    }
}
