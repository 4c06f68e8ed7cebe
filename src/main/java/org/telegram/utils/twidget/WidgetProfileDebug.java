/*
 * Arms one debug conformance test as the profile widget of one bot and reports how it runs. set
 * reads the test file and the manifest, builds a widget with a deflated payload, and stores it
 * with the test id, the bot id and the taps in static fields. override hands that widget out only
 * for the matching bot. watch hooks the preview's session: on an "awaiting" report it plays the
 * manifest taps once, and on a "done" report it logs one summary line. All state is process-wide,
 * so a later successful set replaces the earlier arming.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.tgnet.tl.TL_bots;

/**
 * Debug override for the conformance widget shown in a bot's profile.
 *
 * <p>{@link #set} loads a test file from the app's external
 * {@code conformance} directory (described by {@code manifest.json}) and arms
 * it as the profile widget of the given bot. {@link #override(long)} serves
 * the armed widget for that bot, and {@link #watch(WidgetSandboxMessage)}
 * attaches a conformance listener to the preview's session that plays the
 * test's taps and logs the done report via {@link Log} (logcat tag
 * {@code WidgetConformance}).
 */
public final class WidgetProfileDebug {

    private static final String TAG = "WidgetConformance";

    /**
     * Shared by set, override, watch and the listener callbacks, which may run on other threads
     * than set.
     */
    private static volatile String testId;
    private static volatile long botId;
    private static volatile TL_bots.TL_botProfileWidget widget;
    private static volatile JSONArray actions;
    /**
     * The last session taps were played into and the last session a listener was attached to; each
     * keeps its step from repeating for one session.
     */
    private static WidgetSandboxSession tapped;
    private static WidgetSandboxSession watched;

    private WidgetProfileDebug() {}

