/*
 * The app's feature settings, opened from the chat-list menu: plain rows, one per setting or
 * action of the features that no other screen reaches, grouped by feature.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxEmergencyProxies;
import org.telegram.messenger.LuxGramAIConfig;
import org.telegram.messenger.LuxGramChatTools;
import org.telegram.messenger.LuxGramSendGuard;
import org.telegram.messenger.LuxGramZabanavis;
import org.telegram.messenger.LuxGramAccountSafety;
import org.telegram.messenger.LuxGramAntiDelete;
import org.telegram.messenger.LuxGramAutoForward;
import org.telegram.messenger.LuxGramAutoProxy;
import org.telegram.messenger.LuxGramChatLock;
import org.telegram.messenger.LuxGramDecoy;
import org.telegram.messenger.LuxGramHiddenAccounts;
import org.telegram.messenger.LuxGramInviteGuard;
import org.telegram.messenger.LuxGramOnlineGuard;
import org.telegram.messenger.LuxGramSecretary;
import org.telegram.messenger.LuxGramProxyWidget;
import org.telegram.messenger.LuxGramVault;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.utils.proxy.ProxySettings;

public class LuxGramSettingsActivity extends BaseFragment {

    /**
     * The parent of the rows. Several actions rebuild the whole screen by emptying it and calling
     * addRows again, so every row builder must read its state fresh from its store.
     */
    private LinearLayout list;

    @Override
    public View createView(Context context) {
        setUpBackBar(LocaleController.getString(R.string.Settings));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        fragmentView = scrollView;
        // Rows are built only after list is set, because every add method appends to it.
        addRows();
        return fragmentView;
    }

    /**
     * Sets the order of the sections on screen. A rebuild runs this whole sequence again, so the
     * order is the same after any change.
     */
    private void addRows() {
        // Incoming messages
        addIncomingRows();
        // Privacy
        addSafetyRows();
        addPrivacyRows();
        // Chat tools
        addChatToolsRows();
        // Chat screens
        addChatScreenRows();
        // Proxies
        addProxyRows();
        // Looks
        addButton(LocaleController.formatString(R.string.ChatWallpaper, org.telegram.ui.Components.ChatWallpaperDrawable.getSlug()), () ->
                askText(LocaleController.getString(R.string.ChatWallpaperName), org.telegram.ui.Components.ChatWallpaperDrawable.getSlug(), false, slug -> {
                    // The slug is trimmed before it is stored. The row text shows the slug read
                    // when the rows were built, and looksChanged rebuilds them so the new slug
                    // appears.
                    org.telegram.ui.Components.ChatWallpaperDrawable.setSlug(slug.trim());
                    looksChanged();
                }));
        addLooksRows();
        // Media
        addCameraRows();
        addMediaRows();
    }

    private void addHeader(CharSequence title) {
        TextView header = new TextView(getContext());
        header.setText(title);
        header.setTypeface(AndroidUtilities.bold());
        header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader));
        header.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(4));
        list.addView(header);
    }

    /**
     * The initial state is set before the listener, so building the row doesn't call onChange. A
     * later setChecked from code does call onChange, with the new value.
     */
    private Switch addSwitch(CharSequence title, boolean checked, Utilities.Callback<Boolean> onChange) {
        Switch row = new Switch(getContext());
        row.setText(title);
        row.setChecked(checked);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(12), AndroidUtilities.dp(20), AndroidUtilities.dp(12));
        row.setOnCheckedChangeListener((view, isChecked) -> onChange.run(isChecked));
        list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return row;
    }

    /** A tappable row; the returned view may be given a new text later (for counts and states). */
    private TextView addButton(CharSequence title, Runnable action) {
        TextView row = new TextView(getContext());
        row.setText(title);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        row.setBackground(Theme.getSelectorDrawable(false));
        row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(14), AndroidUtilities.dp(20), AndroidUtilities.dp(14));
        // A null action makes an information row: it keeps the selector background but does
        // nothing when tapped.
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return row;
    }

    /** Asks for a text in a dialog; done gets what was typed when OK is pressed. */
    private void askText(CharSequence title, String value, boolean password, Utilities.Callback<String> done) {
        EditText field = new EditText(getContext());
        field.setText(value);
        // password gives a numeric field with hidden digits; otherwise the field takes any text.
        if (password) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setView(field);
        // The text is passed on untrimmed, and each caller trims it if needed.
        builder.setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> done.run(field.getText().toString()));
        // Cancel calls nothing.
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(builder.create());
    }

    // Rows of each feature

    /** LuxGramMedia's camera look and beauty strengths (in percent), which photos sent from a chat get, and its preset. */
    private void addCameraRows() {
        addHeader(LocaleController.getString(R.string.LuxGramCameraHeader));
        // The look names come from one string split on '|'. cameraFx() is used as an index into
        // them, so it must stay below their count.
        String[] looks = LocaleController.getString(R.string.LuxGramCameraFxNames).split("\\|");
        // A one-element array, because the row's listener needs the row that addButton is only
        // about to return.
        TextView[] look = new TextView[1];
        look[0] = addButton(LocaleController.formatString(R.string.LuxGramCameraFx, looks[org.telegram.messenger.LuxGramMedia.cameraFx()]), () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setItems(looks, (dialog, which) -> {
                org.telegram.messenger.LuxGramMedia.setCameraFx(which);
                look[0].setText(LocaleController.formatString(R.string.LuxGramCameraFx, looks[which]));
            });
            showDialog(builder.create());
        });
        String[] names = LocaleController.getString(R.string.LuxGramBeautyNames).split("\\|");
        // Getters and setters are parallel lists in the same order, and entry k of each serves
        // names[k]. names must not have more entries than these ten.
        java.util.List<java.util.function.Supplier<Float>> getters = java.util.Arrays.asList(org.telegram.messenger.LuxGramMedia::beautifyStrength,
                org.telegram.messenger.LuxGramMedia::beautifyNose, org.telegram.messenger.LuxGramMedia::beautifyTeeth, org.telegram.messenger.LuxGramMedia::beautifyEyes,
                org.telegram.messenger.LuxGramMedia::beautifyJaw, org.telegram.messenger.LuxGramMedia::beautifyBlush, org.telegram.messenger.LuxGramMedia::beautifyLips,
                org.telegram.messenger.LuxGramMedia::beautifyBright, org.telegram.messenger.LuxGramMedia::beautifyDark, org.telegram.messenger.LuxGramMedia::beautifySlim);
        java.util.List<Utilities.Callback<Float>> setters = java.util.Arrays.asList(org.telegram.messenger.LuxGramMedia::setBeautifyStrength,
                org.telegram.messenger.LuxGramMedia::setBeautifyNose, org.telegram.messenger.LuxGramMedia::setBeautifyTeeth, org.telegram.messenger.LuxGramMedia::setBeautifyEyes,
                org.telegram.messenger.LuxGramMedia::setBeautifyJaw, org.telegram.messenger.LuxGramMedia::setBeautifyBlush, org.telegram.messenger.LuxGramMedia::setBeautifyLips,
                org.telegram.messenger.LuxGramMedia::setBeautifyBright, org.telegram.messenger.LuxGramMedia::setBeautifyDark, org.telegram.messenger.LuxGramMedia::setBeautifySlim);
        for (int i = 0; i < names.length; i++) {
            // k is a final copy of i for the lambdas to capture.
            int k = i;
            TextView[] row = new TextView[1];
            // The strength is a fraction shown as a percent: 0.35 shows as 35%.
            Runnable show = () -> row[0].setText(names[k] + ": " + Math.round(getters.get(k).get() * 100) + "%");
            row[0] = addButton("", () -> askText(names[k], String.valueOf(Math.round(getters.get(k).get() * 100)), false, text -> {
                try {
                    // The typed percent becomes a fraction again: "40" becomes 0.4. Text that
                    // isn't a whole number returns early and changes neither the value nor the
                    // row.
                    setters.get(k).run(Integer.parseInt(text.trim()) / 100f);
                } catch (NumberFormatException e) {
                    return;
                }
                show.run();
            }));
            // Fills the row's text right away, because it was added empty.
            show.run();
        }
        addButton(LocaleController.getString(R.string.LuxGramBeautySaveP), org.telegram.messenger.LuxGramMedia::saveCurrentBeautyPreset);
        addButton(LocaleController.getString(R.string.LuxGramBeautyApplyP), () -> {
            // The rows are rebuilt only when a preset was applied, so the percentages follow it.
            // The rebuild is posted, so it runs after this click handler returns.
            if (org.telegram.messenger.LuxGramMedia.applyBeautyPreset()) {
                list.post(() -> {
                    list.removeAllViews();
                    addRows();
                });
            }
        });
    }

    /**
     * Ties the picker started here to its result in onActivityResultFragment.
     */
    private static final int REQUEST_SOUND = 1101;

    /** Theme mode and intensity, theme export and import, the particle effects, sounds, updates. */
    private void addLooksRows() {
        addHeader(LocaleController.getString(R.string.LuxGramLooks));
        // Checked only when free theme mode is off and love mode is on. A toggle first clears free
        // theme mode, so either state of the switch leaves free mode off.
        addSwitch(LocaleController.getString(R.string.LuxGramLoveMode), !org.telegram.messenger.LuxGramThemeInstaller.isFreeThemeMode()
                && org.telegram.messenger.LuxGramThemeInstaller.isLoveMode(), love -> {
            org.telegram.messenger.LuxGramThemeInstaller.clearFreeThemeMode();
            org.telegram.messenger.LuxGramThemeInstaller.setLoveMode(love);
            looksChanged();
        });
        boolean love = org.telegram.messenger.LuxGramThemeInstaller.isLoveMode();
        // Love mode shows and sets redness; the other mode uses goldness. Both are read once when
        // the rows are built, which is why a change rebuilds the rows.
        int intensity = love ? org.telegram.messenger.LuxGramThemeInstaller.getRedness() : org.telegram.messenger.LuxGramThemeInstaller.getGoldness();
        addButton(LocaleController.formatString(R.string.LuxGramIntensity, intensity), () -> askText(LocaleController.getString(R.string.LuxGramLooks),
                String.valueOf(intensity), false, text -> {
                    try {
                        // setIntensity gets the mode read at build time and the typed number. A
                        // non-number returns early and nothing is rebuilt.
                        org.telegram.messenger.LuxGramThemeInstaller.setIntensity(love, Integer.parseInt(text.trim()));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    looksChanged();
                }));
        addButton(LocaleController.getString(R.string.LuxGramThemeExport), () -> {
            String json = org.telegram.messenger.LuxGramThemeShare.exportThemeJson();
            // A null export leaves the clipboard alone and shows nothing.
            if (json != null) {
                AndroidUtilities.addToClipboard(json);
                BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(R.string.LuxGramThemeExported)).show();
            }
        });
        addButton(LocaleController.getString(R.string.LuxGramThemeImport), () -> askText(LocaleController.getString(R.string.LuxGramThemeImport), "", false, json -> {
            String error = org.telegram.messenger.LuxGramThemeShare.importThemeJson(json);
            // importThemeJson returns null on success. Any other value shows the failure text, and
            // only a success rebuilds the rows.
            BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(error != null ? R.string.LuxGramThemeImportBad : R.string.LuxGramThemeImported)).show();
            if (error == null) {
                looksChanged();
            }
        }));
        // These switches ignore the new value and call a toggle instead. They rely on the shown
        // state matching SharedConfig from the moment the row was built.
        addSwitch(LocaleController.getString(R.string.LuxGramGoldChat), SharedConfig.luxgramGoldChat, on -> SharedConfig.toggleLuxGramGoldChat());
        addSwitch(LocaleController.getString(R.string.LuxGramSendSparks), SharedConfig.luxgramSendSparks, on -> SharedConfig.toggleLuxGramSendSparks());
        addSwitch(LocaleController.getString(R.string.LuxGramReactionRain), SharedConfig.luxgramReactionRain, on -> SharedConfig.toggleLuxGramReactionRain());
        addSwitch(LocaleController.getString(R.string.LuxGramLuxSounds), org.telegram.messenger.LuxGramLuxSounds.isEnabled(), org.telegram.messenger.LuxGramLuxSounds::setEnabled);
        addButton(LocaleController.getString(R.string.LuxGramImportSound), () -> {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            // The picked sound comes back through onActivityResultFragment under REQUEST_SOUND.
            startActivityForResult(intent, REQUEST_SOUND);
        });
        addSwitch(LocaleController.getString(R.string.LuxGramAutoUpdates), SharedConfig.luxgramInAppUpdates, on -> SharedConfig.toggleLuxGramInAppUpdates());
        addButton(LocaleController.getString(R.string.LuxGramCheckUpdates), () -> org.telegram.messenger.LuxGramUpdater.forceCheck(getParentActivity()));
    }

    /** A picked sound becomes the notification sound of the current theme mode. */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, android.content.Intent data) {
        // Only a successful pick that carries a content uri is handled; a cancel or any other
        // request falls through.
        if (requestCode == REQUEST_SOUND && resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
            // importSound returns the stored path, or null, in which case nothing is set and
            // nothing is shown.
            String path = org.telegram.messenger.LuxGramLuxSounds.importSound(getContext(), data.getData());
            if (path != null) {
                // The sound goes to whichever mode is on now, love mode or the other one.
                org.telegram.messenger.LuxGramLuxSounds.setCustomSound(org.telegram.messenger.LuxGramThemeInstaller.isLoveMode(), path);
                BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(R.string.LuxGramSoundImported)).show();
            }
        }
    }

    /** The theme changed: the check icons follow it and the rows are built again in its colours. */
    private void looksChanged() {
        // The status icons change at once; only the row rebuild is posted.
        org.telegram.messenger.LuxGramStatusIcons.applyTheme();
        // Posted, so the rows, including the one whose handler is still running, are removed only
        // after that handler returns.
        list.post(() -> {
            // The background colour is read again because the theme may have changed it.
            fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            list.removeAllViews();
            addRows();
        });
    }

    /** LuxGramMedia's voice effect and story switches; the storage sizes, sweep and file names. */
    private void addMediaRows() {
        addHeader(LocaleController.getString(R.string.LuxGramMediaHeader));
        String[] effects = LocaleController.getString(R.string.LuxGramVoiceFxNames).split("\\|");
        TextView[] voice = new TextView[1];
        // Works like the camera look: getVoiceFx() indexes the name list, and picking an item
        // stores its index and relabels the row.
        voice[0] = addButton(LocaleController.formatString(R.string.LuxGramVoiceFx, effects[org.telegram.messenger.LuxGramMedia.getVoiceFx()]), () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setItems(effects, (dialog, which) -> {
                org.telegram.messenger.LuxGramMedia.setVoiceFx(which);
                voice[0].setText(LocaleController.formatString(R.string.LuxGramVoiceFx, effects[which]));
            });
            showDialog(builder.create());
        });
        Switch gradient = addSwitch(LocaleController.getString(R.string.LuxGramStoryGradient), org.telegram.messenger.LuxGramMedia.isStoryGradientEnabled(), on -> {
            org.telegram.messenger.LuxGramMedia.setStoryGradientEnabled(on);
            // Rebuilt so that the new switch gets the new story background.
            list.post(() -> {
                list.removeAllViews();
                addRows();
            });
        });
        // The story background, as stories will show it
        gradient.setBackground(org.telegram.messenger.LuxGramMedia.getStoryBackground());
        addSwitch(LocaleController.getString(R.string.LuxGramDrawSend), org.telegram.messenger.LuxGramMedia.isDrawSendEnabled(), org.telegram.messenger.LuxGramMedia::setDrawSendEnabled);
        addSwitch(LocaleController.getString(R.string.LuxGramStoryHd), org.telegram.messenger.LuxGramMedia.storyHd(), org.telegram.messenger.LuxGramMedia::setStoryHd);
        addSwitch(LocaleController.getString(R.string.LuxGramStoryGrid), org.telegram.messenger.LuxGramMedia.storyGrid(), org.telegram.messenger.LuxGramMedia::setStoryGrid);
        addSwitch(LocaleController.getString(R.string.LuxGramStoryHandsFree), org.telegram.messenger.LuxGramMedia.storyHandsFree(), org.telegram.messenger.LuxGramMedia::setStoryHandsFree);
        TextView[] size = new TextView[1];
        // No action: the size row only reports totalCacheSize() as formatted by the platform's
        // Formatter.
        size[0] = addButton(LocaleController.formatString(R.string.LuxGramStorage,
                android.text.format.Formatter.formatFileSize(getContext(), org.telegram.messenger.LuxGramStorageButler.totalCacheSize())), null);
        addButton(LocaleController.getString(R.string.LuxGramStorageSweep), () -> {
            // sweepAll returns the bytes it freed. The size row is then measured again rather than
            // reduced by that amount.
            long freed = org.telegram.messenger.LuxGramStorageButler.sweepAll();
            size[0].setText(LocaleController.formatString(R.string.LuxGramStorage,
                    android.text.format.Formatter.formatFileSize(getContext(), org.telegram.messenger.LuxGramStorageButler.totalCacheSize())));
            BulletinFactory.of(this).createErrorBulletin(LocaleController.formatString(R.string.LuxGramStorageFreed,
                    android.text.format.Formatter.formatFileSize(getContext(), freed))).show();
        });
        addSwitch(LocaleController.getString(R.string.LuxGramKeepNames), org.telegram.messenger.LuxGramStorageButler.keepOriginalNames(),
                org.telegram.messenger.LuxGramStorageButler::setKeepOriginalNames);
    }

    /** AI endpoint, model and key; long-message and quick-chat switches; send guard; auto text style; quick replies. */
    private void addChatToolsRows() {
        addHeader(LocaleController.getString(R.string.LuxGramChatTools));
        // Each AI row sends the other two stored values along with its own new one. Only the key
        // row passes a key; the other two pass an empty one.
        addButton(LocaleController.getString(R.string.LuxGramAiEndpoint), () -> askText(LocaleController.getString(R.string.LuxGramAiEndpoint),
                LuxGramAIConfig.getEndpoint(), false, endpoint -> saveAi(endpoint, LuxGramAIConfig.getModel(), "")));
        addButton(LocaleController.getString(R.string.LuxGramAiModel), () -> askText(LocaleController.getString(R.string.LuxGramAiModel),
                LuxGramAIConfig.getModel(), false, model -> saveAi(LuxGramAIConfig.getEndpoint(), model, "")));
        // The key field opens empty, so the stored key isn't shown.
        addButton(LocaleController.getString(R.string.LuxGramAiKey), () -> askText(LocaleController.getString(R.string.LuxGramAiKey),
                "", false, key -> saveAi(LuxGramAIConfig.getEndpoint(), LuxGramAIConfig.getModel(), key)));
        // Per-account tools: the switches write to this account's instance.
        LuxGramChatTools tools = LuxGramChatTools.getInstance(currentAccount);
        addSwitch(LocaleController.getString(R.string.LuxGramCollapseLong), tools.isCollapseEnabled(), tools::setCollapseEnabled);
        addSwitch(LocaleController.getString(R.string.LuxGramQuickChats), tools.isQuickChatsEnabled(), tools::setQuickChatsEnabled);
        addSwitch(LocaleController.getString(R.string.LuxGramGuardVoice), LuxGramSendGuard.voiceConfirmEnabled(), LuxGramSendGuard::setVoiceConfirmEnabled);
        addSwitch(LocaleController.getString(R.string.LuxGramGuardSticker), LuxGramSendGuard.stickerConfirmEnabled(), LuxGramSendGuard::setStickerConfirmEnabled);
        addSwitch(LocaleController.getString(R.string.LuxGramGuardGif), LuxGramSendGuard.gifConfirmEnabled(), LuxGramSendGuard::setGifConfirmEnabled);
        TextView[] style = new TextView[1];
        // The picker's callback relabels this row with the auto style now in force.
        style[0] = addButton(autoStyleTitle(), () -> LuxGramZabanavis.showAutoPicker(this, () -> style[0].setText(autoStyleTitle())));
        addButton(LocaleController.getString(R.string.LuxGramQuickReplies), () -> presentFragment(new LuxGramQuickRepliesActivity()));
    }

    private static String autoStyleTitle() {
        return LocaleController.getString(R.string.LuxGramAutoStyleMenu) + ": " + LuxGramZabanavis.styleNameOf(LuxGramZabanavis.getAutoStyle());
    }

    /** Saves the AI settings; what LuxGramAIConfig refuses (not https, no model) is told and not kept. */
    private void saveAi(String endpoint, String model, String key) {
        try {
            LuxGramAIConfig.save(endpoint, model, key);
        } catch (Exception e) {
            // The refusal's message is shown unchanged, in a long toast.
            android.widget.Toast.makeText(getContext(), e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Anti-delete with its bag, invite guard, secretary, auto-forward with its rules, online alerts. */
    private void addIncomingRows() {
        // The account at build time, captured by every lambda below.
        int account = currentAccount;
        addHeader(LocaleController.getString(R.string.LuxGramIncomingHeader));
        LuxGramAntiDelete antiDelete = LuxGramAntiDelete.getInstance(account);
        // The anti-delete rows appear only when the feature is available; the instance is fetched
        // either way.
        if (LuxGramAntiDelete.featureAvailable()) {
            addSwitch(LocaleController.getString(R.string.LuxGramAntiDelete), antiDelete.isEnabled(), antiDelete::setEnabled);
            TextView[] bag = new TextView[1];
            // A tap opens the bag, and the bag relabels this row when its count changes.
            bag[0] = addButton(LocaleController.formatString(R.string.LuxGramAntiDeleteBag, antiDelete.getSavedCount()), () -> showDeletedBag(bag[0]));
        }
        LuxGramInviteGuard guard = LuxGramInviteGuard.getInstance(account);
        if (LuxGramInviteGuard.featureAvailable()) {
            addSwitch(LocaleController.getString(R.string.LuxGramInviteGuard), guard.isEnabled(), guard::setEnabled);
            addSwitch(LocaleController.getString(R.string.LuxGramInviteGuardContactsOnly), guard.isContactsOnly(), guard::setContactsOnly);
            addSwitch(LocaleController.getString(R.string.LuxGramInviteGuardAutoLeave), guard.isAutoLeave(), guard::setAutoLeave);
            // A count row with no action; it shows the number read at build time.
            addButton(LocaleController.formatString(R.string.LuxGramInviteGuardCount, guard.getDeclinedCount()), null);
        }
        LuxGramSecretary secretary = LuxGramSecretary.getInstance(account);
        addSwitch(LocaleController.getString(R.string.LuxGramSecretary), secretary.isEnabled(), secretary::setEnabled);
        TextView[] reply = new TextView[1];
        // An empty reply text shows as a dash.
        Runnable showReply = () -> reply[0].setText(LocaleController.formatString(R.string.LuxGramSecretaryText, secretary.getReplyText().isEmpty() ? "\u2014" : secretary.getReplyText()));
        // The dialog opens with the stored text, and whatever is typed is stored untrimmed.
        reply[0] = addButton("", () -> askText(LocaleController.getString(R.string.LuxGramSecretary), secretary.getReplyText(), false, text -> {
            secretary.setReplyText(text);
            showReply.run();
        }));
        showReply.run();
        addSwitch(LocaleController.getString(R.string.LuxGramSecretaryGroups), secretary.isIncludeGroups(), secretary::setIncludeGroups);
        // Replies this hour and today, both read at build time.
        addButton(LocaleController.formatString(R.string.LuxGramSecretaryCount, secretary.getRepliesThisHour(), secretary.getRepliesToday()), null);
        addSwitch(LocaleController.getString(R.string.LuxGramAutoForward), SharedConfig.luxgramAutoForward, on -> SharedConfig.toggleLuxGramAutoForward());
        // Walks a copy of the rules and makes one removable row for each.
        for (LuxGramAutoForward.Rule rule : new java.util.ArrayList<>(LuxGramAutoForward.getRules(account))) {
            // The media word is added only for rules that include media; otherwise an empty string
            // takes its place.
            String text = LocaleController.formatString(R.string.LuxGramAutoForwardRule, LuxGramAutoForward.describe(account, rule.source),
                    LuxGramAutoForward.describe(account, rule.target), rule.includeMedia ? LocaleController.getString(R.string.LuxGramAutoForwardMedia) : "");
            addButton(text, () -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(text);
                builder.setMessage(LocaleController.getString(R.string.LuxGramAutoForwardRemove));
                builder.setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> {
                    // Removes the rule by its id, then rebuilds the rows so that its row
                    // disappears.
                    LuxGramAutoForward.removeRule(account, rule.id);
                    list.removeAllViews();
                    addRows();
                });
                builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
                showDialog(builder.create());
            });
        }
        // Three steps: pick the source chat, then the target, then say whether media goes too. The
        // rule is added only when Yes or No is pressed.
        addButton(LocaleController.getString(R.string.LuxGramAutoForwardAdd), () -> pickDialog(R.string.LuxGramAutoForwardSource, source -> pickDialog(R.string.LuxGramAutoForwardTarget, target -> {
            Utilities.Callback<Boolean> add = media -> {
                LuxGramAutoForward.addRule(account, source, target, media);
                list.removeAllViews();
                addRows();
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(LocaleController.getString(R.string.LuxGramAutoForwardIncludeMedia));
            builder.setPositiveButton(LocaleController.getString(R.string.Yes), (dialog, which) -> add.run(true));
            builder.setNegativeButton(LocaleController.getString(R.string.No), (dialog, which) -> add.run(false));
            showDialog(builder.create());
        })));
        // The online alert setting is stored per account.
        addSwitch(LocaleController.getString(R.string.LuxGramOnlineGuard), LuxGramOnlineGuard.isEnabled(account), on -> LuxGramOnlineGuard.setEnabled(account, on));
    }

    /** The chats of the list by name; done gets the chosen one's dialog id. */
    private void pickDialog(int title, Utilities.Callback<Long> done) {
        // A copy, so the index the dialog returns picks the same dialog the names were built from.
        java.util.ArrayList<org.telegram.tgnet.TLRPC.Dialog> dialogs = new java.util.ArrayList<>(getMessagesController().getAllDialogs());
        CharSequence[] names = new CharSequence[dialogs.size()];
        for (int i = 0; i < names.length; i++) {
            // Names come from LuxGramAutoForward.describe, as in the rule rows.
            names[i] = LuxGramAutoForward.describe(currentAccount, dialogs.get(i).id);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(LocaleController.getString(title));
        builder.setItems(names, (dialog, which) -> done.run(dialogs.get(which).id));
        showDialog(builder.create());
    }

    /** The deleted-message bag: tapping a message removes it; "Clear all" empties the bag. */
    private void showDeletedBag(TextView row) {
        LuxGramAntiDelete antiDelete = LuxGramAntiDelete.getInstance(currentAccount);
        java.util.ArrayList<String[]> bag = antiDelete.getBag();
        CharSequence[] items = new CharSequence[bag.size()];
        for (int i = 0; i < items.length; i++) {
            String[] entry = bag.get(i);
            // Fields 1 to 3 of each entry make up the line, and a field 4 equal to "1" adds the
            // media mark.
            items[i] = entry[1] + " \u00b7 " + entry[2] + "\n" + entry[3] + ("1".equals(entry[4]) ? " " + LocaleController.getString(R.string.LuxGramAntiDeleteMedia) : "");
        }
        // Relabels the settings row with the bag's new count.
        Runnable count = () -> row.setText(LocaleController.formatString(R.string.LuxGramAntiDeleteBag, antiDelete.getSavedCount()));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(LocaleController.getString(R.string.LuxGramAntiDeleteBagTitle));
        // An empty bag shows a message and offers only Cancel.
        if (items.length == 0) {
            builder.setMessage(LocaleController.getString(R.string.LuxGramAntiDeleteEmpty));
        } else {
            builder.setItems(items, (dialog, which) -> {
                // which is the item's index, which matches its index in the bag as read when the
                // dialog was built.
                antiDelete.removeFromBag(which);
                count.run();
            });
            builder.setNeutralButton(LocaleController.getString(R.string.LuxGramAntiDeleteClear), (dialog, which) -> {
                antiDelete.clearBag();
                count.run();
            });
        }
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(builder.create());
    }

    /** The account's protection rows; a warning shows in red. */
    private void addSafetyRows() {
        addHeader(LocaleController.getString(R.string.LuxGramAccountSafety));
        // One information row per item, and none of them is tappable.
        for (LuxGramAccountSafety.Item item : LuxGramAccountSafety.collect(currentAccount)) {
            TextView row = addButton(item.title + "\n" + item.detail, null);
            if (item.level == LuxGramAccountSafety.LEVEL_WARN) {
                // Warnings are red; other levels keep the default text colour.
                row.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
            }
        }
    }

    private void addChatScreenRows() {
        addSwitch(LocaleController.getString(R.string.LuxGramMembersBar), org.telegram.messenger.SharedConfig.luxgramMembersBar,
                on -> org.telegram.messenger.SharedConfig.toggleLuxGramMembersBar());
        addSwitch(LocaleController.getString(R.string.LuxGramJalaliDates), SharedConfig.luxgramJalaliDates, on -> SharedConfig.toggleLuxGramJalaliDates());
        // The preset chooser opens over this screen.
        addButton(LocaleController.getString(R.string.LuxGramFolderPresets), () -> org.telegram.messenger.LuxGramFolderPresets.showChooser(this));
    }

    /**
     * Proxies: use on/off, the saved list (the one in use marked), add by link, the built-in
     * proxies, and the auto proxy with its switches, scan, forced switch and status line.
     */
    private void addProxyRows() {
        addHeader(LocaleController.getString(R.string.LuxGramProxies));
        // Loaded first, so the list and the switch reflect the stored proxies.
        SharedConfig.loadProxyList();
        Switch[] useRow = new Switch[1];
        // A one-element array, so the listener can reset its own switch. A change applies to
        // currentProxy. With no current proxy the switch is set back, which runs this listener
        // again with on equal to the state, so neither branch runs.
        Switch use = useRow[0] = addSwitch(LocaleController.getString(R.string.LuxGramUseProxy), SharedConfig.isProxyEnabled(), on -> {
            if (on != SharedConfig.isProxyEnabled() && SharedConfig.currentProxy != null) {
                useProxy(SharedConfig.currentProxy, on);
            } else if (on != SharedConfig.isProxyEnabled()) {
                useRow[0].setChecked(SharedConfig.isProxyEnabled());
            }
        });
        // refresh fills both rows; they start empty.
        TextView proxies = addButton("", null);
        TextView status = addButton("", null);
        Runnable refresh = () -> {
            StringBuilder text = new StringBuilder();
            for (SharedConfig.ProxyInfo info : SharedConfig.proxyList) {
                // One line per proxy: a check mark on the one in use, then host:port, then the
                // ping when it is above 0, as in "✓ host:443 · 120 ms".
                text.append(text.length() > 0 ? "\n" : "").append(info == SharedConfig.currentProxy ? "\u2713 " : "")
                        .append(info.settings.getAddress()).append(':').append(info.settings.getPort())
                        .append(info.ping > 0 ? " \u00b7 " + info.ping + " ms" : "");
            }
            proxies.setText(text.length() > 0 ? text : LocaleController.getString(R.string.LuxGramProxyNone));
            String line = LuxGramAutoProxy.lastStatusLine();
            status.setText(LocaleController.formatString(R.string.LuxGramProxyStatus, line.isEmpty() ? "\u2014" : line));
            // Keeps the switch in step with changes made elsewhere. The listener then sees no
            // change and does nothing.
            use.setChecked(SharedConfig.isProxyEnabled());
        };
        // Posted: the auto proxy sets its status line after telling of the change
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> proxies.post(refresh);
        // Tied to the row's window: the observer is added and the rows refreshed when the row
        // shows. The observer is removed when the row leaves the window, which includes every
        // rebuild.
        proxies.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                NotificationCenter.getGlobalInstance().addObserver(observer, NotificationCenter.proxySettingsChanged);
                refresh.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                NotificationCenter.getGlobalInstance().removeObserver(observer, NotificationCenter.proxySettingsChanged);
            }
        });
        addButton(LocaleController.getString(R.string.LuxGramProxyAddLink), () -> askText(LocaleController.getString(R.string.LuxGramProxyAddLink), "", false, link -> {
            ProxySettings settings = ProxySettings.fromLink(link);
            if (settings == null) {
                BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(R.string.LuxGramProxyLinkBad)).show();
                return;
            }
            // A proxy from a link is saved, reported to the auto proxy, then put in use.
            SharedConfig.ProxyInfo info = new SharedConfig.ProxyInfo(settings);
            SharedConfig.addProxy(info);
            LuxGramAutoProxy.onManualProxyAdded(info);
            useProxy(info, true);
        }));
        addButton(LocaleController.getString(R.string.LuxGramProxyImport), () -> {
            // Asks for the top 5 built-in proxies, and the bulletin shows how many were added.
            int added = LuxEmergencyProxies.importTop(5);
            BulletinFactory.of(this).createErrorBulletin(LocaleController.formatString(R.string.LuxGramProxyImported, added)).show();
            refresh.run();
        });
        addSwitch(LocaleController.getString(R.string.LuxGramAutoProxy), SharedConfig.luxgramAutoProxy, on -> SharedConfig.toggleLuxGramAutoProxy());
        addSwitch(LocaleController.getString(R.string.LuxGramAutoProxyVpnOff), SharedConfig.luxgramAutoProxyVpnOff, on -> SharedConfig.toggleLuxGramAutoProxyVpnOff());
        addButton(LocaleController.getString(R.string.LuxGramProxyScan), () -> {
            // Three messages: scan started, scan busy, or the third message for any other result.
            int result = LuxGramAutoProxy.scanNow();
            BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(result == LuxGramAutoProxy.SCAN_STARTED ? R.string.LuxGramProxyScanStarted
                    : result == LuxGramAutoProxy.SCAN_BUSY ? R.string.LuxGramProxyScanBusy : R.string.LuxGramProxyScanManual)).show();
        });
        addButton(LocaleController.getString(R.string.LuxGramProxyForce), LuxGramAutoProxy::forceSwitch);
    }

    /** Makes the proxy the one in use, on or off, and tells the connection, the screens and the widget. */
    private static void useProxy(SharedConfig.ProxyInfo info, boolean enabled) {
        // Set in memory first, then stored, then handed to the connection.
        SharedConfig.currentProxy = info;
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        editor.putBoolean("proxy_enabled", enabled);
        info.settings.toSharedPreferences(editor);
        // commit writes synchronously, so the stored state is on disk before the connection
        // switches.
        editor.commit();
        ConnectionsManager.setProxySettings(enabled, info.settings);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
        LuxGramProxyWidget.refreshAll();
        // Its ping, for the list and the widget
        ConnectionsManager.getInstance(UserConfig.selectedAccount).checkProxy(info.settings, time -> AndroidUtilities.runOnUIThread(() -> {
            // A time of 0 or below means no answer. For example, -1 gives ping 0 and available
            // false, and the list then shows no ms.
            info.ping = Math.max(time, 0);
            info.available = time > 0;
            info.availableCheckTime = SystemClock.elapsedRealtime();
            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
            LuxGramProxyWidget.refreshAll();
        }));
    }

    /** Chat-lock and decoy PINs, the vault code, and a hide switch per logged-in account. */
    private void addPrivacyRows() {
        addHeader(LocaleController.getString(R.string.LuxGramPrivacy));
        // The PIN is trimmed, and an empty result is passed on as empty.
        addButton(LocaleController.getString(R.string.LuxGramChatLockPin), () -> askText(LocaleController.getString(R.string.LuxGramChatLockPin), "", true, pin -> LuxGramChatLock.setPin(pin.trim())));
        addButton(LocaleController.getString(R.string.LuxGramDecoyPin), () -> askText(LocaleController.getString(R.string.LuxGramDecoyPin), "", true, pin -> {
            // An empty decoy PIN clears the stored one instead of setting a new one.
            if (pin.trim().isEmpty()) {
                LuxGramDecoy.clearPin();
            } else {
                LuxGramDecoy.setPin(pin.trim());
            }
        }));
        // The vault code goes untrimmed to this account's vault.
        addButton(LocaleController.getString(R.string.LuxGramVaultCode), () -> askText(LocaleController.getString(R.string.LuxGramVaultCode), "", false, code -> LuxGramVault.getInstance(currentAccount).setCode(code)));
        // Every account slot is checked, and only logged-in accounts get a switch.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (!UserConfig.getInstance(a).isClientActivated()) {
                continue;
            }
            int account = a;
            Switch[] row = new Switch[1];
            // Each switch is labelled with its account's own user name.
            String name = UserObject.getUserName(UserConfig.getInstance(a).getCurrentUser());
            row[0] = addSwitch(LocaleController.formatString(R.string.LuxGramHideAccount, name), LuxGramHiddenAccounts.isHidden(a), hide -> {
                // The account in use can't be hidden: its switch goes back off.
                if (!LuxGramHiddenAccounts.setHidden(account, hide)) {
                    row[0].setChecked(false);
                }
            });
        }
    }
}
