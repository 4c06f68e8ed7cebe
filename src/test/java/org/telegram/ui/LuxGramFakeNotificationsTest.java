/*
 * Drives the Fake notifications screen from the main menu and checks what is posted through
 * Robolectric's shadow NotificationManager. The first test goes through the screen's checks in
 * order. An empty form only gives a toast. Without POST_NOTIFICATIONS the screen asks for the
 * permission and posts nothing. With notifications disabled it offers the app's notification
 * settings. Only after all of that is a notification posted, and it opens LaunchActivity. The
 * second test checks that the preview channel's sound follows the "love" brand mode until Lux
 * sounds are turned off.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LuxGramLuxSounds;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LuxGramFakeNotificationsTest {

    @Test
    public void postsTheTypedNotificationOnceAllowed() {
        LaunchActivity activity = Ui.launch();
        Ui.openMenu("Fake notifications");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.find(Ui.screen(), "Show notification").performClick();
        assertEquals("Enter a title or a text", ShadowToast.getTextOfLatestToast());

        EditText title = Ui.first(Ui.screen(), EditText.class);
        title.setText("Lunch");
        Ui.find(Ui.screen(), "Show notification").performClick();
        // The permission is requested before anything is posted, so the manager stays empty until
        // the permission is granted.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(manager).setNotificationsEnabled(false);
        Ui.find(Ui.screen(), "Show notification").performClick();
        // With the permission granted but notifications switched off, the "Open settings" button
        // starts the system's per-app notification settings screen instead of posting.
        Ui.tapButton("Open settings");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(manager).setNotificationsEnabled(true);
        Ui.find(Ui.screen(), "Show notification").performClick();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Only the title was typed, so the single notification repeats "Lunch" as both its title
        // and its text.
        assertEquals(1, posted.size());
        assertEquals("Lunch", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LaunchActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        title.setText("");
        ViewGroup form = (ViewGroup) title.getParent();
        ((EditText) form.getChildAt(form.indexOfChild(title) + 2)).setText("Dinner at eight");
        Ui.find(Ui.screen(), "Show notification").performClick();
        posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // The shadow manager still holds the first notification, so there are two; a notification
        // posted without a title gets "Title" as its title.
        assertTrue(posted.stream().anyMatch(n -> "Title".equals(n.extras.getString(Notification.EXTRA_TITLE))
                && "Dinner at eight".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
        // The notification's channel must exist in the manager, because on Android a notification
        // is posted to a registered channel.
        assertNotNull(manager.getNotificationChannel(posted.get(0).getChannelId()));
    }

    @Test
    public void theChannelSoundsTheLoveChimeUntilLuxSoundsAreOff() {
        LaunchActivity activity = Ui.launch();
        // The brand mode is stored before the screen opens, so the first post uses the love chime.
        MessagesController.getGlobalMainSettings().edit().putString("luxgram_brand_mode", "love").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Ui.openMenu("Fake notifications");
        Ui.first(Ui.screen(), EditText.class).setText("Lunch");
        Ui.find(Ui.screen(), "Show notification").performClick();
        LuxGramLuxSounds.setEnabled(false);
        Ui.find(Ui.screen(), "Show notification").performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel's sound cannot be changed once the channel is created, so each sound gets its
        // own channel id under the "luxgram_local_preview" prefix. Collecting by prefix and
        // comparing as a set shows that exactly two sounds were used across the two posts: the raw
        // love chime, then the system default.
        Set<Uri> sounds = manager.getNotificationChannels().stream().filter(c -> c.getId().startsWith("luxgram_local_preview")).map(c -> c.getSound()).collect(Collectors.toSet());
        assertEquals(Set.of(Uri.parse("android.resource://org.telegram.messenger/" + R.raw.luxgram_notif_love), Settings.System.DEFAULT_NOTIFICATION_URI), sounds);
    }
}
