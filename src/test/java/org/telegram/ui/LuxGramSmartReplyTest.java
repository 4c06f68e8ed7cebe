/*
 * Covers private-chat smart replies, the services behind rates and weather, and reminders. Account
 * 0 sends commands in private chats whose dialog ids are the other users' ids, while account 1
 * sees its chat with account 0 as dialog 1001, and answers are read from either side's last
 * message. Rates and weather come from RatesFeed and WeatherService servers started with JSON
 * before launch. Reminders are checked through Robolectric's alarm and notification shadows.
 * Pauses of 800 ms get past a 700 ms echo guard between repeated triggers.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.telegram.messenger.LuxGramReminder;
import org.telegram.messenger.LuxGramSmartReply;
import org.telegram.messenger.LuxGramWeather;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.server.RatesFeed;
import org.telegram.server.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class LuxGramSmartReplyTest {

    /**
     * User ids of two contacts, each also the dialog id of account 0's private chat with that
     * user.
     */
    private static final long OMID = 1002, LENA = 1003;

    private static String last(int account, long dialogId) {
        return MessagesController.getInstance(account).dialogMessage.get(dialogId).messageOwner.message;
    }

    /** The chat's last message (as account 0 sees it) has the text. */
    private static void answered(long dialogId, String text) {
        Ui.waitFor(() -> last(0, dialogId).contains(text));
    }

    @Test
    public void privateCommandsAnswerAndOtherTextIsSent() {
        Ui.launch();
        LuxGramSmartReply.getInstance(0).setPvEnabled(true);
        LuxGramSmartReplyGroupTest.open("Omid Karimi");
        Ui.send("ایدی");
        // Checked on account 1's side: the answer has reached the other user as account 0's
        // message.
        Ui.waitFor(() -> "🆔 ایدی: 1001".equals(last(1, 1001)));
        Ui.send("یوزرنیم");
        answered(OMID, "🔖 یوزرنیم: @sara_r");
        Ui.send("فال حافظ");
        answered(OMID, "📜 فال حافظ\n\n");

        // What reaches account 1 from Sara, in order (an answer may follow a text at once).
        java.util.ArrayList<String> got = new java.util.ArrayList<>();
        // Records every message account 1 receives in dialog 1001, in arrival order; args[0] is
        // the dialog id and args[1] the list of MessageObjects.
        org.telegram.messenger.NotificationCenter.getInstance(1).addObserver((id, account, args) -> {
            if ((Long) args[0] == 1001) {
                for (Object m : (java.util.ArrayList<?>) args[1]) {
                    got.add(((org.telegram.messenger.MessageObject) m).messageOwner.message);
                }
            }
        }, org.telegram.messenger.NotificationCenter.didReceiveNewMessages);
        // With the time command off, its trigger is sent as plain text.
        LuxGramSmartReply.getInstance(0).setOn("time", false);
        Ui.send("ساعت");
        Ui.waitFor(() -> got.contains("ساعت"));
        try {
            Thread.sleep(800); // past the 700 ms echo guard, inside the 3-minute cooldown
        } catch (InterruptedException ignore) {
        }
        // The wait only needs the raw trigger to reach account 1; an answer, if any, may follow it
        // at once.
        Ui.send("ایدی");
        Ui.waitFor(() -> got.contains("ایدی"));
        Ui.send("see you");
        Ui.waitFor(() -> got.contains("see you"));
    }

    @Test
    public void ratesAndWeatherComeFromTheServices() throws Exception {
        // Prices are served in rials and shown in tomans with Persian digits: 5850000 rials
        // divided by ten is 585,000, shown as ۵۸۵٬۰۰۰.
        RatesFeed.start(new JSONObject("{\"price_dollar_rl\": 5850000, \"altinexchange_eur_sell\": 6420000}"));
        WeatherService.start(new JSONObject("{\"cities\": ["
                + "{\"name\": \"تهران\", \"latitude\": 35.6892, \"longitude\": 51.389, \"current\": {\"temperature_2m\": 14.2,"
                + " \"weather_code\": 1}, \"today\": {\"max\": 17, \"min\": 6}},"
                + "{\"name\": \"شیراز\", \"latitude\": 29.6036, \"longitude\": 52.5388, \"current\": {\"temperature_2m\": 19.6,"
                + " \"weather_code\": 0}, \"today\": {\"max\": 23, \"min\": 9}}]}"));
        Ui.launch();
        LuxGramSmartReply.getInstance(0).setPvEnabled(true);
        LuxGramSmartReplyGroupTest.open("Lena Fischer");
        Ui.send("قیمت دلار");
        answered(LENA, "دلار آمریکا: ۵۸۵٬۰۰۰ تومان\n💶 یورو: ۶۴۲٬۰۰۰ تومان");
        Ui.send("آب و هوا");
        // Before any city change the answer names تهران and shows its temperature_2m 14.2 in
        // Persian digits.
        answered(LENA, "آب و هوای تهران");
        answered(LENA, "دمای الان: ۱۴.۲°");

        // Only the euro is served now, so the answer has the header and the euro line: 6010000
        // rials become ۶۰۱٬۰۰۰ tomans.
        RatesFeed.start(new JSONObject("{\"altinexchange_eur_sell\": 6010000}"));
        LuxGramWeather.changeCity("شیراز", null);
        Ui.waitFor(() -> "شیراز".equals(LuxGramWeather.getCity()));
        LaunchActivity.getLastFragment().finishFragment();
        LuxGramSmartReplyGroupTest.open("Omid Karimi");
        Ui.send("قیمت دلار");
        answered(OMID, "💱 نرخ لحظه‌ای بازار\n\n💶 یورو: ۶۰۱٬۰۰۰ تومان");
        Ui.send("آب و هوا");
        answered(OMID, "آب و هوای شیراز");
        answered(OMID, "دمای الان: ۱۹.۶°");

        // Account 1 asks with no prices served; a city the services don't know is not taken.
        RatesFeed.start(new JSONObject("{}"));
        // Account 1 turns its own commands on, so its trigger is answered on account 1's side and
        // the failure notice is what account 0 sees last.
        LuxGramSmartReply.getInstance(1).setPvEnabled(true);
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("قیمت دلار", 1001));
        Ui.waitFor(() -> last(0, OMID).contains("دریافت نرخ‌ها ناموفق بود"));
        LuxGramSmartReply.getInstance(1).setPvEnabled(false);
        // Atlantis is not in the served city list, so after settling the city is still شیراز.
        LuxGramWeather.changeCity("Atlantis", null);
        Ui.settle();
        assertEquals("شیراز", LuxGramWeather.getCity());
    }

    @Test
    public void remindersScheduleFireAndCancel() {
        Ui.launch();
        LuxGramSmartReply.getInstance(0).setPvEnabled(true);
        LuxGramSmartReplyGroupTest.open("Lena Fischer");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // A Persian-digit "5 minutes" time phrase; the words after it become the reminder text, as
        // the notification check below shows.
        Ui.send("یادآوری ۵ دقیقه دیگه تماس");
        answered(LENA, "⏰ یادآوری ثبت شد");
        // An English keyword with a Persian time phrase schedules too, so two alarms are armed.
        Ui.send("remind me 10 دقیقه دیگه call mom");
        Ui.waitFor(() -> alarms.getScheduledAlarms().size() == 2);
        // No time phrase is found, so nothing is scheduled and a notice is sent.
        Ui.send("یادآوری فلان");
        answered(LENA, "ساعت یادآوری را نفهمیدم");

        // Fires the earliest alarm, the 5-minute one, whose notification text is the reminder body
        // alone.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Ui.settle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("تماس", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A restart loses the alarms; the boot broadcast arms what is left again.
        alarms.getNextScheduledAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The boot broadcast re-arms each stored reminder not yet fired; only one is left.
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
        Ui.waitFor(() -> alarms.getScheduledAlarms().size() == 1);

        // What is left has a negative id ("call mom" hashes below zero): cancelling still disarms it.
        Ui.send("لغو یادآوری‌ها");
        // The notice counts the one stored reminder, and its alarm is removed too.
        answered(LENA, "🗑 1 یادآوری لغو شد");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void colloquialMinuteSpellingCountsMinutes() {
        // now is read before parsing and the upper bound after it, so the parsed time must be five
        // minutes past a moment inside the call.
        long now = System.currentTimeMillis();
        long at = LuxGramReminder.tryParse("یادآوری ۵ دیقه دیگه تماس").atMs;
        assertTrue(at >= now + 5 * 60_000L && at <= System.currentTimeMillis() + 5 * 60_000L);
    }

    @Test
    public void incomingTriggerIsAnsweredOnlyWhenNotOwnerOnly() {
        Ui.launch();
        // Account 1's own commands are off, so its trigger reaches account 0 as plain text.
        LuxGramSmartReply.getInstance(1).setPvEnabled(false);
        LuxGramSmartReply smart = LuxGramSmartReply.getInstance(0);
        smart.setPvEnabled(true);
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("یوزرنیم", 1001));
        // Owner-only is still on here, so account 0 does not answer; after settling, account 1's
        // last message is still its own trigger.
        Ui.waitFor(() -> "یوزرنیم".equals(last(0, OMID)));
        Ui.settle();
        assertEquals("یوزرنیم", last(1, 1001));

        // With owner-only off, account 0 answers the other user's trigger with that account's
        // username.
        smart.setOwnerOnlyPv(false);
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("یوزرنیم", 1001));
        Ui.waitFor(() -> "🔖 یوزرنیم: @omidk".equals(last(1, 1001)));
    }
}
