/*
 * Builds the per-account settings screen for the smart-reply feature as one scrollable column of
 * framed cards on a gradient background. createView assembles, in order, a status banner, a card
 * of feature switches, a private-chat command card with custom commands, a group command card and
 * a footer, and swaps in a one-label fallback page if any step throws. Every switch and dialog
 * writes straight to the LuxGramSmartReply instance for currentAccount, so that object holds the
 * settings and this screen keeps no copy. The chipViews map and customContainer are shared between
 * the row builders and the dialogs, so edits refresh the visible rows in place.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramSmartReply;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.LuxGramWeather;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LuxGramLuxDecor;
import org.telegram.ui.Components.Switch;

public class LuxGramSmartReplyActivity extends BaseFragment {

	/**
	 * Root vertical column inside the ScrollView; every header and card is appended to it in call
	 * order, so the build order in luxgramCreateViewInternal is the on-screen order.
	 */
	private LinearLayout content;
	/**
	 * Holds only the custom-command rows. It is null until buildPvSection runs, and
	 * rebuildCustomList refills it from the store after each save or delete.
	 */
	private LinearLayout customContainer;
	/**
	 * Maps a command id, prefixed with its section (isPv), to its trigger label and switch so a
	 * change can update both rows of a reply id without rebuilding the screen.
	 */
	private final HashMap<String, TextView> chipViews = new HashMap<>();
	private final HashMap<String, Switch> switchViews = new HashMap<>();

	/**
	 * Single-method callback that lets makeSwitchRow hand the new switch state to whichever setter
	 * its caller chose.
	 */
	private interface BoolCallback { void run(boolean b); }

	/**
	 * Any Throwable from the real build is logged and answered with the fallback page, so the
	 * fragment always gets a non-null view even if a resource or store call fails partway.
	 */
	@Override
	public View createView(Context context) {
		try {
			return luxgramCreateViewInternal(context);
		} catch (Throwable e) {
			FileLog.e(e);
			return luxgramFallbackView(context);
		}
	}
	/**
	 * Sets up the action bar first, then creates the ScrollView and assigns fragmentView before
	 * the section builders run, since they all append to content.
	 */
	private View luxgramCreateViewInternal(Context context) {

		actionBar.setBackButtonImage(R.drawable.ic_ab_back);
		actionBar.setAllowOverlayTitle(true);
		actionBar.setTitle(LocaleController.getString(R.string.LuxGramSmartReplyTitle));
		// Only id -1 is handled; it closes the fragment, and every other menu id is ignored.
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override
			public void onItemClick(int id) {
				if (id == -1) finishFragment();
			}
		});

		// --- glass content shell on the luxury backdrop ----------------------
		content = new LinearLayout(context);
		// The 28dp bottom padding is the starting value that onInsets may later raise but never
		// lower.
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0, 0, 0, dp(28));
		content.setBackground(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				LuxGramThemeInstaller.isLoveMode()
						? new int[] {0xFF0E070B, 0xFF1C0D13, 0xFF0E070B}
						: new int[] {0xFF0B0A07, 0xFF191409, 0xFF0B0A07}));

		// fillViewport stretches content to at least the screen height so the gradient covers
		// short pages; clipToPadding false lets rows draw into the padded area while scrolling.
		ScrollView scroll = new ScrollView(context);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.addView(content, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		fragmentView = scroll;

		// The banner is decorative, so a failure here is only logged and the settings cards below
		// are still built.
		try { addGlassHero(context); } catch (Throwable e) { FileLog.e(e); }

		// These three calls need no guard of their own: an exception in any of them reaches
		// createView, which replaces the whole screen with the fallback page.
		buildModulesSection(context);
		buildPvSection(context);
		buildGroupSection(context);

		// The footer is also optional; a failure is logged and the screen returns without it.
		try {
			content.addView(LuxGramLuxDecor.signatureFooter(context,
					LuxGramThemeInstaller.isLoveMode()));
		} catch (Throwable e) { FileLog.e(e); }
		return fragmentView;
	}

	/**
	 * Pushes the bottom padding of the scroll content above the system bar, but only when the view
	 * tree is exactly ScrollView with a ViewGroup child, as this screen builds it; the fallback
	 * page is left alone.
	 */
	@Override
	public void onInsets(int left, int top, int right, int bottom) {
		super.onInsets(left, top, right, bottom);
		try {
			View fv = fragmentView;
			if (!(fv instanceof ViewGroup)) return;
			ViewGroup parent = (ViewGroup) fv;
			if (!(parent instanceof ScrollView) || parent.getChildCount() <= 0
					|| !(parent.getChildAt(0) instanceof ViewGroup)) {
				return;
			}
			ViewGroup inner = (ViewGroup) parent.getChildAt(0);
			// Uses the larger of the current padding and inset plus 16dp, so repeated inset calls
			// never shrink it. At density 1 with a 20px inset: max(28, 20 + 16) = 36px.
			inner.setPadding(inner.getPaddingLeft(), inner.getPaddingTop(),
					inner.getPaddingRight(), Math.max(inner.getPaddingBottom(), bottom + dp(16)));
			inner.setClipToPadding(false);
		} catch (Throwable e) { FileLog.e(e); }
	}

	/**
	 * Tells the base fragment to lay this screen out edge to edge, which is why onInsets handles
	 * the bottom inset by hand.
	 */
	@Override
	public boolean isSupportEdgeToEdge() { return true; }

	/** Absolute fallback — never leaves a blank page. */
	private View luxgramFallbackView(Context context) {
		// Built only from plain framework views and one string lookup, so it has little left that
		// could fail after the main build already has.
		LinearLayout frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setGravity(Gravity.CENTER);
		frame.setBackgroundColor(0xFF0B0A07);
		TextView label = new TextView(context);
		label.setTextColor(0xFFFFC94A);
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		label.setPadding(dp(28), dp(28), dp(28), dp(28));
		label.setText(LocaleController.getString(R.string.LuxGramSmartFailed));
		frame.addView(label, LayoutHelper.createLinear(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return frame;
	}

	// ------------------------------------------------------------------ glass widgets

	private GradientDrawable glassPanel(float radiusDp, int fill, int stroke) {
		// Rounded fill with a 1dp outline; the radius is given in dp and converted here, so
		// callers pass small numbers such as 20 or 24.
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(dp(radiusDp));
		bg.setColor(fill);
		bg.setStroke(dp(1), stroke);
		return bg;
	}

	/**
	 * Gives rows a pressed-state ripple clipped to a 12dp rounded mask. It returns null if
	 * building it throws, and the rows then simply have no background.
	 */
	private Drawable glassRipple() {
		try {
			// The mask color matters only for its shape, since a ripple mask is used for its alpha
			// and not its color.
			GradientDrawable mask = new GradientDrawable();
			mask.setCornerRadius(dp(12));
			mask.setColor(0xFFFFFFFF);
			return new RippleDrawable(
					ColorStateList.valueOf(0x24FFFFFF), null, mask);
		} catch (Throwable e) { return null; }
	}

	/** Hairline dividers between glass cells. */
	private void applyListDividers(LinearLayout card) {
		card.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		card.setDividerDrawable(new InsetDrawable(
				new ColorDrawable(0x12FFFFFF),
				dp(16), 0, dp(16), 0));
	}

	/**
	 * Creates a card and appends it to content at once, so it lands right under whatever header
	 * was added last; callers must add their header first.
	 */
	private LinearLayout openGlassCard() {
		boolean love = LuxGramThemeInstaller.isLoveMode();
		LinearLayout card = new LinearLayout(getContext());
		card.setOrientation(LinearLayout.VERTICAL);
		// The outline color follows the current love-mode flag, read once when the card is
		// created.
		card.setBackground(glassPanel(20, 0x12FFFFFF, love ? 0x30F06A82 : 0x2EF4D27A));
		applyListDividers(card);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.setMargins(dp(14), 0, dp(14), dp(10));
		content.addView(card, lp);
		return card;
	}

	/**
	 * Adds a bold accent title and a smaller subtitle as two separate views. An empty subtitle
	 * still adds its TextView, with its 12dp bottom padding, to keep the spacing before the card.
	 */
	private void addSectionHeader(Context context, String title, String subtitle) {
		TextView header = new TextView(context);
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		header.setTypeface(AndroidUtilities.bold());
		header.setLetterSpacing(0.04f);
		header.setTextColor(LuxGramThemeInstaller.accentColor());
		header.setText("\u2756  " + title);
		header.setPadding(dp(21), dp(24), dp(21), dp(3));
		content.addView(header);
		TextView sub = new TextView(context);
		sub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
		sub.setTextColor(LuxGramThemeInstaller.isLoveMode() ? 0x8FD8A8B4 : 0x8FC7BA93);
		sub.setLineSpacing(dp(2), 1.0f);
		sub.setPadding(dp(21), 0, dp(21), dp(12));
		sub.setText(subtitle);
		content.addView(sub);
	}

	/** Glass hero — auto-reply status card. */
	private void addGlassHero(Context context) {
		// Status banner: a glyph line, a fixed title, a localized description and a rounded pill
		// label stacked and centered in one framed panel.
		boolean love = LuxGramThemeInstaller.isLoveMode();
		LinearLayout hero = new LinearLayout(context);
		hero.setOrientation(LinearLayout.VERTICAL);
		hero.setGravity(Gravity.CENTER);
		hero.setPadding(dp(24), dp(26), dp(24), dp(24));
		hero.setBackground(glassPanel(24, 0x16FFFFFF, love ? 0x4DF06A82 : 0x4DF4D27A));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.setMargins(dp(14), dp(18), dp(14), dp(4));
		content.addView(hero, lp);
		TextView glyphs = new TextView(context);
		glyphs.setText(love ? "\u2661  \u2726  \u2661" : "\u2726  \u25C8  \u2726");
		glyphs.setTextColor(love ? 0xFFFFA4B5 : 0xFFFFE6A0);
		glyphs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		glyphs.setGravity(Gravity.CENTER);
		glyphs.setLetterSpacing(0.14f);
		hero.addView(glyphs, LayoutHelper.createLinear(-1, -2));

		TextView title = new TextView(context);
		title.setText("SMART  REPLY");
		title.setTextColor(love ? 0xFFFFDCE3 : 0xFFFFE8AE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
		title.setTypeface(AndroidUtilities.bold());
		title.setGravity(Gravity.CENTER);
		title.setLetterSpacing(0.14f);
		LinearLayout.LayoutParams tlp = LayoutHelper.createLinear(-1, -2);
		tlp.topMargin = dp(8);
		hero.addView(title, tlp);

		TextView desc = new TextView(context);
		desc.setText(LocaleController.getString(R.string.LuxGramSmartHero));
		desc.setTextColor(love ? 0xA6E8B8C3 : 0xA6E4D2A5);
		desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		desc.setGravity(Gravity.CENTER);
		desc.setLineSpacing(dp(3), 1.0f);
		LinearLayout.LayoutParams dlp = LayoutHelper.createLinear(-1, -2);
		dlp.topMargin = dp(8);
		hero.addView(desc, dlp);

		TextView reach = new TextView(context);
		reach.setText(love ? "\u2665  PV \u2022 GROUP \u2022 AUTOMATED"
				: "\u2727  PV \u2022 GROUP \u2022 AUTOMATED");
		reach.setTextColor(LuxGramThemeInstaller.accentColor());
		reach.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		reach.setGravity(Gravity.CENTER);
		reach.setTypeface(AndroidUtilities.bold());
		reach.setLetterSpacing(0.10f);
		GradientDrawable pill = new GradientDrawable();
		pill.setColor(0x0AFFFFFF);
		pill.setCornerRadius(dp(30));
		pill.setStroke(dp(1), love ? 0x66F06A82 : 0x66F4D27A);
		reach.setBackground(pill);
		reach.setPadding(dp(14), dp(7), dp(14), dp(7));
		// Wrap-content width keeps the pill only as wide as its text, centered by the parent's
		// gravity.
		LinearLayout.LayoutParams rlp = LayoutHelper.createLinear(-2, -2);
		rlp.topMargin = dp(14);
		hero.addView(reach, rlp);
	}

	// ------------------------------------------------------------------ modules

	private void buildModulesSection(Context context) {
		// Passes an empty subtitle, so this section shows only its title above the card.
		addSectionHeader(context, LocaleController.getString(R.string.LuxGramSmartModules), "");

		// The initial switch states come from this one lookup, but each callback fetches the
		// instance again for currentAccount when it fires.
		final LuxGramSmartReply smart = LuxGramSmartReply.getInstance(currentAccount);
		LinearLayout card = openGlassCard();

		// Three global switches: private-chat replies, group replies, and the owner-only limit for
		// private chats, each wired to its own setter.
		card.addView(makeSwitchRow(context, LocaleController.getString(R.string.LuxGramSmartPvSwitch),
				smart.isPvEnabled(), new BoolCallback() {
					@Override public void run(boolean value) {
						LuxGramSmartReply.getInstance(currentAccount).setPvEnabled(value);
					}
				}));

		card.addView(makeSwitchRow(context, LocaleController.getString(R.string.LuxGramSmartGroupSwitch),
				smart.isGroupEnabled(), new BoolCallback() {
					@Override public void run(boolean value) {
						LuxGramSmartReply.getInstance(currentAccount).setGroupEnabled(value);
					}
				}));

		card.addView(makeSwitchRow(context, LocaleController.getString(R.string.LuxGramSmartOwnerOnly),
				smart.isOwnerOnlyPv(), new BoolCallback() {
					@Override public void run(boolean value) {
						LuxGramSmartReply.getInstance(currentAccount).setOwnerOnlyPv(value);
					}
				}));
	}

	// ------------------------------------------------------------------ pv commands

	private void buildPvSection(Context context) {
		addSectionHeader(context, LocaleController.getString(R.string.LuxGramSmartPvSection),
				LocaleController.getString(R.string.LuxGramSmartPvHint));

		final LuxGramSmartReply smart = LuxGramSmartReply.getInstance(currentAccount);
		LinearLayout card = openGlassCard();

		// ids and labelRes are paired by index, so labelRes must be at least as long as infoIds();
		// an index out of range throws, and createView then shows the fallback page.
		String[] ids = LuxGramSmartReply.infoIds();
		String[] labelRes = new String[] {"LuxGramSmartCmdTime", "LuxGramSmartCmdDate", "LuxGramSmartCmdId",
				"LuxGramSmartCmdUsername", "LuxGramSmartCmdMe", "LuxGramSmartCmdWeather", "LuxGramSmartCmdRates",
				"LuxGramSmartCmdFal", "LuxGramSmartCmdHelp"};
		// The last argument true marks these rows as private-chat commands; it is passed on to
		// showRenameDialog.
		for (int i = 0; i < ids.length; i++) {
			card.addView(makeCommandRow(context, ids[i], localeLabel(labelRes[i]),
					smart.getTrigger(ids[i]), smart.isOn(ids[i]), true));
		}
		// The city row shows its title and the current city on two lines; the dialog rewrites this
		// label once a new city is set.
		LinearLayout cityRow = makeActionRow(context,
				LocaleController.getString(R.string.LuxGramSmartCityTitle) + "\n" + LuxGramWeather.getCity(),
				new View.OnClickListener() {
					@Override public void onClick(View v) { showCityDialog(); }
				});
		cityRow.setTag("weather_city");
		card.addView(cityRow);

		// The reply commands appear here and again in the group section under the same ids, so
		// both rows read and write the same trigger and on/off state.
		String[] replyIds = LuxGramSmartReply.replyIds();
		String[] replyRes = new String[] {"LuxGramSmartCmdSave", "LuxGramSmartCmdSticker", "LuxGramSmartCmdPhoto"};
		for (int i = 0; i < replyIds.length; i++) {
			card.addView(makeCommandRow(context, replyIds[i], localeLabel(replyRes[i]),
					smart.getTrigger(replyIds[i]), smart.isOn(replyIds[i]), true));
		}

		// The custom rows get their own container with dividers so rebuildCustomList can replace
		// them without touching the fixed rows around them.
		customContainer = new LinearLayout(context);
		customContainer.setOrientation(LinearLayout.VERTICAL);
		applyListDividers(customContainer);
		card.addView(customContainer);
		card.addView(makeActionRow(context, LocaleController.getString(R.string.LuxGramSmartAddCommand),
				new View.OnClickListener() {
					@Override public void onClick(View v) { showCustomDialog(null, null); }
				}));
		// Fills the container once at build time; the add and edit dialogs call it again after
		// every change.
		rebuildCustomList();
	}

	// ------------------------------------------------------------------ group commands

	private void buildGroupSection(Context context) {
		// Same layout as the private-chat section, but every row is built with isPv false.
		addSectionHeader(context, LocaleController.getString(R.string.LuxGramSmartGroupSection),
				LocaleController.getString(R.string.LuxGramSmartGroupHint));

		final LuxGramSmartReply smart = LuxGramSmartReply.getInstance(currentAccount);
		LinearLayout card = openGlassCard();

		String[] ids = LuxGramSmartReply.groupIds();
		String[] labelRes = new String[] {"LuxGramSmartCmdKick", "LuxGramSmartCmdPin", "LuxGramSmartCmdDel",
				"LuxGramSmartCmdDelAll", "LuxGramSmartCmdLink", "LuxGramSmartCmdMute",
				"LuxGramSmartCmdBan", "LuxGramSmartCmdUnban", "LuxGramSmartCmdPromote"};
		for (int i = 0; i < ids.length; i++) {
			card.addView(makeCommandRow(context, ids[i], localeLabel(labelRes[i]),
					smart.getTrigger(ids[i]), smart.isOn(ids[i]), false));
		}
		// These ids are listed separately from groupIds and labeled through their own array,
		// paired by index like the others.
		String[] prefixIds = LuxGramSmartReply.groupPrefixIds();
		String[] prefixRes = new String[] {"LuxGramSmartCmdRename", "LuxGramSmartCmdDesc"};
		for (int i = 0; i < prefixIds.length; i++) {
			card.addView(makeCommandRow(context, prefixIds[i], localeLabel(prefixRes[i]),
					smart.getTrigger(prefixIds[i]), smart.isOn(prefixIds[i]), false));
		}
		String[] replyIds = LuxGramSmartReply.replyIds();
		String[] replyRes = new String[] {"LuxGramSmartCmdSave", "LuxGramSmartCmdSticker", "LuxGramSmartCmdPhoto"};
		for (int i = 0; i < replyIds.length; i++) {
			card.addView(makeCommandRow(context, replyIds[i], localeLabel(replyRes[i]),
					smart.getTrigger(replyIds[i]), smart.isOn(replyIds[i]), false));
		}
	}

	/**
	 * Uses the framework AlertDialog with a plain single-line field that is pre-filled with the
	 * current city.
	 */
	private void showCityDialog() {
		if (getParentActivity() == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
		builder.setTitle(LocaleController.getString(R.string.LuxGramSmartCityTitle));
		builder.setMessage(LocaleController.getString(R.string.LuxGramSmartCityHint));
		final EditText input = new EditText(getParentActivity());
		input.setSingleLine(true);
		input.setText(LuxGramWeather.getCity());
		int pad = AndroidUtilities.dp(20);
		input.setPadding(pad, pad / 2, pad, pad / 2);
		builder.setView(input);
		builder.setPositiveButton(LocaleController.getString(R.string.Done), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Blank input after trimming is ignored, so the stored city stays as it was. A
				// non-blank value goes to changeCity, which then has the row show the city in force.
				String city = input.getText().toString().trim();
				if (city.length() > 0) {
					LuxGramWeather.changeCity(city, () -> ((TextView) ((LinearLayout) content.findViewWithTag("weather_city")).getChildAt(0))
							.setText("\uFF0B  " + LocaleController.getString(R.string.LuxGramSmartCityTitle) + "\n" + LuxGramWeather.getCity()));
				}
			}
		});
		builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
		builder.show();
	}

	/**
	 * Looks up the string resource whose R.string field has this name by reflection. If no such
	 * field exists, or the lookup fails, the raw name itself is shown as the label.
	 */
	private String localeLabel(String name) {
		try {
			return LocaleController.getString(R.string.class.getField(name).getInt(null));
		} catch (Throwable e) {
			return name;
		}
	}

	// ------------------------------------------------------------------ glass row builders

	private LinearLayout makeCommandRow(Context context, final String id, String label,
			String trigger, boolean on, final boolean isPv) {
		// Row with the command label, its current trigger beneath it and an enable switch on the
		// right. Tapping the row, not the switch, opens the trigger editor.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundDrawable(glassRipple());
		row.setPadding(dp(17), dp(11), dp(17), dp(11));
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);

		TextView name = new TextView(context);
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
		name.setTextColor(0xFFF1EADA);
		name.setText(label);
		texts.addView(name);

		TextView trig = new TextView(context);
		trig.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
		trig.setTypeface(AndroidUtilities.bold());
		trig.setTextColor(LuxGramThemeInstaller.accentColor());
		// The trigger text gets a fixed prefix; showRenameDialog writes the same prefix when it
		// updates this view, so the two must stay in step.
		trig.setText("\u00BB  " + trigger);
		LinearLayout.LayoutParams trigLp = LayoutHelper.createLinear(-2, -2);
		trigLp.topMargin = dp(2);
		texts.addView(trig, trigLp);
		// Registers this label under the section and the command id.
		chipViews.put(isPv + id, trig);

		// Width 0 with weight 1 lets the text column take all the space the switch does not use.
		row.addView(texts, LayoutHelper.createLinear(0, -2, 1.0f));

		Switch sw = new Switch(context);
		// false sets the initial state without animation.
		sw.setChecked(on, false);
		row.addView(sw, createSwitchParams());

		switchViews.put(isPv + id, sw);

		// The switch saves its own state on every change, with no confirmation step, and moves
		// the same command's switch in the other section along.
		sw.setOnCheckedChangeListener((view, isChecked) -> {
			LuxGramSmartReply.getInstance(currentAccount).setOn(id, isChecked);
			Switch twin = switchViews.get(!isPv + id);
			if (twin != null) twin.setChecked(isChecked);
		});

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the trigger from the store at click time rather than the trigger argument,
				// so the editor shows the latest value after earlier renames.
				showRenameDialog(id, label, LuxGramSmartReply.getInstance(currentAccount).getTrigger(id), isPv);
			}
		});
		return row;
	}

	/**
	 * Plain label with a switch. Both the switch and a tap anywhere on the row report the new
	 * state to the callback.
	 */
	private LinearLayout makeSwitchRow(Context context, String label, boolean on, final BoolCallback cb) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundDrawable(glassRipple());
		row.setPadding(dp(17), dp(13), dp(17), dp(13));
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

		TextView title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
		title.setTextColor(0xFFF1EADA);
		title.setText(label);
		row.addView(title, LayoutHelper.createLinear(0, -2, 1.0f));

		final Switch sw = new Switch(context);
		sw.setChecked(on, false);
		row.addView(sw, createSwitchParams());

		sw.setOnCheckedChangeListener((view, isChecked) -> cb.run(isChecked));

		// A tap on the row flips the switch without animation and calls the callback directly with
		// the new value.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean nowOn = !sw.isChecked();
				sw.setChecked(nowOn, false);
				cb.run(nowOn);
			}
		});
		return row;
	}

	/**
	 * Wrap-content switch with an 8dp gap on the left, shared by both switch row types.
	 */
	private LinearLayout.LayoutParams createSwitchParams() {
		LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(-2, -2);
		switchLp.setMargins(dp(8), 0, 0, 0);
		return switchLp;
	}

	/**
	 * Accent-colored tappable row with a leading glyph and no switch, used for the city and
	 * add-command actions.
	 */
	private LinearLayout makeActionRow(Context context, String label, View.OnClickListener click) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundDrawable(glassRipple());
		row.setPadding(dp(17), dp(13), dp(17), dp(13));
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

		TextView title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
		title.setTypeface(AndroidUtilities.bold());
		title.setTextColor(LuxGramThemeInstaller.accentColor());
		title.setText("\uFF0B  " + label);
		row.addView(title, LayoutHelper.createLinear(0, -2, 1.0f));

		row.setOnClickListener(click);
		return row;
	}

	/**
	 * Two-line row for a custom command: the trigger in bold and the reply cut to one line with an
	 * end ellipsis. A tap opens the editor pre-filled with both values.
	 */
	private LinearLayout makeCustomRow(Context context, final String trigger, final String reply) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setBackgroundDrawable(glassRipple());
		row.setPadding(dp(17), dp(11), dp(17), dp(11));
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

		TextView name = new TextView(context);
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
		name.setTypeface(AndroidUtilities.bold());
		name.setTextColor(0xFFF1EADA);
		name.setText(trigger);
		row.addView(name);

		TextView shot = new TextView(context);
		shot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.5f);
		shot.setTextColor(LuxGramThemeInstaller.isLoveMode() ? 0x99D8A8B4 : 0x99C7BA93);
		shot.setMaxLines(1);
		shot.setEllipsize(TextUtils.TruncateAt.END);
		shot.setText("\u21B3  " + reply);
		LinearLayout.LayoutParams shotLp = LayoutHelper.createLinear(-1, -2);
		shotLp.topMargin = dp(2);
		row.addView(shot, shotLp);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomDialog(trigger, reply);
			}
		});
		return row;
	}

	/**
	 * Does nothing before buildPvSection has created the container. Otherwise it drops every row
	 * and rebuilds them from the store in stored order, so the list always matches what was last
	 * saved.
	 */
	private void rebuildCustomList() {
		if (customContainer == null) return;
		customContainer.removeAllViews();
		// Each entry is a two-element array, trigger at index 0 and reply at index 1.
		ArrayList<String[]> list = LuxGramSmartReply.getInstance(currentAccount).getCustomCommands();
		for (int i = 0; i < list.size(); i++) {
			customContainer.addView(makeCustomRow(customContainer.getContext(),
					list.get(i)[0], list.get(i)[1]));
		}
	}

	// ------------------------------------------------------------------ dialogs

	private void showRenameDialog(final String cmdId, String name, String current, boolean isPv) {
		// Returns without showing anything when the fragment is not attached to an activity.
		if (getParentActivity() == null) return;
		Activity activity = getParentActivity();
		org.telegram.ui.ActionBar.AlertDialog.Builder builder =
				new org.telegram.ui.ActionBar.AlertDialog.Builder(activity, getResourceProvider());
		builder.setTitle(LocaleController.getString(R.string.LuxGramSmartEditTrigger));
		builder.setMessage(name);
		// Single-line field pre-filled with the current trigger, wrapped in a FrameLayout so it
		// gets 8dp margins inside the dialog.
		EditText input = glassInput(activity, current, false);
		FrameLayout cell = new FrameLayout(activity);
		cell.addView(input, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 8, 8, 8, 0));
		builder.setView(cell);
		builder.setPositiveButton(LocaleController.getString(R.string.LuxGramSave), (dialog, which) -> {
			String value = input.getText().toString().trim();
			// Clearing the field resets the command to its default trigger instead of storing an
			// empty one.
			if (value.length() == 0) {
				value = LuxGramSmartReply.defaultTrigger(cmdId);
			}
			LuxGramSmartReply.getInstance(currentAccount).setTrigger(cmdId, value);
			// Updates the visible labels in place, in both sections for ids built in both.
			for (boolean pv : new boolean[] {true, false}) {
				TextView chip = chipViews.get(pv + cmdId);
				if (chip != null) chip.setText("\u00BB  " + value);
			}
		});
		builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
		builder.show();
	}

	/**
	 * Serves both adding and editing: a null originalTrigger means add, and a non-null one means
	 * edit and also shows a delete button.
	 */
	private void showCustomDialog(final String originalTrigger, final String originalReply) {
		if (getParentActivity() == null) return;
		Activity activity = getParentActivity();
		final boolean editing = originalTrigger != null;
		org.telegram.ui.ActionBar.AlertDialog.Builder builder =
				new org.telegram.ui.ActionBar.AlertDialog.Builder(activity, getResourceProvider());
		builder.setTitle(LocaleController.getString(
				editing ? R.string.LuxGramSmartEditTrigger : R.string.LuxGramSmartAddCommand));

		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);

		// Null originals become empty text so the add form opens blank. The reply field is
		// multi-line and the trigger field is not.
		final EditText triggerInput = glassInput(activity, originalTrigger == null ? "" : originalTrigger, false);
		triggerInput.setHint(LocaleController.getString(R.string.LuxGramSmartTriggerHint));
		final EditText replyInput = glassInput(activity, originalReply == null ? "" : originalReply, true);
		replyInput.setHint(LocaleController.getString(R.string.LuxGramSmartReplyHint));

		TextView hint = new TextView(activity);
		hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		hint.setTextColor(0x99C7BA93);
		hint.setText(LocaleController.getString(R.string.LuxGramSmartPlaceholderHint));
		hint.setPadding(dp(20), dp(8), dp(20), 0);

		form.addView(triggerInput, LayoutHelper.createLinear(-1, -2, 8, 8, 8, 0));
		form.addView(replyInput, LayoutHelper.createLinear(-1, -2, 8, 8, 8, 0));
		form.addView(hint);
		builder.setView(form);

		builder.setPositiveButton(LocaleController.getString(R.string.LuxGramSave), (dialog, which) -> {
			String tr = triggerInput.getText().toString().trim();
			String rep = replyInput.getText().toString().trim();
			// Both fields are required after trimming; if either is blank a toast is shown and
			// nothing is saved.
			if (tr.length() == 0 || rep.length() == 0) {
				Toast.makeText(getParentActivity(),
						LocaleController.getString(R.string.LuxGramSmartEmptyTrigger),
						Toast.LENGTH_SHORT).show();
				return;
			}
			LuxGramSmartReply smart = LuxGramSmartReply.getInstance(currentAccount);
			ArrayList<String[]> list = smart.getCustomCommands();
			// Walks backwards so removing an entry does not shift the indices still to be visited.
			// Trigger matching ignores case.
			for (int i = list.size() - 1; i >= 0; i--) {
				boolean sameOld = list.get(i)[0].equalsIgnoreCase(
						originalTrigger == null ? "" : originalTrigger);
				// When editing, the old entry is removed, and so is any other entry whose trigger
				// equals the new one. Renaming "hi" to "Hello" while "hello" exists removes both,
				// then adds "Hello" once.
				if (editing && sameOld) {
					list.remove(i);
				} else if (list.get(i)[0].equalsIgnoreCase(tr)) {
					list.remove(i);
				}
			}
			// The new or edited command is always appended, so an edited entry moves to the end of
			// the list.
			list.add(new String[] {tr, rep});
			// Saves the whole list, then redraws the rows from the store so the screen shows what
			// was saved.
			smart.saveCustomCommands(list);
			rebuildCustomList();
		});

		if (editing) {
			builder.setNeutralButton(LocaleController.getString(R.string.LuxGramSmartDeleteCmd), (dialog, which) -> {
				LuxGramSmartReply smart = LuxGramSmartReply.getInstance(currentAccount);
				ArrayList<String[]> list = smart.getCustomCommands();
				for (int i = list.size() - 1; i >= 0; i--) {
					// Delete removes every entry whose trigger equals the original, ignoring case,
					// then saves and redraws the same way as Save.
					if (list.get(i)[0].equalsIgnoreCase(originalTrigger)) {
						list.remove(i);
					}
				}
				smart.saveCustomCommands(list);
				rebuildCustomList();
			});
		}
		builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
		builder.show();
	}

	/** Glass text input matching the glass cells. */
	private EditText glassInput(Context context, String value, boolean multiline) {
		EditText input = new EditText(context);
		input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		// The multi-line variant adds the multi-line flag to plain text input, and setMinLines
		// below gives it at least two visible lines.
		input.setInputType(multiline
				? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				: InputType.TYPE_CLASS_TEXT);
		input.setMinLines(multiline ? 2 : 1);
		int pad = dp(16);
		input.setPadding(pad, pad / 2, pad, pad / 2);
		// Treats a null value as empty text, although both dialogs already pass non-null strings.
		input.setText(value == null ? "" : value);
		input.setTextColor(0xFFF7F0DF);
		input.setHintTextColor(0x99B9AD95);
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(dp(12));
		bg.setColor(0x1AFFFFFF);
		bg.setStroke(dp(1), 0x59F4D27A);
		input.setBackground(bg);
		return input;
	}
}
