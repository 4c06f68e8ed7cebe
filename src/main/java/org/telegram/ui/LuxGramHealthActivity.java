/*
 * Builds a scrollable, read-only status screen for the current account's LuxGram features and
 * rebuilds it on every resume. createView sets up the action bar and the container views, then
 * calls rebuild. rebuild clears the container, gets a list of Row values from collect, counts the
 * ON rows for a summary header, and turns each Row into a card with makeRowView. collect reads
 * each feature's state from its own class, SharedConfig, UserConfig or a SharedPreferences file,
 * and gives each feature its own try block so one failing read drops only that row.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramAIConfig;
import org.telegram.messenger.LuxGramAntiDelete;
import org.telegram.messenger.LuxGramAutoForward;
import org.telegram.messenger.LuxGramDecoy;
import org.telegram.messenger.LuxGramInviteGuard;
import org.telegram.messenger.LuxGramOnlineGuard;
import org.telegram.messenger.LuxGramSecretary;
import org.telegram.messenger.LuxGramSendGuard;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramGlassKit;

/**
 * LuxGram Health Center — a read-only dashboard that lists the state of
 * LuxGram features, read from the prefs and services the features use.
 *
 * States:
 *  - ON  : feature is enabled and active
 *  - OFF : feature is disabled or not set up
 *  - WARN: enabled but something is missing, or the feature is unavailable
 */
public class LuxGramHealthActivity extends BaseFragment {

    /**
     * The three state codes are only compared with each other, never shown. They choose the dot
     * color, the detail color and whether a row counts toward the summary.
     */
    private static final int STATE_ON = 0;
    private static final int STATE_OFF = 1;
    private static final int STATE_WARN = 2;

    /**
     * COLOR_ON, COLOR_WARN and COLOR_OFF color the status dot. COLOR_WARN also colors the detail
     * text of WARN rows. COLOR_TITLE is used for the summary header and for row titles, and
     * COLOR_DETAIL for the detail text of non-WARN rows.
     */
    private static final int COLOR_ON = 0xFF7BD88A;
    private static final int COLOR_OFF = 0x99FFFFFF;
    private static final int COLOR_WARN = 0xFFF4D27A;
    private static final int COLOR_TITLE = 0xFFFFF6DF;
    private static final int COLOR_DETAIL = 0xB3D8CBB0;

    /**
     * Holds every card that rebuild creates. It stays null until createView runs, and onResume
     * checks that before rebuilding.
     */
    private LinearLayout content;

    @Override
    public View createView(Context context) {
        // An action-bar click with id -1 closes the fragment; every other id is ignored.
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramHealthTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackground(LuxGramGlassKit.pageGradient());
        // The root frame is assigned to fragmentView and returned, so it is the view BaseFragment
        // attaches.
        fragmentView = root;

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // content is the ScrollView's only child. rebuild clears and refills it without replacing
        // it, so the scroll container never has to change.
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(12),
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(24));
        scroll.addView(content, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Fills the screen once on creation. onResume calls it again, so leaving and returning
        // always re-reads state.
        rebuild();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read everything so the dashboard never shows stale state.
        if (content != null) {
            rebuild();
        }
    }

