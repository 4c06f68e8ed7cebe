/*
 * Debug timing of widget boots: starts the first matching "auto" test's widget count times, burst
 * sessions at once and gapMs between bursts, and times each start to its first frame. Each session
 * is held holdMs, then closed. Cold boots read the widget's file again each time. With an expected
 * time the median passes or fails against it.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class WidgetBootRunner {

    private final Context context;
    private final String filter;
    private final int count, gapMs, burst;
    private final boolean cold;
    private final WidgetConformanceRunner.Progress progress;
    /**
     * expectMs -1 turns the verdict off; holdMs 0 closes each burst right after its starts.
     */
    private int expectMs = -1, holdMs;

    public WidgetBootRunner(Context context, String filter, int count, int gapMs, int burst, boolean cold, WidgetConformanceRunner.Progress progress) {
        this.context = context.getApplicationContext();
        this.filter = filter;
        this.count = count;
        this.gapMs = gapMs;
        // Clamped to 1 so the outer loop, which steps by burst, always advances.
        this.burst = Math.max(1, burst);
        this.cold = cold;
        this.progress = progress;
    }

    public WidgetBootRunner setExpect(int ms) {
        expectMs = ms;
        return this;
    }

    public WidgetBootRunner setHold(int ms) {
        holdMs = ms;
        return this;
    }

    public void run() {
        try {
            File dir = new File(context.getExternalFilesDir(null), "conformance");
            JSONArray tests = new JSONObject(WidgetConformanceRunner.read(new File(dir, "manifest.json"))).getJSONArray("tests");
            JSONObject test = null;
            // Only the first matching test is used; the loop stops once one is found.
            for (int i = 0; i < tests.length() && test == null; i++) {
                JSONObject t = tests.getJSONObject(i);
                if ("auto".equals(t.optString("set")) && (filter == null || t.optString("id").contains(filter))) test = t;
            }
            if (test == null) {
                WidgetSandboxSession.report(progress, "error · no test" + (filter != null ? " matching " + filter : ""));
                return;
            }
            File file = new File(dir, test.optString("file"));
            // Read once for warm boots; cold boots read the file again inside the timing.
            String source = WidgetConformanceRunner.read(file);
            ArrayList<Long> times = new ArrayList<>();
            for (int n = 0; n < count; n += burst) {
                ArrayList<WidgetSandboxSession> sessions = new ArrayList<>();
                // The last burst may be partial: count 10 with burst 4 gives bursts of 4, 4 and 2.
                for (int k = 0; k < burst && n + k < count; k++) {
                    // Timing covers construction and start, and for cold boots the file read too.
                    long start = System.nanoTime();
                    WidgetSandboxSession session = new WidgetSandboxSession(context, cold ? WidgetConformanceRunner.read(file) : source,
                        WidgetSandboxTheme.scheme(false), 1, "en-US", null);
                    sessions.add(session);
                    session.start(AndroidUtilities.dp(390), false);
                    long ms = (System.nanoTime() - start) / 1000000;
                    // The frame is checked right after start returns; a session without one is
                    // reported but left out of the times.
                    boolean framed = session.frame() != null;
                    if (framed) times.add(ms);
                    WidgetSandboxSession.report(progress, "boot " + (n + k + 1) + " · " + (framed ? ms + " ms" : "no frame"));
                }
                Thread.sleep(holdMs);
                for (WidgetSandboxSession session : sessions) session.close();
                // Gaps come only between bursts: for count 10 and burst 4, after the first two and
                // not after the last.
                if (n + burst < count) Thread.sleep(gapMs);
            }
            Collections.sort(times);
            // For an even count this takes the upper middle: times 10, 20, 30, 40 give 30; no
            // times give 0.
            long median = times.isEmpty() ? 0 : times.get(times.size() / 2);
            WidgetSandboxSession.report(progress, "boot · " + test.optString("id") + " · " + times.size() + " · median " + median + " ms · max "
                + (times.isEmpty() ? 0 : times.get(times.size() - 1)) + " ms");
            if (expectMs >= 0) {
                // Without any framed boot the verdict is FAIL whatever the expected time.
                WidgetSandboxSession.report(progress, (!times.isEmpty() && median <= expectMs ? "PASS" : "FAIL") + " · median " + median + " ms, expected " + expectMs + " ms");
            }
        } catch (Exception e) {
            WidgetSandboxSession.report(progress, "error · " + e);
        }
    }
}
