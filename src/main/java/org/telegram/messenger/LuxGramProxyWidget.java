/*
 * Home-screen widget that reports the proxy state and lets the user switch the proxy on or off.
 * buildViews reads SharedConfig and the selected account's connection state to fill in status,
 * address with ping, and node count. It also wires the toggle and refresh broadcasts back to this
 * provider. onReceive handles every broadcast, applies a toggle through performToggle, then
 * rebuilds all placed instances. Other code can call the public refreshAll() to redraw from any
 * thread.
 */
package org.telegram.messenger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.telegram.tgnet.ConnectionsManager;

/**
 * Home-screen widget showing the built-in proxy status: current node,
 * ping and live network state. The button toggles the proxy on/off.
 */
public class LuxGramProxyWidget extends AppWidgetProvider {

    /**
     * Action of the toggle button's broadcast; any other action received only triggers a redraw.
     */
    public static final String ACTION_TOGGLE = "org.telegram.messenger.LUXGRAM_PROXY_TOGGLE";
    // cap for the cached node count reported on the widget
    private static final int MAX_LIST_SHOWN = 99;

    /**
     * Every instance gets a separate but identical build of the views.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first, so system update broadcasts still reach onUpdate before the extra
        // refresh.
        super.onReceive(context, intent);
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            performToggle(context);
        }
        // Runs for every broadcast, including the refresh action set on the widget root.
        refreshAll(context);
    }

    private static void performToggle(Context context) {
        try {
            SharedPreferences preferences = MessagesController.getGlobalMainSettings();
            // The stored flag, not the live connection, decides the new state.
            boolean enabled = preferences.getBoolean("proxy_enabled", false);
            boolean newState = !enabled;
            SharedPreferences.Editor editor = preferences.edit();
            // Turning on is refused when no proxy is selected. Turning off is always written, even
            // with no current proxy.
            if (enabled || SharedConfig.currentProxy != null) {
                editor.putBoolean("proxy_enabled", newState);
                // commit is synchronous: the change is written to disk immediately
                editor.commit();
            } else {
                return;
            }
            // Without a current proxy only the preference changes; the connection layer is not
            // reconfigured.
            if (SharedConfig.currentProxy != null) {
                ConnectionsManager.setProxySettings(newState, SharedConfig.currentProxy.settings);
            }
            // Lets open proxy screens in the app update after a change made from the widget.
            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public static void refreshAll() {
        try {
            Context context = ApplicationLoader.applicationContext;
            if (context == null) {
                return;
            }
            // Rebuilds on the UI thread, which lets callers on any thread use this.
            AndroidUtilities.runOnUIThread(() -> refreshAll(context));
        } catch (Throwable ignore) {
        }
    }

    private static void refreshAll(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Returns early when no instance is placed, so no views are built.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, LuxGramProxyWidget.class));
            if (ids == null || ids.length == 0) {
                return;
            }
            // One RemoteViews is built and sent to every instance.
            RemoteViews views = buildViews(context);
            for (int id : ids) {
                manager.updateAppWidget(id, views);
            }
        } catch (Throwable ignore) {
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.luxgram_widget_proxy);

        String title = safe(() -> LocaleController.getString(R.string.LuxProxyWidgetTitle));
        views.setTextViewText(R.id.luxgram_pw_title, title);

        // Fallback text kept only if the block below throws before setting a status.
        String status = title != null ? "—" : "";
        String detail = "";
        String nodes = "";
        try {
            int state = ConnectionsManager.getInstance(UserConfig.selectedAccount).getConnectionState();
            // Updating counts as connected, so the widget reads "connected" while the session
            // syncs.
            boolean connected = state == ConnectionsManager.ConnectionStateConnected || state == ConnectionsManager.ConnectionStateUpdating;
            // A stored on flag without a selected proxy shows the off or standby state.
            boolean enabled = SharedConfig.isProxyEnabled() && SharedConfig.currentProxy != null;
            if (enabled) {
                if (connected) {
                    SharedConfig.ProxyInfo info = SharedConfig.currentProxy;
                    long ping = info.ping;
                    status = LocaleController.getString(R.string.LuxProxyWidgetConnected);
                    // detail line: address first, then ping
                    detail = info.settings.getAddress() + ":" + info.settings.getPort() + (ping > 0 ? " · " + ping + " ms" : "");
                } else {
                    status = LocaleController.getString(R.string.LuxProxyWidgetDown);
                    detail = SharedConfig.currentProxy.settings.getAddress();
                }
            } else {
                // Which off label is shown depends only on SharedConfig.luxNetMelli.
                status = SharedConfig.luxNetMelli
                        ? LocaleController.getString(R.string.LuxProxyWidgetStandingBy)
                        : LocaleController.getString(R.string.LuxProxyWidgetOff);
                detail = "";
            }
            // Reloads the list before counting; e.g. 150 saved proxies are reported as 99.
            SharedConfig.loadProxyList();
            int count = Math.min(SharedConfig.proxyList.size(), MAX_LIST_SHOWN);
            nodes = LocaleController.formatString("LuxProxyWidgetNodes", R.string.LuxProxyWidgetNodes, count);
        } catch (Throwable e) {
            FileLog.e(e);
        }
        views.setTextViewText(R.id.luxgram_pw_status, status);
        views.setTextViewText(R.id.luxgram_pw_detail, detail);
        views.setTextViewText(R.id.luxgram_pw_nodes, nodes);

        // toggle button reflects the current state
        try {
            // The button label follows the stored flag alone, unlike the status line above, which
            // also needs a current proxy.
            boolean enabled = SharedConfig.isProxyEnabled();
            views.setTextViewText(R.id.luxgram_pw_toggle, LocaleController.getString(enabled
                    ? R.string.LuxProxyWidgetToggleDisconnect
                    : R.string.LuxProxyWidgetToggleConnect));
            Intent toggle = new Intent(context, LuxGramProxyWidget.class).setAction(ACTION_TOGGLE);
            // PendingIntent.FLAG_IMMUTABLE is required on recent Android versions. The different
            // request codes and actions keep this intent and the refresh intent separate.
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    1,
                    toggle,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.luxgram_pw_toggle, pending);
        } catch (Throwable ignore) {
        }

        // tapping anywhere else refreshes the data
        try {
            Intent refresh = new Intent(context, LuxGramProxyWidget.class).setAction("org.telegram.messenger.LUXGRAM_PROXY_REFRESH");
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    0,
                    refresh,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.luxgram_pw_root, pending);
        } catch (Throwable ignore) {
        }
        return views;
    }

    private interface SafeString {
        String get();
    }

    /**
     * Turns any exception from the string source into an empty string.
     */
    private static String safe(SafeString source) {
        try {
            return source.get();
        } catch (Throwable e) {
            return "";
        }
    }
}
