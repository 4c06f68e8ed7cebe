/*
 * Home-screen widget that shows whether the background tools of the selected account are on:
 * secretary, anti-delete, invite guard and auto-forward. It redraws on the system's updates and
 * when a tool is switched from outside the app (notifyStateChanged).
 */
package org.telegram.messenger;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

public class LuxGramToolsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            manager.updateAppWidget(id, buildViews(context));
        }
    }

    /** Redraws every placed tools widget with the current states. */
    public static void notifyStateChanged(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        new LuxGramToolsWidget().onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, LuxGramToolsWidget.class)));
    }

    private static RemoteViews buildViews(Context context) {
        int account = UserConfig.selectedAccount;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.luxgram_widget_tools);
        views.setTextViewText(R.id.luxgram_tw_title, LocaleController.getString(R.string.LuxGramWidgetToolsTitle));
        views.setTextViewText(R.id.luxgram_tw_state, LocaleController.formatString(R.string.LuxGramWidgetToolsState,
                state(LuxGramSecretary.getInstance(account).isEnabled()), state(LuxGramAntiDelete.getInstance(account).isEnabled()),
                state(LuxGramInviteGuard.getInstance(account).isEnabled()), state(SharedConfig.luxgramAutoForward)));
        return views;
    }

    private static String state(boolean on) {
        return LocaleController.getString(on ? R.string.LuxGramOn : R.string.LuxGramOff);
    }
}
