/*
 * Home-screen widget provider that shows up to four watched users and their online status for the
 * selected account. Both the system update callback and every other broadcast rebuild the same
 * RemoteViews through buildViews and push them to each widget id. User data comes from the user
 * cache of MessagesController, so only users already known there appear.
 */
package org.telegram.messenger;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Set;

import org.telegram.tgnet.TLRPC;

/**
 * Radar widget. Reads the watched ids (see LuxGramOnlineGuard.getWatchedIds) and shows
 * up to 4 names + status. Refreshed on every broadcast the provider receives.
 */
public class LuxGramRadarWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, buildViews(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super first dispatches the standard widget actions, including onUpdate. refreshAll then
        // runs for every broadcast, so an update broadcast redraws twice.
        super.onReceive(context, intent);
        refreshAll(context);
    }

    /**
     * Looks up every placed instance of this provider instead of relying on passed ids. Failures
     * are swallowed, so a broadcast never throws out of the receiver.
     */
    private static void refreshAll(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, LuxGramRadarWidget.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            for (int id : ids) mgr.updateAppWidget(id, buildViews(context));
        } catch (Throwable ignored) {
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.luxgram_widget_radar);
        v.setTextViewText(R.id.luxgram_rw_title, LocaleController.getString(R.string.LuxGramWidgetRadarTitle));

        // There are four fixed row slots, and the loop below must stop at four to stay inside
        // these arrays.
        int[] nameIds = {R.id.luxgram_rw_name1, R.id.luxgram_rw_name2, R.id.luxgram_rw_name3, R.id.luxgram_rw_name4};
        int[] statIds = {R.id.luxgram_rw_status1, R.id.luxgram_rw_status2, R.id.luxgram_rw_status3, R.id.luxgram_rw_status4};

        int acct = UserConfig.selectedAccount;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> statuses = new ArrayList<>();
        try {
            Set<String> ids = LuxGramOnlineGuard.getWatchedIds(acct);
            if (ids != null && !ids.isEmpty()) {
                // Takes the first four resolvable entries in the set's iteration order. Ids that
                // don't parse as a long, or whose user isn't cached, are skipped without using a
                // slot.
                for (String sid : ids) {
                    if (names.size() >= 4) break;
                    long id;
                    try { id = Long.parseLong(sid); } catch (Exception e) { continue; }
                    TLRPC.User u = MessagesController.getInstance(acct).getUser(id);
                    if (u == null) continue;
                    names.add(UserObject.getFirstName(u));
                    // An online status gets the plain localized label, and any other status is
                    // formatted by LocaleController.formatUserStatus.
                    if (u.status instanceof TLRPC.TL_userStatusOnline) {
                        statuses.add(LocaleController.getString(R.string.Online));
                    } else {
                        statuses.add(LocaleController.formatUserStatus(acct, u));
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // With no resolvable users, slot one shows a blank name and the empty-state message.
        if (names.isEmpty()) {
            names.add("");
            statuses.add(LocaleController.getString(R.string.LuxGramWidgetRadarEmpty));
        }
        // names and statuses always have the same length, so index i is valid in both. Unused
        // slots are cleared and hidden with GONE.
        for (int i = 0; i < 4; i++) {
            if (i < names.size()) {
                v.setTextViewText(nameIds[i], names.get(i));
                v.setTextViewText(statIds[i], statuses.get(i));
                v.setViewVisibility(nameIds[i], View.VISIBLE);
                v.setViewVisibility(statIds[i], View.VISIBLE);
            } else {
                v.setTextViewText(nameIds[i], "");
                v.setTextViewText(statIds[i], "");
                v.setViewVisibility(nameIds[i], View.GONE);
                v.setViewVisibility(statIds[i], View.GONE);
            }
        }
        return v;
    }
}
