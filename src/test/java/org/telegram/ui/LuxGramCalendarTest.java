/*
 * Opens the calendar from the menu and checks the month header, the list of occasions, moving
 * across the year boundary, the day dialog and the Today button. occasions builds the expected
 * list text from LuxGramOccasions, so the checks don't rely on fixed text. LuxGramJalaliDate.today
 * gives the year at index 0 and the month at index 1.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LuxGramJalaliDate;
import org.telegram.messenger.LuxGramOccasions;

@RunWith(RobolectricTestRunner.class)
public class LuxGramCalendarTest {

    /**
     * Month names are indexed by month number minus one, matching the header text.
     */
    static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    /** The month's occasion lines as the screen lists them. */
    private static String occasions(int month) {
        StringBuilder text = new StringBuilder();
        for (int day = 1; day <= 31; day++) {
            String label = LuxGramOccasions.occasionFor(month, day);
            // Days with no occasion are skipped. Lines are joined by newlines, with no newline
            // before the first, and days 1 to 31 are tried in every month.
            if (label != null) {
                text.append(text.length() > 0 ? "\n" : "").append("• ").append(LuxGramJalaliDate.faDigits(String.valueOf(day))).append(" — ").append(label);
            }
        }
        return text.toString();
    }

    @Test
    public void monthsShowTheirDaysAndOccasions() {
        Ui.launch();
        Ui.openMenu("Calendar");
        int[] today = LuxGramJalaliDate.today();
        assertNotNull(Ui.find(Ui.screen(), MONTHS[today[1] - 1] + " " + LuxGramJalaliDate.faDigits(String.valueOf(today[0]))));
        assertNotNull(Ui.find(Ui.screen(), occasions(today[1])));

        // Stepping back once for each month number always lands on month 12 of the previous year.
        // For example, from month 4 it goes 3, 2, 1, 12.
        for (int i = 0; i < today[1]; i++) {
            Ui.find(Ui.screen(), "‹").performClick();
        }
        assertNotNull(Ui.find(Ui.screen(), "اسفند " + LuxGramJalaliDate.faDigits(String.valueOf(today[0] - 1))));
        assertNotNull(Ui.find(Ui.screen(), occasions(12)));
        // One step forward wraps from month 12 to month 1 of today's year.
        Ui.find(Ui.screen(), "›").performClick();
        assertNotNull(Ui.find(Ui.screen(), "فروردین " + LuxGramJalaliDate.faDigits(String.valueOf(today[0]))));
        // Taps the day cell with this label. Its dialog line must be the prefix plus the occasion
        // for month 1, day 13.
        TextView nowruz = Ui.find(Ui.screen(), "۱۳");
        nowruz.performClick();
        assertEquals("🎈 " + LuxGramOccasions.occasionFor(1, 13), Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "🎈").getText().toString());

        // Today brings back the current month's header after the navigation.
        Ui.find(Ui.screen(), "Today").performClick();
        assertNotNull(Ui.find(Ui.screen(), MONTHS[today[1] - 1] + " " + LuxGramJalaliDate.faDigits(String.valueOf(today[0]))));
    }
}
