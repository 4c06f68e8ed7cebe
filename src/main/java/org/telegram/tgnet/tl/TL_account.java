/*
 * The server's account.* requests used here: a wallpaper by its slug.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLRPC;

public class TL_account {

    public static class getWallPaper extends TLMethod<TLRPC.WallPaper> {
        public TLRPC.InputWallPaper wallpaper;
    }

    /** The account's cloud password settings: has_password, and the salt and id a check is made with. */
    public static class Password extends org.telegram.tgnet.TLObject {
        public boolean has_password;
        public String hint;
        public byte[] current_salt;
        public long srp_id;
    }

    public static class getPassword extends TLMethod<Password> {
    }

    /** Checks the password (the settings come back only for the right one). */
    public static class getPasswordSettings extends TLMethod<org.telegram.tgnet.TLObject> {
        public TLRPC.InputCheckPasswordSRP password;
    }
}
