/*
 * Picks people from the account's contacts: a list of check boxes under a title, at most maxCount
 * ticked at once; the button hands the ticked users on.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

public class GiftRecipientSheet {

    /** Opens the picker over the fragment; {@code selected} (may be null) starts ticked. */
    public static void openMultiSelect(BaseFragment fragment, String title, ArrayList<TLRPC.User> selected, String buttonText, int maxCount,
                                       Utilities.Callback<ArrayList<TLRPC.User>> whenSelected) {
        Context context = fragment.getParentActivity();
        // Holds the ticked users in ticking order. The check listeners and the button handler all
        // share it, and it starts with those users from selected who have a row.
        ArrayList<TLRPC.User> chosen = new ArrayList<>();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Rows follow the account's contact order. A contact whose user MessagesController doesn't
        // hold, or who is a bot, gets no row.
        for (TLRPC.TL_contact contact : ContactsController.getInstance(fragment.getCurrentAccount()).contacts) {
            TLRPC.User user = fragment.getMessagesController().getUser(contact.user_id);
            if (user == null || user.bot) {
                continue;
            }
            CheckBox box = new CheckBox(context);
            box.setText(UserObject.getUserName(user));
            // The box is ticked before its listener is set, so this first tick doesn't reach the
            // listener and add the user a second time. chosen.add runs only when selected contains
            // the user, and its true result ticks the box.
            box.setChecked(selected != null && selected.contains(user) && chosen.add(user));
            box.setOnCheckedChangeListener((view, checked) -> {
                if (!checked) {
                    chosen.remove(user);
                } else if (chosen.size() < maxCount) {
                    chosen.add(user);
                } else {
                    // The limit is reached: with maxCount 3 and three users chosen, a fourth tick
                    // is undone here. This setChecked runs the listener again with checked false,
                    // and that call removes the user, who was never added.
                    view.setChecked(false);
                }
            });
            list.addView(box);
        }
        // The ScrollView lets a long contact list scroll inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(scroll);
        // The callback gets a copy of chosen, so later ticks don't change the list it was handed.
        builder.setPositiveButton(buttonText, (dialog, which) -> whenSelected.run(new ArrayList<>(chosen)));
        // Cancel has no handler, so whenSelected is not called.
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        fragment.showDialog(builder.create());
    }
}
