/*
 * Dialogs shared by the app's screens: the date-and-time picker of a scheduled send, and the check
 * that a send to a chat charging Stars per message is paid for first.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;

import java.util.Calendar;

public class AlertsCreator {

    public interface ScheduleDatePickerDelegate {
        void didSelectDate(boolean notify, int scheduleDate, int scheduleRepeatPeriod);
    }

    /** A date and a time (an hour from now to start with); OK hands the chosen moment in unix seconds to the delegate. */
    public static AlertDialog.Builder createScheduleDatePickerDialog(Activity activity, long dialogId, ScheduleDatePickerDelegate delegate) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        DatePicker datePicker = new DatePicker(activity);
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = new TimePicker(activity);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        layout.addView(datePicker);
        layout.addView(timePicker);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocaleController.getString(R.string.ScheduleMessage));
        builder.setView(scrollView);
        builder.setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute(), 0);
            delegate.didSelectDate(true, (int) (calendar.getTimeInMillis() / 1000), 0);
        });
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        return builder;
    }

    /**
     * Runs whenDone with the Stars to pay: 0 for a chat that sends free. A chat that charges needs
     * them paid, and the app's billing (a stand-in) pays nothing, so such a send stops with a notice.
     */
    public static void ensurePaidMessageConfirmation(int currentAccount, long dialogId, int messagesCount, Utilities.Callback<Long> whenDone) {
        TLRPC.User user = dialogId > 0 ? MessagesController.getInstance(currentAccount).getUser(dialogId) : null;
        long stars = user != null ? user.send_paid_messages_stars * messagesCount : 0;
        if (stars <= 0) {
            whenDone.run(0L);
            return;
        }
        Toast.makeText(ApplicationLoader.applicationContext, LocaleController.formatString(R.string.PaidMessagesUnpaid, stars, UserObject.getUserName(user)), Toast.LENGTH_LONG).show();
    }
}
