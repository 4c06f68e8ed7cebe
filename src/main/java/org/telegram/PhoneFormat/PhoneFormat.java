/*
 * Phone number text helpers.
 */
package org.telegram.PhoneFormat;

public class PhoneFormat {

    /** The digits of str, and a '+' where one stands when includePlus is set. */
    public static String stripExceptNumbers(String str, boolean includePlus) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; str != null && i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9' || includePlus && c == '+') {
                res.append(c);
            }
        }
        return res.toString();
    }
}
