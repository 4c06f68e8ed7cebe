/*
 * Resolves a phone number to a Telegram user by importing it as a temporary contact with
 * contacts.importContacts. The first returned user that is not the account itself is cached in
 * MessagesController and passed to the callback on the UI thread. If that user was not already a
 * contact, a contacts.deleteContacts request removes the temporary import again.
 */
package org.telegram.messenger;

import org.telegram.PhoneFormat.PhoneFormat;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class LuxGramPhoneLookup {

    public interface Callback {
        void onResolved(TLRPC.User user);
    }

    public static void resolve(int account, String phoneNumber, Callback callback) {
        // With a null number or callback, nothing is done and the callback is never called.
        if (phoneNumber == null || callback == null) {
            return;
        }
        String phone = PhoneFormat.stripExceptNumbers(phoneNumber, true);
        // A number with fewer than six characters left after stripping is rejected at once: the
        // callback gets null synchronously on the caller's thread.
        if (phone.length() < 6) {
            callback.onResolved(null);
            return;
        }
        TLRPC.TL_contacts_importContacts req = new TLRPC.TL_contacts_importContacts();
        TLRPC.TL_inputPhoneContact contact = new TLRPC.TL_inputPhoneContact();
        contact.client_id = 0;
        contact.phone = phone;
        // The number doubles as the contact's first name.
        contact.first_name = phone;
        contact.last_name = "";
        req.contacts.add(contact);
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            TLRPC.User found = null;
            if (response instanceof TLRPC.TL_contacts_importedContacts) {
                TLRPC.TL_contacts_importedContacts imported = (TLRPC.TL_contacts_importedContacts) response;
                for (int i = 0, size = imported.users.size(); i < size; i++) {
                    TLRPC.User user = imported.users.get(i);
                    // Skips empty entries and the account's own user; only the first match is
                    // kept.
                    if (user != null && user.id != 0 && !user.self) {
                        found = user;
                        // Caching the user lets later lookups by id find it without another
                        // request.
                        MessagesController.getInstance(account).putUser(user, false);
                        break;
                    }
                }
                if (found != null && !ContactsController.getInstance(account).isContact(found.id)) {
                    // remove the temporarily imported user from the phone book
                    // again so it does not stay in the contact list (one who was a contact before stays)
                    TLRPC.TL_contacts_deleteContacts delete = new TLRPC.TL_contacts_deleteContacts();
                    TLRPC.TL_inputUser inputUser = new TLRPC.TL_inputUser();
                    inputUser.user_id = found.id;
                    inputUser.access_hash = found.access_hash;
                    delete.id.add(inputUser);
                    // Fire-and-forget: the result is ignored, and a failed delete leaves the
                    // imported contact in place.
                    ConnectionsManager.getInstance(account).sendRequest(delete, (res, err) -> { }, ConnectionsManager.RequestFlagFailOnServerErrors);
                }
            }
            // Receives null on a network error, on an unexpected response type, or when no other
            // user owns the number.
            callback.onResolved(found);
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }
}
