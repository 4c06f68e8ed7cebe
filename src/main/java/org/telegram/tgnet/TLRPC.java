/*
 * The protocol's types: each nested class is one constructor, with the fields the app reads.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {

    public static abstract class JSONValue extends TLObject {
    }

    public static class TL_jsonBool extends JSONValue {
        public boolean value;
    }

    public static class TL_jsonNumber extends JSONValue {
        public double value;
    }

    public static class TL_jsonString extends JSONValue {
        public String value;
    }

    public static class TL_jsonArray extends JSONValue {
        public ArrayList<JSONValue> value = new ArrayList<>();
    }

    public static class TL_jsonObject extends JSONValue {
        public ArrayList<TL_jsonObjectValue> value = new ArrayList<>();
    }

    public static class TL_jsonObjectValue extends TLObject {
        public String key;
        public JSONValue value;
    }
}
