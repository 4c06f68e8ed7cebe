/*
 * Exercises WidgetConformanceActivity, which only runs when BuildVars.DEBUG_PRIVATE_VERSION is
 * set. It reads manifest.json from the app's external conformance directory, runs each listed
 * widget file's actions and checks, shows a summary and writes report.json. Tests must call
 * write() to put the manifest and widget files in place before the activity reads them. The
 * profile test checks that a bot profile only plays the manifest entry for its own file. The debug
 * flag is static, so reset() clears it after every test.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.telegram.messenger.BuildVars;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetConformanceTest {

    /**
     * A widget 120 high with targets ok and no, given as four numbers each; step c1 expects a tap
     * on ok, and step c2 formats 1234.5 as a number and expects 1,234.5.
     */
    private static final String TAP_OK = "{\"height\":120,\"targets\":{\"ok\":[10,10,100,40],\"no\":[120,10,100,40]},\"steps\":["
        + "{\"id\":\"c1\",\"name\":\"tap ok\",\"on\":\"tap ok\"},"
        + "{\"id\":\"c2\",\"name\":\"number\",\"intl\":{\"kind\":\"number\",\"value\":1234.5},\"want\":\"1,234.5\"}]}";

    @After
    public void reset() {
        // Two tests set this static flag, and restoring it keeps closesAtOnceOutsideDebugBuilds
        // valid whatever ran before.
        BuildVars.DEBUG_PRIVATE_VERSION = false;
    }

    @Test
    public void closesAtOnceOutsideDebugBuilds() {
        // With the debug flag off, the activity finishes during setup even though an extra is
        // given.
        assertTrue(Robolectric.buildActivity(WidgetConformanceActivity.class, new Intent().putExtra("width", 360)).setup().get().isFinishing());
    }

    @Test
    public void runsTheManifestAndReportsEachVerdict() throws Exception {
        BuildVars.DEBUG_PRIVATE_VERSION = true;
        org.robolectric.android.controller.ActivityController<WidgetConformanceActivity> controller =
            Robolectric.buildActivity(WidgetConformanceActivity.class, new Intent()).setup();
        WidgetConformanceActivity activity = controller.get();
        // No manifest exists yet, so the first run ends with a FileNotFoundException shown on
        // screen.
        Ui.waitFor(() -> Ui.find(activity.getWindow().getDecorView(), "error \u00b7 java.io.FileNotFoundException") != null);
        // The manifest lists three tests: tap-ok taps ok and also checks that the host height is
        // between 100 and 140, tap-wrong taps no where c1 expects ok, and manual is in the manual
        // set.
        File dir = write("{\"tests\":["
            + "{\"id\":\"tap-ok\",\"set\":\"auto\",\"file\":\"tap.json\",\"actions\":[{\"tap\":\"ok\",\"ids\":[\"c1\"]}],"
            + "\"host\":[{\"id\":\"h1\",\"name\":\"height\",\"height\":{\"min\":100,\"max\":140}}]},"
            + "{\"id\":\"tap-wrong\",\"set\":\"auto\",\"file\":\"tap.json\",\"actions\":[{\"tap\":\"no\",\"ids\":[\"c1\"]}]},"
            + "{\"id\":\"manual\",\"set\":\"manual\",\"file\":\"tap.json\"}]}");
        // Waits for the first run's WidgetConformance thread to end before another run starts.
        Ui.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("WidgetConformance")));
        // A new intent makes the activity run again, now with the files in place.
        controller.newIntent(new Intent());
        Ui.waitFor(() -> Ui.find(activity.getWindow().getDecorView(), " passed \u00b7 ") != null);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(dir, "report.json").toPath()), StandardCharsets.UTF_8));
        // One passed and one failed out of three, so the manual test counts as neither.
        assertEquals(1, report.getInt("passed"));
        assertEquals(1, report.getInt("failed"));
        // tap-ok passes two checks; tap-wrong passes one and fails c1, whose message names the tap
        // it actually got.
        assertEquals("done · pass 2", report.getJSONArray("results").getJSONObject(0).getString("summary"));
        assertEquals("done · pass 1 · fail 1\n    fail · tap ok · got tap no",
            report.getJSONArray("results").getJSONObject(1).getString("summary"));
    }

    @Test
    public void aProfileWidgetPlaysOnlyItsOwnTaps() throws Exception {
        BuildVars.DEBUG_PRIVATE_VERSION = true;
        // A single manual test bound to the profile surface for tap.json.
        write("{\"tests\":[{\"id\":\"tap-ok\",\"set\":\"manual\",\"surface\":\"profile\",\"file\":\"tap.json\",\"actions\":[{\"tap\":\"ok\"}]}]}");
        Ui.launch();
        TLRPC.TL_user bot = new TLRPC.TL_user();
        bot.id = 1005;
        bot.first_name = "Helper";
        bot.bot = true;
        // Adds bot 1005 locally so the profile request can find it.
        LaunchActivity.getLastFragment().getMessagesController().putUser(bot, false);
        openProfile("tap.json");
        // openProfile has already asserted that the activity finishes at once, so the run's result
        // is seen only in the log.
        waitForLog("profile tap-ok · done · pass 2");
        openProfile("other.json");
        // other.json has no manifest entry; 60 steps of 50 ms give it three seconds of clock to
        // run anyway.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The bot profile screen stays open but logs no finished run for other.json.
        assertTrue(LaunchActivity.getLastFragment() instanceof BotProfileWidgetActivity);
        assertFalse(ShadowLog.getLogsForTag("WidgetConformance").stream().anyMatch(l -> l.msg.startsWith("profile other.json · done")));
        // Without the bot extra, the request still finishes at once and logs that no bot was
        // found.
        assertTrue(Robolectric.buildActivity(WidgetConformanceActivity.class, new Intent().putExtra("profile", "tap.json")).setup().get().isFinishing());
        assertTrue(ShadowLog.getLogsForTag("WidgetConformance").stream().anyMatch(l -> l.msg.startsWith("profile tap.json: no bot")));
    }

    private static File write(String manifest) throws Exception {
        // This is the directory the activity reads, and report.json is written there too, so the
        // caller gets the directory back.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "conformance");
        dir.mkdirs();
        Files.write(new File(dir, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "tap.json").toPath(), TAP_OK.getBytes(StandardCharsets.UTF_8));
        // other.json repeats tap.json's content, so only its name differs from the manifest's
        // entry.
        Files.write(new File(dir, "other.json").toPath(), TAP_OK.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private static void openProfile(String file) {
        assertTrue(Robolectric.buildActivity(WidgetConformanceActivity.class,
            new Intent().putExtra("profile", file).putExtra("bot", 1005L)).setup().get().isFinishing());
        // Advances the main clock 300 ms so delayed work posted during the request runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void waitForLog(String text) {
        Ui.waitFor(() -> {
            // idleFor moves the paused main clock forward on each poll so delayed posts run, while
            // waitFor's own idle runs only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return ShadowLog.getLogsForTag("WidgetConformance").stream().anyMatch(l -> l.msg.startsWith(text));
        });
    }
}
