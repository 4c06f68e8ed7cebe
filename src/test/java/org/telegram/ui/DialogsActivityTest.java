/*
 * Tests the chat list and how dates appear in rows and in Claire's chat headers. `days` asks
 * `ConnectionsManager` for chat 1501's history and turns the message dates into distinct day
 * strings. `assertHeaders` records every string the open chat list draws and keeps only those
 * days, so it checks both their order and that each appears once. The second test runs this with
 * Gregorian dates, then turns on the Jalali setting and repeats it with `jalali`, which formats
 * dates through `LuxGramJalaliDate`.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramJalaliDate;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongFunction;

@RunWith(RobolectricTestRunner.class)
public class DialogsActivityTest {

    @Test
    public void listShowsWorldDialogsWithLastMessageAndSearchFilters() {
        Ui.launch();
        assertNotNull(Ui.find(Ui.screen(), "Lena Fischer"));
        assertNotNull(Ui.find(Ui.screen(), "Did you get the photos?"));
        assertNotNull(Ui.find(Ui.screen(), "Family"));
        assertNotNull(Ui.find(Ui.screen(), "Daily Photos"));
        assertNull(Ui.find(Ui.screen(), "No chats yet"));

        // Typing "fam" narrows the list. The wait ends once Lena Fischer's row is gone, and
        // "Family" must still be there.
        Ui.first(Ui.screen(), EditText.class).setText("fam");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Lena Fischer") == null);
        assertNotNull(Ui.find(Ui.screen(), "Family"));
    }

    /** The open chat's list draws these date headers, in this order, and no other. */
    private static void assertHeaders(ArrayList<String> headers) {
        RecyclerView list = Ui.first(Ui.screen(), RecyclerView.class);
        ArrayList<String> texts = new ArrayList<>();
        // A `Canvas` that records every `drawText(String, …)` call the list makes while drawing.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // `retainAll` keeps duplicates and order, so a header drawn twice or out of order makes
        // the comparison fail, as does a missing one.
        texts.retainAll(headers);
        assertEquals(headers, texts);
    }

    /** The days of Claire's chat that have messages, oldest first, in the given form. */
    private static ArrayList<String> days(LongFunction<String> form) {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = MessagesController.getInstance(0).getInputPeer(1501);
        // One request of up to 100 messages; the checks assume the chat's days all fit in it.
        req.limit = 100;
        AtomicReference<TLObject> answer = new AtomicReference<>();
        // The response arrives through a callback, so it is stored in an `AtomicReference` and
        // polled by the wait below.
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> answer.set(response));
        Ui.waitFor(() -> answer.get() != null);
        ArrayList<String> days = new ArrayList<>();
        for (TLRPC.Message message : ((TLRPC.messages_Messages) answer.get()).messages) {
            // Only the first message of each day adds an entry.
            if (!days.contains(form.apply(message.date))) {
                // Inserting at index 0 reverses the order of the response, so messages listed
                // newest first give days oldest first.
                days.add(0, form.apply(message.date));
            }
        }
        return days;
    }

    private static String jalali(long date) {
        Calendar day = Calendar.getInstance();
        // Message dates are in seconds; `Calendar` needs milliseconds.
        day.setTimeInMillis(date * 1000L);
        // `Calendar.MONTH` counts from 0, while `gregorianToJalali` takes a month from 1.
        int[] j = LuxGramJalaliDate.gregorianToJalali(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        // `j` holds year, month, day with the month counted from 1. So `j = {y, 1, 5}` gives "5 "
        // plus `MONTHS[0]`, passed through `faDigits`.
        return LuxGramJalaliDate.faDigits(j[2] + " " + LuxGramCalendarTest.MONTHS[j[1] - 1]);
    }

    @Test
    public void rowsAndChatsShowDatesInTheCalendarChosen() {
        Ui.launch();
        EditText search = Ui.first(Ui.screen(), EditText.class);
        search.setText("Claire");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Claire Martin") != null);
        long last = MessagesController.getInstance(0).dialogMessage.get(1501L).messageOwner.date;
        // An older last message shows its date as "d MMM" in the row.
        assertNotNull(Ui.find(Ui.row("Claire Martin"), new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(last * 1000L))));
        Ui.tapRow("Claire Martin");
        Ui.settle();
        // Claire's chat: a voice message and a music file of one day, a text of the next.
        ArrayList<String> headers = days(date -> new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date(date * 1000L)));
        // Claire's messages fall on two days, so two headers are expected.
        assertEquals(2, headers.size());
        assertHeaders(headers);
        Ui.send("See you soon");
        LaunchActivity.getLastFragment().finishFragment();
        Ui.waitFor(() -> true);
        long sent = MessagesController.getInstance(0).dialogMessage.get(1501L).messageOwner.date;
        // After a message is sent now, the row shows a time ("HH:mm") instead of a date.
        assertNotNull(Ui.find(Ui.row("Claire Martin"), new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(sent * 1000L))));

        Ui.openMenu("Settings");
        // Switches the app to Jalali dates before the chat is reopened.
        Ui.find(Ui.screen(), "Jalali calendar dates").performClick();
        LaunchActivity.getLastFragment().finishFragment();
        Ui.waitFor(() -> true);
        Ui.tapRow("Claire Martin");
        Ui.settle();
        assertHeaders(days(DialogsActivityTest::jalali));
        LaunchActivity.getLastFragment().finishFragment();
        // Reuses the search field found at the start, so it must still be the list's field after
        // the settings and chat screens are closed.
        search.setText("Nina");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Nina Park") != null);
        // Rows of other chats (dialog 1006) also switch to Jalali dates.
        assertNotNull(Ui.find(Ui.row("Nina Park"), jalali(MessagesController.getInstance(0).dialogMessage.get(1006L).messageOwner.date)));
    }
}
