/*
 * Handles both the reminder alarm and the boot-completed broadcast. Boot rearms stored future
 * reminders through LuxGramReminder.rescheduleAll, and every other action is treated as a reminder
 * firing. Firing looks up the note by id in the shared preference list, removes the record, and
 * posts a high-importance notification that opens the app.
 */
package org.telegram.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

/**
 * گیرندهٔ آلارم «یادآوری‌های لوکس‌گرام» و رویداد بوت.
 */
public class LuxGramReminderReceiver extends BroadcastReceiver {

    /**
     * On Android 8 and later the channel is created on the first notification, and after that the
     * system fixes its importance.
     */
    private static final String CHANNEL_ID = "luxgram_reminders";
    private static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            // A null intent or action becomes the empty string, so the boot check fails and the
            // fire path runs.
            String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
            if (ACTION_BOOT.equals(action)) {
                LuxGramReminder.rescheduleAll();
                return;
            }
            // A missing id extra gives -1. The lookup then finds no note unless some record has
            // that id, and the default word is shown.
            int id = intent != null ? intent.getIntExtra("id", -1) : -1;
            fire(ctx, id);
        } catch (Throwable ignore) { }
    }

    private static void fire(Context ctx, int id) {
        String note = null;
        try {
            // خواندن یادداشت قبل از حذف
            android.content.SharedPreferences p = ctx.getSharedPreferences("luxgram_reminders", Context.MODE_PRIVATE);
            // These literals must match PREFS and KEY_LIST in LuxGramReminder; the first record
            // with a matching id supplies the note.
            org.json.JSONArray arr = new org.json.JSONArray(p.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o != null && o.optInt("id", -1) == id) {
                    note = o.optString("note", "یادآوری");
                    break;
                }
            }
        } catch (Throwable ignore) { }
        if (TextUtils.isEmpty(note)) note = "یادآوری";
        // The record is removed before the notification is built, so a failure while notifying
        // still leaves the list pruned.
        LuxGramReminder.removeById(id);

        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
                if (ch == null) {
                    ch = new NotificationChannel(CHANNEL_ID, "یادآوری‌های لوکس‌گرام", NotificationManager.IMPORTANCE_HIGH);
                    nm.createNotificationChannel(ch);
                }
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL_ID)
                    : new Notification.Builder(ctx);
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // The reminder id is the request code, so notifications for different reminders keep
            // separate tap PendingIntents.
            PendingIntent pi = launch != null
                    ? PendingIntent.getActivity(ctx, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : null;
            b.setSmallIcon(org.telegram.messenger.R.drawable.notification)
                    .setContentTitle("⏰ یادآوری لوکس‌گرام")
                    .setContentText(note)
                    .setStyle(new Notification.BigTextStyle().bigText(note))
                    .setAutoCancel(true);
            if (pi != null) b.setContentIntent(pi);
            // Notification ids fall in 9,100,000..9,199,999, taken from the reminder id modulo
            // 100,000; id 123456 gives 9,123,456. Ids with the same remainder replace each other's
            // notification.
            nm.notify(9_100_000 + (Math.abs(id) % 100_000), b.build());
        } catch (Throwable ignore) { }
    }
}
