/*
 * Checks the online alert for a watched contact along with the radar home screen widget. With no
 * one watched, the widget says so. After the profile's alert switch is on, the widget lists the
 * contact. When the contact becomes active, one notification is posted and the widget shows
 * online. Time is moved on by hand on the main looper, so the checks run in simulated time.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LuxGramRadarWidget;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LuxGramOnlineGuardTest {

    @Test
    public void watchedContactComingOnlineIsNotifiedOnceAndShownInTheRadar() {
        Ui.launch();
        Context context = ApplicationLoader.applicationContext;
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Registers a shadow widget for the radar provider with its layout, so its views can be
        // read back by id.
        int widget = shadowOf(widgets).createWidget(LuxGramRadarWidget.class, R.layout.luxgram_widget_radar);
        assertEquals("No watched contacts", text(widgets, widget, R.id.luxgram_rw_status1));

        Ui.tapRow("Omid Karimi");
        // Clicking the chat's action bar opens the contact's profile, where the alert switch is.
        LaunchActivity.getLastFragment().getActionBar().performClick();
        Ui.waitFor(() -> true);
        Ui.find(Ui.screen(), "Alert me when online").performClick();
        // The widget is refreshed by sending the standard update broadcast directly to the
        // provider class.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, LuxGramRadarWidget.class));
        Ui.waitFor(() -> true);
        assertEquals("Omid", text(widgets, widget, R.id.luxgram_rw_name1));
        assertEquals("last seen a long time ago", text(widgets, widget, R.id.luxgram_rw_status1));

        // A message sent from account 1 to dialog 1001 is what the test uses to make the watched
        // contact active.
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("back home", 1001));
        Ui.settle();
        // Advancing 16 seconds lets the next check run, after which exactly one notification must
        // exist, with the online text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Omid Karimi is online now", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, LuxGramRadarWidget.class));
        Ui.waitFor(() -> true);
        assertEquals("online", text(widgets, widget, R.id.luxgram_rw_status1));

        // Still online at the next poll: no second alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        Ui.settle();
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    private static String text(AppWidgetManager widgets, int widget, int id) {
        // Reads a TextView, by resource id, from the shadow's current view of the widget.
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(id)).getText().toString();
    }
}
