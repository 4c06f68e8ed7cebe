/*
 * Drives the settings screen's update check against UpdateServer, which is restarted with a new
 * manifest and payload before each step, so every click sees a fresh server state. The helper
 * check clicks the settings row and, when given text, waits until that text is the latest toast.
 * Passing null lets the caller wait for a dialog instead. The second test turns on automatic
 * checks so that resuming the activity runs the check, and it toggles the setting back afterwards.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.server.UpdateServer;

/** "Check for updates" on the settings screen against the update host's manifest. */
@RunWith(RobolectricTestRunner.class)
public class LuxGramUpdaterTest {

    /**
     * Assumes the settings screen is on top. With null it only clicks, because a newer build is
     * answered with a dialog rather than a toast.
     */
    static void check(String expectedToast) {
        Ui.find(Ui.screen(), "Check for updates").performClick();
        if (expectedToast != null) {
            Ui.waitFor(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void newerBuildIsOfferedAndDownloadedOlderOrMissingManifestIsTold() throws Exception {
        // Started with no manifest, the server gives the check nothing to read, and the test
        // expects the failure toast.
        UpdateServer.start(null, new byte[0]);
        Ui.launch();
        Ui.openMenu("Settings");
        check("Could not check for updates");

        JSONObject manifest = new JSONObject().put("version", "1.0").put("code", 1).put("url", "https://updates.example/downloads/LuxGram-1.0.apk");
        UpdateServer.start(manifest.toString(), new byte[0]);
        // With code 1 the test expects the build to be judged not newer, so the up-to-date toast
        // is shown.
        check("You have the latest version");

        // The same JSONObject is modified in place, so version, code and url are overwritten and
        // notes is added. The body served this time is not empty.
        UpdateServer.start(manifest.put("version", "2.0").put("code", 2).put("notes", "Rose gold chats").put("url", "https://updates.example/downloads/LuxGram-2.0.apk").toString(), new byte[]{1, 2, 3});
        // The dialog shown before the click is remembered, so the wait below detects a new dialog
        // rather than an earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        check(null);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(Ui.find(offer.getWindow().getDecorView(), "v2.0"));
        assertNotNull(Ui.find(offer.getWindow().getDecorView(), "Rose gold chats"));
        Ui.tapButton("Download");
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // The download is confirmed by the single ping the server records, whose JSON type field
        // must be download.
        Ui.waitFor(() -> UpdateServer.pings.size() == 1);
        assertEquals("download", new JSONObject(UpdateServer.pings.get(0)).getString("type"));
    }

    @Test
    public void withAutomaticChecksOnResumingOffersANewerBuildOncePerInterval() throws Exception {
        UpdateServer.start(new JSONObject().put("version", "3.0").put("code", 3).put("url", "https://updates.example/downloads/LuxGram-3.0.apk").toString(), new byte[]{1});
        LaunchActivity activity = Ui.launch();
        Dialog before = ShadowDialog.getLatestDialog();
        Ui.openMenu("Settings");
        // Clicking the row turns automatic checks on. The finally block toggles it back so later
        // tests start with the setting off.
        Ui.find(Ui.screen(), "Automatic update checks").performClick();
        try {
            activity.onPause();
            activity.onResume();
            Ui.waitFor(() -> ShadowDialog.getLatestDialog() != before);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertNotNull(Ui.find(offer.getWindow().getDecorView(), "v3.0"));
            offer.dismiss();
            // A second pause and resume right after dismissing must not offer again within the
            // interval, so the latest dialog is still the dismissed one.
            activity.onPause();
            activity.onResume();
            Ui.settle();
            assertEquals(offer, ShadowDialog.getLatestDialog());
        } finally {
            org.telegram.messenger.SharedConfig.toggleLuxGramInAppUpdates();
        }
    }
}
