/*
 * Names of users as the app shows them.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserObject {

    /**
     * Uses the formatted first and last name; only when that is empty and a phone is known does it
     * give "+" and the phone, e.g. phone "123" gives "+123", and otherwise the possibly empty
     * name.
     */
    public static String getUserName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String name = ContactsController.formatName(user.first_name, user.last_name);
        return name.length() != 0 || user.phone == null || user.phone.length() == 0 ? name : "+" + user.phone;
    }

    /**
     * Falls back from first name to last name, then to getUserName, so it returns "" only when
     * getUserName does.
     */
    public static String getFirstName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String name = user.first_name;
        if (name == null || name.length() == 0) {
            name = user.last_name;
        }
        return name == null || name.length() == 0 ? getUserName(user) : name;
    }
}