    /** Arm {@code file}'s test as {@code bot}'s profile widget. */
    public static boolean set(Context context, String file, long bot) {
        // Outside private debug builds this returns without touching any state, so override and
        // watch stay inert.
        if (!BuildVars.DEBUG_PRIVATE_VERSION) return false;
        // A bot id of 0 is refused because override treats 0 as no bot.
        if (bot == 0) {
            Log.e(TAG, "profile " + file + ": no bot (--el bot <id> or --es botUsername <name> of a bot the account knows)");
            return false;
        }
        try {
            File dir = new File(context.getExternalFilesDir(null), "conformance");
            String bytecode = WidgetConformanceRunner.read(new File(dir, file));
            String manifest = WidgetConformanceRunner.read(new File(dir, "manifest.json"));
            // These defaults hold when no manifest entry lists the file, or when the entry has no
            // message kind.
            String id = file, stage = "profile-prestart";
            JSONArray taps = null;
            JSONArray tests = new JSONObject(manifest).getJSONArray("tests");
            // No break: if several entries list the same file, the last one's id, actions and
            // stage win.
            for (int i = 0; i < tests.length(); i++) {
                JSONObject test = tests.getJSONObject(i);
                if (file.equals(test.optString("file"))) {
                    id = test.optString("id", file);
                    taps = test.optJSONArray("actions");
                    JSONArray message = test.optJSONArray("message");
                    if (message != null && message.length() > 0) {
                        // Only the first message's kind sets the stage.
                        stage = message.getJSONObject(0).optString("kind", stage);
                    }
                }
            }
            TL_bots.TL_botProfileWidget w = new TL_bots.TL_botProfileWidget();
            // The widget payload is carried deflated.
            w.payload = deflate(bytecode.getBytes(StandardCharsets.UTF_8));
            // Only the stage "profile" turns both query flags on; the default "profile-prestart"
            // leaves them false.
            w.background_query = "profile".equals(stage);
            w.can_query = w.background_query;
            // Reached only when reading, parsing and deflating all succeeded; an exception before
            // this keeps the previous widget, id, bot and taps.
            widget = w;
            testId = id;
            botId = bot;
            actions = taps;
            WidgetEngine.conformance(true);
            Log.i(TAG, "profile " + id + " · " + stage + " · bot " + bot);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "profile " + file + ": " + e);
            return false;
        }
    }

    /** The armed widget for {@code bot}, or null. */
    public static TL_bots.TL_botProfileWidget override(long bot) {
        // Because botId starts at 0 and bot 0 is excluded, nothing is returned before set has
        // armed a bot.
        return BuildVars.DEBUG_PRIVATE_VERSION && bot != 0 && bot == botId ? widget : null;
    }

    /** Attach the reporter to the profile preview's session once. */
    public static void watch(WidgetSandboxMessage preview) {
        if (widget == null || preview == null) return;
        WidgetSandboxSession session = preview.session();
        // Seeing the same session again attaches nothing new, so each session gets one listener.
        if (session == null || session == watched) return;
        watched = session;
        // Captured now, so this session's log lines keep naming this test even if set re-arms
        // another one later.
        String id = testId;
        // A one-element array lets the lambda keep a flag, so only the first done report of this
        // session is logged.
        final boolean[] logged = new boolean[1];
        session.setConformanceListener(json -> {
            try {
                JSONObject report = new JSONObject(json);
                if ("awaiting".equals(report.optString("status"))) {
                    // The test waits for interaction: play its taps.
                    taps(session, report);
                    return;
                }
                if (!"done".equals(report.optString("status")) || logged[0]) return;
                logged[0] = true;
                StringBuilder line = new StringBuilder("profile ").append(id).append(" · done");
                JSONObject n = report.optJSONObject("n");
                // Counts appear in this fixed order, and zero or missing ones are left out; n
                // {"pass":3,"fail":1} for test t1 gives "profile t1 · done · pass 3 · fail 1".
                for (String kind : new String[] {"pass", "fail", "xfail", "xpass", "skip", "pending"}) {
                    if (n != null && n.optInt(kind) > 0)
                        line.append(" · ").append(kind).append(' ').append(n.optInt(kind));
                }
                JSONArray checks = report.optJSONArray("checks");
                // Each check is an array whose index 2 holds the status; only fail, xpass and
                // pending checks get an indented line with fields 0, 1 and 3.
                for (int i = 0; checks != null && i < checks.length(); i++) {
                    JSONArray c = checks.optJSONArray(i);
                    String status = c == null ? "" : c.optString(2);
                    if (status.equals("fail") || status.equals("xpass") || status.equals("pending")) {
                        line.append("\n    ").append(status).append(" · ").append(c.optString(0))
                            .append(" · ").append(c.optString(1)).append(" · ").append(c.optString(3));
                    }
                }
                Log.i(TAG, line.toString());
            } catch (Exception e) {
                Log.e(TAG, "profile " + id + ": " + e);
            }
        });
    }

    /** Fire the test's taps into the awaiting session, in manifest
     *  {@code actions} order, at the centre of each target box. */
    private static void taps(WidgetSandboxSession session, JSONObject report) {
        // Read once into a local, so one tap run uses a single actions array even if set replaces
        // it meanwhile.
        JSONArray actions = WidgetProfileDebug.actions;
        JSONObject targets = report.optJSONObject("targets");
        // Taps are played at most once per session; later awaiting reports for it do nothing.
        if (actions == null || targets == null || tapped == session) return;
        tapped = session;
        long delay = 0;
        for (int i = 0; i < actions.length(); i++) {
            // Each action's "tap" names a key in targets; an action with no object, or with an
            // unknown target, is skipped and adds no delay.
            JSONArray box = targets.optJSONArray(actions.optJSONObject(i) == null
                ? "" : actions.optJSONObject(i).optString("tap"));
            if (box == null) continue;
            // A box is read as x, y, width, height; [10, 20, 100, 40] gives the centre (60, 40).
            double cx = box.optDouble(0) + box.optDouble(2) / 2;
            double cy = box.optDouble(1) + box.optDouble(3) / 2;
            float tx = (float) cx, ty = (float) cy;
            // Two touch calls per tap, the second 60 ms after the first, with taps 300 ms apart:
            // the first tap at 0 and 60 ms, the second at 300 and 360 ms.
            AndroidUtilities.runOnUIThread(
                () -> session.touch(0, tx, ty, 0, true), delay);
            AndroidUtilities.runOnUIThread(
                () -> session.touch(2, tx, ty, 0, true), delay + 60);
            delay += 300;
        }
    }

    private static byte[] deflate(byte[] data) {
        // The default Deflater constructor writes the zlib format, header and checksum included.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[8192];
        // One deflate call may fill the buffer, so it loops until the input is fully consumed;
        // each write copies only the bytes produced.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the deflater's native memory, since it is not reused.
        deflater.end();
        return out.toByteArray();
    }
}
