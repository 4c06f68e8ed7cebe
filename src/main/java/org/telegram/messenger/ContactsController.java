/*
 * The account's contacts, loaded from the server.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * Keeps one contact list per account slot, filled by a single server request in loadContacts. On
 * the main thread, the reply's users are first stored in the messages controller, then the list is
 * replaced, contactsLoaded is set and contactsDidLoad is posted. Listeners therefore find both the
 * users and the contacts in place.
 */
public class ContactsController extends BaseController {

    private static final ContactsController[] Instance = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    public boolean contactsLoaded;
    public ArrayList<TLRPC.TL_contact> contacts = new ArrayList<>();

    public static synchronized ContactsController getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new ContactsController(num);
        }
        return Instance[num];
    }

    private ContactsController(int num) {
        super(num);
    }

    public static String formatName(String firstName, String lastName) {
        String first = firstName != null ? firstName.trim() : "";
        String last = lastName != null ? lastName.trim() : "";
        // The space is added only when both trimmed parts are non-empty. ("Ann", null) gives
        // "Ann", and (" Ann ", "Lee") gives "Ann Lee".
        return first.length() != 0 && last.length() != 0 ? first + " " + last : first + last;
    }

    public void loadContacts() {
        getConnectionsManager().sendRequest(new TLRPC.TL_contacts_getContacts(), (response, error) -> {
            // Any other reply, including an error, is dropped silently, and the old list and flag
            // stay as they were.
            if (!(response instanceof TLRPC.TL_contacts_contacts)) {
                return;
            }
            TLRPC.TL_contacts_contacts res = (TLRPC.TL_contacts_contacts) response;
            AndroidUtilities.runOnUIThread(() -> {
                getMessagesController().putUsers(res.users, false);
                contacts = res.contacts;
                contactsLoaded = true;
                getNotificationCenter().postNotificationName(NotificationCenter.contactsDidLoad);
            });
        });
    }

    public boolean isContact(long userId) {
        // A linear scan over the list. Before loadContacts succeeds, the list is empty, so this
        // returns false.
        for (TLRPC.TL_contact contact : contacts) {
            if (contact.user_id == userId) {
                return true;
            }
        }
        return false;
    }
}
