/*
 * Runs every "auto" test listed in manifest.json in the app's external "conformance" folder
 * against a WidgetSandboxSession, then writes the outcomes to report.json in the same folder. For
 * each test, runTest builds a session whose SDK context comes from the test's message kind. It
 * then either waits for the widget to die, for tests with "stops", or waits for loading, performs
 * the listed actions and waits for a "done" verdict. Actions reach the widget through Bubble,
 * which sends touches and lets a WidgetGestureArbiter decide when the bubble takes the gesture.
 * Run is the listener shared by the test thread and main-thread callbacks: verdicts, gesture
 * claims and death reports are stored under one lock, and every wait loop sleeps on it. Calling
 * run() on the main thread would stall each ui() call for its full five seconds, because the
 * posted work cannot run until the caller returns.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

/**
 * Runs the {@code auto} tests of the conformance manifest. For each test it
 * drives a sandbox by hand — a real {@code touch}, a delay, listener calls —
 * then waits for the widget's own verdict and writes the results to
 * {@code report.json}.
 */
public final class WidgetConformanceRunner {
    public static final String TAG = "WidgetConformance";

    /**
     * Longest wait for the verdict status to leave "running" before any action is performed.
     */
    private static final long LOAD_TIMEOUT_MS = 15_000;
    /**
     * Fixed pause after every action, whether or not its checks were pending.
     */
    private static final long SETTLE_MS = 120;
    /**
     * Upper bound for settle(), counted from before the SETTLE_MS pause, so the pause is part of
     * it.
     */
    private static final long SETTLE_MAX_MS = 2_000;
    /**
     * Used both for waiting on a "done" verdict and for waiting on death in "stops" tests.
     */
    private static final long DONE_TIMEOUT_MS = 25_000;

    /**
     * Flags are "0"/"1" strings read by sdkOf; the first row doubles as the fallback for an
     * unknown kind. For example, "copy" gives isCopy true and canQuery false.
     */
    private static final String[][] KINDS = {
        // kind,            isCopy, canQuery, bgQuery, preview
        { "private",        "0", "1", "1", "0" },
        { "group",          "0", "1", "0", "0" },
        { "via-bot",        "0", "1", "0", "0" },
        { "no-queries",     "0", "0", "0", "0" },
        { "live-copy",      "1", "1", "0", "0" },
        { "copy",           "1", "0", "0", "0" },
        { "preview",        "0", "0", "0", "1" },
    };

    /**
     * Receives every status line, always on the main thread, in the order line() posted them.
     */
    public interface Progress { void onLine(String line); }

    private final Context context;
    private final File directory;
    private final int widthCss;
    private final boolean dark;
    private final String filter;
    private final Progress progress;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The folder is the app's external files dir plus "conformance"; manifest, widget files and
     * the report are all resolved against it.
     */
    public WidgetConformanceRunner(Context context, int widthCss, boolean dark, String filter, Progress progress) {
        this.context = context.getApplicationContext();
        this.directory = new File(context.getExternalFilesDir(null), "conformance");
        this.widthCss = widthCss;
        this.dark = dark;
        this.filter = filter;
        this.progress = progress;
    }

