/*
 * The app's Application: keeps the context for the static helpers and runs the start-up work.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * Stores the application context in a static field during onCreate, so that static helpers across
 * the app can reach resources and system services, and then runs the one-time start-up sequence.
 * Every static helper here dereferences that context, so none may run before onCreate has set it.
 * Start-up first visits each account slot to load its current user and then calls the app-wide
 * hooks in a fixed order.
 */
public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    private static volatile boolean applicationInited;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before postInitApplication, because the start-up work reaches the context
        // through this field.
        applicationContext = getApplicationContext();
        postInitApplication();
    }

    public static String getApplicationId() {
        return applicationContext.getPackageName();
    }

    /** Whether the device has a network connection. */
    public static boolean isNetworkOnline() {
        android.net.NetworkInfo info = ((android.net.ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWiFi() {
        android.net.NetworkInfo info = ((android.net.ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** The auto-download network kind: 1 Wi-Fi, 2 roaming, 0 mobile. */
    public static int getAutodownloadNetworkType() {
        android.net.NetworkInfo info = ((android.net.ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Wi-Fi is checked before roaming, so a roaming Wi-Fi link still gives 1. No active
        // network gives 0, the same as mobile, and whether the link is connected is not checked.
        return info == null ? 0 : info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? 1 : info.isRoaming() ? 2 : 0;
    }

    public static File getFilesDirFixed() {
        File path = applicationContext.getFilesDir();
        // Called so that callers always get a directory that exists. If the directory already
        // exists, the call changes nothing.
        path.mkdirs();
        return path;
    }

    /** Runs once, after the Application exists: the start-up work of the app's parts. */
    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }
        // Set before the work, so a call made again while start-up is running returns at once
        // instead of repeating it.
        applicationInited = true;
        // Visits every slot from 0 to MAX_ACCOUNT_COUNT-1, so each account's messages controller
        // is created here.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            MessagesController.getInstance(a).loadCurrentUser();
        }
        // App start hooks
        org.telegram.utils.wallpaper.WallpaperFiles.deleteLegacyFiles();
        LuxGramThemeInstaller.onAppReady();
        org.telegram.ui.ActionBar.Theme.createCommonMessageResources();
        LuxGramStatusIcons.applyTheme();
        LuxGramOnlineGuard.onAppReady();
        LuxGramAutoForward.onAppReady();
        SharedConfig.loadProxyList();
        LuxGramAutoProxy.startWatchdog();
        LuxGramAutoProxy.registerVpnWatcher();
        LuxGramContactHistory.onAppReady();
    }
}
