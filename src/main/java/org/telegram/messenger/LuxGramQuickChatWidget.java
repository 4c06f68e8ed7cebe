/*
 * Quick-chat widget with three buttons. The open button is an activity PendingIntent that starts
 * the app through its launch intent. The replies and saved buttons send broadcasts back to this
 * provider. onReceive turns those broadcasts into a LaunchActivity start with a boolean extra
 * naming the screen, then redraws every placed instance. Request codes 21, 22 and 23 keep the
 * three PendingIntents distinct.
 */
package org.telegram.messenger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.telegram.ui.LaunchActivity;

/**
 * Quick Chat widget: the open button launches the app, the replies and saved
 * buttons send a broadcast that opens LaunchActivity with an extra naming the
 * target screen.
 */
public class LuxGramQuickChatWidget extends AppWidgetProvider {

    public static final String ACTION_OPEN_REPLIES = "org.telegram.messenger.LUXGRAM_OPEN_REPLIES";
    public static final String ACTION_OPEN_SAVED = "org.telegram.messenger.LUXGRAM_OPEN_SAVED";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each instance gets its own freshly built views.
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is treated as having no action, so it only leads to a redraw.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_OPEN_REPLIES.equals(action) || ACTION_OPEN_SAVED.equals(action)) {
            try {
                Intent open = new Intent(context, LaunchActivity.class);
                if (ACTION_OPEN_REPLIES.equals(action)) {
                    // LaunchActivity is expected to read these extras to pick the screen; only one
                    // of the two is set per tap.
                    open.putExtra("luxgram_open_replies", true);
                } else {
                    open.putExtra("luxgram_open_saved", true);
                }
                // NEW_TASK is needed to start an activity from a receiver context. SINGLE_TOP
                // delivers the intent to an existing top LaunchActivity instead of stacking a new
                // one.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(open);
            } catch (Throwable ignore) {
            }
        }
        // Called for every action, so standard widget update broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        refreshAll(context);
    }

    private static void refreshAll(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, LuxGramQuickChatWidget.class));
            // A failure here, for any reason, is caught and the redraw is skipped.
            for (int id : ids) {
                manager.updateAppWidget(id, buildViews(context));
            }
        } catch (Throwable ignore) {
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.luxgram_widget_quickchat);

        // Uses the package's launcher intent, falling back to LaunchActivity directly when the
        // package has none.
        Intent base = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (base == null) {
            base = new Intent(context, LaunchActivity.class);
        }
        base.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.luxgram_qw_open,
                PendingIntent.getActivity(context, 21, base,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Explicit intents aimed at this provider, so only this receiver handles the custom
        // actions.
        Intent replies = new Intent(context, LuxGramQuickChatWidget.class);
        replies.setAction(ACTION_OPEN_REPLIES);
        views.setOnClickPendingIntent(R.id.luxgram_qw_replies,
                PendingIntent.getBroadcast(context, 22, replies,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent saved = new Intent(context, LuxGramQuickChatWidget.class);
        saved.setAction(ACTION_OPEN_SAVED);
        views.setOnClickPendingIntent(R.id.luxgram_qw_saved,
                PendingIntent.getBroadcast(context, 23, saved,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Labels are set on every build, so a locale change shows up at the next refresh.
        views.setTextViewText(R.id.luxgram_qw_title, LocaleController.getString(R.string.LuxGramWidgetChatTitle));
        views.setTextViewText(R.id.luxgram_qw_open, LocaleController.getString(R.string.LuxGramWidgetChatOpen));
        views.setTextViewText(R.id.luxgram_qw_replies, LocaleController.getString(R.string.LuxGramWidgetReplies));
        views.setTextViewText(R.id.luxgram_qw_saved, LocaleController.getString(R.string.LuxGramWidgetSaved));
        return views;
    }
}
