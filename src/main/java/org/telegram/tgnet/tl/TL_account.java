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
}