    /**
     * Clears the container before collecting, so if anything later in the try throws, the screen
     * can be left partly filled or empty; the error is only logged.
     */
    private void rebuild() {
        try {
            content.removeAllViews();
            List<Row> rows = collect();

            // Only STATE_ON rows count as active; WARN and OFF rows only add to the total. For
            // example, with 13 rows of which 5 are ON, the summary is formatted with 5 and 13.
            int activeCount = 0;
            for (Row row : rows) {
                if (row.state == STATE_ON) {
                    activeCount++;
                }
            }

            // Summary header with the number of active features.
            TextView summary = new TextView(content.getContext());
            summary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            summary.setTypeface(AndroidUtilities.bold());
            summary.setTextColor(COLOR_TITLE);
            summary.setGravity(Gravity.CENTER);
            summary.setPadding(AndroidUtilities.dp(18), AndroidUtilities.dp(18),
                    AndroidUtilities.dp(18), AndroidUtilities.dp(18));
            summary.setText(LocaleController.formatString(
                    R.string.LuxGramHealthSummary, activeCount, rows.size()));
            summary.setBackground(LuxGramGlassKit.heroPanel(content.getContext()));
            LinearLayout.LayoutParams summaryLp = LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
            summaryLp.setMargins(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
            content.addView(summary, summaryLp);

            for (Row row : rows) {
                content.addView(makeRowView(content.getContext(), row));
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Builds one horizontal card: a round status dot, then a column holding the bold title and the
     * detail line. The result is added with no extra parameters, so the layout params set at the
     * end of this method give each card its full width and vertical margins.
     */
    private View makeRowView(Context context, Row row) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AndroidUtilities.dp(16));
        bg.setColor(0x14FFFFFF);
        card.setBackground(bg);

        // Colored status dot.
        View dot = new View(context);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        // ON uses the green-labelled color, WARN the warn color, and any other state, which here
        // means OFF, falls through to COLOR_OFF.
        dotBg.setColor(row.state == STATE_ON ? COLOR_ON
                : row.state == STATE_WARN ? COLOR_WARN : COLOR_OFF);
        dot.setBackground(dotBg);
        card.addView(dot, LayoutHelper.createLinear(10, 10));

        LinearLayout textCol = new LinearLayout(context);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 lets the text column take all width left after the dot, so
        // long detail text wraps instead of pushing the card wider.
        LinearLayout.LayoutParams colLp = LayoutHelper.createLinear(0,
                LayoutHelper.WRAP_CONTENT, 1f);
        colLp.setMargins(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(8), 0);
        card.addView(textCol, colLp);

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(COLOR_TITLE);
        title.setText(row.title);
        textCol.addView(title);

        TextView detail = new TextView(context);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.5f);
        // Only WARN rows change the detail color, so a warning stands out even next to its dot.
        detail.setTextColor(row.state == STATE_WARN ? COLOR_WARN : COLOR_DETAIL);
        detail.setLineSpacing(AndroidUtilities.dp(2), 1.0f);
        detail.setText(row.detail);
        textCol.addView(detail);

        int pad = AndroidUtilities.dp(14);
        card.setPadding(pad, pad, pad, pad);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
        card.setLayoutParams(cardLp);
        return card;
    }

    /**
     * Returns the rows in a fixed display order for currentAccount. The Secretary, Invite Guard,
     * Anti-Delete, Online Guard, Smart Reply and Auto Tabs reads take the account; the other
     * sections use app-wide values. Every section except the two simple toggles has its own
     * try/catch, so an exception there only logs and leaves that row out.
     */
    private List<Row> collect() {
        int account = currentAccount;
        List<Row> rows = new ArrayList<>();

        // 1. Secretary
        try {
            LuxGramSecretary secretary = LuxGramSecretary.getInstance(account);
            // When enabled, the detail string gets this hour's and today's reply counts from the
            // secretary, each followed by a fixed literal (10 and 40). The literals are not read
            // from the secretary.
            if (secretary.isEnabled()) {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthSecretary),
                        LocaleController.formatString(R.string.LuxGramHealthSecretaryDetail,
                                secretary.getRepliesThisHour(), 10,
                                secretary.getRepliesToday(), 40),
                        STATE_ON));
            } else {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthSecretary),
                        LocaleController.getString(R.string.LuxGramHealthSecretaryOff),
                        STATE_OFF));
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 1b. Invite Guard
        try {
            // When featureAvailable returns false, no Invite Guard row is added at all, unlike
            // Anti-Delete, which shows a WARN row in that case.
            if (LuxGramInviteGuard.featureAvailable()) {
                LuxGramInviteGuard guard = LuxGramInviteGuard.getInstance(account);
                if (guard.isEnabled()) {
                    rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthInviteGuard),
                            LocaleController.formatString(R.string.LuxGramHealthInviteGuardDetail,
                                    guard.getDeclinedCount()),
                            STATE_ON));
                } else {
                    rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthInviteGuard),
                            LocaleController.getString(R.string.LuxGramHealthInviteGuardOff),
                            STATE_OFF));
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 2. Auto-Forward
        try {
            boolean enabled = SharedConfig.luxgramAutoForward;
            // The rules are counted even when the feature is off. A failing getRules therefore
            // drops the row whatever the toggle says.
            int rules = LuxGramAutoForward.getRules(account).size();
            // The three cases: enabled with rules is ON with the rule count, enabled with no rules
            // is WARN, and disabled is OFF, whatever the rule count.
            if (enabled && rules > 0) {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAutoForward),
                        LocaleController.formatString(R.string.LuxGramHealthRuleCount, rules),
                        STATE_ON));
            } else if (enabled) {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAutoForward),
                        LocaleController.getString(R.string.LuxGramHealthNoRules),
                        STATE_WARN));
            } else {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAutoForward),
                        LocaleController.getString(R.string.LuxGramHealthOffText),
                        STATE_OFF));
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 3. Auto Translate (entries stored in luxgram_autotranslate)
        try {
            // The file name has no account suffix, so every account sees the same count. Any key
            // in the file counts as one entry, whatever its value.
            SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("luxgram_autotranslate", 0);
            int count = prefs.getAll().size();
            if (count > 0) {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAutoTranslate),
                        LocaleController.formatString(R.string.LuxGramHealthTranslateCount, count),
                        STATE_ON));
            } else {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAutoTranslate),
                        LocaleController.getString(R.string.LuxGramHealthOffText),
                        STATE_OFF));
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 4. Anti-Delete (warns when the feature is unavailable in this build)
        try {
            // Availability is checked first, so the per-account instance is only fetched when the
            // feature is available.
            if (!LuxGramAntiDelete.featureAvailable()) {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAntiDelete),
                        LocaleController.getString(R.string.LuxGramHealthPlayNote),
                        STATE_WARN));
            } else if (LuxGramAntiDelete.getInstance(account).isEnabled()) {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAntiDelete),
                        LocaleController.getString(R.string.LuxGramHealthOnText),
                        STATE_ON));
            } else {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAntiDelete),
                        LocaleController.getString(R.string.LuxGramHealthOffText),
                        STATE_OFF));
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 5. Simple global toggles
        rows.add(simpleToggleRow(LocaleController.getString(R.string.LuxGramHealthAutoProxy),
                SharedConfig.luxgramAutoProxy));
        rows.add(simpleToggleRow(LocaleController.getString(R.string.LuxGramHealthDataSaver),
                SharedConfig.luxgramDataSaver));

        // 6. Online Guard
        try {
            // The watched list is read before the enabled check, so a failure there drops the row
            // even when the guard is off.
            int watched = LuxGramOnlineGuard.getWatchedIds(account).size();
            if (LuxGramOnlineGuard.isEnabled(account)) {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthOnlineGuard),
                        LocaleController.formatString(R.string.LuxGramHealthWatched, watched),
                        watched > 0 ? STATE_ON : STATE_WARN));
            } else {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthOnlineGuard),
                        LocaleController.getString(R.string.LuxGramHealthOffText),
                        STATE_OFF));
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 7. Smart Reply (private chats and/or groups)
        try {
            SharedPreferences smart = smartReplyPrefs(account);
            boolean pv = smart.getBoolean("pv_enabled", false);
            boolean group = smart.getBoolean("group_enabled", false);
            // Either key alone makes the feature ON. The detail shows both, private only or group
            // only; both keys default to false, so a missing prefs file gives OFF.
            if (pv || group) {
                String mode;
                if (pv && group) {
                    mode = LocaleController.getString(R.string.LuxGramHealthSmartBoth);
                } else if (pv) {
                    mode = LocaleController.getString(R.string.LuxGramHealthSmartPv);
                } else {
                    mode = LocaleController.getString(R.string.LuxGramHealthSmartGroup);
                }
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthSmartReply),
                        mode, STATE_ON));
            } else {
                rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthSmartReply),
                        LocaleController.getString(R.string.LuxGramHealthOffText),
                        STATE_OFF));
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 8. Send Guard (voice / sticker / GIF send confirmations)
        try {
            // The count runs from 0 to 3. This row is never OFF: zero confirmations gives WARN,
            // and any other count gives ON.
            int guarded = 0;
            if (LuxGramSendGuard.voiceConfirmEnabled()) guarded++;
            if (LuxGramSendGuard.stickerConfirmEnabled()) guarded++;
            if (LuxGramSendGuard.gifConfirmEnabled()) guarded++;
            rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthSendGuard),
                    LocaleController.formatString(R.string.LuxGramHealthSendGuardDetail, guarded),
                    guarded > 0 ? STATE_ON : STATE_WARN));
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 9. Decoy PIN
        try {
            boolean lock = LuxGramDecoy.hasPin();
            rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthDecoy),
                    LocaleController.getString(lock ? R.string.LuxGramHealthDecoyPin
                            : R.string.LuxGramHealthDecoyNoPin),
                    lock ? STATE_ON : STATE_OFF));
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 10. AI key presence
        try {
            String key = LuxGramAIConfig.getApiKey();
            // isEmpty treats both null and "" as no key, giving the missing text and STATE_OFF.
            rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAI),
                    LocaleController.getString(TextUtils.isEmpty(key)
                            ? R.string.LuxGramHealthAiMissing : R.string.LuxGramHealthAiReady),
                    TextUtils.isEmpty(key) ? STATE_OFF : STATE_ON));
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // 11. Auto Tabs built
        try {
            // Reads a per-account UserConfig flag, so the row shows whether tabs were built for
            // this account only.
            boolean built = UserConfig.getInstance(account).luxAutoTabsCreated;
            rows.add(new Row(LocaleController.getString(R.string.LuxGramHealthAutoTabs),
                    LocaleController.getString(built
                            ? R.string.LuxGramHealthTabsBuilt : R.string.LuxGramHealthTabsNotYet),
                    built ? STATE_ON : STATE_OFF));
        } catch (Throwable e) {
            FileLog.e(e);
        }

        return rows;
    }

    /**
     * Maps one boolean to ON with the "on" text or OFF with the "off" text. It never produces
     * WARN.
     */
    private Row simpleToggleRow(String title, boolean enabled) {
        return new Row(title,
                LocaleController.getString(enabled ? R.string.LuxGramHealthOnText : R.string.LuxGramHealthOffText),
                enabled ? STATE_ON : STATE_OFF);
    }

    private SharedPreferences smartReplyPrefs(int account) {
        // Account 0 uses the file name with no suffix, and other accounts append their number. For
        // example, account 2 reads "luxgram_smartreply_2".
        String name = account == 0 ? "luxgram_smartreply" : "luxgram_smartreply_" + account;
        return ApplicationLoader.applicationContext.getSharedPreferences(name, 0);
    }

    /**
     * Immutable value passed from collect to rebuild and makeRowView. state holds one of the
     * STATE_ constants, and the title and detail strings are already localized.
     */
    private static class Row {
        final String title;
        final String detail;
        final int state;

        Row(String title, String detail, int state) {
            this.title = title;
            this.detail = detail;
            this.state = state;
        }
    }
}
