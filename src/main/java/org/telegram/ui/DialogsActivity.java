/*
 * The chat list, the app's main screen and the bottom of LaunchActivity's stack: the dialogs of
 * the selected account with their last message and its date, a search field that filters them by name, and a
 * menu with the account switcher. Tapping a dialog opens its chat.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.HashtagSearchController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramHiddenAccounts;
import org.telegram.messenger.LuxGramPhoneLookup;
import org.telegram.messenger.LuxGramSearchNorm;
import org.telegram.messenger.LuxGramPrivateContacts;
import org.telegram.messenger.LuxGramVault;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds its rows in shown from the account's dialogs or from hashtag search hits, and rebuilds
 * them on every text change and every observed notification; the Bundle keys "vault", "onlySelect"
 * and "luxgramAllowMultiSelect" switch it between the main list, the hidden-chat list and a picker
 * that reports chosen chats to the delegate.
 */
public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Menu item ids: menu_other opens the menu built in showMenu, and menu_done is added only in
     * multi-select mode, where it sends the selection.
     */
    private static final int menu_other = 1;
    private static final int menu_done = 2;

    /**
     * Dialogs in display order; the adapter counts and binds from it and the click listener
     * indexes it by position, so every change to it is followed by notifyDataSetChanged.
     */
    private final ArrayList<TLRPC.Dialog> shown = new ArrayList<>();
    private RecyclerListView listView;
    private TextView emptyView;
    private EditText searchField;
    private DialogsActivityDelegate delegate;
    /** The chats picked in select mode (the "onlySelect" argument), handed to the delegate. */
    private final ArrayList<MessagesStorage.TopicKey> selected = new ArrayList<>();

    /**
     * Receives the picked chats; didSelect passes a copy of the selection with no message, notify
     * true, zero schedule values and no topics fragment.
     */
    public interface DialogsActivityDelegate {
        boolean didSelectDialogs(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dids, CharSequence message, boolean param, boolean notify,
                                 int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment);
    }
    /**
     * Read only once, in createView; setting it after the view exists does not change the field.
     */
    private String initialSearchString;
    /** The message a hashtag search found in each shown dialog; empty while searching by name. */
    private final HashMap<Long, MessageObject> found = new HashMap<>();

    public DialogsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // Either notification reruns updateList through didReceivedNotification; both are removed
        // in onFragmentDestroy, so the fragment stops rebuilding once it is gone.
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.mainUserInfoChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.mainUserInfoChanged);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // In vault mode the same screen titles itself as the vault and gets a back arrow, since
        // openVault pushes it on top of the main list.
        actionBar.setTitle(LocaleController.getString(isVault() ? R.string.LuxGramVault : R.string.AppName));
        if (isVault()) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        }
        actionBar.createMenu().addItem(menu_other, R.drawable.ic_ab_other);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == menu_other) {
                    showMenu(context);
                } else if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        searchField = new EditText(context);
        searchField.setHint(LocaleController.getString(R.string.Search));
        searchField.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        searchField.setSingleLine(true);
        if (initialSearchString != null) {
            searchField.setText(initialSearchString);
        }
        searchField.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters the list or starts a hashtag search; the text is trimmed
                // and lowercased inside updateList.
                updateList();
            }
        });
        // The search key tries the typed text as the vault code.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // The vault list skips the check; the field is cleared only on a match, so a wrong
            // code stays as ordinary search text, and returning false leaves the keyboard's
            // default handling in place.
            if (!isVault() && openVault(searchField.getText())) {
                searchField.setText("");
            }
            return false;
        });
        layout.addView(searchField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 4, 12, 4));

        FrameLayout frame = new FrameLayout(context);
        // Zero height with weight 1 lets the frame take all space under the search field; the list
        // and the empty label overlap in it, and updateList toggles the label.
        layout.addView(frame, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new DialogsAdapter());
        listView.setOnItemClickListener((view, position) -> {
            // In select mode a tap only changes the selection and never opens a chat.
            long dialogId = shown.get(position).id;
            if (isSelectMode()) {
                selectDialog(dialogId);
                return;
            }
            Bundle args = new Bundle();
            // A hashtag hit opens the chat at the found message and stores the query, normalized
            // the same way as in updateList, in the hashtag history.
            if (found.containsKey(dialogId)) {
                args.putInt("message_id", found.get(dialogId).getId());
                HashtagSearchController.getInstance(currentAccount).putToHistory(searchField.getText().toString().trim().toLowerCase());
            }
            // Positive ids are users and negative ones chats whose id is the negation: dialog -100
            // opens chat_id 100.
            if (dialogId > 0) {
                args.putLong("user_id", dialogId);
            } else {
                args.putLong("chat_id", -dialogId);
            }
            presentFragment(new ChatActivity(args));
        });
        frame.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        new org.telegram.ui.Components.LuxGramChatEffects(listView).onOpen();
        emptyView = new TextView(context);
        emptyView.setText(LocaleController.getString(R.string.NoChats));
        emptyView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        emptyView.setGravity(Gravity.CENTER);
        frame.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = layout;
        // Select mode overrides the title set above; the done button exists only when several
        // chats may be picked, since a single pick finishes on the first tap.
        if (isSelectMode()) {
            actionBar.setTitle(LocaleController.getString(R.string.SelectChats));
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
            if (arguments.getBoolean("luxgramAllowMultiSelect")) {
                actionBar.createMenu().addItem(menu_done, R.drawable.ic_ab_done).setOnClickListener(v -> didSelect());
            }
        }
        // First fill once the views exist; updateList returns early while listView is still null.
        updateList();
        return fragmentView;
    }

    /** The menu: the account switcher, the settings and the screens that need no chat. */
    private void showMenu(Context context) {
        // titles and actions are parallel lists: entry i of titles runs entry i of actions, so the
        // two adds for an item must stay together and in the same order.
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        titles.add(LocaleController.getString(R.string.Accounts));
        actions.add(() -> showAccounts(context));
        titles.add(LocaleController.getString(R.string.Settings));
        actions.add(() -> presentFragment(new LuxGramSettingsActivity()));
        // Tool screens
        titles.add(LocaleController.getString(R.string.Wallet));
        actions.add(() -> presentFragment(new org.telegram.ui.Wallet.WalletActivity()));
        titles.add(LocaleController.getString(R.string.Explore));
        actions.add(() -> presentFragment(new LuxGramExploreActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramSmartReplyTitle));
        actions.add(() -> presentFragment(new LuxGramSmartReplyActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramFindByPhone));
        actions.add(() -> findByPhone(context));
        titles.add(LocaleController.getString(R.string.LuxGramCalendarTitle));
        actions.add(() -> presentFragment(new LuxGramCalendarActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramLinkExtractorTitle));
        actions.add(() -> presentFragment(new LuxGramLinkExtractorActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramFakeNotificationsTitle));
        actions.add(() -> presentFragment(new LuxGramFakeNotificationsActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramHealthTitle));
        actions.add(() -> presentFragment(new LuxGramHealthActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramTagsTitle));
        actions.add(() -> presentFragment(new LuxGramHashtagsActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramFavTitle));
        actions.add(() -> presentFragment(new LuxGramFavoritesActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramClogTitle));
        actions.add(() -> presentFragment(new LuxGramContactLogActivity()));
        titles.add(LocaleController.getString(R.string.LuxGramCleanerTitle));
        actions.add(() -> presentFragment(new LuxGramChatCleanerActivity()));
        titles.add(LocaleController.getString(R.string.Contacts));
        actions.add(() -> showContacts(context));
        // This entry is added only in debug-private builds.
        if (org.telegram.messenger.BuildVars.DEBUG_PRIVATE_VERSION) {
            titles.add(LocaleController.getString(R.string.NestedListsTest));
            actions.add(() -> presentFragment(new NestedRecyclerCoordinatorTestActivity()));
        }
        actionBar.createMenu().getItem(menu_other).openMenu(titles, actions);
    }

    /** Asks for a phone number and opens the chat of the user who has it (LuxGramPhoneLookup). */
    private void findByPhone(Context context) {
        // Phone keyboard; the raw text goes to the lookup as typed.
        EditText field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(LocaleController.getString(R.string.LuxGramFindByPhone));
        builder.setView(field);
        // The lookup answers through a callback; a null user means no match and shows a short
        // toast instead of opening a chat.
        builder.setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> LuxGramPhoneLookup.resolve(currentAccount, field.getText().toString(), user -> {
            if (user == null) {
                android.widget.Toast.makeText(context, LocaleController.getString(R.string.LuxGramPhoneNotFound), android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle args = new Bundle();
            args.putLong("user_id", user.id);
            presentFragment(new ChatActivity(args));
        }));
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(builder.create());
    }

    /** The account switcher: each logged-in account by name; the current one is marked. */
    private void showAccounts(Context context) {
        ArrayList<Integer> accounts = new ArrayList<>();
        ArrayList<CharSequence> items = new ArrayList<>();
        // Walks every account slot and keeps only activated, non-hidden ones; accounts stays
        // parallel to items so a tapped index maps back: with slots 0 and 2 active and 2 current,
        // the items are name0 and a checked name2, and tapping index 1 yields 2, equal to
        // currentAccount, so nothing happens.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (UserConfig.getInstance(a).isClientActivated() && !LuxGramHiddenAccounts.isHidden(a)) {
                accounts.add(a);
                String name = UserObject.getUserName(UserConfig.getInstance(a).getCurrentUser());
                items.add(a == currentAccount ? "\u2713 " + name : name);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(LocaleController.getString(R.string.Accounts));
        builder.setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {
            // The Integer is unboxed for the comparison; the switch itself is left to the parent
            // activity.
            if (accounts.get(which) != currentAccount) {
                parentActivity.switchToAccount(accounts.get(which));
            }
        });
        showDialog(builder.create());
    }

    /** The contacts list: the account's contacts but the private ones; a tap opens the chat. */
    private void showContacts(Context context) {
        // names is filled index by index from contacts, so a tapped index picks the contact at
        // that same position.
        ArrayList<TLRPC.TL_contact> contacts = LuxGramPrivateContacts.filterVisible(currentAccount, ContactsController.getInstance(currentAccount).contacts);
        CharSequence[] names = new CharSequence[contacts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = UserObject.getUserName(getMessagesController().getUser(contacts.get(i).user_id));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(LocaleController.getString(R.string.Contacts));
        builder.setItems(names, (dialog, which) -> {
            Bundle args = new Bundle();
            args.putLong("user_id", contacts.get(which).user_id);
            presentFragment(new ChatActivity(args));
        });
        showDialog(builder.create());
    }

    /** This list shows the vault (the hidden chats) instead of the other chats. */
    private boolean isVault() {
        // A missing Bundle counts as the main list.
        return arguments != null && arguments.getBoolean("vault");
    }

    /** Opens the vault if the code is the vault code (LuxGramVault limits the tries). */
    private boolean openVault(CharSequence code) {
        // On a match, a new instance with "vault" set is pushed and true is returned, so the
        // search field can clear the typed code.
        if (!LuxGramVault.getInstance(currentAccount).matchesRevealCode(code)) {
            return false;
        }
        Bundle args = new Bundle();
        args.putBoolean("vault", true);
        presentFragment(new DialogsActivity(args));
        return true;
    }

    /** Asks for the vault code (the vault tile's way in) and opens the vault if it matches. */
    public void askVaultCode() {
        // The field is masked as a password; its text goes to openVault unchanged.
        EditText field = new EditText(getContext());
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(LocaleController.getString(R.string.LuxGramVaultCode));
        builder.setView(field);
        // The result of openVault is ignored here; a wrong code just closes the dialog.
        builder.setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> openVault(field.getText()));
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        showDialog(builder.create());
    }

    public void setDelegate(DialogsActivityDelegate dialogsActivityDelegate) {
        delegate = dialogsActivityDelegate;
    }

    private boolean isSelectMode() {
        return arguments != null && arguments.getBoolean("onlySelect");
    }

    /**
     * Linear scan that compares dialog ids only; the topic part of a key plays no role.
     */
    private boolean isSelected(long dialogId) {
        for (MessagesStorage.TopicKey key : selected) {
            if (key.dialogId == dialogId) {
                return true;
            }
        }
        return false;
    }

    /** A tap in select mode: marks or unmarks the chat when many may be picked, else picks it at once. */
    private void selectDialog(long dialogId) {
        // Single mode drops any earlier pick, adds this one and reports it at once; multi mode
        // toggles: tapping a chosen chat removes it and returns, tapping a new one adds it and
        // waits for the done button.
        if (!arguments.getBoolean("luxgramAllowMultiSelect")) {
            selected.clear();
        } else if (isSelected(dialogId)) {
            selected.removeIf(key -> key.dialogId == dialogId);
            // Rebinding all rows updates the check mark that onBindViewHolder puts before each
            // chosen name.
            listView.getAdapter().notifyDataSetChanged();
            return;
        }
        // Stored with topic 0, since this list holds whole chats.
        selected.add(MessagesStorage.TopicKey.of(dialogId, 0));
        listView.getAdapter().notifyDataSetChanged();
        if (!arguments.getBoolean("luxgramAllowMultiSelect")) {
            didSelect();
        }
    }

    private void didSelect() {
        // Nothing is sent without a delegate or with an empty selection; the delegate gets a copy,
        // so changes it makes do not alter selected.
        if (delegate != null && !selected.isEmpty()) {
            delegate.didSelectDialogs(this, new ArrayList<>(selected), null, false, true, 0, 0, null);
        }
    }

    /**
     * Serves both display and search: your own user becomes Saved Messages, other users their user
     * name, and chats their title, or an empty string when the chat is not loaded.
     */
    public static String getDialogName(int account, long dialogId) {
        if (dialogId > 0) {
            TLRPC.User user = MessagesController.getInstance(account).getUser(dialogId);
            if (user != null && user.self) {
                return LocaleController.getString(R.string.SavedMessages);
            }
            return UserObject.getUserName(user);
        }
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        return chat != null ? chat.title : "";
    }

    /** Opens the list with this text in the search field; a hashtag runs a search of all chats' messages. */
    public void setInitialSearchString(String text) {
        initialSearchString = text;
    }

    /** Shows the chats in which a hashtag search found messages, each with the newest one found. */
    private void showFound(String query, ArrayList<MessageObject> messages) {
        // Search results arrive later; they are dropped if the view is gone or the field no longer
        // holds the same normalized query, so a stale search cannot overwrite newer rows.
        if (listView == null || !query.equals(searchField.getText().toString().trim().toLowerCase())) {
            return;
        }
        shown.clear();
        found.clear();
        for (MessageObject message : messages) {
            // Keeps only the first message met for each dialog, and only dialogs whose hidden
            // state matches this list: hidden ones in the vault, the others in the main list.
            if (!found.containsKey(message.getDialogId()) && LuxGramVault.getInstance(currentAccount).isHidden(message.getDialogId()) == isVault()) {
                found.put(message.getDialogId(), message);
                // A bare dialog object carrying just the id is enough, since the adapter and the
                // click listener read only its id.
                TLRPC.Dialog dialog = new TLRPC.TL_dialog();
                dialog.id = message.getDialogId();
                shown.add(dialog);
            }
        }
        listView.getAdapter().notifyDataSetChanged();
        // The empty label shows exactly when no row is left.
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateList() {
        if (listView == null) {
            return;
        }
        String query = searchField.getText().toString().trim().toLowerCase();
        // A hashtag needs at least one character after the sign: "#a" starts a message search
        // while "#" alone filters names; the old rows stay until showFound replaces them.
        if (query.length() > 1 && query.startsWith("#")) {
            HashtagSearchController.getInstance(currentAccount).search(query, messages -> showFound(query, messages));
            return;
        }
        // found is cleared so rows from an earlier hashtag search no longer override the last
        // messages or the click targets.
        found.clear();
        shown.clear();
        LuxGramVault vault = LuxGramVault.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> all = getMessagesController().getAllDialogs();
        // The main list takes what vault.filterDialogs returns; the vault list walks all dialogs,
        // and the next check keeps only the hidden ones.
        for (TLRPC.Dialog dialog : isVault() ? all : vault.filterDialogs(all)) {
            if (isVault() && !vault.isHidden(dialog.id)) {
                continue;
            }
            // Both the name and the query go through LuxGramSearchNorm.fold before the substring
            // test; an empty query keeps every dialog, in the order getAllDialogs gives.
            if (query.isEmpty() || LuxGramSearchNorm.fold(getDialogName(currentAccount, dialog.id)).contains(LuxGramSearchNorm.fold(query))) {
                shown.add(dialog);
            }
        }
        listView.getAdapter().notifyDataSetChanged();
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The id and args are ignored: any observed event rebuilds the whole list.
        updateList();
    }

    /** Back from another screen: the rows are bound again (their dates follow the calendar switch). */
    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            // Rebinds without refiltering, so the set of rows stays the same.
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private class DialogsAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        /**
         * Builds the row as avatar, text column and date at child indexes 0, 1 and 2, with the
         * text column holding the name and then the message; onBindViewHolder reads them by these
         * indexes, so the order must match.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout cell = new LinearLayout(context);
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            // Fixed 72dp rows; the 54dp avatar with a 27dp radius is a full circle.
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(72)));
            BackupImageView avatar = new BackupImageView(context);
            avatar.setRoundRadius(AndroidUtilities.dp(27));
            cell.addView(avatar, LayoutHelper.createLinear(54, 54));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            cell.addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 12, 0, 0, 0));
            // Pass 0 makes the bold 16dp name, pass 1 the gray 15dp message line.
            for (int i = 0; i < 2; i++) {
                TextView text = new TextView(context);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == 0 ? 16 : 15);
                text.setTextColor(Theme.getColor(i == 0 ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_windowBackgroundWhiteGrayText));
                if (i == 0) {
                    text.setTypeface(AndroidUtilities.bold());
                }
                texts.addView(text);
            }
            TextView date = new TextView(context);
            date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            date.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            cell.addView(date, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 8, 4, 0, 0));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            long dialogId = shown.get(position).id;
            LinearLayout cell = (LinearLayout) holder.itemView;
            BackupImageView avatar = (BackupImageView) cell.getChildAt(0);
            LinearLayout texts = (LinearLayout) cell.getChildAt(1);
            // The id's sign picks a user or a chat for the avatar drawable, as in the click
            // listener.
            if (dialogId > 0) {
                avatar.setForUserOrChat(null, new AvatarDrawable(getMessagesController().getUser(dialogId)));
            } else {
                avatar.setForUserOrChat(null, new AvatarDrawable(getMessagesController().getChat(-dialogId)));
            }
            ((TextView) texts.getChildAt(0)).setText((isSelected(dialogId) ? "\u2713 " : "") + getDialogName(currentAccount, dialogId));
            // A hashtag hit wins over the dialog's last message, so search rows show the found
            // text and its date; with no message, both the text and the date stay empty.
            MessageObject message = found.containsKey(dialogId) ? found.get(dialogId) : getMessagesController().dialogMessage.get(dialogId);
            ((TextView) texts.getChildAt(1)).setText(message != null ? message.messageText : "");
            ((TextView) cell.getChildAt(2)).setText(message != null ? LocaleController.formatDialogDate(message.messageOwner.date) : "");
            // An outgoing last message shows its status check (the theme's icon)
            ((TextView) texts.getChildAt(1)).setCompoundDrawablePadding(AndroidUtilities.dp(4));
            ((TextView) texts.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(message != null && message.isOut() ? Theme.dialogs_checkDrawable : null, null, null, null);
        }
    }
}
