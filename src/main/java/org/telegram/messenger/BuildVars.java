/*
 * Build-time switches of the app.
 */
package org.telegram.messenger;

public class BuildVars {
    public static boolean DEBUG_PRIVATE_VERSION = false;
    public static boolean LOGS_ENABLED = false;
    /** The app's version name (versionName in the manifest). */
    public static String BUILD_VERSION_STRING = "1.0";

    /**
     * Whether the app signs in with an API id and hash pair that is publicly known to be leaked.
     * This app holds no such pair at all (its server stand-in needs none), so it never does.
     */
    public static boolean isLeakedCredentialPair() {
        return false;
    }
}
