/*
 * A settings screen for an explore feed, built as one scrolling vertical list with four sections:
 * hidden channels, media filter, feed toggles and grid columns. Every row reads from and writes to
 * the per-account controller from getController, and the screen keeps no settings of its own. The
 * hidden, filter and column sections each live in their own container and are cleared and refilled
 * by a rebuild method after every change, so rows and check marks always match the controller.
 * createView must run first, because the rebuild methods return early while their container field
 * is still null.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramExploreController;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramGlassKit;
import org.telegram.ui.Components.LuxGramLuxDecor;
import org.telegram.ui.Components.Switch;

public class LuxGramExploreSettingsActivity extends BaseFragment {
	private static final int GOLD = 0xFFF5B90D;
	/**
	 * The three section containers are kept so the rebuild methods can clear and refill them in
	 * place. They stay null until createView, and each rebuild method checks for that.
	 */
	private LinearLayout contentView, hiddenContainer, filterContainer, columnsContainer;
	/**
	 * Its click lambda re-reads the controller after writing, so the switch shows the stored value
	 * instead of just flipping its own state.
	 */
	private Switch hideSeenSwitch;
	/**
	 * The controller is looked up by currentAccount on every call, so no instance is held across
	 * the fragment's lifetime.
	 */
	private LuxGramExploreController getController() { return LuxGramExploreController.getInstance(currentAccount); }
	@Override
	public View createView(Context ctx) {
		actionBar.setBackButtonImage(R.drawable.ic_ab_back); actionBar.setAllowOverlayTitle(true); actionBar.setTitle(LocaleController.getString(R.string.LuxGramExploreSettings));
		// Only id -1 is handled, and it finishes the fragment. No other menu items are created
		// here.
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() { @Override public void onItemClick(int id) { if (id == -1) finishFragment(); } });
		contentView = new LinearLayout(ctx);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setPadding(0, 0, 0, AndroidUtilities.dp(28));
		contentView.setBackground(LuxGramGlassKit.pageGradient());
		// fillViewport lets the gradient-backed content stretch to at least the screen height when
		// the list is short. fragmentView is the ScrollView, and onInsets unwraps it to reach
		// contentView.
		ScrollView sv = new ScrollView(ctx);
		sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false); sv.setHorizontalScrollBarEnabled(false);
		sv.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		fragmentView = sv;
		TextView subtitle = new TextView(ctx);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13); subtitle.setTextColor(0xFFFFC94A); subtitle.setGravity(Gravity.CENTER);
		subtitle.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(22), AndroidUtilities.dp(24), AndroidUtilities.dp(6));
		subtitle.setText(LocaleController.getString(R.string.LuxGramExploreSetSub));
		contentView.addView(subtitle);
		// A failure while building the decor is only logged, so the rest of the page still builds.
		try { contentView.addView(LuxGramLuxDecor.ornamentDivider(ctx, LuxGramThemeInstaller.isLoveMode())); } catch (Throwable ignore) { FileLog.e(ignore); }
		addHeader(ctx, LocaleController.getString(R.string.LuxGramExploreSetHidden), null);
		// The container is attached before it is filled, and the order of the addHeader and
		// container calls sets the visual order of the sections.
		hiddenContainer = new LinearLayout(ctx); hiddenContainer.setOrientation(LinearLayout.VERTICAL); contentView.addView(hiddenContainer); rebuildHiddenRows();
		addHeader(ctx, LocaleController.getString(R.string.LuxGramExploreSetFilter), null);
		filterContainer = new LinearLayout(ctx); filterContainer.setOrientation(LinearLayout.VERTICAL); contentView.addView(filterContainer); rebuildFilterRows();
		addHeader(ctx, LocaleController.getString(R.string.LuxGramExploreSetFeed), null);
		hideSeenSwitch = new Switch(ctx); hideSeenSwitch.setChecked(getController().isHideSeen(), false);
		// The whole row takes the click, not the switch. The lambda negates the current stored
		// value, writes it back, then sets the switch from a fresh read.
		contentView.addView(makeToggleRow(ctx, LocaleController.getString(R.string.LuxGramExploreHideSeen), LocaleController.getString(R.string.LuxGramExploreHideSeenDesc), hideSeenSwitch, () -> { getController().setHideSeen(!getController().isHideSeen()); hideSeenSwitch.setChecked(getController().isHideSeen(), false); }));
		// This row reuses the hide-seen description text. It clears the history and confirms with
		// a toast, with no switch to update.
		contentView.addView(makeActionRow(ctx, LocaleController.getString(R.string.LuxGramExploreClearSeen), LocaleController.getString(R.string.LuxGramExploreHideSeenDesc), () -> { getController().clearSeenHistory(); showToast(LocaleController.getString(R.string.LuxGramExploreClearSeenDone)); }));
		Switch digestSwitch = new Switch(ctx); digestSwitch.setChecked(getController().isDigestEnabled(), false);
		contentView.addView(makeToggleRow(ctx, LocaleController.getString(R.string.LuxGramExploreDigestTitle), LocaleController.getString(R.string.LuxGramExploreDigestDesc), digestSwitch, () -> { getController().setDigestEnabled(!getController().isDigestEnabled()); digestSwitch.setChecked(getController().isDigestEnabled(), false); }));
		Switch breakingSwitch = new Switch(ctx); breakingSwitch.setChecked(getController().isBreakingEnabled(), false);
		contentView.addView(makeToggleRow(ctx, LocaleController.getString(R.string.LuxGramExploreBreakingBadge), LocaleController.getString(R.string.LuxGramExploreBreakingDesc), breakingSwitch, () -> { getController().setBreakingEnabled(!getController().isBreakingEnabled()); breakingSwitch.setChecked(getController().isBreakingEnabled(), false); }));
		// Only the columns header passes a subtitle, so only this section gets the extra hint line
		// under its header.
		addHeader(ctx, LocaleController.getString(R.string.LuxGramExploreSetColumns), LocaleController.getString(R.string.LuxGramExploreColumnsHint));
		columnsContainer = new LinearLayout(ctx); columnsContainer.setOrientation(LinearLayout.VERTICAL); contentView.addView(columnsContainer); rebuildColumnRows();
		try { contentView.addView(LuxGramLuxDecor.signatureFooter(ctx, LuxGramThemeInstaller.isLoveMode())); } catch (Throwable ignore) { FileLog.e(ignore); }
		return fragmentView;
	}
	/**
	 * When the controller's list is empty, a single static row is shown and the method returns, so
	 * no unhide-all row appears. Otherwise it adds one row per stored id, followed by the
	 * unhide-all action.
	 */
	private void rebuildHiddenRows() {
		Context ctx = getContext();
		if (hiddenContainer == null || ctx == null) return;
		hiddenContainer.removeAllViews();
		ArrayList<Long> hidden = getController().getHiddenList();
		if (hidden.isEmpty()) { hiddenContainer.addView(makeStaticRow(ctx, LocaleController.getString(R.string.LuxGramExploreSetHiddenEmpty), 0x99E4D2A5)); return; }
		for (int i = 0; i < hidden.size(); i++) hiddenContainer.addView(makeHiddenChannelRow(ctx, hidden.get(i)));
		// The list is fetched again at click time rather than reusing hidden, so the ids unhidden
		// are the ones stored when tapped. One refreshIfNeeded(true) follows all the setHidden
		// calls, then the rebuild shows the empty-state row.
		hiddenContainer.addView(makeActionRow(ctx, LocaleController.getString(R.string.LuxGramExploreUnhideAll), null, () -> { ArrayList<Long> again = getController().getHiddenList(); for (int i = 0; i < again.size(); i++) getController().setHidden(again.get(i), false); getController().refreshIfNeeded(true); rebuildHiddenRows(); showToast(LocaleController.getString(R.string.LuxGramExploreUnhideAll)); }));
	}
	/**
	 * Builds a card with avatar, title and restore button for one stored id. The id is used as
	 * given for the button and negated only for the chat lookup.
	 */
	private LinearLayout makeHiddenChannelRow(Context ctx, long peerId) {
		LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundDrawable(goldCard(ctx));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
		row.setLayoutParams(lp); row.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
		// hidden entries are dialog ids, so the chat id is the negated value
		TLRPC.Chat chat = getMessagesController().getChat(-peerId);
		BackupImageView avatar = new BackupImageView(ctx); avatar.setRoundRadius(AndroidUtilities.dp(19));
		avatar.setForUserOrChat(chat, new AvatarDrawable(chat)); row.addView(avatar, LayoutHelper.createLinear(38, 38, Gravity.CENTER_VERTICAL));
		LinearLayout texts = new LinearLayout(ctx); texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(ctx); title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); title.setTextColor(0xFFFFF6DF); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
		// If the chat is not found or has no title, the raw id is shown instead. For example,
		// peerId -42 looks up chat 42 and, if that returns null, displays "#-42".
		title.setText(chat != null && !TextUtils.isEmpty(chat.title) ? chat.title : "#" + peerId); texts.addView(title);
		// Zero width with weight 1 makes the text column take all the leftover width. This pushes
		// the button to the right edge, while the single-line title is cut with an ellipsis.
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f); tlp.setMargins(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(8), 0);
		row.addView(texts, tlp);
		TextView action = new TextView(ctx); action.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13); action.setTypeface(AndroidUtilities.bold()); action.setTextColor(0xFF141005);
		action.setText(LocaleController.getString(R.string.LuxGramExploreRestore));
		GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(AndroidUtilities.dp(14)); bg.setColor(GOLD); action.setBackgroundDrawable(bg);
		int pad = AndroidUtilities.dp(14); action.setPadding(pad, AndroidUtilities.dp(6), pad, AndroidUtilities.dp(6));
		// Restores just this id, refreshes, then rebuilds the whole section. The row disappears,
		// or the empty-state row appears if this was the last one.
		action.setOnClickListener(v -> { getController().setHidden(peerId, false); getController().refreshIfNeeded(true); rebuildHiddenRows(); });
		row.addView(action, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL));
		return row;
	}
	private void rebuildFilterRows() {
		Context ctx = getContext();
		if (filterContainer == null || ctx == null) return;
		// The current value is read before the views are removed, and each row's selected flag is
		// compared against it.
		int current = getController().getMediaFilter();
		filterContainer.removeAllViews();
		// 0 = all media, 1 = videos, 2 = photos
		filterContainer.addView(makeChoiceRow(ctx, LocaleController.getString(R.string.ExploreFilterAll), current == 0, () -> { getController().setMediaFilter(0); rebuildFilterRows(); }));
		// Each choice writes its value and then rebuilds the section, so the check mark moves to
		// the tapped row.
		filterContainer.addView(makeChoiceRow(ctx, LocaleController.getString(R.string.LuxGramExploreFilterVideos), current == 1, () -> { getController().setMediaFilter(1); rebuildFilterRows(); }));
		filterContainer.addView(makeChoiceRow(ctx, LocaleController.getString(R.string.LuxGramExploreFilterPhotos), current == 2, () -> { getController().setMediaFilter(2); rebuildFilterRows(); }));
	}
	private void rebuildColumnRows() {
		Context ctx = getContext();
		if (columnsContainer == null || ctx == null) return;
		int current = getController().getGridColumns();
		columnsContainer.removeAllViews();
		// Value 0 is the auto choice and the loop adds 3, 4 and 5, giving four rows. A stored
		// value outside these, such as 2, leaves no row marked.
		columnsContainer.addView(makeChoiceRow(ctx, LocaleController.getString(R.string.LuxGramExploreColumnsAuto), current == 0, () -> { getController().setGridColumns(0); rebuildColumnRows(); showToast(LocaleController.getString(R.string.LuxGramExploreColumnsHint)); }));
		for (int c = 3; c <= 5; c++) {
			// A final copy is needed because the lambda cannot capture the changing loop variable
			// c.
			final int col = c;
			columnsContainer.addView(makeChoiceRow(ctx, String.valueOf(col), current == col, () -> { getController().setGridColumns(col); rebuildColumnRows(); showToast(LocaleController.getString(R.string.LuxGramExploreColumnsHint)); }));
		}
	}
	/**
	 * A selected row gets a bold label in GOLD and a visible check mark. The check is GONE rather
	 * than invisible on other rows, so it takes no space there.
	 */
	private LinearLayout makeChoiceRow(Context ctx, String label, boolean selected, Runnable action) {
		LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundDrawable(goldCard(ctx));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
		row.setLayoutParams(lp); row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(13), AndroidUtilities.dp(16), AndroidUtilities.dp(13));
		TextView text = new TextView(ctx); text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); text.setTextColor(selected ? GOLD : 0xFFF2E8CF); text.setTypeface(selected ? AndroidUtilities.bold() : Typeface.DEFAULT); text.setText(label);
		row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
		TextView check = new TextView(ctx); check.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); check.setTypeface(AndroidUtilities.bold()); check.setTextColor(GOLD); check.setText("✓"); check.setVisibility(selected ? View.VISIBLE : View.GONE);
		row.addView(check, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL));
		// Any exception from the action is logged and not passed on, so a failing setting leaves
		// the screen open.
		row.setOnClickListener(v -> { try { action.run(); } catch (Throwable e) { FileLog.e(e); } });
		return row;
	}
	/**
	 * Appends straight to contentView, so it only works after createView has set that field. A
	 * null subtitle adds only the header line.
	 */
	private void addHeader(Context ctx, String text, String subtitle) {
		TextView header = new TextView(ctx); header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13); header.setTypeface(AndroidUtilities.bold()); header.setTextColor(0xFFFFC94A);
		header.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(18), AndroidUtilities.dp(24), AndroidUtilities.dp(4)); header.setText(text); contentView.addView(header);
		if (subtitle != null) { TextView sub = new TextView(ctx); sub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); sub.setTextColor(0x99E4D2A5); sub.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), AndroidUtilities.dp(4)); sub.setText(subtitle); contentView.addView(sub); }
	}
	/**
	 * A vertical, clickable card with a title and an optional description line. Unlike the toggle
	 * row, it has no control on the right.
	 */
	private LinearLayout makeActionRow(Context ctx, String title, String desc, Runnable action) {
		LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.VERTICAL); row.setBackgroundDrawable(goldCard(ctx));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4)); row.setLayoutParams(lp);
		row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(13), AndroidUtilities.dp(16), AndroidUtilities.dp(13));
		TextView t = new TextView(ctx); t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); t.setTextColor(0xFFFFF6DF); t.setText(title); row.addView(t);
		if (desc != null) { TextView d = new TextView(ctx); d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); d.setTextColor(0x99E4D2A5); d.setPadding(0, AndroidUtilities.dp(2), 0, 0); d.setText(desc); row.addView(d); }
		row.setOnClickListener(v -> { try { action.run(); } catch (Throwable e) { FileLog.e(e); } });
		return row;
	}
	/**
	 * The caller creates the switch and passes it in, and taps land on the whole row. The action
	 * must sync the switch itself, since this method never touches its state.
	 */
	private LinearLayout makeToggleRow(Context ctx, String title, String desc, Switch toggle, Runnable action) {
		LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundDrawable(goldCard(ctx));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4)); row.setLayoutParams(lp);
		row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
		LinearLayout texts = new LinearLayout(ctx); texts.setOrientation(LinearLayout.VERTICAL);
		TextView t = new TextView(ctx); t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); t.setTextColor(0xFFFFF6DF); t.setText(title); texts.addView(t);
		if (desc != null) { TextView d = new TextView(ctx); d.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); d.setTextColor(0x99E4D2A5); d.setPadding(0, AndroidUtilities.dp(2), 0, 0); d.setText(desc); texts.addView(d); }
		row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
		row.addView(toggle, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL));
		row.setOnClickListener(v -> { try { action.run(); } catch (Throwable e) { FileLog.e(e); } });
		return row;
	}
	/**
	 * A plain text line wrapped in a layout, with no card background and no click listener. It is
	 * used for the empty hidden-list message.
	 */
	private LinearLayout makeStaticRow(Context ctx, String text, int color) {
		TextView tv = new TextView(ctx); tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13); tv.setTextColor(color); tv.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(6), AndroidUtilities.dp(24), AndroidUtilities.dp(6)); tv.setText(text);
		LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.VERTICAL); row.addView(tv, new LinearLayout.LayoutParams(-1, -2)); return row;
	}
	/**
	 * Every card-style row takes its background from here, so changing this one call restyles all
	 * of them.
	 */
	private GradientDrawable goldCard(Context ctx) { return LuxGramGlassKit.panel(ctx, 18); }
	/**
	 * The toast is skipped when the fragment has no parent activity or the message is null. Any
	 * exception thrown while showing it is swallowed.
	 */
	private void showToast(String msg) { try { if (getParentActivity() != null && msg != null) Toast.makeText(getParentActivity(), msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} }
	// pads the scroll content so the last row clears the bottom inset
	@Override public void onInsets(int l, int t, int r, int b) { super.onInsets(l, t, r, b); if (fragmentView instanceof ViewGroup) { ViewGroup vg = (ViewGroup) fragmentView; if (vg instanceof ScrollView && vg.getChildCount() > 0 && vg.getChildAt(0) instanceof ViewGroup) vg = (ViewGroup) vg.getChildAt(0); int bottom = Math.max(vg.getPaddingBottom(), b + AndroidUtilities.dp(16)); vg.setPadding(vg.getPaddingLeft(), vg.getPaddingTop(), vg.getPaddingRight(), bottom); vg.setClipToPadding(false); } }
	/**
	 * Always returns true. onInsets takes the larger of the current bottom padding and the inset
	 * plus 16dp. For example, a zero inset keeps the 28dp set in createView, while an inset larger
	 * than 12dp replaces it.
	 */
	@Override public boolean isSupportEdgeToEdge() { return true; }
}
