/*
 * Bulk-deletes old chats. The user picks an age threshold (7, 30 or 90 days) and the kinds of chat
 * (groups, channels, private chats), a preview line shows how many chats match, and the action
 * button asks for confirmation and then deletes them. collect() is the single filter used by both
 * the preview and the action, and it reads the shared days field and the three checkboxes.
 * Deletions run one at a time on the UI thread, spaced 350ms apart, and the preview line reports
 * when all of them have run.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class LuxGramChatCleanerActivity extends BaseFragment {

    private static final int GOLD = 0xFFF5B90D;

    private LinearLayout content;
    /**
     * Selection state of the three period chips. The middle chip starts selected, which matches
     * the starting days value of 30.
     */
    private final boolean[] dayChips = new boolean[]{false, true, false};
    private TextView[] dayChipViews = new TextView[3];
    private CheckBox groupsCheck, channelsCheck, privatesCheck;
    private TextView previewLine;
    private TextView actionBtn;
    /**
     * Minimum age in whole days, measured from a chat's last message, for the chat to count as old
     * enough. Only the chip handler changes it.
     */
    private int days = 30;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramCleanerTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(10), dp(16), dp(32));
        content.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        fragmentView = scroll;

        // راهنما
        TextView hint = new TextView(context);
        hint.setText(LocaleController.getString(R.string.LuxGramCleanerHint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.5f);
        hint.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        hint.setPadding(dp(4), dp(8), dp(4), dp(10));
        content.addView(hint);

        // برچسب بازه زمانی
        TextView daysLabel = new TextView(context);
        daysLabel.setText(LocaleController.getString(R.string.LuxGramCleanerDays));
        daysLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.5f);
        daysLabel.setTypeface(AndroidUtilities.bold());
        daysLabel.setTextColor(GOLD);
        daysLabel.setPadding(dp(4), dp(4), dp(4), dp(6));
        content.addView(daysLabel);

        // چیپ‌های ۷/۳۰/۹۰ روز
        LinearLayout chipsRow = new LinearLayout(context);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        // Chip labels come from one localized string split on "|". If fewer than three parts are
        // present, the missing chips get blank text.
        String[] days3 = LocaleController.getString(R.string.LuxGramCleanerDayNames).split("\\|");
        for (int i = 0; i < 3; i++) {
            TextView chip = new TextView(context);
            chip.setText(days3.length > i ? days3[i].trim() : "");
            chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(10), dp(8), dp(10), dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(16));
            bg.setStroke(dp(1), GOLD);
            bg.setColor(dayChips[i] ? 0x33F5B90D : 0x00000000);
            chip.setBackground(bg);
            chip.setTextColor(dayChips[i] ? GOLD : getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            final int idx = i;
            // Single-choice selection: clearing all flags and setting only the tapped one keeps
            // exactly one chip active.
            chip.setOnClickListener(v -> {
                for (int j = 0; j < 3; j++) {
                    dayChips[j] = (j == idx);
                }
                // Maps chip index to days: 0 gives 7, 1 gives 30, 2 gives 90.
                days = (idx == 0 ? 7 : (idx == 1 ? 30 : 90));
                for (int j = 0; j < 3; j++) {
                    // The cast holds because each chip's background was set to a GradientDrawable
                    // when the chip was created.
                    GradientDrawable b = (GradientDrawable) dayChipViews[j].getBackground();
                    b.setColor(dayChips[j] ? 0x33F5B90D : 0x00000000);
                    dayChipViews[j].setTextColor(dayChips[j] ? GOLD : getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
                }
                updatePreview();
            });
            dayChipViews[i] = chip;
            chipsRow.addView(chip, LayoutHelper.createLinear(-2, -2, 0, 0, 8, 0));
        }
        content.addView(chipsRow);

        // انتخاب نوع گفتگوها
        groupsCheck = makeCheck(context, LocaleController.getString(R.string.LuxGramCleanerGroups));
        channelsCheck = makeCheck(context, LocaleController.getString(R.string.LuxGramCleanerChannels));
        privatesCheck = makeCheck(context, LocaleController.getString(R.string.LuxGramCleanerPrivates));
        groupsCheck.setOnCheckedChangeListener((b, c) -> updatePreview());
        channelsCheck.setOnCheckedChangeListener((b, c) -> updatePreview());
        privatesCheck.setOnCheckedChangeListener((b, c) -> updatePreview());

        // خلاصه‌ی پیش‌نمایش
        previewLine = new TextView(context);
        previewLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        previewLine.setTextColor(GOLD);
        previewLine.setPadding(dp(4), dp(14), dp(4), dp(4));
        content.addView(previewLine);

        // دکمه‌ی اقدام
        actionBtn = new TextView(context);
        actionBtn.setText(LocaleController.getString(R.string.LuxGramCleanerAction));
        actionBtn.setGravity(Gravity.CENTER);
        actionBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        actionBtn.setTypeface(AndroidUtilities.bold());
        actionBtn.setTextColor(0xFFFFFFFF);
        GradientDrawable btnBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{GOLD, 0xFFC8930A});
        btnBg.setCornerRadius(dp(18));
        actionBtn.setBackground(btnBg);
        actionBtn.setPadding(0, dp(14), 0, dp(14));
        actionBtn.setOnClickListener(v -> confirmAndRun());
        content.addView(actionBtn, LayoutHelper.createLinear(-1, -2, 4, 16, 4, 0));

        // Fills the preview once at start. The checkboxes begin unchecked, so the first count is
        // 0.
        updatePreview();
        return fragmentView;
    }

    /**
     * Appends to content, so content must already exist when this is called.
     */
    private CheckBox makeCheck(Context context, String text) {
        CheckBox c = new CheckBox(context);
        c.setText(text);
        c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        c.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        c.setButtonTintList(ColorStateList.valueOf(GOLD));
        c.setPadding(dp(8), dp(10), dp(4), dp(10));
        content.addView(c);
        return c;
    }

    /**
     * گفتگوهای قابل حذف بر اساس تنظیمات فعلی.
     */
    private ArrayList<TLRPC.Dialog> collect() {
        // Returns an empty list, not null, when the dialog list is missing.
        ArrayList<TLRPC.Dialog> out = new ArrayList<>();
        long myId = UserConfig.getInstance(currentAccount).clientUserId;
        int now = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        ArrayList<TLRPC.Dialog> all = MessagesController.getInstance(currentAccount).getAllDialogs();
        if (all == null) return out;
        for (int i = 0; i < all.size(); i++) {
            final TLRPC.Dialog d = all.get(i);
            // Folder entries, pinned chats and chats with unread messages are never collected.
            if (d == null || d instanceof TLRPC.TL_dialogFolder) continue;
            if (d.pinned || d.unread_count > 0) continue;
            if (d.id == myId) continue; // هرگز ذخیره/پیام‌های خود را لمس نکن
            if (d.last_message_date == 0) continue;
            // Age in whole days rounded down. Example with days = 30: a chat last active 45 days
            // ago gives 45 and is kept, while one active 29.9 days ago gives 29 and is skipped.
            if ((now - d.last_message_date) / 86400 < days) continue;
            // A positive id is a private chat. Other ids are looked up as chats by their negated
            // id.
            if (d.id > 0) {
                if (privatesCheck != null && privatesCheck.isChecked()) out.add(d);
            } else {
                final TLRPC.Chat ch = MessagesController.getInstance(currentAccount).getChat(-d.id);
                if (ch == null) continue;
                // Checked in an if/else chain, so a dialog can be added at most once. A null
                // checkbox counts as unchecked.
                final boolean isChan = ch.broadcast && !ch.megagroup;
                final boolean isGroup = !ch.broadcast;
                if (isChan && channelsCheck != null && channelsCheck.isChecked()) out.add(d);
                else if (isGroup && groupsCheck != null && groupsCheck.isChecked()) out.add(d);
            }
        }
        return out;
    }

    private void updatePreview() {
        try {
            // Recomputed in full on every chip or checkbox change. The formatted text receives
            // both the match count and the current days value.
            final int n = collect().size();
            previewLine.setText(LocaleController.formatString(R.string.LuxGramCleanerPreview, n, days));
        } catch (Throwable e) {
            previewLine.setText("");
        }
    }

    private void confirmAndRun() {
        final Activity a = getParentActivity();
        if (a == null) return;
        // The list is taken when the button is pressed. The confirm dialog shows its size, and the
        // positive button deletes exactly this list without filtering again.
        final ArrayList<TLRPC.Dialog> targets = collect();
        // With nothing to delete, no dialog is shown and the preview line is replaced by a notice.
        if (targets.isEmpty()) {
            previewLine.setText(LocaleController.getString(R.string.LuxGramCleanerNothing));
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(a, getResourceProvider());
        b.setTitle(LocaleController.getString(R.string.LuxGramCleanerConfirmTitle));
        b.setMessage(LocaleController.formatString(R.string.LuxGramCleanerConfirmText, targets.size()));
        b.setPositiveButton(LocaleController.getString(R.string.LuxGramCleanerAction), (dd, w) -> run(targets));
        b.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(b.create());
    }

    /**
     * حذف تک‌به‌تک با فاصله‌ی ۳۵۰ms.
     */
    private void run(ArrayList<TLRPC.Dialog> targets) {
        final MessagesController mc = MessagesController.getInstance(currentAccount);
        // A one-element array, so the delayed lambdas can share and change one counter.
        final int[] done = new int[]{0};
        for (int i = 0; i < targets.size(); i++) {
            final TLRPC.Dialog d = targets.get(i);
            // Deletion i is scheduled at (i + 1) × 350ms, so with three targets they run at 350,
            // 700 and 1050ms.
            AndroidUtilities.runOnUIThread(() -> {
                try {
                    // Mode 0 deletes the chat, as the screen says; 1 would only clear its history.
                    mc.deleteDialog(d.id, 0);
                } catch (Throwable ignored) {}
                // The counter advances even when a deletion throws, so the completion text still
                // appears after the last scheduled task runs.
                done[0]++;
                if (done[0] == targets.size()) {
                    try {
                        previewLine.setText(LocaleController.formatString(R.string.LuxGramCleanerDone, done[0]));
                    } catch (Throwable ignored) {}
                }
            }, (long) (i + 1) * 350L);
        }
    }
}