    /**
     * Any exception, including one thrown inside a single test, ends the whole run with an "error"
     * line and no report is written; conformance mode is switched off in every case.
     */
    public void run() {
        JSONObject report = new JSONObject();
        JSONArray results = new JSONArray();
        try {
            JSONArray manifest = new JSONObject(read(new File(directory, "manifest.json")))
                .getJSONArray("tests");
            // Switched on before the first session starts and switched off again only in the
            // finally block below.
            WidgetEngine.conformance(true);
            int pass = 0;
            int fail = 0;
            for (int i = 0; i < manifest.length(); i++) {
                JSONObject test = manifest.getJSONObject(i);
                if (!"auto".equals(test.optString("set"))) continue;
                String id = test.optString("id");
                // A null or empty filter runs everything; otherwise it is a plain substring match
                // on the id, so "drag" selects every id containing "drag".
                if (filter != null && !filter.isEmpty() && !id.contains(filter)) continue;
                // Profile tests print a SKIP line with the launch hint and count neither as passed
                // nor failed, and they are left out of results.
                if ("profile".equals(test.optString("surface"))) {
                    line("SKIP " + id + " · a profile page: WidgetConformanceActivity --es profile "
                        + test.optString("file") + " --es botUsername <bot>");
                    continue;
                }
                JSONObject result = runTest(test);
                results.put(result);
                boolean ok = result.optBoolean("ok");
                if (ok) pass++; else fail++;
                line((ok ? "PASS " : "FAIL ") + id + " · " + result.optString("summary"));
            }
            // Counts cover only the tests that actually ran; skipped and filtered tests are
            // absent.
            report.put("width", widthCss).put("theme", dark ? "dark" : "light")
                .put("passed", pass).put("failed", fail).put("results", results);
            // Overwrites any earlier report.json.
            try (FileOutputStream o = new FileOutputStream(new File(directory, "report.json"))) {
                o.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            line("done · " + pass + " passed · " + fail + " failed · " + new File(directory, "report.json"));
        } catch (Exception e) {
            line("error · " + e);
        } finally {
            WidgetEngine.conformance(false);
        }
    }

    /**
     * Builds one session, drives it and returns the result object; every path, including
     * exceptions, tears the session down in the finally block.
     */
    private JSONObject runTest(JSONObject test) throws Exception {
        String id = test.optString("id");
        JSONObject result = new JSONObject().put("id", id);
        String widget = read(new File(directory, test.optString("file")));

        Run run = new Run();
        // If the test lists themes that do not include the runner's theme, the first listed one is
        // used. For example, a dark runner with ["light"] runs light, and with ["light","dark"] it
        // stays dark.
        boolean darkRun = dark;
        JSONArray themes = test.optJSONArray("themes");
        if (themes != null && themes.length() > 0) {
            boolean any = false;
            for (int i = 0; i < themes.length(); i++) {
                any |= themes.optString(i).equals(dark ? "dark" : "light");
            }
            if (!any) darkRun = "dark".equals(themes.optString(0));
        }
        result.put("theme", darkRun ? "dark" : "light");
        WidgetSandboxSession session = new WidgetSandboxSession(
            context, widget, WidgetSandboxTheme.scheme(darkRun), 1, "en-US", null);
        session.setSdk(sdkOf(test));
        JSONObject safeArea = test.optJSONObject("safeArea");
        if (safeArea != null) session.setSafeArea(safeArea.toString());
        run.session = session;
        run.bot = test.optJSONObject("bot");
        // Registered before start() so the first verdict already reaches Run.
        session.setConformanceListener(run::onVerdict);

        Bubble bubble = new Bubble(session, run);
        // Listener and visibility are set on the main thread; ui() blocks up to five seconds for
        // that.
        ui(() -> {
            session.setListener(run);
            session.setVisible(true);
        });
        try {
            // The width is given in CSS px and converted by density, e.g. 360 at density 3 starts
            // the session at 1080 px.
            session.start(Math.round(widthCss * AndroidUtilities.density), false);

            JSONArray skipped = new JSONArray();
            // Check ids belonging to actions that cannot be performed on touch.
            HashSet<String> notApplicable = new HashSet<>();
            // A "stops" test ignores actions and checks entirely.
            String stops = test.optString("stops", null);
            if (stops != null) {
                // A test that expects the widget to stop: wait for it to die
                // and compare the reason with the expected prefix.
                run.awaitDead(DONE_TIMEOUT_MS);
                String status = run.dead();
                // Prefix match, so a stops value of "timeout" accepts any reason starting with
                // those letters.
                boolean ok = status != null && status.startsWith(stops);
                result.put("ok", ok).put("status", status == null ? "alive" : "dead")
                    .put("dead", status == null ? "" : status)
                    .put("stops", stops)
                    .put("summary", status == null ? "not stopped" : "stopped · " + status);
                return result;
            }
            // Returns early if the widget dies, and silently on timeout; actions then still run
            // against whatever verdict exists.
            run.await(v -> !"running".equals(v.optString("status")), LOAD_TIMEOUT_MS);
            JSONArray actions = test.optJSONArray("actions");
            // Stops at the first action taken while the widget is already dead.
            for (int i = 0; actions != null && i < actions.length()
                && run.dead() == null; i++) {
                String not = act(session, bubble, run, actions.getJSONObject(i));
                if (not != null) {
                    skipped.put(not);
                    // The checks of a skipped action are not held against the widget.
                    JSONArray ids = actions.getJSONObject(i).optJSONArray("ids");
                    for (int j = 0; ids != null && j < ids.length(); j++) {
                        notApplicable.add(ids.optString(j));
                    }
                }
            }
            // On timeout the last verdict is kept, and ok below stays false unless its status is
            // "done".
            run.await(v -> "done".equals(v.optString("status")), DONE_TIMEOUT_MS);

            JSONObject verdict = run.verdict;
            JSONArray failures = new JSONArray();
            JSONArray xfails = new JSONArray();
            boolean ok = verdict != null && "done".equals(verdict.optString("status"));
            if (verdict != null) {
                JSONArray checks = verdict.optJSONArray("checks");
                // Rows are read as index 0 the check id and index 2 its status; indices 1 and 3
                // are only copied into the summary.
                for (int i = 0; checks != null && i < checks.length(); i++) {
                    JSONArray row = checks.optJSONArray(i);
                    String status = row == null ? "" : row.optString(2);
                    // Statuses "fail", "xpass" and "pending" fail the test; "pass", "xfail" and
                    // "skip" do not. A null row yields "" and never enters this branch.
                    if (status.equals("fail") || status.equals("xpass") || status.equals("pending")) {
                        // A failing check whose id belongs to a skipped action is recorded under
                        // notApplicable instead of failures.
                        if (notApplicable.contains(row.optString(0))) {
                            xfails.put(row);
                            continue;
                        }
                        failures.put(row);
                        ok = false;
                    }
                }
            }
            // Host checks can fail a test even when the widget's own verdict is clean.
            JSONArray host = hostChecks(test.optJSONArray("host"), run, session);
            for (int i = 0; i < host.length(); i++) if (!host.getJSONObject(i).optBoolean("ok")) ok = false;
            // With no verdict an empty object is used, so the summary gets no counts.
            JSONObject n = verdict == null ? new JSONObject() : verdict.optJSONObject("n");
            result.put("ok", ok).put("status", verdict == null ? "no verdict" : verdict.optString("status"))
                .put("n", n).put("failures", failures).put("host", host)
                .put("skipped", skipped).put("notApplicable", xfails);
            // A widget that died before finishing fails the test.
            String dead = run.dead();
            // Death after a "done" verdict does not fail the test, because status is read from the
            // verdict, not from the death.
            if (dead != null && !"done".equals(result.optString("status"))) {
                result.put("ok", false).put("dead", dead);
            }
            // For example "done · pass 12 · xfail 1", followed by one indented line per failure,
            // host failure and not-applicable check.
            StringBuilder summary = new StringBuilder(result.optString("status"));
            if (result.has("dead")) summary.insert(0, "stopped · " + dead + " · ");
            if (n != null) {
                for (String key : new String[] { "pass", "fail", "xfail", "xpass", "skip", "pending" }) {
                    if (n.optInt(key) > 0) summary.append(" · ").append(key).append(' ').append(n.optInt(key));
                }
            }
            for (int i = 0; i < failures.length(); i++) {
                JSONArray row = failures.getJSONArray(i);
                summary.append("\n    ").append(row.optString(2)).append(" · ").append(row.optString(1))
                    .append(" · ").append(row.optString(3));
            }
            for (int i = 0; i < host.length(); i++) {
                JSONObject h = host.getJSONObject(i);
                if (!h.optBoolean("ok")) summary.append("\n    host fail · ")
                    .append(h.optString("name")).append(" · ").append(h.optString("got"));
            }
            // JSONArray.join quotes each string, so every note appears in quotes.
            if (skipped.length() > 0) summary.append("\n    not on touch: ").append(skipped.join(", "));
            for (int i = 0; i < xfails.length(); i++) {
                JSONArray row = xfails.getJSONArray(i);
                summary.append("\n    n/a on touch · ").append(row.optString(1));
            }
            result.put("summary", summary.toString());
            return result;
        } finally {
            // The listener is cleared first so a late verdict cannot touch this Run, then the
            // arbiter is released and the session closed on the main thread.
            session.setConformanceListener(null);
            bubble.release();
            ui(session::close);
        }
    }

    /**
     * Carries out one step, on the widget's own bubble, and waits for what it
     * was doing to notice. Returns a note when the step cannot be done on touch.
     */
    private String act(WidgetSandboxSession session, Bubble bubble, Run run, JSONObject action) throws Exception {
        // Counts of the step's checks before it runs, so settle() can wait for progress.
        JSONArray ids = action.optJSONArray("ids");
        // Pending and done counts of this step's checks, taken before it runs, so settle() can
        // wait for progress.
        int[] settled = run.checks(ids);

        // Keys are tried in this order and the first present one wins, e.g. an action with both
        // "wait" and "tap" only waits.
        if (action.has("wait")) {
            Thread.sleep(action.optLong("wait"));
        } else if (action.has("theme")) {
            ui(() -> session.setTheme(WidgetSandboxTheme.scheme("dark".equals(action.optString("theme")))));
        } else if (action.has("visible")) {
            ui(() -> session.setVisible(action.optBoolean("visible")));
        } else if (action.has("tap")) {
            float[] point = target(run, action.optString("tap"));
            // Also reached when no verdict has arrived yet; a returned note skips settle().
            if (point == null) return "tap " + action.optString("tap") + " (no target)";
            // A tap is a 60 ms hold; a press defaults to 400 ms unless "ms" is given.
            bubble.tap(point, 60);
        } else if (action.has("press")) {
            float[] point = target(run, action.optString("press"));
            if (point == null) return "press " + action.optString("press") + " (no target)";
            bubble.tap(point, action.optLong("ms", 400));
        } else if (action.has("dblclick")) {
            float[] point = target(run, action.optString("dblclick"));
            if (point == null) return "dblclick (no target)";
            // Two 40 ms taps 80 ms apart, each going through the arbiter on its own.
            bubble.tap(point, 40);
            Thread.sleep(80);
            bubble.tap(point, 40);
        } else if (action.has("drag")) {
            float[] from = target(run, action.optString("drag"));
            if (from == null) return "drag " + action.optString("drag") + " (no target)";
            // `to` is a target id or raw coordinates; `by` turns the
            // coordinates into a delta from the start point.
            Object dest = action.opt("to");
            float[] to;
            if (dest instanceof JSONArray) {
                JSONArray xy = (JSONArray) dest;
                to = action.optBoolean("by")
                    ? new float[] { from[0] + (float) xy.optDouble(0), from[1] + (float) xy.optDouble(1) }
                    : new float[] { (float) xy.optDouble(0), (float) xy.optDouble(1) };
            } else {
                to = target(run, String.valueOf(dest));
                if (to == null) return "drag to " + dest + " (no target)";
            }
            // At least one step, 16 ms apart; t runs from 1/steps to 1, so with 10 steps the fifth
            // move is the midpoint and the last lands exactly on the end.
            int steps = Math.max(1, action.optInt("steps", 10));
            bubble.down(from[0], from[1]);
            for (int i = 1; i <= steps; i++) {
                Thread.sleep(16);
                float t = (float) i / steps;
                float x = from[0] + (to[0] - from[0]) * t;
                float y = from[1] + (to[1] - from[1]) * t;
                bubble.move(x, y);
            }
            bubble.up(to[0], to[1]);
            Log.d(TAG, "    drag " + action.optString("drag") + " " + from[0] + "," + from[1]
                + " -> " + to[0] + "," + to[1]
                + " claim " + Arrays.toString(run.claim)
                + (bubble.taken ? " TAKEN by the bubble" : ""));
        } else if (action.has("key")) {
            // Key, wheel, hover and rightclick cannot be done on touch; they return a note at once
            // without settling.
            return "key " + action.optString("key");
        } else if (action.has("wheel")) {
            return "wheel";
        } else if (action.has("hover")) {
            return "hover";
        } else if (action.has("rightclick")) {
            return "rightclick";
        }
        // Only steps that were actually performed reach here.
        run.settle(ids, settled);
        return null;
    }

    // Delivers one touch to the sandbox on the main thread.
    private void touch(WidgetSandboxSession session, int action, float x, float y) throws Exception {
        // The action codes are those listed above Bubble; ui() waits for delivery, at most five
        // seconds.
        ui(() -> session.touch(action, x, y, 0, true));
    }

    /**
     * Targets map an id to [left, top, width, height] from the latest verdict; [10,20,100,40]
     * gives the center (60,40), used directly as touch coordinates.
     */
    private static float[] target(Run run, String id) {
        JSONObject box = run.verdict == null ? null : run.verdict.optJSONObject("targets");
        JSONArray rect = box == null ? null : box.optJSONArray(id);
        if (rect == null) return null;
        // Center of the target's rectangle.
        return new float[] {
            (float) (rect.optDouble(0) + rect.optDouble(2) / 2),
            (float) (rect.optDouble(1) + rect.optDouble(3) / 2),
        };
    }

    /**
     * What the verdict cannot say, because it is measured on the host: the
     * bridge call count and the sheet height.
     */
    private JSONArray hostChecks(JSONArray checks, Run run, WidgetSandboxSession session) throws Exception {
        // Each output entry carries id, name, ok and got; a check is judged by bridge first, then
        // height, then focus.
        JSONArray out = new JSONArray();
        for (int i = 0; checks != null && i < checks.length(); i++) {
            JSONObject check = checks.getJSONObject(i);
            JSONObject got = new JSONObject().put("id", check.optString("id"))
                .put("name", check.optString("name"));
            JSONObject bridge = check.optJSONObject("bridge");
            JSONObject height = check.optJSONObject("height");
            boolean ok = true;
            if (bridge != null) {
                String method = bridge.optString("method");
                String url = bridge.optString("arg", null);
                // Counts recorded actions whose kind equals the method and, when arg is given,
                // whose url equals it exactly.
                int seen = 0;
                synchronized (run.actions) {
                    for (JSONObject a : run.actions) {
                        if (!method.equals(a.optString("kind"))) continue;
                        if (url == null || url.equals(a.optString("url"))) seen++;
                    }
                }
                // Exact match, so both too few and too many calls fail.
                ok = seen == bridge.optInt("count");
                got.put("ok", ok).put("got", seen + " call(s), want " + bridge.optInt("count"));
            } else if (height != null) {
                WidgetSandboxSession.Frame frame = session.frame();
                // Frame height in CSS px, capped at 600; no frame counts as 0. For example, 1500
                // px at density 3 gives 500.
                double css = frame == null ? 0 : Math.min(600, frame.height / AndroidUtilities.density);
                // Inclusive bounds; a missing min or max reads as NaN, so the comparison is false
                // and the check fails.
                ok = css >= height.optDouble("min") && css <= height.optDouble("max");
                got.put("ok", ok).put("got", Math.round(css) + " px");
            } else if ("chat".equals(check.optString("focus"))) {
                // There is no field to focus in this client, so the keyboard
                // never rises.
                got.put("ok", true).put("got", "no keyboard");
            } else {
                // Host checks of any other shape always pass.
                got.put("ok", true).put("got", "not checked");
            }
            out.put(got);
        }
        return out;
    }

    /**
     * Only the first message is read; with no message the kind defaults to "private". Returns the
     * JSON string handed to setSdk.
     */
    private static String sdkOf(JSONObject test) throws Exception {
        JSONArray messages = test.optJSONArray("message");
        JSONObject message = messages != null && messages.length() > 0
            ? messages.getJSONObject(0) : new JSONObject();
        String kind = message.optString("kind", "private");
        String[] k = KINDS[0];
        // Keeps the last matching row; an unknown kind stays on the first row, "private".
        for (String[] row : KINDS) if (row[0].equals(kind)) k = row;

        JSONObject context = new JSONObject()
            .put("isCopy", "1".equals(k[1]))
            .put("canQuery", "1".equals(k[2]))
            .put("backgroundQuery", "1".equals(k[3]))
            .put("preview", "1".equals(k[4]));
        // chatType describes the chat: only the "group" kind reports a group
        // chat, every other kind is private.
        if (!"1".equals(k[1]) && !"1".equals(k[4])) {
            // A group kind takes its chat type from the message's "chat", defaulting to "group";
            // copy and preview kinds get no chatType at all.
            context.put("chatType", "group".equals(kind)
                ? message.optString("chat", "group") : "private");
        }
        // A viewer is supplied only for kinds that can query.
        if ("1".equals(k[2])) {
            context.put("viewer", new JSONObject().put("id", 1000001).put("firstName", "Tester")
                .put("username", "conformance_tester"));
        }
        // Absent data fields become JSON null rather than being left out.
        JSONObject data = new JSONObject()
            .put("chatData", message.has("chat_data") ? message.getString("chat_data") : JSONObject.NULL)
            .put("publicData", message.has("public_data") ? message.getString("public_data") : JSONObject.NULL);
        return new JSONObject().put("data", data).put("context", context).toString();
    }

    /**
     * Returns after the action runs or after five seconds, whichever comes first; on timeout the
     * caller cannot tell whether the action ran. The latch is released even if the action throws.
     */
    private void ui(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try { action.run(); } finally { done.countDown(); }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Logs at once; the listener gets the text later, on the main thread.
     */
    private void line(String text) {
        Log.i(TAG, text);
        main.post(() -> progress.onLine(text));
    }

    /**
     * Written by main-thread callbacks and read by the test thread; lock guards verdict, claim and
     * dead and wakes every waiter.
     */
    private static final class Run implements WidgetSandboxSession.Listener {
        volatile WidgetSandboxSession session;
        private final Object lock = new Object();
        volatile JSONObject verdict;
        volatile JSONObject bot;
        volatile boolean[] claim;   // [horizontal, vertical, tap] as last reported by the widget
        /**
         * Guarded by its own monitor, not by lock; hostChecks reads it the same way.
         */
        final ArrayList<JSONObject> actions = new ArrayList<>();
        /**
         * First non-empty death reason; later reports do not replace it.
         */
        String dead;

        // checks() returns { pending, done } for the listed ids.
        int[] checks(JSONArray ids) {
            // Each matching row is counted once, even if its id is listed twice; a null verdict or
            // null ids gives {0, 0}.
            JSONArray checks = verdict == null || ids == null ? null : verdict.optJSONArray("checks");
            int pending = 0, done = 0;
            for (int j = 0; checks != null && j < checks.length(); j++) {
                JSONArray row = checks.optJSONArray(j);
                if (row == null) continue;
                for (int i = 0; i < ids.length(); i++) {
                    if (!ids.optString(i).equals(row.optString(0))) continue;
                    if ("pending".equals(row.optString(2))) pending++;
                    else done++;
                    break;
                }
            }
            return new int[] { pending, done };
        }

        // Waits briefly after a step; if checks were pending, waits up to
        // SETTLE_MAX_MS for one more of them to resolve.
        void settle(JSONArray ids, int[] wasPending) throws InterruptedException {
            // The start is taken before the pause, so the pause counts toward SETTLE_MAX_MS.
            long grace = SystemClock.uptimeMillis();
            Thread.sleep(SETTLE_MS);
            // With nothing pending beforehand, the fixed pause is all the waiting.
            if (wasPending[0] == 0) return;
            synchronized (lock) {
                // Waits until the done count exceeds its value before the step; from {2 pending, 1
                // done} it waits for done to reach 2. Each verdict wakes this loop.
                while (checks(ids)[1] <= wasPending[1]) {
                    long remaining = grace + SETTLE_MAX_MS - SystemClock.uptimeMillis();
                    if (remaining <= 0) break;
                    lock.wait(remaining);
                }
            }
        }

        /**
         * Unparsable verdicts are dropped; the newest parsed one always replaces the old.
         */
        void onVerdict(String json) {
            try {
                JSONObject parsed = new JSONObject(json);
                synchronized (lock) { verdict = parsed; lock.notifyAll(); }
            } catch (Exception ignored) {}
        }

        /**
         * Returns null on timeout; Bubble.down clears claim first so an older claim is not reused.
         */
        boolean[] awaitClaim(long timeout) throws InterruptedException {
            long deadline = SystemClock.uptimeMillis() + timeout;
            synchronized (lock) {
                while (claim == null) {
                    long remaining = deadline - SystemClock.uptimeMillis();
                    if (remaining <= 0) break;
                    lock.wait(remaining);
                }
                return claim;
            }
        }

        /**
         * Returns on the predicate, on death or on timeout, without telling the caller which.
         */
        void await(Utilities.CallbackReturn<JSONObject, Boolean> done, long timeout) throws InterruptedException {
            long deadline = SystemClock.uptimeMillis() + timeout;
            synchronized (lock) {
                while (dead == null && (verdict == null || !done.run(verdict))) {
                    long remaining = deadline - SystemClock.uptimeMillis();
                    if (remaining <= 0) return;
                    lock.wait(remaining);
                }
            }
        }

        /**
         * Stored as a new array so readers never see a half-updated claim.
         */
        @Override public void onGesture(boolean h, boolean v, boolean t) {
            synchronized (lock) { claim = new boolean[] { h, v, t }; lock.notifyAll(); }
        }
        @Override public void onFrame(WidgetSandboxSession frame) {}
        /**
         * Reports without a non-empty "dead" are ignored; waiters are woken even if a reason was
         * already stored.
         */
        @Override public void onDiagnostics(JSONObject diagnostics) {
            String d = diagnostics.optString("dead");
            if (TextUtils.isEmpty(d)) return;
            synchronized (lock) {
                if (dead == null) dead = d;
                lock.notifyAll();
            }
        }
        String dead() { synchronized (lock) { return dead; } }
        // Waits until the widget is reported dead or the timeout passes.
        void awaitDead(long timeout) throws InterruptedException {
            long deadline = SystemClock.uptimeMillis() + timeout;
            synchronized (lock) {
                while (dead == null) {
                    long remaining = deadline - SystemClock.uptimeMillis();
                    if (remaining <= 0) return;
                    lock.wait(remaining);
                }
            }
        }
        /**
         * Every bridge action is kept for the bridge host checks.
         */
        @Override public void onAction(JSONObject action) {
            synchronized (actions) { actions.add(action); }
        }
        @Override public void onFailure(String out) {}
        /**
         * Methods absent from the bot profile are answered with code 3 and no body; known ones get
         * code 0 with the profile's reply.
         */
        @Override public void onRequest(long id, String method, boolean premium) {
            // Requests the test's bot profile does not describe are refused.
            JSONObject profile = bot == null ? null : bot.optJSONObject(method);
            // Read once into a local so the null check and the use see the same session.
            WidgetSandboxSession s = session;
            if (s == null) return;
            if (profile == null) {
                s.answerRequest(id, 3, null);
                return;
            }
            // Fill in the template fields of the canned reply.
            String result = profile.optString("result", null);
            if (result != null) {
                // Fills the templates, e.g. "Hi {from} at {time}" becomes "Hi Tester at 12:00"; a
                // profile with no result answers code 0 with null.
                result = result.replace("{n}", "1")
                    .replace("{from}", "Tester")
                    .replace("{time}", "12:00");
            }
            s.answerRequest(id, 0, result);
        }
    }

    // Touch actions passed to the session: 0 down, 1 move, 2 up, 3 cancel.
    private final class Bubble {
        private final WidgetSandboxSession session;
        private final Run run;
        /**
         * One arbiter per test, released in runTest's finally block.
         */
        private final WidgetGestureArbiter arbiter = new WidgetGestureArbiter();
        // Set once the arbiter cancels the stream; later moves and the
        // release are then dropped.
        private boolean taken;

        Bubble(WidgetSandboxSession session, Run run) {
            this.session = session;
            this.run = run;
        }

        /**
         * Down, then hold with arbiter ticks, then up, all at one point.
         */
        void tap(float[] point, long hold) throws Exception {
            down(point[0], point[1]);
            hold(hold, point[0], point[1]);
            up(point[0], point[1]);
        }

        // Sends the down, then asks the widget for its claim before the
        // arbiter decides.
        void down(float x, float y) throws Exception {
            // Resets taken and claim before the down so awaitClaim waits for this touch's own
            // claim; after 150 ms without one, all three flags count as false.
            taken = false;
            run.claim = null;
            touch(session, 0, x, y);
            boolean[] asked = run.awaitClaim(150);
            int action = arbiter.down(SystemClock.uptimeMillis(), x, y,
                asked != null && asked[0], asked != null && asked[1], asked != null && asked[2]);
            act(action, x, y);
        }

        /**
         * Dropped once the arbiter has cancelled the stream.
         */
        void move(float x, float y) throws Exception {
            if (taken) return;
            touch(session, 1, x, y);
            act(arbiter.move(SystemClock.uptimeMillis(), x, y), x, y);
        }

        /**
         * While the arbiter has a hold deadline inside the hold window, this sleeps to it, rounded
         * up, and ticks. For a 400 ms hold from 1000 with a deadline at 1300.2, it wakes at 1301,
         * ticks, then sleeps to 1400 if no new deadline is set.
         */
        void hold(long millis, float x, float y) throws Exception {
            long deadline = SystemClock.uptimeMillis() + millis;
            while (true) {
                // Once taken, -1 means no hold deadline, so the loop just sleeps out the hold.
                double armed = taken ? -1 : arbiter.holdDeadline();
                boolean long1 = armed >= 0 && armed <= deadline;
                long sleep = Math.max(0, (long1 ? (long) Math.ceil(armed) : deadline)
                    - SystemClock.uptimeMillis());
                Thread.sleep(sleep);
                if (!long1) break;
                act(arbiter.tick(SystemClock.uptimeMillis()), x, y);
            }
        }

        /**
         * A cancel decision from the arbiter is sent as a cancel (3) instead of an up (2); -1
         * means no decision and gives a plain up.
         */
        void up(float x, float y) throws Exception {
            if (taken) return;
            int action = arbiter.up(SystemClock.uptimeMillis(), x, y);
            touch(session, action != -1
                && WidgetGestureArbiter.cancel(action)
                ? 3 : 2, x, y);
        }

        /**
         * -1 is no decision; a cancel is sent to the widget and marks the stream taken, so later
         * moves and the up are dropped.
         */
        private void act(int action, float x, float y) throws Exception {
            if (action == -1) return;
            if (WidgetGestureArbiter.cancel(action)) {
                touch(session, 3, x, y);
                taken = true;
            }
        }

        void release() {
            arbiter.release();
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    static String read(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * The checker is constructed when this method is called, not when the returned Runnable runs.
     */
    public static Runnable poolCheck(Context context, Progress progress) {
        return new WidgetPoolCheck(context, progress)::run;
    }

    /**
     * As with poolCheck, the checker is built now and its run() is what the Runnable calls.
     */
    public static Runnable hostileClientCheck(Context context, Progress progress) {
        return new WidgetHostileClientCheck(context, progress)::run;
    }
}
