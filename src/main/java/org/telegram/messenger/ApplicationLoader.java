/*
 * The app's Application: keeps the context for the static helpers and runs the start-up work.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    private static volatile boolean applicationInited;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        postInitApplication();
    }

    public static String getApplicationId() {
        return applicationContext.getPackageName();
    }

    public static File getFilesDirFixed() {
        File path = applicationContext.getFilesDir();
        path.mkdirs();
        return path;
    }

    /** Runs once, after the Application exists: the start-up work of the app's parts. */
    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }
        applicationInited = true;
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
