/*
 * Offers five ready-made chat folders (unread, private chats, groups, channels, bots) through a
 * list dialog and creates the chosen one on the server. showChooser builds the dialog from the
 * localized names and passes the tapped row index to apply. apply reads three parallel arrays
 * indexed by the PRESET_ constants: flags, name resource and color. It refuses a preset whose
 * localized title already matches an existing folder name, picks the first free folder id, and
 * saves through FilterCreateActivity, posting dialogFiltersUpdated once the save callback runs.
 */
package org.telegram.messenger;

import android.widget.Toast;

import java.util.ArrayList;

import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.FilterCreateActivity;

public final class LuxGramFolderPresets {

    private LuxGramFolderPresets() {
    }

    /**
     * Preset indexes double as positions in the presetFlags, presetNames and presetColors arrays
     * and as the dialog row index, so all four must stay in the same order with COUNT entries.
     */
    public static final int PRESET_UNREAD = 0;
    public static final int PRESET_PV = 1;
    public static final int PRESET_GROUPS = 2;
    public static final int PRESET_CHANNELS = 3;
    public static final int PRESET_BOTS = 4;
    public static final int COUNT = 5;

    /**
     * The unread preset includes every chat type and then excludes read and muted chats; each
     * other preset includes one category, with PV combining contacts and non-contacts.
     */
    private static int[] presetFlags() {
        return new int[] {
                MessagesController.DIALOG_FILTER_FLAG_CONTACTS | MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS
                        | MessagesController.DIALOG_FILTER_FLAG_GROUPS | MessagesController.DIALOG_FILTER_FLAG_CHANNELS
                        | MessagesController.DIALOG_FILTER_FLAG_BOTS
                        | MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_READ | MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_MUTED,
                MessagesController.DIALOG_FILTER_FLAG_CONTACTS | MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS,
                MessagesController.DIALOG_FILTER_FLAG_GROUPS,
                MessagesController.DIALOG_FILTER_FLAG_CHANNELS,
                MessagesController.DIALOG_FILTER_FLAG_BOTS
        };
    }

    private static int[] presetNames() {
        return new int[] {
                R.string.LuxGramFolderUnread,
                R.string.LuxGramFolderPV,
                R.string.LuxGramFolderGroups,
                R.string.LuxGramFolderChannels,
                R.string.LuxGramFolderBots
        };
    }

    /**
     * Values pass through % 7 in apply, so each must lie within 0..6 to keep its intended color.
     */
    private static int[] presetColors() {
        return new int[] { 5, 4, 2, 1, 0 };
    }

    /**
     * Returns without showing anything when the fragment has no parent activity; any failure while
     * building the dialog is only logged.
     */
    public static void showChooser(BaseFragment fragment) {
        try {
            if (fragment == null || fragment.getParentActivity() == null) {
                return;
            }
            int[] names = presetNames();
            CharSequence[] items = new CharSequence[COUNT];
            for (int i = 0; i < COUNT; i++) {
                items[i] = LocaleController.getString(names[i]);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity());
            builder.setTitle(LocaleController.getString(R.string.LuxGramFolderPresets));
            // `which` is the tapped row index, which equals the preset constant because items were
            // filled in index order.
            builder.setItems(items, (dialog, which) -> apply(fragment, which));
            builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
            builder.show();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public static void apply(BaseFragment fragment, int preset) {
        try {
            // Rejects out-of-range indexes, since they would run past the end of the preset
            // arrays.
            if (fragment == null || preset < 0 || preset >= COUNT) {
                return;
            }
            MessagesController controller = fragment.getMessagesController();
            int[] flags = presetFlags();
            int[] names = presetNames();
            int[] colors = presetColors();
            String title = LocaleController.getString(names[preset]);
            // Duplicate detection compares only against the current-locale title, so a folder
            // created under another language or renamed by the user is not treated as a duplicate.
            for (int i = 0; i < controller.dialogFilters.size(); i++) {
                if (title.equals(controller.dialogFilters.get(i).name)) {
                    toast(fragment, LocaleController.getString(R.string.LuxGramFolderAlready));
                    return;
                }
            }
            MessagesController.DialogFilter filter = new MessagesController.DialogFilter();
            // Ids are probed upward from 2 until dialogFiltersById has no entry; for example,
            // existing ids 2 and 3 give 4.
            filter.id = 2;
            while (controller.dialogFiltersById.get(filter.id) != null) {
                filter.id++;
            }
            filter.name = title;
            filter.color = colors[preset] % 7;
            filter.flags = flags[preset];
            // -1 marks the unread count as not yet computed.
            filter.pendingUnreadCount = -1;
            // No explicitly included, excluded or always-shown chats, so the folder is defined by
            // its flags alone.
            ArrayList emptyPeers = new ArrayList<>();
            ArrayList emptyExclude = new ArrayList<>();
            ArrayList emptyNever = new ArrayList<>();
            LongSparseIntArray emptyAlways = new LongSparseIntArray();
            FilterCreateActivity.saveFilterToServer(filter, filter.flags, filter.name,
                    emptyPeers, false, filter.color, emptyExclude, emptyNever, emptyAlways,
                    true, false, false, true, false, fragment, () -> {
                        try {
                            // Posted from the save callback so folder lists refresh only after the
                            // server save has finished.
                            fragment.getNotificationCenter().postNotificationName(NotificationCenter.dialogFiltersUpdated);
                            toast(fragment, LocaleController.getString(R.string.LuxGramFolderCreated));
                        } catch (Throwable e) {
                            FileLog.e(e);
                        }
                    });
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Failures, such as a null activity, are swallowed so a toast can never abort the caller.
     */
    private static void toast(BaseFragment fragment, String text) {
        try {
            Toast.makeText(fragment.getParentActivity(), text, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {
        }
    }
}
