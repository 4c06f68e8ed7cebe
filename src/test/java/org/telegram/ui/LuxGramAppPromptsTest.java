/*
 * Starts LaunchActivity on a world file that has an extra channel, then checks which prompt
 * dialogs appear as the activity is paused and resumed. start runs UpdateServer and waits until
 * dialogs are loaded. prefs opens the preference files where the prompts keep their timestamps and
 * flags. Tests move those timestamps into the past to make a prompt due again. They compare
 * ShadowDialog's latest dialog with the one seen before to tell whether a new prompt was shown.
 * UpdateServer.pings collects what the rating prompt sends.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LuxGramOccasions;
import org.telegram.server.UpdateServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The prompts LaunchActivity shows when the app comes to the front: channel promo, rating,
 * occasion greeting. In name order: the promo's "showing" flag is a per-process static.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class LuxGramAppPromptsTest {

    @BeforeClass
    public static void worldWithTheChannel() throws Exception {
        // Copies the default world file and adds channel 3900, created by user 1004 and holding
        // one message from them. It writes the result to a temp file and points the "world" system
        // property at it, once, before any test runs.
        JSONObject world = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/world.json")), StandardCharsets.UTF_8));
        world.getJSONArray("chats").put(new JSONObject().put("id", 3900).put("type", "channel").put("title", "Sample News")
                .put("username", "SampleChannel").put("creator", 1004).put("members", new JSONArray().put(1004)));
        world.getJSONArray("messages").put(new JSONObject().put("from", 1004).put("chat", 3900).put("text", "Welcome to the news"));
        File file = File.createTempFile("world", ".json");
        Files.write(file.toPath(), world.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("world", file.getPath());
    }

    static ActivityController<LaunchActivity> start() throws Exception {
        // UpdateServer is started before the activity is built, with null and an empty byte array.
        UpdateServer.start(null, new byte[0]);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Waits until the last fragment's controller reports dialogs loaded, so the start-up
        // prompts have been handled before the tests look at dialogs.
        Ui.waitFor(() -> LaunchActivity.getLastFragment().getMessagesController().dialogsLoaded);
        return controller;
    }

    static android.content.SharedPreferences prefs(String name) {
        return ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void channelPromoJoinsAndAsksAgainAfterItsPauseWhenClosedWithBack() throws Exception {
        ActivityController<LaunchActivity> app = start();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertNotNull(Ui.find(promo.getWindow().getDecorView(), "Join our channel"));
        // Back goes in as a down and then an up event, the pair a dialog needs before it cancels
        // on back.
        promo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        promo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Ui.settle();
        assertTrue(!promo.isShowing());
        // Resuming right away brings up nothing new: the latest dialog is still the closed promo.
        app.pause().resume();
        assertSame(promo, ShadowDialog.getLatestDialog());

        // Three days later
        prefs("luxgram_promo").edit().putLong("last_asked", System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 1000).commit();
        // last_asked was moved back three days plus one second (259,201,000 ms), so this resume
        // should show a fresh promo dialog.
        app.pause().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != promo && again.isShowing());
        // Joining shows a toast, puts the channel on the dialogs screen and stores "joined" as
        // true.
        Ui.tapButton("Join");
        Ui.waitFor(() -> "You joined the channel".equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Sample News") != null);
        assertTrue(prefs("luxgram_promo").getBoolean("joined", false));
    }

    @Test
    public void ratePromptAfterThreeOpensAndTwoDaysSendsTheStarsOnceOrNever() throws Exception {
        ActivityController<LaunchActivity> app = start();
        Dialog first = ShadowDialog.getLatestDialog();
        // The first resume after start shows no rate prompt, because the dialog seen at start is
        // still the latest.
        app.pause().resume();
        assertSame(first, ShadowDialog.getLatestDialog());

        // Moves "first" back two days plus one second (172,801,000 ms), which makes the rate
        // prompt due on the next resume.
        prefs("luxgram_rate").edit().putLong("first", System.currentTimeMillis() - 2L * 24 * 3600 * 1000 - 1000).commit();
        app.pause().resume();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(Ui.find(rate.getWindow().getDecorView(), "Rate LuxGram"));
        // "Never" keeps the prompt from showing on the next resume, and nothing is sent to the
        // server.
        Ui.tapButton("Never");
        app.pause().resume();
        assertSame(rate, ShadowDialog.getLatestDialog());
        assertTrue(UpdateServer.pings.isEmpty());

        // Clearing "never" and setting "last" 31 days back (2,678,400,000 ms) makes the prompt due
        // again.
        prefs("luxgram_rate").edit().putBoolean("never", false).putLong("last", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
        app.pause().resume();
        rate = ShadowDialog.getLatestDialog();
        java.util.ArrayList<android.view.View> stars = new java.util.ArrayList<>();
        rate.getWindow().getDecorView().findViewsWithText(stars, "\u2605", android.view.View.FIND_VIEWS_WITH_TEXT);
        stars.get(3).performClick();
        Ui.first(rate.getWindow().getDecorView(), EditText.class).setText("Lovely colours");
        Ui.tapButton("Send");
        Ui.waitFor(() -> UpdateServer.pings.size() == 1);
        // The ping is a JSON object carrying type, stars and the typed comment.
        JSONObject ping = new JSONObject(UpdateServer.pings.get(0));
        assertEquals("rating", ping.getString("type"));
        assertEquals(4, ping.getInt("stars"));
        assertEquals("Lovely colours", ping.getString("comment"));
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void occasionGreetingOncePerDay() throws Exception {
        // The expected occasion is read before start, so the check matches what the app decides
        // for today.
        String occasion = LuxGramOccasions.todayOccasion();
        ActivityController<LaunchActivity> app = start();
        Dialog latest = ShadowDialog.getLatestDialog();
        boolean greeted = Ui.find(latest.getWindow().getDecorView(), "\u0627\u0645\u0631\u0648\u0632") != null;
        // A greeting must show exactly when todayOccasion is non-null, and must be missing
        // otherwise.
        assertEquals(occasion != null, greeted);
        // A second resume on the same day must not show the greeting again.
        app.pause().resume();
        assertSame(latest, ShadowDialog.getLatestDialog());
    }
}
