/*
 * A bare list answer of the protocol (for example the users of users.getUsers).
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class Vector extends TLObject {
    public ArrayList<Object> objects = new ArrayList<>();

    /** A list answer of strings. */
    public static class Strings extends TLObject {
        public java.util.List<String> values = new ArrayList<>();
    }
}
