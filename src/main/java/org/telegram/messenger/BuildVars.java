/*
 * Build-time switches of the app.
 */
package org.telegram.messenger;

public class BuildVars {
    public static boolean DEBUG_PRIVATE_VERSION = false;
    public static boolean LOGS_ENABLED = false;
}
